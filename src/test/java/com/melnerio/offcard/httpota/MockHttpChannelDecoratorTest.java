/*
 * Opens a VopCardChannel to a VopSocketCard started for each test. A GpApplet for the ISD AID and
 * a MockHttpChannelDecorator are built on that channel, and the tests check that commands reach
 * the card while HTTP and OTA sessions never open. setUp starts the server before opening the
 * channel on the server's port. tearDown closes and unpowers the channel before stopping the
 * server.
 */
package com.melnerio.offcard.httpota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.melnerio.offcard.gp.card.components.GpApplet;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.vop.lite.VopCardChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

import vopcard.VopSocketCard;

/**
 * Without an HTTP (or OTA) channel implementation a GP applet falls back to the mock decorators:
 * commands pass through to the card, sessions never open.
 */
public class MockHttpChannelDecoratorTest
{
    private VopSocketCard _server;
    private ICardChannel _channel;

    @Before
    public void setUp() throws Exception
    {
        _server = new VopSocketCard();
        _server.start(0);
        // Host and port are passed as string parameters; the port is read from the server, which
        // started on 0.
        ChannelConfig config = new ChannelConfig("MockHttpChannelDecoratorTest");
        config.setParameter("Host", "127.0.0.1");
        config.setParameter("Port", Integer.toString(_server.getPort()));
        _channel = VopCardChannel.open(config);
    }

    @After
    public void tearDown() throws Exception
    {
        _channel.close(ICardChannel.Disposition.Unpower);
        _server.stop();
    }

    @Test
    public void gpAppletFallsBackToTheMocks() throws Exception
    {
        GpApplet isd = new GpApplet(_channel, new Aid("A0 00 00 00 03 00 00 00"));
        assertFalse(isd.isHttpSessionOpen());
        assertFalse(isd.isOtaSessionOpen());
        // The select answer starts with 6F, the FCI template tag, which shows the command reached
        // the simulated card through the mock.
        assertEquals(0x6F, isd.select().get(0));
        try
        {
            isd.openHttpSession(null);
            fail("HTTP session opened on the mock");
        }
        catch (TerminalException e)
        {
            // The mock's UnsupportedOperationException reaches the caller as the cause of a
            // TerminalException.
            assertTrue(e.getCause() instanceof UnsupportedOperationException);
        }
        assertFalse(isd.isHttpSessionOpen());
        // Closing a session that never opened must return without throwing.
        isd.closeHttpSession();
    }

    @Test
    public void commandsPassThrough() throws Exception
    {
        MockHttpChannelDecorator http = new MockHttpChannelDecorator(_channel);
        // SELECT of 3F00 with P2 0C asks for no response data, so only the status word 9000 comes
        // back.
        assertEquals(new Bytes("90 00"), http.send(new Bytes("00 A4 00 0C 02 3F 00")));
        // Reset information is passed on from the wrapped channel, not produced by the mock.
        assertEquals(_channel.getResetInfo(), http.getResetInfo());
        assertFalse(http.isOpen());
        http.closeSession();
    }
}

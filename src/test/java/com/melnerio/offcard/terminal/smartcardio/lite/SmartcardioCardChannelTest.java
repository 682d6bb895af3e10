/*
 * Registers only the javax.smartcardio factory in a cleared registry. It then runs the PC/SC
 * test's list, monitor, connect, transmit and reset sequence against the reader with a card.
 * Because add follows removeAll directly, the registry is not empty when find first runs. The
 * config found therefore comes from this factory, as the getCreator assertion checks. tearDown
 * clears the registry again for later tests.
 */
package com.melnerio.offcard.terminal.smartcardio.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ChannelRegistry;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.pcsc.lite.PcscCardChannelTest;
import com.melnerio.offcard.util.Bytes;

/**
 * javax.smartcardio channels held by the channel registry, on pcscd with vpcd and vicc.
 */
public class SmartcardioCardChannelTest
{
    private final SmartcardioCardChannelFactory _factory = new SmartcardioCardChannelFactory();

    @Before
    public void setUp() throws Exception
    {
        ChannelRegistry.getInstance().removeAll();
        // The factory is added with a null configuration string.
        ChannelRegistry.getInstance().add(_factory, null);
    }

    @After
    public void tearDown()
    {
        ChannelRegistry.getInstance().removeAll();
    }

    @Test
    public void listConnectTransmit() throws Exception
    {
        ChannelConfig config = PcscCardChannelTest.find("Virtual PCD 00 00");
        assertEquals(SmartcardioCardChannelFactory.class.getName(), config.getCreator());
        IChannelMonitor monitor = ChannelRegistry.getInstance().openMonitor(config);
        assertTrue(monitor.isCardPresent());
        monitor.close();
        ICardChannel channel = ChannelRegistry.getInstance().openChannel(config);
        try
        {
            assertTrue(((Atr) channel.getResetInfo()).isValid());
            assertEquals(new Bytes("90 00"), channel.send(new Bytes("00 A4 00 0C 02 3F 00")));
            // reset takes its initialization as a string here, unlike the enum used by the PC/SC
            // test; the following SELECT checks that the card answers after it.
            channel.reset("Reset");
            assertEquals(new Bytes("90 00"), channel.send(new Bytes("00 A4 00 0C 02 3F 00")));
        }
        finally
        {
            // Leave closes the connection without changing card power, as in the PC/SC test.
            channel.close(ICardChannel.Disposition.Leave);
        }
    }
}

package com.melnerio.offcard.terminal.vop.lite;

import static com.melnerio.offcard.terminal.pcsc.lite.PcscCardChannelTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TerminalTimeoutException;
import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ChannelRegistry;
import com.melnerio.offcard.terminal.lite.CommandApduControlListener;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import vopcard.VopSocketCard;

/**
 * The channel registry with the VOP factory, as gp's generated code adds it, against the VOP
 * socket card on loopback; APDU events, monitor, error paths.
 */
public class VopCardChannelTest
{
    private VopSocketCard _card;
    private VopCardChannelFactory _factory;

    @Before
    public void setUp() throws Exception
    {
        _card = new VopSocketCard();
        _card.start(0);
        _factory = new VopCardChannelFactory();
        ChannelRegistry.getInstance().add(_factory, "Loopback;127.0.0.1;" + _card.getPort());
    }

    @After
    public void tearDown()
    {
        ChannelRegistry.getInstance().remove(_factory);
        _card.stop();
    }

    @Test
    public void openResetSendAndMonitor() throws Exception
    {
        ICardChannel channel = ChannelRegistry.getInstance().openChannel(find("Loopback"));
        try
        {
            Atr atr = (Atr) channel.getResetInfo();
            assertEquals(new Bytes(_card.getCard().getAtr()), atr.toBytes());
            assertEquals(TransportProtocolId.T0, channel.getActiveProtocol());

            ResponseApdu fci = channel.send(new CommandApdu(0x00, 0xA4, 0x04, 0x00, new Bytes("A0 00 00 00 03 00 00 00"), 0));
            assertEquals(0x9000, fci.getStatusWord());
            assertEquals(0x6F, fci.getData().get(0));
            assertEquals(new Bytes("90 00"), channel.send(new Bytes("00 A4 00 0C 02 3F 00")));

            // APDU events reach the channel's listeners
            CommandApduControlListener trace = new CommandApduControlListener();
            trace.setSilent(true);
            channel.addApduListener(trace);
            try
            {
                channel.send(new Bytes("00 A4 00 0C 02 3F 00"));
                assertEquals(0xA4, trace.getLastCommand().getIns());
                assertTrue(trace.isLastSW1SW2Okay());
                channel.send(new Bytes("00 FF 00 00"));
                assertEquals(0x6D00, trace.getLastSW1SW2());
                assertFalse(trace.isLastSW1SW2Okay());
            }
            finally
            {
                channel.removeApduListener(trace);
                trace.setSilent(false);
            }

            // the channel state a caller sets outlives the sends; a reset drops it
            Object state = new Object();
            channel.setChannelState(state);
            channel.send(new Bytes("00 A4 00 0C 02 3F 00"));
            channel.send(new CommandApdu(0x00, 0xA4, 0x04, 0x00, new Bytes("A0 00 00 00 03 00 00 00"), 0));
            assertSame(state, channel.getChannelState());

            channel.reset(IChannel.Initialization.Unpower);
            assertTrue(((Atr) channel.getResetInfo()).isValid());
            assertNull(channel.getChannelState());

            IChannelMonitor monitor = ChannelRegistry.getInstance().openMonitor(find("Loopback"));
            assertTrue(monitor.isCardPresent());
            monitor.close();
        }
        finally
        {
            channel.close(ICardChannel.Disposition.Unpower);
        }
        assertFalse(_card.getCard().isPowered());
    }

    @Test
    public void lostConnectionClosesTheChannel() throws Exception
    {
        ICardChannel channel = ChannelRegistry.getInstance().openChannel(find("Loopback"));
        _card.stop();
        try
        {
            channel.send(new Bytes("00 A4 00 0C 02 3F 00"));
            fail("sent over a closed socket");
        }
        catch (ChannelClosedException expected)
        {
        }
        assertFalse(channel.isAlive());
    }

    @Test
    public void noCardServerRefusesToOpen() throws Exception
    {
        int port = _card.getPort();
        _card.stop();
        // a name of its own, so no slot of another test is reused
        _factory.reconfigure("NoCard;127.0.0.1;" + port);
        try
        {
            ChannelRegistry.getInstance().openChannel(_factory.getChannelList()[0]);
            fail("opened a channel without a card server");
        }
        catch (TerminalException expected)
        {
            assertFalse(expected instanceof TerminalTimeoutException);
        }
    }

    @Test
    public void connectTimesOutOnAFullBacklog() throws Exception
    {
        // a server that accepts nothing: once its backlog is full, further connects get no answer
        List<Socket> queued = new ArrayList<Socket>();
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            for (int i = 0; i < 16; i++)
            {
                Socket socket = new Socket();
                queued.add(socket);
                try
                {
                    socket.connect(silent.getLocalSocketAddress(), 200);
                }
                catch (SocketTimeoutException full)
                {
                    break;
                }
            }
            _factory.reconfigure("Silent;127.0.0.1;" + silent.getLocalPort());
            ChannelConfig config = _factory.getChannelList()[0];
            config.setOpenTimeout(300);
            ChannelRegistry.getInstance().openChannel(config);
            fail("opened a channel to a silent server");
        }
        catch (TerminalTimeoutException expected)
        {
        }
        finally
        {
            for (Socket socket : queued)
                socket.close();
        }
    }
}

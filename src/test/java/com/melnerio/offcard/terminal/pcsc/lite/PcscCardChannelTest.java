/*
 * Exercises the registry's default PC/SC factory against two virtual readers. The first test
 * monitors, opens, transmits and resets inside an exclusive transaction on the reader with a card.
 * The second checks that the empty reader reports no card and refuses a channel. Both tests start
 * and end with removeAll, so the registry repopulates its defaults on the first lookup. find is
 * static and is reused by the smartcardio and VOP tests, where it searches whatever factories
 * those tests registered.
 */
package com.melnerio.offcard.terminal.pcsc.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ChannelRegistry;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.util.Bytes;

/**
 * The channel registry's default factory, PC/SC through SwpJni, on pcscd with the virtual reader
 * vpcd and the card vicc (started by .ci/run).
 */
public class PcscCardChannelTest
{
    @Before
    public void setUp()
    {
        // an empty registry adds its default factories on first use
        ChannelRegistry.getInstance().removeAll();
    }

    @After
    public void tearDown()
    {
        // Clearing again keeps this test's factories out of later test classes that share the
        // registry singleton.
        ChannelRegistry.getInstance().removeAll();
    }

    /** The registry's channel of that name. */
    public static ChannelConfig find(String name)
    {
        // Linear search by exact name; the first match wins, so duplicate names resolve to the
        // earliest listed channel.
        for (ChannelConfig config : ChannelRegistry.getInstance().getChannelList())
            if (config.getName().equals(name))
                return config;
        // Throws rather than returning null, so a reader that is not listed fails the test at the
        // lookup, with its name in the message.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void listConnectTransmit() throws Exception
    {
        ChannelConfig config = find("Virtual PCD 00 00");
        // getCreator holds the factory's class name, which shows the default registry chose the
        // PC/SC factory for this reader.
        assertEquals(PcscCardChannelFactory.class.getName(), config.getCreator());
        // shared, as other test runs on this machine may use the card at the same time
        config.setAccessMode(IChannelConfig.AccessMode.Shared);
        // The monitor is only a presence check and is closed before the channel is opened.
        IChannelMonitor monitor = ChannelRegistry.getInstance().openMonitor(config);
        assertTrue(monitor.isCardPresent());
        monitor.close();

        ICardChannel channel = ChannelRegistry.getInstance().openChannel(config);
        try
        {
            assertTrue(((Atr) channel.getResetInfo()).isValid());
            assertEquals(new Bytes("90 00"), channel.send(new Bytes("00 A4 00 0C 02 3F 00")));
            // a PC/SC transaction around a reset and a command
            channel.beginExclusive();
            try
            {
                // The reset happens inside the exclusive section; the second SELECT shows the card
                // still answers after it within the same transaction.
                channel.reset(IChannel.Initialization.Reset);
                assertEquals(new Bytes("90 00"), channel.send(new Bytes("00 A4 00 0C 02 3F 00")));
            }
            finally
            {
                // endExclusive sits in a finally so the transaction is released before the channel
                // is closed, even when an assertion fails.
                channel.endExclusive();
            }
        }
        finally
        {
            // Leave closes the connection without resetting or unpowering the card, which suits
            // the shared access other runs may have.
            channel.close(ICardChannel.Disposition.Leave);
        }
    }

    @Test
    public void emptyReaderHasNoCard() throws Exception
    {
        ChannelConfig config = find("Virtual PCD 00 01");
        IChannelMonitor monitor = ChannelRegistry.getInstance().openMonitor(config);
        try
        {
            assertTrue(!monitor.isCardPresent());
            // waitForCardPresent with 100 returns false when no card arrives within that wait.
            assertTrue(!monitor.waitForCardPresent(100));
        }
        finally
        {
            monitor.close();
        }
        try
        {
            // A short open timeout keeps the expected failure from blocking the test for long.
            config.setOpenTimeout(200);
            // Close is chained so a channel that unexpectedly opens is released before fail; any
            // Exception type counts as the expected refusal.
            ChannelRegistry.getInstance().openChannel(config).close(ICardChannel.Disposition.Leave);
            fail("opened a channel to an empty reader");
        }
        catch (Exception expected)
        {
        }
    }
}

/*
 * Tests three decorators that wrap a sender. ScriptedCard answers each exact command from a table,
 * with 6D00 as the fallback, and records what it receives. It also holds the callback given to
 * connect, and on each send it turns one pending callback entry into D0 01 02. The T=0 and
 * ENVELOPE tests run on ScriptedCard, so their scripts must list every command the decorator
 * generates. The logical-channel test uses a VOP channel on loopback instead, because the card
 * itself must track opened and closed channels.
 */
package com.melnerio.offcard.terminal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.ota.ICallBack;
import com.melnerio.offcard.terminal.ota.ICallBackSender;
import com.melnerio.offcard.terminal.ota.SyncCallBackCache;
import com.melnerio.offcard.terminal.vop.lite.VopCardChannel;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import vopcard.VopSocketCard;

/**
 * The sender decorators: T=0 GET RESPONSE and resend, logical channels on the VOP socket card,
 * ENVELOPE with asynchronous data.
 */
public class SenderDecoratorTest
{
    /** A card answering from a script (command to response) and recording what it got. */
    private static class ScriptedCard implements ICallBackSender
    {
        /**
         * Lookups rely on Bytes equality, so a command matches only when every byte equals its
         * script entry.
         */
        final Map<Bytes, Bytes> script = new LinkedHashMap<Bytes, Bytes>();
        final List<Bytes> received = new ArrayList<Bytes>();
        ICallBack callBack;

        ScriptedCard answer(String command, String response)
        {
            script.put(new Bytes(command), new Bytes(response));
            return this;
        }

        public Bytes send(Bytes command)
        {
            // Commands are cloned before recording, so a decorator that later changes the same
            // Bytes object does not alter the record.
            received.add((Bytes) command.clone());
            // Each send consumes one pending callback entry, if there is one, and queues D0 01 02
            // in its place; the envelope test uses this to see asynchronous input reach the card
            // and an answer come back.
            if (callBack != null && callBack.remove() != null)
                callBack.add(new Bytes("D0 01 02"));
            Bytes response = script.get(command);
            // Unscripted commands get 6D00; responses are cloned so a caller that changes them
            // cannot alter the script.
            return response == null ? new Bytes("6D 00") : (Bytes) response.clone();
        }

        public ResponseApdu send(CommandApdu apdu)
        {
            // The APDU form goes through the byte form, so both forms share one script and one
            // record.
            return new ResponseApdu(send(apdu.toBytes()));
        }

        public boolean connect(ICallBack callBack)
        {
            // connect only stores the callback and always accepts.
            this.callBack = callBack;
            return true;
        }

        public ICallBack getCallBack()
        {
            return callBack;
        }
    }

    @Test
    public void t0GetResponseAndResend() throws Exception
    {
        // Trace: SELECT with Le 00 gets 6104, so GET RESPONSE with 04 fetches four data bytes plus
        // 6102, and GET RESPONSE with 02 fetches the last two bytes plus 9000; 6F 02 84 00 and A5
        // 00 are joined under the final status. READ BINARY with Le 00 gets 6C03 and is resent
        // with Le 03.
        ScriptedCard card = new ScriptedCard()
                .answer("00 A4 04 00 02 3F 00 00", "61 04")
                .answer("00 C0 00 00 04", "6F 02 84 00 61 02")
                .answer("00 C0 00 00 02", "A5 00 90 00")
                .answer("00 B0 00 00 00", "6C 03")
                .answer("00 B0 00 00 03", "01 02 03 90 00");
        T0SenderDecorator t0 = new T0SenderDecorator(card);

        // Le 0x00 gives the trailing 00 byte of the scripted SELECT.
        ResponseApdu fci = t0.send(new CommandApdu(0x00, 0xA4, 0x04, 0x00, new Bytes("3F 00"), 0x00));
        assertEquals(new Bytes("6F 02 84 00 A5 00"), fci.getData());
        assertEquals(0x9000, fci.getStatusWord());
        // 6C 03 makes the decorator resend the same command with Le 03, whose answer is returned
        // unchanged.
        assertEquals(new Bytes("01 02 03 90 00"), t0.send(new Bytes("00 B0 00 00 00")));

        t0.disable();
        // Once disabled, the decorator passes the 6C03 answer through instead of resending.
        assertEquals(new Bytes("6C 03"), t0.send(new Bytes("00 B0 00 00 00")));
    }

    @Test
    public void logicalChannelsOnTheCard() throws Exception
    {
        VopSocketCard server = new VopSocketCard();
        server.start(0);
        // The config names the socket card's loopback host and port; VopCardChannel.open connects
        // directly, not through the registry.
        ChannelConfig config = new ChannelConfig("SenderDecoratorTest");
        config.setParameter("Host", "127.0.0.1");
        config.setParameter("Port", Integer.toString(server.getPort()));
        ICardChannel channel = VopCardChannel.open(config);
        try
        {
            LogicalChannelSenderDecorator logical = new LogicalChannelSenderDecorator(channel);
            // The card assigns 1 as the first logical channel.
            int number = logical.openLogicalChannel();
            assertEquals(1, number);
            // With the channel selected, the decorator sends the following SELECT on channel 1,
            // although its CLA is given as 00.
            logical.setLogicalChannel(number);
            ResponseApdu fci = logical.send(new CommandApdu(0x00, 0xA4, 0x04, 0x00, new Bytes("A0 00 00 00 03 00 00 00"), 0));
            assertEquals(0x9000, fci.getStatusWord());
            logical.closeLogicalChannel(number);
            assertFalse(logical.isLogicalChannelOpen(number));
            try
            {
                // Selecting a closed channel is rejected by the decorator with a
                // TerminalException.
                logical.setLogicalChannel(number);
                fail("closed channel selected");
            }
            catch (TerminalException expected)
            {
            }
            // the card refuses commands on the closed channel
            assertEquals(new Bytes("68 81"), channel.send(new Bytes("01 A4 04 00 00")));
            // closing the selected channel returns the decorator to the basic channel
            assertEquals(0, logical.getCurrentChannelID());
            // Once the selected channel is closed, CLA 00 commands go to the basic channel again
            // and succeed.
            assertEquals(0x9000, logical.send(new CommandApdu(0x00, 0xA4, 0x04, 0x00, new Bytes("A0 00 00 00 03 00 00 00"), 0))
                    .getStatusWord());
        }
        finally
        {
            // The channel is closed unpowered before the server is stopped.
            channel.close(ICardChannel.Disposition.Unpower);
            server.stop();
        }
    }

    @Test
    public void envelopeWithAsyncData() throws Exception
    {
        ScriptedCard card = new ScriptedCard()
                .answer("80 C2 00 00 05 00 B0 00 00 00", "62 03")
                .answer("80 C0 00 00 03", "0A 0B 0C 90 00");
        // 0x80 is the class byte for the ENVELOPE and GET RESPONSE commands; the scripted envelope
        // 80 C2 carries the five-byte READ BINARY with Lc 05.
        EnvelopeAsyncSenderDecorator envelope = new EnvelopeAsyncSenderDecorator(card, 0x80);
        ICallBack caller = new SyncCallBackCache();
        // The caller's cache must be connected before data is queued; the final assertions show it
        // is linked to the card's callback.
        assertTrue(envelope.connect(caller));
        // One asynchronous entry is queued before send; ScriptedCard consumes it on the first
        // command and queues D0 01 02 in its place.
        caller.add(new Bytes("01"));

        // The envelope's 6203 answer makes the decorator fetch three bytes with 80 C0, whose data
        // and 9000 are returned for the original READ BINARY.
        assertEquals(new Bytes("0A 0B 0C 90 00"), envelope.send(new Bytes("00 B0 00 00 00")));
        // the asynchronous input went to the card's cache, its answer came back to the caller
        assertEquals(new Bytes("D0 01 02"), caller.remove());
        // Only one answer was queued, so a second remove finds the cache empty.
        assertEquals(null, caller.remove());
    }
}

/*
 * Runs the singleton IfdsimConnector against a VOP socket card whose address is passed in the
 * ifdsim.socketCard property. The first test opens an ISO card and checks that the process and the
 * card are reused. It then sends SELECT MF over an IfdsimChannel while a journal records it, and
 * checks that a deactivated card refuses sends. The second test checks that a stopped process is
 * restarted on the next open. The third points the property at a closed port and expects
 * openSwpCard to fail. Because the connector is shared, tearDown stops its process before stopping
 * the card.
 */
package com.melnerio.offcard.terminal.swp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.ifdsim.IfdsimChannel;
import com.melnerio.offcard.util.Bytes;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.VopSocketCard;

/**
 * IfdsimConnector starts and connects IFDSIM (the stand-in's process is the VOP socket card),
 * opens a virtual ISO card, journals it, and an IfdsimChannel carries APDUs to it.
 */
public class IfdsimConnectorTest {

    /**
     * TemporaryFolder gives each test a fresh directory for the journal file and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VopSocketCard _socketCard;

    @Before
    public void setUp() throws Exception {
        _socketCard = new VopSocketCard();
        _socketCard.start(0);
        // The property is set before any open starts the connector's process, and tearDown clears
        // it again.
        System.setProperty("ifdsim.socketCard", "127.0.0.1:" + _socketCard.getPort());
    }

    @After
    public void tearDown() {
        // Stopping the shared connector's process in every teardown keeps a process tied to this
        // test's card from surviving into the next test.
        IfdsimConnector.getInstance().stopProcess();
        _socketCard.stop();
        System.clearProperty("ifdsim.socketCard");
    }

    @Test
    public void isoCardOverIfdsimChannelWithJournal() throws Exception {
        IfdsimConnector connector = IfdsimConnector.getInstance();
        Iso7816Card card = connector.openIsoCard("");
        // A positive process ID shows that openIsoCard started the process on demand.
        assertTrue(connector.getProcessID() > 0);
        // A second open with the same empty name returns the identical card object, not a new
        // card.
        assertSame(card, connector.openIsoCard(""));
        card.activate();

        IfdsimChannel channel = new IfdsimChannel(card);
        assertArrayEquals(_socketCard.getCard().getAtr(), ((Atr) channel.getResetInfo()).toBytes().toByteArray());
        // Only exchanges after startJournal are journaled; the comment added next lands in the
        // same journal ahead of the SELECT.
        connector.startJournal();
        connector.addComment("select MF");
        Bytes response = channel.send(new Bytes("00A4000C023F00"));
        assertEquals(new Bytes("9000"), response);
        File journal = folder.newFile("journal.txt");
        // stopJournal writes the journal to the given path, which the test reads as UTF-8 and
        // searches for the comment and the command.
        connector.stopJournal(journal.getPath());
        String text = new String(Files.readAllBytes(journal.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("select MF"));
        // The command was sent as hex without spaces, but the journal holds it with a space
        // between bytes.
        assertTrue(text, text.contains("00 A4 00 0C 02 3F 00"));

        // a send to a deactivated card fails
        card.deactivate();
        try {
            channel.send(new Bytes("00A4000C023F00"));
            fail("send to a deactivated card");
        } catch (TerminalException expected) {
            // the simulator refused the send
        }
        // The cards are deleted before teardown stops the process.
        connector.deleteAllCards();
    }

    @Test
    public void reopensCardAfterStopProcess() throws Exception {
        IfdsimConnector connector = IfdsimConnector.getInstance();
        connector.openIsoCard("");
        // After stopProcess the earlier card is not reused; the SELECT on the newly opened card
        // shows that it answers through the new process.
        connector.stopProcess();
        // the new process gets a card of its own
        Iso7816Card card = connector.openIsoCard("");
        card.activate();
        assertEquals(new Bytes("9000"), new IfdsimChannel(card).send(new Bytes("00A4000C023F00")));
    }

    @Test
    public void connectWithoutSimulatorFails() throws Exception {
        // Binding port 0 on loopback and closing the socket at once gives a port number with
        // nothing listening, used as the socket card address.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("ifdsim.socketCard", "127.0.0.1:" + closed.getLocalPort());
        }
        try {
            // openSwpCard reports the failed connection as IllegalStateException.
            IfdsimConnector.getInstance().openSwpCard("");
            fail("no IFDSIM to connect to");
        } catch (IllegalStateException expected) {
            // no card is created without a connection
        }
    }
}

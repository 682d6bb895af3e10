/*
 * Runs OffcardTerminalFactory against a VopSocketCard. The factory turns a "name;host;port"
 * parameter into an OpenCard terminal in the global CardTerminalRegistry, and the test drives it
 * through open, card presence, ATR, APDU exchange, poll and close. tearDown empties the offcard
 * ChannelRegistry before stopping the socket card, so the channels made by the factory do not
 * outlive the test.
 */
package com.melnerio.offcard.terminal.opencard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnerio.offcard.terminal.lite.ChannelRegistry;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vopcard.VopSocketCard;

/**
 * The OpenCard driver shows the offcard channels as OpenCard terminals: a VOP simulation
 * channel given as parameter becomes a terminal whose card takes APDUs.
 */
public class OffcardTerminalFactoryTest {

    private VopSocketCard _socketCard;

    @Before
    public void setUp() throws Exception {
        _socketCard = new VopSocketCard();
        _socketCard.start(0);
    }

    @After
    public void tearDown() {
        ChannelRegistry.getInstance().removeAll();
        _socketCard.stop();
    }

    @Test
    public void simulationChannelAsOpenCardTerminal() throws Exception {
        CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
        // The parameter gives the terminal name, the host and the port of this test's card,
        // separated by semicolons.
        new OffcardTerminalFactory().createCardTerminals(registry,
                new String[] {"OcfSimulation;127.0.0.1;" + _socketCard.getPort()});
        CardTerminal terminal = null;
        // The OpenCard registry is global and may list other terminals, so the test looks for its
        // own by name.
        for (CardTerminal t : registry.getCardTerminals()) {
            if (t.getName().equals("OcfSimulation")) {
                terminal = t;
            }
        }
        // toString shows the name followed by the terminal type.
        assertEquals("OcfSimulation (VCT/Simulation)", terminal.toString());

        terminal.open();
        assertTrue(terminal.isCardPresent(0));
        // Slot 0 reports the simulated card's ATR unchanged.
        assertArrayEquals(_socketCard.getCard().getAtr(), terminal.getCardID(0).getATR());
        // SELECT of 3F00 with P2 0C returns only the status word, 9000.
        assertEquals(0x9000, terminal.sendAPDU(0, new CommandAPDU(new byte[] {0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00}), 0).sw());
        ((OffcardTerminal) terminal).poll();
        assertTrue(terminal.wasCardInserted(0));
        terminal.close();

        // a closed terminal refuses APDUs
        try {
            // After close the same APDU must raise CardTerminalException rather than reach the
            // card.
            terminal.sendAPDU(0, new CommandAPDU(new byte[] {0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00}), 0);
            fail("terminal is closed");
        } catch (CardTerminalException expected) {
            // refused
        }
    }
}

/*
 * Starts a VOP socket card, sets ifdsim.socketCard to its address, and starts an
 * SwpCardChannelFactory with an empty configuration; config picks a listed channel by exact name.
 * One test opens the Simulation SWP channel and sends APDUs both directly and through an HCI
 * service on the APDU gate. It then switches the NFC field and SWP off, opens the MP65 ISO channel
 * and closes it unpowered. The other test drives the same channels through SwpChannelSimple in ISO
 * mode. tearDown shuts the factory down before stopping the card, then clears the property.
 */
package com.melnerio.offcard.terminal.swp.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SwpService;
import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.swp.SwpChannelSimple;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vopcard.VopSocketCard;

/**
 * The SWP channel factory opens SWP and ISO channels to IFDSIM virtual cards (the stand-in's
 * cards talk to the VOP socket card); the SwpChannelSimple facade drives the same channels.
 */
public class SwpCardChannelFactoryTest {

    private VopSocketCard _socketCard;
    private SwpCardChannelFactory _factory;

    @Before
    public void setUp() throws Exception {
        _socketCard = new VopSocketCard();
        _socketCard.start(0);
        System.setProperty("ifdsim.socketCard", "127.0.0.1:" + _socketCard.getPort());
        _factory = new SwpCardChannelFactory();
        _factory.startup("");
    }

    @After
    public void tearDown() {
        _factory.shutdown();
        _socketCard.stop();
        System.clearProperty("ifdsim.socketCard");
    }

    private ChannelConfig config(String name) {
        for (ChannelConfig config : _factory.getChannelList()) {
            if (config.getName().equals(name)) {
                return config;
            }
        }
        // Fails the test with the wanted name instead of returning null.
        throw new AssertionError("no channel " + name);
    }

    @Test
    public void swpAndIsoChannels() throws Exception {
        // The empty startup string yields five listed channels.
        assertEquals(5, _factory.getChannelList().length);
        SwpCardChannel swp = (SwpCardChannel) _factory.openChannel(config("Simulation SWP"));
        // The CommandApdu form builds the same SELECT MF from its header and the data 3F00; only
        // the status word is checked.
        assertEquals(0x9000, swp.send(new CommandApdu(0x00, 0xA4, 0x00, 0x0C, new Bytes("3F00"))).getStatusWord());

        // an HCI service on the APDU gate: the card's answer comes back as an event
        SwpService gate = swp.registerService(0, "30");
        // The HCI message is the byte 50 followed by the SELECT MF command.
        gate.sendHciMessage(gate.getPipeInfo(0x30).getFirstPipeID(), SCData.parseString("50 00 A4 00 0C 02 3F 00"));
        // The event comes back as one hex string without spaces: the same leading 50 with the
        // card's 9000 after it.
        assertEquals("509000", swp.waitForEvent(gate));

        // switching the NFC field off deactivates the card: a send then fails
        swp.nfcFieldOff();
        try {
            swp.send(new Bytes("00A4000C023F00"));
            fail("send with the field off");
        } catch (TerminalException expected) {
            // the card is not activated
        }
        // SWP is switched off after the field, before the ISO channel is opened.
        swp.swpOff();

        IsoCardChannel iso = (IsoCardChannel) _factory.openChannel(config("MP65 ISO"));
        assertEquals(new Bytes("9000"), iso.send(new Bytes("00A4000C023F00")));
        // isoCard is read as a static field of IsoCardChannel, held by the class rather than by
        // this channel object; protocol 0 is checked while the channel is open.
        assertEquals(0, IsoCardChannel.isoCard.getProtocol());
        iso.close("Unpower");
        // Closing with Unpower leaves the card deactivated, checked through the same static field.
        assertFalse(IsoCardChannel.isoCard.isActivated());
    }

    @Test
    public void simpleFacadeWithIsoMode() throws Exception {
        SwpChannelSimple simple = new SwpChannelSimple("", "ISO");
        assertArrayEquals(_socketCard.getCard().getAtr(), ((Atr) simple.getChannel().getResetInfo()).toBytes().toByteArray());
        assertEquals(new Bytes("9000"), simple.sendSwpCommand(new Bytes("00A4000C023F00")));
        assertEquals(0x9000, simple.sendIsoCommand(new CommandApdu(0x00, 0xA4, 0x00, 0x0C, new Bytes("3F00"))).getStatusWord());
        // After swp_icc_Off, the 100 timeout lets waitForEvent return null instead of blocking,
        // showing that no connectivity event arrives.
        simple.swp_icc_Off();
        simple.getChannel().setTimeout(100);
        assertNull(simple.getChannel().waitForEvent(simple.getChannel().registerConnectivityService()));
    }
}

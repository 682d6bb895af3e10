/*
 * Starts a VOP socket card on a port chosen at start, points the pccti.socketCard property at it,
 * and starts the PC/CTI factory with the port list MISC|COM7. The test checks that each list entry
 * becomes one channel, opens the first to the socket card, and expects the second to fail. setUp
 * sets the property before startup. tearDown shuts the factory down before stopping the card, and
 * clears the property so later tests in the same JVM do not inherit it.
 */
package com.melnerio.offcard.terminal.pccti.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.pccti.PcctiException;
import com.melnerio.offcard.util.Bytes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vopcard.VopSocketCard;

/**
 * The PC/CTI factory lists the CT-API reader of the native stand-in and static ports, and opens a
 * slot channel to the reader's card (the VOP socket card). ChannelRegistry adds this factory only
 * on Windows, so the factory is used directly.
 */
public class PcctiCardChannelFactoryTest {

    private VopSocketCard _socketCard;
    private PcctiCardChannelFactory _factory;

    @Before
    public void setUp() throws Exception {
        _socketCard = new VopSocketCard();
        // Port 0 is passed here and the actual port is read back with getPort to build the
        // property value.
        _socketCard.start(0);
        System.setProperty("pccti.socketCard", "127.0.0.1:" + _socketCard.getPort());
        _factory = new PcctiCardChannelFactory();
        _factory.startup("MISC|COM7");
    }

    @After
    public void tearDown() {
        _factory.shutdown();
        _socketCard.stop();
        System.clearProperty("pccti.socketCard");
    }

    @Test
    public void slotChannelToTheReadersCard() throws Exception {
        ChannelConfig[] list = _factory.getChannelList();
        // The two entries of the startup string give two channels: the MISC entry is listed as
        // SocketCard with type Misc, and COM7 keeps its own name.
        assertEquals(2, list.length);
        assertEquals("SocketCard", list[0].getName());
        assertEquals(PcctiCardChannel.Type.Misc, list[0].getParameter("Type"));
        assertEquals("COM7", list[1].getName());

        ICardChannel channel = _factory.openChannel(list[0]);
        assertArrayEquals(_socketCard.getCard().getAtr(), ((Atr) channel.getResetInfo()).toBytes().toByteArray());
        // SELECT of the master file 3F00 with no response data; 9000 is the success status word.
        assertEquals(new Bytes("9000"), channel.send(new Bytes("00A4000C023F00")));
        // The slot channel is closed with the Unpower disposition before the failing case is tried
        // on the other port.
        channel.close("Unpower");

        // no terminal at the static port
        try {
            _factory.openChannel(list[1]);
            fail("COM7 has no terminal");
        } catch (PcctiException expected) {
            // ComxErr is the code the factory reports when no terminal answers at the static port.
            assertEquals(PcctiException.ErrorCode.ComxErr, expected.errorCode());
        }
    }
}

package vopcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The VOP socket card's own protocol over loopback: presence, reset, SELECT, GET DATA and an SCP02
 * session whose secured commands change the registry.
 */
public class VopSocketCardTest
{
    private VopSocketCard _server;
    private Socket _socket;

    @Before
    public void setUp() throws Exception
    {
        _server = new VopSocketCard();
        _server.start(0);
        _socket = new Socket(InetAddress.getLoopbackAddress(), _server.getPort());
    }

    @After
    public void tearDown() throws Exception
    {
        _socket.close();
        _server.stop();
    }

    private byte[] send(String hex) throws Exception
    {
        return send(GpCard.hex(hex));
    }

    private byte[] send(byte[] request) throws Exception
    {
        OutputStream out = _socket.getOutputStream();
        out.write(request);
        out.flush();
        InputStream in = _socket.getInputStream();
        byte[] buffer = new byte[1024];
        int n = in.read(buffer);
        return Arrays.copyOf(buffer, n);
    }

    private static int sw(byte[] response)
    {
        return ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
    }

    @Test
    public void vopCommandsAndScp02Session() throws Exception
    {
        assertArrayEquals(GpCard.hex("21"), send("48"));
        byte[] atr = send("43");
        assertEquals(0x20, atr[0]);
        assertArrayEquals(_server.getCard().getAtr(), Arrays.copyOfRange(atr, 1, atr.length));
        assertArrayEquals(GpCard.hex("E1"), send("48"));
        assertArrayEquals(GpCard.hex("20"), send("C1"));
        assertArrayEquals(GpCard.hex("20"), send("01 02 03 04"));
        assertArrayEquals(GpCard.hex("20"), send("C0"));

        assertEquals(0x9000, sw(send("00 A4 00 0C 02 3F 00")));
        byte[] fci = send("00 A4 04 00 08 A0 00 00 00 03 00 00 00 00");
        assertEquals(0x6F, fci[0]);
        assertEquals(0x9000, sw(fci));
        assertEquals(0x6982, sw(send("80 F2 80 00 02 4F 00 00")));
        byte[] cplc = send("80 CA 9F 7F 00");
        assertEquals(2 + 1 + 42 + 2, cplc.length);

        // SCP02 with the default keys 40..4F
        byte[] key = GpCard.hex("40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F");
        byte[] hostChallenge = GpCard.hex("11 22 33 44 55 66 77 88");
        byte[] init = send(GpCard.concat(GpCard.hex("80 50 00 00 08"), hostChallenge, GpCard.hex("00")));
        assertEquals(28 + 2, init.length);
        byte[] cardChallenge = Arrays.copyOfRange(init, 12, 20);
        byte[] derivation = new byte[16];
        derivation[2] = cardChallenge[0];
        derivation[3] = cardChallenge[1];
        derivation[0] = 0x01;
        derivation[1] = (byte) 0x82;
        byte[] enc = GpCard.cipher("DESede/CBC/NoPadding", javax.crypto.Cipher.ENCRYPT_MODE, key, new byte[8], derivation);
        derivation[1] = 0x01;
        byte[] mac = GpCard.cipher("DESede/CBC/NoPadding", javax.crypto.Cipher.ENCRYPT_MODE, key, new byte[8], derivation);
        assertArrayEquals(GpCard.fullMac(enc, GpCard.concat(hostChallenge, cardChallenge)), Arrays.copyOfRange(init, 20, 28));

        byte[] externalAuthenticate = GpCard.concat(GpCard.hex("84 82 01 00 10"),
                GpCard.fullMac(enc, GpCard.concat(cardChallenge, hostChallenge)));
        byte[] cmac = GpCard.retailMac(mac, new byte[8], externalAuthenticate);
        assertEquals(0x9000, sw(send(GpCard.concat(externalAuthenticate, cmac))));

        // next command: ICV is the previous C-MAC encrypted with the first half of the MAC key
        byte[] icv = GpCard.cipher("DES/ECB/NoPadding", javax.crypto.Cipher.ENCRYPT_MODE, Arrays.copyOf(mac, 8), null, cmac);
        byte[] getStatus = GpCard.hex("84 F2 80 00 0A 4F 00");
        byte[] statusMac = GpCard.retailMac(mac, icv, getStatus);
        byte[] status = send(GpCard.concat(getStatus, statusMac, GpCard.hex("00")));
        assertArrayEquals(GpCard.hex("08 A0 00 00 00 03 00 00 00 0F 9E 90 00"), status);

        // a wrong MAC ends the session
        assertEquals(0x6982, sw(send(GpCard.concat(getStatus, new byte[8]))));
        assertEquals(0x6982, sw(send("80 F2 80 00 02 4F 00 00")));
        assertArrayEquals(GpCard.hex("20"), send("41"));
        assertArrayEquals(GpCard.hex("21"), send("48"));
    }
}

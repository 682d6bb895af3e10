package com.com.forpro.guard.tools;

import static org.junit.Assert.assertArrayEquals;

import com.com.forpro.guard.handlers.AesCipherUtils;

import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class KeyDerivationTest {

    private static final byte[] KEY = {0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47,
            0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F};
    private static final byte[] LABEL = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x04};
    private static final byte[] CONTEXT = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static final byte[] L_256 = {0x01, 0x00};

    @Test
    public void keysOfTwoBlocksUseTheBlockCmacWithCounterOneThenTwo() throws Exception {
        byte[] fixed = ByteArray.concat(ByteArray.concat(LABEL, new byte[]{0}), L_256);
        assertArrayEquals(ByteArray.concat(
                cmac(ByteArray.concat(ByteArray.concat(fixed, new byte[]{1}), CONTEXT)),
                cmac(ByteArray.concat(ByteArray.concat(fixed, new byte[]{2}), CONTEXT))),
                Nist800_108.getKdfCountrModeForSCP03(KEY, LABEL, CONTEXT, L_256, (byte) 2));

        byte[] input = ByteArray.concat(ByteArray.concat(ByteArray.concat(LABEL, new byte[]{0}), CONTEXT), L_256);
        assertArrayEquals(ByteArray.concat(
                cmac(ByteArray.concat(new byte[]{0, 0, 0, 1}, input)),
                cmac(ByteArray.concat(new byte[]{0, 0, 0, 2}, input))),
                Nist800_108.getKdfCounterMode(KEY, LABEL, CONTEXT, L_256));
    }

    @Test
    public void x963KdfGivesA128BitKey() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                ByteArray.concat(ByteArray.concat(KEY, new byte[]{0, 0, 0, 1}), CONTEXT));
        assertArrayEquals(Arrays.copyOf(hash, 16), TR03111.genX9_63KDF(KEY, 128, CONTEXT));
    }

    @Test
    public void iso9797Method2PadsAFullBlockOnlyWhenNoRoomIsLeft() {
        byte[] fifteen = new byte[15];
        assertArrayEquals(ByteArray.concat(fifteen, new byte[]{(byte) 0x80}), AesCipherUtils.padIso7816(fifteen));
        byte[] eight = new byte[8];
        assertArrayEquals(ByteArray.concat(eight, new byte[]{(byte) 0x80, 0, 0, 0, 0, 0, 0, 0}),
                Crypto.getInstance().desPad(eight));
    }

    @Test
    public void retailMacPadsDataThatIsNotAMultipleOfEight() {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
        mac.init(new KeyParameter(KEY));
        mac.update(data, 0, data.length);
        byte[] expected = new byte[8];
        mac.doFinal(expected, 0);
        assertArrayEquals(expected, Crypto.getInstance().singleDesFinalTripleDesMac(data, Crypto.ICV_DES_CBC, KEY));
    }

    private static byte[] cmac(byte[] data) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(KEY));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }
}

package com.melnerio.offcard.gp.card.securechannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnerio.offcard.gp.keysets.GpSecureChannel03KeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannelKeySet;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

/**
 * SCP01, SCP02 and SCP03 session keys and cryptograms, checked against the specification's
 * derivations computed here with the JDK (DES) and Bouncy Castle (AES-CMAC).
 */
public class SessionKeysTest
{
    private static final Bytes Key = new Bytes("404142434445464748494A4B4C4D4E4F");
    private static final Bytes Kdd = new Bytes("00008358001168914581");
    private static final Bytes HostChallenge = new Bytes("0102030405060708");

    private static byte[] des3(Bytes key)
    {
        return new Bytes(key).append(key.getLeft(8)).toByteArray();
    }

    private static Bytes des3(String mode, Bytes key, Bytes data) throws Exception
    {
        Cipher cipher = Cipher.getInstance("DESede/" + mode + "/NoPadding");
        if (mode.equals("CBC"))
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des3(key), "DESede"), new IvParameterSpec(new byte[8]));
        else
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des3(key), "DESede"));
        return new Bytes(cipher.doFinal(data.toByteArray()));
    }

    /** Full triple-DES MAC, ISO 9797-1 method 2 padding. */
    private static Bytes mac(Bytes key, Bytes data) throws Exception
    {
        Bytes padded = new Bytes(data).append(0x80);
        while (padded.getLength() % 8 != 0)
            padded.append(0);
        return des3("CBC", key, padded).getRight(8);
    }

    private static Bytes response(Bytes body, Bytes cryptogram, int keyVersion)
    {
        return new Bytes(body).append(cryptogram).append(HostChallenge).append(keyVersion);
    }

    private static void assertRejected(Runnable create)
    {
        try {
            create.run();
            fail("wrong card cryptogram accepted");
        } catch (InvalidDataException expected) {
        }
    }

    @Test
    public void scp01() throws Exception
    {
        Bytes cardChallenge = new Bytes("1112131415161718");
        Bytes derivation = cardChallenge.getMid(4, 4).append(HostChallenge.getLeft(4))
            .append(cardChallenge.getLeft(4)).append(HostChallenge.getMid(4, 4));
        Bytes sessionEnc = des3("ECB", Key, derivation);
        Bytes body = new Bytes(Kdd).append(new Bytes("FF01")).append(cardChallenge);
        Bytes cardCryptogram = mac(sessionEnc, new Bytes(HostChallenge).append(cardChallenge));
        GpSecureChannelKeySet keySet = new GpSecureChannelKeySet(Key, Key, Key);
        GpSecureChannel01SessionKeys keys = new GpSecureChannel01SessionKeys(keySet, response(body, cardCryptogram, 0));
        assertEquals(mac(sessionEnc, new Bytes(cardChallenge).append(HostChallenge)), keys.getHostCryptogram());
        assertEquals(0xFF, keys.getKeySetVersion());
        assertRejected(() -> new GpSecureChannel01SessionKeys(keySet, response(body, cardCryptogram.getRight(7).append(0), 0)));
    }

    @Test
    public void scp02() throws Exception
    {
        Bytes counterAndChallenge = new Bytes("0001212223242526");
        Bytes sessionEnc = des3("CBC", Key, new Bytes("0182 0001 000000000000000000000000"));
        Bytes body = new Bytes(Kdd).append(new Bytes("FF02")).append(counterAndChallenge);
        Bytes cardCryptogram = mac(sessionEnc, new Bytes(HostChallenge).append(counterAndChallenge));
        GpSecureChannelKeySet keySet = new GpSecureChannelKeySet(Key, Key, Key);
        GpSecureChannel02SessionKeys keys = new GpSecureChannel02SessionKeys(keySet, response(body, cardCryptogram, 0));
        assertEquals(mac(sessionEnc, new Bytes(counterAndChallenge).append(HostChallenge)), keys.getHostCryptogram());
        assertEquals(sessionEnc, keys.get_sessionCEncKeyValue());
        assertRejected(() -> new GpSecureChannel02SessionKeys(keySet, response(body, cardCryptogram.getRight(7).append(0), 0)));
    }

    /** NIST SP 800-108 counter mode KDF with AES-CMAC, as SCP03 derives. */
    private static Bytes kdf(Bytes key, int label, int bits, Bytes context)
    {
        Bytes data = new Bytes(11).append(label).append(0).append(bits >> 8).append(bits & 0xFF).append(1).append(context);
        CMac cmac = new CMac(new AESEngine());
        cmac.init(new KeyParameter(key.toByteArray()));
        byte[] out = new byte[16];
        cmac.update(data.toByteArray(), 0, data.getLength());
        cmac.doFinal(out, 0);
        return new Bytes(out).getLeft(bits / 8);
    }

    @Test
    public void scp03() throws Exception
    {
        Bytes cardChallenge = new Bytes("3132333435363738");
        Bytes context = new Bytes(HostChallenge).append(cardChallenge);
        Bytes sessionMac = kdf(Key, 0x06, 128, context);
        Bytes cardCryptogram = kdf(sessionMac, 0x00, 64, context);
        Bytes body = new Bytes(Kdd).append(new Bytes("30 03 00")).append(cardChallenge);
        GpSecureChannel03KeySet keySet = new GpSecureChannel03KeySet(Key, Key, Key);
        GpSecureChannel03SessionKeys keys = new GpSecureChannel03SessionKeys(keySet, response(body, cardCryptogram, 0x30));
        assertEquals(kdf(sessionMac, 0x01, 64, context), keys.getHostCryptogram());
        assertEquals(kdf(Key, 0x04, 128, context), keys.get_sessionCEncKeyValue());
        assertRejected(() -> new GpSecureChannel03SessionKeys(keySet, response(body, cardCryptogram.getRight(7).append(0), 0x30)));
    }
}

// Stand-in for the car: the host's GdBleManipulateInterface, answering the SDK's APDU dialogue (select, store time, certificate, mutual authentication, operate, U2F trigger, data tunnel) with the same session keys.
package com.velrovia.vkeyapp.standin;

import android.os.Handler;
import android.os.Looper;

import com.velrovia.vkeyapp.vkeytools.interfaces.GdBleCallbackInterface;
import com.velrovia.vkeyapp.vkeytools.interfaces.GdBleManipulateInterface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

public class VirtualCar implements GdBleManipulateInterface {

    private static final byte[] AID = {(byte) 0xD2, 0x76, 0x00, 0x01, 0x18, 0x53, 0x47, 0x41, 0x00, 0x01};
    private static final byte[] ZERO_IV = new byte[16];

    private final SecureRandom random = new SecureRandom();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GdBleCallbackInterface callback;

    /** certificates stored by the phone, by serial number (hex) */
    private final Map<String, byte[]> certificates = new HashMap<>();
    private final ByteArrayOutputStream certChunks = new ByteArrayOutputStream();
    private final ByteArrayOutputStream operateChunks = new ByteArrayOutputStream();
    private byte[] rcSga;
    private byte[] encKey;
    private byte[] macKey;
    private byte[] tdpKey;
    private byte[] chain;
    private long phoneTime;
    private String sessionSn;

    public final List<Integer> operations = new ArrayList<>();
    public final List<String> sdkMessages = new ArrayList<>();
    public final List<byte[]> mcuMessages = new ArrayList<>();
    public final List<byte[]> tunnelData = new ArrayList<>();

    /** Kcom of a key: AES-CBC of the key's derivation value under the car's root key of that index */
    public static byte[] kcom(int rootKeyIndex, byte[] discval) {
        try {
            byte[] rootKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(("virtual car root key " + rootKeyIndex).getBytes(StandardCharsets.US_ASCII)), 16);
            return cbc(true, rootKey, discval);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int registerGdBleCallback(GdBleCallbackInterface bleCall) {
        this.callback = bleCall;
        return 0;
    }

    @Override
    public void msgFromMcu(byte[] message) {
        mcuMessages.add(message);
    }

    @Override
    public void msgFromSdk(String message) {
        sdkMessages.add(message);
    }

    /** the phone time the SDK stored (seconds) */
    public long phoneTime() {
        return phoneTime;
    }

    @Override
    public int sendData(boolean toMcu, byte[] apdu) {
        if (callback == null) {
            return -1;
        }
        byte[] reply;
        try {
            reply = toMcu ? tunnel(apdu) : answer(apdu);
        } catch (RuntimeException | GeneralSecurityException e) {
            reply = new byte[]{0x6F, 0x00};
        }
        final byte[] response = reply;
        mainHandler.post(() -> callback.onDataReceived(toMcu, response));
        return 0;
    }

    private byte[] answer(byte[] apdu) throws GeneralSecurityException {
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (cla == 0x00 && ins == 0xA4) {
            if (!Arrays.equals(data, AID)) {
                return sw(0x6A82);
            }
            rcSga = new byte[8];
            random.nextBytes(rcSga);
            encKey = null;
            return Tlv.concat(Tlv.encode(0x85, rcSga), sw(0x9000));
        }
        if (cla == 0x80 && ins == 0xE2) {
            if (data.length > 2 && (data[0] & 0xFF) == 0x5F && (data[1] & 0xFF) == 0x26) {
                phoneTime = ByteBuffer.wrap(Tlv.value(data, 0x5F26)).getInt() & 0xFFFFFFFFL;
                return sw(0x9000);
            }
            if (p2 == 0) {
                certChunks.reset();
            }
            certChunks.write(data, 0, data.length);
            if (p1 == 0x88) {
                byte[] cert = certChunks.toByteArray();
                certificates.put(VkeyKeyServer.hex(Tlv.value(Tlv.value(cert, 0x7F21), 0x93)), cert);
            }
            return sw(0x9000);
        }
        if (cla == 0x00 && ins == 0x82) {
            return mutualAuth(p2 >> 4, data);
        }
        if (cla == 0x84 && (ins == 0x70 || ins == 0x74)) {
            byte[] plain = unwrap(apdu, data);
            if (plain == null) {
                return sw(0x6987);
            }
            if (ins == 0x74) {
                return Tlv.concat("#001".getBytes(StandardCharsets.US_ASCII), sw(0x9000));
            }
            if (p2 == 0) {
                operateChunks.reset();
            }
            operateChunks.write(plain, 0, plain.length);
            if ((p1 & 0x80) != 0) {
                if (!withinValidity(certificates.get(sessionSn))) {
                    return sw(0x6985);
                }
                operations.add(ByteBuffer.wrap(Tlv.value(operateChunks.toByteArray(), 0x86)).getInt());
            }
            return sw(0x9000);
        }
        return sw(0x6D00);
    }

    /** 6A88 until the certificate of this serial number is stored; then the signature decides */
    private byte[] mutualAuth(int rootKeyIndex, byte[] data) throws GeneralSecurityException {
        Map<Integer, byte[]> tlvs = new HashMap<>();
        Tlv.parse(data, tlvs, -1);
        byte[] sn = tlvs.get(0x93);
        if (!certificates.containsKey(VkeyKeyServer.hex(sn))) {
            return sw(0x6A88);
        }
        byte[] kc = tlvs.get(0x81);
        byte[] kcom = kcom(rootKeyIndex, kc);
        byte[] context = Tlv.concat(tlvs.get(0x85), rcSga);
        byte[] enc = derive(kcom, 0x04, context);
        byte[] mac = derive(kcom, 0x06, context);
        byte[] signature = cmac(mac, Tlv.concat(sn, kc, tlvs.get(0x82), rcSga));
        if (!Arrays.equals(signature, tlvs.get(0x5F37))) {
            return sw(0x6982);
        }
        sessionSn = VkeyKeyServer.hex(sn);
        encKey = enc;
        macKey = mac;
        tdpKey = derive(kcom, 0x07, context);
        chain = new byte[16];
        return sw(0x9000);
    }

    /** the certificate's validity window (5F25 to 5F24, seconds) holds the car's clock */
    private static boolean withinValidity(byte[] cert) {
        byte[] body = Tlv.value(cert, 0x7F21);
        long now = System.currentTimeMillis() / 1000;
        return now >= (ByteBuffer.wrap(Tlv.value(body, 0x5F25)).getInt() & 0xFFFFFFFFL)
                && now < (ByteBuffer.wrap(Tlv.value(body, 0x5F24)).getInt() & 0xFFFFFFFFL);
    }

    /** checks the C-MAC of a secured command and decrypts its data; null if the MAC is wrong */
    private byte[] unwrap(byte[] apdu, byte[] data) throws GeneralSecurityException {
        if (encKey == null || data.length < 8) {
            return null;
        }
        byte[] encrypted = Arrays.copyOf(data, data.length - 8);
        byte[] fullMac = cmac(macKey, Tlv.concat(chain, Arrays.copyOf(apdu, 5), encrypted));
        if (!Arrays.equals(Arrays.copyOf(fullMac, 8), Arrays.copyOfRange(data, data.length - 8, data.length))) {
            return null;
        }
        chain = fullMac;
        byte[] padded = cbc(false, encKey, encrypted);
        int end = padded.length - 1;
        while (end > 0 && padded[end] == 0) {
            end--;
        }
        return Arrays.copyOf(padded, end);
    }

    /** 80 12 80 00 + data encrypted with the tunnel key: the car answers with the same data, encrypted */
    private byte[] tunnel(byte[] apdu) throws GeneralSecurityException {
        if (tdpKey == null || (apdu[1] & 0xFF) != 0x12) {
            return sw(0x6985);
        }
        byte[] plain = cbc(false, tdpKey, Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)));
        tunnelData.add(plain);
        return Tlv.concat(cbc(true, tdpKey, plain), sw(0x9000));
    }

    /** SCP03-style key derivation: CMAC(Kcom, label(11 x 00, constant) 00 0080 01 context) */
    private static byte[] derive(byte[] kcom, int constant, byte[] context) {
        byte[] input = new byte[16 + context.length];
        input[11] = (byte) constant;
        input[13] = 0x00;
        input[14] = (byte) 0x80;
        input[15] = 0x01;
        System.arraycopy(context, 0, input, 16, context.length);
        return cmac(kcom, input);
    }

    private static byte[] cmac(byte[] key, byte[] message) {
        CMac mac = new CMac(new AESEngine());
        mac.init(new KeyParameter(key));
        mac.update(message, 0, message.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] cbc(boolean encrypt, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ZERO_IV));
        return cipher.doFinal(data);
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}

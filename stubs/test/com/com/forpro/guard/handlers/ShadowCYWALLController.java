// Stand-in for the native CYWALL library (cywall_wrapper) as a Robolectric shadow of CYWALLController: licence (always refused), registration, storage, key slots, RSA signing, session keys, all in Java.
package com.com.forpro.guard.handlers;

import android.content.ContextWrapper;

import com.com.forpro.guard.tools.Nist800_108;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CYWALLController.class)
public class ShadowCYWALLController {

    /** the licence answer: this stand-in holds no licence, so it always refuses as expired */
    static final int LICENSE_EXPIRED = 131078;

    private static File baseDir = new File(System.getProperty("java.io.tmpdir"), "cywall-standin");
    /** session keys in memory: key bundle index + mode name ("enc", "mac", "tdp") to AES key */
    private static final Map<String, byte[]> sessionKeys = new HashMap<>();

    @Implementation
    protected int CYWALLWrapperInit(String path, ContextWrapper appContext, String hostUrl) {
        baseDir = new File(path, "cywall");
        baseDir.mkdirs();
        sessionKeys.clear();
        return LICENSE_EXPIRED;
    }

    @Implementation
    protected String CYWALLWrapperGetVersion() {
        return "stand-in 1.0";
    }

    @Implementation
    protected String CYWALLWrapperGetBuildVersion() {
        return "1";
    }

    @Implementation
    protected String primeGetVersion() {
        return "stand-in 1.0";
    }

    @Implementation
    protected int CYWALLWrapperRegister(String username) {
        if (read(new File(baseDir, "cywallid")) == null) {
            write(new File(baseDir, "cywallid"), UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII));
        }
        return CYWALLController.CYWALL_SUCCESS;
    }

    @Implementation
    protected boolean CYWALLWrapperIsRegistered() {
        return read(new File(baseDir, "cywallid")) != null;
    }

    @Implementation
    protected int CYWALLWrapperCheckIntegrity(String nonce) {
        return CYWALLWrapperIsRegistered() ? CYWALLController.CYWALL_SUCCESS : CYWALLController.CYWALL_NOT_REGISTERED;
    }

    @Implementation
    protected String CYWALLWrapperGetCYWALLId() {
        byte[] id = read(new File(baseDir, "cywallid"));
        return id == null ? null : new String(id, StandardCharsets.US_ASCII);
    }

    @Implementation
    protected boolean CYWALLWrapperGetRootStatus() {
        return false;
    }

    @Implementation
    protected int CYWALLWrapperReset() {
        new File(baseDir, "cywallid").delete();
        sessionKeys.clear();
        return CYWALLController.CYWALL_SUCCESS;
    }

    @Implementation
    protected boolean nativeIsValidPackageName(String strName) {
        return strName != null && !strName.isEmpty();
    }

    private static File storage(String filePath) {
        return new File(new File(baseDir, "storage"), filePath);
    }

    @Implementation
    protected int CYWALLWrapperStorageCreate(String filePath) {
        File dir = storage(filePath);
        if (dir.isDirectory()) {
            return CYWALLController.CYWALL_STORAGE_ALREADY_EXISTS;
        }
        return dir.mkdirs() ? CYWALLController.CYWALL_SUCCESS : CYWALLController.CYWALL_STORAGE_ERROR;
    }

    @Implementation
    protected int CYWALLWrapperStorageWrite(String filePath, String key, byte[] value) {
        File dir = storage(filePath);
        if (!dir.isDirectory()) {
            return CYWALLController.CYWALL_STORAGE_NOT_FOUND;
        }
        return write(new File(dir, key), value) ? CYWALLController.CYWALL_SUCCESS : CYWALLController.CYWALL_STORAGE_ERROR;
    }

    @Implementation
    protected byte[] CYWALLWrapperStorageRead(String filePath, String key) {
        return read(new File(storage(filePath), key));
    }

    @Implementation
    protected int CYWALLWrapperStorageDelete(String filePath) {
        File dir = storage(filePath);
        File[] entries = dir.listFiles();
        if (entries == null) {
            return CYWALLController.CYWALL_STORAGE_NOT_FOUND;
        }
        for (File entry : entries) {
            entry.delete();
        }
        return dir.delete() ? CYWALLController.CYWALL_SUCCESS : CYWALLController.CYWALL_STORAGE_ERROR;
    }

    /** the AES key that wraps the private key sent by the key server */
    @Implementation
    protected int saveWrappedKey(byte[] wrappedKeyComPoints, int size) {
        if (wrappedKeyComPoints == null || size != 16) {
            return CYWALLController.CYWALL_INVALID_PARAMETER;
        }
        return write(new File(baseDir, "slot-wrapkey"), wrappedKeyComPoints) ? 0 : CYWALLController.CYWALL_STORAGE_ERROR;
    }

    /** the RSA private key (PKCS#8), wrapped with AES key wrap (RFC 5649) under the saved wrap key */
    @Implementation
    protected int savePrivateKey(byte[] key, int keyType) {
        byte[] wrapKey = read(new File(baseDir, "slot-wrapkey"));
        if (wrapKey == null || key == null) {
            return CYWALLController.CYWALL_INVALID_PARAMETER;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/KWP/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(wrapKey, "AES"));
            byte[] pkcs8 = cipher.doFinal(key);
            KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            return write(new File(baseDir, "slot-privkey"), pkcs8) ? 0 : CYWALLController.CYWALL_STORAGE_ERROR;
        } catch (GeneralSecurityException e) {
            return CYWALLController.CYWALL_INVALID_PARAMETER;
        }
    }

    /** Kcom of one key: keyType is its length, the third argument the key bundle index (the local key id) */
    @Implementation
    protected int saveKcom(byte[] key, int keyType, int cardologyKeyEncryptType) {
        if (key == null || key.length != 16) {
            return CYWALLController.CYWALL_INVALID_PARAMETER;
        }
        return write(new File(baseDir, "slot-kcom-" + cardologyKeyEncryptType), key) ? 0 : CYWALLController.CYWALL_STORAGE_ERROR;
    }

    /** PKCS#1 v1.5 signature of a DER DigestInfo with the saved private key */
    @Implementation
    protected byte[] rsaSign(byte[] input, int signatureType) {
        byte[] pkcs8 = read(new File(baseDir, "slot-privkey"));
        if (pkcs8 == null) {
            return null;
        }
        try {
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(privateKey);
            signature.update(input);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Derives one session key from the key bundle's Kcom: derivedInputData = 12-byte label then context,
     * NIST SP 800-108 counter mode (SCP03 layout); cmId names the key ("enc", "mac", "tdp").
     */
    @Implementation
    protected boolean nativeSessionKeyGenerate(int baseKeyBundleIdx, byte[] derivedInputData, int derivedInputDataLen,
                                               byte[] cmId, int cmIdLen, byte[] outKey, int outKeyLeng) {
        byte[] kcom = read(new File(baseDir, "slot-kcom-" + baseKeyBundleIdx));
        if (kcom == null || derivedInputDataLen <= 12 || outKeyLeng != 16) {
            return false;
        }
        byte[] label = java.util.Arrays.copyOfRange(derivedInputData, 0, 12);
        byte[] context = java.util.Arrays.copyOfRange(derivedInputData, 12, derivedInputDataLen);
        byte[] sessionKey = Nist800_108.getKdfCountrModeForSCP03(kcom, label, context, new byte[]{0x00, (byte) 0x80}, (byte) 1);
        sessionKeys.put(baseKeyBundleIdx + "/" + new String(cmId, 0, cmIdLen, StandardCharsets.US_ASCII), sessionKey);
        System.arraycopy(sessionKey, 0, outKey, 0, 16);
        return true;
    }

    /** AES-CBC without padding with one session key; key mode 0 = mac, 1 = enc, 2 = tdp */
    @Implementation
    protected byte[] nativeSessionKeyCbcNoPadding_cipherInMemory(boolean bEncrypt, int baseKeyBundleIdx, int baseKeymodeArray,
                                                                byte[] inData, int inDataLen, byte[] cmId, int cmIdLen) {
        String mode = baseKeymodeArray == 0 ? "mac" : baseKeymodeArray == 1 ? "enc" : "tdp";
        byte[] key = sessionKeys.get(baseKeyBundleIdx + "/" + mode);
        if (key == null || inDataLen % 16 != 0) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(bEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(cmId, 0, cmIdLen));
            return cipher.doFinal(inData, 0, inDataLen);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Implementation
    protected void nativeSessionKeyRelease() {
        sessionKeys.clear();
    }

    private static byte[] read(File file) {
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean write(File file, byte[] data) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

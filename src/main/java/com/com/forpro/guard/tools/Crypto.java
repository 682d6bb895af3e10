package com.com.forpro.guard.tools;

import com.melnerio.offcard.util.Bytes;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class Crypto {
    private static Crypto instance = null;
    private String issueMsg = "";

    /* All-zero initial chaining vectors for DES and AES in CBC mode */
    public static final byte[] ICV_DES_CBC = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] ICV_AES_CBC = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                              0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    private Crypto() {}

    public static synchronized Crypto getInstance() {
        if (null == instance) {
            instance = new Crypto();
        }
        return instance;
    }

    /**
     * This is a convenience method to generate a random byte array of given length.
     *
     * @param length The length of the array
     * @return An byte array of given length filled with random data
     */
    public byte[] generateRandom(int length) {
        byte[] rnd = new byte[length];

        SecureRandom random = new SecureRandom();
        random.nextBytes(rnd);

        return rnd;
    }

    /**
     * @return If some error occurred, return the messsage
     */
    public String getIssueMsg() {
        return issueMsg;
    }

    /**
     * This is a convenience method to just calc the hash value using SHA-256
     * algorithm.
     *
     * @param value The data to be hashed
     * @return The hash value of 32 bytes
     */
    public byte[] sha256(byte[] value) {
        byte[] out;

        try {
            // this might not be the most performant way to use an
            // existing MessageDigest instance?
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // calculate sha-256
            md.update(value);
            out = md.digest();
        } catch (Exception e) {
            out = null;
            issueMsg = e.getMessage();
        }

        return out;
    }

    /**
     * This method generate a padding block with corresponding length.
     * These bytes have all filled with 0x00.
     *
     * @param length The length of the padding block
     * @return The padding block
     */
    public byte[] zeroPadding(int length) {
        byte[] modifyData = new byte[length];
        ByteArray.fill(modifyData, (byte) 0x00);

        return modifyData;
    }

    /**
     * This method generate a padding block with corresponding length.
     * The first bytes has filled with 0x80,the rest bits haved filled
     * 0x00.
     *
     * @param length The length of the padding block
     * @return The padding block
     */
    public byte[] oneEightPadding(int length) {
        byte[] modifyData = new byte[length];

        modifyData[0] = (byte) 0x80;
        for (int i = 1; i < length; i++) {
            modifyData[i] = 0x00;
        }

        return modifyData;
    }


    /**
     * According to ISO9797-1, this method make a padding to given byte
     * array using method 2.
     *
     * @param data The date to be padded
     * @return The date padded
     */
    public byte[] desPad(byte[] data) {
        byte[] modifyData = null;

        if (data.length == 0) return null;

        int len = 0;
        for (len = data.length + 1; len %  8 != 0; len++);
        modifyData = ByteArray.concat(data, oneEightPadding(len - data.length));

        return modifyData;
    }

    public byte[] AESPadding(byte[] data) {
        return ByteArray.concat(data, oneEightPadding(16 - (data.length % 16)));
    }

    public byte[] stripAESPadding(byte[] dataIn) {
        int idx = 0;
        int datalen = dataIn.length;
        int paddingLen = 0;
        /* Basically check if reliable data for unpadding */
        if (dataIn[datalen -1] != (byte) 0x80 && dataIn[datalen -1] != (byte) 0x00 ) {
            return null;
        }
        for (idx = 0; idx < 16; idx++) {
            paddingLen++;
            if (dataIn[datalen -1 - idx] == (byte) 0x80) {
                break;
            }
        }

        return ByteArray.copyOfRange(dataIn, 0, datalen - paddingLen);
    }


    /**
     * This method encrypt the given data by 3DES algorithm.
     *
     * <br><br>
     * If the length of the data block is not 8 or the length of the key is
     * not 16, an null will be return.<br>
     * By default, NoPadding mode is used.
     *
     * @param data The data to be encrypted
     * @param key  The encrypt key
     * @return The data encrypted
     */
    public byte[] tripleDes(byte[] data, byte[] key) {
        if (data.length != 8) {
            return null;
        }

        if (key.length != 16) {
            return null;
        }
        return doTripleDes(true, data, key);
    }

    public byte[] doTripleDes(boolean isEncrypt, byte[] data, byte[] key) {
        Cipher c;
        byte[] ret;

        try {
            c = Cipher.getInstance("DESede/ECB/NoPadding");
            byte[] keycpy = ByteArray.copy(key);

            if (keycpy.length == 16) {
                keycpy = ByteArray.concat(ByteArray.copy(key), ByteArray.copyOfRange(key, 0, 8));
            }
            c.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(keycpy, "DESede"));
            ret = c.doFinal(data);
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    /**
     * This method encrypt the given data by 3DES algorithm. The system slect the
     * 2 key 3DES.
     *
     * <br><br>
     * If the length of the key is not 16 or the data is empty, an
     * null will be return.<br>
     * By default, NoPadding mode is used.
     *
     * @param data The data to be encrypted
     * @param key  The encrypt key
     * @param iv   The initial Chaining Vector
     * @return The data encrypted
     */
    public byte[] tripleDesCBC(byte[] data, byte[] iv, byte[] key)
    {
        return doTripleDesCBC(true, data, iv, key);
    }


    public byte[] deTripleDesCBC(byte[] data, byte[] iv, byte[] key) {
        return doTripleDesCBC(false, data, iv, key);
    }

    /**
     * This method encrypt or decrypt the given data by 3DES algorithm. The system select 2 key 3DES.
     *
     * <br><br>
     * If the length of the key is not 16 or the data is empty, an
     * null will be return. The data is padded with 0x80 0x00 ... to a
     * multiple of 8 bytes. If the cipher fails, a zero-filled block is returned.<br>
     * By default, NoPadding mode is used.
     *
     * @param isEncrypt operation is encrypt true : encrypt ,false : decrypt
     * @param data The data to be encrypted
     * @param key  The encrypt key
     * @param iv   The initial Chaining Vector
     * @return The data encrypted
     */
    public byte[] doTripleDesCBC(boolean isEncrypt, byte[] data, byte[] iv, byte[] key) {
        Cipher c;
        byte[] ret;

        if (key.length != 16) {
            return null;
        }

        if (0 == data.length) {
            return null;
        }

        /* Pad the data buffer for CBC mode */
        {
            int verInc = 0;
            int idx = data.length;
            while ((verInc + idx) % 8 != 0) {
                verInc++;
            }
            if (verInc > 0) {
                data = ByteArray.concat(data, oneEightPadding(verInc));
            }
        }

        ret = new byte[data.length];

        try {
            c = Cipher.getInstance("DESede/CBC/NoPadding");
            byte[] keycpy = ByteArray.copy(key);

            if (keycpy.length == 16) {
                keycpy = ByteArray.concat(ByteArray.copy(key), ByteArray.copyOfRange(key, 0, 8));
            }
            c.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(keycpy, "DESede"), new IvParameterSpec(iv));
            ret = c.doFinal(data);
        } catch (Exception e) {
        }

        return ret;
    }


    public byte[] singleDes(byte[] data, byte[] key) {
        return doSingleDes(true, data, key);
    }

    public byte[] deSingleDes(byte[] data, byte[] key) {
        return doSingleDes(false, data, key);
    }

    /**
     * This method encrypt or decrypt the given data by single DES algorithm.
     *
     * <br><br>
     * If the cipher fails, a zero-filled block of the data length is returned.<br>
     * By default, NoPadding mode is used.
     *
     * @param data The data to be encrypted
     * @param key  The encrypt key
     * @return The data encrypted
     */
    public byte[] doSingleDes(boolean isEncrypt, byte[] data, byte[] key) {
        Cipher c;
        byte[] ret = new byte[data.length];

        try {
            c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
            ret = c.doFinal(data);
        } catch (Exception e) {
            e.getMessage();
        }

        return ret;
    }

    public byte[] singleDesCBC(byte[] data, byte[] iv, byte[] key)
    {
        return doSingleDesCBC(true, data, iv, key);
    }


    /**
     * This method encrypt or decrypt the given data by single DES algorithm in CBC mode.
     *
     * <br><br>
     * If the cipher fails, a zero-filled block of the data length is returned.<br>
     * By default, NoPadding mode is used.
     *
     * @param data The data to be encrypted
     * @param key  The encrypt key
     * @param iv   The initial Chaining Vector
     * @return The data encrypted
     */
    public byte[] doSingleDesCBC(boolean isEncrypt, byte[] data, byte[] iv, byte[] key) {
        Cipher c;
        byte[] ret = new byte[data.length];

        try {
            c = Cipher.getInstance("DES/CBC/NoPadding");
            c.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
            ret = c.doFinal(data);
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * This method use given data to generete a MAC block.
     *
     * <br><br>
     * If the length of the key is not 16 or the length of the initial Chaining
     * Vector is not 8, an null will be return. Output 8 bytes
     *
     * @param data The data to be generate MAC
     * @param iv   The initial Chaining Vector
     * @param key  The encrypt key
     * @return The MAC value of the data in given size
     */
    public byte[] tripleDesMac(byte[] data, byte[] iv, byte[] key) {
        if (key.length != 16) {
            return null;
        }
        if (iv.length != 8) {
            return null;
        }
        byte[] encOut = tripleDesCBC(data, iv, key);

        return ByteArray.copyOfRange(encOut, encOut.length - 8, 8);
    }

    public byte[] singleDesFinalTripleDesMac(byte[] data, byte[] iv, byte[] key) {
        byte[] macBuf;
        if (key.length != 16) {
            return null;
        }
        if (iv.length != 8) {
            return null;
        }
        if (data.length % 8 != 0) {
            data = desPad(data);
        }
        if (data.length > 8) {
            byte[] firstPad = singleDesCBC(ByteArray.copyOfRange(data, 0, data.length - 8),
                    iv,
                    ByteArray.copyOfRange(key, 0, 8));
            byte[] iv2 = ByteArray.copyOfRange(firstPad, firstPad.length - 8, 8);

            macBuf = tripleDesCBC(ByteArray.copyOfRange(data, data.length - 8, 8), iv2, key);
        } else {
            macBuf = tripleDesCBC(data, iv, key);
        }

        return macBuf;
    }

    public byte[] genAESKey(int keyLen) {
        KeyGenerator keyGenerator;
        byte[] skey = null;

        try {
            keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(keyLen);
            skey = keyGenerator.generateKey().getEncoded();
        } catch (Exception e) {
            Logger.errorLog(e.getMessage());
        }

        return skey;
    }

    public byte[] encodeWithAES(byte[] clearData, byte[] key) {
        return codecWithAES(CODEC_OP.CODEC_OP_ENCODE, clearData, key);
    }

    public byte[] decodeWithAES(byte[] encodeData, byte[] key) {
        return codecWithAES(CODEC_OP.CODEC_OP_DECODE, encodeData, key);
    }

    private byte[] codecWithAES(CODEC_OP type, byte[] data, byte[] key) {
        byte[] ret = null;
        SecretKeySpec skey;
        Cipher cipher;

        try {
            skey = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            if (type == CODEC_OP.CODEC_OP_ENCODE) {
                cipher.init(Cipher.ENCRYPT_MODE, skey);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, skey);
            }

            ret = cipher.doFinal(data);
        } catch (Exception e) {
            Logger.errorLog(e.getMessage());
        }

        return ret;
    }
    public byte[] padding4Iso9797M2(byte[] s)
    {
        Bytes ret= new Bytes(s);
        ret.append(0x80);
        while((ret.getLength() %16) != 0)
            ret.append(0x00);
        return ret.toByteArray();
    }
    public byte[] encodeWithAESCBC(byte[] clearData, byte[] key, byte[] iv)
    {
        return codecWithAESCBC(CODEC_OP.CODEC_OP_ENCODE, clearData, key, iv);
    }


    public byte[] decodeWithAESCBC(byte[] encodeData, byte[] key, byte[] iv)
    {
        return codecWithAESCBC(CODEC_OP.CODEC_OP_DECODE, encodeData, key, iv);
    }


    private byte[] codecWithAESCBC(CODEC_OP type, byte[] data, byte[] key, byte[] iv) {
        byte[] ret = null;
        SecretKeySpec skey;
        Cipher cipher;

        try {
            skey = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            if (type == CODEC_OP.CODEC_OP_ENCODE) {
                cipher.init(Cipher.ENCRYPT_MODE, skey, ivSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);
            }

            ret = cipher.doFinal(data);
        } catch (Exception e) {
            Logger.errorLog(e.getMessage());
        }

        return ret;
    }

    public KeyPair genEccDsaP256Keypair() {
        KeyPairGenerator keyGen;
        KeyPair kp = null;

        try {
            ECGenParameterSpec params = new ECGenParameterSpec("P-256");
            keyGen = KeyPairGenerator.getInstance("ECDSA", "SC");
            keyGen.initialize(params);
            kp = keyGen.generateKeyPair();
        } catch (Exception e) {
            issueMsg = e.getMessage();
        }

        return kp;
    }

    /**
     * This method use the elliptic curve P-256, generate a Key Agrrement
     * parameters.
     *
     * @return The key Key Agrrement parameters
     */
    public KeyPair genEccKaP256Keypair() {
        KeyPairGenerator keyGen;
        KeyPair kp = null;

        try {
            ECGenParameterSpec params = new ECGenParameterSpec("P-256");
            keyGen = KeyPairGenerator.getInstance("ECDH", "SC");
            keyGen.initialize(params);
            kp = keyGen.generateKeyPair();
        } catch (Exception e) {
            issueMsg = e.getMessage();
        }

        return kp;
    }

    /**
     * This method get the public key from the given certification.
     *
     * @param bCardVerifiableCert The given card verifiable certification
     * @return The public key generated from the certification
     */
    public PublicKey getPkFromCert(byte[] bCardVerifiableCert) {
        PublicKey pk;

        try {
            X509Certificate x509 = X509Certificate.getInstance(bCardVerifiableCert);

            pk = x509.getPublicKey();
        } catch (Exception e) {
            pk = null;
            issueMsg = e.getMessage();
        }

        return pk;
    }

    /**
     * This method verify the signature of a data block.
     * @param bPhase2Data The given signature
     * @param pk The public key used to verify the given signature
     * @return If the signature matches the given public key return true, otherwise, return false.
     */
    public boolean verifySigEcDsa256(byte[] bPhase2Data, PublicKey pk) {
        boolean ret = false;
        try {
            X509CertificateHolder certificateHolder = new X509CertificateHolder(bPhase2Data);
            JcaContentVerifierProviderBuilder verifierProviderBuilder = new JcaContentVerifierProviderBuilder();
            ret = certificateHolder.isSignatureValid(verifierProviderBuilder.build(pk));
        } catch (Exception e) {
            ret = false;
            issueMsg = e.getMessage();
        }
        return ret;
    }

    /**
     * This method sign a data block by the given private key
     * @param data The data to be signed
     * @param key The private key used to sign the data
     *
     * @return The signed data block
     */
    public byte[] signEcDsa256(byte[] data, PrivateKey key) {
        byte[] ret;
        try {
            Signature sig = Signature.getInstance("SHA256withECDSA","SC");
            sig.initSign(key);
            sig.update(data);
            ret = sig.sign();
        } catch (Exception e) {
            ret = null;
            issueMsg = e.getMessage();
        }
        return ret;
    }

    /**
     * This method transform a public key into un-compressed encoding.
     * @param pk A public key
     *
     * @return A un-compressed encoding bytes representing the public key
     */
    public byte[] key2UncompressedEncoding(ECPublicKey pk) {
        return TR03111.uncompressedEncoding(pk);
    }

    /**
     * This method parse a un-compressed encoding to a public key
     * @param uncompressedEncoding A un-compressed encoding bytes representing the public key
     *
     * @return A public key
     */
    public ECPublicKey unCompressedEncoding2Key(byte[] uncompressedEncoding) {
        ECPublicKey publicKey;
        BigInteger[] bxy = TR03111.uncompressDecoding(uncompressedEncoding);
        if (bxy == null) {
            issueMsg = "The first byte is not 0x04";
            return null;
        }
        ECPoint w = new ECPoint(bxy[0], bxy[1]);
        try{
            ECNamedCurveParameterSpec
                    spec = ECNamedCurveTable.getParameterSpec("P-256");
            org.bouncycastle.math.ec.ECPoint
                    point = EC5Util.convertPoint(spec.getCurve(), w);
            ECPublicKeySpec param = new ECPublicKeySpec(point, spec);
            KeyFactory kf = KeyFactory.getInstance("ECDH", "SC");
            publicKey = (ECPublicKey) kf.generatePublic(param);
        } catch (Exception e) {
            publicKey = null;
            issueMsg = e.getMessage();
        }
        return publicKey;
    }


    /**
     * This method generate an elliptic curve diffie hellman shared secret from the given public key
     * and private key.
     *
     * @param publicKey The public key
     * @param sk The private key
     * @return The generated shared secret
     */
    public byte[] generateEcdhKeyAgreement(ECPublicKey publicKey, ECPrivateKey sk) {
        byte[] ret;
        KeyAgreement ka;
        try {
            ka = KeyAgreement.getInstance("ECDH", "SC");
            ka.init(sk);
            ka.doPhase(publicKey, true);
            ret = ka.generateSecret();
        } catch (Exception e) {
            ret = null;
            issueMsg = e.getMessage();
        }
        return ret;
    }

    public enum CODEC_OP {
        CODEC_OP_ENCODE,
        CODEC_OP_DECODE
    }
}

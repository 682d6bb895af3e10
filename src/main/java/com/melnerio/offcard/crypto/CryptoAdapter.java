/*
 * Carries out symmetric ciphers, MACs, digests, RSA ciphers and signatures, and RSA key generation
 * on the Java Cryptography Architecture. Symmetric calls parse the transformation text into a
 * CipherTransformation and take a padding iterator from its padding name. They then build the
 * engine through createCipher and feed it data already padded by pad, so the engine pads only as
 * the iterator's engine padding says. Asymmetric calls turn key objects into JCE keys through a
 * KeyFactory of their algorithm. Every engine lookup asks _provider first when it is set, and one
 * SecureRandom serves all random output.
 */
package com.melnerio.offcard.crypto;

import com.melnerio.offcard.crypto.paddings.IPaddedDataIterator;
import com.melnerio.offcard.crypto.paddings.PaddedDataIterator;
import com.melnerio.offcard.util.Bytes;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation behind {@link Cryptography} on the JCE providers of the Java runtime: DES, DESede
 * and AES with the ISO 9797-1 paddings, CBC MACs (ISO 9797-1 algorithms 1 and 3) and AES-CMAC
 * (RFC 4493), digests, RSA signatures and key pairs.
 */
class CryptoAdapter
{
    /**
     * Name of the provider asked first, null for the runtime's order of providers.
     */
    private String _provider = null;

    /**
     * Shared by getRandom and by key generation without a seed.
     */
    private final SecureRandom _random = new SecureRandom();

    public Bytes decipher(String transformation, Bytes key, Bytes iv, Bytes ciphertext) {
        CipherTransformation cipherTransformation = new CipherTransformation(transformation);
        IPaddedDataIterator padding = PaddedDataIterator.create(cipherTransformation.getPadding());
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, cipherTransformation, padding, key, iv);
            byte[] plaintext = cipher.doFinal(ciphertext.toByteArray());
            // Only method 2 padding is removed here, after the engine has deciphered. For any
            // other padding the plaintext is returned as the engine left it.
            if (cipherTransformation.isPadding("ISO9797-1M2Padding")) {
                return unpadM2(plaintext, cipher.getBlockSize());
            }
            return new Bytes(plaintext);
        }
        catch (GeneralSecurityException e) {
            // Provider exceptions come back as an unchecked CryptoProviderException naming the
            // transformation.
            throw new CryptoProviderException("deciphering with " + transformation + " failed", e);
        }
    }

    public Bytes decipher(String transformation, IPrivateKey privateKey, Bytes ciphertext) {
        try {
            // The transformation goes to the JCE unparsed, with no padding iterator and no IV.
            Cipher cipher = getCipher(transformation);
            cipher.init(Cipher.DECRYPT_MODE, toPrivateKey(privateKey));
            return new Bytes(cipher.doFinal(ciphertext.toByteArray()));
        }
        catch (GeneralSecurityException e) {
            throw new CryptoProviderException("deciphering with " + transformation + " failed", e);
        }
    }

    public Bytes encipher(String transformation, Bytes key, Bytes iv, Bytes plaintext) {
        CipherTransformation cipherTransformation = new CipherTransformation(transformation);
        IPaddedDataIterator padding = PaddedDataIterator.create(cipherTransformation.getPadding());
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, cipherTransformation, padding, key, iv);
            // The iterator's padding is added before doFinal, so the engine enciphers the data and
            // its padding together.
            return new Bytes(cipher.doFinal(pad(padding, plaintext, cipher.getBlockSize())));
        }
        catch (GeneralSecurityException e) {
            throw new CryptoProviderException("enciphering with " + transformation + " failed", e);
        }
    }

    public Bytes encipher(String transformation, IPublicKey publicKey, Bytes plaintext) {
        try {
            Cipher cipher = getCipher(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, toPublicKey(publicKey));
            return new Bytes(cipher.doFinal(plaintext.toByteArray()));
        }
        catch (GeneralSecurityException e) {
            throw new CryptoProviderException("enciphering with " + transformation + " failed", e);
        }
    }

    /**
     * Generates an RSA key pair.
     * @param seed seed making the generation repeatable, or null for a random key
     */
    public IKeyPair generateKeyPair(String name, int size, String seed) {
        try {
            KeyPairGenerator generator = (_provider == null) ? KeyPairGenerator.getInstance(name)
                : KeyPairGenerator.getInstance(name, _provider);
            SecureRandom random = _random;
            if (seed != null) {
                // A fresh instance is seeded from the UTF-8 bytes of seed before any use, leaving
                // the shared _random untouched.
                random = SecureRandom.getInstance("SHA1PRNG");
                random.setSeed(seed.getBytes(StandardCharsets.UTF_8));
            }
            generator.initialize(size, random);
            KeyPair keyPair = generator.generateKeyPair();
            // Only key pairs whose private key is RSA CRT are accepted; another algorithm such as
            // EC is generated and then rejected.
            if (!(keyPair.getPrivate() instanceof RSAPrivateCrtKey)) {
                throw new CryptoProviderException("unsupported key pair algorithm " + name);
            }
            RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) keyPair.getPrivate();
            // The components in order are the modulus, public exponent, private exponent, the
            // primes p and q, the two prime exponents and the CRT coefficient.
            return new RsaCrtKey(
                new Bytes(privateKey.getModulus(), false),
                new Bytes(((RSAPublicKey) keyPair.getPublic()).getPublicExponent(), false),
                new Bytes(privateKey.getPrivateExponent(), false),
                new Bytes(privateKey.getPrimeP(), false),
                new Bytes(privateKey.getPrimeQ(), false),
                new Bytes(privateKey.getPrimeExponentP(), false),
                new Bytes(privateKey.getPrimeExponentQ(), false),
                new Bytes(privateKey.getCrtCoefficient(), false));
        }
        catch (GeneralSecurityException e) {
            throw new CryptoProviderException("generating a " + name + " key pair failed", e);
        }
    }

    public String getCryptoServiceProvider() {
        return _provider;
    }

    /**
     * @param cryptoServiceProvider name of an installed provider, null for the runtime's order
     */
    public void setCryptoServiceProvider(String cryptoServiceProvider) throws NoSuchProviderException {
        // null goes back to the runtime's order of providers. An uninstalled name throws before
        // _provider changes, so the previous choice stays.
        if (cryptoServiceProvider != null && Security.getProvider(cryptoServiceProvider) == null) {
            throw new NoSuchProviderException("no such provider: " + cryptoServiceProvider);
        }
        _provider = cryptoServiceProvider;
    }

    /**
     * Fills the buffer with random bytes.
     */
    public void getRandom(Bytes buffer) {
        // Fresh bytes of the buffer's own length are written from offset 0, replacing its whole
        // content.
        buffer.set(0, getRandom(buffer.getLength()));
    }

    public Bytes getRandom(int length) {
        byte[] random = new byte[length];
        _random.nextBytes(random);
        return new Bytes(random);
    }

    public Bytes hash(String algorithm, Bytes message) {
        try {
            MessageDigest digest = (_provider == null) ? MessageDigest.getInstance(algorithm)
                : MessageDigest.getInstance(algorithm, _provider);
            return new Bytes(digest.digest(message.toByteArray()));
        }
        catch (GeneralSecurityException e) {
            throw new CryptoProviderException("hashing with " + algorithm + " failed", e);
        }
    }

    /**
     * Computes a MAC: "AESCMAC" (RFC 4493), the retail MAC (ISO 9797-1 algorithm 3, single DES CBC
     * with the final block through DES-EDE) or the last block of a CBC encryption of DES, DESede or
     * AES (ISO 9797-1 algorithm 1), e.g. "RetailDES/CBC/ISO9797-1M2Padding".
     * @param iv initial chaining value, null for zeros
     */
    public Bytes mac(String name, Bytes key, Bytes iv, Bytes message) {
        CipherTransformation transformation = new CipherTransformation(name);
        try {
            // CMAC takes the message unpadded and ignores any padding given in the name.
            if (transformation.isAlgorithm("AESCMAC")) {
                return new Bytes(cmac(key.toByteArray(), iv, message.toByteArray()));
            }
            IPaddedDataIterator padding = PaddedDataIterator.create(transformation.getPadding());
            if (transformation.isAlgorithm("ISO9797-1ALG3MAC")) {
                byte[] keyValue = key.toByteArray();
                // Needs a key of at least 16 bytes. Bytes 0 to 7 drive the DES CBC pass and the
                // final ECB encryption, and bytes 8 to 15 drive the middle decryption.
                Cipher des = createCipher(Cipher.ENCRYPT_MODE, new CipherTransformation("DES", "CBC", null),
                    padding, new Bytes(keyValue, 0, 8), iv);
                // Only the last 8 bytes of this CBC output, the final chaining value, are used
                // below.
                byte[] chain = des.doFinal(pad(padding, message, 8));
                // The last chaining value is deciphered with K2 and enciphered with K1 again.
                CipherTransformation ecb = new CipherTransformation("DES", "ECB", null);
                byte[] last = createCipher(Cipher.DECRYPT_MODE, ecb, padding, new Bytes(keyValue, 8, 8), null)
                    .doFinal(chain, chain.length - 8, 8);
                return new Bytes(createCipher(Cipher.ENCRYPT_MODE, ecb, padding, new Bytes(keyValue, 0, 8), null)
                    .doFinal(last));
            }
            // Names recognised as DESede or DES map to those JCE names, and others pass through as
            // they stand. The mode is forced to CBC whatever the name says.
            String algorithm = transformation.isAlgorithm("DESede") ? "DESede"
                : transformation.isAlgorithm("DES") ? "DES" : transformation.getAlgorithm();
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, new CipherTransformation(algorithm, "CBC", null),
                padding, key, iv);
            byte[] chain = cipher.doFinal(pad(padding, message, cipher.getBlockSize()));
            // The MAC is the last cipher block, so 48 ciphertext bytes from AES give bytes 32 to
            // 47.
            return new Bytes(chain, chain.length - cipher.getBlockSize(), cipher.getBlockSize());
        }
        catch (GeneralSecurityException e) {
            throw new CryptoProviderException("computing " + name + " failed", e);
        }
    }

    public Bytes sign(String name, IPrivateKey privateKey, Bytes message) {
        try {
            Signature signature = getSignature(name);
            signature.initSign(toPrivateKey(privateKey));
            signature.update(message.toByteArray());
            return new Bytes(signature.sign());
        }
        catch (GeneralSecurityException e) {
            throw new CryptoProviderException("signing with " + name + " failed", e);
        }
    }

    public boolean verify(String name, IPublicKey publicKey, Bytes message, Bytes signature) {
        try {
            Signature verifier = getSignature(name);
            verifier.initVerify(toPublicKey(publicKey));
            verifier.update(message.toByteArray());
            return verifier.verify(signature.toByteArray());
        }
        catch (GeneralSecurityException e) {
            throw new CryptoProviderException("verifying with " + name + " failed", e);
        }
    }

    /**
     * RFC 4493 AES-CMAC.
     */
    private byte[] cmac(byte[] key, Bytes iv, byte[] message) throws GeneralSecurityException {
        Cipher aes = getCipher("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // subkey1 doubles the encryption of a zero block, and subkey2 doubles subkey1.
        byte[] subkey1 = doubleBlock(aes.doFinal(new byte[16]));
        byte[] subkey2 = doubleBlock(subkey1);
        // There is always at least one block, so an empty message is still MACed. Only a non-empty
        // multiple of 16 counts as complete.
        int blocks = Math.max(1, (message.length + 15) / 16);
        boolean complete = (message.length > 0) && (message.length % 16 == 0);
        // The chain starts at iv when one is given; zeros give plain RFC 4493 output.
        byte[] chain = (iv == null) ? new byte[16] : iv.toByteArray();
        for (int i = 0; i < blocks; i++) {
            int offset = i * 16;
            byte[] block = new byte[16];
            int length = Math.min(16, message.length - offset);
            System.arraycopy(message, offset, block, 0, length);
            if (i == blocks - 1) {
                // An incomplete last block always has room for the marker. A 20-byte message
                // leaves 4 bytes in block 2, so 0x80 goes at index 4 and subkey2 is used, while 32
                // bytes use subkey1 with no padding.
                if (!complete) {
                    block[length] = (byte) 0x80;
                }
                byte[] subkey = complete ? subkey1 : subkey2;
                for (int j = 0; j < 16; j++) {
                    block[j] ^= subkey[j];
                }
            }
            for (int j = 0; j < 16; j++) {
                block[j] ^= chain[j];
            }
            chain = aes.doFinal(block);
        }
        return chain;
    }

    /**
     * Shifts a 128 bit block left by one bit, adding the constant Rb on a carry (RFC 4493).
     */
    private static byte[] doubleBlock(byte[] block) {
        byte[] result = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Each byte is shifted left and takes the top bit of the next byte; the last byte
            // takes 0.
            result[i] = (byte) ((block[i] << 1) | ((i < 15) ? ((block[i + 1] & 0xFF) >>> 7) : 0));
        }
        // The carry is the top bit of the input, so 80 00 ... 00 doubles to all zeros with 0x87 in
        // the last byte.
        if ((block[0] & 0x80) != 0) {
            result[15] ^= (byte) 0x87;
        }
        return result;
    }

    /**
     * Creates a symmetric cipher of the transformation with the padding done by padding, keyed and
     * with an IV (zeros for null) when the mode chains.
     */
    private Cipher createCipher(int mode, CipherTransformation transformation, IPaddedDataIterator padding,
        Bytes key, Bytes iv) throws GeneralSecurityException {
        String algorithm = transformation.getAlgorithm();
        byte[] keyValue = key.toByteArray();
        if (transformation.isAlgorithm("DESede")) {
            // Two-key (16 bytes) and one-key (8 bytes) triple DES: K1 K2 K1, K1 K1 K1.
            byte[] fullKey = new byte[24];
            // The key repeats cyclically to 24 bytes, so a 24-byte key is unchanged and a 16-byte
            // key gets bytes 0 to 7 again at the end.
            for (int i = 0; i < 24; i++) {
                fullKey[i] = keyValue[i % keyValue.length];
            }
            keyValue = fullKey;
        }
        // With no mode, the padding iterator is not asked for an engine padding.
        String enginePadding = (transformation.getMode().length() == 0) ? "" : padding.getEnginePadding();
        Cipher cipher = getCipher(new CipherTransformation(algorithm, transformation.getMode(), enginePadding).toString());
        SecretKeySpec keySpec = new SecretKeySpec(keyValue, algorithm);
        // ECB and mode-less ciphers take no IV. Chaining modes get zeros of the cipher's block
        // size when iv is null: 8 bytes for DES and 16 for AES.
        if (transformation.getMode().length() == 0 || transformation.isMode("ECB")) {
            cipher.init(mode, keySpec);
        }
        else {
            byte[] ivValue = (iv == null) ? new byte[cipher.getBlockSize()] : iv.toByteArray();
            cipher.init(mode, keySpec, new IvParameterSpec(ivValue));
        }
        return cipher;
    }

    private Cipher getCipher(String transformation) throws GeneralSecurityException {
        // _provider is read on each lookup, so setCryptoServiceProvider affects every engine
        // created after it.
        return (_provider == null) ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, _provider);
    }

    private Signature getSignature(String name) throws GeneralSecurityException {
        return (_provider == null) ? Signature.getInstance(name) : Signature.getInstance(name, _provider);
    }

    private KeyFactory getKeyFactory(String algorithm) throws GeneralSecurityException {
        return (_provider == null) ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, _provider);
    }

    private PrivateKey toPrivateKey(IPrivateKey key) throws GeneralSecurityException {
        // The key object supplies a spec for the factory of its own algorithm.
        return getKeyFactory(key.getAlgorithm()).generatePrivate((KeySpec) key.getKeySpec("Private"));
    }

    private PublicKey toPublicKey(IPublicKey key) throws GeneralSecurityException {
        return getKeyFactory(key.getAlgorithm()).generatePublic((KeySpec) key.getKeySpec("Public"));
    }

    /**
     * Joins the input and its padding as the padding iterator yields them.
     */
    private static byte[] pad(IPaddedDataIterator padding, Bytes data, int blockSize) {
        // init restarts the iterator, and its chunks are then appended in order until it reports
        // no more.
        padding.init(data, blockSize);
        Bytes padded = new Bytes();
        while (padding.hasNext()) {
            padded.append(padding.next());
        }
        return padded.toByteArray();
    }

    /**
     * Removes ISO 9797-1 method 2 padding: trailing zeros and the 0x80 before them, within the
     * last block.
     */
    private static Bytes unpadM2(byte[] plaintext, int blockSize) {
        int index = plaintext.length - 1;
        // Trailing zero bytes are skipped from the end to find the marker byte.
        while (index >= 0 && plaintext[index] == 0) {
            index--;
        }
        // The marker must be 0x80 and lie within the last block. For example, 16 bytes ending 80
        // 00 00 with block size 8 keep the first 13 bytes.
        if (index < 0 || (plaintext[index] & 0xFF) != 0x80 || plaintext.length - index > blockSize) {
            throw new CryptoProviderException("invalid ISO9797-1M2Padding");
        }
        return new Bytes(plaintext, 0, index);
    }
}

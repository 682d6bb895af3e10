package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;

import java.security.NoSuchProviderException;

/**
 * Provides access to cryptographic services.
 * This class features a variety of cryptographic functions. It is a façade class
 * for all kinds of security primitives, i. e. algorithms and technical means to
 * realize them.
 *
 */
@SuppressWarnings("static-access")
public class Cryptography
{
    private static Cryptography _instance;

    /**
     * After the first call the same instance is always returned, so all callers share one adapter
     * and one provider setting.
     */
    public static Cryptography getInstance() {
        if (_instance == null) {
            _instance = new Cryptography();
        }
        return _instance;
    }

    /**
     * Every operation delegates to this adapter; this class itself only checks arguments.
     */
    private CryptoAdapter _cryptoImpl = new CryptoAdapter();

    /**
     * Decrypts data with a symmetric cipher.
     * 
     * @param transformation The JCE cipher suite e. g. "DES/CBC/PKCS5Padding".
     * @param key The secret key.
     * @param iv The initialization vector or null if no IV is used.
     * @param ciphertext The encrypted data, must not be null but may be empty.
     * 
     * @return The Plain text.
     */
    public Bytes decipher(String transformation, Bytes key, Bytes iv, Bytes ciphertext) {
        // Null checks run before delegation, so null arguments fail here with
        // IllegalArgumentException. The IV is not checked, because null means no IV is used.
        if (transformation == null) {
            throw new IllegalArgumentException("invalid transformation");
        }
        if (key == null) {
            throw new IllegalArgumentException("invalid key");
        }
        if (ciphertext == null) {
            throw new IllegalArgumentException("invalid data");
        }

        return _cryptoImpl.decipher(transformation, key, iv, ciphertext);
    }

    /**
     * Decrypts data with an asymmetric cipher.
     * 
     * @param transformation The JCE cipher suite e. g. "RSA/ECB/PKCS1Padding".
     * @param privateKey The decipher key.
     * @param ciphertext The encrypted data, must not be null but may be empty.
     * 
     * @return The plain text.
     */
    public Bytes decipher(String transformation, IPrivateKey privateKey, Bytes ciphertext) {
        // The asymmetric variant takes no IV; the same three checks apply.
        if (transformation == null) {
            throw new IllegalArgumentException("invalid transformation");
        }
        if (privateKey == null) {
            throw new IllegalArgumentException("invalid key");
        }
        if (ciphertext == null) {
            throw new IllegalArgumentException("invalid data");
        }

        return _cryptoImpl.decipher(transformation, privateKey, ciphertext);
    }

    /**
     * Encrypts data with a symmetric cipher.
     * 
     * @param transformation The cipher scheme in JCE syntax e. g. "DES/CBC/PKCS5Padding".
     * @param key The key.
     * @param iv The initialization vector. May be null if no IV is used.
     * @param plaintext The clear text, must not be null but may be empty.
     * 
     * @return The ciphertext.
     */
    public Bytes encipher(String transformation, Bytes key, Bytes iv, Bytes plaintext) {
        // The checks run in the order transformation, key, data, so the first null found decides
        // the message.
        if (transformation == null) {
            throw new IllegalArgumentException("invalid transformation");
        }
        if (key == null) {
            throw new IllegalArgumentException("invalid key");
        }
        if (plaintext == null) {
            throw new IllegalArgumentException("invalid data");
        }

        return _cryptoImpl.encipher(transformation, key, iv, plaintext);
    }

    /**
     * Encrypts data with an asymmetric cipher.
     *
     * @param transformation The cipher scheme in JCE syntax e. g. "RSA/ECB/PKCS1Padding".
     * @param key The key.
     * @param plaintext The clear text, must not be null but may be empty.
     * 
     * @return The ciphertext.
     */
    public Bytes encipher(String transformation, IPublicKey key, Bytes plaintext) {
        if (transformation == null) {
            throw new IllegalArgumentException("invalid transformation");
        }
        if (key == null) {
            throw new IllegalArgumentException("invalid key");
        }
        if (plaintext == null) {
            throw new IllegalArgumentException("invalid data");
        }

        return _cryptoImpl.encipher(transformation, key, plaintext);
    }

    /**
     * Generates a cryptographic key pair.
     *
     * @param name The algorithm name, e. g. "RSA".
     * @param size The length of the key for the specified algorithm in bits.
     * @param seed The random generator seed.
     * 
     * @return The key pair.
     */
    public IKeyPair generateKeyPair(String name, int size, String seed) {
        // Only the name is checked; size and seed are passed on unchecked.
        if (name == null) {
            throw new IllegalArgumentException("invalid algorithm");
        }

        return _cryptoImpl.generateKeyPair(name, size, seed);
    }

    /**
     * Gets the name of the currently used crypto service provider.
     *
     * @return The crypto service provider e. g. "SUN".
     */
    public String getCryptoServiceProvider() {
        return _cryptoImpl.getCryptoServiceProvider();
    }

    /**
     * Generates a random sequence and stores it in the specified buffer.
     *
     * @param buffer The buffer to store the random sequence in.
     */
    public void getRandom(Bytes buffer) {
        // The buffer is passed on unchecked.
        _cryptoImpl.getRandom(buffer);
    }

    /**
     * Generates a random sequence of the given length.
     *
     * @param length The number of random bytes.
     *
     * @return The random bytes.
     */
    public Bytes getRandom(int length) {
        // The length is passed on unchecked.
        return _cryptoImpl.getRandom(length);
    }

    /**
     * Generates a message digest.
     * 
     * @param algorithm The name of the hash algorithm, e. g. "SHA-1".
     * @param message The message to be digested, must not be null but may be empty.
     * 
     * @return The message digest.
     */
    public Bytes hash(String algorithm, Bytes message) {
        if (algorithm == null) {
            throw new IllegalArgumentException("invalid algorithm");
        }
        if (message == null) {
            throw new IllegalArgumentException("invalid data");
        }

        return _cryptoImpl.hash(algorithm, message);
    }

    /**
     * Generates the MAC of a message.
     *
     * @param name The name of the MAC algorithm, e. g. "DESMAC/CBC/ISO7816-4Padding".
     * @param key The secret key.
     * @param iv The initialization vector or null if no IV is used.
     * @param message The message, must not be null but may be empty.
     * 
     * @return The MAC Value.
     */
    public Bytes mac(String name, Bytes key, Bytes iv, Bytes message) {
        // Reports a null name as "invalid transformation", while sign and verify report it as
        // "invalid algorithm".
        if (name == null) {
            throw new IllegalArgumentException("invalid transformation");
        }
        if (key == null) {
            throw new IllegalArgumentException("invalid key");
        }
        if (message == null) {
            throw new IllegalArgumentException("invalid data");
        }

        return _cryptoImpl.mac(name, key, iv, message);
    }

    /**
     * Sets the underlying cryptographic service provider.
     *
     * @param cryptoServiceProvider The crypto service provider e. g. "SUN".
     * 
     * @throws NoSuchProviderException Crypto provider name invalid.
     */
    public void setCryptoServiceProvider(String cryptoServiceProvider) throws NoSuchProviderException {
        // Since the instance is shared, changing the provider affects every later call from any
        // caller.
        _cryptoImpl.setCryptoServiceProvider(cryptoServiceProvider);
    }

    /**
     * Signs data.
     * 
     * @param name The name of the signature algorithm, e. g. "SHA1withRSA".
     * @param privateKey The private key.
     * @param message The message to be signed.
     *
     * @return The signature.
     */
    public Bytes sign(String name, IPrivateKey privateKey, Bytes message) {
        if (name == null) {
            throw new IllegalArgumentException("invalid algorithm");
        }
        if (privateKey == null) {
            throw new IllegalArgumentException("invalid key");
        }
        if (message == null) {
            throw new IllegalArgumentException("invalid data");
        }

        return _cryptoImpl.sign(name, privateKey, message);
    }

    /**
     * Verifies a signature.
     * 
     * @param name The name of the signature algorithm, e. g. "SHA1withRSA".
     * @param publicKey The public key.
     * @param message The signed message.
     * @param signature The signature to be verified.
     *
     * @return True if the signature is valid.
     */
    public boolean verify(String name, IPublicKey publicKey, Bytes message, Bytes signature) {
        // All four arguments are required. An invalid signature is reported through the return
        // value, while null arguments throw.
        if (name == null) {
            throw new IllegalArgumentException("invalid algorithm");
        }
        if (publicKey == null) {
            throw new IllegalArgumentException("invalid key");
        }
        if (message == null) {
            throw new IllegalArgumentException("invalid data");
        }
        if (signature == null) {
            throw new IllegalArgumentException("invalid signature");
        }

        return _cryptoImpl.verify(name, publicKey, message, signature);
    }
}

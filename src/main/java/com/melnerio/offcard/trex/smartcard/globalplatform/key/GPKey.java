/*
 * Common contract for keys that split into GlobalPlatform key components and report a key check
 * value; computing that value may raise the JCE cipher exceptions declared below.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface GPKey extends Key {

	GPKeyComponent[] getGPComponents();

	byte[] getKeyCheckValue() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}

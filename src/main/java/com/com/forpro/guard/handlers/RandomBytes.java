/*
 * Returns an array of the requested length filled by a newly created SecureRandom; a negative
 * length throws NegativeArraySizeException.
 */
package com.com.forpro.guard.handlers;

import java.security.SecureRandom;

public class RandomBytes {

    public static byte[] generateRandomBytes(int length) {
        byte[] randomBytes = new byte[length];
        SecureRandom random = new SecureRandom();
        random.nextBytes(randomBytes);
        return randomBytes;
    }
}

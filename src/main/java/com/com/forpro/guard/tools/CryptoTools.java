/*
 * Declares an empty public class with no fields or methods.
 */
package com.com.forpro.guard.tools;

public class CryptoTools {
}

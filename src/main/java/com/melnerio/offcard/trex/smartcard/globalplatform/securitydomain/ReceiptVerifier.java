/*
 * Checks receipt bytes against the data the receipt should cover.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

public interface ReceiptVerifier {
    boolean verifyReceipt(byte[] receiptData, byte[] dataToHash);
}

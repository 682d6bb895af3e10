package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Abstract implementation of a Receipt Verifier which parses a receipt, reconstructs the data over which the receipt
 * is created and lets the subclass verify the receipt.
 */
public abstract class AbstractReceiptVerifier implements ReceiptVerifier
{

    /**
     * The receipt signature is verified against the confirmation data followed by the command, as
     * assembled below.
     */
    protected abstract boolean verifyReceiptSignature(byte[] receiptSignature, byte[] signedData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException;

    @Override
    public boolean verifyReceipt(byte[] receipt, byte[] command)
    {
        // If it doesn't parse it is invalid and this method returns false.
        Receipt rcpt = Receipt.parseReceipt(receipt);
        // An unparseable receipt is reported through the NO_RECEIPT sentinel, compared by
        // identity, and counts as invalid.
        if (rcpt == Receipt.NO_RECEIPT)
        {
            return false;
        }

        // The signed data consists of the raw confirmation data followed by the command.
        byte[] confirmationData = rcpt.getConfirmationData().getRawConfirmationData();
        // This is the offset in signedData where the command bytes begin.
        int commandLength_start = confirmationData.length;
        // Example: 10 bytes of confirmation data and a 5 byte command give a 15 byte array, with
        // the command at offsets 10 to 14.
        byte[] signedData = Arrays.copyOf(confirmationData, confirmationData.length + command.length);
        System.arraycopy(command, 0, signedData, commandLength_start, command.length);

        try
        {
            return verifyReceiptSignature(rcpt.getReceiptSignature(), signedData);
        }
        catch (Exception e)
        {
            // A signature mismatch returns false, but a cryptographic failure throws instead.
            throw new IllegalStateException(e);
        }
    }

}

package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.core.data.Bytes;

import java.util.Arrays;

/**
 * Holds a receipt returned by the card, consisting of the receipt signature
 * and the confirmation data.
 * 
 */
public class Receipt {
	
	/**
	 * This instance is built by the private constructor, so its signature and confirmation data
	 * are both null.
	 */
	public static final Receipt NO_RECEIPT = new Receipt();
	
	/**
	 * The expected layout is an outer length, then a signature length, then the signature, then
	 * confirmation data filling the rest. A length byte above 0x80 announces that many further
	 * length bytes.
	 */
	public static Receipt parseReceipt(byte[] receipt) {
		// first we skip the outer length field
		if (receipt == null || receipt.length <= 1 || receipt[0] == 0) {
			return NO_RECEIPT;
		}
		
		int offset = 1;
		// The outer length is skipped, never compared with the real size. For 0x81 0x90, offset
		// becomes 2.
		if ((receipt[offset-1] & 0xFF) > 0x80 ) {
			offset += (receipt[offset-1] & 0x7F);
		}
		byte[] rSig = Arrays.copyOfRange(receipt, offset, receipt.length);
		
		// then we split the receipt signature from the confirmation data
		offset = 1;
		// In the short form one byte gives the length. In the long form, 0x82 0x01 0x00 gives
		// offset 3 and length 256, read big-endian by the loop below.
		int receiptSignatureLength = rSig[offset-1] & 0xFF;
		if (receiptSignatureLength > 0x80 ) {
			offset += (receiptSignatureLength & 0x7F);
			receiptSignatureLength = 0;
			for (int i=1; i < offset; i++) {
				receiptSignatureLength <<= 8;
				receiptSignatureLength |= (rSig[i] & 0xFF);
			}
		}
		
		byte[] receiptSignature = Arrays.copyOfRange(rSig, offset, offset+receiptSignatureLength);
		// Whatever follows the signature becomes confirmation data, which may be empty.
		byte[] confirmationData = Arrays.copyOfRange(rSig, offset+receiptSignatureLength, rSig.length);
		
		return new Receipt(receiptSignature, confirmationData);
	}

	private byte[] receiptSignature;
	
	private ConfirmationData confirmationData;
	
	private Receipt() {
	}
	
	/**
	 * Creates a new instance of the {@link Receipt} class.
	 * 
	 * @param receiptSignature The data of the receipt's signature
	 * @param rawConfirmationData The raw data of the confirmation data
	 */
	public Receipt(byte[] receiptSignature, byte[] rawConfirmationData) {
		this.receiptSignature = receiptSignature;
		
		// The inner instance is bound to this Receipt. Parse failures inside the try only mark it
		// as not well-formed.
		this.confirmationData = this.new ConfirmationData(rawConfirmationData);
	}

	/**
	 * Returns the signature of the provided receipt.
	 * @return The signature for token verification.
	 */
	public byte[] getReceiptSignature() {
		return this.receiptSignature;
	}

	/**
	 * Returns the confirmation data from the provided receipt.
	 * @return The confirmation data.
	 */
	public ConfirmationData getConfirmationData() {
		return this.confirmationData;
	}
	
	/**
	 * Represents the confirmation data from a receipt.
	 */
	public final class ConfirmationData {
		private byte[] rawConfirmationData;
		private boolean wellFormed;
		
		private long confirmationCounter;
		private byte[] sdUniqueData;
		private byte[] tokenIdentifier;
		private byte[] tokenDataDigest;
		
		private ConfirmationData(byte[] rawConfirmationData) {
			this.rawConfirmationData = rawConfirmationData;
			
			Bytes confirmationData = new Bytes(rawConfirmationData);
			// Only the catch clears this flag. Data that ends after sdUniqueData or
			// tokenIdentifier is therefore still well-formed, with the later fields left null.
			wellFormed = true;
			
			try {
				// Every extract call reads at offset 0, so parsing relies on each call consuming
				// the bytes it reads.
				switch(confirmationData.extractByteUnsigned(0)) {
				case 0x02:
					// The leading 0x02 is the counter's byte length and is the only accepted
					// encoding. For example, 02 00 05 gives a counter of 5.
					this.confirmationCounter = confirmationData.extractShortUnsigned(0);
					// Each field is one length byte followed by that many bytes.
					this.sdUniqueData = confirmationData.extractRange(0, confirmationData.extractByteUnsigned(0)).toByteArray();
					if (confirmationData.getLength() == 0) {
						return;
					}
					this.tokenIdentifier = confirmationData.extractRange(0, confirmationData.extractByteUnsigned(0)).toByteArray();
					if (confirmationData.getLength() == 0) {
						return;
					}
					this.tokenDataDigest = confirmationData.extractRange(0, confirmationData.extractByteUnsigned(0)).toByteArray();
					break;
				default:
					throw new IllegalArgumentException("Unsupported confirmation counter encoding");
				}
			} catch (Throwable t) {
				wellFormed = false;
			}
		}
		
		/**
		 * Returns the raw confirmation data available within the receipt
		 * signature. The raw confirmation data will be used by the card to
		 * identify the card resource (e.g. the Security Domain) from which the
		 * token was generated.
		 * @return Byte array containing the raw confirmation data.
		 */
		public byte[] getRawConfirmationData() {
			return this.rawConfirmationData;
		}
		
		/**
		 * Determines, whether the confirmation data of the receipt are
		 * well-formed.
		 * @return <code>true</code>, if the confirmation data are well-formed;
		 * <code>false</code>, if they are not.
		 */
		public boolean isWellFormed() {
			return this.wellFormed;
		}
		
		/**
		 * Returns the confirmation counter from the confirmation data structure
		 * returned by the card. If the parsing was successful, the returned
		 * confirmation counter relates to the card resource which is confirmed
		 * with the {@link Receipt}.
		 * @return The confirmation counter from the receipts confirmation data.
		 */
		public long getConfirmationCounter() {
			return this.confirmationCounter;
		}
		
		/**
		 * Returns the SD Unique Data from the confirmation data structure
		 * returned by the card. If the parsing was successful, the returned
		 * data relate to the security domain which is
		 * confirmed with the receipt.
		 * @return Byte array containing the SD Unique Data from the receipt's 
		 * confirmation data.
		 */
		public byte[] getSdUniqueData() {
			return this.sdUniqueData;
		}
		
		/**
		 * Returns the token identifier from the confirmation data structure
		 * returned by the card. If the parsing was successful, this token
		 * identifier relates to the operation the security domain has
		 * confirmed with the receipt.
		 * @return Byte array containing the token identifier from the receipt's
		 * confirmation data.
		 */
		public byte[] getTokenIdentifier() {
			return this.tokenIdentifier;
		}
		
		/**
		 * Returns the token data digest from the confirmation data structure
		 * returned by the card. If the parsing was successful, this digest is
		 * confirmed by the security domain with the receipt.
		 * @return The digest of the token data from the receipt's
		 * confirmation data.
		 */
		public byte[] getTokenDataDigest() {
			return this.tokenDataDigest;
		}
	}

}

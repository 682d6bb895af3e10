package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

/**
 * This class provides a means to verify empty receipts. It should only be
 * used, when a SCP does not support tokens.
 * 
 */
public final class EmptyReceiptVerifier implements ReceiptVerifier {
	
	/**
	 * This object provides a singleton.
	 */
	public  static final EmptyReceiptVerifier EMPTY_RECEIPT_VERIFIER = new EmptyReceiptVerifier();
	
	/**
	 * Private constructor to avoid initialization of this object.
	 */
	private EmptyReceiptVerifier() {
	}
	
	/**
	 * Verifies the provided receipt.
	 * 
	 * @param receipt The response of a successful card side dap verification
	 * of a PUT KEY or INSTALL [extradite] command.
	 * @param tokenToVerify The data to compute the receipt for (as computed via
	 * the {@link DAPGenerator}. Usually, this contains the actual DAP-Block
	 * either from the PUT_KEY or INSTALL command.
	 * @return Returns true if this receipt is empty and ignore the provided
	 * tokenToVerify.
	 */
	@Override
	public boolean verifyReceipt(byte[] receipt, byte[] tokenToVerify) {
		// Only a receipt of exactly one zero byte passes, so {0x00} is true while {} and {0x00,
		// 0x00} are false. tokenToVerify is never read, and a null receipt throws
		// NullPointerException.
		return receipt.length == 1 && (receipt[0] & 0xFF) == 0x00;
	}

}

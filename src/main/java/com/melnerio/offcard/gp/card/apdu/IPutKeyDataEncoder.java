/*
 * Declares one method per key set class that turns its keys into PUT KEY data, each returning an
 * EncodedKeyData with the data blocks and two flags: whether the blocks go out chained and whether
 * several keys were packed together. Extending IGpApduSecureDataCodec lets an implementation be
 * given a data encryption key set and a secure channel for data encryption, plus the GP version
 * whose properties updateProperties reloads.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.keysets.EtsiDesDapKeySet;
import com.melnerio.offcard.gp.keysets.GpAesConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpAesDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpDesDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpGenericKeySet;
import com.melnerio.offcard.gp.keysets.GpKeyInformation;
import com.melnerio.offcard.gp.keysets.GpPskTlsKeySet;
import com.melnerio.offcard.gp.keysets.GpReceiptKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaPrivateCrtKeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannel03KeySet;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.util.Bytes;

/**
 * An instance of this class is used by an instance of an implementation of the
 * <code>IGpApduBuilder</code> interface to encode the key data of the PUT KEY
 * command.
 */
public interface IPutKeyDataEncoder extends IGpApduSecureDataCodec {

	/**
	 * Result holder for one encoding: the array of PUT KEY data blocks plus the chaining and
	 * multiple-key flags that shape the commands built from it; its fields are set only by the
	 * constructors.
	 */
	public class EncodedKeyData {
		private boolean _chaining;

		private Bytes[] _putKeyData;

		private boolean _encodesMultipleKeys;

		/**
		 * Keeps the given array itself rather than a copy, so later changes to it show through
		 * getPutKeyData.
		 */
		public EncodedKeyData(boolean chaining, boolean multipleKey,
				Bytes putKeyData[]) {
			_chaining = chaining;
			_encodesMultipleKeys = multipleKey;
			_putKeyData = putKeyData;
		}

		/**
		 * Wraps a single block and always turns chaining off.
		 */
		public EncodedKeyData(boolean multipleKey, Bytes putKeyData) {
			_chaining = false;
			_encodesMultipleKeys = multipleKey;
			_putKeyData = new Bytes[] { putKeyData };
		}
		
		/**
		 * Same single-block wrapping, but the caller chooses whether chaining is used.
		 */
		public EncodedKeyData(boolean chaining,boolean multipleKey, Bytes putKeyData) {
			_chaining = chaining;
			_encodesMultipleKeys = multipleKey;
			_putKeyData = new Bytes[] { putKeyData };
		}

		/**
		 * True if multiple keys have been encoded. Used to correctly
		 * differentiate multiple and single key sets in PUT KEY command.
		 */
		public boolean encodesMultipleKeys() {
			return _encodesMultipleKeys;
		}

		/**
		 * 
		 * @return array of encoded putkey blocks
		 */
		public Bytes[] getPutKeyData() {
			return _putKeyData;
		}
		
		/**
		 * Reports the chaining choice fixed at construction; it is false whenever the two-argument
		 * constructor was used.
		 */
		public boolean useChaining(){
			return _chaining;
		}
			
	}

	public abstract EncodedKeyData encodeAesDataEncryptionKeySet(
			GpAesDataEncryptionKeySet dataEncryptionKeySet);

	public abstract EncodedKeyData encodeConfidentialLoadingKeySet(
			GpConfidentialLoadingKeySet confidentialLoadingKeySet);

	public abstract EncodedKeyData encodeAesConfidentialLoadingKeySet(
			GpAesConfidentialLoadingKeySet aesConfidentialLoadingKeySet);

	public abstract EncodedKeyData encodeDataEncryptionKeySet(
			GpDataEncryptionKeySet dataEncryptionKeySet);

	public abstract EncodedKeyData encodeDelegatedManagementKeySet(
			GpDelegatedManagementKeySet delegatedManagementKeySet);

	public abstract EncodedKeyData encodeDelegatedManagementDesKeySet(
			GpDelegatedManagementDesKeySet delegatedManagementKeySet);

	public abstract EncodedKeyData encodeDesDapVerificationKeySet(
			GpDesDapVerificationKeySet desDapVerificationKeySet);

	public abstract EncodedKeyData encodeEtsiDesDapKeySet(
			EtsiDesDapKeySet etsiDapKeySet);

	public abstract EncodedKeyData encodeGenericKeySet(
			GpGenericKeySet genericKeySet);
	
	/**
	 * Takes the same GpGenericKeySet type as encodeGenericKeySet; a caller that depends on the
	 * chaining choice should read useChaining on the returned object rather than assume it from
	 * the method used.
	 */
	public abstract EncodedKeyData encodeGenericKeySetNoChaining(
			GpGenericKeySet genericKeySet);

	public abstract EncodedKeyData encodePskTlsKeySet(
			GpPskTlsKeySet pskTlsKeySet);

	public abstract EncodedKeyData encodeOtaKeySet(OtaKeySet otaKeySet);

	public abstract EncodedKeyData encodeReceiptKeySet(
			GpReceiptKeySet receiptKeySet);

	public abstract EncodedKeyData encodeRsaDapVerificationKeySet(
			GpRsaDapVerificationKeySet rsaDapVerificationKeySet);

	public abstract EncodedKeyData encodeRsaPrivateCrtKeySet(
			GpRsaPrivateCrtKeySet rsaPrivateCrtKeySet);

	public abstract EncodedKeyData encodeSecureChannel03KeySet(
			GpSecureChannel03KeySet secureChannelKeySet);

	/**
	 * The two encodeSecureChannelKeySet overloads differ only in that the second takes an explicit
	 * GpKeyInformation.KeyType alongside the key set.
	 */
	public abstract EncodedKeyData encodeSecureChannelKeySet(
			IGpSecureChannelKeySet secureChannelKeySet);

	public abstract EncodedKeyData encodeSecureChannelKeySet(
			GpKeyInformation.KeyType keyType, IGpSecureChannelKeySet secureChannelKeySet);
}

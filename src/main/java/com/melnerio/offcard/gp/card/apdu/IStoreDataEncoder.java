/*
 * Encodes STORE DATA payloads into EncodedStoreData entries, one per command block, each carrying
 * its own P1, data and optional expected length; inputs may be raw bytes, data groupings or TLV
 * objects.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tlv;

public interface IStoreDataEncoder extends IGpApduSecureDataCodec {


	public class EncodedStoreData {
		public Bytes data;
		/**
		 * -1 marks that no expected length is set; the two-argument constructor leaves it at -1.
		 */
		public int le = -1;
		// the p1 value
		public int structure;

		public EncodedStoreData(int structure, Bytes encodedData) {
			this.structure = structure;
			data = encodedData;
		}

		public EncodedStoreData(int structure, Bytes encodedData, int le) {
			this.structure = structure;
			data = encodedData;
			this.le = le;
		}
	}

	public abstract EncodedStoreData[] encodeStoreData(Bytes data);

	/**
	 * Encode the data for multi-block store data.
	 * 
	 * @param p1
	 *            the P1 value
	 * @param data
	 *            the file data
	 */
	public abstract EncodedStoreData[] encodeStoreData(int p1, Bytes data);

	public abstract EncodedStoreData[] encodeStoreData(int p1, Bytes data,
			int expectedResponseLength);
	
	public abstract EncodedStoreData[] encodeStoreData(
			DataGrouping[] dataGroupings);

	public abstract EncodedStoreData[] encodeStoreData(Tlv data);

	public abstract EncodedStoreData[] encodeStoreData(Tlv[] data);

}

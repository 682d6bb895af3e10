/*
 * Maps STORE DATA inputs to encoded blocks: raw bytes pass through with the P1 given, data
 * groupings are optionally encrypted and wrapped in a DGI, and TLV objects are sent as BER, as BER
 * inside DGI 0070, or as their own DGI depending on configuration. The mode flags and tag sets all
 * come from the GP version properties loaded by updateProperties; until that runs every flag is
 * false, so any TLV input is rejected with IllegalArgumentException.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.tlv.DgiTag;
import com.melnerio.offcard.util.tlv.GenericTlv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoreDataEncoder extends GpApduSecureDataCodec 
								implements IStoreDataEncoder {

	
	protected boolean _ber;

	protected boolean _berViaDgi;

	protected boolean _dgi;

	protected boolean _p1Ber;

	protected boolean _p1Dgi;

	protected boolean _berDefault;

	protected boolean _dgiDefault;

	/**
	 * Tags listed here count as BER; isBer and isBerViaDgi check this set before the DGI set,
	 * while isDgi checks the DGI set first.
	 */
	protected Set _berSet;

	protected Set _dgiSet;

	public StoreDataEncoder() {
		_ber = false;
		_berViaDgi = false;
		_dgi = false;
		_p1Ber = false;
		_p1Dgi = false;
		_berDefault = false;
		_dgiDefault = false;
		_berSet = new HashSet();
		_dgiSet = new HashSet();
	}

	private EncodedStoreData encodeBlock(Tlv dataObject) {
		// The checks run in the order BER, BER via DGI, then DGI, and the first match wins.
		// Example: with _ber on and a tag listed in both sets, isBer and isDgi both return true,
		// yet the object is sent as BER.
		if (_ber && isBer(dataObject)) {
			// BER
			return new EncodedStoreData(_p1Ber ? 0x10 : 0, dataObject.toBytes());
		} else if (_berViaDgi && isBerViaDgi(dataObject)) {
			// BER data wrapped in DGI 0070
			Bytes data = dataObject.toBytes();
			Bytes tempBytes = new Bytes("00 70");
			tempBytes.append(data.getLength());
			tempBytes.append(data);

			return new EncodedStoreData(_p1Dgi ? 0x08 : 0, tempBytes);
		} else {
			if (_dgi && isDgi(dataObject)) {
				Bytes data = dataObject.getValue();

				Bytes tlvData = new Bytes(2,255);
				// Rebuilds the object as DGI: the tag as a two-byte field, then the value length,
				// then the value, instead of the object's own TLV encoding.
				tlvData.setLong(0, dataObject.getTag().toBytes().toLong(), 2);
				tlvData.append(data.getLength());
				tlvData.append(data);
				
				return new EncodedStoreData(_p1Dgi ? 0x08 : 0, tlvData);
			} else {
				throw new IllegalArgumentException("data not supported");
			}
		}
	}

	/**
	 * Encrypt the data of the grouping if an encryption algorithm is set and
	 * wrap it in a DGI TLV if a DGI is given.
	 * 
	 * @throws IllegalStateException
	 *             if encryption is requested but no data encryptor is available
	 */
	private EncodedStoreData encodeBlock(DataGrouping dataGrouping) {
		Bytes inputData = dataGrouping.getData();
		Bytes outputData;
		String encAlgo = dataGrouping.getEncryptionAlgorithm();

		// Encryption happens before DGI wrapping, so the DGI length counts the encrypted bytes and
		// the DGI header itself stays in clear.
		if (encAlgo != null) {
			if (getDataEncryptor() == null) {
				throw new IllegalStateException(
						"secure channel not available for store data encoder");
			}

			outputData = getDataEncryptor().encryptData(
					encAlgo, inputData);
		} else
			outputData = inputData;

		if (dataGrouping.getDgi() != null) {
			outputData = new GenericTlv(new DgiTag(dataGrouping.getDgi()),
					outputData).toBytes();
		}

		// P1 and Le come straight from the grouping; this path ignores the BER and DGI flags and
		// tag sets.
		return new EncodedStoreData(dataGrouping.getP1(),
				outputData, dataGrouping.getLe());

	}

	public EncodedStoreData[] encodeStoreData(Bytes data) {
		EncodedStoreData[] result = new EncodedStoreData[1];
		// P1 0 and Le -1, that is, no expected length.
		result[0] = new EncodedStoreData(0, data,-1);
		return result;
	}

	public EncodedStoreData[] encodeStoreData(int p1, Bytes data) {
		EncodedStoreData[] result = new EncodedStoreData[1];
		result[0] = new EncodedStoreData(p1, data,-1);
		return result;
	}
	
	public EncodedStoreData[] encodeStoreData(int p1, Bytes data, int  le) {
		EncodedStoreData[] result = new EncodedStoreData[1];
		result[0] = new EncodedStoreData(p1, data, le);
		return result;
	}

	public EncodedStoreData[] encodeStoreData(DataGrouping[] dataGrouping) {
		List fileBlocks = new ArrayList();
		EncodedStoreData encodedStoreData;

		// One block per grouping in input order; an empty array gives an empty result, and an
		// exception on any grouping aborts the whole call.
		for (int i = 0; i < dataGrouping.length; i++) {
			encodedStoreData = this.encodeBlock(dataGrouping[i]);

			fileBlocks.add(encodedStoreData);
		}

		return (EncodedStoreData[]) fileBlocks
				.toArray(new EncodedStoreData[fileBlocks.size()]);
	}

	public EncodedStoreData[] encodeStoreData(Tlv dataObject) {
		EncodedStoreData[] result = new EncodedStoreData[1];
		result[0] = encodeBlock(dataObject);

		return result;
	}

	public EncodedStoreData[] encodeStoreData(Tlv[] dataObjects) {
		List fileBlocks = new ArrayList();
		EncodedStoreData encodedStoreData;

		for (int i = 0; i < dataObjects.length; i++) {
			encodedStoreData = this.encodeBlock(dataObjects[i]);

			fileBlocks.add(encodedStoreData);
		}

		return (EncodedStoreData[]) fileBlocks
				.toArray(new EncodedStoreData[fileBlocks.size()]);
	}

	public boolean isBer(Tlv dataObject) {
		Tag tag = dataObject.getTag();
		if (_berSet.contains(tag)) {
			return true;
		} else {
			if (_dgiSet.contains(tag))
				return false;
			else
				return _berDefault;
		}
	}

	/**
	 * Decides exactly as isBer does, so a tag in the BER set also qualifies for DGI 0070 wrapping;
	 * which form applies depends on whether _ber or _berViaDgi is on.
	 */
	public boolean isBerViaDgi(Tlv dataObject) {
		Tag tag = dataObject.getTag();
		if (_berSet.contains(tag)) {
			return true;
		} else {
			if (_dgiSet.contains(tag))
				return false;
			else
				return _berDefault;
		}
	}

	/**
	 * The mirror of isBer: the DGI set is checked first, then the BER set, then _dgiDefault.
	 */
	public boolean isDgi(Tlv dataObject) {
		Tag tag = dataObject.getTag();
		if (_dgiSet.contains(tag)) {
			return true;
		} else {
			if (_berSet.contains(tag))
				return false;
			else
				return _dgiDefault;
		}
	}

	public void updateProperties() {
		_p1Ber = getGpVersion().getProperties().getBooleanProperty(
				"Cmd.StoreData.P1Ber", false);
		_p1Dgi = getGpVersion().getProperties().getBooleanProperty(
				"Cmd.StoreData.P1Dgi", false);

		_ber = getGpVersion().getProperties().getBooleanProperty(
				"Cmd.StoreData.Ber", false);
		_berViaDgi = getGpVersion().getProperties().getBooleanProperty(
				"Cmd.StoreData.BerViaDgi", false);
		_dgi = getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData.Dgi",
				false);
		_berDefault = getGpVersion().getProperties().getBooleanProperty(
				"Cmd.StoreData.Ber.Default", false);
		_dgiDefault = getGpVersion().getProperties().getBooleanProperty(
				"Cmd.StoreData.Dgi.Default", false);

		// Tag lists are colon-separated strings with one Tag built per entry; each set is cleared
		// first so a reload drops tags from earlier settings.
		String[] berSet = Legacy.split(getGpVersion().getProperties()
				.getStringProperty("Cmd.StoreData.Ber.Set", ""), ":");
		_berSet.clear();
		for (int i = 0; i < berSet.length; i++) {
			_berSet.add(new Tag(berSet[i]));
		}
		
		
		String[] dgiSet = Legacy.split(getGpVersion().getProperties()
				.getStringProperty("Cmd.StoreData.Dgi.Set", ""), ":");
		_dgiSet.clear();
		for (int i = 0; i < dgiSet.length; i++) {
			_dgiSet.add(new Tag(dgiSet[i]));
		}

	}
}

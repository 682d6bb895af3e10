package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

import java.util.Map;

/**
 * Builds the command APDUs for card management. Overloads with a boolean chaining argument return
 * an array of APDUs, one per block. Per their Javadoc, the others return one APDU and reject data
 * that does not fit one block.
 */
public interface IGpApduBuilder {
	/**
	 * INS byte values for the command header. Each value fits in one byte.
	 */
	public abstract class Ins {
		public static final int ExternalAuthenticate = 0x82;

		public static final int GetData = 0xCA;

		public static final int GetStatus = 0xF2;

		public static final int InitializeUpdate = 0x50;

		public static final int Install = 0xE6;

		public static final int Load = 0xE8;

		public static final int PinChangeUnblock = 0x24;
		
		public static final int PutData = 0xDA;

		public static final int PutKey = 0xD8;

		public static final int SetStatus = 0xF0;

		public static final int StoreData = 0xE2;
		
		public static final int GetFreeSpace = 0x38;
		
		public static final int Delete = 0xE4;
	}

	/**
	 * CLA byte values for the command header.
	 */
	public abstract class Cla {
		public static final int Gp = 0x80;

		public static final int Proprietary = 0x90;
	}

	/**
	 * Parameter values for GET STATUS. Per the getGetStatusApdu Javadoc, Subset values go into P1
	 * and Format values go into P2.
	 */
	public abstract class GetStatus {
		public abstract static class Subset {
			/**
			 * Each subset uses its own bit (0x80, 0x40, 0x20, 0x10).
			 */
			public static final int IssuerSecurityDomain = 0x80;

			public static final int Applets = 0x40;

			public static final int PackagesAppletClasses = 0x10;

			public static final int Packages = 0x20;

		}

		/**
		 * Distinguishes a first request from a follow-up request for further entries.
		 */
		public abstract static class Chaining {
			public static final int FirstAll = 0;

			public static final int Next = 1;

		}

		public abstract static class Format {
			public static final int InformationData = 0;

			public static final int RegistryData = 2;

		}


	}

	/**
	 * Get a long form DELETE APDU.
	 * 
	 * @throws IllegalArgumentException
	 *             if the unchained APDU exceeds the maximum length of a data
	 *             block
	 * @throws IllegalArgumentException
	 *             if a Tlv tag not from valid identifier list
	 * @throws IllegalArgumentException
	 *             if a Tlv object is empty or contains a value leading to a
	 *             malformed delete data object
	 */
	public CommandApdu getDeleteApdu(Bytes objectIdentifier, boolean includeRelatedObjects);

	/**
	 * Same as the Bytes overload, with the identifier already given as a Tlv.
	 */
	public CommandApdu getDeleteApdu(Tlv objectIdentifier, boolean includeRelatedObjects);

	/**
	 * All identifiers go into the data field of one DELETE command.
	 */
	public CommandApdu getDeleteApdu(Tlv[] objectIdentifiers,
			boolean includeRelatedObjects);

	/**
	 * Get an array of APDUs for multi-block delete.
	 * 
	 * @throws IllegalArgumentException
	 *             if a Tlv tag not from valid identifier list
	 * @throws IllegalArgumentException
	 *             if a Tlv object is empty
	 * @throws IllegalArgumentException
	 *             if a Tlv object contains a value leading to a malformed delete
	 *             data object
	 */
	public CommandApdu[] getDeleteApdu(boolean chaining,
			Bytes objectIdentifier, boolean includeRelatedObjects);

	/**
	 * Chained form of the single Tlv overload.
	 */
	public CommandApdu[] getDeleteApdu(boolean chaining,
			Tlv objectIdentifier, boolean includeRelatedObjects);

	/**
	 * Chained form of the Tlv array overload.
	 */
	public CommandApdu[] getDeleteApdu(boolean chaining,
			Tlv[] objectIdentifiers, boolean includeRelatedObjects);

	
	/**
	 * Get a long form DELETE [card components] APDU.
	 * 
	 * @throws IllegalArgumentException
	 *             if the unchained APDU exceeds the maximum length of a data
	 *             block
	 * @throws IllegalArgumentException
	 *             if the chip-specific cannot be constructed
	 */
	public CommandApdu getDeleteCardComponentApdu(Bytes moduleId, boolean deleteDependencies);

	/**
	 * Get a long form DELETE [card components] APDU with additional tags.
	 */
	public CommandApdu getDeleteCardComponentApdu(Bytes moduleId,boolean deleteDependencies,Map tagList);
	
	
	/**
	 * All module identifiers go into the data field of one command.
	 */
	public CommandApdu getDeleteCardComponentApdu(Bytes[] moduleIds, boolean deleteDependencies);
	
	/**
	 * tagList adds extra tags to the data field. The key and value types of the raw Map are set by
	 * the implementation.
	 */
	public CommandApdu getDeleteCardComponentApdu(Bytes[] moduleIds,boolean deleteDependencies,Map tagList);

	/**
	 * Get an array of APDUs for multi-block DELETE [card components].
	 * 
	 * @throws IllegalArgumentException
	 *             if the chip-specific cannot be constructed
	 */
	public CommandApdu[] getDeleteCardComponentApdu(boolean chaining,
			Bytes moduleId, boolean deleteDependencies);
	
	/**
	 * Get an array of APDUs for multi-block DELETE [card components] with
	 * additional tags.
	 */
	public CommandApdu[] getDeleteCardComponentApdu(boolean chaining,Bytes moduleId, boolean deleteDependencies,Map tagList);


	/**
	 * Chained form for several module identifiers.
	 */
	public CommandApdu[] getDeleteCardComponentApdu(boolean chaining,
			Bytes[] moduleIds, boolean deleteDependencies);

	/**
	 * Chained form for several module identifiers with extra tags.
	 */
	public CommandApdu[] getDeleteCardComponentApdu(boolean chaining,Bytes[] moduleIds, boolean deleteDependencies,Map tagList);

	/**
	 * Get a DELETE [key] APDU.
	 * 
	 * @throws IllegalArgumentException
	 *             if a key identifier or key version number cannot be a byte
	 *             value
	 */
	public CommandApdu getDeleteKeyApdu(int keyId, int keyVersion);

	/**
	 * Get an array of APDUs for multi-block DELETE [key].
	 * 
	 * @throws IllegalArgumentException
	 *             if a key identifier or key version number cannot be a byte
	 *             value
	 */
	public CommandApdu[] getDeleteKeyApdu(boolean chaining, int keyId,
			int keyVersion);

	/**
	 * Get an EXTERNAL AUTHENTICATE APDU.
	 * 
	 * @throws IllegalArgumentException
	 *             if the security level argument is not one of NoSecurityLevel,
	 *             MacSecurityLevel, MacEncSecurityLevel, or RMacSecurityLevel
	 * @throws IllegalArgumentException
	 *             if the host cryptogram has an invalid length
	 */
	public CommandApdu getExternalAuthenticateApdu(
			GpSecureChannel.SecurityLevel securityLevel, Bytes hostCryptogram);

	/**
	 * Get a GET DATA APDU.
	 */
	public CommandApdu getGetDataApdu(Tag tag);

	/**
	 * Get a GET STATUS APDU.
	 * 
	 * @throws IllegalArgumentException
	 *             if the subset identifier does not correpond to the <code>P1</code>
	 *             value of a GET STATUS APDU
	 * @throws IllegalArgumentException
	 *             if the format value does not correpond to the <code>P2</code> value
	 *             of a GET STATUS APDU
	 * @throws IllegalArgumentException
	 *             if the AID is not between 0 and 16 bytes long or
	 *             <code>null</code>
	 */
	public CommandApdu getGetStatusApdu(int subset, int format,
			Bytes aid);

	/**
	 * Get a new instance of an implementation of the
	 * <code>GetStatusResponseIterator</code> interface.
	 */
	public IGetStatusResponseIterator getGetStatusResponseIterator();

	/**
	 * Get an INITIALIZE UPDATE APDU.
	 * 
	 * @throws IllegalArgumentException
	 *             if the key version number, key identifier and host challenge
	 *             is not between one and two bytes long
	 */
	public CommandApdu getInitializeUpdateApdu(int keyVersion, int keyId,
			Bytes hostChallenge);

	/**
	 * Encoder that builds the data field of every INSTALL variant. It can be replaced through
	 * setInstallDataEncoder.
	 */
	public IInstallDataEncoder getInstallDataEncoder();

	/**
	 * Parameter maps for all INSTALL variants are read by the install data encoder.
	 */
	public abstract CommandApdu getInstallForExtraditionApdu(
			Map parameters);

	public abstract CommandApdu[] getInstallForExtraditionApdu(
			Map parameters, boolean chaining);

	/**
	 * Returns a single APDU even though it takes a chaining flag. The array form is
	 * getInstallForInstallApdus.
	 */
	public abstract CommandApdu getInstallForInstallApdu(
			Map parameters, boolean chaining);

	public abstract CommandApdu[] getInstallForInstallApdu(
			Map parameters, boolean chaining, boolean doRfmInstall);

	public abstract CommandApdu[] getInstallForInstallApdus(
			Map parameters, boolean chaining);

	public abstract CommandApdu[] getInstallForInstallAliasApdus(
			Map parameters, boolean chaining);

	/**
	 * Single-APDU form. The array form takes the chaining flag.
	 */
	public abstract CommandApdu getInstallForLoadApdu(Map parameters);

	public abstract CommandApdu[] getInstallForLoadApdu(
			Map parameters, boolean chaining);

	public abstract CommandApdu getInstallForMakeSelectableApdu(
			Map parameters);

	public abstract CommandApdu[] getInstallForMakeSelectableApdu(
			Map parameters, boolean chaining);

	public abstract CommandApdu getInstallForPersonalizationApdu(
			Map parameters);

	public abstract CommandApdu[] getInstallForPersonalizationApdu(
			Map parameters, boolean chaining);

	public abstract CommandApdu getInstallForRegistryUpdateApdu(
			Map parameters);

	public abstract CommandApdu[] getInstallForRegistryUpdateApdu(
			Map parameters, boolean chaining);

	/**
	 * Get an array of GP APDUs for multi-block LOAD.
	 * 
	 * @throws IllegalArgumentException
	 *             if the length of the load file data block exceeds the maximum
	 *             length of a data block
	 */
	public abstract CommandApdu[] getLoadApdus(Bytes loadFileDataBlock);

	/**
	 * Block length limit, changed by setMaxDataLength.
	 */
	public abstract int getMaxDataLength();

	/**
	 * Block length limit for secured blocks, changed by setMaxSecureDataLength.
	 */
	public abstract int getMaxSecureDataLength();

	/**
	 * Get a PIN CHANGE/UNBLOCK APDU.
	 * 
	 * @throws IllegalArgumentException
	 *             if the key set argument is not an Enciphered PIN Key set
	 * @throws IllegalArgumentException
	 *             if the PIN version number exceeds a byte
	 * @throws IllegalStateException
	 *             if no secure channel has been established yet
	 */
	public CommandApdu getPinChangeApdu(Bytes keySet, int pinVersion);

	/**
	 * Get a PIN UNBLOCK APDU.
	 */
	public abstract CommandApdu getPinUnblockApdu();

	/**
	 * This interface has no setter for this value.
	 */
	public abstract int getPlainMaxDataLength();

	/**
	 * Get a PUT DATA APDU.
	 */
	public CommandApdu getPutDataApdu(Tlv dataObject);

	/**
	 * Get a PUT KEY APDU depending on the keyset transfer mechanism. If that
	 * mechanism is transfer, the number of chained apdus returned is based on
	 * the maxDataBlockLength. If multiple keys and oneChain is set, then
	 * multiple keys are stored in a single store block. In case of multiple
	 * keys stored under oneChain, only one chained apdu is returned. Otherwise
	 * the number of chained apdus determined by the maxDataBlockLength.
	 * 
	 * @param keyVersion
	 *            the key version which has to be a byte value
	 * @param oneChain
	 *            true for putting multiple keys under one chain.
	 */
	public abstract CommandApdu getPutKeyApdu(boolean oneChain,
			int keyVersion, IGpKeySet keySet);

	/**
	 * keyVersion must fit in a byte, as for getPutKeyApdu.
	 */
	public abstract CommandApdu getPutKeyApduOneChain(int keyVersion,
			IGpKeySet keySet);

	/**
	 * Get an array of chained PUT KEY or STORE DATA APDUs for multi-block key
	 * replacement. It is possible that replacing data consists of several
	 * commands.
	 * 
	 * Chaining is only based on the encoded data length. The offcardvm encoder always
	 * try to encode all data completely into one chain.
	 * 
	 * The number of chained apdus returned is based on the maxDataBlockLength.
	 * In case of multiple keys, each key is stored separately in a single store
	 * block. The encoded key data can be also put into a single store block
	 * dependent of the Multiple Key Capability v1 in a single chain.
	 * 
	 * @param keyVersion
	 *            the key version which has to be a byte value
	 */
	public abstract CommandApdu[] getPutKeyApdus(int keyVersion,
			IGpKeySet keys);

	/**
	 * Encoder for PUT KEY data. It can be replaced through setPutKeyDataEncoder.
	 */
	public abstract IPutKeyDataEncoder getPutKeyDataEncoder();

	/**
	 * Get the version of the associated GP specification.
	 */
	public abstract GpVersion getGpVersion();

	/**
	 * Get the Security Domain Management Data of the associated card.
	 * 
	 * @throws IllegalStateException
	 *             if the card does not return its management data
	 */
	public abstract GpSecurityDomainManagementData getSecurityDomainManagementData();

	/**
	 * Default SELECT APDU with P2="00".
	 * 
	 * @throws IllegalArgumentException
	 *             if the AID is not between 5 and 16 bytes long or
	 *             <code>null</code>
	 */
	public CommandApdu getSelectApdu(Bytes aid, boolean selectNext);

	/**
	 * Set the life cycle state of an application.
	 */
	public abstract CommandApdu getSetStatusApdu(
			IGpLifeCycleState state, Bytes aid);

	
	/**
	 * Get a STORE DATA APDU for multi-block store data.
	 */
	public abstract CommandApdu getStoreDataApdu(int p1,
			int blockNumber, Bytes data);
	
	/**
	 * Get a STORE DATA APDU for multi-block store data with an expected
	 * response length.
	 */
	public abstract CommandApdu getStoreDataApdu(int p1,
			int blockNumber, Bytes data, int le);

	/**
	 * Get an array of STORE DATA APDUs for multi-block store data.
	 * 
	 * @param p1
	 *            the P1 value
	 * @param data
	 *            the encoded file data blocks as indicated by the P1 parameter
	 */
	public abstract CommandApdu[] getStoreDataApdus(int p1, Bytes data,
			int expectedResponseLength);

	/**
	 * Get an array of STORE DATA APDUs for multi-block store data.
	 * 
	 * @param chaining
	 *            if true data groupings are read in on chain if false
	 *            every data grouping has a separate chain
	 * @param dataGrouping
	 *            DataGrouping grouping of tuples (P1,Data,Le) to generate the
	 *            APDUs
	 */
	public abstract CommandApdu[] getStoreDataApdus(
			DataGrouping[] dataGrouping, boolean chaining);

	/**
	 * Get an array of STORE DATA APDUs for TLV data object.
	 * 
	 * @param data
	 *            the Tlv data object
	 */
	public abstract CommandApdu[] getStoreDataApdus(Tlv data);

	/**
	 * Get an array of STORE DATA APDUs for array of TLV objects.
	 * 
	 * @param data
	 *            the Tlv data objects
	 */
	public abstract CommandApdu[] getStoreDataApdus(Tlv[] data);

	/**
	 * Raw data is passed without TLV analysis.
	 */
	public abstract CommandApdu[] getStoreDataApdus(Bytes data);

	/**
	 * Encoder for STORE DATA blocks. It can be replaced through setStoreDataEncoder.
	 */
	public abstract IStoreDataEncoder getStoreDataEncoder();

	/**
	 * Set a new instance of an implementation of the
	 * <code>GetStatusResponseIterator</code> interface.
	 */
	public abstract void setGetStatusResponseIterator(
			IGetStatusResponseIterator iterator);

	/**
	 * Replaces the encoder used by all INSTALL builders.
	 */
	public abstract void setInstallDataEncoder(IInstallDataEncoder encoder);

	/**
	 * Set the maximum length of a data block (usually 0xFF).
	 */
	public abstract void setMaxDataLength(int maxDataLength);

	/**
	 * Set the maximum length of a secured data block.
	 */
	public abstract void setMaxSecureDataLength(int maxSecureDataLength);

	/**
	 * True if keys will be encoded as multiple key data.
	 */
	boolean isMultipleKey();

	/**
	 * Replaces the encoder used by all PUT KEY builders.
	 */
	public abstract void setPutKeyDataEncoder(IPutKeyDataEncoder encoder);

	/**
	 * Set the Security Domain Management Data of the associated card.
	 */
	public abstract void setSecurityDomainManagementData(
			GpSecurityDomainManagementData securityDomainManagementData);

	/**
	 * Replaces the encoder used by all STORE DATA builders.
	 */
	public abstract void setStoreDataEncoder(IStoreDataEncoder encoder);

	/**
	 * Set the version of the associated GP specification.
	 */
	public abstract void setVersion(GpVersion version);
	
	/**
	 * GET FREE SPACE uses Ins.GetFreeSpace. type selects which memory resource is queried.
	 */
	public CommandApdu getGetFreeSpaceApdu(IGpIssuerSecurityDomain.MemoryResource type);

}

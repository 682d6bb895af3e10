/*
 * Builds the data fields of GP INSTALL commands (for load, install, alias install, make
 * selectable, personalization, extradition and registry update) and the delegated management
 * tokens that sign them, all from a map of named input values. Each encode method first assembles
 * a tokenless body of length-prefixed parameters through InstallData. It then either appends a
 * supplied token or computes one from a key set over a three-byte P1/P2/Lc header plus that body,
 * and appends it as the last parameter. The load path also hashes the CAP load data, prepends DAP
 * blocks, optionally enciphers the result, and writes the load file data and token value back into
 * the input map. Behaviour flags are instance state that updateProperties copies from the GP
 * version properties, so it must run before encoding for any non-default behaviour.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.DapIterator;
import com.melnerio.offcard.gp.keysets.EtsiDesDapKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.IGpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.AdditionalContactlessParameters;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.gp.util.InstallParametersField;
import com.melnerio.offcard.gp.util.LoadParametersField;
import com.melnerio.offcard.gp.util.RegistryUpdateParametersField;
import com.melnerio.offcard.gp.util.UiccSystemSpecificInstallParameters;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.tlv.BerLengthCodec;

import java.util.Map;

public class InstallDataEncoder extends GpApduDataCodec implements IInstallDataEncoder {

	/**
	 * These flags start false and change only in updateProperties. Each encode and token method
	 * reads them at call time, so a property change has no effect until updateProperties runs
	 * again.
	 */
	protected boolean _c4length82 = false;						// for Load tag C4 to be filled with length 82 0000 LC instead of LC
	protected boolean _forceLoadFileDap = false;				// Force including the hash of the complete load file in the INSTALL parameters, even if null
	protected boolean _gp201 = false;							// LFDBH included in INSTALL data for token calculation
	protected boolean _gp201TokenCalculationLc = false;			// with DAP, take only LC instead of LFDBH as mandatory parameter for load token calculation.
	protected boolean _gp201TokenCalculationGp211 = false;		// LFDBH included in INSTALL data for load token calculation according to GP v2.1.1 (compatibility)
	protected boolean _nativeInstall = false;					// do not write install for install and install for load into "install" structure
	
	/**
	 * Byte buffer of INSTALL parameters. Each parameter is appended as a length (a single byte, or
	 * a BER length when enabled) followed by its value, in exactly the order addParameter is
	 * called, so callers must add parameters in command order. The static helpers build individual
	 * parameter values from the input map.
	 */
	public static class InstallData extends Bytes {
		private static final long serialVersionUID = -7148352723844161461L;
	
		// parameters
		boolean _berLengthCoding = false;
		
		public InstallData() {
			super();
		}

		/**
		 * When berLengthCoding is true, lengths over 255 are allowed and are written through
		 * BerLengthCodec instead of as a single byte.
		 */
		public InstallData(boolean berLengthCoding) {
			super();
			_berLengthCoding = berLengthCoding;
		}

		/**
		 * Appends one length-value pair and returns this for chaining. A null or empty optional
		 * parameter becomes a single 00 length byte, so later parameters keep their positions; a
		 * missing mandatory one throws. Example with single-byte lengths: a 5-byte AID appends 05
		 * followed by the 5 bytes, six bytes in total.
		 */
		public InstallData addParameter(Bytes parameter, boolean mandatory) {
			if (parameter == null || parameter.getLength() == 0) {
				if (mandatory) {
					throw new IllegalArgumentException("Mandatory parameter not available for INSTALL command");
				} else {				
					append(0); // LEN
				}
			} else {
				if (_berLengthCoding) {
					append(BerLengthCodec.getInstance().lengthToBytes(parameter.getLength())); // BER LEN
					append(parameter);
				} else {
					// Without BER coding the length must fit one byte, so a parameter of 256 bytes
					// or more is rejected.
					if (parameter.getLength() > 255) {
						throw new IllegalArgumentException("Install parameter too large");
					}
					append(parameter.getLength()); // LEN
					append(parameter);
				}
			}
			return this;
		}
		
		/**
		 * Fills an InstallParametersField from each recognised map key and returns its encoding.
		 * Structured keys win: if any of them made the field non-empty, a raw value under the
		 * install parameters field key is ignored. That raw value is returned only when the field
		 * stays empty; if there is no raw value either, the empty field's own encoding is
		 * returned.
		 */
		public static Bytes getInstallParameters(Map<String, Object> input) {		
			InstallParametersField rfm = new InstallParametersField(input);
			
			if (input.containsKey("Application specific install parameter (C9)")) {
				rfm.setApplicationSpecificParameters((Bytes) input.get("Application specific install parameter (C9)"));
			}
			if (input.containsKey("Volatile data space limit (C7)")) {
				rfm.setVolatileMemoryQuota((Bytes) input.get("Volatile data space limit (C7)"));
			}
			if (input.containsKey("Non volatile data space limit (C8)")) {
				rfm.setNonVolatileMemoryQuota((Bytes) input.get("Non volatile data space limit (C8)"));
			}
			if (input.containsKey("Alias AIDs (4F)")) {
				rfm.setAliasAid((Bytes) input.get("Alias AIDs (4F)"));
			}
			if (input.containsKey("GSM specific install parameters (CA)")) {
				rfm.setGsmSpecificParameters((IBytesSerializable) input.get("GSM specific install parameters (CA)"));
			}
			if (input.containsKey("Contactless Protocol Parameters (A0)")) {
				rfm.setContactlessProtocolParameters((IBytesSerializable) input.get("Contactless Protocol Parameters (A0)"));
			}
			if (input.containsKey("User Interface Parameters (A1)")) {
				rfm.setUserInteractionParameters((IBytesSerializable) input.get("User Interface Parameters (A1)"));
			}
			if (input.containsKey("NFC specific install parameters (FE)")) {
				rfm.setNfcSpecificParameters((IBytesSerializable) input.get("NFC specific install parameters (FE)"));
			}
			// The B0 key accepts two types: an AdditionalContactlessParameters object goes to its
			// own setter, and any other value is cast to Bytes as an OTA security context.
			if (input.containsKey("OTA security context (B0)")) {
				if (input.get("OTA security context (B0)") instanceof AdditionalContactlessParameters) {
					rfm.setAdditionalContactlessParameters((AdditionalContactlessParameters) input.get("OTA security context (B0)"));
				} else {
					rfm.setOtaSecurityContext((Bytes) input.get("OTA security context (B0)"));
				}
			}
			// Only the presence of this key matters; its value is not read here.
			if (input.containsKey("Register with BIP controller (B1)")) {
				rfm.setRegisterWithBipController(true);
			}
			// The EA parameters also take the applet instance AID from the map. When they are
			// UiccSystemSpecificInstallParameters and an ETSI DES DAP key is supplied, that key
			// set is attached to them before they are set on the field.
			if (input.containsKey("UICC system specific install parameters (EA)")) {
				rfm.setAppletInstanceAid((Aid) input.get("Applet Instance AID"));
				IBytesSerializable uiccInstallParam = (IBytesSerializable) input.get("UICC system specific install parameters (EA)");
				if ((uiccInstallParam instanceof UiccSystemSpecificInstallParameters) && input.get("ETSI DES DAP Key") != null) {
					((UiccSystemSpecificInstallParameters)uiccInstallParam).setToolkitParametersDapKeySet((EtsiDesDapKeySet) input.get("ETSI DES DAP Key"));
				}
				rfm.setUiccSystemSpecificParameters(uiccInstallParam);
			}
			if (input.containsKey("Cumulative Granted Volatile Memory (82)")) {
				rfm.setCumulativeGrantedVolatileMemory((Bytes) input.get("Cumulative Granted Volatile Memory (82)"));
			}
			if (input.containsKey("Cumulative Granted Non Volatile Memory (83)")) {
				rfm.setCumulativeGrantedNonVolatileMemory((Bytes) input.get("Cumulative Granted Non Volatile Memory (83)"));
			}

			if (!rfm.isEmpty()) {
				return rfm.toBytes();
			}
			if (input.containsKey("Install parameters field")) {
				return (Bytes) input.get("Install parameters field");				
			}
			return rfm.toBytes();
		}
	
		/**
		 * Same precedence as getInstallParameters for the C6, C7 and C8 limits, except that an
		 * empty field with no raw load parameters yields null, which addParameter then writes as
		 * an empty 00 parameter.
		 */
		public static Bytes getLoadParameters(Map<String, Object> input) {
			LoadParametersField rfm = new LoadParametersField();
			if (input.containsKey("Non volatile code space limit (C6)")) {
				rfm.setNonVolatileCodeLimit((Bytes) input.get("Non volatile code space limit (C6)"));
			}
			if (input.containsKey("Volatile data space limit (C7)")) {
				rfm.setVolatileDataLimit((Bytes) input.get("Volatile data space limit (C7)"));
			}
			if (input.containsKey("Non volatile data space limit (C8)")) {
				rfm.setNonVolatileDataLimit((Bytes) input.get("Non volatile data space limit (C8)"));
			}
			if (!rfm.isEmpty()) {
				return rfm.toBytes();
			}
			if (input.containsKey("Load parameters field")) {
				return (Bytes) input.get("Load parameters field");				
			}
			return null;
		}

		/**
		 * Structured A0, A1, FE, 82 and 83 values take precedence. If they leave the field empty,
		 * the raw registry update field is returned when present; otherwise result still holds the
		 * encoding taken right after the FE value was set, or null when no FE key was given.
		 */
		public static Bytes getRegistryUpdateParameters(Map<String, Object> input) {
			Bytes result = null;
			RegistryUpdateParametersField rup = new RegistryUpdateParametersField(input);
			if (input.containsKey("Contactless Protocol Parameters (A0)")) {
				rup.setContactlessProtocolParameters((IBytesSerializable) input.get("Contactless Protocol Parameters (A0)"));
			}
			if (input.containsKey("User Interface Parameters (A1)")) {
				rup.setUserInteractionParameters((IBytesSerializable) input.get("User Interface Parameters (A1)"));
			}
			if (input.containsKey("NFC specific install parameters (FE)")) {
				rup.setNfcSpecificParameters((IBytesSerializable) input.get("NFC specific install parameters (FE)"));
				// This snapshot is taken before the 82 and 83 memory values are set, so it does
				// not include them.
				result = rup.toBytes();
			}
			
			if (input.containsKey("Cumulative Granted Volatile Memory (82)")) {
				rup.setCumulativeGrantedVolatileMemory((Bytes) input.get("Cumulative Granted Volatile Memory (82)"));
			}
			if (input.containsKey("Cumulative Granted Non Volatile Memory (83)")) {
				rup.setCumulativeGrantedNonVolatileMemory((Bytes) input.get("Cumulative Granted Non Volatile Memory (83)"));
			}

			if (!rup.isEmpty()) {
				return rup.toBytes();
			}
			if (input.containsKey("Registry update parameters field")) {
				result = (Bytes) input.get("Registry update parameters field");				
			}
			return result;
		}

		/**
		 * Missing privileges fall back to a default GpPrivileges object, so this overload produces
		 * the default privilege encoding rather than an absent parameter.
		 */
		public static Bytes getApplicationPrivileges(Map<String, Object> input, GpVersion gpVersion) {			
			GpPrivileges applicationPrivileges = (GpPrivileges)  input.get("Application Privileges");
			if (applicationPrivileges == null) {
				applicationPrivileges = new GpPrivileges();
			}
			return applicationPrivileges.getEncoding(gpVersion);
		}

		/**
		 * With isMandatory false, missing privileges return null, so the caller writes an empty 00
		 * parameter; with true it behaves like the two-argument overload.
		 */
		public static Bytes getApplicationPrivileges(Map<String, Object> input, GpVersion gpVersion, boolean isMandatory) {			
			GpPrivileges applicationPrivileges = (GpPrivileges)  input.get("Application Privileges");
			if (applicationPrivileges == null) {
				if (isMandatory) {
					applicationPrivileges = new GpPrivileges();
				} else {
					return null;
				}
			}
			return applicationPrivileges.getEncoding(gpVersion);
		}

		/**
		 * Fits a value into exactly len bytes. Null gives a fresh len-byte buffer, a shorter value
		 * is right-aligned, and a longer value is shortened by dropping leading bytes only if they
		 * are all zero. Example with len 2: 12 is placed at offset 1, 00 00 12 34 becomes 12 34,
		 * and 01 00 12 34 throws.
		 */
		public static Bytes formatParameter(Bytes nvmem, int len) {
			if (nvmem == null) {
				return new Bytes(len);
			}
			if (nvmem.getLength() == len) {
				return nvmem;
			}
			if (nvmem.getLength() < len) {
				Bytes result = new Bytes(len);
				result.set(len - nvmem.getLength(), nvmem);
				return result;
			}
			// shorten if possible
			int skip = nvmem.getLength() - len;
			for (int i=0; i<skip; ++i) {
				if (nvmem.get(i) != 0) {
					throw new IllegalArgumentException("parameter too large.");
				}
			}
			return nvmem.getRight(len);
		}
	}

	/**
	 * Names of the two hash algorithms accepted for the load file data block hash; any other
	 * string given under the hash algorithm key is rejected.
	 */
	public static class LoadFileDataBlockHash {
		public final static String Sha1 = "SHA1";
		public final static String Sha256 = "SHA256";
	}

	/**
	 * Builds the same tokenless body as encodeInstallForExtraditionData and has the key set sign a
	 * header with P1 16 plus that body, so the token covers the data that method would send.
	 */
	@Override
	public GpToken createInstallForExtraditionToken(Map<String, Object> input) {
		InstallData data = getTokenlessInstallForExtraditionData(input);
		// A missing or wrongly typed extradition token value throws here, since this method can
		// only compute a token from a key set.
		IGpDelegatedManagementKeySet tokenSetParameter = getDelegatedManagementKeySet(input.get("Extradition token"));
		return tokenSetParameter.createToken(getTokenCalculationData(16, data, tokenSetParameter.getGeneratedTokenLength())); // P1: for extradition
	}

	/**
	 * P1 is 12 for persistent installation (the 4 of install plus the 8 of make selectable) and 4
	 * otherwise. It must be the same value encodeInstallForInstallData uses for the token to cover
	 * the same header.
	 */
	@Override
	public GpToken createInstallForInstallToken(Map<String, Object> input, boolean persistent) {
		InstallData data = getTokenlessInstallForInstallData(input);
		IGpDelegatedManagementKeySet tokenSetParameter = getDelegatedManagementKeySet(input.get("Install token"));
		return tokenSetParameter.createToken(getTokenCalculationData(persistent ? 12 : 4, data, tokenSetParameter.getGeneratedTokenLength())); // P1: for install (and make selectable)
	}

	@Override
	public GpToken createInstallForMakeSelectableToken(Map<String, Object> input) {
		InstallData data = getTokenlessInstallForMakeSelectableData(input);
		IGpDelegatedManagementKeySet tokenSetParameter = getDelegatedManagementKeySet(input.get("Install token"));
		return tokenSetParameter.createToken(getTokenCalculationData(8, data, tokenSetParameter.getGeneratedTokenLength())); // P1: for make selectable
	}

	@Override
	public GpToken createInstallForRegistryUpdateToken(Map<String, Object> input) {
		InstallData data = getTokenlessInstallForRegistryUpdateData(input);
		IGpDelegatedManagementKeySet tokenSetParameter = getDelegatedManagementKeySet(input.get("Registry update token"));
		// 64 is the registry update P1 used in the token calculation header, matching
		// encodeInstallForRegistryUpdateData.
		return tokenSetParameter.createToken(getTokenCalculationData(64, data, tokenSetParameter.getGeneratedTokenLength())); // P1: for registry update
	}

	/**
	 * Repeats the hash steps of encodeInstallForLoadData to get the load file data block hash,
	 * then signs it with the load token key set. Unlike that method, it always uses the plain C4
	 * TLV of the load data and never the 82 long-length form.
	 */
	@Override
	public GpToken createLoadToken(Map<String, Object> input) {
		
		ICapFile capFile = (ICapFile) input.get("CapFile");
		if (capFile == null) {
			throw new IllegalArgumentException("Mandatory CAP file parameter not available for INSTALL command");
		}	
		Tlv loadFileData = capFile.getLoadData();
		Tlv loadFileParameters = null;

		// location of load file digest included in DAP block
		String loadFileDataBlockHashAlgo = (String)input.get("Load File Data Block Hash Algo");
		// A missing algorithm defaults to SHA-1; only the two LoadFileDataBlockHash names are
		// accepted.
		if (loadFileDataBlockHashAlgo == null) {
			loadFileDataBlockHashAlgo = LoadFileDataBlockHash.Sha1;
		} else if (!loadFileDataBlockHashAlgo.equals(LoadFileDataBlockHash.Sha1) && !loadFileDataBlockHashAlgo.equals(LoadFileDataBlockHash.Sha256)) {
			throw new IllegalArgumentException("wrong load file data block hash algorithm");
		}

		// dap for application package loading
		DapIterator dApIterator = new DapIterator(input.get("DAP"));

		// Outside GP 2.0.1 mode the DAP blocks are computed over the hash of the load file value;
		// in GP 2.0.1 mode they receive the raw value instead.
		Bytes loadFileDataBlockHash = loadFileData.getValue();
		if (!_gp201) {
			loadFileDataBlockHash = Cryptography.getInstance().hash(loadFileDataBlockHashAlgo, loadFileData.getValue());
		}
		
		Bytes dapBlockCollection = new Bytes();	// collected since same hash is used for all DAP data blocks
		
		// Each DAP block is produced from the same hash and appended in iterator order.
		while (dApIterator.hasNext()) {
			Bytes dAPBlock = dApIterator.nextDapBlock(loadFileDataBlockHash);
			dapBlockCollection.append(dAPBlock);
		}
		
		loadFileParameters = loadFileData;
		dapBlockCollection.append(loadFileParameters.toBytes());	// taken into account for GP v2.0.1
		
		if (_gp201) {
			// GP v2.0.1 uses SHA-1 for the hash value
			loadFileDataBlockHash = Cryptography.getInstance().hash(LoadFileDataBlockHash.Sha1, dapBlockCollection);
		}
						
		// load token or KAT for Install For Load
		IGpDelegatedManagementKeySet tokenSetParameter = getDelegatedManagementKeySet(input.get("Load token"));
		// The token data gets a header with P1 2 for load, and the key set's token length feeds
		// the Lc in GP 2.0.1 mode.
		Bytes loadTokenCalculationData = getLoadTokenCalculationData(input, loadFileDataBlockHash, tokenSetParameter.getGeneratedTokenLength());
		return tokenSetParameter.createToken(loadTokenCalculationData);
	}

	/**
	 * Builds the tokenless body and then appends the token. A ready GpToken is used as is, a
	 * delegated management key set computes one over the P1 16 header and the body, no value
	 * leaves an empty 00 parameter, and any other type throws. The token is computed before it is
	 * appended, so it never covers itself.
	 */
	@Override
	public Bytes encodeInstallForExtraditionData(Map<String, Object> input) {
		InstallData data = getTokenlessInstallForExtraditionData(input);

		IGpTokenParameter tokenParam = (IGpTokenParameter)  input.get("Extradition token");
		Bytes token = null;
		if (tokenParam instanceof GpToken) {
			token = ((GpToken) tokenParam).toBytes();
		} else if (tokenParam  instanceof IGpDelegatedManagementKeySet) {
			IGpDelegatedManagementKeySet tokenSetParameter = (IGpDelegatedManagementKeySet) tokenParam;
			token = tokenSetParameter.createToken(getTokenCalculationData(16, data, tokenSetParameter.getGeneratedTokenLength())).toBytes();
		} else if (tokenParam != null) {
			throw new IllegalArgumentException("unsupported install token parameter value type");
		}

		data.addParameter(token, false);
		
		return data;
	}

	/**
	 * Same token handling as the other encode methods, with P1 12 or 4 depending on persistent.
	 */
	@Override
	public Bytes encodeInstallForInstallData(Map<String, Object> input, boolean persistent) {
		InstallData data = getTokenlessInstallForInstallData(input);

		IGpTokenParameter tokenParam = (IGpTokenParameter)  input.get("Install token");
		Bytes token = null;
		if (tokenParam instanceof GpToken) {
			token = ((GpToken) tokenParam).toBytes();
		} else if (tokenParam instanceof IGpDelegatedManagementKeySet) {
			IGpDelegatedManagementKeySet tokenSetParameter = (IGpDelegatedManagementKeySet) tokenParam;
			token = tokenSetParameter.createToken(getTokenCalculationData(persistent ? 12 : 4, data, tokenSetParameter.getGeneratedTokenLength())).toBytes();
		} else if (tokenParam != null) {
			throw new IllegalArgumentException("unsupported install token parameter value type");
		}

		data.addParameter(token, false);
		
		return data;
	}
	
	/**
	 * Same as encodeInstallForInstallData, except that the third parameter holds the alias AIDs
	 * instead of the applet instance AID; the token P1 values are the same.
	 */
	@Override
	public Bytes encodeInstallForInstallAliasData(Map<String, Object> input, boolean persistent) {
		InstallData data = getTokenlessInstallForInstallAliasAID(input);

		IGpTokenParameter tokenParam = (IGpTokenParameter)  input.get("Install token");
		Bytes token = null;
		if (tokenParam instanceof GpToken) {
			token = ((GpToken) tokenParam).toBytes();
		} else if (tokenParam instanceof IGpDelegatedManagementKeySet) {
			IGpDelegatedManagementKeySet tokenSetParameter = (IGpDelegatedManagementKeySet) tokenParam;
			token = tokenSetParameter.createToken(getTokenCalculationData(persistent ? 12 : 4, data, tokenSetParameter.getGeneratedTokenLength())).toBytes();
		} else if (tokenParam != null) {
			throw new IllegalArgumentException("unsupported install token parameter value type");
		}

		data.addParameter(token, false);
		
		return data;
	}

	/**
	 * Encodes INSTALL [for load] data and, as a side effect, stores the load file bytes in the
	 * input map under loadFileData. A confidential file takes a separate path with no DAP, hash or
	 * token. Otherwise the CAP load data is optionally hashed, prefixed with DAP blocks and
	 * enciphered before being stored, and the load token value is stored too.
	 */
	@Override
	public Bytes encodeInstallForLoadData(Map<String, Object> input) {
		Bytes vera = (Bytes) input.get("confidentialFile");
		InstallData data = null;
		if (vera != null) {
			// confidential loading: the load file data is the given block wrapped in a D4 TLV
			input.put("loadFileData", (Tlv.create("D4", vera)).toBytes());
			
			// no DAP, no hash, no token
			data = new InstallData();
			// This path reads the package AID from the packageAid key, never uses the CapFile, and
			// writes no load token value into the map.
			data.addParameter((Bytes) input.get("packageAid"), true);
			data.addParameter((Bytes) input.get("Security Domain AID"), false);	// Security domain to load to
			data.addParameter(null, false); // we have no load-Hash
			data.addParameter(InstallData.getLoadParameters(input), false); // load parameters
			data.addParameter(null, false); // we have no load token
			
		} else {

			// normal non-confidential loading:
			ICapFile capFile = (ICapFile) input.get("CapFile");
			if (capFile == null) {
				throw new IllegalArgumentException("Mandatory CAP file parameter not available for INSTALL command");
			}	
			Tlv loadFileData = capFile.getLoadData();
			Bytes loadFileParameters = null;
			Bytes loadFileValue = loadFileData.getValue();
			Bytes loadTokenValue = null;
			
			// load file data block with BER encoded length
			// c4 + 0x82 + len(2) + value
			if (_c4length82) {
				// Forces the three-byte long length form whatever the size. Example: a 300-byte
				// value (0x012C) gives C4 82 01 2C followed by the 300 bytes.
				loadFileParameters = new Bytes(4, loadFileValue.getLength() + 4);
				loadFileParameters.set(0, 0xC4); // tag
				loadFileParameters.set(1, 0x82); // length of the length
				loadFileParameters.set(2, (loadFileValue.getLength() >> 8) & 0xFF); // length high byte
				loadFileParameters.set(3, loadFileValue.getLength() & 0xFF); // length low byte
				loadFileParameters.append(loadFileValue); // Tlv Data
			} else {
				loadFileParameters = loadFileData.toBytes(); // single 0xC4 c4nn tlv
			}
	
			// force the load file data block hash
			Boolean forceLoadFileDataBlockHash = (Boolean) input.get("Force load file data block hash");
			// A null Boolean counts as false, so the key may be absent.
			boolean isForceLoadFileDataBlockHash = forceLoadFileDataBlockHash != null ? forceLoadFileDataBlockHash : false;
	
			// load token parameter
			IGpTokenParameter tokenParam = (IGpTokenParameter) input.get("Load token");
	
			// location of load file digest included in DAP block
			Bytes loadFileDataBlockHash= null;
			String loadFileDataBlockHashAlgo = (String) input.get("Load File Data Block Hash Algo");
			if (loadFileDataBlockHashAlgo == null) {
				loadFileDataBlockHashAlgo = LoadFileDataBlockHash.Sha1;
			} else if (!loadFileDataBlockHashAlgo.equals(LoadFileDataBlockHash.Sha1) && !loadFileDataBlockHashAlgo.equals(LoadFileDataBlockHash.Sha256)) {
				throw new IllegalArgumentException("wrong load file data block hash algorithm");
			}
			
			// dap for application package loading
			DapIterator dApIterator = new DapIterator(input.get("DAP"));
	
			Bytes loadFile = null;
			// DAP calculation
			if (dApIterator.hasNext() || tokenParam != null || _forceLoadFileDap || isForceLoadFileDataBlockHash) {
				Bytes dapHash = loadFileValue;
				if (!_gp201) {
					dapHash = Cryptography.getInstance().hash(loadFileDataBlockHashAlgo, loadFileValue); // DAP on loadFileDataBlockHash only for versions > 2.0.1
				}
				
				loadFile = new Bytes();
				
				while (dApIterator.hasNext()) {
					Bytes dAPBlock = dApIterator.nextDapBlock(dapHash);
					loadFile.append(dAPBlock);
				}
				
				loadFile.append(loadFileParameters);	// taken into account for GP v2.0.1
				// In GP 2.0.1 mode the hash covers the DAP blocks plus the C4 TLV and is computed
				// only when a token or forcing asks for it. With DAPs alone it stays null and is
				// sent as an empty parameter.
				if (_gp201) {
					// GP v2.0.1 uses SHA-1 for the hash value
					if (tokenParam != null || _forceLoadFileDap || isForceLoadFileDataBlockHash)
					{
						loadFileDataBlockHash = Cryptography.getInstance().hash(LoadFileDataBlockHash.Sha1, loadFile);
					}
				} else {
					// Otherwise the hash sent is the same digest the DAP blocks were computed
					// over.
					loadFileDataBlockHash = dapHash;
				}
				
				// A non-null token parameter makes the enclosing condition true, so a supplied
				// token always reaches this point.
				if (tokenParam instanceof GpToken) {
					loadTokenValue = ((GpToken) tokenParam).toBytes(); // Token value
				} else if (tokenParam instanceof IGpDelegatedManagementKeySet) {
					IGpDelegatedManagementKeySet tokenSetParameter = (IGpDelegatedManagementKeySet) tokenParam;
					Bytes loadTokenCalculationData = getLoadTokenCalculationData(input, loadFileDataBlockHash, tokenSetParameter.getGeneratedTokenLength());
					loadTokenValue = tokenSetParameter.createToken(loadTokenCalculationData).toBytes();
				} else if (tokenParam != null) {
					throw new IllegalArgumentException("unsupported load token parameter value type");
				}
			} else {
				loadFile = loadFileParameters;
			}
			
			// enciphered data 
			IGpConfidentialLoadingKeySet encryptionLoadingToken = (IGpConfidentialLoadingKeySet) input.get("Confidential loading key set");
			// Encipherment runs last, over the DAP blocks and C4 TLV together, so the hash and
			// token are computed on the plain data.
			if (encryptionLoadingToken != null) {
				loadFile = encryptionLoadingToken.encipherLoadFile(loadFile);
			}
	
			// Both values are written back to the input map for the caller; the token value may be
			// null.
			input.put("loadFileData", loadFile);
			input.put("Load token value", loadTokenValue);

			// INSTALL[for Load] APDU data
			final boolean berLengthCoding = this.getGpVersion().getProperties().getBooleanProperty("BerLengthCodec", false);
			data = new InstallData(berLengthCoding);
			// Parameter order is package AID, security domain AID, hash, load parameters, token;
			// only the package AID is mandatory.
			data.addParameter(capFile.getPackageAid(), true);
			data.addParameter((Bytes) input.get("Security Domain AID"), false);
			data.addParameter(loadFileDataBlockHash, false);
			data.addParameter(InstallData.getLoadParameters(input), false);
			data.addParameter(loadTokenValue, false);
		}
		return data;
	}

	@Override
	public Bytes encodeInstallForMakeSelectableData(Map<String, Object> input) {
		InstallData data = getTokenlessInstallForMakeSelectableData(input);

		IGpTokenParameter tokenParam = (IGpTokenParameter)  input.get("Install token");
		Bytes token = null;
		if (tokenParam instanceof GpToken) {
			token = ((GpToken) tokenParam).toBytes();
		} else if (tokenParam instanceof IGpDelegatedManagementKeySet) {
			IGpDelegatedManagementKeySet tokenSetParameter = (IGpDelegatedManagementKeySet) tokenParam;
			token = tokenSetParameter.createToken(getTokenCalculationData(8, data, tokenSetParameter.getGeneratedTokenLength())).toBytes();
		} else if (tokenParam != null) {
			throw new IllegalArgumentException("unsupported install token parameter value type");
		}

		data.addParameter(token, false);
		
		return data;
	}

	/**
	 * Personalization data never carries a token, so an empty token parameter closes the body.
	 */
	@Override
	public Bytes encodeInstallForPersonalizationData(Map<String, Object> input) {
		InstallData data = getTokenlessInstallForPersonalizationData(input);
		data.addParameter(null, false); // no token
		return data;
	}

	/**
	 * Same token handling as the other encode methods, with P1 64 and the registry update token
	 * key.
	 */
	@Override
	public Bytes encodeInstallForRegistryUpdateData(Map<String, Object> input) {
		InstallData data = getTokenlessInstallForRegistryUpdateData(input);

		IGpTokenParameter tokenParam = (IGpTokenParameter)  input.get("Registry update token");
		Bytes token = null;
		if (tokenParam instanceof GpToken) {
			token = ((GpToken) tokenParam).toBytes();
		} else if (tokenParam instanceof IGpDelegatedManagementKeySet) {
			IGpDelegatedManagementKeySet tokenSetParameter = (IGpDelegatedManagementKeySet) tokenParam;
			token = tokenSetParameter.createToken(getTokenCalculationData(64, data, tokenSetParameter.getGeneratedTokenLength())).toBytes();
		} else if (tokenParam != null) {
			throw new IllegalArgumentException("unsupported registry update token parameter value type");
		}

		data.addParameter(token, false);
		
		return data;
	}

	// helpers

	protected IGpDelegatedManagementKeySet getDelegatedManagementKeySet(Object keySetObject) {
		// A null value throws, and a value of the wrong type turns the ClassCastException into an
		// IllegalArgumentException, so callers get the same exception type for any bad key set
		// input.
		if (keySetObject == null) {
			throw new IllegalArgumentException("missing delegated management key set parameter value");
		}
		try {
			return (IGpDelegatedManagementKeySet) keySetObject;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("invalid delegated management key set parameter value");
		}
	}

	/**
	 * Builds the data signed by a load token: a three-byte header with P1 2 and the Lc, then the
	 * token fields. In GP 2.0.1 mode (unless the GP 2.1.1 compatibility flag is set), the raw hash
	 * is appended after the load parameters without a length byte. Otherwise the hash is a
	 * length-prefixed parameter placed before the load parameters.
	 */
	protected Bytes getLoadTokenCalculationData(Map<String, Object> input, Bytes loadFileDataBlockHash, int generatedTokenLength) {
		
		// token data
		int length = 0;
		InstallData tokenData = new InstallData();
		
		if (_gp201 && !_gp201TokenCalculationGp211) { // GP v2.0.1
			tokenData.addParameter(((ICapFile) input.get("CapFile")).getPackageAid(), true); // from template
			tokenData.addParameter((Bytes) input.get("Security Domain AID"), false); // Security domain to load to, from template
			tokenData.addParameter(InstallData.getLoadParameters(input), false);
			tokenData.append(loadFileDataBlockHash); // Load file data block hash
	
			// Unless the Lc-only flag is set, Lc counts the fields plus the token and two more
			// bytes. Example: 20 bytes of fields and an 8-byte token give Lc 30.
			length = tokenData.getLength();
			if (!_gp201TokenCalculationLc ) {
				// Lc also counts the token and two extra bytes
				length += 2+generatedTokenLength;
			}
		}
		else { // GP211 and others
			// Here the hash comes third as a normal parameter, so a null hash is written as 00 and
			// Lc equals the field length.
			tokenData.addParameter(((ICapFile) input.get("CapFile")).getPackageAid(), true); // from template
			tokenData.addParameter((Bytes) input.get("Security Domain AID"), false); // Security domain to load to, from template
			tokenData.addParameter(loadFileDataBlockHash, false); // Load file data block hash
			tokenData.addParameter(InstallData.getLoadParameters(input), false);

			length = tokenData.getLength();
		}	
		
		// data	
		Bytes data = new Bytes(3, 255);					
		// Byte 1, the P2 position, is left as created, and Lc is written into a single byte.
		data.set(0, 2); // insert p1: for load
		data.set(2, length); // Lc
		data.append(tokenData);
		
		return data;
	}

	/**
	 * Builds the data signed by the non-load tokens: P1, an untouched P2 byte, Lc, then the
	 * tokenless body. Lc is the body length, raised by the token length plus one length byte only
	 * in plain GP 2.0.1 mode. Example: a 25-byte body and an 8-byte token give Lc 25 normally and
	 * 34 in that mode.
	 */
	protected Bytes getTokenCalculationData(int p1, Bytes tokenlessInstalldata, int generatedTokenLength) {

		// token data
		int length = tokenlessInstalldata.getLength();
		
		if (_gp201 && !_gp201TokenCalculationGp211 && !_gp201TokenCalculationLc) {
			// GP v2.0.1: Lc also counts the token and its length byte
			length += generatedTokenLength + 1;
		}
		
		// data
		Bytes data = new Bytes(3, 255);
		data.set(0, p1); // insert p1
		data.set(2, length); // Lc
		data.append(tokenlessInstalldata);
		
		return data;
	}

	// return install for extradition data, where parameters are filled with the tokenless AID
	protected InstallData getTokenlessInstallForExtraditionData(Map<String, Object> input) {
		// The five positions keep the common INSTALL layout. The first slot holds the target
		// security domain, the class AID, privileges and install parameters stay empty, and only
		// the two AIDs are mandatory.
		InstallData data = new InstallData();
		// Security Domain to extradite to:
		data.addParameter((Bytes) input.get("Security Domain AID"), true);
		data.addParameter(null, false); // Applet Class AID
		data.addParameter((Bytes) input.get("Applet Instance AID"), true);
		data.addParameter(null, false); // Privileges
		data.addParameter(null, false); // Install parameters field
		return data;
	}

	// return install for install data, where parameters are filled with the tokenless AID
	protected InstallData getTokenlessInstallForInstallData(Map<String, Object> input) {
	
		// BER length coding is enabled only by a true value under the BER Length Codec key. A null
		// or absent value means single-byte lengths, so install parameters over 255 bytes throw.
		Boolean berLengthCodec = (Boolean) input.get("BER Length Codec");
		boolean gp211berLengthCoding = berLengthCodec != null && berLengthCodec;

		InstallData data = new InstallData(gp211berLengthCoding);
		// The package AID becomes optional when native install is configured. The class AID,
		// instance AID, privileges and install parameters are mandatory and throw if missing or
		// empty.
		data.addParameter((Bytes) input.get("Package AID"), !_nativeInstall);
		data.addParameter((Bytes) input.get("Applet Class AID"), true);
		data.addParameter((Bytes) input.get("Applet Instance AID"), true);
		data.addParameter(InstallData.getApplicationPrivileges(input, getGpVersion()), true);
		data.addParameter(InstallData.getInstallParameters(input), true);
		return data;
	}

	// return install for install data with alias AIDs in place of the applet instance AID
	protected InstallData getTokenlessInstallForInstallAliasAID(Map<String, Object> input) {
	
		Boolean berLengthCodec = (Boolean) input.get("BER Length Codec");
		boolean gp211berLengthCoding = berLengthCodec != null && berLengthCodec;

		InstallData data = new InstallData(gp211berLengthCoding);
		data.addParameter((Bytes) input.get("Package AID"), !_nativeInstall);
		data.addParameter((Bytes) input.get("Applet Class AID"), true);
		// The alias AIDs value occupies the instance AID slot and is mandatory.
		data.addParameter((Bytes) input.get("Alias AIDs"), true);
		data.addParameter(InstallData.getApplicationPrivileges(input, getGpVersion()), true);
		data.addParameter(InstallData.getInstallParameters(input), true);
		return data;
	}
	// return install for make selectable data, where parameters are filled with the tokenless AID
	protected InstallData getTokenlessInstallForMakeSelectableData(Map<String, Object> input) {
		// Only the instance AID and privileges are filled; missing privileges fall back to the
		// default GpPrivileges encoding.
		InstallData data = new InstallData();
		data.addParameter(null, false); // Package AID
		data.addParameter(null, false); // Applet Class AID
		data.addParameter((Bytes) input.get("Applet Instance AID"), true);
		data.addParameter(InstallData.getApplicationPrivileges(input, getGpVersion()), true);
		data.addParameter(null, false); // Install parameters field
		return data;
	}

	// return install for personalisation data, where parameters are filled with the tokenless AID
	protected InstallData getTokenlessInstallForPersonalizationData(Map<String, Object> input) {
		// Only the instance AID is sent; every other slot is an empty 00 parameter.
		InstallData data = new InstallData();
		data.addParameter(null, false); // Package AID
		data.addParameter(null, false); // Applet Class AID
		data.addParameter((Bytes) input.get("Applet Instance AID"), true);
		data.addParameter(null, false); // Privileges
		data.addParameter(null, false); // Install parameters field
		return data;
	}

	// return install for registry update data, where parameters are filled with the tokenless AID
	protected InstallData getTokenlessInstallForRegistryUpdateData(Map<String, Object> input) {
		
		Boolean berLengthCodec = (Boolean) input.get("BER Length Codec");
		boolean gp211berLengthCoding = berLengthCodec != null && berLengthCodec;
	
		// Every slot here is optional, so missing AIDs, privileges or registry parameters each
		// become an empty 00 parameter instead of throwing.
		InstallData data = new InstallData(gp211berLengthCoding);
		data.addParameter((Bytes) input.get("Security Domain AID"), false);  // Security Domain AID
		data.addParameter(null, false); // Applet Class AID
		data.addParameter((Bytes) input.get("Applet Instance AID"), false); // Applet instance (AID)
		data.addParameter(InstallData.getApplicationPrivileges(input, getGpVersion(), false), false);
		data.addParameter(InstallData.getRegistryUpdateParameters(input), false);
		return data;
	}

	@Override
	public void updateProperties() {
		// Each flag is read from the GP version properties, defaulting to false.
		final boolean c4length82 = getGpVersion().getProperties().getBooleanProperty("Cmd.Load.C4Length82", false);
		_c4length82 = c4length82;
		
		// GP 2.0.1 mode applies when the configured install version is below 2010000. The default
		// 2010100 is not below it, so the mode stays off unless a lower version is set.
		final boolean gp201 = getGpVersion().getProperties().getIntProperty("Cmd.Install.Version", 2010100) < 2010000;
		_gp201 = gp201;
		
		final boolean gp201TokenCalcLc = getGpVersion().getProperties().getBooleanProperty("Cmd.Install.Gp201.TokenCalc.Lc", false);
		_gp201TokenCalculationLc = gp201TokenCalcLc;

		final boolean gp201TokenCalcGp211 = getGpVersion().getProperties().getBooleanProperty("Cmd.Install.Gp201.TokenCalcGp211", false);
		_gp201TokenCalculationGp211 = gp201TokenCalcGp211;

		final boolean forceLfdbhAlways = getGpVersion().getProperties().getBooleanProperty("Cmd.Install.Load.Lfdbh.Always", false);
		_forceLoadFileDap = forceLfdbhAlways;

		final boolean nativeInstall = getGpVersion().getProperties().getBooleanProperty("Cmd.Install.Install.Native", false);
		_nativeInstall = nativeInstall;
	}

}

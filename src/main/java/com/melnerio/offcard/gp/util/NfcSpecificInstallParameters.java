/*
 * Holds NFC-specific install parameters as a set of optional byte fields and converts them to and
 * from a sequence of TLVs. assign(Bytes) clears every field, parses the input with a parser
 * limited to the seven known tags, and passes each TLV through the private assign(GenericTlv) to
 * the matching setter, so the setters' length checks also apply to parsed data. The value of tag
 * 0x91 is split by its first byte into five protocol-data fields, and toBytes puts that byte back.
 * toBytes emits one TLV per non-null field in a fixed order. Three nested classes decode and build
 * the values of tags 0x80, 0x92 and 0x90.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.tlv.BerTag;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

import java.io.Serializable;

public class NfcSpecificInstallParameters implements IBytesSerializable, Serializable {

	  private static final long serialVersionUID = -8255112887354231371L;
	/**
	 * SD properties tag 0x80 (NFC specific)
	 */
	  public static final ITag SdPropertiesTag = new BerTag("80").setLengthCodec(ByteLengthCodec.getInstance());

	/**
	 * SD memory quota tag 0x81 (NFC specific)
	 */
	  public static final ITag MemoryQuotaTag = new BerTag("81").setLengthCodec(ByteLengthCodec.getInstance());

	/**
	 * Control bits for ADF creation at installation tag 0x83 (NFC specific)
	 */
	  public static final ITag AdfCreationControlTag = new BerTag("83").setLengthCodec(ByteLengthCodec.getInstance());

	/**
	 * Priority of card application relative to ADF with installed SD tag 0x90 (NFC specific)
	 */
	  public static final ITag ApplicationPriorityTag = new BerTag("90").setLengthCodec(ByteLengthCodec.getInstance());

	/**
	 * Protocol or protocol parameter data tag 0x91 (NFC specific)
	 */
	  public static final ITag ProtocolDataTag = new BerTag("91").setLengthCodec(ByteLengthCodec.getInstance());

	/**
	 * Protocol pattern parameter tag 0x92 (NFC specific)
	 */
	  public static final ITag ProtocolPatternTag = new BerTag("92").setLengthCodec(ByteLengthCodec.getInstance());

	/**
	 * Application information tag 0x93 (NFC specific)
	 */
	  public static final ITag ApplicationInformationTag = new BerTag("93").setLengthCodec(ByteLengthCodec.getInstance());

	  /**
	   * Tag set handed to PrototypeGenericTlvParser in assign; each entry has its own branch in
	   * the private assign(GenericTlv), so a tag added here also needs a branch there and in
	   * toBytes.
	   */
	  private static final ITag[] Tags =
	  {
	    SdPropertiesTag,
	    MemoryQuotaTag,
	    AdfCreationControlTag,
	    ApplicationPriorityTag,
	    ProtocolDataTag,
	    ProtocolPatternTag,
	    ApplicationInformationTag
	  };
	  /**
	   * Each field stays null while its TLV is absent, and toBytes skips every null field, so null
	   * means "not sent" rather than "empty value".
	   */
	  private Bytes _sdProperties = null;
	  private Bytes _memoryQuota = null;
	  private Bytes _adfCreationControl = null;
	  private Bytes _applicationPriority = null;
	  /**
	   * The five protocol-data fields are named after the type byte that leads their 0x91 value:
	   * 0x23 card mode A, 0x21 card mode B, 0x22 card mode Bs, 0x13 reader mode A, 0x11 reader
	   * mode B. They store only the bytes after that type byte.
	   */
	  private Bytes _protocolData23 = null;
	  private Bytes _protocolData21 = null;
	  private Bytes _protocolData22 = null;
	  private Bytes _protocolData13 = null;
	  private Bytes _protocolData11 = null;
	  private Bytes _protocolPattern = null;
	  private Bytes _applicationInformation = null;

	/**
	 * Create an instance
	 */
	  public NfcSpecificInstallParameters() {}

	/**
	 * Create an instance
	 */
	  public NfcSpecificInstallParameters(Bytes data) {
	    assign(data);
	  }

	  /**
	   * Replaces the whole state from encoded data. Because fields are set one TLV at a time after
	   * clear, a failure partway through leaves the fields set by the earlier TLVs in place. Any
	   * failure reaches the caller as an IllegalArgumentException.
	   */
	  public void assign(Bytes data) {
	    // Clearing first makes fields whose tag is missing from data end up null instead of
	    // keeping values from an earlier assign or setter call.
	    clear();
	    try {
	      PrototypeGenericTlvParser parser = new PrototypeGenericTlvParser(Tags);
	      GenericTlv[] tlvs = parser.createTlvs(data);
	      for(int i=0;i<tlvs.length;i++)
	        assign(tlvs[i]);
	    } catch(IllegalArgumentException e) {
	      // Rethrown as is, so a setter's own exception keeps its message and stack trace instead
	      // of being rewrapped by the generic catch below.
	      throw e;
	    } catch(Exception e) {
	      // Other parser failures are rewrapped with the same message, so callers only have to
	      // handle one exception type.
	      throw new IllegalArgumentException(e.getMessage());
	    }
	  }

	  /**
	   * Dispatches one parsed TLV to its setter by comparing tags. A tag that appears twice is set
	   * twice, so the later value wins. Two 0x91 TLVs with different type bytes fill two separate
	   * fields.
	   */
	  private void assign(GenericTlv tlv) {
	    Bytes value = tlv.getValue();
	    if (SdPropertiesTag.equals(tlv.getTag()))
	      setSdProperties(value);
	    else if (MemoryQuotaTag.equals(tlv.getTag()))
	      setMemoryQuota(value);
	    else if (AdfCreationControlTag.equals(tlv.getTag()))
	      setAdfCreationControl(value);
	    else if (ApplicationPriorityTag.equals(tlv.getTag()))
	      setApplicationPriority(value);
	    else if (ProtocolDataTag.equals(tlv.getTag())) {
	      // The type byte is required to choose a target field, so a zero-length 0x91 value is
	      // rejected.
	      if (value.isEmpty()) throw new IllegalArgumentException("emtpy protocol pattern");
	      int type = value.get(0);
	      // The remainder after the type byte is stored. For example, the value 23 0A 0B becomes
	      // setProtocolDataCardModeA(0A 0B). Any type byte other than the five listed fails the
	      // whole assign.
	      if (type == 0x23) setProtocolDataCardModeA(value.getMid(1, -1));
	      else if (type == 0x21) setProtocolDataCardModeB(value.getMid(1, -1));
	      else if (type == 0x22) setProtocolDataCardModeBs(value.getMid(1, -1));
	      else if (type == 0x13) setProtocolDataReaderModeA(value.getMid(1, -1));
	      else if (type == 0x11) setProtocolDataReaderModeB(value.getMid(1, -1));
	      else throw new IllegalArgumentException("unknown protocol type");
	    }
	    else if (ProtocolPatternTag.equals(tlv.getTag()))
	      setProtocolPattern(value);
	    else if (ApplicationInformationTag.equals(tlv.getTag()))
	      setApplicationInformation(value);
	    else throw new IllegalArgumentException("unknown data");
	  }

	/**
	 * Clear objects data
	 */
	  public void clear() {
	    _sdProperties = null;
	    _memoryQuota = null;
	    _adfCreationControl = null;
	    _applicationPriority = null;
	    _protocolData23 = null;
	    _protocolData21 = null;
	    _protocolData22 = null;
	    _protocolData13 = null;
	    _protocolData11 = null;
	    _protocolPattern = null;
	    _applicationInformation = null;
	  }

	/**
	 * Get ADF creation control data
	 */
	  public Bytes getAdfCreationControl() {
	    return _adfCreationControl;
	  }

	/**
	 * Get application information data
	 */
	  public Bytes getApplicationInformation() {
	    return _applicationInformation;
	  }

	/**
	 * Get application priority data
	 */
	  public Bytes getApplicationPriority() {
	    return _applicationPriority;
	  }

	/**
	 * Get memory quota data
	 */
	  public Bytes getMemoryQuota() {
	    return _memoryQuota;
	  }

	/**
	 * Get protocol parameter data for card mode A
	 */
	  public Bytes getProtocolDataCardModeA() {
	    return _protocolData23;
	  }

	/**
	 * Get protocol parameter data for card mode B
	 */
	  public Bytes getProtocolDataCardModeB() {
	    return _protocolData21;
	  }

	/**
	 * Get protocol parameter data for card mode Bs
	 */
	  public Bytes getProtocolDataCardModeBs() {
	    return _protocolData22;
	  }

	/**
	 * Get protocol parameter data for reader mode A
	 */
	  public Bytes getProtocolDataReaderModeA() {
	    return _protocolData13;
	  }

	/**
	 * Get protocol parameter data for reader mode B
	 */
	  public Bytes getProtocolDataReaderModeB() {
	    return _protocolData11;
	  }

	/**
	 * Get protocol pattern data
	 */
	  public Bytes getProtocolPattern() {
	    return _protocolPattern;
	  }

	/**
	 * Get SD properties data
	 */
	  public Bytes getSdProperties() {
	    return _sdProperties;
	  }

	/**
	 * Set ADF creation control data
	 */
	  public void setAdfCreationControl(Bytes data) {
	    // Accepts exactly three bytes, and null clears the field. The stored value is a new Bytes
	    // built from data with a read-only restriction set on it.
	    if (data != null) {
	      if (data.getLength() != 3)
	      {
	        throw new IllegalArgumentException("Illegal ADF creation control data");
	      }
	      _adfCreationControl = new Bytes(data).setRestriction(BytesReadOnlyRestriction.getInstance(true));
	    }
	    else _adfCreationControl = null;
	  }

	/**
	 * Set application information data
	 */
	  public void setApplicationInformation(Bytes data) {
	    // No length rule applies here; any non-null value, including an empty one, is kept and
	    // later emitted under tag 0x93.
	    if (data != null) _applicationInformation = new Bytes(data).setRestriction(BytesReadOnlyRestriction.getInstance(true));
	    else _applicationInformation = null;
	  }

	/**
	 * Set application priority data
	 */
	  public void setApplicationPriority(Bytes data) {
	    // Exactly one byte is required, the same size that NfcApplicationPriority accepts, so that
	    // class's toBytes output passes this check.
	    if (data != null) {
	      if (data.getLength() != 1)
	      {
	        throw new IllegalArgumentException("illegal application priority data");
	      }
	      _applicationPriority = new Bytes(data).setRestriction(BytesReadOnlyRestriction.getInstance(true));
	    }
	    else _applicationPriority = null;
	  }

	/**
	 * Set memory quota data
	 */
	  public void setMemoryQuota(Bytes data) {
	    // Normalises the quota to its shortest big-endian form: trimLeft(0x00) drops leading zero
	    // bytes, and more than four significant bytes are rejected. Examples: 00 00 01 00 is
	    // stored as 01 00; 01 02 03 04 05 throws.
	    if (data != null) {
	      Bytes bytes =
	        new Bytes(data)
	        .trimLeft(0x00);
	      if (bytes.getLength() > 4) throw new IllegalArgumentException("Quota out of range");
	      // An all-zero or empty input trims to nothing, so a single 00 is put back. This way a
	      // zero quota is still encoded with one byte instead of an empty value.
	      if (bytes.isEmpty()) bytes.append(0x00);
	      _memoryQuota = bytes.setRestriction(BytesReadOnlyRestriction.getInstance(true));
	    }
	    else _memoryQuota = null;
	  }

	/**
	 * Set protocol parameter data for card mode A
	 */
	  public void setProtocolDataCardModeA(Bytes data) {
	    // Takes the protocol data without its 0x23 type byte; toBytes adds that byte back. The
	    // same applies to the four sibling setters with their own type bytes.
	    if (data != null) _protocolData23 = new Bytes(data).setRestriction(BytesReadOnlyRestriction.getInstance(true));
	    else _protocolData23 = null;
	  }

	/**
	 * Set protocol parameter data for card mode B
	 */
	  public void setProtocolDataCardModeB(Bytes data) {
	    if (data != null) _protocolData21 = new Bytes(data).setRestriction(BytesReadOnlyRestriction.getInstance(true));
	    else _protocolData21 = null;
	  }

	/**
	 * Set protocol parameter data for card mode Bs
	 */
	  public void setProtocolDataCardModeBs(Bytes data) {
	    if (data != null) _protocolData22 = new Bytes(data).setRestriction(BytesReadOnlyRestriction.getInstance(true));
	    else _protocolData22 = null;
	  }

	/**
	 * Set protocol parameter data for reader mode A
	 */
	  public void setProtocolDataReaderModeA(Bytes data) {
	    if (data != null) _protocolData13 = new Bytes(data).setRestriction(BytesReadOnlyRestriction.getInstance(true));
	    else _protocolData13 = null;
	  }

	/**
	 * Set protocol parameter data for reader mode B
	 */
	  public void setProtocolDataReaderModeB(Bytes data) {
	    if (data != null) _protocolData11 = new Bytes(data).setRestriction(BytesReadOnlyRestriction.getInstance(true));
	    else _protocolData11 = null;
	  }

	/**
	 * Set protocol pattern data
	 */
	  public void setProtocolPattern(Bytes data) {
	    // The raw 0x92 value is stored without checking its structure; NfcProtocolPattern can
	    // decode and validate it separately.
	    if (data != null) _protocolPattern = new Bytes(data).setRestriction(BytesReadOnlyRestriction.getInstance(true));
	    else _protocolPattern = null;
	  }

	/**
	 * Set SD properties data
	 */
	  public void setSdProperties(Bytes data) {
	    // Exactly one byte is required, matching the single-byte encoding built by
	    // NfcSdProperties.
	    if (data != null) {
	      if (data.getLength() != 1)
	      {
	        throw new IllegalArgumentException("Illegal SD properties encoding");
	      }
	      _sdProperties = new Bytes(data).setRestriction(BytesReadOnlyRestriction.getInstance(true));
	    }
	    else _sdProperties = null;
	  }

	  /**
	   * Fields are written in a fixed order (0x80, 0x81, 0x83, 0x90, the five 0x91 variants, 0x92,
	   * 0x93), whatever order they had in the input, so assign followed by toBytes can reorder
	   * TLVs. With no fields set, the result is an empty Bytes.
	   */
	  public Bytes toBytes() {
	    Bytes bytes = new Bytes();

	    if (_sdProperties != null) {
	      GenericTlv tlv = new GenericTlv(SdPropertiesTag, _sdProperties);
	      bytes.append(tlv.toBytes());
	    }
	    if (_memoryQuota != null) {
		      GenericTlv tlv = new GenericTlv(MemoryQuotaTag, _memoryQuota);
		      bytes.append(tlv.toBytes());
	    }
	    if (_adfCreationControl != null) {
		      GenericTlv tlv = new GenericTlv(AdfCreationControlTag, _adfCreationControl);
		      bytes.append(tlv.toBytes());
	    }
	    if (_applicationPriority != null) {
		      GenericTlv tlv = new GenericTlv(ApplicationPriorityTag, _applicationPriority);
		      bytes.append(tlv.toBytes());
	    }
	    if (_protocolData23 != null) {
		      // The type byte is put back in front of the stored data, reversing the split made in
		      // assign. For example, a stored 0A 0B is emitted as tag 0x91 with the value 23 0A
		      // 0B.
		      GenericTlv tlv = new GenericTlv(ProtocolDataTag, new Bytes("23").append(_protocolData23));
		      bytes.append(tlv.toBytes());
	    }
	    if (_protocolData21 != null) {
		      GenericTlv tlv = new GenericTlv(ProtocolDataTag, new Bytes("21").append(_protocolData21));
		      bytes.append(tlv.toBytes());
	    }
	    if (_protocolData22 != null) {
		      GenericTlv tlv = new GenericTlv(ProtocolDataTag, new Bytes("22").append(_protocolData22));
		      bytes.append(tlv.toBytes());
	    }
	    if (_protocolData13 != null) {
		      GenericTlv tlv = new GenericTlv(ProtocolDataTag, new Bytes("13").append(_protocolData13));
		      bytes.append(tlv.toBytes());
	    }
	    if (_protocolData11 != null) {
		      GenericTlv tlv = new GenericTlv(ProtocolDataTag, new Bytes("11").append(_protocolData11));
		      bytes.append(tlv.toBytes());
	    }
	    if (_protocolPattern != null) {
		      GenericTlv tlv = new GenericTlv(ProtocolPatternTag, _protocolPattern);
		      bytes.append(tlv.toBytes());
	    }
	    if (_applicationInformation != null) {
		      GenericTlv tlv = new GenericTlv(ApplicationInformationTag, _applicationInformation);
		      bytes.append(tlv.toBytes());
	    }
	    return bytes;
	  }

	/**
	 * Provide a string containing all relevant tag parameter information
	 */
	  public String toString() {
	    // The text is a fixed header line followed by the Bytes text form of the full toBytes
	    // encoding; it does not decode the individual fields.
	    StringBuffer sb = new StringBuffer("NFC specific parameters:\r\n");
	    sb.append(toBytes().toString());
	    return sb.toString();
	  }

	/**
	 * SD properties management class
	 */
	  public static class NfcSdProperties implements IBytesSerializable {
	    /**
	     * A single byte whose bits 0, 2, 3 and 4 carry the flags. Each probe and setter pair below
	     * reads and writes the same bit index.
	     */
	    private Bytes _encoding;

	/**
	 * Create an instance
	 */
	    public NfcSdProperties() {
	      _encoding = new Bytes(1);
	    }

	/**
	 * Create an instance
	 */
	    public NfcSdProperties(Bytes data) {
	      // Rejects any length other than one byte, the same rule setSdProperties applies to tag
	      // 0x80 values.
	      if (data.getLength() != 1)
	      {
	        throw new IllegalArgumentException("Illegal SD properties encoding");
	      }
	      _encoding = new Bytes(data);
	    }

	/**
	 * Probe confidential loading required property
	 */
	    public boolean isConfidentialLoadingRequired() {
	      // Each probe reads its own bit (2, 0, 4 or 3) of the single encoding byte through getBit
	      // with the same false flag that the setters pass to setBit.
	      return _encoding.getBit(2, false);
	    }

	/**
	 * Probe cumulative delete property
	 */
	    public boolean isCumulativeContentDeletionEnabled() {
	      return _encoding.getBit(0, false);
	    }

	/**
	 * Probe external access by OTA property
	 */
	    public boolean isExternalAccessOnlyByOta() {
	      return _encoding.getBit(4, false);
	    }

	/**
	 * Probe use of OTA keys forbidden property
	 */
	    public boolean isUseOfOtaKeysForbidden() {
	      return _encoding.getBit(3, false);
	    }

	/**
	 * Set confidential loading required property
	 */
	    public void setConfidentialLoading(boolean state) {
	      _encoding.setBit(2, false, state);
	    }

	/**
	 * Set cumulative delete property
	 */
	    public void setCumulativeContentDeletion(boolean state) {
	      _encoding.setBit(0, false, state);
	    }

	/**
	 * Set external access by OTA property
	 */
	    public void setExternalAccess(boolean state) {
	      _encoding.setBit(4, false, state);
	    }

	/**
	 * Set use of OTA keys forbidden property
	 */
	    public void setUseOfOtaKeys(boolean state) {
	      _encoding.setBit(3, false, state);
	    }

	/**
	 * @see IBytesSerializable
	 */
	    public Bytes toBytes() {
	      // Returns a clone of the encoding rather than the field itself.
	      return (Bytes)_encoding.clone();
	    }
	  }

	/**
	 * Protocol pattern management class
	 */
	  public static class NfcProtocolPattern implements IBytesSerializable {
	    private static final int NO_RECOGNITION = 0x00;
	    private static final int STRING_RECOGNITION = 0x01;
	    private static final int BITMAP_RECOGNITION = 0x02;
	    /**
	     * Algorithm byte (0x00 none, 0x01 string, 0x02 bitmap). It decides which of the fields
	     * below toBytes writes. Switching the type does not reset the other fields.
	     */
	    private int _type;
	    private int _stringOffset;
	    private Bytes _stringPattern = new Bytes();
	    private Bytes _bitmapData = new Bytes();
	    private Bytes _bitmapMask = new Bytes();

	/**
	 * Create an instance
	 */
	    public NfcProtocolPattern() {
	      _type = NO_RECOGNITION;
	    }

	/**
	 * Create an instance
	 */
	    public NfcProtocolPattern(Bytes data) {
	      // Decodes a 0x92 value whose first byte selects the algorithm. An empty value is
	      // rejected because there is no algorithm byte to read.
	      if (data.getLength() == 0) throw new IllegalArgumentException("Illegal protocol pattern encoding");
	      _type = data.get(0);
	      switch(_type) {
	        case NO_RECOGNITION:
	          // The "no recognition" form is the algorithm byte alone; any trailing byte is
	          // rejected.
	          if (data.getLength() != 1) throw new IllegalArgumentException("Illegal protocol pattern encoding");
				break;
	        case STRING_RECOGNITION:
	            try {
	            // The two bytes after the algorithm byte give the offset, and everything after
	            // them is the pattern. For example, 01 00 05 41 42 gives an offset read from 00 05
	            // and the pattern 41 42. Input too short for these reads is reported as an
	            // IllegalArgumentException.
	            _stringOffset = data.getInt(1, 2);
	            _stringPattern.assign(data.getMid(3, -1));
	            }
	            catch(Exception e) {
	              throw new IllegalArgumentException("Illegal string protocol pattern parameter");
	            }
				break;
	        case BITMAP_RECOGNITION:
	            // After the algorithm byte, the data and mask must have equal length, so the total
	            // length must be odd. An even total is rejected.
	            if ((data.getLength() & 1) == 0) throw new IllegalArgumentException("Illegal bitmap protocol pattern parameter");
	            try {
	            // The half-length l splits the remaining bytes. For example, a total of 7 gives l
	            // = 3, so the data is bytes 1–3 and the mask is bytes 4–6. A total of 1 gives l =
	            // 0, so both are empty.
	            int l = (data.getLength() - 1) / 2;
	            _bitmapData.assign(data.getMid(1, l));
	            _bitmapMask.assign(data.getMid(1 + l, l));
	            }
	            catch(Exception e) {
	              throw new IllegalArgumentException("Illegal string protocol pattern parameter");
	            }
				break;
	        default:
	          // Any algorithm byte other than the three constants is rejected at decode time.
	          throw new IllegalArgumentException("Illegal protocol pattern algorithm");
	      }
	    }

	/**
	 * Get bitmap data
	 */
	    public Bytes getBitmapData() {
	      return _bitmapData;
	    }

	/**
	 * Get bitmap mask
	 */
	    public Bytes getBitmapMask() {
	      return _bitmapMask;
	    }

	/**
	 * Get string offset
	 */
	    public int getStringOffset() {
	      return _stringOffset;
	    }

	/**
	 * Get string pattern
	 */
	    public Bytes getStringPattern() {
	      return _stringPattern;
	    }

	/**
	 * Probe bitmap recognition method
	 */
	    public boolean isBitmapRecognition() {
	      return _type == BITMAP_RECOGNITION;
	    }

	/**
	 * Probe no recognition method
	 */
	    public boolean isNoRecognition() {
	      return _type == NO_RECOGNITION;
	    }

	/**
	 * Probe string recognition method
	 */
	    public boolean isStringRecognition() {
	      return _type == STRING_RECOGNITION;
	    }

	/**
	 * Set bitmap data
	 */
	    public void setBitmapData(Bytes data) {
	      // Replaces the contents of the existing _bitmapData object through assign instead of
	      // swapping in the caller's object. The getters return these same internal objects.
	      _bitmapData.assign(data);
	    }

	/**
	 * Set bitmap mask
	 */
	    public void setBitmapMask(Bytes data) {
	      _bitmapMask.assign(data);
	    }

	/**
	 * Set bitmap recognition method
	 */
	    public void setBitmapRecognition() {
	      _type = BITMAP_RECOGNITION;
	    }

	/**
	 * Set no recognition method
	 */
	    public void setNoRecognition() {
	      _type = NO_RECOGNITION;
	    }

	/**
	 * Set string offset
	 */
	    public void setStringOffset(int offset) {
	      _stringOffset = offset;
	    }

	/**
	 * Set string pattern
	 */
	    public void setStringPattern(Bytes data) {
	      _stringPattern.assign(data);
	    }

	/**
	 * Set string recognition method
	 */
	    public void setStringRecognition() {
	      _type = STRING_RECOGNITION;
	    }

	/**
	 * @see IBytesSerializable
	 */
	    public Bytes toBytes() {
	      // The encoding always starts with the algorithm byte, and only the fields of the current
	      // type follow.
	      Bytes bytes = new Bytes(1).set(0, _type);

	      switch(_type) {
	        case NO_RECOGNITION:
				break;
	        case STRING_RECOGNITION:
	          // Grows the buffer to three bytes so that setLong can write the offset as two bytes
	          // at index 1, before the pattern is appended.
	          bytes.setLength(3);
	          bytes.setLong(1, _stringOffset, 2);
	          bytes.append(_stringPattern);
				break;
	        case BITMAP_RECOGNITION:
	          // Mirrors the odd-length rule used when decoding: data and mask must be the same
	          // length for the constructor to split the result back correctly.
	          if (_bitmapData.getLength() != _bitmapMask.getLength()) throw new InvalidDataException("Incompatible bitmap protocol pattern parameter lengths");
	          bytes.append(_bitmapData);
	          bytes.append(_bitmapMask);
				break;
	        default:
	          throw new InvalidDataException("Illegal protocol pattern algorithm");
	      }
	      return bytes;
	    }
	  }

	/**
	 * Priority management class
	 */
	  public static class NfcApplicationPriority implements IBytesSerializable {
	    private static final int PRIORITY_UNCHANGED = 0x00;
	    private static final int NO_PRIORITY_REQUIRED = 0x01;
	    private static final int PRIORITY_REQUIRED = 0x02;
	    /**
	     * One byte compared as a whole against 0x00, 0x01 and 0x02. Any other value makes all
	     * three probes return false.
	     */
	    private Bytes _encoding;

	/**
	 * Create an instance
	 */
	    public NfcApplicationPriority() {
	      _encoding = new Bytes(1);
	    }

	/**
	 * Create an instance
	 */
	    public NfcApplicationPriority(Bytes data) {
	      // Exactly one byte is required, the same rule setApplicationPriority enforces for tag
	      // 0x90.
	      if (data.getLength() != 1)
	      {
	        throw new IllegalArgumentException("Illegal application priority encoding");
	      }
	      _encoding = new Bytes(data);
	    }

	/**
	 * Probe priority not required setting
	 */
	    public boolean isPriorityNotRequired() {
	      return _encoding.get(0) == NO_PRIORITY_REQUIRED;
	    }

	/**
	 * Probe priority required setting
	 */
	    public boolean isPriorityRequired() {
	      return _encoding.get(0) == PRIORITY_REQUIRED;
	    }

	/**
	 * Probe priority unchanged setting
	 */
	    public boolean isPriorityUnchanged() {
	      return _encoding.get(0) == PRIORITY_UNCHANGED;
	    }

	/**
	 * Set priority not required
	 */
	    public void setPriorityNotRequired() {
	      // Overwrites the whole byte, so the three set methods are mutually exclusive. The last
	      // one called determines which probe returns true.
	      _encoding.set(0, NO_PRIORITY_REQUIRED);
	    }

	/**
	 * Set priority required
	 */
	    public void setPriorityRequired() {
	      _encoding.set(0, PRIORITY_REQUIRED);
	    }

	/**
	 * Set priority unchanged
	 */
	    public void setPriorityUnchanged() {
	      _encoding.set(0, PRIORITY_UNCHANGED);
	    }

	/**
	 * @see IBytesSerializable
	 */
	    public Bytes toBytes() {
	      return (Bytes)_encoding.clone();
	    }
	  }
	}

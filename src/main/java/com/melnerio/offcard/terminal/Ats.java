package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;

import org.w3c.dom.Element;

/**
 * Class to hold the ATS for ISO T=CL
 * <p>
 * The Answer To Select (ATS) is a data block sent by a PICC compliant to ISO 14443-4 as response to a PCD
 * "Request for ATS"
 * </p>
 * <p>
 * As described in table 1 of ISO 14443-4, each ATS comprises of a length byte TL and at least one format code byte
 * T0.
 * </p>
 * <p>
 * The format code byte T0 determines the possible existence and meaning of the optional bytes TA1, TB1 and TC1 as
 * well as the existence of the historical bytes.
 * </p>
 * <p>
 * If available, historical bytes can be gathered from method {@link #getHistoricalBytes()}.
 * </p>
 *
 */
public class Ats implements IResetInfo {
	/** Methods existing only for XML serialization. */
	public static interface Xml {
		/** The XML element name of this class */
		public static final XmlElementName ElementName = new XmlElementName("Ats");

		/** The XML name of the value attribute */
		public static final String ValueAttributeName = "Value";

		/** The XML name of the name attribute */
		public static final String NameAttributeName = "Name";

		/** XML element of the ATS status groups. */
		public static final String GroupElementName = "ResetInfoGroup";

		/** XML element of the ATS status. */
		public static final String ElementElementName = "ResetInfoElement";
	}

	/** The CARRIER_FREQUENCY. */
	private static final int _fc = 13560000;

	/** array of the allowed FSC values for decoding FSCI */
	private static final int[] _fscTable = {16, 24, 32, 40, 48, 64, 96, 128, 256};

	/** The ATS as Bytes */
	private Bytes _ats = null;

	/** Flag if different divisors (data rates) for send and receive directions are supported */
	private int _dsr = 0;

	/** Maximum possible frame size */
	private int _fsc = 32;

	/** decoded FWI value, of which the FWT is calculated */
	private int _fwi = 4;

	/** the HistoricalBytes if available */
	private HistoricalBytes _historicalBytes = null;

	/** flag if CID according to ISO7816-4 is supported, default = supported */
	private boolean _isCidSupported = true;

	/** flag if NAD according to ISO7816-3 is supported, default = not supported */
	private boolean _isNadSupported = false;

	/** flag if the stored ATS is valid */
	private boolean _isValid = false;

	/** decoded SFGI value, of which the SFGT is calculated */
	private int _sfgi = 0;

	/** the format code byte T0 of ATS */
	private int _t0 = -1;

	/** the interface byte TA1 */
	private int _ta1 = -1;

	/** the interface byte TB1 */
	private int _tb1 = -1;

	/** the interface byte TC1 */
	private int _tc1 = -1;

	/** The name of the <code>Ats</code>. */
	private String _name = "";

	/**
	 * Creates an <code>Ats</code> with the given ATS.
	 *
	 * @param ats The entire ATS, including length.
	 */
	public Ats(Bytes ats) {
		super();
		// The read-only restriction is set on the clone, not on the argument. It keeps _ats
		// matching the fields that parse() derives from it.
		_ats = ((Bytes) ats.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		parse();
	}

	/**
	 * Creates an <code>Ats</code> from the given XML element.
	 *
	 * @param element The XML element.
	 */
	public Ats(Element element) {
		super();
		_ats = new Bytes(element.getAttribute(Xml.ValueAttributeName))
				.setRestriction(BytesReadOnlyRestriction.getInstance(true));
		// A missing Name attribute yields an empty string, which saveXml then leaves out again, so
		// names round-trip.
		_name = element.getAttribute(Xml.NameAttributeName);
		parse();
	}

	/**
	 * Creates an <code>Ats</code> with the given ATS.
	 *
	 * @param atsHex The entire ATS, including length.
	 */
	public Ats(String atsHex) {
		super();
		_ats = new Bytes(atsHex).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		parse();
	}

	/**
	 * This method first analyzes the format code byte T0 and then calculates according to this the
	 * fields FSC, different divisors, FWI and SFGI
	 */
	private void parse() {
		// Layout: TL, T0, then TA1, TB1 and TC1 only if their T0 bits are set, then historical
		// bytes up to TL, then an optional two-byte CRC.
		int i = 0;
		try {
			// TL counts itself but not the CRC. Example: TL=5 with T0=0x70 consumes TL, T0, TA1,
			// TB1 and TC1, leaving no historical bytes.
			final int atsLength = _ats.get(i++);
			// With TL of 1 there is no T0, and every decoded field keeps its default.
			if (atsLength > 1) {
				_t0 = _ats.get(i++);
				final int fsci = _t0 & 0x0F;
				// FSCI 0..8 index the table and 9..15 are treated as 256. Example: T0=0x78 gives
				// FSCI 8, so FSC is 256.
				_fsc = fsci < 9 ? _fscTable[fsci] : 256;
				if ((_t0 & 0x10) == 0x10) {
					_ta1 = _ats.get(i++);
					// When reserved bit 0x08 of TA1 is set, _dsr stays 0.
					if ((_ta1 & 0x08) == 0) {
						_dsr = _ta1;
					} // else -> // reserved -> nothing to do
				}
				if ((_t0 & 0x20) == 0x20) {
					_tb1 = _ats.get(i++);
					// FWI is the upper nibble of TB1. The value 15 is not used as a real FWI and
					// falls back to the default 4.
					_fwi = (_tb1 >> 4) & 0x0F;
					if (_fwi == 15) {
						_fwi = 4;
					}
					// SFGI is the lower nibble of TB1. The value 15 becomes 0, meaning no start-up
					// guard time.
					_sfgi = _tb1 & 0x0F;
					if (_sfgi == 15) {
						_sfgi = 0;
					}
				}
				if ((_t0 & 0x40) == 0x40) {
					_tc1 = _ats.get(i++);
					// In TC1, bit 0x02 flags CID support and bit 0x01 flags NAD support.
					_isCidSupported = (_tc1 & 0x02) == 0x02;
					_isNadSupported = (_tc1 & 0x01) == 0x01;
				}
				// Whatever TL still covers after the interface bytes is historical bytes.
				final int numHistoryBytes = atsLength - i;
				if (numHistoryBytes > 0) {
					_historicalBytes = new HistoricalBytes(_ats.getMid(i, numHistoryBytes));
					i += numHistoryBytes;
				}
			}
			// Exactly two trailing bytes are taken as the CRC. Any other surplus, or a shortfall,
			// leaves _isValid false. A bad CRC, a short buffer or a HistoricalBytes failure throws
			// and is swallowed by the catch.
			if (i == _ats.getLength() - 2) {
				verifyCrc();
				i += 2;
			}
			if (i == _ats.getLength()) {
				_isValid = true;
			}
		} catch (Exception x) {
			// nothing to do
		}
		// On failure every decoded field returns to its default, so no partially parsed value
		// survives. The decoded getters throw anyway, but the raw bytes stay available.
		if (!_isValid) {
			_t0 = -1;
			_ta1 = -1;
			_tb1 = -1;
			_tc1 = -1;
			_historicalBytes = null;
			_fsc = 32;
			_dsr = 0;
			_fwi = 4;
			_sfgi = 0;
			_isCidSupported = true;
			_isNadSupported = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bytes toBytes() {
		return _ats;
	}

	@Override
	public String toString() {
		final StringBuffer retval = new StringBuffer();
		if (_isValid) {
			// Separator of 79 dashes followed by CRLF, reused between sections.
			final StringBuffer sb = Util.fill(new StringBuffer(), '-', 79).append("\r\n");
			retval.append("Answer to select (ATS) according to ISO 14443-4:\r\n");
			retval.append(sb);
			retval.append(_ats.toString()).append("\r\n");
			if (_t0 >= 0) {
				retval.append(sb);
				retval.append("Interface bytes:\r\n");
				retval.append(sb);
				HistoricalBytes.appendLines(retval, _ats.getLeft(1), "TL : ATS length", Integer.toString(_ats.get(0)));
				HistoricalBytes.appendLines(retval, new Bytes(1).assign(_t0), "T0 : FSC", Integer.toString(getFsc()));
			}
			if (_ta1 >= 0) {
				HistoricalBytes.appendLines(retval, new Bytes(1).assign(_ta1), "TA1: different divisors/direction",
						differentDivisorsSupported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(retval, true, "   : DR=8", isDr8Supported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(retval, true, "   : DR=4", isDr4Supported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(retval, true, "   : DR=2", isDr2Supported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(retval, true, "   : DS=8", isDs8Supported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(retval, true, "   : DS=4", isDs4Supported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(retval, true, "   : DS=2", isDs2Supported() ? "supported" : "not supported");
			}
			if (_tb1 >= 0) {
				HistoricalBytes.appendLines(retval, new Bytes(1).assign(_tb1), "TB1: FWT", Long.toString(getFwt())
						+ " nano seconds");
				HistoricalBytes.appendLine(retval, true, "   : SFGT", Long.toString(getSfgt()) + " nano seconds");
			}
			if (_tc1 >= 0) {
				HistoricalBytes.appendLines(retval, new Bytes(1).assign(_tc1), "TC1: CID",
						isCidSupported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(retval, true, "   : NAD", isNadSupported() ? "supported" : "not supported");
			}
			// Only the fields whose interface byte was absent are listed under defaults. _t0 is
			// below zero here only when TL was 1.
			if (_ta1 < 0 || _tb1 < 0 || _tc1 < 0) {
				retval.append(sb);
				retval.append("Default values:\r\n");
				retval.append(sb);
				if (_t0 < 0) {
					HistoricalBytes.appendLine(retval, false, "FSC", Integer.toString(getFsc()));
				}
				if (_ta1 < 0) {
					HistoricalBytes.appendLine(retval, false, "different divisors/direction",
							differentDivisorsSupported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(retval, false, "DR=8", isDr8Supported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(retval, false, "DR=4", isDr4Supported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(retval, false, "DR=2", isDr2Supported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(retval, false, "DS=8", isDs8Supported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(retval, false, "DS=4", isDs4Supported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(retval, false, "DS=2", isDs2Supported() ? "supported" : "not supported");
				}
				if (_tb1 < 0) {
					HistoricalBytes.appendLine(retval, false, "FWT", Long.toString(getFwt()) + " nano seconds");
					HistoricalBytes.appendLine(retval, false, "SFGT", Long.toString(getSfgt()) + " nano seconds");
				}
				if (_tc1 < 0) {
					HistoricalBytes.appendLine(retval, false, "CID", isCidSupported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(retval, false, "NAD", isNadSupported() ? "supported" : "not supported");
				}
			}
			if (_historicalBytes != null) {
				retval.append(sb);
				retval.append(_historicalBytes.toString());
			}
		} else {
			retval.append(_ats.toString());
		}
		return retval.toString();
	}

	/**
	 * Verify the CRC of the ATS
	 */
	private void verifyCrc() {
		// CRC_A per ISO 14443-3, starting from 0x6363 and computed over the TL bytes at indices
		// 0..TL-1. The CRC must directly follow them.
		final int preset = 0x6363;
		int wcrc = preset;
		int i = 0;
		final int numBytesToCheckSum = _ats.get(0);

		while (i < _ats.get(0)) {
			// Precedence matters here: & binds before ^ and shifts bind before ^. This line is
			// byte ^ (wcrc & 0xff), and the next one is tc ^ ((tc << 4) & 0xff).
			int tc = _ats.get(i++) ^ wcrc & 0xff;
			tc = tc ^ tc << 4 & 0xff;
			// Every term stays within 16 bits, so wcrc never exceeds 0xFFFF and wcrc >> 8 is the
			// high byte.
			wcrc = wcrc >> 8 ^ tc << 8 ^ tc << 3 ^ tc >> 4;
		}
		// The low CRC byte comes first, then the high byte.
		if (_ats.get(numBytesToCheckSum) != (wcrc & 0xff)) {
			throw new InvalidDataException("invalid CRC");
		}
		if (_ats.get(numBytesToCheckSum + 1) != wcrc >> 8) {
			throw new InvalidDataException("invalid CRC");
		}
	}

	/**
	 * This method assert if the ATS value was decoded successfully
	 *
	 * @throws InvalidDataException to indicate that the ATS is invalid.
	 */
	private void assertValid() {
		// Guards every decoded getter; only isValid, getName and toBytes work on an invalid ATS.
		if (!_isValid) {
			throw new InvalidDataException("ATS is not valid");
		}
	}

	/**
	 * method to query support of different divisors (data rates) for send and receive
	 * directions
	 *
	 * @return <code>true</code> if different divisors are supported
	 */
	public boolean differentDivisorsSupported() {
		assertValid();
		// Bit 0x80 clear means different divisors are supported. Without TA1, _dsr is 0, so
		// support is reported.
		return (_dsr & 0x80) == 0;
	}

	/**
	 * query method to get the maximum frame size for the ATS
	 *
	 * @return the maximum frame size for the ATS
	 */
	public int getFsc() {
		assertValid();
		return _fsc;
	}

	/**
	 * query method to get the frame waiting time FWT for the ATS in nanoseconds
	 *
	 * @return the frame waiting time FWT for the ATS in nanoseconds
	 */
	public long getFwt() {
		assertValid();
		// FWT = 256 * 16 / fc * 2^FWI in nanoseconds. Example: FWI=4 gives 4096 / 13.56 MHz * 16,
		// about 4,833,038 ns. FWI is at most 14, so this fits easily in a long.
		return (long) (256.0 * 16 / _fc * (1 << _fwi) * 1000000000.0);
	}

	/**
	 * query method to get the HistoricalBytes contained in the ATS (null value if does not exist)
	 *
	 * @return <code>HistoricalBytes</code> object contained in the ATS (null value if does not exist)
	 */
	public HistoricalBytes getHistoricalBytes() {
		assertValid();
		return _historicalBytes;
	}

	/**
	 * query method to get the start-up frame guard time in nanoseconds
	 *
	 * @return the start-up frame guard time in nanoseconds
	 */
	public long getSfgt() {
		assertValid();
		if (_sfgi > 0) {
			// Same formula with SFGI. SFGI 0, including a replaced 15, means no guard time and
			// yields 0.
			return (long) (256.0 * 16 / _fc * (1 << _sfgi) * 1000000000.0);
		}
		return 0L;
	}

	/**
	 * query method for supporting the logical CID according to ISO 7816-4
	 *
	 * @return <code>true</code> if CID is supported
	 */
	public boolean isCidSupported() {
		assertValid();
		return _isCidSupported;
	}

	/**
	 * method to query support of different divisors (data rates) for send
	 * direction
	 *
	 * @return <code>true</code> if DR=2 is supported
	 */
	public boolean isDr2Supported() {
		assertValid();
		// _dsr bits 0x01, 0x02 and 0x04 flag DR=2, 4 and 8.
		return (_dsr & 0x01) == 0x01;
	}

	/**
	 * method to query support of different divisors (data rates) for send
	 * direction
	 *
	 * @return <code>true</code> if DR=4 is supported
	 */
	public boolean isDr4Supported() {
		assertValid();
		return (_dsr & 0x02) == 0x02;
	}

	/**
	 * method to query support of different divisors (data rates) for send
	 * direction
	 *
	 * @return <code>true</code> if DR=8 is supported
	 */
	public boolean isDr8Supported() {
		assertValid();
		return (_dsr & 0x04) == 0x04;
	}

	/**
	 * method to query support of different divisors (data rates) for receive
	 * direction
	 *
	 * @return <code>true</code> if DS=2 is supported
	 */
	public boolean isDs2Supported() {
		assertValid();
		// _dsr bits 0x10, 0x20 and 0x40 flag DS=2, 4 and 8.
		return (_dsr & 0x10) == 0x10;
	}

	/**
	 * method to query support of different divisors (data rates) for receive
	 * direction
	 *
	 * @return <code>true</code> if DS=4 is supported
	 */
	public boolean isDs4Supported() {
		assertValid();
		return (_dsr & 0x20) == 0x20;
	}

	/**
	 * method to query support of different divisors (data rates) for receive
	 * direction
	 *
	 * @return <code>true</code> if DS=8 is supported
	 */
	public boolean isDs8Supported() {
		assertValid();
		return (_dsr & 0x40) == 0x40;
	}

	/**
	 * query method for supporting the logical NAD according to ISO 7816-3
	 *
	 * @return <code>true</code> if NAD is supported
	 */
	public boolean isNadSupported() {
		assertValid();
		return _isNadSupported;
	}

	/**
	 * Returns <code>true</code> if this <code>Ats</code> is valid. If this <code>Ats</code> is not
	 * valid, this <code>Ats</code> can still be used, but its decoded values cannot be queried.
	 *
	 * @return <code>true</code> if this <code>Ats</code> is valid
	 */
	public boolean isValid() {
		return _isValid;
	}

	/**
	 * Returns the name of this <code>Ats</code>.
	 *
	 * @return The name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Sets the name of this <code>IResetInfo</code>.
	 *
	 * @param name The new name.
	 */
	public void setName(String name) {
		_name = Util.assign(name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadXml(Element xmlRootNode) throws XmlLoadException {
		// The ATS is fixed at construction; use the Ats(Element) constructor to read XML instead.
		throw new XmlLoadException("load not supported by unmodifiable ATS class", null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element saveXml(Element xmlParentNode) {
		return saveXml(xmlParentNode, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element saveXml(Element xmlParentNode, String localElementName) {
		return saveXml(xmlParentNode, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), localElementName);
	}

	/**
	 * Save the <code>Ats</code> using the given namespace and prefix with the given element name.
	 *
	 * @param xmlParentNode The parent node to which the element is appended.
	 * @param namespaceUri The namespace URI.
	 * @param namespacePrefix The namespace prefix.
	 * @param localElementName The local element name.
	 * @return The appended element.
	 */
	@Override
	public Element saveXml(Element xmlParentNode, String namespaceUri, String namespacePrefix, String localElementName) {
		Element element = Util.Dom.createElementNs(xmlParentNode, namespaceUri, namespacePrefix, localElementName,
				Xml.ElementName);
		element.setAttribute(Xml.ValueAttributeName, _ats.toString());
		// The name is only written when non-empty, matching the empty default read back by
		// Ats(Element).
		if (_name.length() > 0) {
			element.setAttribute(Xml.NameAttributeName, _name);
		}
		xmlParentNode.appendChild(element);
		// The raw Value is always written so Ats(Element) can rebuild it. Decoded groups are only
		// written for a valid ATS, since their getters would otherwise throw.
		if (_isValid) {
			Element elementG = Util.Dom.createElementNs(element, Xml.GroupElementName);
			elementG.setAttribute(Xml.NameAttributeName, "Interface Characters");
			element.appendChild(elementG);
			if (_t0 >= 0) {
				Element elementE = saveElement(elementG, "TL", _ats.getLeft(1).toString());
				saveElement(elementE, "ATS length", Integer.toString(_ats.get(0)));
				elementE = saveElement(elementG, "T0", Util.byteToHexString(_t0));
				saveElement(elementE, "FSC", Integer.toString(getFsc()));
			}
			if (_ta1 >= 0) {
				Element elementE = saveElement(elementG, "TA1", Util.byteToHexString(_ta1));
				saveElement(elementE, "Different divisors/direction",
						differentDivisorsSupported() ? "supported" : "not supported");
				saveElement(elementE, "DR=8", isDr8Supported() ? "supported" : "not supported");
				saveElement(elementE, "DR=4", isDr4Supported() ? "supported" : "not supported");
				saveElement(elementE, "DR=2", isDr2Supported() ? "supported" : "not supported");
				saveElement(elementE, "DS=8", isDs8Supported() ? "supported" : "not supported");
				saveElement(elementE, "DS=4", isDs4Supported() ? "supported" : "not supported");
				saveElement(elementE, "DS=2", isDs2Supported() ? "supported" : "not supported");
			}
			if (_tb1 >= 0) {
				Element elementE = saveElement(elementG, "TB1", Util.byteToHexString(_tb1));
				saveElement(elementE, "FWT", Long.toString(getFwt()) + " nano seconds");
				saveElement(elementE, "SFGT", Long.toString(getSfgt()) + " nano seconds");
			}
			if (_tc1 >= 0) {
				Element elementE = saveElement(elementG, "TC1", Util.byteToHexString(_tc1));
				saveElement(elementE, "CID", isCidSupported() ? "supported" : "not supported");
				saveElement(elementE, "NAD", isNadSupported() ? "supported" : "not supported");
			}
			if (_ta1 < 0 || _tb1 < 0 || _tc1 < 0) {
				elementG = Util.Dom.createElementNs(element, Xml.GroupElementName);
				elementG.setAttribute(Xml.NameAttributeName, "Default Values");
				element.appendChild(elementG);
				if (_t0 < 0) {
					saveElement(elementG, "FSC", Integer.toString(getFsc()));
				}
				if (_ta1 < 0) {
					saveElement(elementG, "Different divisors/direction",
							differentDivisorsSupported() ? "supported" : "not supported");
					saveElement(elementG, "DR=8", isDr8Supported() ? "supported" : "not supported");
					saveElement(elementG, "DR=4", isDr4Supported() ? "supported" : "not supported");
					saveElement(elementG, "DR=2", isDr2Supported() ? "supported" : "not supported");
					saveElement(elementG, "DS=8", isDs8Supported() ? "supported" : "not supported");
					saveElement(elementG, "DS=4", isDs4Supported() ? "supported" : "not supported");
					saveElement(elementG, "DS=2", isDs2Supported() ? "supported" : "not supported");
				}
				if (_tb1 < 0) {
					saveElement(elementG, "FWT", Long.toString(getFwt()) + " nano seconds");
					saveElement(elementG, "SFGT", Long.toString(getSfgt()) + " nano seconds");
				}
				if (_tc1 < 0) {
					saveElement(elementG, "CID", isCidSupported() ? "supported" : "not supported");
					saveElement(elementG, "NAD", isNadSupported() ? "supported" : "not supported");
				}
			}
			if (_historicalBytes != null) {
				// Historical bytes are written with the caller's namespace and prefix, not the Ats
				// defaults.
				elementG = _historicalBytes.saveXml(element, namespaceUri, namespacePrefix, Xml.GroupElementName);
				elementG.setAttribute(Xml.NameAttributeName, "Historical Bytes");
			}
		}
		return element;
	}

	/**
	 * Add an element to the tree.
	 *
	 * @param elementP The parent element.
	 * @param name The name attribute value.
	 * @param value The value attribute value.
	 * @return The created element.
	 */
	static Element saveElement(Element elementP, String name, String value) {
		Element element = Util.Dom.createElementNs(elementP, Xml.ElementElementName);
		// A null name or value simply leaves that attribute off.
		if (name != null) {
			element.setAttribute(Xml.NameAttributeName, name);
		}
		if (value != null) {
			element.setAttribute(Xml.ValueAttributeName, value);
		}
		elementP.appendChild(element);
		return element;
	}
}

/*
 * Decodes an answer-to-reset byte string once, at construction, into interface characters,
 * transport protocols, timing factors and historical bytes, and renders the result as a text
 * report or an XML tree. All three constructors store a read-only Bytes and call parse(). parse()
 * fills parallel name/value lists, the TA1/TC1/TA2 fields and the protocol list, and hands the
 * historical bytes to HistoricalBytes. A malformed ATR does not throw: parse clears the decoded
 * state and leaves _isValid false. After that the query methods throw InvalidDataException, while
 * toBytes, the name and the serializers still work on the raw value.
 */
package com.melnerio.offcard.terminal;

import java.util.ArrayList;
import java.util.List;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;

import org.w3c.dom.Element;

/**
 * Class to hold the ATR according to ISO 7816-3
 * <p>
 * The Answer To Reset (ATR) is sent by a card in response to a cold or warm reset. It comprises the
 * initial character TS, the format character T0, the interface characters TAi, TBi, TCi and TDi, the
 * historical bytes and, unless only T=0 is indicated, the check character TCK.
 * </p>
 * <p>
 * If available, historical bytes can be gathered from method {@link #getHistoricalBytes()}.
 * </p>
 */
public class Atr implements IResetInfo {
	/** Methods existing only for XML serialization. */
	public static interface Xml {
		/** The XML element name of this class */
		public static final XmlElementName ElementName = new XmlElementName("Atr");

		/** The XML name of the value attribute */
		public static final String ValueAttributeName = "Value";

		/** The XML name of the name attribute */
		public static final String NameAttributeName = "Name";

		/** XML element of the ATR status groups. */
		public static final String GroupElementName = "ResetInfoGroup";
	}

	/** clock rate conversion factors Fi, indexed by FI (0 = RFU) */
	private static final int[] _fiTable = {372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0};

	/** baud rate adjustment factors Di, indexed by DI (0 = RFU) */
	private static final int[] _diTable = {0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0};

	/** The ATR as Bytes */
	private Bytes _atr = null;

	/** the interface characters in ATR order: name ("TA1", ...) and value */
	private final List<String> _interfaceNames = new ArrayList<String>();
	/**
	 * Kept parallel to _interfaceNames: index i of both lists describes the same character, so
	 * they are only appended together in addInterfaceByte and cleared together in parse.
	 */
	private final List<Integer> _interfaceValues = new ArrayList<Integer>();

	/** the transport protocols indicated by the TDi characters, in ATR order */
	private final List<ITransportProtocolId> _protocols = new ArrayList<ITransportProtocolId>();

	/** the HistoricalBytes if available */
	private HistoricalBytes _historicalBytes = null;

	/** flag if the stored ATR is valid */
	private boolean _isValid = false;

	/** the initial character TS, the format character T0 and the check character TCK */
	private int _ts = -1;
	private int _t0 = -1;
	/**
	 * -1 marks absent; _tck stays -1 when only T=0 is indicated, which makes toString and saveXml
	 * leave out the TCK line.
	 */
	private int _tck = -1;

	/** the global interface bytes TA1 (FI/DI), TC1 (extra guard time) and TA2 (specific mode) */
	private int _ta1 = -1;
	private int _tc1 = -1;
	/**
	 * -1 marks absent, which makes getFi, getDi and getExtraGuardTime return their defaults and
	 * getTransportProtocolIds ignore specific mode.
	 */
	private int _ta2 = -1;

	/** The name of the <code>Atr</code>. */
	private String _name = "";

	/**
	 * Creates an <code>Atr</code> with the given ATR.
	 *
	 * @param atr The entire ATR, from TS up to TCK.
	 */
	public Atr(Bytes atr) {
		super();
		// The restriction is set on the object returned by clone(), not on the caller's Bytes.
		_atr = ((Bytes) atr.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		parse();
	}

	/**
	 * Creates an <code>Atr</code> from the given XML element.
	 *
	 * @param element The XML element.
	 */
	public Atr(Element element) {
		super();
		_atr = new Bytes(element.getAttribute(Xml.ValueAttributeName))
				.setRestriction(BytesReadOnlyRestriction.getInstance(true));
		_name = element.getAttribute(Xml.NameAttributeName);
		parse();
	}

	/**
	 * Creates an <code>Atr</code> with the given ATR.
	 *
	 * @param atrHex The entire ATR, from TS up to TCK.
	 */
	public Atr(String atrHex) {
		super();
		_atr = new Bytes(atrHex).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		parse();
	}

	/**
	 * Walks TS, T0 and the interface characters chained by the TDi bytes, then takes the number of
	 * historical bytes T0 announces and checks TCK if a protocol other than T=0 is indicated.
	 */
	private void parse() {
		int i = 0;
		try {
			// Example: 3B 02 14 50 gives TS 3B, T0 02 with no interface characters and two
			// historical bytes 14 50, no TD1 so only T=0 and no TCK, and i ends at 4, equal to the
			// length, so the ATR is valid.
			_ts = _atr.get(i++);
			// Any other first byte makes the ATR invalid through the catch below.
			if (_ts != 0x3B && _ts != 0x3F) {
				throw new InvalidDataException("invalid TS");
			}
			_t0 = _atr.get(i++);
			// the character announcing the interface characters of the current level: T0, then TDi
			int y = _t0;
			// The low nibble of T0 counts the historical bytes, 0 to 15.
			final int numHistoryBytes = _t0 & 0x0F;
			int level = 1;
			boolean tckPresent = false;
			// The high nibble bits 0x10, 0x20, 0x40 and 0x80 of y flag TAi, TBi, TCi and TDi in
			// that order, and level numbers them TA1, TA2 and so on. The loop ends when y
			// announces nothing more.
			while ((y & 0xF0) != 0) {
				if ((y & 0x10) != 0) {
					addInterfaceByte("TA" + level, _atr.get(i++));
				}
				if ((y & 0x20) != 0) {
					addInterfaceByte("TB" + level, _atr.get(i++));
				}
				if ((y & 0x40) != 0) {
					addInterfaceByte("TC" + level, _atr.get(i++));
				}
				if ((y & 0x80) != 0) {
					// TDi becomes the new y, so its high nibble announces the characters of level
					// i+1 and its low nibble names a protocol.
					y = _atr.get(i++);
					addInterfaceByte("TD" + level, y);
					// TCK is present as soon as any protocol other than T=0 is indicated
					if ((y & 0x0F) != 0) {
						tckPresent = true;
					}
					// Protocol numbers other than 0 and 1 still set tckPresent above but are
					// dropped by addProtocol.
					addProtocol(y & 0x0F);
				} else {
					// Without TDi no further level follows, so clearing y ends the loop.
					y = 0;
				}
				level++;
			}
			if (numHistoryBytes > 0) {
				// The historical bytes follow the last interface character directly.
				// HistoricalBytes keeps its own validity, so historical bytes it cannot decode do
				// not make the ATR invalid.
				_historicalBytes = new HistoricalBytes(_atr.getMid(i, numHistoryBytes));
				i += numHistoryBytes;
			}
			if (tckPresent) {
				_tck = _atr.get(i);
				// i points at TCK. The XOR of T0 through TCK inclusive must be 0, and TS at index
				// 0 is left out. Example: 3B 80 80 01 01 has TD1 80 (T=0, announces TD2) and TD2
				// 01 (T=1), so TCK 01 is present and 80^80^01^01 = 0.
				int check = 0;
				for (int j = 1; j <= i; j++) {
					check ^= _atr.get(j);
				}
				if (check != 0) {
					throw new InvalidDataException("invalid TCK");
				}
				// Steps past TCK so the length comparison below counts it.
				i++;
			}
			if (_protocols.isEmpty()) {
				// without TD1 only T=0 is indicated
				_protocols.add(TransportProtocolId.T0);
			}
			// Bytes left over after the last expected character leave _isValid false.
			if (i == _atr.getLength()) {
				_isValid = true;
			}
		} catch (Exception x) {
			// nothing to do
		}
		// Undoes whatever parse filled before it failed, so an invalid ATR exposes no partial
		// decoding.
		if (!_isValid) {
			_interfaceNames.clear();
			_interfaceValues.clear();
			_protocols.clear();
			_historicalBytes = null;
			_t0 = -1;
			_tck = -1;
			_ta1 = -1;
			_tc1 = -1;
			_ta2 = -1;
		}
	}

	private void addInterfaceByte(String name, int value) {
		_interfaceNames.add(name);
		_interfaceValues.add(value);
		// The three characters with a global meaning are also kept in fields, so the getters need
		// not search the lists.
		if (name.equals("TA1")) {
			_ta1 = value;
		} else if (name.equals("TC1")) {
			_tc1 = value;
		} else if (name.equals("TA2")) {
			_ta2 = value;
		}
	}

	private void addProtocol(int protocol) {
		final ITransportProtocolId id = protocolId(protocol);
		// Keeps each protocol once, in the order it was first offered, and drops numbers that
		// protocolId does not map.
		if (id != null && !_protocols.contains(id)) {
			_protocols.add(id);
		}
	}

	private static ITransportProtocolId protocolId(int protocol) {
		return protocol == 0 ? TransportProtocolId.T0 : protocol == 1 ? TransportProtocolId.T1 : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bytes toBytes() {
		return _atr;
	}

	@Override
	public String toString() {
		// A valid ATR gives a report in sections, laid out with the column helpers of
		// HistoricalBytes; an invalid one gives only the raw bytes, without calling any asserting
		// getter.
		final StringBuffer retval = new StringBuffer();
		if (_isValid) {
			final StringBuffer sb = Util.fill(new StringBuffer(), '-', 79).append("\r\n");
			retval.append("Answer to reset (ATR) according to ISO 7816-3:\r\n");
			retval.append(sb);
			retval.append(_atr.toString()).append("\r\n");
			retval.append(sb);
			retval.append("Interface bytes:\r\n");
			retval.append(sb);
			// TS and T0 are printed separately because the interface lists hold only TAi to TDi.
			HistoricalBytes.appendLines(retval, _atr.getLeft(1), "TS : convention", getConvention());
			HistoricalBytes.appendLines(retval, new Bytes(1).assign(_t0), "T0 : historical bytes",
					Integer.toString(_t0 & 0x0F));
			for (int i = 0; i < _interfaceNames.size(); i++) {
				HistoricalBytes.appendLines(retval, new Bytes(1).assign(_interfaceValues.get(i)),
						String.format("%-3s: ", _interfaceNames.get(i)) + describe(i), describeValue(i));
			}
			// TCK is only kept after its XOR check passed, so a TCK shown here is always reported
			// as valid.
			if (_tck >= 0) {
				HistoricalBytes.appendLines(retval, new Bytes(1).assign(_tck), "TCK: check character", "valid");
			}
			retval.append(sb);
			retval.append("Protocols:\r\n");
			retval.append(sb);
			HistoricalBytes.appendLine(retval, false, "Transport protocols", getTransportProtocolNames());
			HistoricalBytes.appendLine(retval, false, "Fi", Integer.toString(getFi()));
			HistoricalBytes.appendLine(retval, false, "Di", Integer.toString(getDi()));
			HistoricalBytes.appendLine(retval, false, "Extra guard time N", Integer.toString(getExtraGuardTime()));
			if (_historicalBytes != null) {
				retval.append(sb);
				retval.append(_historicalBytes.toString());
			}
		} else {
			retval.append(_atr.toString());
		}
		return retval.toString();
	}

	/** The meaning of the interface character at the given index. */
	private String describe(int index) {
		final String name = _interfaceNames.get(index);
		if (name.equals("TA1")) {
			return "Fi/Di";
		}
		if (name.equals("TC1")) {
			return "extra guard time";
		}
		if (name.equals("TA2")) {
			return "specific mode";
		}
		if (name.startsWith("TD")) {
			return "protocol";
		}
		return "interface character";
	}

	private String describeValue(int index) {
		final String name = _interfaceNames.get(index);
		final int value = _interfaceValues.get(index);
		if (name.equals("TA1")) {
			// Example: TA1 = 96 selects Fi 512 and Di 32 and is shown as "512/32".
			return getFi() + "/" + getDi();
		}
		if (name.equals("TC1")) {
			return Integer.toString(value);
		}
		if (name.equals("TA2") || name.startsWith("TD")) {
			// For TA2 and TDi the low nibble is the protocol number, so TD1 = 81 shows "T=1".
			return "T=" + (value & 0x0F);
		}
		return Util.byteToHexString(value);
	}

	/**
	 * This method assert if the ATR value was decoded successfully
	 *
	 * @throws InvalidDataException to indicate that the ATR is invalid.
	 */
	private void assertValid() {
		if (!_isValid) {
			throw new InvalidDataException("ATR is not valid");
		}
	}

	/**
	 * query method to get the convention given by TS
	 *
	 * @return "direct" for TS = 3B, "inverse" for TS = 3F
	 */
	public String getConvention() {
		assertValid();
		// assertValid guarantees parse accepted TS, so only 3B or 3F can reach this line.
		return _ts == 0x3B ? "direct" : "inverse";
	}

	/**
	 * query method to get the clock rate conversion factor Fi (TA1, default 372)
	 *
	 * @return Fi
	 */
	public int getFi() {
		assertValid();
		// The high nibble of TA1 indexes the table: TA1 = 18 gives index 1, so Fi is 372. An index
		// whose entry is 0 returns 0.
		return _ta1 < 0 ? 372 : _fiTable[(_ta1 >> 4) & 0x0F];
	}

	/**
	 * query method to get the baud rate adjustment factor Di (TA1, default 1)
	 *
	 * @return Di
	 */
	public int getDi() {
		assertValid();
		// The low nibble indexes the table: TA1 = 18 gives index 8, so Di is 12. An RFU index
		// returns 0.
		return _ta1 < 0 ? 1 : _diTable[_ta1 & 0x0F];
	}

	/**
	 * query method to get the extra guard time N (TC1, default 0)
	 *
	 * @return N
	 */
	public int getExtraGuardTime() {
		assertValid();
		return _tc1 < 0 ? 0 : _tc1;
	}

	/**
	 * query method to get the HistoricalBytes contained in the ATR (null value if does not exist)
	 *
	 * @return <code>HistoricalBytes</code> object contained in the ATR (null value if does not exist)
	 */
	public HistoricalBytes getHistoricalBytes() {
		assertValid();
		return _historicalBytes;
	}

	/**
	 * Returns the transport protocols the ATR indicates, first offered first; T=0 alone if TD1 is
	 * absent. With TA2 present (specific mode) only the protocol TA2 names is returned.
	 *
	 * @return the transport protocol identifiers
	 */
	public ITransportProtocolId[] getTransportProtocolIds() {
		assertValid();
		// If TA2's low nibble is neither 0 nor 1, protocolId gives null and the full TDi list is
		// returned instead.
		final ITransportProtocolId specific = (_ta2 >= 0) ? protocolId(_ta2 & 0x0F) : null;
		if (specific != null) {
			return new ITransportProtocolId[] {specific};
		}
		return _protocols.toArray(new ITransportProtocolId[_protocols.size()]);
	}

	private String getTransportProtocolNames() {
		final StringBuffer names = new StringBuffer();
		// Goes through the public query, so the names follow the specific-mode rule as well.
		for (ITransportProtocolId id : getTransportProtocolIds()) {
			if (names.length() > 0) {
				names.append(", ");
			}
			names.append(id.toString());
		}
		return names.toString();
	}

	/**
	 * Returns <code>true</code> if this <code>Atr</code> is valid. If this <code>Atr</code> is not
	 * valid, this <code>Atr</code> can still be used, but its decoded values cannot be queried.
	 *
	 * @return <code>true</code> if this <code>Atr</code> is valid
	 */
	public boolean isValid() {
		return _isValid;
	}

	/**
	 * Returns the name of this <code>Atr</code>.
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
		// The ATR is fixed at construction; use the Atr(Element) constructor to read XML instead.
		throw new XmlLoadException("load not supported by unmodifiable ATR class", null);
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
	 * Save the <code>Atr</code> using the given namespace and prefix with the given element name.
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
		// The raw value is written even for an invalid ATR, and the Atr(Element) constructor reads
		// back only Value and Name; the decoded groups below are not read back.
		element.setAttribute(Xml.ValueAttributeName, _atr.toString());
		if (_name.length() > 0) {
			element.setAttribute(Xml.NameAttributeName, _name);
		}
		xmlParentNode.appendChild(element);
		// Decoded groups are only written for a valid ATR because the getters used below would
		// throw otherwise.
		if (_isValid) {
			Element elementG = Util.Dom.createElementNs(element, Xml.GroupElementName);
			elementG.setAttribute(Xml.NameAttributeName, "Interface Characters");
			element.appendChild(elementG);
			// Each saveElement result becomes the parent of the character's decoded meaning,
			// nesting it one level under the raw byte.
			Element elementE = Ats.saveElement(elementG, "TS", Util.byteToHexString(_ts));
			Ats.saveElement(elementE, "Convention", getConvention());
			elementE = Ats.saveElement(elementG, "T0", Util.byteToHexString(_t0));
			Ats.saveElement(elementE, "Historical bytes", Integer.toString(_t0 & 0x0F));
			for (int i = 0; i < _interfaceNames.size(); i++) {
				elementE = Ats.saveElement(elementG, _interfaceNames.get(i), Util.byteToHexString(_interfaceValues.get(i)));
				Ats.saveElement(elementE, describe(i), describeValue(i));
			}
			if (_tck >= 0) {
				Ats.saveElement(elementG, "TCK", Util.byteToHexString(_tck));
			}
			elementG = Util.Dom.createElementNs(element, Xml.GroupElementName);
			elementG.setAttribute(Xml.NameAttributeName, "Protocols");
			element.appendChild(elementG);
			Ats.saveElement(elementG, "Transport protocols", getTransportProtocolNames());
			Ats.saveElement(elementG, "Fi", Integer.toString(getFi()));
			Ats.saveElement(elementG, "Di", Integer.toString(getDi()));
			Ats.saveElement(elementG, "Extra guard time N", Integer.toString(getExtraGuardTime()));
			if (_historicalBytes != null) {
				// The historical bytes write their own element under the group element name and
				// get the same Name attribute labelling as the other groups.
				elementG = _historicalBytes.saveXml(element, namespaceUri, namespacePrefix, Xml.GroupElementName);
				elementG.setAttribute(Xml.NameAttributeName, "Historical Bytes");
			}
		}
		return element;
	}
}

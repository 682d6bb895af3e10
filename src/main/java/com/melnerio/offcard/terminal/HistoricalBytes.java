/*
 * Decodes the historical bytes that an ATR and an ATS share, at construction, and exposes the
 * result as a text report or XML. parse() dispatches on the category indicator and reads
 * COMPACT-TLV objects and status indicators into three parallel lists of source bytes, names and
 * values. Any exception marks the bytes invalid and clears the lists instead of propagating. The
 * static appendLines and appendLine helpers fix the column layout used by this report and by the
 * ATR report, which Atr calls directly.
 */
package com.melnerio.offcard.terminal;

import java.util.ArrayList;
import java.util.List;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;

import org.w3c.dom.Element;

/**
 * Class to hold the historical bytes of an ATR (ISO 7816-3) or an ATS (ISO 14443-4)
 * <p>
 * The historical bytes are coded according to ISO 7816-4: a category indicator byte, then, for the
 * categories 00 and 80, COMPACT-TLV data objects and a status indicator (for 00 the last three
 * bytes, for 80 an optional data object with tag 8). Category 10 carries a DIR data reference; any
 * other category is proprietary.
 * </p>
 */
public class HistoricalBytes implements IXmlNsSerializable {
	/** Methods existing only for XML serialization. */
	public static interface Xml {
		/** The XML element name of this class */
		public static final XmlElementName ElementName = new XmlElementName("HistoricalBytes");

		/** The XML name of the value attribute */
		public static final String ValueAttributeName = "Value";
	}

	/** width of the column holding the bytes in {@link #appendLines} */
	private static final int _bytesColumn = 12;

	/** width of the column holding the names in {@link #appendLine} */
	private static final int _nameColumn = 40;

	/** bytes per line in {@link #appendLines} */
	private static final int _bytesPerLine = 4;

	/** names of the COMPACT-TLV tags of ISO 7816-4, indexed by tag */
	private static final String[] _tagNames = {null, "Country code", "Issuer identification number",
			"Card service data", "Initial access data", "Card issuer's data", "Pre-issuing data", "Card capabilities",
			"Status indicator", null, null, null, null, null, null, "Application identifier"};

	/** The historical bytes */
	private Bytes _bytes = null;

	/** decoded data objects: names, values and the bytes they were read from */
	private final List<String> _names = new ArrayList<String>();
	private final List<String> _values = new ArrayList<String>();
	/**
	 * The three lists grow together through add(), so index i of each describes the same object;
	 * _sources holds the bytes printed in the first report column.
	 */
	private final List<Bytes> _sources = new ArrayList<Bytes>();

	/** the category indicator, -1 if empty or invalid */
	private int _category = -1;

	/** flag if the stored historical bytes are valid */
	private boolean _isValid = false;

	/**
	 * Creates <code>HistoricalBytes</code> with the given bytes.
	 *
	 * @param bytes The historical bytes, starting with the category indicator.
	 */
	public HistoricalBytes(Bytes bytes) {
		super();
		_bytes = ((Bytes) bytes.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		parse();
	}

	/**
	 * Creates <code>HistoricalBytes</code> from the given XML element.
	 *
	 * @param element The XML element.
	 */
	public HistoricalBytes(Element element) {
		super();
		_bytes = new Bytes(element.getAttribute(Xml.ValueAttributeName))
				.setRestriction(BytesReadOnlyRestriction.getInstance(true));
		parse();
	}

	private void parse() {
		try {
			_category = _bytes.get(0);
			int end = _bytes.getLength();
			// Example for category 00: 00 31 80 00 90 00 gives end 6 - 3 = 3, so the COMPACT-TLV
			// pass reads 31 (tag 3, length 1, Card service data 80), and the last three bytes 00
			// 90 00 give life cycle status 00 and status word 90 00.
			if (_category == 0x00) {
				// At least the category byte and three status bytes are needed.
				if (end < 4) {
					throw new InvalidDataException("status indicator missing");
				}
				// end is moved in front of the status indicator, so no TLV object may reach into
				// it.
				end -= 3;
				parseCompactTlv(1, end);
				addStatusIndicator(_bytes.getMid(end, 3));
			} else if (_category == 0x80) {
				// In category 80 the status indicator, if present, is a TLV object with tag 8 and
				// is handled inside parseCompactTlv.
				parseCompactTlv(1, end);
			} else if (_category == 0x10) {
				if (end != 2) {
					throw new InvalidDataException("invalid DIR data reference");
				}
				add(_bytes.getMid(1, 1), "DIR data reference", Util.byteToHexString(_bytes.get(1)));
			} else if (_category > 0x80 && _category <= 0x8F) {
				throw new InvalidDataException("RFU category indicator");
			} else {
				add(_bytes.getMid(1, end - 1), "Proprietary data", _bytes.getMid(1, end - 1).toString());
			}
			// Set only after a branch has finished, so an exception anywhere leaves it false.
			_isValid = true;
		} catch (Exception x) {
			// nothing to do
		}
		// Drops entries that were added before the failure.
		if (!_isValid) {
			_category = -1;
			_names.clear();
			_values.clear();
			_sources.clear();
		}
	}

	/** Reads COMPACT-TLV objects (tag in the high nibble, length in the low nibble) up to end. */
	private void parseCompactTlv(int offset, int end) {
		while (offset < end) {
			final int tag = (_bytes.get(offset) >> 4) & 0x0F;
			final int length = _bytes.get(offset) & 0x0F;
			// Rejects an object whose length nibble reaches past end: with end 3, byte 31 at
			// offset 1 fits (1 + 1 + 1 = 3), but 32 would need 4 and fails.
			if (offset + 1 + length > end) {
				throw new InvalidDataException("COMPACT-TLV object exceeds the historical bytes");
			}
			final Bytes value = _bytes.getMid(offset + 1, length);
			// Tag 8 is decoded as a status indicator rather than listed as data; tags with no name
			// in _tagNames, such as 0 or 9 to 14, are shown as "Tag n".
			if (tag == 8) {
				addStatusIndicator(value);
			} else {
				final String name = _tagNames[tag] != null ? _tagNames[tag] : "Tag " + tag;
				add(_bytes.getMid(offset, 1 + length), name, value.toString());
			}
			offset += 1 + length;
		}
	}

	/** A status indicator of one (LCS), two (SW1 SW2) or three (LCS SW1 SW2) bytes. */
	private void addStatusIndicator(Bytes value) {
		// One byte is a life cycle status alone, three bytes lead with it, and two or three bytes
		// end with the status word.
		if (value.getLength() == 1 || value.getLength() == 3) {
			add(value.getLeft(1), "Life cycle status", Util.byteToHexString(value.get(0)));
		}
		if (value.getLength() >= 2) {
			add(value.getRight(2), "Status word", value.getRight(2).toString());
		}
		// Lengths 0 and 4 to 15 throw after any adds above, and parse then clears those entries.
		if (value.getLength() == 0 || value.getLength() > 3) {
			throw new InvalidDataException("invalid status indicator");
		}
	}

	private void add(Bytes source, String name, String value) {
		_sources.add(source);
		_names.add(name);
		_values.add(value);
	}

	/**
	 * Appends a line with the given bytes, name and value; bytes that do not fit one line continue on
	 * further lines.
	 *
	 * @param sb The buffer.
	 * @param bytes The bytes shown in the first column.
	 * @param name The name.
	 * @param value The value.
	 */
	public static void appendLines(StringBuffer sb, Bytes bytes, String name, String value) {
		// The offset == 0 condition runs one pass even for empty bytes, so the name and value line
		// is always written, with a blank bytes column.
		for (int offset = 0; offset < bytes.getLength() || offset == 0; offset += _bytesPerLine) {
			// Example: six bytes put 4 on the first line together with the name and value, then a
			// second line holding only the remaining 2 bytes.
			final int length = Math.min(_bytesPerLine, bytes.getLength() - offset);
			final String column = length > 0 ? bytes.getMid(offset, length).toString() : "";
			if (offset == 0) {
				// Pads the bytes to the fixed column width so the names line up across rows.
				sb.append(String.format("%-" + _bytesColumn + "s", column));
				appendLine(sb, false, name, value);
			} else {
				sb.append(column).append("\r\n");
			}
		}
	}

	/**
	 * Appends a line with the given name and value.
	 *
	 * @param sb The buffer.
	 * @param indent <code>true</code> to leave the bytes column of {@link #appendLines} empty.
	 * @param name The name.
	 * @param value The value.
	 */
	public static void appendLine(StringBuffer sb, boolean indent, String name, String value) {
		if (indent) {
			// Uses the same width as the bytes column, so indented lines align with those written
			// by appendLines.
			Util.fill(sb, ' ', _bytesColumn);
		}
		// String.format pads but does not cut, so a name longer than 40 characters shifts the
		// value right.
		sb.append(String.format("%-" + _nameColumn + "s", name)).append(' ').append(value).append("\r\n");
	}

	/**
	 * {@inheritDoc}
	 */
	public Bytes toBytes() {
		return _bytes;
	}

	/**
	 * This method assert if the historical bytes were decoded successfully
	 *
	 * @throws InvalidDataException to indicate that the historical bytes are invalid.
	 */
	private void assertValid() {
		if (!_isValid) {
			throw new InvalidDataException("historical bytes are not valid");
		}
	}

	/**
	 * query method to get the category indicator
	 *
	 * @return the category indicator byte
	 */
	public int getCategoryIndicator() {
		assertValid();
		return _category;
	}

	/**
	 * Returns <code>true</code> if the historical bytes could be decoded.
	 *
	 * @return <code>true</code> if valid
	 */
	public boolean isValid() {
		return _isValid;
	}

	@Override
	public String toString() {
		final StringBuffer retval = new StringBuffer();
		if (_isValid) {
			final StringBuffer sb = Util.fill(new StringBuffer(), '-', 79).append("\r\n");
			retval.append("Historical bytes according to ISO 7816-4:\r\n");
			retval.append(sb);
			retval.append(_bytes.toString()).append("\r\n");
			retval.append(sb);
			// The category is printed separately because it is not in the decoded lists.
			appendLines(retval, _bytes.getLeft(1), "Category indicator", Util.byteToHexString(_category));
			for (int i = 0; i < _names.size(); i++) {
				appendLines(retval, _sources.get(i), _names.get(i), _values.get(i));
			}
		} else {
			retval.append(_bytes.toString()).append("\r\n");
		}
		return retval.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadXml(Element xmlRootNode) throws XmlLoadException {
		throw new XmlLoadException("load not supported by unmodifiable historical bytes class", null);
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
	 * Save the <code>HistoricalBytes</code> using the given namespace and prefix with the given
	 * element name.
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
		// Value is always written, since the HistoricalBytes(Element) constructor reads only this
		// attribute; the child elements are written only when decoding succeeded and are never
		// read back.
		element.setAttribute(Xml.ValueAttributeName, _bytes.toString());
		xmlParentNode.appendChild(element);
		if (_isValid) {
			Ats.saveElement(element, "Category indicator", Util.byteToHexString(_category));
			for (int i = 0; i < _names.size(); i++) {
				Ats.saveElement(element, _names.get(i), _values.get(i));
			}
		}
		return element;
	}
}

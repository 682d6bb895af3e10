/*
 * Converts a block of toolkit install parameters to and from its byte encoding and to XML. The
 * nested value types each write their own fragment: access domain, menu entry, minimum security
 * level and TAR value. The abstract base keeps the shared fields. appendToBytes writes them in a
 * fixed order, and from reads the same layout back into those fields. The trailing fields (channel
 * count, security level, TAR list) are optional, but writing any later one forces the earlier ones
 * to be written. The addPreSetData flag forces all of them, both when writing and when reading.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Element;

public abstract class EtsiSpecificInstallParameters implements IXmlNsSerializable, Serializable {
	/**
	 * Holds an access domain as a parameter byte plus optional data bytes; the named constants
	 * give the parameter values.
	 */
	public static class AccessDomain implements Serializable {
		private static final long serialVersionUID = -3043111079134876540L;
		public static final int ApduAccess = 1;
		public static final int FullAccess = 0;
		public static final int NoAccess = 255;
		public static final int UiccAccess = 2;
		private Bytes _data;
		private int _parameter;

		/**
		 * The first byte is the parameter and the remaining bytes are the data, so a one-byte
		 * input yields an empty data part.
		 */
		public AccessDomain(Bytes data) {
			int length = data.getLength();
			if (length == 0) throw new IllegalArgumentException("No access domain parameter");
			assign(data.get(0), data.getRight(length - 1));
		}

		public AccessDomain(Element element) throws XmlLoadException {
			_parameter = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.ParameterElementName)).toInt();
			_data = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.DataElementName));
		}

		public AccessDomain(int parameter, Bytes data) {
			assign(parameter, data);
		}

		/**
		 * Writes a length byte counting the parameter plus the data, then the parameter, then the
		 * data; for example, parameter 2 with three data bytes gives a length byte of 4 followed
		 * by four bytes.
		 */
		void appendTo(Bytes data) {
			data.append((_data != null) ? (1 + _data.getLength()) : 1).append(_parameter).append(_data);
		}

		/**
		 * Validation depends on the parameter: 0 and 255 allow no data, 2 needs exactly three data
		 * bytes, and any other value takes whatever data is given.
		 */
		public void assign(int parameter, Bytes data) {
			Bytes.assertByte(parameter);
			_parameter = parameter;
			if ((parameter == 0 || parameter == 255) && data != null && !data.isEmpty()) throw new IllegalArgumentException("illegal data for this ADP");
			if (parameter == 2 && (data == null || data.getLength() != 3)) throw new IllegalArgumentException("illegal data length for this ADP");
			_data = data;
		}

		public void clear() {
			_parameter = 0;
			_data = null;
		}

		/**
		 * Reads the length-prefixed form written by appendTo and returns the index just past it;
		 * at index 0 with a length byte of 4, the data is the three bytes after the parameter and
		 * 5 is returned.
		 */
		public int from(Bytes data, int index) {
			try {
				int ll = data.get(index);
				// A zero length would leave no room for the parameter byte.
				if (ll == 0) throw new IllegalArgumentException("Illegal access domain length");
				assign(data.get(index + 1), data.getMid(index + 2, ll - 1));
				return index + ll + 1;
			}
			catch (IllegalArgumentException e) {
				throw e;
			}
			catch (Exception e) {
				throw new IllegalArgumentException(e.getMessage());
			}
		}

		public Bytes getData() {
			return _data;
		}

		public int getParameter() {
			return _parameter;
		}

		public Element saveXml(Element parent, String namespaceUri, String prefix, String name) throws XmlSaveException {
			try {
				name = Util.assign(name, Xml.ElementName);
				Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, name);
				// The parameter is stored in XML as a one-byte value and read back with toInt in
				// the Element constructor.
				new Bytes(1).set(0, _parameter).saveXml(element, namespaceUri, prefix, Xml.ParameterElementName);
				new Bytes(_data).saveXml(element, namespaceUri, prefix, Xml.DataElementName);
				parent.appendChild(element);
				return element;
			}
			catch (XmlSaveException e) {
				throw e;
			}
			catch (Exception e) {
				throw new XmlSaveException(this, e);
			}
		}

		public void setData(Bytes data) {
			_data = data;
		}

		/**
		 * Unlike appendTo, this form has no length prefix, which matches the layout expected by
		 * the Bytes constructor.
		 */
		public Bytes toBytes() {
			Bytes data = new Bytes(0, 4);
			data.append(_parameter).append(_data);
			return data;
		}

		public interface Xml {
			String DataElementName = "Data";
			String ElementName = "AccessDomain";
			String ParameterElementName = "Parameter";
		}
	}

	/**
	 * One menu item as two bytes, position then identifier; the item count is written separately
	 * by the enclosing parameters.
	 */
	public static class MenuEntry implements Serializable {
		private static final long serialVersionUID = -6867658352485318967L;
		private int _identifier;
		private int _position;

		/**
		 * Reads the Position and Identifier child elements; unlike the int constructor, no
		 * byte-range assertion is applied here.
		 */
		public MenuEntry(Element element) throws XmlLoadException {
			_position = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.PositionElementName)).toInt();
			_identifier = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.IdentifierElementName)).toInt();
		}

		public MenuEntry(int position, int identifier) {
			Bytes.assertByte(position);
			Bytes.assertByte(identifier);
			_position = position;
			_identifier = identifier;
		}

		void appendTo(Bytes data) {
			data.append(_position).append(_identifier);
		}

		public int getIdentifier() {
			return _identifier;
		}

		public int getPosition() {
			return _position;
		}

		public Element saveXml(Element parent, String namespaceUri, String prefix, String name) throws XmlSaveException {
			try {
				name = Util.assign(name, Xml.ElementName);
				Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, name);
				new Bytes(1).set(0, _position).saveXml(element, namespaceUri, prefix, Xml.PositionElementName);
				new Bytes(1).set(0, _identifier).saveXml(element, namespaceUri, prefix, Xml.IdentifierElementName);
				parent.appendChild(element);
				return element;
			}
			catch (XmlSaveException e) {
				throw e;
			}
			catch (Exception e) {
				throw new XmlSaveException(this, e);
			}
		}

		public Bytes toBytes() {
			Bytes bytes = new Bytes(2);
			bytes.set(0, _position);
			bytes.set(1, _identifier);
			return bytes;
		}

		public static interface Xml {
			String ElementName = "MenuEntry";
			String IdentifierElementName = "Identifier";
			String PositionElementName = "Position";
		}
	}

	/**
	 * Minimum security level as a parameter byte plus data; parameter 1 (MinimumSpi1) requires
	 * exactly one data byte.
	 */
	public static class MinimumSecurityLevel implements Serializable {
		private static final long serialVersionUID = -1447885311111506963L;
		public static final int MinimumSpi1 = 1;
		private Bytes _data;
		private int _parameter;

		public MinimumSecurityLevel(Bytes data) {
			int length = data.getLength();
			if (length == 0) throw new IllegalArgumentException("No minimum security level parameter");
			_parameter = data.get(0);
			// Counting the parameter byte, parameter 1 must total two bytes.
			if (_parameter == 1 && length != 2) throw new IllegalArgumentException("illegal data length for this MSL parameter");
			_data = data.getRight(length - 1);
		}

		public MinimumSecurityLevel(Element element) throws XmlLoadException {
			_parameter = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.ParameterElementName)).toInt();
			_data = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.DataElementName));
		}

		public MinimumSecurityLevel(int parameter, Bytes data) {
			Bytes.assertByte(parameter);
			_parameter = parameter;
			if (parameter == 1 && (data == null || data.getLength() != 1)) throw new IllegalArgumentException("illegal data length for this MSL parameter");
			_data = data;
		}

		/**
		 * Uses the same length-prefixed layout as AccessDomain.appendTo; from reads this prefix
		 * back as mslLength.
		 */
		void appendTo(Bytes data) {
			data.append((_data != null) ? (1 + _data.getLength()) : 1).append(_parameter).append(_data);
		}

		public Bytes getData() {
			return _data;
		}

		public int getParameter() {
			return _parameter;
		}

		public Element saveXml(Element parent, String namespaceUri, String prefix, String name) throws XmlSaveException {
			try {
				name = Util.assign(name, Xml.ElementName);
				Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, name);
				new Bytes(1).set(0, _parameter).saveXml(element, namespaceUri, prefix, Xml.ParameterElementName);
				new Bytes(_data).saveXml(element, namespaceUri, prefix, Xml.DataElementName);
				parent.appendChild(element);
				return element;
			}
			catch (XmlSaveException e) {
				throw e;
			}
			catch (Exception e) {
				throw new XmlSaveException(this, e);
			}
		}

		public Bytes toBytes() {
			Bytes data = new Bytes();
			data.append(_parameter);
			data.append(_data);
			return data;
		}

		public interface Xml {
			String DataElementName = "Data";
			String ElementName = "MinimumSecurityLevel";
			String ParameterElementName = "Parameter";
		}
	}

	/**
	 * A TAR value, exactly three bytes when built from Bytes; the TAR list length in the encoding
	 * is the count times three.
	 */
	public static class TarValue implements Serializable {
		private static final long serialVersionUID = -92609411023884705L;
		private Bytes _tarValue;

		public TarValue(Bytes tar) {
			if (tar.getLength() != 3) throw new IllegalArgumentException("illegal TAR value length");
			_tarValue = tar;
		}

		public TarValue(Element element) throws XmlLoadException {
			_tarValue = new Bytes(element);
		}

		public Element saveXml(Element parent, String namespaceUri, String prefix, String name) throws XmlSaveException {
			name = Util.assign(name, Xml.ElementName);
			return new Bytes(_tarValue).saveXml(parent, namespaceUri, prefix, name);
		}

		/**
		 * Returns the stored instance itself, which appendToBytes appends directly.
		 */
		public Bytes toBytes() {
			return _tarValue;
		}

		public static interface Xml {
			String ElementName = "TarValue";
		}
	}

	/**
	 * Byte-sized fields encoded in order by appendToBytes; _maxNumberOfChannels uses -1 to mean
	 * absent, and _msl uses null to mean absent.
	 */
	protected int _maxMenuTextLength;
	protected int _maxNumberOfChannels;
	protected int _maxNumberOfTimers;
	protected ArrayList _menuEntries;
	protected MinimumSecurityLevel _msl;
	protected ArrayList _tarValues;
	protected int _toolkitPriorityLevel;

	protected EtsiSpecificInstallParameters() {
		// The defaults are text length 16, no channel value and priority 0xFF; clear() sets
		// priority and text length to 0 instead.
		_maxMenuTextLength = 16;
		_maxNumberOfChannels = -1;
		_maxNumberOfTimers = 0;
		_menuEntries = new ArrayList();
		_msl = null;
		_tarValues = new ArrayList();
		_toolkitPriorityLevel = 0xff;
	}

	public void addMenuEntry(MenuEntry menuEntry) {
		Util.assertParameter(menuEntry);
		_menuEntries.add(menuEntry);
	}

	public void addTarValue(TarValue tar) {
		Util.assertParameter(tar);
		_tarValues.add(tar);
	}

	/**
	 * Mandatory part: priority, timers, menu text length, entry count and two bytes per entry.
	 * Defaults with one entry (1, 5) give FF 00 10 01 01 05.
	 */
	protected void appendToBytes(Bytes data, boolean addPreSetData) {
		data.append(_toolkitPriorityLevel);
		data.append(_maxNumberOfTimers);
		data.append(_maxMenuTextLength);
		data.append(_menuEntries.size());
		for (int i = 0; i < _menuEntries.size(); i++) {
			((MenuEntry) _menuEntries.get(i)).appendTo(data);
		}
		// Nested conditions write each optional field only when it or a later field is present;
		// with only one TAR set, this appends 00 for channels, 00 for the absent security level,
		// 03, and then the three TAR bytes.
		if (_maxNumberOfChannels >= 0 || _msl != null || _tarValues.size() > 0 || addPreSetData) {
			// An absent channel count is written as 0 when a later field forces its slot.
			data.append((_maxNumberOfChannels < 0) ? 0 : _maxNumberOfChannels);
			if (_msl != null || _tarValues.size() > 0 || addPreSetData) {
				if (_msl == null) data.append(0);
				else _msl.appendTo(data);
				if (_tarValues.size() > 0 || addPreSetData) {
					data.append(_tarValues.size() * 3);
					for (int i = 0; i < _tarValues.size(); i++) {
						data.append(((TarValue) _tarValues.get(i)).toBytes());
					}
				}
			}
		}
	}

	/**
	 * Resets the fields without restoring the constructor defaults, leaving priority and menu text
	 * length at 0 before a fresh parse.
	 */
	protected void clear() {
		_toolkitPriorityLevel = 0x00;
		_maxNumberOfTimers = 0;
		_maxMenuTextLength = 0;
		_menuEntries.clear();
		_maxNumberOfChannels = -1;
		_msl = null;
		_tarValues.clear();
	}

	/**
	 * Parses the layout written by appendToBytes starting at index and returns the index after the
	 * last byte consumed. Menu entries and TARs are added to the current lists, so an instance
	 * that is reused needs clear() first.
	 */
	protected int from(Bytes data, int index, boolean addPreSetData) {
		try {
			int i = index;
			_toolkitPriorityLevel = data.get(i++);
			_maxNumberOfTimers = data.get(i++);
			_maxMenuTextLength = data.get(i++);
			int count = data.get(i++);
			for (int j = 0; j < count; j++) {
				// Each menu entry takes two bytes, so count entries use 2 × count bytes after the
				// count byte.
				_menuEntries.add(new MenuEntry(data.get(i), data.get(i + 1)));
				i += 2;
			}
			// Each optional field is read only if bytes remain or addPreSetData is set; when the
			// flag is set on short input, the read fails and is rethrown as
			// IllegalArgumentException.
			if (data.getLength() > i || addPreSetData) {
				_maxNumberOfChannels = data.get(i++);
				if (data.getLength() > i || addPreSetData) {
					int mslLength = data.get(i++);
					// A zero length means no security level, and _msl keeps its current value;
					// otherwise the length covers the parameter byte and the data.
					if (mslLength > 0) {
						_msl = new MinimumSecurityLevel(data.get(i), data.getMid(i + 1, mslLength - 1));
						i += mslLength;
					}
					if (data.getLength() > i || addPreSetData) {
						int tarLength = data.get(i++);
						int tarCount = tarLength / 3;
						// For example, a length of 6 gives two TARs, while 7 is rejected because
						// it is not a multiple of three.
						if (tarCount * 3 != tarLength) throw new IllegalArgumentException("Illegal TAR values");
						for (int j = 0; j < tarCount; j++) {
							_tarValues.add(new TarValue(data.getMid(i, 3)));
							i += 3;
						}
					}
				}
			}
			return i;
		}
		catch (IllegalArgumentException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public int getMaxMenuTextLength() {
		return _maxMenuTextLength;
	}

	public int getMaxNumberOfTimers() {
		return _maxNumberOfTimers;
	}

	/**
	 * Returns a new array, so changing it does not change the stored list.
	 */
	public MenuEntry[] getMenuEntries() {
		return (MenuEntry[]) _menuEntries.toArray(new MenuEntry[_menuEntries.size()]);
	}

	public MinimumSecurityLevel getMinimumSecurityLevel() {
		return _msl;
	}

	public TarValue[] getTarValues() {
		return (TarValue[]) _tarValues.toArray(new TarValue[_tarValues.size()]);
	}

	public int getToolkitPrioryLevel() {
		return _toolkitPriorityLevel;
	}

	/**
	 * Both overloads pass null for namespace and prefix; a null name lets the four-argument form
	 * choose its element name.
	 */
	public Element saveXml(Element parent) throws XmlSaveException {
		return saveXml(parent, null, null, null);
	}

	public Element saveXml(Element parent, String name) throws XmlSaveException {
		return saveXml(parent, null, null, name);
	}

	public void setMaxMenuTextLength(int maxMenuTextLength) {
		// Only the upper byte bound is checked here; the same check is applied in
		// setMaxNumberOfTimers and setToolkitPriorityLevel.
		if (maxMenuTextLength > 255) throw new IllegalArgumentException("specified value out of range");
		_maxMenuTextLength = maxMenuTextLength;
	}

	public void setMaxNumberOfTimers(int maxNumberOfTimers) {
		if (maxNumberOfTimers > 255) throw new IllegalArgumentException("specified value out of range");
		_maxNumberOfTimers = maxNumberOfTimers;
	}

	/**
	 * Replaces the whole list rather than adding to it, unlike addMenuEntry; setTarValues works
	 * the same way for TARs.
	 */
	public void setMenuEntries(MenuEntry[] menuEntries) {
		_menuEntries.clear();
		Util.append(_menuEntries, menuEntries);
	}

	public void setMinimumSecurityLevel(MinimumSecurityLevel msl) {
		_msl = msl;
	}

	public void setTarValues(TarValue[] tarValues) {
		_tarValues.clear();
		Util.append(_tarValues, tarValues);
	}

	public void setToolkitPriorityLevel(int toolkitPrioryLevel) {
		if (toolkitPrioryLevel > 255) throw new IllegalArgumentException("specified value out of range");
		_toolkitPriorityLevel = toolkitPrioryLevel;
	}
}

/*
 * Keeps named properties as strings in a Hashtable. Typed getters parse the stored text and return
 * the caller's default when the key is absent or the text does not parse, and typed setters format
 * values as text. Every setter, plus remove and clear, passes the name, old value and new value to
 * the registered listeners. The map can be written to and rebuilt from a DOM element with one
 * Property child per entry, or emitted as Java statements that rebuild it through
 * setStringProperty. unmodifiable() returns an inner view that reads through to this live instance
 * and throws on every mutating call.
 */
package com.melnerio.offcard.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class StringProperties implements IProperties {
	private static final long serialVersionUID = 8965326174383436735L;

	/**
	 * Keys and values are always Strings, and Hashtable rejects nulls, so setStringProperty with a
	 * null name or value throws NullPointerException.
	 */
	private Hashtable _properties;
	/**
	 * Kept in registration order; the same listener may be added twice and is then notified twice,
	 * and removeListener drops only the first occurrence.
	 */
	private List _listeners = new ArrayList();


	public interface Xml {
		XmlElementName ElementName = new XmlElementName("Properties");
		String PropertyElementName = "Property";
		String NameAttributeName = "Name";
	}

	public StringProperties() {
		_properties = new Hashtable();
	}

	public StringProperties(Element e) throws XmlLoadException {
		this();
		loadXml(e);
	}

	/**
	 * Shares the outer map rather than copying it, so changes made through the outer instance show
	 * up in the view; clone() on the view yields an ordinary modifiable copy with no listeners.
	 */
	class UnmodifiableStringProperties implements IProperties {
		private static final long serialVersionUID = 1180962617735740617L;

		public void addListener(IPropertiesListener listener)
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		public void clear() 
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		public Object clone() 
			{ return StringProperties.this.clone(); }
		public boolean containsKey(String key) 
			{ return StringProperties.this.containsKey(key); }
		public boolean equals(Object o) 
			{ return StringProperties.this.equals(o); }
		public boolean getBooleanProperty(String key, boolean defaultValue) 
			{ return StringProperties.this.getBooleanProperty(key, defaultValue); }
		public Bytes getBytesProperty(String key, Bytes defaultValue) 
			{ return StringProperties.this.getBytesProperty(key, defaultValue); }
		public int getHexIntProperty(String key, int defaultValue) 
			{ return StringProperties.this.getHexIntProperty(key, defaultValue); }
		public int getIntProperty(String key, int defaultValue) 
			{ return StringProperties.this.getIntProperty(key, defaultValue); }
		public int getIntProperty(String key, int radix, int defaultValue) 
			{ return StringProperties.this.getIntProperty(key, radix, defaultValue); }
		public String[] getKeys() 
			{ return StringProperties.this.getKeys(); }
		public String getProperty(String key, Object defaultValue) 
			{ return StringProperties.this.getProperty(key, defaultValue); }
		public String getStringProperty(String key, String defaultValue) 
			{ return StringProperties.this.getStringProperty(key, defaultValue); }
		public int hashCode() 
			{ return StringProperties.this.hashCode(); }
		public boolean isEmpty() 
			{ return StringProperties.this.isEmpty(); }
		public boolean isModifiable() 
			{ return false; }
		public void loadXml(Element e)
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		/**
		 * Lets the outer equals reach the backing map when it is handed a view.
		 */
		private StringProperties modifiable() 
			{ return StringProperties.this; }
		public String remove(String key) 
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		public void removeAllListeners()
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		public boolean removeListener(IPropertiesListener listener)
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		public Element saveXml(Element parent) throws XmlSaveException
			{ return StringProperties.this.saveXml(parent); }
		public Element saveXml(Element parent, String localNameRef) throws XmlSaveException
			{ return StringProperties.this.saveXml(parent, localNameRef); }
		public Element saveXml(Element parent, String namespaceUri, String namespacePrefix, String localNameRef) throws XmlSaveException
			{ return StringProperties.this.saveXml(parent, namespaceUri, namespacePrefix, localNameRef); }
		public void setBooleanProperty(String key, boolean value) 
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		public void setBytesProperty(String key, Bytes value) 
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		public void setHexIntProperty(String key, int value) 
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		public void setIntProperty(String key, int value) 
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		public void setIntProperty(String key, int value, int radix) 
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		public void setProperty(String key, Object value) 
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		public void setStringProperty(String key, String value) 
			{ throw new UnsupportedOperationException("this properties instance is not mutable"); }
		public void toSourceCode(ICodeGenerationContext context) 
			{ StringProperties.this.toSourceCode(context); }
		/**
		 * Already read-only, so it returns itself instead of wrapping again.
		 */
		public IProperties unmodifiable()
			{ return this; }
	}


	public void addListener(IPropertiesListener listener) {
		_listeners.add(listener);
	}

	public void clear() {
		_properties.clear();
		// Fires a single all-null event even when the map was already empty, unlike remove, which
		// stays silent for a missing key.
		firePropertyChanged(null, null, null);
	}

	public Object clone() {
		StringProperties clone = null;
		try {
			clone = (StringProperties)super.clone();
			clone._properties = (Hashtable)_properties.clone();
			// super.clone() would leave the copy sharing this listener list, so the copy starts
			// empty and changes to it notify nobody who registered on the original.
			clone._listeners = new ArrayList();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("internal error while cloning an StringProperties");
		}
		return clone;
	}

	public boolean containsKey(String key) {
		return _properties.containsKey(key);
	}

	public boolean equals(Object o) {
		if ( this == o ) return true;
		// A view and its owner compare equal because only the map contents are compared; listeners
		// play no part.
		if ( !(o instanceof StringProperties || o instanceof UnmodifiableStringProperties) ) return false;
		StringProperties p = (o instanceof StringProperties) ? (StringProperties)o : ((UnmodifiableStringProperties)o).modifiable();
		return _properties.equals(p._properties);
	}

	private void firePropertyChanged(String name, String oldValue, String newValue) {
		if ( _listeners.isEmpty() ) return;
		// Works on a snapshot array, so a listener that adds or removes listeners during the
		// callback does not disturb this loop.
		IPropertiesListener[] listeners = (IPropertiesListener[])_listeners.toArray(new IPropertiesListener[_listeners.size()]);
		for (int i=0; i<listeners.length; i++) listeners[i].propertyChanged(name, oldValue, newValue);
	}

	public boolean getBooleanProperty(String propertyName, boolean defaultValue) {
		String value = (String)_properties.get(propertyName);
		// Matches only the exact lowercase words, so "TRUE", "yes" or "1" all give the default.
		if ( "true".equals(value) ) return true;
		if ( "false".equals(value) ) return false;
		return defaultValue;
	}

	public Bytes getBytesProperty(String propertyName, Bytes defaultValue) {
		String value = (String)_properties.get(propertyName);
		if ( value != null)
			try {
				return new Bytes(value);
			} catch (Exception e) {
				// Any exception from the Bytes constructor is swallowed, so malformed text reads
				// as the default.
				return defaultValue;
			}
		return defaultValue;
	}

	public int getHexIntProperty(String propertyName, int defaultValue) {
		String value = (String)_properties.get(propertyName);
		// Read as unsigned, the inverse of the two's-complement form setHexIntProperty writes, so
		// "FFFFFFFF" gives -1. A "0x" prefix, a minus sign and values above FFFFFFFF give the
		// default.
		if ( value != null)
			try {
				return Integer.parseUnsignedInt(value, 16);
			} catch (Exception e) {
				return defaultValue;
			}
		return defaultValue;
	}

	public int getIntProperty(String propertyName, int defaultValue) {
		String value = (String)_properties.get(propertyName);
		if ( value != null)
			try {
				// Decimal with an optional sign; text such as "0x10", "1.5" or a value beyond the
				// int range gives the default.
				return Integer.valueOf(value).intValue();
			} catch (Exception e) {
				return defaultValue;
			}
		return defaultValue;
	}

	public int getIntProperty(String propertyName, int radix, int defaultValue) {
		String value = (String)_properties.get(propertyName);
		if ( value != null)
			try {
				// setIntProperty(name, 255, 16) stores "FF", which this reads back as 255; a
				// signed "-FF" reads back as -255, and an invalid radix also gives the default.
				return Integer.valueOf(value, radix).intValue();
			} catch (Exception e) {
				return defaultValue;
			}
		return defaultValue;
	}

	/**
	 * Order follows the Hashtable's internal layout, not insertion order.
	 */
	public String[] getKeys() {
		Set keys = _properties.keySet();
		return (String[])keys.toArray(new String[keys.size()]);
	}

	public String getProperty(String name, Object defaultValue) {
		String value = (String)_properties.get(name);
		if ( value != null ) return value;
		// A non-String default is turned into text, so an Integer 5 gives "5".
		if ( defaultValue != null ) return defaultValue.toString();
		return null;
	}

	public String getStringProperty(String name, String defaultValue) {
		String value = (String)_properties.get(name);
		if ( value != null ) return value;
		return defaultValue;
	}

	public int hashCode() {
		return _properties.hashCode();
	}

	public boolean isEmpty() {
		return _properties.isEmpty();
	}

	public boolean isModifiable() {
		return true;
	}

	public void loadXml(Element e) throws XmlLoadException {
		try {
			// Clearing first fires one all-null event, and each loaded property then fires its own
			// event; a failure part way through leaves the map cleared and partly filled.
			clear();

			Element[] props = Util.Dom.getElementsByTagNameNs(e, Xml.PropertyElementName);
			for (int i=0; i<props.length; i++) {
				String name = props[i].getAttribute(Xml.NameAttributeName);
				// When two Property elements carry the same name, the later one wins.
				setStringProperty(name, props[i].getTextContent());
			}
		} catch (Exception ex) {
			throw new XmlLoadException(this, ex);
		}
	}

	public String remove(String key) {
		String value = (String)_properties.remove(key);
		if ( value != null )
			firePropertyChanged(key, value, null);
		return value;
	}

	public void removeAllListeners() {
		_listeners.clear();
	}

	public boolean removeListener(IPropertiesListener listener) {
		return _listeners.remove(listener);
	}

	public Element saveXml(Element parent) throws XmlSaveException {
		return saveXml(parent, null, null, null);
	}

	public Element saveXml(Element parent, String localNameRef) throws XmlSaveException {
		return saveXml(parent, null, null, localNameRef);
	}

	/**
	 * Child elements follow the Hashtable's enumeration order, so two saves of equal maps need not
	 * list properties in the same order; the finished element is appended to parent only after all
	 * children are built.
	 */
	public Element saveXml(Element parent, String namespaceUri, String namespacePrefix, String localNameRef) throws XmlSaveException {
		try {
			Element e = Util.Dom.createElementNs(parent, namespaceUri, namespacePrefix, localNameRef, Xml.ElementName);
			Enumeration keys = _properties.keys();
			while ( keys.hasMoreElements() ) {
				String key = (String)keys.nextElement();
				String value = (String)_properties.get(key);
				Element prop = Util.Dom.createElementNs(e, namespaceUri, namespacePrefix, Xml.PropertyElementName);
				prop.setAttribute(Xml.NameAttributeName, key);
				prop.setTextContent(value);
				e.appendChild(prop);
			}
			parent.appendChild(e);
			return e;
		} catch (Exception ex) {
			throw new XmlSaveException(this, ex);
		}
	}

	public void setBooleanProperty(String name, boolean value) {
		// The old value is read before the put so listeners can see both; an event fires even when
		// the new text equals the old.
		String oldValue = getStringProperty(name, null);
		String newValue = value ? "true" : "false";
		_properties.put(name, newValue);
		firePropertyChanged(name, oldValue, newValue);
	}

	public void setBytesProperty(String name, Bytes value) {
		String oldValue = getStringProperty(name, null);
		// The Bytes text form is stored as is, so getBytesProperty can rebuild the value only if
		// the Bytes constructor accepts that form; a null value throws NullPointerException.
		String newValue = value.toString();
		_properties.put(name, newValue);
		firePropertyChanged(name, oldValue, newValue);
	}

	public void setHexIntProperty(String name, int value) {
		String oldValue = getStringProperty(name, null);
		// Negative values come out in two's-complement form. For example, -1 becomes "FFFFFFFF",
		// which getHexIntProperty reads back as -1.
		String newValue = Integer.toHexString(value).toUpperCase();
		_properties.put(name, newValue);
		firePropertyChanged(name, oldValue, newValue);
	}

	public void setIntProperty(String name, int value) {
		String oldValue = getStringProperty(name, null);
		String newValue = Integer.toString(value);
		_properties.put(name, newValue);
		firePropertyChanged(name, oldValue, newValue);
	}

	public void setIntProperty(String name, int value, int radix) {
		String oldValue = getStringProperty(name, null);
		// Signed output, so -255 in radix 16 becomes "-FF" rather than a two's-complement form.
		String newValue = Integer.toString(value, radix).toUpperCase();
		_properties.put(name, newValue);
		firePropertyChanged(name, oldValue, newValue);
	}

	public void setProperty(String name, Object value) {
		String oldValue = getStringProperty(name, null);
		String newValue = value.toString();
		_properties.put(name, newValue);
		firePropertyChanged(name, oldValue, newValue);
	}

	public void setStringProperty(String name, String value) {
		String oldValue = getStringProperty(name, null);
		_properties.put(name, value);
		firePropertyChanged(name, oldValue, value);
	}

	/**
	 * Emits a declaration and constructor call followed by one setStringProperty call per entry,
	 * each ending in CRLF, as a single fragment handed to the context.
	 */
	public void toSourceCode(ICodeGenerationContext context){
		String className=context.addImport(this.getClass());
		StringBuffer fragment= new StringBuffer();
		fragment.append(className).append(" ");
		fragment.append(context.getVariable()).append(" = new ");
		fragment.append(className).append("();\r\n");
		
		for(Iterator i= _properties.keySet().iterator();i.hasNext();){
			String key = (String) i.next();
			String value=(String) _properties.get(key);
			fragment.append(context.getVariable()).append(".setStringProperty(\"");
			fragment.append(escapeSource(key)).append("\", \"").append(escapeSource(value)).append("\");\r\n");
		}
		context.addCodeFragment(fragment.toString());	
		
	}

	/**
	 * Escapes the four characters that would break a Java string literal or its line, so a"b
	 * becomes a\"b and a line break becomes \n; every other character is copied unchanged.
	 */
	private static String escapeSource(String s) {
		StringBuffer b = new StringBuffer();
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
	
	public String toString() {
		String result = _properties.toString();
		// Strips the braces from the Hashtable's text, so {a=1, b=2} becomes "a=1, b=2" and an
		// empty map becomes an empty string.
		return result.substring(1, result.length() - 1);
	}

	public IProperties unmodifiable() {
		// Each call builds a new view, and views of the same instance compare equal by content.
		return new UnmodifiableStringProperties();
	}
}

/*
 * Holds the attributes every key set shares (version, key index, name, AID and the confidential
 * and default flags) and moves them between the object, XML attributes, generated Java source and
 * a readable text dump. Subclasses call loadXml through super and use the five-argument saveXml to
 * create their element, then add their own key child elements. toSourceCode only appends setter
 * calls, so a subclass must emit its declaration fragment before calling super. Version and index
 * pass through setters that call Bytes.assertByte, and loadXml uses those same setters.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public abstract class GpKeySet implements IGpKeySet {

	/**
	 * Starts as a fresh Aid so toString and toSourceCode can call isEmpty without a null check.
	 * setAid calls assign on this instance and does not replace it.
	 */
	protected Aid _aid = new Aid();
	private boolean _isConfidential = false;
	private boolean _isDefault = false;
	protected int _keyIndex;
	protected int _keySetVersion;
	protected String _name = new String();

	public Object clone() {
		GpKeySet clone = null;
		try {
			clone = (GpKeySet)super.clone();
			// super.clone copies fields shallowly, so without this line the copy and the original
			// would share one Aid object.
			clone._aid = (Aid)_aid.clone();
		} catch (CloneNotSupportedException ex ) {
			throw new RuntimeException( "internal error while cloning a CommandApdu" );
		}
		return clone;
	}

	/**
	 * Returns null by default. Both subclasses in this package override it and forward to their
	 * encoder.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
		return null;
	}

	public Aid getAid() {
		return _aid;
	}

	public int getKeyIndex() {
		return _keyIndex;
	}

	public int getKeySetVersion() {
		return _keySetVersion;
	}

	public String getName() {
		return _name;
	}

	public boolean isConfidential() {
		return _isConfidential;
	}

	public boolean isDefault() {
		return _isDefault;
	}

	public void loadXml( Element nodeRoot ) throws XmlLoadException {
		try {
			// loadXml goes through the setters, so a value that fails Bytes.assertByte ends up as
			// an XmlLoadException.
			setKeySetVersion( Util.Dom.getAttributeValue( nodeRoot, Xml.VersionAttributeName, 16, 0 ) );
			setKeyIndex( Util.Dom.getAttributeValue( nodeRoot, Xml.IdentifierAttributeName, 16, 0 ) );
			_name = nodeRoot.getAttribute( Xml.NameAttributeName );
			_aid = new Aid( nodeRoot.getAttribute( Xml.AidAttributeName ) );
			// DOM getAttribute returns an empty string for a missing attribute, so an absent flag,
			// or any text other than "true" in any letter case, loads as false.
			_isConfidential = "true".equalsIgnoreCase( nodeRoot.getAttribute( Xml.ConfidentialAttributeName ) );
			_isDefault = "true".equalsIgnoreCase( nodeRoot.getAttribute( Xml.DefaultAttributeName ) );
		} catch( Exception ex ) {
			// Any failure, including a bad AID string, is wrapped together with this object.
			throw new XmlLoadException( this, ex );
		}
	}

	public Element saveXml( Element nodeRoot ) throws XmlSaveException {
		// Forwards to the four-argument overload that each subclass implements, passing a null
		// namespace, prefix and element name.
		return saveXml( nodeRoot, null, null, null );
	}

	public Element saveXml( Element nodeRoot, String elementName ) throws XmlSaveException {
		return saveXml( nodeRoot, null, null, elementName );
	}

	/**
	 * Creates the element and writes the common attributes but does not append it. Each subclass
	 * appends the element to nodeRoot itself.
	 */
	protected Element saveXml( Element nodeRoot, String namespaceURI, String namespacePrefix, String elementName, XmlElementName xmlElementName ) throws XmlSaveException {
		try {
			Element element = Util.Dom.createElementNs( nodeRoot, namespaceURI, namespacePrefix, elementName, xmlElementName );
			// Version and index are written through a one-byte Bytes value, which matches the byte
			// range the setters enforce.
			element.setAttribute( Xml.VersionAttributeName, new Bytes(1).assign( _keySetVersion ).toString() );
			element.setAttribute( Xml.IdentifierAttributeName, new Bytes(1).assign(_keyIndex).toString() );
			Util.Dom.setAttribute( element, Xml.AidAttributeName, _aid.toString(true) );
			Util.Dom.setAttribute( element, Xml.NameAttributeName, _name );
			// The flags are written only when set, so a key set without them is saved as before.
			if( _isConfidential ) {
				element.setAttribute( Xml.ConfidentialAttributeName, "true" );
			}
			if( _isDefault ) {
				element.setAttribute( Xml.DefaultAttributeName, "true" );
			}
			return element;
		} catch( Exception ex ) {
			throw new XmlSaveException( this, ex );
		}
	}

	public void setAid( Aid aid ) {
		// Calls assign on the held Aid, which clone relies on being a separate instance.
		_aid.assign( aid );
	}

	/**
	 * There is no way to clear this flag except by loading XML again.
	 */
	public void setConfidential() {
		_isConfidential = true;
	}

	public void setDefault( boolean isDefault ) {
		_isDefault = isDefault;
	}

	public void setKeyIndex( int keyIndex ) {
		Bytes.assertByte( keyIndex );
		_keyIndex = keyIndex;
	}

	public void setKeySetVersion( int keySetVersion ) {
		Bytes.assertByte( keySetVersion );
		_keySetVersion = keySetVersion;
	}

	public void setName( String name ) {
		_name = Util.assign( name );
	}

	/**
	 * Only values that differ from a new object's defaults are emitted: a version or index of
	 * zero, a false flag and an empty AID are left out. The calls use the variable name the
	 * context supplies.
	 */
	public void toSourceCode( ICodeGenerationContext codeGenerationContext ) {
		StringBuffer sb = new StringBuffer();
		final String terminator = ";\r\n";
		if( _keySetVersion != 0 ) {
			sb.append( codeGenerationContext.getVariable() ).append( ".setKeySetVersion(" ).append( "0x" ).append( Util.byteToHexString( _keySetVersion ) ).append( ")" ).append( terminator );
		}
		if( _keyIndex != 0 ) {
			sb.append( codeGenerationContext.getVariable() ).append( ".setKeyIndex(" ).append( "0x" ).append( Util.byteToHexString( _keyIndex ) ).append( ")" ).append( terminator );
		}
		if( _isConfidential ) {
			sb.append( codeGenerationContext.getVariable() ).append( ".setConfidential()" ).append( terminator );
		}
		if( _isDefault ) {
			sb.append( codeGenerationContext.getVariable() ).append( ".setDefault(true)" ).append( terminator );
		}
		if( !_aid.isEmpty() ) {
			sb.append( codeGenerationContext.getVariable() ).append( ".setAid(" ).append( _aid.toSourceCode(codeGenerationContext) ).append( ")" ).append( terminator );
		}
		codeGenerationContext.addCodeFragment( sb.toString() );
	}

	public String toString() {
		// A confidential key set shows nothing but this line, which hides its name, version, index
		// and AID.
		if( _isConfidential ) {
			return "Confidential key set" + "\r\n";
		}
		StringBuffer sb = new StringBuffer();
		if( _name.length() > 0 ) {
			sb.append( "Name: " ).append( _name ).append( "\r\n" );
		}
		// A zero version or index is treated as unset and is not printed.
		if( _keySetVersion > 0 ) {
			sb.append( "Version: " ).append( new Bytes(1).set(0, _keySetVersion ).toString() ).append( "\r\n" );
		}
		if( _keyIndex > 0 ) {
			sb.append( "Index/Identifier: " ).append( new Bytes( 1 ).set(0, _keyIndex ).toString() ).append( "\r\n" );
		}
		if( !_aid.isEmpty() ) {
			sb.append( "Security Domain Aid: " ).append( _aid.toString( false ) ).append( "\r\n" );
		}
		return sb.toString();
	}

	public static interface Xml {
		public static final String IdentifierAttributeName = "Identifier";
		public static final String VersionAttributeName = "Version";
		public static final String NameAttributeName = "Name";
		public static final String AidAttributeName = "Aid";
		public static final String ConfidentialAttributeName = "Confidential";
		public static final String DefaultAttributeName = "Default";
	}
}

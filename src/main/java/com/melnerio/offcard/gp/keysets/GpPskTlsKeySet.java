/*
 * A GlobalPlatform pre-shared-key TLS key set: one secret key plus a cipher suite, added on top of
 * GpKeySet's common attributes. It is built either from a key and suite or from XML. loadXml reads
 * the base attributes, then the UniqueName attribute, then the first child element, which carries
 * the suite name and wraps the serialized key. Java serialization stores the transient suite by
 * name in writeObject and maps it back in readObject through CipherSuiteType.from, so the ==
 * comparisons against the shared constants keep working. The suite determines the algorithm names
 * reported for data encryption and for the key check value.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.ISecretKey;
import com.melnerio.offcard.crypto.SecretKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class GpPskTlsKeySet extends GpKeySet {
	private static final long serialVersionUID = -7376734527183506718L;
	
	ISecretKey _key;
	/**
	 * Serialized by hand as its name string; see writeObject and readObject.
	 */
	transient CipherSuiteType _cipherSuiteType;
	/**
	 * Never null after setUniqueName, which maps null to an empty string.
	 */
	String _uniqueName = new String();


	/**
	 * Field initializers run before loadXml, so _uniqueName is already an empty string if loading
	 * fails partway.
	 */
	public GpPskTlsKeySet( Element nodeRoot ) throws XmlLoadException {
		loadXml( nodeRoot );
	}

	public GpPskTlsKeySet(ISecretKey key, CipherSuiteType cipherSuiteType ) {
		_key = key;
		_cipherSuiteType = cipherSuiteType;
	}

	public Object clone() {
		GpPskTlsKeySet clone = (GpPskTlsKeySet)super.clone();
		// Assumes the key is a SecretKey; any other ISecretKey implementation fails this cast. The
		// suite reference stays shared, which fits the single-instance constants.
		clone._key = (ISecretKey)((SecretKey)_key).clone();
		return clone;
	}

	public CipherSuiteType getCipherSuiteType() {
		return _cipherSuiteType;
	}

	/**
	 * Returns null for NullSha and NullSha256, and for a suite that is not set. Example:
	 * Aes256CbcSha gives the AES/CBC string.
	 */
	public String getDataEncryptionAlgorithm(){
		String algo = null;
		if(_cipherSuiteType == CipherSuiteType.Aes128CbcSha || 
		   _cipherSuiteType == CipherSuiteType.Aes128CbcSha256 || 
		   _cipherSuiteType == CipherSuiteType.Aes256CbcSha){
			algo = "AES/CBC/ISO9797-1M1Padding";
		}
		else if(_cipherSuiteType == CipherSuiteType.DesEdeCbcSha){
			algo = "DESede/ECB/ISO9797-1M1Padding";
		}
			
		return algo;
	}
	
	public String getKeyChackValueAlgorithm(){
		String str = "SHA1";
		// Only the two suites ending in 256 use SHA-256. Every other suite, Aes256CbcSha included,
		// gets SHA1.
		if(_cipherSuiteType == CipherSuiteType.Aes128CbcSha256 || 
		   _cipherSuiteType == CipherSuiteType.NullSha256){
			str = "SHA-256";
		}
		
		return str;
	}
	
	public IPutKeyDataEncoder.EncodedKeyData getEncoded( IPutKeyDataEncoder encoder ) {
		return encoder.encodePskTlsKeySet( this );
	}

	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining( IPutKeyDataEncoder encoder ) {
		// Encodes exactly as getEncoded does; this class does not separate the chained and
		// unchained forms.
		return encoder.encodePskTlsKeySet( this );
	}

	public ISecretKey getKey() {
		return _key;
	}

	public String getUniqueName() {
		// Guards against a null value, for example one left by deserialization, so callers always
		// get a string.
		if( _uniqueName == null ) {
			return new String();
		}
		return _uniqueName;
	}

	public void loadXml( Element nodeRoot ) throws XmlLoadException {
		try {
			super.loadXml( nodeRoot );
			// Takes the first child element as the PskTlsKey element without checking its name, so
			// element order in the XML matters.
			Element nodePskTlsKey = Util.Dom.getFirstChildElement( nodeRoot );
			setUniqueName( nodeRoot.getAttribute( Xml.UniqueNameAttributeName ) );
			// An unknown suite name throws IllegalArgumentException, which is wrapped below into
			// an XmlLoadException.
			_cipherSuiteType = CipherSuiteType.from( nodePskTlsKey.getAttribute( Xml.CipherSuiteTypeAttributeName ) );
			// The key is the first child element of PskTlsKey, turned into a model by
			// ModelTransformer.
			_key = (ISecretKey)ModelTransformer.createModelFromXmlNode( Util.Dom.getFirstChildElement( nodePskTlsKey ) );
		} catch( XmlLoadException ex ) {
			// Passed through unchanged, which keeps an exception from super.loadXml from being
			// wrapped a second time.
			throw ex;
		} catch( Exception ex ) {
			throw new XmlLoadException( this, ex );
		}
	}

	public Element saveXml( Element nodeRoot, String namespaceURI, String namespacePrefix, String elementName ) throws XmlSaveException {
		try {
			Element nodeSelf = super.saveXml( nodeRoot, namespaceURI, namespacePrefix, elementName, Xml.ElementName );
			// Appended to nodeRoot before its children are added, unlike GpReceiptKeySet, which
			// appends last.
			nodeRoot.appendChild( nodeSelf );
			// Left out when empty, which matches loading, where a missing attribute reads back as
			// an empty string.
			if( _uniqueName.length() > 0 ) {
				nodeSelf.setAttribute( Xml.UniqueNameAttributeName, _uniqueName );
			}
			Element nodePskTlsKey = Util.Dom.createElementNs( nodeSelf, namespaceURI, namespacePrefix, Xml.PskTlsKeyElementName );
			nodeSelf.appendChild( nodePskTlsKey );
			// Writes the registered name that CipherSuiteType.from maps back to the constant when
			// loading.
			nodePskTlsKey.setAttribute( Xml.CipherSuiteTypeAttributeName, _cipherSuiteType.toString() );
			_key.saveXml( nodePskTlsKey, namespaceURI, namespacePrefix, null );
			return nodeSelf;
		} catch( XmlSaveException ex ) {
			throw ex;
		} catch( Exception ex ) {
			throw new XmlSaveException( this, ex );
		}
	}

	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The cipher suite is transient. Its name, written last by writeObject, maps back to the
		// shared constant.
		_cipherSuiteType = CipherSuiteType.from( (String)in.readObject() );
	}

	public void setUniqueName( String name ) {
		if( name == null ) {
			_uniqueName = new String();
		} else {
			_uniqueName = name;
		}
	}

	public void toSourceCode( ICodeGenerationContext cgc ) {
		// Emits "Type v = new Type(new KeyClass(value), CipherSuiteType.CONSTANT);" and then lets
		// super append the setter calls for v.
		String typeName = cgc.addImport( getClass() );
		StringBuffer sb = new StringBuffer();
		sb.append( typeName ).append( " " ).append( cgc.getVariable() ).append( " = new " ).append( typeName );
		sb.append( "(new " ).append( cgc.addImport( _key.getClass() ) ).append( "(" ).append( _key.getValue().toSourceCode( cgc ) );
		sb.append( "), " ).append( cgc.addImport( CipherSuiteType.class ) ).append( "." ).append( Util.getStaticFieldName( _cipherSuiteType ) );
		sb.append( ");" ).append( "\r\n" );
		cgc.addCodeFragment( sb.toString() );
		super.toSourceCode( cgc );
	}

	private void writeObject( ObjectOutputStream out ) throws IOException {
		out.defaultWriteObject();
		// Written after the default fields; readObject reads it back at the same position in the
		// stream.
		out.writeObject( _cipherSuiteType.toString() );
	}

	public String toString() {
		// A confidential key set shows only the base class's single line, which keeps the key
		// value out of the text.
		if( isConfidential() ) {
			return super.toString();
		}
		StringBuffer sb = new StringBuffer( "GlobalPlatform PSK TLS key" + "\r\n" );
		sb.append( super.toString() );
		sb.append( Util.indent( "Cipher Suite: " + _cipherSuiteType.toString(), "  " ) ).append( "\r\n" );
		if( getUniqueName().length() > 0 ) {
			sb.append( Util.indent( "Unique Name: " + getUniqueName(), "  " ) ).append( "\r\n" );
		}
		sb.append( Util.indent( _key.toString(), "  " ) );
		return sb.toString();
	}

	/**
	 * A fixed set of suite constants with a private constructor, so each name has exactly one
	 * instance and == comparisons are valid.
	 */
	public static class CipherSuiteType {
		// must be initialized before the constants, whose constructors register in it
		private static Map _nameMap = new HashMap();

		public static final CipherSuiteType DesEdeCbcSha = new CipherSuiteType( "3DES_EDE_CBC_SHA" );
		public static final CipherSuiteType Aes128CbcSha = new CipherSuiteType( "AES128_CBC_SHA" );
		public static final CipherSuiteType NullSha = new CipherSuiteType( "NULL_SHA" );
		public static final CipherSuiteType Aes128CbcSha256 = new CipherSuiteType( "AES128_CBC_SHA256" );
		public static final CipherSuiteType NullSha256 = new CipherSuiteType( "NULL_SHA256" );
		public static final CipherSuiteType Aes256CbcSha = new CipherSuiteType( "AES256_CBC_SHA" );

		private String _name;

		/**
		 * Exact, case-sensitive lookup. An unknown name, or null, finds nothing and throws
		 * IllegalArgumentException.
		 */
		public static CipherSuiteType from( String name ) {
			CipherSuiteType cst = (CipherSuiteType)_nameMap.get( name );
			if( cst == null ) {
				throw new IllegalArgumentException( "invalid cipher suite name" );
			}
			return cst;
		}

		private CipherSuiteType(String name){
			_name = name;
			// Each constant registers itself under its name; a second constant with the same name
			// would replace the first in the map.
			_nameMap.put( name, this );
		}

		public String toString() {
			return _name;
		}
	}

	public static interface Xml {
		public static final XmlElementName ElementName = new XmlElementName( "GpPskTlsKeySet" );
		public static final String PskTlsKeyElementName = "PskTlsKey";
		public static final String CipherSuiteTypeAttributeName = "CipherSuiteType";
		public static final String UniqueNameAttributeName = "UniqueName";
	}
}

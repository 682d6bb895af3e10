/*
 * A receipt key set that holds one DES-EDE key on top of GpKeySet's common attributes. It is built
 * from raw key bytes or from XML. The key is read from the first child of a ReceiptKey element and
 * written back under a new ReceiptKey element. PUT KEY encoding is handed to the encoder's receipt
 * method. toSourceCode emits a constructor call with the key bytes and then the base class's
 * setter calls.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class GpReceiptKeySet extends GpKeySet implements IGpReceiptKeySet {

	private static final long serialVersionUID = 5257803676745621650L;
	
	DesEdeKey _receiptKey;

	public GpReceiptKeySet( Element nodeRoot ) throws XmlLoadException {
		loadXml( nodeRoot );
	}

	public GpReceiptKeySet( final Bytes keyValue ) {
		// The raw bytes are wrapped in a DesEdeKey.
		_receiptKey = new DesEdeKey( keyValue );
	}

	public Object clone() {
		GpReceiptKeySet clone = (GpReceiptKeySet)super.clone();
		// Gives the copy its own key object so that the copy and the original do not share it.
		clone._receiptKey = (DesEdeKey)_receiptKey.clone();
		return clone;
	}

	public IPutKeyDataEncoder.EncodedKeyData getEncoded( IPutKeyDataEncoder encoder ) {
		return encoder.encodeReceiptKeySet( this );
	}

	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining( IPutKeyDataEncoder encoder ) {
		return encoder.encodeReceiptKeySet( this );
	}

	public Bytes getKeyValue() {
		return _receiptKey.getValue();
	}

	public void loadXml( Element nodeRoot ) throws XmlLoadException {
		try {
			super.loadXml( nodeRoot );
			// The ReceiptKey element is looked up by name, so it does not have to be the first
			// child.
			Element nodeReceiptKey = Util.Dom.getElementByTagNameNsAsserted( nodeRoot, Xml.ReceiptKeyElementName );
			_receiptKey = new DesEdeKey( Util.Dom.getFirstChildElement( nodeReceiptKey ) );
		} catch( XmlLoadException ex ) {
			throw ex;
		} catch( Exception ex ) {
			throw new XmlLoadException( this, ex );
		}
	}

	public Element saveXml( Element nodeRoot, String namespaceURI, String namespacePrefix, String elementName ) throws XmlSaveException {
		try {
			// The element is filled with the key first and appended to nodeRoot last, after every
			// child has been added.
			Element nodeSelf = super.saveXml( nodeRoot, namespaceURI, namespacePrefix, elementName, Xml.ElementName );
			Element nodeReceiptKey = Util.Dom.createElementNs( nodeSelf, namespaceURI, namespacePrefix, Xml.ReceiptKeyElementName );
			_receiptKey.saveXml( nodeReceiptKey, namespaceURI, namespacePrefix, null );
			nodeSelf.appendChild( nodeReceiptKey );
			nodeRoot.appendChild( nodeSelf );
			return nodeSelf;
		} catch( XmlSaveException ex ) {
			throw ex;
		} catch( Exception ex ) {
			throw new XmlSaveException( this, ex );
		}
	}

	public void toSourceCode( ICodeGenerationContext cgc ) {
		String typeName = cgc.addImport( getClass() );
		StringBuffer sb = new StringBuffer();
		sb.append( typeName ).append( " " ).append( cgc.getVariable() ).append( " = new " ).append( typeName );
		sb.append( "(" ).append( "\r\n" );
		// The key bytes go on their own indented line as the single constructor argument.
		sb.append( cgc.getIndent( 1 ) ).append( _receiptKey.getValue().toSourceCode( cgc ) ).append( ");" ).append( "\r\n" );
		cgc.addCodeFragment( sb.toString() );
		super.toSourceCode( cgc );
	}

	public String toString() {
		// A confidential key set returns only the base class's single line, so the receipt key
		// value is never printed.
		if( isConfidential() ) {
			return super.toString();
		}
		StringBuffer sb = new StringBuffer( "GlobalPlatform receipt key set" + "\r\n" );
		sb.append( super.toString() );
		sb.append( "Receipt key:" ).append( Util.indent( _receiptKey.toString(), " " ) );
		return sb.toString(); 
	}

	public static interface Xml {
		public static final XmlElementName ElementName = new XmlElementName( "GpReceiptKeySet" );
		public static final String ReceiptKeyElementName = "ReceiptKey";
	}
}

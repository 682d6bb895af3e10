package com.melnerio.offcard.gp.card.ota;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The collection of SMS parameters used for OTA communication.
 */
public class OtaParameters
implements IXmlNsSerializable, Serializable, Cloneable
{
	private static final long serialVersionUID = -1180658353134855176L;
	/**
	 * Defaults used by the no-argument constructor only. loadXml replaces every field, and an
	 * optional element missing from the XML becomes empty, null or zero rather than one of these
	 * values.
	 */
	private Bytes _terminalProfile = new Bytes("FF FF F7 FF FF FF FF FF FF");
	private String _serviceCenterAddress = "09";
	private String _originatorAddress = "08";
	/**
	 * A null time stamp stays null: saveXml omits it and toString shows it as "current".
	 */
	private String _timeStamp = null;
	private int _classByte = 0xa0;
	private int _firstByte = 0x44;
	private int _protocolIdentifier = 0x7f;
	private int _dataCodingScheme = 0xf6;
	private int _referenceNumber = 0x00;
	private boolean _incrementReference = false;
	private Bytes _initialCommand = new Bytes("80 CA 00 42 00");
	/**
	 * Zero doubles as "not set". saveXml omits a zero TonNpi, and loadXml reads a missing element
	 * back as zero.
	 */
	private int _tonNpi = 0x00;
	
	/**
	 * Constructor of default OTA parameters.
	 */
	public OtaParameters()
	{
	}

	/**
	 * Constructor of OTA parameters loaded from XML.
	 * @param elem - a DOM element containing the element representation
	 * 				 of the data object.
	 * @throws XmlLoadException - In case of any error (more specific by providing 
	 * 							  the causing exception).
	 */
	public OtaParameters(Element elem)
	throws XmlLoadException
	{
		loadXml(elem);
	}

	/**
	 * Creates and returns a copy of this object.
	 */
	public Object clone()
	{
		OtaParameters clone = null;
		try
		{
			// The shallow copy from super.clone shares the Bytes instances, so they are cloned
			// here. Without this, the setters would reach the other object, because they call
			// assign on the held instance, and so would callers holding a getter's result. Strings
			// and ints need no copy.
			clone = (OtaParameters)(super.clone());
			if(_terminalProfile != null)
			{
				clone._terminalProfile = (Bytes)(_terminalProfile.clone());
			}
			if(_initialCommand != null)
			{
				clone._initialCommand = (Bytes)(_initialCommand.clone());
			}
		}
		catch(CloneNotSupportedException ex)
		{
			// This cannot occur while the class implements Cloneable. It is wrapped as unchecked
			// so clone needs no throws clause.
			throw new RuntimeException("internal error while cloning a OtaParameters instance");
		}
		return (clone);
	}

    /**
     * @return	Value of <i>ClassByte</i> attribute.
     */
	public int getClassByte()
	{
		return (_classByte);
	}

    /**
     * @return	Value of <i>DataCodingScheme</i> attribute.
     */
	public int getDataCodingScheme()
	{
		return (_dataCodingScheme);
	}

    /**
     * @return	Value of <i>FirstByte</i> attribute.
     */
	public int getFirstByte()
	{
		return (_firstByte);
	}
	
    /**
     * @return	Value of <i>InitialCommand</i> attribute.
     */
	public Bytes getInitialCommand()
	{
		// Returns the held instance, not a copy, so changing the result changes this object.
		return (_initialCommand);
	}

    /**
     * @return	Value of <i>OriginatorAddress</i> attribute.
     */
	public String getOriginatorAddress()
	{
		return (_originatorAddress);
	}

    /**
     * @return	Value of <i>ProtocolIdentifier</i> attribute.
     */
	public int getProtocolIdentifier()
	{
		return (_protocolIdentifier);
	}

    /**
     * @return	Value of <i>ReferenceNumber</i> attribute.
     */
	public int getReferenceNumber()
	{
		return (_referenceNumber);
	}

    /**
     * @return	Value of <i>ServiceCenterAddress</i> attribute.
     */
	public String getServiceCenterAddress()
	{
		return (_serviceCenterAddress);
	}

    /**
     * @return	Value of <i>TerminalProfile</i> attribute.
     */
	public Bytes getTerminalProfile()
	{
		// Returns the held instance, not a copy, so changing the result changes this object.
		return (_terminalProfile);
	}

    /**
     * @return	Value of <i>TimeStamp</i> attribute.
     */
	public String getTimeStamp()
	{
		return (_timeStamp);
	}

    /**
     * @return	Value of <i>TonNpi</i> attribute.
     */
	public int getTonNpi()
	{
		return (_tonNpi);
	}

    /**
     * @return	Value of <i>IsReferenceIncremented</i> attribute.
     */
	public boolean isReferenceIncremented()
	{
		return (_incrementReference);
	}

	/**
	 * XML names used for the <i>OtaParameters</i> element.
	 */
	public interface Xml
	{
		/**
		 * XML element name for <i>OtaParameters</i> element.
		 */
		public static final XmlElementName ElementName = new XmlElementName("OtaParameters");

		/**
		 * XML element name for <i>TerminalProfile</i> element.
		 */
		public static final String TerminalProfileElementName = "TerminalProfile";
		
		/**
		 * XML element name for <i>ServiceCenterAddress</i> element.
		 */
		public static final String ServiceCenterAddressElementName = "ServiceCenterAddress";
		
		/**
		 * XML element name for <i>OriginatorAddress</i> element.
		 */
		public static final String OriginatorAddressElementName = "OriginatorAddress";

		/**
		 * XML element name for <i>TimeStamp</i> element.
		 */
		public static final String TimeStampElementName = "TimeStamp";
		
		/**
		 * XML element name for <i>ClassByte</i> element.
		 */
		public static final String ClassByteElementName = "ClassByte";

		/**
		 * XML element name for <i>FirstByte</i> element.
		 */
		public static final String FirstByteElementName = "FirstByte";

		/**
		 * XML element name for <i>ProtocolIdentifier</i> element.
		 */
		public static final String ProtocolIdentifierElementName = "ProtocolIdentifier";

		/**
		 * XML element name for <i>DataCodingScheme</i> element.
		 */
		public static final String DataCodingSchemeElementName = "DataCodingScheme";
		
		/**
		 * XML element name for <i>ReferenceNumber</i> element.
		 */
		public static final String ReferenceNumberElementName = "ReferenceNumber";

		/**
		 * XML attribute name for <i>Increment</i> attribute.
		 */
		public static final String IncrementAttributeName = "Increment";
		
		/**
		 * XML element name for <i>InitialCommand</i> element.
		 */
		public static final String InitialCommandElementName = "InitialCommand";
		
		/**
		 * XML element name for <i>TonNpi</i> element.
		 */
		public static final String TonNpiElementName = "TonNpi";
	}

	/**
	 * Reconstructs an object from an XML element.
	 * @param elem - a DOM element containing the element representation
	 * 				 of the data object.
	 * @throws XmlLoadException
	 */
	public void loadXml(Element elem)
	throws XmlLoadException
	{
		// Fields are assigned one after another, so if a later element fails, the fields already
		// read keep their new values.
		try
		{
			Element child = null;
			
			child = (Element)Util.Dom.getElementByTagNameNs(elem, Xml.TerminalProfileElementName);
			_terminalProfile = (child!=null) ? new Bytes(child) : new Bytes();

			// Both addresses are read as plain element text, not as hex bytes.
			_serviceCenterAddress = 
				Util.Dom.getElementByTagNameNsAsserted(elem,Xml.ServiceCenterAddressElementName).getTextContent();

			_originatorAddress = 
				Util.Dom.getElementByTagNameNsAsserted(elem,Xml.OriginatorAddressElementName).getTextContent();

			child = (Element)Util.Dom.getElementByTagNameNs(elem, Xml.TimeStampElementName);
			_timeStamp = (child!=null) ? child.getTextContent() : null;

			// Each of these single-byte fields is read as Bytes and converted with toInt. saveXml
			// writes each one back as a one-byte value.
			_classByte = new Bytes(Util.Dom.getElementByTagNameNsAsserted(elem, Xml.ClassByteElementName)).toInt();

			_firstByte = new Bytes(Util.Dom.getElementByTagNameNsAsserted(elem, Xml.FirstByteElementName)).toInt();

			_protocolIdentifier = new Bytes(Util.Dom.getElementByTagNameNsAsserted(elem, Xml.ProtocolIdentifierElementName)).toInt();

			_dataCodingScheme = new Bytes(Util.Dom.getElementByTagNameNsAsserted(elem, Xml.DataCodingSchemeElementName)).toInt();

			Element refNo = Util.Dom.getElementByTagNameNsAsserted(elem, Xml.ReferenceNumberElementName);
			_referenceNumber = new Bytes(refNo).toInt();
			// Only an Increment attribute equal to "true", ignoring case, enables incrementing. A
			// missing attribute or any other value means false.
			_incrementReference = (Util.Dom.getAttributeValue(refNo, Xml.IncrementAttributeName, "false").equalsIgnoreCase("true"));

			child = (Element)Util.Dom.getElementByTagNameNs(elem, Xml.InitialCommandElementName);
			_initialCommand = (child!=null) ? new Bytes(child) : new Bytes();

			child = (Element)Util.Dom.getElementByTagNameNs(elem, Xml.TonNpiElementName);
			_tonNpi = (child!=null) ? new Bytes(child).toInt() : 0;
		}
		catch(XmlLoadException ex)
		{
			// Load errors pass through unchanged. Any other exception, such as a failed cast, is
			// wrapped with this object as context.
			throw ex;
		}
		catch(Exception ex) 
		{
			throw new XmlLoadException(this,ex);
		}
	}
	
	/**
	 * Creates a DOM element representation of the object.<br>
	 * The name of the element will be the element name as
	 * defined in {@link #loadXml(Element)}.
	 * @param base - an element providing the file/document
	 *				 context for creating the new XML element.
	 * @return The newly created element.
	 * @throws XmlSaveException - In case of any error (more specific by providing
	 * 							  the causing exception).
	 */
	public Element saveXml(Element base)
	throws XmlSaveException
	{
		return saveXml(base, null, null, null);
	}

	/**
	 * Creates a DOM element representation of the object.
	 * @param base - an element providing the file/document
	 *				 context for creating the new XML element.
	 * @param name - the name of the new element which should match the
	 * 				 element name as defined in {@link #loadXml(Element)}.
	 * @return The newly created element.
	 * @throws XmlSaveException - In case of any error (more specific by providing
	 * 							  the causing exception).
	 */
	public Element saveXml(Element base, String name)
	throws XmlSaveException
	{
		return saveXml(base, null, null, name);
	}

	/**
	 * Creates a DOM element representation of the object including
	 * namespace definition.
	 * @param base - an element providing the file/document
	 *				 context for creating the new XML element.
	 * @param URI - the namespace URI.
	 * @param prefix - the namespace prefix.
	 * @param name - the name of the new element which should match the
	 * 				 element name as defined in {@link #loadXml(Element)}.
	 * @return The newly created element.
	 * @throws XmlSaveException - In case of any error (more specific by providing
	 * 							  the causing exception).
	 */
	public Element saveXml(Element base, String URI, String prefix, String name)
	throws XmlSaveException
	{
		try
		{
			Element elem = (Element)Util.Dom.createElementNs(base, URI, prefix, name, Xml.ElementName);
		
			// Empty Bytes fields are left out. loadXml reads a missing element back as empty, so
			// an empty value stays empty across a save and load.
			if(!_terminalProfile.isEmpty())
			{
				_terminalProfile.saveXml(elem, URI, prefix, Xml.TerminalProfileElementName);
			}
		
			Element child = (Element)Util.Dom.createElementNs(elem, URI, prefix, Xml.ServiceCenterAddressElementName);
			child.setTextContent(_serviceCenterAddress);
			elem.appendChild(child);

			child = (Element)Util.Dom.createElementNs(elem, URI, prefix, Xml.OriginatorAddressElementName);
			child.setTextContent(_originatorAddress);
			elem.appendChild(child);

			if(_timeStamp != null)
			{
				child = (Element)Util.Dom.createElementNs(elem, URI, prefix, Xml.TimeStampElementName);
				child.setTextContent(_timeStamp);
				elem.appendChild(child);
			}

			// Each of these ints is written as a one-byte value.
			new Bytes(1).assign(_classByte).saveXml(elem, URI, prefix, Xml.ClassByteElementName);
			new Bytes(1).assign(_firstByte).saveXml(elem, URI, prefix, Xml.FirstByteElementName);
			new Bytes(1).assign(_protocolIdentifier).saveXml(elem, URI, prefix, Xml.ProtocolIdentifierElementName);
			new Bytes(1).assign(_dataCodingScheme).saveXml(elem, URI, prefix, Xml.DataCodingSchemeElementName);

			child = new Bytes(1).assign(_referenceNumber).saveXml(elem, URI, prefix, Xml.ReferenceNumberElementName);
			// The Increment attribute is always written, for false as well as true.
			child.setAttribute(Xml.IncrementAttributeName, _incrementReference?"true":"false");

			if(!_initialCommand.isEmpty())
			{
				_initialCommand.saveXml(elem, URI, prefix, Xml.InitialCommandElementName);
			}
			
			if(_tonNpi != 0x00)
			{
				new Bytes(1).assign(_tonNpi).saveXml(elem, URI, prefix, Xml.TonNpiElementName);
			}
			
			base.appendChild(elem);
			
			return (elem);
		}
		catch(XmlSaveException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			throw new XmlSaveException(this,ex);
		}
	}

    /**
     * Sets value for the <i>ClassByte</i> attribute.
     */
	public void setClassByte(int val)
	{
		_classByte = val;
	}

    /**
     * Sets value for the <i>DataCodingScheme</i> attribute.
     */
	public void setDataCodingScheme(int val)
	{
		_dataCodingScheme = val;
	}

    /**
     * Sets value for the <i>FirstByte</i> attribute.
     */
	public void setFirstByte(int val)
	{
		_firstByte = val;
	}

    /**
     * Sets value for the <i>IncrementReference</i> attribute.
     */
	public void setIncrementReference(boolean val)
	{
		_incrementReference = val;
	}
	
    /**
     * Sets value for the <i>InitialCommand</i> attribute.
     */
	public void setInitialCommand(Bytes val)
	{
		// The held instance is kept, and assign is called on it instead of storing val.
		_initialCommand.assign(val);
	}

    /**
     * Sets value for the <i>OriginatorAddress</i> attribute.
     */
	public void setOriginatorAddress(String val)
	{
		_originatorAddress = val;
	}

    /**
     * Sets value for the <i>ProtocolIdentifier</i> attribute.
     */
	public void setProtocolIdentifier(int val)
	{
		_protocolIdentifier = val;
	}

    /**
     * Sets value for the <i>ReferenceNumber</i> attribute.
     */
	public void setReferenceNumber(int val)
	{
		_referenceNumber = val;
	}

    /**
     * Sets value for the <i>ServiceCenterAddress</i> attribute.
     */
	public void setServiceCenterAddress(String val)
	{
		_serviceCenterAddress = val;
	}

    /**
     * Sets value for the <i>TerminalProfile</i> attribute.
     */
	public void setTerminalProfile(Bytes val)
	{
		// The held instance is kept, and assign is called on it instead of storing val.
		_terminalProfile.assign(val);
	}

    /**
     * Sets value for the <i>TimeStamp</i> attribute.
     */
	public void setTimeStamp(String val)
	{
		_timeStamp = val;
	}

    /**
     * Sets value for the <i>TonNpi</i> attribute.
     */
	public void setTonNpi(int val)
	{
		_tonNpi = val;
	}

	/**
	 * Generates source code to recreate an object.
	 * @param con - context object providing the instance name of the new
	 *				object and collecting imports and code fragments.<br>
	 * 				The object will be set up with all its managed attributes,
	 * 				and added to the context.
	 */
	public void toSourceCode(ICodeGenerationContext con)
	{
		String className = con.addImport(getClass());

		StringBuffer bb = new StringBuffer();
		bb.append(className).append(" ").append(con.getVariable())
			.append(" = new ").append(className).append("();\r\n");
		// The generated code calls every setter on a default instance, so it does not rely on the
		// constructor defaults. Strings are placed between quotes as they stand.
		bb.append(con.getVariable()).append(".setTerminalProfile(").append(_terminalProfile.toSourceCode(con))
			.append(");\r\n");
		bb.append(con.getVariable()).append(".setServiceCenterAddress(\"").append(_serviceCenterAddress)
			.append("\");\r\n");
		bb.append(con.getVariable()).append(".setOriginatorAddress(\"").append(_originatorAddress)
			.append("\");\r\n");
		// A null time stamp is emitted as the literal null, not as a quoted string.
		bb.append(con.getVariable()).append(".setTimeStamp(").append((_timeStamp != null) ? "\""+_timeStamp+"\"" : "null")
			.append(");\r\n");
		// Int fields are emitted as "0x" followed by the text from Util.byteToHexString.
		bb.append(con.getVariable()).append(".setClassByte(0x").append(Util.byteToHexString(_classByte))
			.append(");\r\n");
		bb.append(con.getVariable()).append(".setFirstByte(0x").append(Util.byteToHexString(_firstByte))
			.append(");\r\n");
		bb.append(con.getVariable()).append(".setProtocolIdentifier(0x")
			.append(Util.byteToHexString(_protocolIdentifier)).append(");\r\n");
		bb.append(con.getVariable()).append(".setDataCodingScheme(0x").append(Util.byteToHexString(_dataCodingScheme))
			.append(");\r\n");
		bb.append(con.getVariable()).append(".setReferenceNumber(0x").append(Util.byteToHexString(_referenceNumber))
			.append(");\r\n");
		bb.append(con.getVariable()).append(".setIncrementReference(").append(_incrementReference?"true":"false")
			.append(");\r\n");
		bb.append(con.getVariable()).append(".setInitialCommand(").append(_initialCommand.toSourceCode(con))
			.append(");\r\n");
		bb.append(con.getVariable()).append(".setTonNpi(0x").append(Util.byteToHexString(_tonNpi))
			.append(");\r\n");
		con.addCodeFragment(bb.toString());
	}

	/**
	 * Returns the string representation of the OTA communication parameters,
	 * intended for human readable text output.
	 * @return The string representation.
	 */
	public String toString()
	{
		StringBuffer bb = new StringBuffer("OTA communication parameters");

		bb.append(": TerminalProfile = ").append(_terminalProfile.toString());
		bb.append("; ServiceCenterAddress = ").append(_serviceCenterAddress);
		bb.append("; OriginatorAddress = ").append(_originatorAddress);
		bb.append("; TimeStamp = ").append((_timeStamp != null) ? _timeStamp : "current");
		bb.append("; ClassByte = ").append(Util.byteToHexString(_classByte));
		bb.append("; FirstByte = ").append(Util.byteToHexString(_firstByte));
		bb.append("; ProtocolIdentifier = ").append(Util.byteToHexString(_protocolIdentifier));
		bb.append("; DataCodingScheme = ").append(Util.byteToHexString(_dataCodingScheme));
		bb.append("; ReferenceNumber = ").append(Util.byteToHexString(_referenceNumber));
		bb.append("; IsReferenceIncremented = ").append(_incrementReference?"true":"false");
		bb.append("; InitialCommand = ").append(_initialCommand.toString());
		bb.append("; TonNpi = ").append(Util.byteToHexString(_tonNpi));
		
		return (bb.toString());
	}
}

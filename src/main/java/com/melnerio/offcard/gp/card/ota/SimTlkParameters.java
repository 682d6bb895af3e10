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
 * The collection of SIM data objects used for OTA communication.
 * Each value holds a raw SIM data object or is left empty.
 */
public class SimTlkParameters
implements IXmlNsSerializable, Serializable, Cloneable
{
	private static final long serialVersionUID = -1180658353134855176L;
	/**
	 * Defaults for the no-argument constructor only. loadXml replaces each field, and an element
	 * missing from the XML gives an empty value rather than one of these defaults.
	 */
	private Bytes _imei = new Bytes("14 08 0A 21 43 65 87 09 21 43");
	private Bytes _locationInfo = new Bytes("13 07 62 F2 90 44 55 66 77");
	private Bytes _esn = new Bytes("46 04 01 23 45 67");
	private Bytes _GsmAppletAid = new Bytes("D2 76 00 00 05 AA 3F 01");
	
	/**
	 * Constructor of default SIM TLK parameters.
	 */
	public SimTlkParameters()
	{
	}

	/**
	 * Constructor of SIM TLK parameters loaded from XML.
	 * @param elem - a DOM element containing the element representation
	 * 				 of the data object.
	 * @throws XmlLoadException - In case of any error (more specific by providing 
	 * 							  the causing exception).
	 */
	public SimTlkParameters(Element elem)
	throws XmlLoadException
	{
		loadXml(elem);
	}

	/**
	 * Creates and returns a copy of this object.
	 */
	public Object clone()
	{
		SimTlkParameters clone = null;
		try
		{
			// The shallow copy from super.clone shares the four Bytes instances, so each is cloned
			// here. Otherwise the setters, which call assign on the held instance, would change
			// both objects. A caller holding a getter's result would do the same.
			clone = (SimTlkParameters)(super.clone());
			if(_imei != null)
			{
				clone._imei = (Bytes)(_imei.clone());
			}
			if(_locationInfo != null)
			{
				clone._locationInfo = (Bytes)(_locationInfo.clone());
			}
			if(_esn != null)
			{
				clone._esn = (Bytes)(_esn.clone());
			}
			if(_GsmAppletAid != null)
			{
				clone._GsmAppletAid = (Bytes)(_GsmAppletAid.clone());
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
     * @return	IMEI data object.
     */
	public Bytes getImei()
	{
		// Returns the held instance, not a copy, so changing the result changes this object.
		return (_imei);
	}

    /**
     * @return	Location information data object.
     */
	public Bytes getLocationInfo()
	{
		return (_locationInfo);
	}

    /**
     * @return	ESN data object.
     */
	public Bytes getEsn()
	{
		return (_esn);
	}

    /**
     * @return	AID of the GSM applet.
     */
	public Bytes getGsmAppletAid()
	{
		return (_GsmAppletAid);
	}

	/**
	 * XML names used for the <i>SimTlkParameters</i> element.
	 */
	public interface Xml
	{
		/**
		 * XML element name for <i>SimTlkParameters</i> element.
		 */
		public static final XmlElementName ElementName = new XmlElementName("SimTlkParameters");

		/**
		 * XML element name for <i>IMEI</i> element.
		 */
		public static final String ImeiElementName = "Imei";

		/**
		 * XML element name for <i>LocationInfo</i> element.
		 */
		public static final String LocationInfoElementName = "LocationInfo";
		
		/**
		 * XML element name for <i>ESN</i> element.
		 */
		public static final String EsnElementName = "ESN";

		/**
		 * XML element name for <i>GsmAppletAid</i> element.
		 */
		public static final String GsmAppletAidElementName = "GsmAppletAid";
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
		try
		{
			Element child = null;
			
			// Every element is optional. Fields are assigned one after another, so a failure
			// part-way leaves the earlier fields already updated.
			child = (Element)Util.Dom.getElementByTagNameNs(elem, Xml.ImeiElementName);
			_imei = (child!=null) ? new Bytes(child) : new Bytes();

			child = (Element)Util.Dom.getElementByTagNameNs(elem, Xml.LocationInfoElementName);
			_locationInfo = (child!=null) ? new Bytes(child) : new Bytes();

			child = (Element)Util.Dom.getElementByTagNameNs(elem, Xml.EsnElementName);
			_esn = (child!=null) ? new Bytes(child) : new Bytes();

			child = (Element)Util.Dom.getElementByTagNameNs(elem, Xml.GsmAppletAidElementName);
			_GsmAppletAid = (child!=null) ? new Bytes(child) : new Bytes();
		}
		catch(XmlLoadException ex)
		{
			// Load errors pass through unchanged. Any other exception is wrapped with this object
			// as context.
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
		
			// Empty values are omitted. loadXml turns a missing element back into an empty value,
			// so emptiness survives a save and load. If all four are empty, the element is written
			// without children.
			if(!_imei.isEmpty())
			{
				_imei.saveXml(elem, URI, prefix, Xml.ImeiElementName);
			}
		
			if(!_locationInfo.isEmpty())
			{
				_locationInfo.saveXml(elem, URI, prefix, Xml.LocationInfoElementName);
			}
		
			if(!_esn.isEmpty())
			{
				_esn.saveXml(elem, URI, prefix, Xml.EsnElementName);
			}
		
			if(!_GsmAppletAid.isEmpty())
			{
				_GsmAppletAid.saveXml(elem, URI, prefix, Xml.GsmAppletAidElementName);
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
     * Sets new IMEI data object.
     */
	public void setImei(Bytes imei)
	{
		// The held instance is kept, and assign is called on it instead of storing the argument.
		_imei.assign(imei);
	}

	/**
     * Sets new location information data object.
     */
	public void setLocationInfo(Bytes locationInfo)
	{
		_locationInfo.assign(locationInfo);
	}

	/**
     * Sets new ESN data object.
     */
	public void setEsn(Bytes esn)
	{
		_esn.assign(esn);
	}

	/**
     * Sets new AID of the GSM applet.
     */
	public void setGsmAppletAid(Bytes gsmAppletAid)
	{
		_GsmAppletAid.assign(gsmAppletAid);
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
		// All four setters are emitted even when a value is empty, so the recreated object does
		// not keep a constructor default where this one holds an empty value.
		bb.append(className).append(" ").append(con.getVariable())
			.append(" = new ").append(className).append("();\r\n");
		bb.append(con.getVariable()).append(".setImei(").append(_imei.toSourceCode(con))
			.append(");\r\n");
		bb.append(con.getVariable()).append(".setLocationInfo(").append(_locationInfo.toSourceCode(con))
			.append(");\r\n");
		bb.append(con.getVariable()).append(".setEsn(").append(_esn.toSourceCode(con))
			.append(");\r\n");
		bb.append(con.getVariable()).append(".setGsmAppletAid(").append(_GsmAppletAid.toSourceCode(con))
			.append(");\r\n");
		con.addCodeFragment(bb.toString());
	}

	/**
	 * Returns the string representation of the USIM/SIM TLK parameters,
	 * intended for human readable text output.
	 * @return The string representation.
	 */
	public String toString()
	{
		StringBuffer bb = new StringBuffer("Mobile Equipment parameters");

		bb.append(": Imei = ").append(_imei.toString());
		bb.append("; LocationInfo = ").append(_locationInfo.toString());
		bb.append(": ESN = ").append(_esn.toString());
		bb.append(": GsmAppletAid = ").append(_GsmAppletAid.toString());
		
		return (bb.toString());
	}
}

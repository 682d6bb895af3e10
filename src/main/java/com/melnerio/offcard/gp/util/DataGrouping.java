/*
 * Describes one data grouping with an optional two-byte DGI, a data block, a one-byte P1 value, an
 * optional encryption algorithm name and an optional Le, where -1 means absent. Constructors and
 * setDgi route the DGI through assignDgi, which stores null or empty input as null and rejects any
 * length other than two. loadXml and saveXml map these fields to the Dgi, P1, Encryption and Le
 * attributes plus a child Data element, and saveXml leaves absent values out. toSourceCode
 * produces constructor-call text, and toString produces a readable summary.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;

import org.w3c.dom.Element;

public class DataGrouping
implements IXmlNsSerializable, Serializable, Cloneable
{
	public interface Xml
	{
		public final static XmlElementName
				ElementName = new XmlElementName("DataGrouping");
			
		public final static String
			DataElementName = "Data",
			DgiAttributeName = "Dgi",
			P1AttributeName = "P1",
			EncryptionAttributeName = "Encryption",
			LeAttributeName = "Le";
	}
	private static final long serialVersionUID = 6012206690538906780L;
	
	/**
	 * Null when no DGI is set; otherwise exactly two bytes, as enforced by assignDgi.
	 */
	private Bytes
		_dgi;
	
	private Bytes
		_data;
	
	private int
		_p1 = 0;
	
	private String
		_encAlgo;
	
	/**
	 * -1 marks Le as absent, so saveXml and toString skip it.
	 */
	private int
		_le = -1;
	
	public DataGrouping(Bytes dgi, Bytes data)
	{
		this.assignDgi(dgi);
		_data = new Bytes(data);
	}
	
	public DataGrouping(Bytes dgi, Bytes data,
		int p1,
		String encryptionAlgorithm)
	{
		this.assignDgi(dgi);
		_data = new Bytes(data);
		// P1 must fit in one byte, which Bytes.assertByte checks before storing it.
		Bytes.assertByte(p1);
		_p1 = p1;
		_encAlgo = encryptionAlgorithm;
	}
	
	public DataGrouping(
		Bytes dgi,
		Bytes data,
		int p1,
		String encryptionAlgorithm,
		int le)
	{
		this.assignDgi(dgi);
		_data = new Bytes(data);
		Bytes.assertByte(p1);
		_p1 = p1;
		_encAlgo = encryptionAlgorithm;
		_le = le;
	}
	
	public DataGrouping(Element element)
		throws XmlLoadException
	{
		this.loadXml(element);
	}
	
	private void assignDgi(Bytes dgi)
	{
		if (dgi == null)
			_dgi = null;
		else if (dgi.isEmpty())
			_dgi = null;
		else
		{
			// A three-byte DGI throws here, while an empty one was already stored as null above.
			if (dgi.getLength() != 2)
			{
				throw new IllegalArgumentException(
					"DGI must be encoded in two bytes");
			}
			_dgi = new Bytes(dgi);
		}
	}
	
	public Object clone()
	{
		try
		{
			DataGrouping result = (DataGrouping)super.clone();
			// super.clone shares the Bytes fields with the original, so both are cloned here; the
			// DGI may be null and is cloned only when present.
			if (_dgi != null)
				result._dgi = (Bytes)_dgi.clone();
			result._data = (Bytes)_data.clone();
			return result;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException("internal error while cloning a DataGrouping");
		}
	}
	
	public Bytes getData()
	{
		return _data;
	}
	
	public Bytes getDgi()
	{
		return _dgi;
	}
	
	public String getEncryptionAlgorithm()
	{
		return _encAlgo;
	}
	
	public int getLe()
	{
		return _le;
	}
	
	public int getP1()
	{
		return _p1;
	}
	
	public void loadXml(Element element)
		throws XmlLoadException
	{
		try
		{
			// The DGI goes through assignDgi, so a Dgi attribute that is not two bytes fails the
			// load.
			this.assignDgi(new Bytes(element.getAttribute(Xml.DgiAttributeName)));
			
			_p1 = Util.Dom.getAttributeValue(element, Xml.P1AttributeName, 16, 0);
			
			String encryption = element.getAttribute(Xml.EncryptionAttributeName);
			// DOM getAttribute returns an empty string for a missing attribute, so an empty value
			// maps back to null, which matches saveXml omitting the attribute when it is null.
			_encAlgo = encryption.length() > 0 ? encryption : null;
			
			// The data comes from the first child element, which is the Data element that saveXml
			// writes.
			_data = new Bytes(Util.Dom.getFirstChildElement(element));
			
			String le = element.getAttribute(Xml.LeAttributeName);
			// A missing Le attribute restores the absent marker -1; otherwise the attribute's
			// bytes are read as an int.
			if (le.length() <= 0)
				_le = -1;
			else
				_le = new Bytes(le).toInt();
		}
		catch (XmlLoadException e)
		{
			// XmlLoadException passes through unchanged, and any other failure, such as the DGI
			// length check, is wrapped in one that refers to this object.
			throw e;
		}
		catch (Exception e)
		{
			throw new XmlLoadException(this, e);
		}
	}
	
	public Element saveXml(Element parent)
		throws XmlSaveException
	{
		// Both short forms delegate to the four-argument saveXml, passing null for the arguments
		// they omit.
		return this.saveXml(parent, null, null, null);
	}
	
	public Element saveXml(Element parent, String elementName)
		throws XmlSaveException
	{
		return this.saveXml(parent, null, null, elementName);
	}
	
	public Element saveXml(
		Element parent, String namespace,
		String prefix, String elementName)
		throws XmlSaveException
	{
		try
		{
			Element element = Util.Dom.createElementNs(
				parent, namespace, prefix, elementName, Xml.ElementName);

			if (_dgi != null)
				element.setAttribute(Xml.DgiAttributeName, _dgi.toString());

			element.setAttribute(
				Xml.P1AttributeName, Util.byteToHexString(_p1));
			
			if (_encAlgo != null)
				element.setAttribute(
					Xml.EncryptionAttributeName, _encAlgo);
			
			_data.saveXml(element, namespace, prefix, Xml.DataElementName);
			
			// Le is written as one byte only when it is set, so -1 writes nothing.
			if (_le >= 0)
				element.setAttribute(
					Xml.LeAttributeName, new Bytes((long)_le, 1).toString());
			
			// The element is attached to parent only after all attributes and the Data child are
			// in place.
			parent.appendChild(element);
			return element;
		}
		catch (XmlSaveException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new XmlSaveException(this, e);
		}
	}
	
	public void setData(Bytes data)
	{
		_data = new Bytes(data);
	}
	
	public void setDgi(Bytes dgi)
	{
		this.assignDgi(dgi);
	}
	
	public void setEncryptionAlgorithm(String encryptionAlgorithm)
	{
		_encAlgo = encryptionAlgorithm;
	}
	
	public void setLe(int le)
	{
		_le = le;
	}
	
	public void setP1(int p1)
	{
		Bytes.assertByte(p1);
		_p1 = p1;
	}
	
	public String toSourceCode(ICodeGenerationContext cgc)
	{
		String cn = cgc.addImport(this.getClass());
		
		StringBuffer sb = new StringBuffer();
		sb.append("new ").append(cn).append("(");
		// The generated text calls the four-argument constructor with the DGI or null, the data,
		// P1 as a 0x literal, and the algorithm in quotes or null.
		sb.append(_dgi != null ? _dgi.toSourceCode(cgc) : "null").append(", ");
		sb.append(_data.toSourceCode(cgc)).append(", 0x");
		sb.append(Util.byteToHexString(_p1)).append(", ");
		if (_encAlgo != null)
			sb.append('"').append(_encAlgo).append('"');
		else
			sb.append("null");
		sb.append(")");
		return sb.toString();
	}
	
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		
		if (_dgi != null)
			result.append("DGI: ").append(_dgi.toString()).append(" ");
		
		result.append("Data: ");
		// Empty data prints as "None" so that the summary always has a Data entry.
		if (!_data.isEmpty())
			result.append(_data.toString());
		else
			result.append("None");
		
		if (_encAlgo != null)
			result.append(" Encryption: ").append(_encAlgo);
		
		if (_le >= 0)
			result.append(" Le: ").append(new Bytes((long)_le, 1).toString());
		
		return result.toString();
	}
}

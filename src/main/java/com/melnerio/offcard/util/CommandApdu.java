package com.melnerio.offcard.util;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
* A ISO 7816-4 command APDU consisting of the header CLA, INS, P1, P2,
* an optional data part with LC and an optional LE.
*/
public class CommandApdu implements IXmlNsSerializable, Serializable, Cloneable 
{
	/**
	* All attribute names corresponding to the XML tags of the CommandApdu class
	*/
	public interface Xml
	{
		public static final XmlElementName  ElementName = new XmlElementName("CommandApdu");
		public static final String			NameAttributeName = "Name";
	}
	
	/**
	 * _dataLimit is declared further down without an initializer, so this assignment is its only
	 * value.
	 */
	static
	{
		//A CommandApdu's data part has a length up to 65535.
		_dataLimit = new BytesLengthRestriction(0, 65535, true);
	}

	/** A command APDU's length is at least 4 bytes (case 1); LC and LE take
	 * one byte each in the standard variant and two bytes each plus a leading zero
	 * byte in the extended variant.
	 * @return The number of bytes of the encoded APDU.
	 */
	public int getLength()
	{
		int result;
		
		boolean bExt = isExtended();

		// In the extended variant the leading zero byte is counted with the header. Example: 300
		// data bytes plus LE give 5 + 2 + 300 + 2 = 309; 8 data bytes plus LE in the standard
		// variant give 4 + 1 + 8 + 1 = 14.
		int header = bExt ? 5 : 4;
		int lc = bExt ? 2 : 1;
		int le = bExt ? 2 : 1;
		
		result = header;
		int dataLen= _data.getLength();
		
		// LC is counted only when data is present, matching what toBytes writes.
		if (dataLen > 0)
			result += dataLen + lc;
		
		if (_lePresent)
			result += le;
		
		return result;
	}

	/** 
	 * Returns the CommandApdu's case.
	 * @return 1, 2, 3 or 4 for the ISO cases 1 to 4, 0 otherwise
	 */
	public int getCase()
	{
		int cmdCase; 

		// The case depends only on whether data and LE are present; the extended variant keeps the
		// same case number.
		if (_data.isEmpty() && !_lePresent)
			cmdCase = 1;
		else if (_data.isEmpty() && _lePresent)
			cmdCase = 2;
		else if (_data.getLength() > 0 && !_lePresent)
			cmdCase = 3;
		else if (_data.getLength() > 0 && _lePresent)
			cmdCase = 4;
		else
			cmdCase = 0;
		
		return cmdCase;
	}

	static BytesLengthRestriction _dataLimit;

	/**
	* Zero arguments constructor. Clear the object.
	*/
	public CommandApdu()
	{
		super();
		// Every other constructor chains here, so the 65535 byte data limit is always attached.
		_data.setRestriction(_dataLimit);
	}

	/**
	* Creates a CommandApdu from an XML element. 
	* Loads the name attribute and the APDU bytes from the element's text content.
	*/
	public CommandApdu(Element value)
	throws XmlLoadException
	{
		this();
		loadXml(value);
	}

	/**
	* Creates a CommandApdu from its encoded bytes.
	*/
	public CommandApdu(Bytes value)
	{
		this();
		assign(value);
	}

	/**
	* Clone a CommandApdu from another CommandApdu. 
	*/
	public CommandApdu(CommandApdu value)
	{
		this();
		assign(value);
	}

	/**
	 * Set up a new command without generic data part.
	 * @param cla CLA
	 * @param ins INS
	 * @param p1 P1
	 * @param p2 P2
	 */
	public CommandApdu(int cla, int ins, int p1, int p2)
	{
		this();
		_header.set(0, cla);
		_header.set(1, ins);
		_header.set(2, p1);
		_header.set(3, p2);
	}

	/**
	 * Set up a new command without generic data part.
	 * @param cla CLA
	 * @param ins INS
	 * @param p1 P1
	 * @param p2 P2
	 * @param le LE
	 */
	public CommandApdu(int cla, int ins, int p1, int p2, int le)
	{
		this(cla, ins, p1, p2);
		assertLe(le);
		_lePresent = true;
		_le = le;
	}

	/**
	 * Set up a new command with generic data part.
	 * @param cla CLA
	 * @param ins INS
	 * @param p1 P1
	 * @param p2 P2
	 * @param data LC and generic data
	 */
	public CommandApdu(int cla, int ins, int p1, int p2, Bytes data)
	{
		this(cla, ins, p1, p2);
		try
		{
			_data.assign(data);
		}
		catch(RestrictionException e)
		{
			throw new IllegalArgumentException("data parameter too long");
		}
	}

	/**
	 * Set up a new command with generic data part.
	 * @param cla CLA
	 * @param ins INS
	 * @param p1 P1
	 * @param p2 P2
	 * @param data LC and generic data
	 * @param le LE
	 */
	public CommandApdu(int cla, int ins, int p1, int p2, Bytes data, int le)
	{
		this(cla, ins, p1, p2, le);
		try
		{
			_data.assign(data);
		}
		catch(RestrictionException e)
		{
			throw new IllegalArgumentException("data parameter too long");
		}
	}

	/**
	 * LE must fit the two-byte extended field.
	 */
	private void assertLe(int value)
	{
		if(value < 0 || value > 65535)
			throw new IllegalArgumentException("LE value out of range");
	}

	/** 
	* Sets the APDU to the specified value. A ISO 7816-4 conform command APDU 
	* consists of at least CLA, INS, P1, and P2
	* followed by optional LC, data, and optional LE.<br/>
	* <br/>
	* Examples:<br/>
	* 00 a4 04 0c 07 11223344556677 (Select application)<br/>
	*     These are 5 header bytes. The data part of 7 bytes starts next after LC.<br/>
	* 80 12 00 20 08 2122232425262728 00<br/>
	*     These are 5+8 bytes header and data like before. This time the data part has a<br/>
	*     length of 8 bytes and the APDU ends with a one byte LE.<br/>
	* A zero byte in place of a short LC introduces the extended variant with<br/>
	* two byte LC and LE.
	*/
	public CommandApdu assign(Bytes value)
	{
		// No branch below changes the name.
		CommandApdu clone = this;
		 
		if(value == null)
		{
			clone.clear();
		}
 	   	else if(value.getLength() < 5)
 	   	{
 	   		clone.clear();
 	   		// Fewer than 5 bytes: only the given header bytes are copied over the cleared state,
 	   		// and there is no LC, data or LE.
 	   		clone._header.set(0, value, 0, value.getLength());
 	   	}
		else if(value.getLength() == 5) // C-APDU from Std APDU: 4 bytes header + LE. APDU without data part. Case 2
 	   	{
 	   		clone._header.set(0, value, 0, 4);
 	   		clone._data.empty();
 	   		// The LE byte is kept as read, so a trailing 00 gives _le 0, not 256.
 	   		clone._le = value.get(4);
 	   		clone._lePresent = true;
 	   		clone._forceExtended = false;
 	   	}
 	   	else
 	   	{
 	   		// A non-zero fifth byte is a short LC; zero marks the extended variant.
 	   		int lc = value.get(4);
 	   		if(lc > 0)
 	   		{
 	   			// Standard header, short case length
 	   			if(value.getLength() == lc + 5)
 	   	 	   	{
 	 	   	   		// Exactly header, LC and data: case 3.
 	 	   	   		clone._header.set(0, value, 0, 4);
 	 	   	   		clone._data.assign(value,5,lc);
 	 	   	   		clone._le = 0;
 	 	   	   		clone._lePresent = false;
 	 	   	   		clone._forceExtended = false;
 	   	 	   	}
 	   	   		else if(value.getLength() == lc + 6)
 	   	 	   	{
 	 	   	   		// One extra trailing byte is the short LE: case 4.
 	 	   	   		clone._header.set(0, value, 0, 4);
 	 	   	   		clone._data.assign(value,5,lc);
 	 	   	   		clone._le = value.get(value.getLength() - 1);
 	 	   	   		clone._lePresent = true;
 	 	   	   		clone._forceExtended = false;
 	 	   	 	}
	 	   		else
	 	   			throw new IllegalArgumentException("Failed to construct APDU: LC and length inconsistent");
 	 	   	}
 	 	   	else
 	 	   	{
 	   			// Extended length case
 	 	   		if(value.getLength() == 6) 
 	 	   			throw new IllegalArgumentException("Failed to construct APDU: LE and length inconsistent");
 	 	   		else if(value.getLength() == 7) 
 	 	   	 	{
 	   	 	   		// Seven bytes are header, zero byte and a two-byte LE: extended case 2.
 	   	 	   		// Example: 00 B0 00 00 00 01 00 gives _le 256.
 	   	 	   		clone._header.set(0, value, 0, 4);
 	   	 	   		clone._data.empty();
 	   	 	   		clone._le = value.getInt(5, 2);
	 	   	   		clone._lePresent = true;
 	   	 	   		// An LE below 256 would otherwise be written short; forcing keeps the extended
 	   	 	   		// form when re-encoded.
 	   	 	   		clone._forceExtended = clone._le < 256;
 	   	 	   	}
 	 	   		else
 	 	   		{
 	 			   	// The extended LC is the two bytes after the zero byte.
 	 			   	lc = value.getInt(5, 2);
 	 			   	if(lc > 0)
 	 		 	   	{
 	   	 	 	   		if(value.getLength() == lc + 7)
 	   	 	 	   	 	{
 	 	 	 	   	   		clone._header.set(0, value, 0, 4);
 	 	 	 	   	   		clone._data.assign(value, 7, lc);
 	 	 	 	   	   		clone._le = 0;
 	 	 	 	   	   		clone._lePresent = false;
 	 	 	 	   	   		// Header, zero byte, two-byte LC and data: extended case 3. It is
 	 	 	 	   	   		// forced when LC alone would not make it extended, so toBytes gives
 	 	 	 	   	   		// back the same bytes.
 	 	 	 	   	   		clone._forceExtended = lc < 256;
 	   	 	 	   	   	}
 	 	 	 	   		else if(value.getLength() == lc + 9)
 	   	 	 	   	 	{
 	 	 	 	   	   		clone._header.set(0, value, 0, 4);
 	 	 	 	   	   		clone._data.assign(value, 7, lc);
 	 	 	 	   	   		// Two bytes after the data are the extended LE: extended case 4.
 	 	 	 	   	   		clone._le = value.getInt(value.getLength() - 2, 2);
 	 	 	 	   	   		clone._lePresent = true;
 	 	 	 	   	   		clone._forceExtended = lc < 256 && clone._le < 256;
 	 	 	 	   	 	}
 	 	 	 	   		else
 	 	 	 	   			throw new IllegalArgumentException("Failed to construct APDU: LC and length inconsistent");
 	 		 	   	}
 	 	 	 	   	else
 	 	 	 	   	{
 	 	 	 	   		throw new IllegalArgumentException("Failed to construct APDU: LC must no be zero");
 	   	 	 	   	}
 	 	 	   	}
	 	   	}
 	   	}
		
		return this;
	}

	/** 
	* Sets the APDU to the specified value. An ISO 7816-4 conform command APDU 
	* consists of at least CLA, INS, P1, and P2
	*/
	public CommandApdu assign(CommandApdu value)
	{
		CommandApdu clone = this;
		 
		if(value == null)
		{
			clone.clear();
			// Unlike assign(Bytes), a null APDU also resets the name.
			clone._name = "";
		}
		else
		{
		  	clone._header.assign(value._header);
		  	clone._data.assign(value._data);
		  	clone._le = value._le;
		  	clone._lePresent = value._lePresent;
		  	clone._name = value._name;
		  	clone._forceExtended = value._forceExtended;
		}
		
		return this;
	}

	/** 
	* Sets the APDU to the specified value. An ISO 7816-4 conform command APDU 
	* consists of at least CLA, INS, P1, and P2
	*/
	public CommandApdu assign(String value)
	{
		return assign(new Bytes(value));
	}

	/** 
	* Clear the APDU.
	*/
	public CommandApdu clear()
	{
		CommandApdu clone = this;
		clone._header.set(0, -1, 0);
		clone._data.empty();
		clone._le = 0;
		clone._lePresent = false;
		clone._forceExtended = false;
		return this;
	}

	/** 
	* Clone a CommandApdu. 
	*/
	@Override
	public Object clone() 
	{
	  	try
	  	{
	  		CommandApdu clone;
	  		clone = (CommandApdu) super.clone();
	  		// super.clone copies only the references, so header and data are duplicated here to
	  		// keep the two APDUs independent.
	  		clone._header = (Bytes) _header.clone();
	  		clone._data   = (Bytes) _data.clone();
	  		// The length limit is attached again to the copied data.
	  		clone._data.setRestriction(_dataLimit);
	  		return clone;
	  	}
	  	catch(CloneNotSupportedException ex)
	  	{
	  		throw new RuntimeException("internal error while cloning a CommandApdu");
	  	}
	}

	/** 
	* Compares two command APDUs. Equality is given when the whole object is equal.
	*/
	@Override
	public boolean equals(Object value)
	{
		if(this == value)
		   return true;
		
		if(!(value instanceof CommandApdu))
		    return false;
		
		CommandApdu value2 = (CommandApdu) value;
		
		if (!_header.equals(value2._header))
			return false;
		if (!_data.equals(value2._data))
			return false;
		if (_lePresent != value2._lePresent)
			return false;
		// The LE value only counts when LE is present, as in hashCode.
		if (_lePresent && _le != value2._le)
			return false;
		// The effective variant is compared, not _forceExtended, so a forced flag on a case 1 APDU
		// makes no difference.
		if (isExtended() != value2.isExtended())
			return false;
		if (!_name.equals(value2._name))
			return false;
		
		return true;
	}

	public Bytes getData()
	{
		// This is the internal object; changing it changes this APDU.
		return _data;
	}

	public int getCla()
	{
		return _header.get(0);
	}

	public int getChannel()
	{
		// The logical channel is held in the two low bits of CLA.
		return _header.get(0) & 0x03;
	}

	public int getIns()
	{
		return _header.get(1);
	}

	public int getLe()
	{
		return _le;
	}

	public String getName()
	{
		return _name;
	}

	public int getP1()
	{
		return _header.get(2);
	}

	public int getP2()
	{
		return _header.get(3);
	}

	/** 
	* The returned hash code combines header, data, LE, name and the
	* extended flag with the factor 37.
	*/
	@Override
	public int hashCode()
	{
		int result;
		
		result = 17;
		result = 37 * result + _header.hashCode();
		result = 37 * result + _data.hashCode();
		// Adding 1 keeps a present LE of 0 apart from an absent LE.
		result = 37 * result + (_lePresent ? _le + 1 : 0);
		result = 37 * result + _name.hashCode();
	    result = 37 * result + (isExtended() ? 1 : 0);
		
		return result;
	}

	public boolean isExtended()
	{
		// Case 1 has no LC or LE that could be widened, so it is standard even when forced.
		if(_data.getLength() == 0 && !_lePresent)
			return false;
		
		if(_forceExtended)
			return true;
		
		// More than 255 data bytes or an LE above 255 cannot be held in the one-byte fields.
		if(_data.getLength() > 255)
			return true;
		
		if(_lePresent && _le > 255)
			return true;
		
		return false;
	}

	public boolean isLePresent()
	{
		return _lePresent;
	}

	@Override
	public void loadXml(Element value)
	throws XmlLoadException
	{
		try
		{
			_name = value.getAttribute(Xml.NameAttributeName);
			// The name is stored before the bytes are parsed, so it stays changed when parsing
			// fails. Any failure is wrapped in XmlLoadException.
			this.assign(value.getTextContent());
		}
		catch(Exception e)
		{
			throw new XmlLoadException(this, e);
		}
	}

	@Override
	public Element saveXml(Element root)
	throws XmlSaveException
	{
		return saveXml(root, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), null);
	}

	@Override
	public Element saveXml(Element root, String localName)
	throws XmlSaveException
	{
		return saveXml(root, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), localName);
	}

	@Override
	public Element saveXml(Element root, String namespaceUri, String namespacePrefix, String localName)
	throws XmlSaveException
	{
		try
		{
			Element result = this.toBytes().saveXml(root, namespaceUri, namespacePrefix, 
							Util.assign(localName, Xml.ElementName.getLocalName()));
			Util.Dom.setAttribute(result, Xml.NameAttributeName, _name);
			return result;
		}
		catch(XmlSaveException e)
		{
			// Rethrown as is so that it is not wrapped twice.
			throw e;
		}
		catch(Exception e)
		{
			throw new XmlSaveException(this, e);
		}
	}

	/** 
	 * Set the logical channel information in the command APDU.
	 * @param value The logical channel nibble [0,3]
	 */
	public CommandApdu setChannel(int value)
 	{
		if (value < 0 || value > 3)
			throw new IllegalArgumentException("channel parameter out of range");
		// Clears the two channel bits and keeps the upper six bits of CLA.
		int b = (_header.get(0) & 0xfc) | value;
		_header.set(0, b);
		return this;
	}

	/** 
	* Sets the cla value to the specified value.
	*/
	public CommandApdu setCla(int value)
 	{
		_header.set(0, value);
		return this;
	}

	/** 
	* Sets the data value to the specified value.
	*/
	public CommandApdu setData(Bytes value)
	{
		try
		{
			_data.assign(value);
		}
		catch(RestrictionException e)
		{
			throw new IllegalArgumentException("data parameter too long");
		}
		return this;
	}

	/** 
	 * Switch between the extended APDU  variant and the standard APDU variant.
	 * C-APDUs up to 255 bytes are rendered in the standard variant by default.
	 * However, the extended variant must be chosen from up to 65535 bytes. Card
	 * implementations may only support the standard variant though. Calling this
	 * function can be used to force the extended variant anyway.
	 * <br/>
	 * <b> Note: </b> If the APDU content requires an extended APDU it is not 
	 * possible to force a standard APDU. In this case there is no effect.
	 * E.g. 5 data bytes in an APDU are standard. But forcing Le to a value 
	 * >0xff will make this and the next call of {@link #isExtended()} true.
	 * @param value <tt>true</tt> take the extended variant
	 * @return this
	 */
	public CommandApdu setExtended(boolean value)
	{
	  	_forceExtended = value;
		return this;
	}

	/** 
	* Sets the ins value to the specified value.
	*/
	public CommandApdu setIns(int value)
	{
		_header.set(1, value);
		return this;
	}

	/** 
	* Sets the Le value to the specified value.
	*/
	public CommandApdu setLe(int value)
	{
		assertLe(value);
		_lePresent = true;
		_le = value;
		return this;
	}

	/**
	* Sets the name value to the specified value.
	*/
	public CommandApdu setName(String value) 
	{
		_name = Util.assign(value);
		return this;
	}
 	
	/** 
	* Sets the p1 value to the specified value. For the syntax refer to "assign()".
	*/
	public CommandApdu setP1(int value)
	{
		_header.set(2, value);
		return this;
	}

	/** 
	* Sets the p2 value to the specified value. For the syntax refer to "assign()".
	*/
	public CommandApdu setP2(int value)
	{
		_header.set(3, value);
		return this;
	}

	public Bytes toBytes()
	{
		Bytes result;
		
		// Presized to the encoded length from getLength.
		result = new Bytes(0, getLength());
		result.append(_header);
		
		boolean bExt = isExtended();
		
		// The order is header, zero byte (extended only), LC, data, LE, and LC is written only
		// with data. Example: extended case 2 with LE 256 gives the header followed by 00 01 00.
		if (bExt)
			result.append(0);
		if (_data.getLength() > 0)
		{
			if (bExt)
				result.append(new Bytes(2).setLong(0, _data.getLength(), 2));
			else
				result.append(_data.getLength());
			result.append(_data);
		}
		if (_lePresent)
		{
			if (bExt)
				result.append(new Bytes(2).setLong(0, _le, 2));
			else
				result.append(_le);
		}
		
		return result;
	}
	
	/**
	 * Renders detailed code to create an object of CommandApdu.
	 * @param gCtx The code generation context
	 * @return The code. 
	 */
	public String toSourceCode(ICodeGenerationContext gCtx)
	{
		String name = gCtx.addImport(getClass());
		StringBuffer buf = new StringBuffer();
		
		buf.append("new ").append(name).append("(");
		
		buf.append("0x").append(Util.byteToHexString(getCla()));
		buf.append(", 0x").append(Util.byteToHexString(getIns()));
		buf.append(", 0x").append(Util.byteToHexString(getP1()));
		buf.append(", 0x").append(Util.byteToHexString(getP2()));
		
		// Only header, data and LE are rendered. The name and the forced extended flag are not
		// part of the generated expression.
		if (getData().getLength() > 0)
			buf.append(", ").append(getData().toSourceCode(gCtx));
		if (isLePresent())
			buf.append(", 0x").append(Integer.toHexString(getLe()).toUpperCase());
			
		buf.append(")");
		
		return buf.toString();
	}

	@Override
	public String toString()
	{
		Bytes b = toBytes();
		return b.toString();
	}

	/** 
	* Unsets the Le value.
	*/
	public CommandApdu unsetLe()
	{
		_lePresent = false;
		_le = 0;
		return this;
	}

	/**
	* This class implements some static constants which code
	* for the instruction byte of a command APDU.
	*/
	public abstract static class Ins
	{
		public static final int Select		 	= 0xA4;
		public static final int ReadBinary   	= 0xB0;
		public static final int GetResponse 	= 0xC0;
		public static final int GetData 		= 0xCA;
		public static final int PutData		 	= 0xDA;
	}

	/**
	* This class implements some static constants which code
	* for the class byte of a command APDU.
	*/
	public abstract static class Cla
	{
		public static final int Iso = 0x00;		
	}

	protected Bytes		_data = new Bytes(0, 260);
	
	protected Bytes		_header = new Bytes(4);
	
	protected int 		_le;
	
	protected boolean	_lePresent = false;
	
	protected String 	_name = "";
	
  	protected boolean 	_forceExtended = false;
  	
  	private static final long serialVersionUID = -399099754023668583L;
}

package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Generic representation of a key component.
 * <p>
 * A component is composed of a key type coding (as byte value) 
 * and a read-only key value.
 * 
 * @see GpGenericKey
 */                              
public class GpGenericKeyComponent implements 
  IXmlNsSerializable,
  Serializable,
  Cloneable
{                                             
  /**
   * Same serialVersionUID value as GpGenericKey.
   */
  private static final long serialVersionUID = 1553302895940375694L;

              
  /**
   * Creates a key component from the specified XML element.
   * 
   * @param element
   *   The XML element to load from.
   */
  public GpGenericKeyComponent(Element element) 
  throws XmlLoadException
  {
    loadXml(element);
  }
  
  /**
   * @param typeCoding
   *   The type coding specified in the GP specification.
   * @param encryptedValue
   *   The key value cryptogram.
   */
  public GpGenericKeyComponent(int typeCoding, Bytes encryptedValue)
  {
    // typeCoding must be a byte value. It is checked before any field is set.
    Bytes.assertByte(typeCoding);
    _typeCoding = typeCoding;
    // The read-only restriction is set on the new Bytes instance, not on the argument.
    _value = new Bytes(encryptedValue).setRestriction(
      BytesReadOnlyRestriction.getInstance(true));
  }

  /**
   * Makes a clone of this object instance.
   * 
   * @return
   *   A clone of this object instance.
   *   
   * @see java.lang.Cloneable
   */
  public Object clone()
  {                  
    Object clone = null;
    try
    {
      // super.clone shares _value. The clone gets its own copy, and the read-only restriction is
      // applied again so the copy stays read-only.
      clone = super.clone();

      ((GpGenericKeyComponent)clone)._value = ((Bytes)_value.clone())
        .setRestriction(BytesReadOnlyRestriction.getInstance(true));
    }
    catch (CloneNotSupportedException cns)
    {
      throw new RuntimeException("internal error while cloning a " +
        "GpGenericKeyComponent");
    }
    return clone; 
  }  

  /**
   * @return
   *   The key type coding.
   */
  public int getTypeCoding()
  {
    return _typeCoding;
  }

  /**
   * @return
   *   The read-only key value.
   */
  public Bytes getValue()
  {
    return _value;
  }

  /**
   * {@inheritDoc}
   *   
   * @see com.melnerio.offcard.util.IXmlSerializable#loadXml(
   *   Element)
   */
  public void loadXml(Element node) throws XmlLoadException
  {
    try
    {  
      // saveXml writes this attribute as hex digits, so it is read back with radix 16. For
      // example, "1F" gives 31.
      int typeCoding = Util.Dom.getAttributeValue(node, 
      Xml.TypeCodingAttributeName, 16, 0);
      // Same byte check as the constructor, so values from XML keep the same range.
      Bytes.assertByte(typeCoding);
      _typeCoding = typeCoding;
  
      // The key bytes are read from this same element. The type coding is only an attribute on it.
      _value = new Bytes(node).setRestriction(
        BytesReadOnlyRestriction.getInstance(true));
        
    }
    catch (XmlLoadException e)
    {
      throw e;
    }
    catch (Exception e)
    { 
      throw new XmlLoadException(this, e);
    } 
  }  
  
  /**
   * Saves this object to the specified XML element.
   *  
   * @param parent
   *         The XML element to which this object will be saved.
   *
   * @return
   *         The appended XML element.
   *
   * @exception XmlSaveException  
   *         if an error occurs while saving to the specified XML element. 
   * 
   * @see Element#appendChild(Node)
   */
  public Element saveXml(
    Element parent) 
  throws XmlSaveException
  { 
    // No namespace, no prefix and the default element name "Component".
    return saveXml(parent, null, null, null);
  }  
  
  /**
   * Saves this object to the specified XML element.
   *  
   * @param parent
   *   The XML element to which this object will be saved.
   *    
   * @param elementName
   *   An optional element name different to the default element name 
   *   specified in the implemented <tt>IXmlSerializable</tt> 
   *   implementation. Use <tt>null</tt> for the default element name.
   * 
   * @return
   *   The appended XML element.
   *
   * @exception XmlSaveException   
   *   if an error occurs while saving to the specified XML element. 
   * 
   * @see Element#appendChild(Node)
   */
  public Element saveXml(
    Element parent, 
    String elementName) 
  throws XmlSaveException
  { 
    return saveXml(parent, null, null, elementName);
  }  

  /**
   * Saves this object to the specified XML element.
   *  
   * @param parent
   *   The XML element to which this object will be saved.
   * @param namespaceUri
   *   The optional namespace URI of the XML element that will be saved as
   *   child element node of specified parent element. 
   *   Use <tt>null</tt> for no name space.
   * @param namespacePrefix
   *   The name space prefix that will be used for the name of
   *   the saved root XML element. Use <tt>null</tt> to use the
   *   the absolute form of the XML element name.
   * @param rootElementName
   *   An optional element name different to the default element name 
   *   specified in the implemented <tt>IXmlSerializable</tt> 
   *   interface implementation. Use <tt>null</tt> for the default root
   *   element name.
   * 
   * @return
   *   The appended XML element.
   *
   * @exception XmlSaveException   
   *   if an error occurs while saving to the specified XML element. 
   * 
   * @see Element#appendChild(Node)
   */
  public Element saveXml(
    Element parent, 
    String namespaceUri, 
    String namespacePrefix, 
    String rootElementName) 
  throws XmlSaveException
  { 
    try
    {     
      // The element is produced by the value's own saveXml. A null rootElementName falls back to
      // "Component".
      Element node = _value.saveXml(parent, namespaceUri, namespacePrefix,
        Util.assign(rootElementName, Xml.ElementName.getLocalName()));

      // The attribute is added after the element exists. Its hex digits are what loadXml parses
      // with radix 16.
      Util.Dom.setAttribute(node, Xml.TypeCodingAttributeName, 
        Util.byteToHexString(_typeCoding));
      
      return node;                                                               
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
  
  /**
   * {@inheritDoc} 
   * 
   * @see com.melnerio.offcard.util.ICodeGenerator#toSourceCode(
   *   ICodeGenerationContext)
   */
  public String toSourceCode(ICodeGenerationContext context)
  { 
    String selfType = 
      context.addImport(getClass());
    
    StringBuffer sourceCodeToCompose = new StringBuffer();
    // Produces "new GpGenericKeyComponent(0x<hex>, <value source>)". The "0x" prefix makes the hex
    // digits a valid Java int literal.
    sourceCodeToCompose.append("new ").append(selfType).append("(");
    sourceCodeToCompose.append("0x").append(
      Util.byteToHexString(_typeCoding));    
    sourceCodeToCompose.append(", ");
    sourceCodeToCompose.append(_value.toSourceCode(context));
    sourceCodeToCompose.append(")");
    
    return sourceCodeToCompose.toString();
  }

  /** 
   * Generates a text representation of this object.
   * 
   * @return
   *   The text representation of this object. 
   *        
   * @see Object#toString()
   */
  public String toString()
  { 
    BasicBytesFormatter formatter = new BasicBytesFormatter();
    // 16 bytes per line, each line ending in CRLF, to match the other text output.
    formatter.setBytesPerLine(16);
    formatter.setLineSeparator("\r\n");
    
    StringBuffer text = new StringBuffer(
      GpKeyInformation.KeyType.from(_typeCoding).toString()).append(":\r\n");
    text.append(Util.indent(_value.toString(formatter), " "));
    text.append("\r\n");
    
    return text.toString();
  }

  /**
   * Always checked with Bytes.assertByte before it is assigned.
   */
  private int _typeCoding;
  
  /**
   * Every path that sets this applies the read-only restriction.
   */
  private Bytes _value;

  public interface Xml
  {
    public static final XmlElementName ElementName = new 
      XmlElementName("Component");
    
    public static final String TypeCodingAttributeName = 
      "TypeCoding";
  }
}

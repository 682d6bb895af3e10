package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * <p>
 * Generic format for global platform key sets
 * whose single keys have no fix structure.
 * 
 * @see GpGenericKey
 */
public class GpGenericKeySet extends GpKeySet
{                                                
  private static final long serialVersionUID = 2101333445470713818L;

  /**
   * @param keySetElement
   *   The XML element to load from.
   * @throws XmlLoadException
   *   if an error occurs while loading from the specified XML element. 
   */
  public GpGenericKeySet(Element keySetElement) throws XmlLoadException
  {
    // Loading replaces both the base settings and the key list.
    loadXml(keySetElement);
  }

  /**
   * @param key
   *   A key (ignored if <code>null</code>).
   */
  public GpGenericKeySet(GpGenericKey key)
  {
    // A null key gives an empty key set.
    if (key != null)
    {
      _keys.add(key);
    }
  }

  /**
   * @param keys
   *   The keys of this key set.
   */
  public GpGenericKeySet(GpGenericKey[] keys)
  {
    Util.append(_keys, keys);
  }

  /** 
   * {@inheritDoc}
   *  
   * @see com.melnerio.offcard.gp.keysets.GpKeySet#clone()
   */
  public Object clone()
  {   
    // super.clone shares the _keys list. A new list of cloned keys keeps the two sets independent.
    GpGenericKeySet clone = (GpGenericKeySet)super.clone();
    clone._keys = new ArrayList();
    for (int i = 0; i < _keys.size(); i++)
    {
      clone._keys.add(
        (GpGenericKey)((GpGenericKey)_keys.get(i)).clone());
    }
    
    return clone; 
  }

  /** 
   * {@inheritDoc}
   *  
   * @see com.melnerio.offcard.gp.keysets.GpKeySet#getEncoded(
   *   IPutKeyDataEncoder)
   */
  public IPutKeyDataEncoder.EncodedKeyData getEncoded(
    IPutKeyDataEncoder encoder)
  {
    // Double dispatch: the encoder picks its generic key set encoding for this type.
    return encoder.encodeGenericKeySet(this);
  }

  /** 
   * {@inheritDoc}
   *  
   * @see com.melnerio.offcard.gp.keysets.GpKeySet#getEncodedNoChaining(
   *   IPutKeyDataEncoder)
   */
  public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(
    IPutKeyDataEncoder encoder)
  {
    // Same as getEncoded, but uses the encoder's variant without chaining.
    return encoder.encodeGenericKeySetNoChaining(this);
  }

  /**
   * @return
   *   The keys of this key set.
   */
  public GpGenericKey[] getKeys()
  {
    // A new array on each call. The keys in it are the stored instances, though, so changes to a
    // key affect this set.
    return (GpGenericKey[])
      _keys.toArray(new GpGenericKey[_keys.size()]);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.melnerio.offcard.gp.keysets.GpKeySet#loadXml(
   *   Element)
   */
  public void loadXml(Element node) throws XmlLoadException
  {
    try
    {
      // Cleared first so that reloading does not add keys to the ones already held.
      _keys.clear();

      super.loadXml(node);
      
      // Every child element is parsed as a GpGenericKey, whatever its name.
      Element[] keyElements = Util.Dom.getChildElements(node);
      for (int i = 0; i < keyElements.length; i++)
      {
        _keys.add(new GpGenericKey(keyElements[i]));
      }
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
   *   The XML element to which this object will be saved.
   * @param namespaceUri
   *   The optional name space URI of the XML element that will be saved as
   *   child element node of specified parent element. 
   *   Use <tt>null</tt> for no name space.
   * @param namespacePrefix
   *   The name space prefix that will be used for the name of
   *   the saved root XML element. Use <tt>null</tt> to use the
   *   the absolute form of the XML element name.
   * @param rootElementName
   *   An optional element name different to the default element name 
   *   specified in the implemented <tt>IXmlSerializable</tt> 
   *   interface implementation. 
   *   Use <tt>null</tt> for the default root element name.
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
      // The base class creates the "GpGenericKeySet" element. The keys are nested under it before
      // it is appended to the parent.
      Element node = super.saveXml(parent, namespaceUri, namespacePrefix, 
        rootElementName, Xml.ElementName);
        
      // A null name gives each key the default "Key" element. The namespace and prefix carry down
      // to the keys.
      for (int i = 0; i < _keys.size(); i++)
      {
        ((GpGenericKey)_keys.get(i)).saveXml(node,
          namespaceUri, namespacePrefix, null);
      }
    
      parent.appendChild(node);
      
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
  public void toSourceCode(ICodeGenerationContext context)
  { 
    String selfType = context.addImport(getClass());

    StringBuffer sourceCodeToCompose = new StringBuffer();
    sourceCodeToCompose.append(selfType);
    // Emits a complete declaration statement, "GpGenericKeySet <variable> = new
    // GpGenericKeySet(new GpGenericKey[] {...});".
    sourceCodeToCompose.append(" ").append(context.getVariable());
    sourceCodeToCompose.append(" = new ").append(selfType).append("(");
    sourceCodeToCompose.append("new ").append(
      context.addImport(GpGenericKey.class)).append("[] {\r\n");
    for (int i = 0; i < _keys.size(); i++)
    {
      GpGenericKey key = (GpGenericKey)_keys.get(i);
      sourceCodeToCompose.append(context.getIndent(2));
      sourceCodeToCompose.append(key.toSourceCode(context));
      // Commas go only between entries, so none follows the last key.
      if (i < _keys.size() - 1)
      {
        sourceCodeToCompose.append(",\r\n");
      }
    }
    sourceCodeToCompose.append("});\r\n");
    // The declaration is added before super.toSourceCode runs, so it comes before any code the
    // base class adds.
    context.addCodeFragment(sourceCodeToCompose.toString());

    super.toSourceCode(context);
  }
    
  /** 
   * {@inheritDoc} 
   *  
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    // A confidential set shows only the base text, never the key values.
    if (isConfidential()) return super.toString();
    
    StringBuffer text = new StringBuffer("GlobalPlatform generic key set\r\n").
      append(super.toString());
    
    for (int i = 0; i < _keys.size(); i++)
    {
      GpGenericKey key = (GpGenericKey)_keys.get(i);
      text.append(key.toString());
    }
    
    return text.toString();
  }

  /**
   * Holds only GpGenericKey instances. The casts in this class depend on that.
   */
  ArrayList _keys = new ArrayList();

  public interface Xml
  {
    public static final XmlElementName ElementName = new 
      XmlElementName("GpGenericKeySet");
  }
}

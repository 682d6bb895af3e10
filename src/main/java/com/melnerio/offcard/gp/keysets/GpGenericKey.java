package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Generic representation of a global platform key.
 * <p>
 * Each generic key is composed of zero or more components.
 * <p> 
 * Each component is composed of a key type coding and a key value.
 * 
 * @see GpGenericKeyComponent
 */ 
public class GpGenericKey implements 
  IXmlNsSerializable,
  Serializable,
  Cloneable
{                                             
  /**
   * Both classes in this package declare this same serialVersionUID value.
   */
  private static final long serialVersionUID = 1553302895940375694L;

              
  /**
   * Create a new instance of a generic global platform key object
   * from the specified XML element.
   * 
   * @param element
   *         The XML element to load from.
   */
  public GpGenericKey(Element element) 
  throws XmlLoadException
  {
    // All components come from the child elements of the given element. See loadXml.
    loadXml(element);
  }
  
  /**
   * Create a new instance of a generic global platform key object.
   * 
   * @param component
   *         A key component.
   */
  public GpGenericKey(GpGenericKeyComponent component)
  {
    // A null component gives a key with no components, never a null array.
    if (component != null)
    {
      _components = new GpGenericKeyComponent[]{component};
    }
    else
    {
      _components = new GpGenericKeyComponent[0];
    }
  }

  /**
   * Create a new instance of a generic global platform key object.
   * 
   * @param components
   *         One or more key components 
   *         (can be an empty array or <code>null</code>).
   */
  public GpGenericKey(GpGenericKeyComponent[] components)
  {
    // The result goes into a new array, so later changes to the caller's array do not reach this
    // key. A null array gives an empty key.
    if (components != null)
    {
      ArrayList componentList = new ArrayList();
      Util.append(componentList, components);
      _components = (GpGenericKeyComponent[]) componentList.toArray(
        new GpGenericKeyComponent[componentList.size()]);
    }
    else
    {
      _components = new GpGenericKeyComponent[0];
    }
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
      // super.clone copies only references. The array and each component are cloned below so the
      // clone shares no component with this key.
      clone = super.clone();

      ((GpGenericKey)clone)._components = (GpGenericKeyComponent[])
        _components.clone();
      for (int i = 0; i < _components.length; i++)
      {
        ((GpGenericKey)clone)._components[i] = (GpGenericKeyComponent)
          _components[i].clone();
      }
    }
    catch (CloneNotSupportedException cns)
    {
      // Cannot happen in practice, because this class implements Cloneable.
      throw new RuntimeException("internal error while cloning a " +
        "GpGenericKey");
    }
    return clone; 
  }  

  /**
   * Returns the key components.
   * 
   * @return
   *   The key components.
   *   
   * @see GpGenericKeyComponent
   */
  public GpGenericKeyComponent[] getComponents()
  {
    // This is the internal array, not a copy. Replacing an element changes this key.
    return _components;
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
      // Every child element is read as one component, whatever its name. No children gives an
      // empty array. Any components held before are replaced.
      Element[] componentElements = Util.Dom.getChildElements(node);
      _components = new GpGenericKeyComponent[componentElements.length]; 
      for (int i = 0; i < componentElements.length; i++)
      {
        _components[i] = new GpGenericKeyComponent(componentElements[i]);
      }
    }
    catch (XmlLoadException e)
    {
      // Rethrown as it is, so the catch below does not wrap a load error a second time.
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
    // No namespace, no prefix and the default element name "Key".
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
      // The element is created first and filled before it is appended to the parent.
      Element node = Util.Dom.createElementNs(parent, namespaceUri, 
        namespacePrefix, rootElementName, Xml.ElementName);
      for (int i = 0; i < _components.length; i++)
      {
        // A null name lets each component use its own default, "Component". The namespace and
        // prefix are passed down, so children share the key's namespace.
        _components[i].saveXml(node, namespaceUri, namespacePrefix, 
          null);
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
  public String toSourceCode(ICodeGenerationContext context)
  { 
    // addImport returns the type name to use in the generated code.
    String selfType = context.addImport(getClass());
    
    StringBuffer sourceCodeToCompose = new StringBuffer();
    // Builds "new GpGenericKey(new GpGenericKeyComponent[] {", then one component per line, then
    // "})". An empty key still gives a valid empty array literal.
    sourceCodeToCompose.append("new ").append(selfType).append("(new ");
    sourceCodeToCompose.append(
      context.addImport(GpGenericKeyComponent.class)).append("[] {\r\n");
   
    // components
    for (int i = 0; i < _components.length; i++)
    {
      sourceCodeToCompose.append(context.getIndent(2));
      sourceCodeToCompose.append(_components[i].toSourceCode(context));
      // Commas go only between entries, so none follows the last one.
      if (i < _components.length - 1)
      {
        sourceCodeToCompose.append(",\r\n");
      }
    }
    sourceCodeToCompose.append("})");
    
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
    StringBuffer text = new StringBuffer("Key:\r\n");
    
    // components
    for (int i = 0; i < _components.length; i++)
    {
      // Each component's text is indented by one space under the "Key:" heading.
      text.append(Util.indent(_components[i].toString(), " "));
    }
    
    return text.toString();
  } 
     
  private GpGenericKeyComponent[] _components;
  
  public interface Xml
  {
    public static final XmlElementName ElementName = new 
      XmlElementName("Key");
  }                          
}

package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Default implementation of the interface IChannelConfig.
  */
public class ChannelConfig implements IChannelConfig, IXmlNsSerializable, Cloneable
{
  /** XML element names.
    */
  public static interface Xml
  {
    /** Name of the configuration element.
      */
    public static final XmlElementName ElementName = new XmlElementName("ChannelConfig");

    /** Name of the parameter child element.
      */
    public static final String ParameterElementName      = "Parameter";

    /** AccessMode attribute name of the configuration element.
      */
    public static final String AccessModeAttributeName   = "AccessMode";

    /** Creator attribute name of the configuration element.
      */
    public static final String CreatorAttributeName      = "Creator";

    /** Identifier attribute name of the configuration element.
      */
    public static final String IdentifierAttributeName   = "Identifier";

    /** Name attribute name of the configuration element.
      */
    public static final String NameAttributeName         = "Name";

    /** OpenTimeout attribute name of the configuration element.
      */
    public static final String OpenTimeoutAttributeName  = "OpenTimeout";

    /** Quantity attribute name of the configuration element.
      */
    public static final String QuantityAttributeName     = "Quantity";

    /** Name attribute name of the parameter element.
      */
    public static final String ParameterNameAttributeName = "Name";
  }

  /** Unmodifiable view of a channel configuration.
    */
  class Unmodifiable implements IChannelConfig
  {
    /** @serial Mutable channel descriptor.
      */
    private ChannelConfig _mutable;

    /** Private Constructor to create an instance of this class.
      * @param cd mutable channel descriptor to use.
      */
    private Unmodifiable(ChannelConfig cd)
    {
      // The view keeps a reference, not a copy, so later changes to the wrapped configuration show
      // through every getter here.
      _mutable = cd;
    }

    /** See {@link IChannelConfig#equalsConfig} for detailed description.
      */
    public boolean equalsConfig(IChannelConfig channelConfig)
    {
      // Both sides are unwrapped to the underlying ChannelConfig, so a view and its own
      // configuration compare equal in either direction.
      return _mutable.equals(internalGetModifiable(channelConfig));
    }

    /** See {@link IChannelConfig#getAccessMode} for detailed description.
      */
    public String getAccessMode()
    {
      return _mutable.getAccessMode();
    }

    /** See {@link IChannelConfig#getCreator} for detailed description.
      */
    public String getCreator()
    {
      return _mutable.getCreator();
    }

    /** See {@link IChannelConfig#getId} for detailed description.
      */
    public int getId()
    {
      return _mutable.getId();
    }

    /** See {@link IChannelConfig#getName} for detailed description.
      */
    public String getName()
    {
      return _mutable.getName();
    }

    /** See {@link IChannelConfig#getOpenTimeout} for detailed description.
      */
    public int getOpenTimeout()
    {
      return _mutable.getOpenTimeout();
    }

    /** See {@link IChannelConfig#getParameter} for detailed description.
      */
    public String getParameter(String name)
    {
      return _mutable.getParameter(name);
    }

    /** See {@link IChannelConfig#getPreferredProtocols} for detailed description.
      */
    public TransportProtocolId[] getPreferredProtocols()
    {
      return _mutable.getPreferredProtocols();
    }

    /** See {@link IChannelConfig#getQuantity} for detailed description.
      */
    public int getQuantity()
    {
      return _mutable.getQuantity();
    }

    /** See {@link IChannelConfig#hasParameter} for detailed description.
      */
    public boolean hasParameter(String name)
    {
      return _mutable.hasParameter(name);
    }

    /** See {@link IChannelConfig#isModifiable} for detailed description.
      */
    public boolean isModifiable()
    {
      return false;
    }

    /** See {@link IChannelConfig#modifiableClone} for detailed description.
      */
    public ChannelConfig modifiableClone()
    {
      // The clone is taken from the wrapped configuration, so the caller gets an independent,
      // modifiable copy while this view stays read-only.
      return (ChannelConfig) _mutable.clone();
    }

    /** See {@link IChannelConfig#setAccessMode} for detailed description.
      */
    public void setAccessMode(String mode)
    {
      // Every setter of the view throws instead of forwarding. Only the wrapped ChannelConfig can
      // change the values.
      throw new UnsupportedOperationException("this channel configuration is not mutable");
    }

    /** See {@link IChannelConfig#setCreator} for detailed description.
      */
    public void setCreator(String creator)
    {
      throw new UnsupportedOperationException("this channel configuration is not mutable");
    }

    /** See {@link IChannelConfig#setId} for detailed description.
      */
    public void setId(int id)
    {
      throw new UnsupportedOperationException("this channel configuration is not mutable");
    }

    /** See {@link IChannelConfig#setName} for detailed description.
      */
    public void setName(String name)
    {
      throw new UnsupportedOperationException("this channel configuration is not mutable");
    }

    /** See {@link IChannelConfig#setOpenTimeout} for detailed description.
      */
    public void setOpenTimeout(int timeout)
    {
      throw new UnsupportedOperationException("this channel configuration is not mutable");
    }

    /** See {@link IChannelConfig#setParameter} for detailed description.
      */
    public void setParameter(String name, String value)
    {
      throw new UnsupportedOperationException("this channel configuration is not mutable");
    }

    /** See {@link IChannelConfig#setPreferredProtocol} for detailed description.
      */
    public void setPreferredProtocol(TransportProtocolId protocol)
    {
      throw new UnsupportedOperationException("this channel configuration is not mutable");
    }

    /** See {@link IChannelConfig#setPreferredProtocols} for detailed description.
      */
    public void setPreferredProtocols(TransportProtocolId[] protocols)
    {
      throw new UnsupportedOperationException("this channel configuration is not mutable");
    }

    /** See {@link IChannelConfig#setQuantity} for detailed description.
      */
    public void setQuantity(int quantity)
    {
      throw new UnsupportedOperationException("this channel configuration is not mutable");
    }

    /** See {@link IChannelConfig#toString} for detailed description.
      */
    public String toString()
    {
      return _mutable.toString();
    }

    /** See {@link IChannelConfig#unmodifiable} for detailed description.
      */
    public IChannelConfig unmodifiable()
    {
      // The view is already read-only, so no new wrapper is created.
      return this;
    }
  }

  /** @serial Access mode to use.
    */
  private String  _accessMode = "Exclusive";

  /** @serial Identifies the creator associated with this channel.
    */
  private String  _creator    = "";

  /** @serial Channel number of the channel.
    */
  private int     _id         = 1;

  /** @serial Name of the configuration.
    */
  private String  _name;

  /** @serial Timeout in milli seconds.
    */
  private int     _openTimeout = 0;

  /** @serial Hash containing the parameters.
    */
  private HashMap _parameters = new HashMap();

  /** @serial Quantity of how often the channel can be opened.
    */
  private int _quantity = -1;

  /** @serial Array list of the preferred protocols.
    */
  private ArrayList _preferredProtocols = new ArrayList();

  /** Retrieves the implementation of the mutable channel descriptor out of
    * the given instance.
    * @param channelDescriptor given channel descriptor.
    * @return mutable channel descriptor extracted from the given instance.
    */
  private static ChannelConfig internalGetModifiable(IChannelConfig channelDescriptor)
  {
    // Accepts a ChannelConfig or an Unmodifiable view of one. Any other implementation of
    // IChannelConfig makes the second cast throw ClassCastException. A null argument passes the
    // first cast and comes back as null.
    try
    {
      return (ChannelConfig) channelDescriptor;
    }
    catch (ClassCastException cce_)
    {
      return ((Unmodifiable) channelDescriptor)._mutable;
    }
  }

  /** Public constructor of this class. Will create an optional
    * ChannelConfig with an empty configuration name.
    */
  public ChannelConfig()
  {
    // Keeps the name non-null, because equals and hashCode call methods on it.
    _name = "";
  }

  /** Public constructor of this class. Will create an optional ChannelConfig
    * with the given configuration name and the default access mode and
    * channel identifier.
    * @param configurationName name of this configuration.
    */
  public ChannelConfig(String configurationName)
  {
    _name  = Util.assign(configurationName);
  }

  /** Public constructor of this class. Will create an optional ChannelConfig
    * with the given configuration name, number of id, connection timeout value
    * in milli seconds and access mode.
    * @param configurationName name of this configuration.
    * @param id channel id which corresponds to the channel number or the slot number.
    * @param openTimeout number of milliseconds until a timeout occurs, 0
    * disables the timeout.
    * @param accessMode access mode of the channel. See constants in {@link AccessMode}.
    */
  public ChannelConfig(String configurationName, int id, int openTimeout,
    String accessMode)
  {
    // Runs the name-only constructor first. Fields not passed keep their initial values, such as
    // an empty creator and a quantity of -1.
    this(configurationName);
    _id = id;
    _openTimeout = openTimeout;
    _accessMode = Util.assign(accessMode);
  }

  /** Public constructor of this class. Will create an optional ChannelConfig
    * with the given configuration name, channel id, connection timeout value
    * in milli seconds, access mode and creator.
    * @param configurationName name of this configuration.
    * @param id channel id which corresponds to the channel number or the slot number.
    * @param openTimeout number of milliseconds until a timeout occurs, 0
    * disables the timeout.
    * @param accessMode access mode of the channel. See constants in {@link AccessMode}.
    * @param creator identifies the creator associated with this channel, see
    * {@link IChannelConfig} for more information.
    */
  public ChannelConfig(String configurationName, int id, int openTimeout,
    String accessMode, String creator)
  {
    this(configurationName, id, openTimeout, accessMode);
    _creator = Util.assign(creator);
  }

  /** See {@link IChannelConfig#clone} for detailed description.
    */
  public Object clone()
  {
    Object result = null;
    try
    {
      // super.clone copies every field by reference. The two collections are then replaced so the
      // copy and the original do not share them, though map entries and protocol objects are still
      // shared.
      ChannelConfig copy = (ChannelConfig) super.clone();
      copy._parameters = (HashMap) _parameters.clone();
      copy._preferredProtocols = (ArrayList) _preferredProtocols.clone();
      result = copy;
    }
    catch (CloneNotSupportedException cnse)
    {
      // The class implements Cloneable, so this branch is not expected to run. The checked
      // exception becomes an unchecked one so clone needs no throws clause.
      throw new RuntimeException("internal error while cloning a ChannelConfig");
    }
    return result;
  }

  /** See {@link IChannelConfig#equals} for detailed description.
    */
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;

    // Only ChannelConfig instances can be equal. An Unmodifiable view and null both fail here; use
    // equalsConfig to compare across views.
    if (!(obj instanceof ChannelConfig))
      return false;

    ChannelConfig channelDescriptor = (ChannelConfig)obj;

    if (!_accessMode.equals(channelDescriptor._accessMode))
      return false;

    if (!_creator.equals(channelDescriptor._creator))
      return false;

    if (!_name.equals(channelDescriptor._name))
      return false;

    if (_id != channelDescriptor._id)
      return false;

    if (_quantity != channelDescriptor._quantity)
      return false;

    if (_openTimeout != channelDescriptor._openTimeout)
      return false;

    if (!_parameters.equals(channelDescriptor._parameters))
      return false;

    return true;
  }

  /** See {@link IChannelConfig#equalsConfig} for detailed description.
    */
  public boolean equalsConfig(IChannelConfig channelConfig)
  {
    // Unwrapping lets a configuration equal a read-only view of an equal configuration.
    return equals(internalGetModifiable(channelConfig));
  }

  /** See {@link IChannelConfig#getAccessMode} for detailed description.
    * @see IChannelConfig
    */
  public String getAccessMode()
  {
    return _accessMode;
  }

  /** See {@link IChannelConfig#getCreator} for detailed description.
    */
  public String getCreator()
  {
    return _creator;
  }

  /** See {@link IChannelConfig#getId} for detailed description.
    */
  public int getId()
  {
    return _id;
  }

  /** See {@link IChannelConfig#getName} for detailed description.
    */
  public String getName()
  {
    return _name;
  }

  /** See {@link IChannelConfig#getOpenTimeout} for detailed description.
    */
  public int getOpenTimeout()
  {
    return _openTimeout;
  }

  /** See {@link IChannelConfig#getParameter} for detailed description.
    */
  public String getParameter(String name)
  {
    // Null or empty names are rejected here. hasParameter does not reject them.
    if ((name == null) || (name.length() == 0))
      throw new IllegalArgumentException("parameter name must not be null or empty");

    return (String)_parameters.get(name);
  }

  /** See {@link IChannelConfig#getPreferredProtocols} for detailed description.
    */
  public TransportProtocolId[] getPreferredProtocols()
  {
    // A fresh array is built on each call, so changing it does not affect the stored list. An
    // empty list gives an empty array, never null.
    return (TransportProtocolId[])
      _preferredProtocols.toArray(
        new TransportProtocolId[_preferredProtocols.size()]);
  }

  /** See {@link IChannelConfig#getQuantity} for detailed description.
    */
  public int getQuantity()
  {
    return _quantity;
  }

  /** See {@link IChannelConfig#hashCode} for detailed description.
    */
  public int hashCode()
  {
    // Multiplication may overflow and wrap around, which does not matter for a hash value.
    int hash = 17;
    hash = 37*hash + _accessMode.hashCode();
    hash = 37*hash + _creator.hashCode();
    hash = 37*hash + _name.hashCode();
    hash = 37*hash + _id;
    hash = 37*hash + _quantity;
    hash = 37*hash + _openTimeout;
    hash = 37*hash + _parameters.hashCode();
    return hash;
  }

  /** See {@link IChannelConfig#hasParameter} for detailed description.
    */
  public boolean hasParameter(String name)
  {
    // setParameter never stores a null value, so a null lookup result means the name is absent. A
    // null name gives false rather than an exception.
    return _parameters.get(name) != null;
  }

  /** See {@link IChannelConfig#isModifiable} for detailed description.
    */
  public boolean isModifiable()
  {
    return true;
  }

  /** Restores the content of an optional static or dynamic host channel
    * descriptor from the given XML element.
    * @param element XML element which specifies the host channel descriptor
    * to be restored.
    * @throws XmlLoadException if the operation fails.
    */
  public void loadXml(Element element)
    throws XmlLoadException
  {
    // DOM getAttribute returns an empty string, not null, for a missing attribute, so access mode,
    // creator and name are never null after loading. Numeric attributes fall back to the same
    // values as the field initializers: identifier 1, timeout 0, quantity -1. Fields are
    // overwritten one by one, so a failure partway leaves the earlier ones already changed.
    try
    {
      // attribute: AttrAccessMode
      _accessMode = element.getAttribute(Xml.AccessModeAttributeName);

      // attribute: AttrCreator
      _creator =  element.getAttribute(Xml.CreatorAttributeName);

      // attribute: AttrId
      _id = Util.Dom.getAttributeValue(element, Xml.IdentifierAttributeName, 10, 1);

      // attribute: AttrName
      _name = element.getAttribute(Xml.NameAttributeName);

      // attribute: AttrOpenTimeout
      _openTimeout = Util.Dom.getAttributeValue(element, Xml.OpenTimeoutAttributeName, 10, 0);

      // attribute: AttrQuantity
      _quantity = Util.Dom.getAttributeValue(element, Xml.QuantityAttributeName, 10, -1);

      // collection: Parameters
      _parameters.clear();
      // Parameters were cleared just before, so a reload replaces them instead of merging.
      // getElementsByTagName searches all descendants, not only direct children.
      NodeList nodeList = element.getElementsByTagName(Xml.ParameterElementName);
      for (int i = 0; i < nodeList.getLength(); ++i)
      {
        Element elem_ = (Element) nodeList.item(i);
        // A Parameter element without a Name attribute is stored under the empty string. When a
        // name is repeated, the last value wins.
        _parameters.put(elem_.getAttribute(Xml.ParameterNameAttributeName), elem_.getTextContent());
      }
    }
    catch (Exception e)
    {
      // Any failure is reported as an XmlLoadException that carries this object.
      throw new XmlLoadException(this, e);
    }
  }

  /** See {@link IChannelConfig#modifiableClone} for detailed description.
    */
  public ChannelConfig modifiableClone()
  {
    return (ChannelConfig) clone();
  }

  /** Writes or appends this object to the given XML element.
    * @param parent XML element to be appended to.
    * @return newly created element.
    * @throws XmlSaveException if the operation fails.
    */
  public Element saveXml(Element parent)
    throws XmlSaveException
  {
    // Passes a null local name. The element name is then left to createElementNs, which also
    // receives Xml.ElementName.
    return saveXml(parent, Xml.ElementName.getNamespaceUri(),
                           Xml.ElementName.getPrefix(), null);
  }

  /** Writes or appends this object to the given XML element.
    * @param element parent element to be appended to.
    * @param localName local name of the new element to be created.
    * @return newly created element.
    * @throws XmlSaveException if the operation fails.
    */
  public Element saveXml(Element element, String localName)
    throws XmlSaveException
  {
    return saveXml(element, Xml.ElementName.getNamespaceUri(),
                           Xml.ElementName.getPrefix(), localName);
  }

  /** See {@link IXmlNsSerializable#saveXml} for detailed description.
    */
  public Element saveXml(Element element, String namespaceUri, String prefix,
    String localName)
    throws XmlSaveException
  {
    try
    {
      Element childChannelElement = Util.Dom.createElementNs(element, namespaceUri, prefix, localName, Xml.ElementName);

      // attribute: AttrAccessMode
      childChannelElement.setAttribute(Xml.AccessModeAttributeName, _accessMode);

      // attribute: AttrCreator
      childChannelElement.setAttribute(Xml.CreatorAttributeName, _creator);

      // attribute: AttrId
      childChannelElement.setAttribute(Xml.IdentifierAttributeName, Integer.toString(_id));

      // attribute: AttrName
      childChannelElement.setAttribute(Xml.NameAttributeName, _name);

      // attribute: AttrOpenTimeout
      childChannelElement.setAttribute(Xml.OpenTimeoutAttributeName, Integer.toString(_openTimeout));

      // attribute: AttrQuantity
      childChannelElement.setAttribute(Xml.QuantityAttributeName, Integer.toString(_quantity));

      // collection: Parameters
      Iterator i = _parameters.entrySet().iterator();
      // HashMap iteration order is unspecified, so Parameter elements may come out in a different
      // order from run to run. loadXml does not depend on that order.
      while (i.hasNext())
      {
        Map.Entry entry = (Map.Entry) i.next();
        // Parameter elements use the same namespace and prefix as the channel element.
        Element childParameterElement = Util.Dom.createElementNs(childChannelElement, namespaceUri, prefix, Xml.ParameterElementName);
        childParameterElement.setAttribute(Xml.ParameterNameAttributeName, (String) entry.getKey());
        childParameterElement.setTextContent((String) entry.getValue());
        childChannelElement.appendChild(childParameterElement);
      }

      // The channel element is attached to the parent only after all of its attributes and
      // parameters are written.
      element.appendChild(childChannelElement);

      return childChannelElement;
    }
    catch (Exception e)
    {
      throw new XmlSaveException(this, e);
    }
  }

  /** See {@link IChannelConfig#setAccessMode} for detailed description.
    */
  public void setAccessMode(String accessMode)
  {
    _accessMode = Util.assign(accessMode);
  }

  /** See {@link IChannelConfig#setCreator} for detailed description.
    */
  public void setCreator(String creator)
  {
    _creator = Util.assign(creator);
  }

  /** See {@link IChannelConfig#setId} for detailed description.
    */
  public void setId(int id)
  {
    _id = id;
  }

  /** See {@link IChannelConfig#setName} for detailed description.
    */
  public void setName(String configurationName)
  {
    _name = Util.assign(configurationName);
  }

  /** See {@link IChannelConfig#setOpenTimeout} for detailed description.
    */
  public void setOpenTimeout(int timeout)
  {
    _openTimeout = timeout;
  }

  /** See {@link IChannelConfig#setParameter} for detailed description.
    */
  public void setParameter(String name, String value)
  {
    if ((name == null) || (name.length() == 0))
      throw new IllegalArgumentException("parameter name must not be null or empty");

    // A null value removes the entry, so the map never holds null values. hasParameter relies on
    // this.
    if (value != null)
      _parameters.put(name, value);
    else
      _parameters.remove(name);
  }

  /** See {@link IChannelConfig#setPreferredProtocol} for detailed description.
    */
  public void setPreferredProtocol(TransportProtocolId protocol)
  {
    // A null protocol leaves the list empty instead of storing null.
    _preferredProtocols.clear();
    if (protocol != null)
      _preferredProtocols.add(protocol);
  }

  /** See {@link IChannelConfig#setPreferredProtocols} for detailed description.
    */
  public void setPreferredProtocols(TransportProtocolId[] protocols)
  {
    _preferredProtocols.clear();
    Util.append(_preferredProtocols, protocols);
  }

  /** See {@link IChannelConfig#setQuantity} for detailed description.
    */
  public void setQuantity(int quantity)
  {
    _quantity = quantity;
  }

  /** See {@link IChannelConfig#toString} for detailed description.
    */
  public String toString()
  {
    // Returns only the name, so differently configured channels with the same name print alike.
    return getName();
  }

  /** See {@link IChannelConfig#unmodifiable} for detailed description.
    */
  public IChannelConfig unmodifiable()
  {
    // Each call creates a new view over this same object. Changes made here stay visible through
    // every view handed out.
    return new Unmodifiable(this);
  }
}

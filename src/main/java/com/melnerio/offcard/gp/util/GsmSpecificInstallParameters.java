/*
 * Models GSM-specific install parameters: an access domain plus the toolkit values held by
 * EtsiSpecificInstallParameters (priority level, timer count, menu text length, menu entries,
 * channel count, minimum security level, TAR values). The same data moves between four forms:
 * bytes, XML, generated Java source and a text dump. In the byte form the access domain comes
 * first and the base class encodes the rest, and assign and toBytes follow that order. Loading XML
 * first clears the object and then fills it, with the mandatory elements required and the trailing
 * items optional.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Inherited fields such as _toolkitPriorityLevel, _menuEntries, _tarValues, _msl and
 * _maxNumberOfChannels are read and written directly here.
 */
public class GsmSpecificInstallParameters extends EtsiSpecificInstallParameters implements IBytesSerializable
{
  /**
   * The AccessDomain and MinimumSecurityLevel children are saved with a null element name, which
   * leaves the tag to those classes, and loadXml looks them up by literal name.
   */
  public interface Xml
  {
    XmlElementName ElementName = new XmlElementName("GsmSpecificParameterSet");
    String PriorityLevelName = "PriorityLevel";
    String MaxNumberOfTimersElementName = "MaxNumberOfTimers";
    String MaxMenuTextLengthElementName = "MaxMenuTextLength";
    String MenuEntriesElementName = "MenuEntries";
    String MaxNumberOfChannelsElementName = "MaxNumberOfChannels";
    String TarValuesElementName = "TarValues";
  }


  private static final long serialVersionUID = -556303353135035607L;
  /**
   * assign and clear change this object in place, while loadXml and setAccessDomain replace it
   * with another instance.
   */
  private EtsiSpecificInstallParameters.AccessDomain _accessDomain = new EtsiSpecificInstallParameters.AccessDomain(255, null);
  /**
   * Defaults to true and is read only by includesTarValues(); toBytes and the parsing call take
   * their own flag.
   */
  private boolean _includesTarValues = true;

  
  public GsmSpecificInstallParameters()
  {
    super();
  }

  
  /**
   * Only the flag differs from the default constructor; every parameter stays at its base class
   * default.
   */
  public GsmSpecificInstallParameters(boolean includesTarValues)
  {
    super();
    _includesTarValues = includesTarValues;
  }


  public GsmSpecificInstallParameters(Bytes bytes)
  {
    super();

    assign(bytes);
  }

  
  public GsmSpecificInstallParameters(Bytes bytes,
                                      boolean includesTarValues)
  {
    super();

    assign(bytes,
           includesTarValues);
  }

  
  /**
   * Any failure during loading surfaces as XmlLoadException.
   */
  public GsmSpecificInstallParameters(Element element) throws XmlLoadException
  {
    super();

    loadXml(element);
  }

  
  public void assign(Bytes bytes)
  {
    // Resets the base fields and the current access domain before parsing into them.
    clear();
    // The access domain is parsed from offset 0, and the value its from returns becomes the second
    // argument of the base parser, which reads the toolkit fields; the third argument is false
    // whatever the TAR flag.
    super.from(bytes,
               _accessDomain.from(bytes, 0),
               false);
  }

  
  public void assign(Bytes bytes,
                     boolean includesTarValues)
  {
    clear();
    // The flag is stored before parsing and replaces the value set by the constructor.
    _includesTarValues = includesTarValues;
    super.from(bytes,
               _accessDomain.from(bytes, 0),
               false);
  }

    
  /**
   * _includesTarValues is left unchanged, and the access domain is cleared in place rather than
   * replaced.
   */
  public void clear()
  {
    super.clear();
    _accessDomain.clear();
  }

  
  public EtsiSpecificInstallParameters.AccessDomain getAccessDomain()
  {
    return _accessDomain;
  }

  
  /**
   * Returns the same object as getAccessDomain.
   */
  public EtsiSpecificInstallParameters.AccessDomain getAccessDomainData()
  {
    return _accessDomain;
  }

  
  /**
   * Holds -1 when the value is absent (see setMaxNumberOfChannels).
   */
  public int getMaxNumberOfChannels()
  {
    return _maxNumberOfChannels;
  }

  
  public boolean includesTarValues()
  {
    return _includesTarValues;
  }

  
  public void loadXml(Element element) throws XmlLoadException
  {
    // Mandatory children are found with the asserted lookup; MenuEntries and the optional tail use
    // the plain lookup and are skipped when it returns null. Because the access domain is
    // replaced, an instance obtained earlier from getAccessDomain no longer belongs to this
    // object.
    try
    {
      //clear existing contents
      clear();

      Element elem;

      //access domain
      _accessDomain = new EtsiSpecificInstallParameters.AccessDomain(Util.Dom.getElementByTagNameNsAsserted(element, "AccessDomain"));

      //priority level
      _toolkitPriorityLevel = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.PriorityLevelName)).toInt();

      //max number of timers
      _maxNumberOfTimers = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.MaxNumberOfTimersElementName)).toInt();

      //max menu text length
      _maxMenuTextLength = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.MaxMenuTextLengthElementName)).toInt();

      //menu entries
      elem = Util.Dom.getElementByTagNameNs(element, Xml.MenuEntriesElementName);

      if (elem != null)
      {
        Element[] menuEntryElems = Util.Dom.getChildElements(elem);

        for (int i = 0; i < menuEntryElems.length; i++)
        {
          // Each child element becomes one entry, appended in document order to the list that
          // clear emptied.
          _menuEntries.add(new EtsiSpecificInstallParameters.MenuEntry(menuEntryElems[i]));
        }
      }

      //non mandatory data

      //max number of channels
      elem = Util.Dom.getElementByTagNameNs(element, Xml.MaxNumberOfChannelsElementName);

      if (elem != null)
      {
        _maxNumberOfChannels = new Bytes(elem).toInt();
      }

      //minimum security level
      elem = Util.Dom.getElementByTagNameNs(element, "MinimumSecurityLevel");

      if (elem != null)
      {
        _msl = new EtsiSpecificInstallParameters.MinimumSecurityLevel(elem);
      }

      //tar values
      elem = Util.Dom.getElementByTagNameNs(element, Xml.TarValuesElementName);

      if (elem != null)
      {
        Element[] tarValElems = Util.Dom.getChildElements(elem);

        for (int i = 0; i < tarValElems.length; i++)
        {
          _tarValues.add(new EtsiSpecificInstallParameters.TarValue(tarValElems[i]));
        }
      }

    }
    catch (XmlLoadException e)
    {
      // Rethrown as is so that it is not wrapped a second time.
      throw e;
    }
    catch (Exception e)
    {
      // Any other failure, for example in the Bytes conversion, is wrapped together with this
      // object.
      throw new XmlLoadException(this, e);
    }
  }

  
  public Element saveXml(Element parent,
                         String namespaceUri,
                         String namespacePrefix,
                         String elementName) throws XmlSaveException
  {
    try
    {
      Element elem = Util.Dom.createElementNs(parent,
                                              namespaceUri,
                                              namespacePrefix,
                                              elementName,
                                              Xml.ElementName);

      // access domain
      _accessDomain.saveXml(elem,
                            namespaceUri,
                            namespacePrefix,
                            null);

      // priority level
      new Bytes(1).set(0, _toolkitPriorityLevel).saveXml(elem,
                                                         namespaceUri,
                                                         namespacePrefix,
                                                         Xml.PriorityLevelName);

      // max number of timers
      new Bytes(1).set(0, _maxNumberOfTimers).saveXml(elem,
                                                      namespaceUri,
                                                      namespacePrefix,
                                                      Xml.MaxNumberOfTimersElementName);

      // max menu text length
      new Bytes(1).set(0, _maxMenuTextLength).saveXml(elem,
                                                      namespaceUri,
                                                      namespacePrefix,
                                                      Xml.MaxMenuTextLengthElementName);

      // menu entries
      if (_menuEntries.size() > 0)
      {
        // MenuEntries is written only when entries exist, and loadXml reads a missing element as
        // an empty list.
        Element sub = Util.Dom.createElementNs(elem,
                                               namespaceUri,
                                               namespacePrefix,
                                               Xml.MenuEntriesElementName);

        for (int i = 0; i < _menuEntries.size(); i++)
        {
          ((EtsiSpecificInstallParameters.MenuEntry)_menuEntries.get(i)).saveXml(sub,
                                                                                 namespaceUri,
                                                                                 namespacePrefix,
                                                                                 null);
        }

        elem.appendChild(sub);
      }

      // MaxNumberOfChannels is written whenever any one of the three optional items is present, so
      // a set holding only an MSL or TAR values still carries it; when none is present, all three
      // are omitted.
      if ((_maxNumberOfChannels >= 0) || (_msl != null) || (_tarValues.size() > 0))
      {
        // max number of channels
        new Bytes(1).set(0, _maxNumberOfChannels).saveXml(elem,
                                                          namespaceUri,
                                                          namespacePrefix,
                                                          Xml.MaxNumberOfChannelsElementName);

        // minimum security level
        if (_msl != null)
        {
          _msl.saveXml(elem,
                       namespaceUri,
                       namespacePrefix,
                       null);
        }

        // tar values
        if (_tarValues.size() > 0)
        {
          Element sub = Util.Dom.createElementNs(elem,
                                                 namespaceUri,
                                                 namespacePrefix,
                                                 Xml.TarValuesElementName);

          for (int i = 0; i < _tarValues.size(); i++)
          {
            ((EtsiSpecificInstallParameters.TarValue)_tarValues.get(i)).saveXml(sub,
                                                                                namespaceUri,
                                                                                namespacePrefix, 
                                                                                null);
          }

          elem.appendChild(sub);
        }
      }

      // The element is attached to the parent only after all of its children are built.
      parent.appendChild(elem);

      return elem;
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

  
  public void setAccessDomain(EtsiSpecificInstallParameters.AccessDomain accessDomain)
  {
    // A null value is rejected, and the object is stored by reference, not copied.
    Util.assertParameter(accessDomain);
    _accessDomain = accessDomain;
  }

  
  public void setMaxNumberOfChannels(int maxNumberOfChannels)
  {
    // -1 marks the value as absent; saveXml's >= 0 test then drops it unless an MSL or TAR values
    // are present.
    if (maxNumberOfChannels == -1)
    {
      _maxNumberOfChannels = maxNumberOfChannels;
      return;
    }

    // Every other value has to pass Bytes.assertByte before it is stored.
    Bytes.assertByte(maxNumberOfChannels);

    _maxNumberOfChannels = maxNumberOfChannels;
  }

  
  public Bytes toBytes()
  {
    // TAR values are left out of this form.
    return toBytes(false);
  }

  
  public Bytes toBytes(boolean includeTarValues)
  {
    Bytes bytes = new Bytes();

    // The access domain goes first, then the base encoding, which is the same order that assign
    // reads.
    _accessDomain.appendTo(bytes);
    appendToBytes(bytes,
                  includeTarValues);

    return bytes;
  }

  
  public void toSourceCode(ICodeGenerationContext codeGenerator)
  {
    // addImport returns the class name to use in the generated code.
    String className = codeGenerator.addImport(this.getClass());

    StringBuffer cl = new StringBuffer();

    cl.append(className).append(" ").append(codeGenerator.getVariable()).append(" = new ").append(className);
    // Produces a line such as "GsmSpecificInstallParameters v = new
    // GsmSpecificInstallParameters(<bytes>);", which rebuilds the object through the Bytes
    // constructor from toBytes(), so TAR values are excluded.
    cl.append("(").append(toBytes().toSourceCode(codeGenerator)).append(");\r\n");

    codeGenerator.addCodeFragment(cl.toString());
  }

  
  public String toString()
  {
    // The text is a heading followed by the string form of toBytes(), without TAR values.
    StringBuffer sb = new StringBuffer("SIM file access and toolkit application specific parameters:\r\n");
    sb.append(toBytes().toString());
    return sb.toString();
  }
}

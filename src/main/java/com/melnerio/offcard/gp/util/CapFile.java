/*
 * Parses a CAP archive, which is a zip, from raw bytes, from a file resolved through
 * CapFilePathBuilder, or from base64 text in an XML element. unzipAndParseComponents reads each
 * zip entry whose file name matches a registered component into a name-keyed cache.
 * assignComponentCache then takes the package AID and name from the Header component and the
 * applet AIDs from the Applet component, and caches a SHA-1 hash over a fixed set of components.
 * The raw zip bytes stay in _binaryCache, which isStale, reload and saveXml compare or write.
 * getLoadData joins the components whose load option is set into a C4 TLV, and the transient
 * settings map is serialized by hand.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

/**
 * Default implementation of the ICapFile interface.
 *
 */
public class CapFile implements ICapFile, java.io.Serializable
{
  private static final long serialVersionUID = -6567819291892331062L;

  /**
   * Maximum size of CAP files in bytes.
   */
  public static int MaxCapFileSize = 16 * 1024 * 1024;

  /**
   * Raw zip bytes of the last content accepted by a constructor or by reload; isStale and reload
   * compare the file against it.
   */
  private Bytes _binaryCache;
  /**
   * Maps a component name, as returned by ComponentId.getName, to that component's bytes including
   * its tag and size; assignComponentCache replaces the whole map at once.
   */
  private Map _componentCache;
  /**
   * Sorted by ComponentId; this key order is the order used to match entry names and to append
   * components to load data. It is transient, so writeObject and readObject handle it by hand.
   */
  private transient TreeMap _componentSettings;
  private String _filename;
  private String _name;
  private Aid _packageAid;
  private Aid[] _appletAids;
  /**
   * Read-only default hash; it is set to null briefly so that getCapFileHash recomputes it instead
   * of returning the old value.
   */
  private Bytes _hash;
  /**
   * Last changed file content that isStale(true) has already reported, so the same change is not
   * reported twice.
   */
  private Bytes _staleStamp;
  private transient CapContentUpdateMode _contentUpdateMode;

  /**
   * Constructor
   */
  private CapFile()
  {
    super();
    _binaryCache = new Bytes();
    _componentCache = new HashMap();
    _filename = "";
    _name = "";
    _staleStamp = new Bytes();
    // Only the components registered here are recognised in zip entries; Descriptor and Debug
    // start with their load option off, so getLoadData leaves them out unless setLoadOption turns
    // them on.
    _componentSettings = new TreeMap();
    _componentSettings.put(ComponentId.Header,
                                          new ComponentSettings(true));
    _componentSettings.put(ComponentId.Directory,
                                          new ComponentSettings(true));
    _componentSettings.put(ComponentId.Import,
                                          new ComponentSettings(true));
    _componentSettings.put(ComponentId.Applet,
                                          new ComponentSettings(true));
    _componentSettings.put(ComponentId.Class,
                                          new ComponentSettings(true));
    _componentSettings.put(ComponentId.Method,
                                          new ComponentSettings(true));
    _componentSettings.put(ComponentId.StaticField,
                                          new ComponentSettings(true));
    _componentSettings.put(ComponentId.Export,
                                          new ComponentSettings(true));
    _componentSettings.put(ComponentId.ConstantPool,
                                          new ComponentSettings(true));
    _componentSettings.put(ComponentId.Reflocation,
                                          new ComponentSettings(true));
    _componentSettings.put(ComponentId.Descriptor,
                                          new ComponentSettings(false));
    _componentSettings.put(ComponentId.Debug,
                                          new ComponentSettings(false));
  }

  /**
   * Construct a CAP object out of its binary content.
   * @param capFileContent byte buffer with binary CAP file content
   */
  public CapFile(Bytes capFileContent)
  {
    this();
    // The private constructor runs first so that the settings map exists before parsing; invalid
    // content ends construction with InvalidDataException.
    unzipAndParseBinaryContent(capFileContent);
  }

  /**
   * Construct a CAP object out of a given XML element.
   *
   * @param xmlBase the XML element to get the information to initialize
   *                the instance from
   * @exception XmlLoadException if the given XML element does not contain valid
   *                             data
   */
  public CapFile(Element xmlBase)
                throws XmlLoadException
  {
    this();
    try
    {
      // DOM getAttribute returns an empty string for a missing attribute, so these fields become
      // "" rather than null.
      _name = xmlBase.getAttribute(Xml.NameAttributeName);
      _filename = xmlBase.getAttribute(Xml.UriAttributeName);
      try
      {
        // Any exception while resolving the update mode is ignored, which leaves the mode null.
        _contentUpdateMode =
                  CapContentUpdateMode.fromName(
                                xmlBase.getAttribute(
                                            Xml.ContentUpdateAttributeName));
      }
      catch(Exception ex)
      { // no 'update' attribute present!
      }
      Element contentElement =
                          Util.Dom.getElementByTagNameNsAsserted(
                                                    xmlBase,
                                                    Xml.ContentElementName);
      String bytesText = contentElement.getTextContent();
      // Embedded base64 content takes precedence; an empty Content element falls back to reading
      // the file named by the Uri attribute.
      if (bytesText.length() > 0)
      {
        unzipAndParseBinaryContent(Legacy.fromBase64(bytesText));
      }
      else
      {
        readFile();
      }
    }
    catch(XmlLoadException ex)
    {
      // Rethrown unchanged so it is not wrapped a second time; any other failure, including
      // invalid content or an unreadable file, is wrapped below.
      throw ex;
    }
    catch(Exception ex)
    {
      throw new XmlLoadException(this,
                                 "CAP file not available or invalid!",
                                 ex);
    }
  }

  /**
   * Constructor for file load by name.
   *
   * @param filename the CAP file name
   */
  public CapFile(String filename)
  {
    this();
    // Set before readFile because the path and the fallback package name both come from the file
    // name.
    _filename = filename;
    readFile();
  }

  /**
   * The mandatory-component check runs before the cache is replaced, so a missing component throws
   * while the previous cache is still in place.
   */
  private void assignComponentCache(HashMap cache,
                                    String defaultPackageName)
  {
    for (Iterator iter = _componentSettings.keySet().iterator();
         iter.hasNext(); )
    {
      ComponentId id = (ComponentId) iter.next();
      String name = id.getName();
      if (id.isMandatory() &&
          !cache.containsKey(name))
      {
        throw
          new InvalidDataException("Invalid or incomplete CAP file content");
      }
    }
    _componentCache = cache;

    // Header component contains packageAID and AID(name)
    Bytes header = (Bytes) _componentCache.get(ComponentId.Header.getName());
    // The Header starts with a one-byte tag and a two-byte size, so the full length is 3 plus the
    // size; for example, size bytes 0x00 and 0x13 give 3 + 19 = 22.
    int length = 3 + (header.get(1) << 8 | header.get(2)); // full TLV!
    // Offset 12 skips the tag, the size and the fixed header fields that come before the package
    // AID length byte.
    int pos = 12;
    int len = (int) header.get(pos++);
    _packageAid = new Aid(header, pos, len);
    pos += len;
    // Bytes left after the AID hold an optional package name, stored as a length byte and then the
    // text; for example, "a/b/c" becomes "a.b.c".
    if (pos < length)
    {
      len = (int) header.get(pos++);
      Bytes n = header.getMid(pos, len);
      try
      { // encoding in name?
        _packageAid.setName(n.toString("UTF-8").replace('/', '.'));
      }
      catch(Exception ex)
      { // not valid
        _packageAid.setName(defaultPackageName);
      }
    }
    else
    { // no such feature use the assigned name
      _packageAid.setName(defaultPackageName);
    }
    // Applet component contains the applet AIDs
    Bytes applet = (Bytes) _componentCache.get(ComponentId.Applet.getName());
    // A CAP without an Applet component yields an empty array, not null.
    if (applet == null)
    {
      _appletAids = new Aid[0];
    }
    else
    {
      // After the 3 tag and size bytes comes a count byte, then for each applet a length byte, the
      // AID and a 2-byte entry point. For example, with a count at 3 and a first AID length of 7
      // at 4, the AID spans 5 to 11 and the next length byte is at 14.
      pos = 3;
      int cnt = (int) applet.get(pos++);
      _appletAids = new Aid[cnt];
      for (int i = 0; i < cnt; i++)
      {
        len = (int) applet.get(pos++);
        _appletAids[i] = new Aid(applet, pos, len);
        pos += len +
               2;  // applet entry point
      }
    }
    // Clearing the cached hash forces getCapFileHash(null) to hash the new cache; the result is
    // made read-only because every later caller receives the same instance.
    _hash = null;
    _hash = getCapFileHash(null);
    _hash.setRestriction(BytesReadOnlyRestriction.getInstance(true));
  }

  /**
   * Returns a two-element array: the matched component name or null, and, only for the Header
   * entry, a package name taken from the entry's directory path, or null.
   */
  private String[] entryToComponentName(String entryName)
  {
    String[] result = new String[2];
    String fn = Util.getFileName(entryName).toLowerCase();
    for (Iterator iter = _componentSettings.keySet().iterator();
         iter.hasNext(); )
    {
      ComponentId id = (ComponentId) iter.next();
      String name = id.getName();
      if (fn.equals(name))
      {
        result[0] = name;
        if (id == ComponentId.Header)
        { // perform name mangling!
          // Cuts the header file name off the end of the path; the length matches because fn
          // equalled that name ignoring case. Backslashes become slashes and the result is
          // lowercased.
          fn = entryName.substring(0,
                                   entryName.length() -
                                   ComponentId.Header.getName().length()).
                          replace('\\', '/').toLowerCase();
          // For example, a Header under "A/B/javacard/" leaves "a/b/javacard/", which drops its
          // 10-character "/javacard/" suffix and yields "a.b".
          if (fn.endsWith("/javacard/"))
          {
            fn = fn.substring(0, fn.length() - 10);
          }
          else if (fn.endsWith("/"))
          {
            // A Header at the archive root leaves an empty name, which unzipAndParseComponents
            // replaces with the file name.
            fn = fn.substring(0, fn.length() - 1);
          }
          result[1] = fn.replace('/', '.');
        }
        break;
      }
    }
    return result;
  }

  // ICapFile
  public Aid[] getAppletAids()
  {
    return _appletAids;
  }

  /**
   * The cached content of a component, tag and size included, or null if the CAP file has none.
   */
  Bytes getComponentContent(ComponentId componentId)
  {
    return (Bytes) _componentCache.get(componentId.getName());
  }

  // ICapFile
  public Bytes getCapFileHash(ComponentId[] include)
  {
    // Only the default hash, requested with a null include, is cached; an explicit array is hashed
    // again on each call.
    if ((include == null) &&
        (_hash != null))
    {
      return _hash;
    }
    // The TreeSet sorts the ids and drops duplicates, so the bytes are hashed in ComponentId order
    // whatever order the array has.
    TreeSet incl = new TreeSet();
    if (include != null)
    {
      Util.append(incl, include);
    }
    else
    {
      // The default set leaves out Descriptor and Debug.
      incl.add(ComponentId.Header);
      incl.add(ComponentId.Directory);
      incl.add(ComponentId.Applet);
      incl.add(ComponentId.Import);
      incl.add(ComponentId.ConstantPool);
      incl.add(ComponentId.Class);
      incl.add(ComponentId.Method);
      incl.add(ComponentId.StaticField);
      incl.add(ComponentId.Reflocation);
      incl.add(ComponentId.Export);
    }
    // Presized with the summed lengths; components missing from the cache, such as Applet in a
    // library package, are skipped.
    Bytes capData = new Bytes(0, getHashDataSize(incl));
    for (Iterator iter = incl.iterator(); iter.hasNext(); )
    {
      String name = ((ComponentId) iter.next()).getName();
      if (_componentCache.containsKey(name))
      {
        capData.append((Bytes) _componentCache.get(name));
      }
    }
    return Cryptography.getInstance().hash("SHA1",
                                           capData);
  }

  // ICapFile
  public CapContentUpdateMode getContentUpdateMode()
  {
    return _contentUpdateMode;
  }

  // ICapFile
  public String getFileName()
  {
    return _filename;
  }

  /**
   * Sums in a long so that a total above Integer.MAX_VALUE is rejected instead of wrapping into a
   * negative array size.
   */
  private int getHashDataSize(Set incl)
  {
    long length = 0;
    for (Iterator iter = incl.iterator(); iter.hasNext(); )
    {
      String name = ((ComponentId) iter.next()).getName();
      if (_componentCache.containsKey(name))
      {
        length += ((Bytes) _componentCache.get(name)).getLength();
      }
    }
    if (length > Integer.MAX_VALUE)
    {
      throw new InvalidDataException("cap file data out of supported bounds");
    }
    return (int) length;
  }

  // ICapFile
  public Tlv getLoadData()
  {
    // getLoadDataSize walks the same components with the same checks first, so a missing mandatory
    // component throws before any bytes are appended.
    Bytes loadData = new Bytes(0, getLoadDataSize());
    for (Iterator iter = _componentSettings.keySet().iterator();
         iter.hasNext(); )
    {
      ComponentId id = (ComponentId) iter.next();
      String name = id.getName();
      if (_componentCache.containsKey(name))
      {
        ComponentSettings ss = (ComponentSettings) _componentSettings.get(id);
        if (ss.getLoadOption())
        {
          loadData.append((Bytes) _componentCache.get(name));
        }
      }
      else if (id.isMandatoryForLoad())
      {
        throw new InvalidDataException("Mandatory component '" + name +
                                       "' missing");
      }
    }
    return Tlv.create("C4", loadData);
  }

  /**
   * Mirrors the walk in getLoadData and adds the C4 tag byte and the length-field size that
   * Tlv.create will prepend.
   */
  private int getLoadDataSize()
  {
    long length = 0;
    for (Iterator iter = _componentSettings.keySet().iterator();
         iter.hasNext(); )
    {
      ComponentId id = (ComponentId) iter.next();
      String name = id.getName();
      if (_componentCache.containsKey(name))
      {
        ComponentSettings ss = (ComponentSettings) _componentSettings.get(id);
        if (ss.getLoadOption())
        {
          length += ((Bytes) _componentCache.get(name)).getLength();
        }
      }
      else if (id.isMandatoryForLoad())
      {
        throw new InvalidDataException("Mandatory component '" + name +
                                       "' missing");
      }
    }
    // Checked once before the int cast and again after the TLV header is added, because either
    // step can pass the int range.
    if (length > Integer.MAX_VALUE)
    {
      throw new InvalidDataException("load data out of supported bounds");
    }
    length += 1 + Tlv.getLengthSize((int) length); // add TL for loaddata
    if (length > Integer.MAX_VALUE)
    {
      throw new InvalidDataException("load data out of supported bounds");
    }
    return (int) length;
  }

  // ICapFile
  public boolean getLoadOption(ComponentId componentId)
  {
    // Throws NullPointerException for a ComponentId that has no entry in the settings map.
    return ((ComponentSettings) _componentSettings.get(componentId)).
                                                                getLoadOption();
  }

  // ICapFile
  public Aid getPackageAid()
  {
    return _packageAid;
  }

  // ICapFile
  public String getPackageName()
  {
    return _packageAid.getName();
  }

  // ICapFile
  public boolean isStale(boolean updateStamp)
  {
    // A changed file counts only if it still parses as a CAP; unreadable or invalid content is
    // reported as not stale. _binaryCache is not touched here.
    try
    {
      Bytes s = Util.readFile(CapFilePathBuilder.createFullPath(_filename),
                              1, MaxCapFileSize);
      // ensure we have valid CAP file content
      new CapFile(s);
      // if given, a changed content is reported only once
      if (updateStamp)
      {
        // if new content equals current content, it has changed back to
        // current content, thus it is not 'stale'
        if (s.equals(_binaryCache))
        {
          _staleStamp = null;
          return false;
        }
        if (s.equals(_staleStamp))
        {
          return false; // no more change since reported
        } //else not the same so we remember this
        _staleStamp = s;
        return true; // reported -> so we remember
      }
      // compare against the current content only
      _staleStamp = null;
      return !s.equals(_binaryCache);
    }
    catch(Exception ex)
    { // any problems -> then we do not report them... but return
      // non-stale
    }
    return false;
  }

  // IXmlLoadable
  public void loadXml(Element xmlBase)
              throws XmlLoadException
  {
    // Instances are immutable through this interface; only the constructors read XML.
    throw new XmlLoadException("assignment from XML not supported" +
                               " for unmodifiable class",
                               null);
  }

  private void readFile()
  {
    // _binaryCache is assigned before parsing; a parse failure still ends construction with an
    // exception.
    _binaryCache = Util.readFile(CapFilePathBuilder.createFullPath(_filename),
                                 1, MaxCapFileSize);
    unzipAndParseComponents(_binaryCache);
  }

  // ICapFile
  public boolean reload()
  {
    // Returns true only when the file content differs from _binaryCache and parses; identical or
    // unreadable content changes nothing.
    Bytes s = null;
    try
    {
      s = Util.readFile(CapFilePathBuilder.createFullPath(_filename),
                        1, MaxCapFileSize);
      if (s.equals(_binaryCache))
      {
        return false;
      }
    }
    catch(Exception ex)
    { // any problems -> then we do not report them... but no reload...
      return false;
    }
    try
    {
      unzipAndParseComponents(s);
    }
    catch(Exception ex)
    { // reload failed - this might be due to temporary write failure
      // restore the saved content
      unzipAndParseComponents(_binaryCache);
      return false;
    }
    // Updated only after a successful parse, so later isStale and reload calls compare against
    // content that was actually loaded.
    _binaryCache = s;
    return true;
  }

  public Element saveXml(Element xmlParent)
              throws XmlSaveException
  {
    // Delegates with no namespace and the default element name.
    return saveXml(xmlParent, null, null, null);
  }

  public Element saveXml(Element xmlParent,
                         String elementName)
              throws XmlSaveException
  {
    return saveXml(xmlParent, null, null, elementName);
  }

  /**
   * Content is always embedded, so an element saved here reloads from its base64 bytes and not
   * from the Uri. The CapFileHash element is written but never read back by the XML constructor.
   */
  public Element saveXml(Element xmlParent,
                         String namespaceUri,
                         String namespacePrefix,
                         String localnameSpecific)
              throws XmlSaveException
  {
    try
    {
      Element xmlElem = Util.Dom.createElementNs(xmlParent,
                                                 namespaceUri,
                                                 namespacePrefix,
                                                 localnameSpecific,
                                                 Xml.ElementName);
      if (_filename.length() > 0)
      {
        xmlElem.setAttribute(Xml.UriAttributeName,
                             _filename);
      }
      if (_name.length() > 0)
      {
        xmlElem.setAttribute(Xml.NameAttributeName,
                             _name);
      }
      if (_contentUpdateMode != null)
      {
        xmlElem.setAttribute(Xml.ContentUpdateAttributeName,
                             _contentUpdateMode.toString());
      }
      Element contentElem =
                  Util.Dom.createElementNs(xmlElem,
                                           namespaceUri,
                                           namespacePrefix,
                                           Xml.ContentElementName);
      contentElem.setTextContent(Legacy.toBase64(_binaryCache));
      xmlElem.appendChild(contentElem);
      Element hashElem =
                  Util.Dom.createElementNs(xmlElem,
                                           namespaceUri,
                                           namespacePrefix,
                                           Xml.CapFileHashElementName);
      hashElem.setTextContent(getCapFileHash(null).toString());
      xmlElem.appendChild(hashElem);
      xmlParent.appendChild(xmlElem);
      return xmlElem;
    }
    catch(Exception ex)
    {
      // DOM and encoding failures all surface as XmlSaveException.
      throw new XmlSaveException(this, ex);
    }
  }

  // ICapFile
  public void setContentUpdateMode(CapContentUpdateMode mode)
  {
    _contentUpdateMode = mode;
  }

  // ICapFile
  public void setLoadOption(ComponentId componentId,
                            boolean value)
  {
    ((ComponentSettings) _componentSettings.get(componentId)).setLoadOption(value);
  }

  /**
   * Sets the content of this instance from a given binary data.
   *
   * @param capFileContent byte buffer with binary CAP file content
   */
  private void unzipAndParseBinaryContent(Bytes capFileContent)
  {
    // The bytes are parsed before they are cached, so content that fails to parse never replaces
    // _binaryCache.
    unzipAndParseComponents(capFileContent);
    _binaryCache = capFileContent;
  }

  /**
   * This is called, to prepare the component cache
   * after given content zip file.<br>
   * If no such components are existing, throw an InvalidDataException
   * @param capFileContent content containing components to be stored in the
   *                       component cache
   */
  private void unzipAndParseComponents(Bytes capFileContent)
  {
    // Holds the package name from the last Header entry found; entries whose names match no
    // component are ignored, and a later duplicate name overwrites an earlier one.
    String pk = null;
    HashMap cache = new HashMap();
    ZipInputStream zis = null;
    try
    {
      zis = new ZipInputStream(
                     new ByteArrayInputStream(
                                    capFileContent.getInternalBuffer(true)));
      ZipEntry ze;
      while ((ze = zis.getNextEntry()) != null)
      {
        if (!ze.isDirectory())
        {
          // ZipEntry reports -1 when the size is unknown; that case falls through to Util.read
          // below.
          long lsize = ze.getSize();
          if (lsize > Integer.MAX_VALUE)
          { // unsupported size!
            throw new InvalidDataException(
                                    "CAP component exceeds supported bounds");
          }
          int size = (int) lsize;
          byte[] buf = null;
          int read = 0;
          Bytes component = null;
          if (size >= 0)
          {
            buf = new byte[size];
            int pos = 0;
            // Reads until the declared size is filled or the stream ends; a short entry keeps only
            // the bytes actually read.
            while ((pos < size) &&
                   ((read = zis.read(buf, pos, size - pos)) >= 0))
            {
              pos += read;
            }
            component = new Bytes(buf, 0, pos);
          }
          else
          { // do not know the size of the component
            component = Util.read(zis, 1024);
          }
          String[] cn = entryToComponentName(ze.getName());
          if (cn[0] != null)
          {
            cache.put(cn[0], component);
          }
          if (cn[1] != null)
          {
            pk = cn[1];
          }
        }
      }
      // Without a package path from the Header, the file-name part of _filename becomes the
      // package name.
      if ((pk == null) ||
          (pk.length() == 0))
      { // use the filename as package name
        pk = Util.getFileName(getFileName());
      } //else use parsed component name (laced from Header)
      assignComponentCache(cache, pk);
    }
    catch(InvalidDataException ex)
    {
      throw ex;
    }
    catch(Exception ex)
    {
      throw new InvalidDataException("Invalid or unsupported CAP file content",
                                     ex);
    }
    finally
    {
      Util.close(zis);
    }
  }

  /**
   * Writes the default fields, then the settings count, then a (component name, settings) pair per
   * entry, then the mode name. readObject must read in exactly this order.
   */
  private void writeObject(java.io.ObjectOutputStream s)
                  throws java.io.IOException
  {
    s.defaultWriteObject();
    s.writeInt(_componentSettings.size());
    for (Iterator iter = _componentSettings.entrySet().iterator();
         iter.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) iter.next();
      s.writeObject((String) ((ComponentId) entry.getKey()).getName());
      s.writeObject((ComponentSettings) entry.getValue());
    }
    // A null mode is written as an empty string; readObject sets the mode to null when resolving
    // the stored name throws.
    s.writeObject(_contentUpdateMode != null ? _contentUpdateMode.toString() : "");
  }

  private void readObject(java.io.ObjectInputStream s)
                  throws java.io.IOException, java.lang.ClassNotFoundException
  {
    s.defaultReadObject();
    _componentSettings = new TreeMap();
    for (int i = 0, cnt = s.readInt(); i < cnt; i++)
    {
      // Keys are restored through their names because ComponentId objects themselves are not
      // written.
      ComponentId cid = ComponentId.fromName((String) s.readObject());
      ComponentSettings settings = (ComponentSettings) s.readObject();
      _componentSettings.put(cid, settings);
    }
    try
    {
      _contentUpdateMode = CapContentUpdateMode.fromName((String) s.readObject());
    }
    catch(Exception ex)
    {
      _contentUpdateMode = null;
    }
  }

  /**
   * Mutable per-component flag that decides whether the component goes into getLoadData; it is
   * serializable so that writeObject can write it directly.
   */
  private static class ComponentSettings implements java.io.Serializable
  {
    private static final long serialVersionUID = -8453081426949514172L;

    private boolean _load;

    private ComponentSettings(boolean load)
    {
      super();
      _load = load;
    }

    boolean getLoadOption()
    {
      return _load;
    }

    void setLoadOption(boolean value)
    {
      _load = value;
    }
  }

  /**
   * XML schema element and attribute definitions for XML serialization.
   */
  public interface Xml
  {
    /**
     * The local name of the XML schema complex type.
     */
    XmlElementName ElementName = new XmlElementName("CapFile");
    /**
     * The local name of the CAP file content element.
     */
    String ContentElementName = "Content";
    /**
     * The local name of the CAP file hash element.
     */
    String CapFileHashElementName = "CapFileHash";
    /**
     * The local name of the URI attribute.
     */
    String UriAttributeName = "Uri";
    /**
     * The local name of the name attribute.
     */
    String NameAttributeName = "Name";
    /**
     * The local name of the update attribute.
     */
    String ContentUpdateAttributeName = "ContentUpdate";
  }
}

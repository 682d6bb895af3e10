/*
 * Reads a CAP file's components on request. Each getter takes the stored bytes of one component
 * from CapFile and builds a fresh wrapper from them. The header, import and applet wrappers parse
 * their content in the constructor, so malformed content fails at the getter call. The other typed
 * getters always throw, but their bytes stay reachable through getComponent; the parser saves to
 * XML like a CapFile, marked with its own specific name.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;


import org.w3c.dom.Element;

/**
 * A CAP file whose components can be read item by item. The header, import and applet components
 * are decoded; the others are available as raw components through getComponent, and their
 * typed getters throw UnsupportedOperationException.
 */
public class CapFileParser extends CapFile implements ICapFileParser
{
  private static final long serialVersionUID = 1L;

  /**
   * Saved as a CapFile element with SpecificName="CapFileParser".
   */
  public interface Xml extends CapFile.Xml
  {
    String SpecificNameValue = "CapFileParser";
  }

  public CapFileParser(String filename)
  {
    super(filename);
  }

  public CapFileParser(Bytes capFileContent)
  {
    super(capFileContent);
  }

  public CapFileParser(Element xmlBase) throws XmlLoadException
  {
    super(xmlBase);
  }

  public Element saveXml(Element xmlParent, String namespaceUri, String namespacePrefix, String localnameSpecific)
              throws XmlSaveException
  {
    Element element = super.saveXml(xmlParent, namespaceUri, namespacePrefix, localnameSpecific);
    // Sets SpecificName on the element that super.saveXml created, naming this class rather than a
    // plain CapFile.
    element.setAttribute(SpecificName, Xml.SpecificNameValue);
    return element;
  }

  /**
   * A component as stored in the CAP file: tag, two size bytes, then the info.
   */
  private static class Component implements IComponent
  {
    protected Bytes _content;
    private String _filename;

    Component(ComponentId id, Bytes content)
    {
      // Content is the whole component, including tag and size bytes, so all offsets below count
      // from the tag at 0.
      _content = content;
      _filename = id.getName();
    }

    public Bytes getContent()
    {
      // Returns a clone, so callers do not get the stored object.
      return (Bytes) _content.clone();
    }

    public int getSize()
    {
      // The size sits in the two bytes at offsets 1 and 2. It excludes these three header bytes,
      // so the component spans 3 + size bytes.
      return _content.getInt(1, 2);
    }

    public int getTag()
    {
      return _content.get(0);
    }

    public String getFilename()
    {
      return _filename;
    }
  }

  private static class PackageInfo implements IPackageInfo
  {
    private int _minorVersion;
    private int _majorVersion;
    private Aid _aid;

    /**
     * Reads minor, major, AID length and AID at the offset.
     */
    PackageInfo(Bytes content, int offset)
    {
      // Entry layout is minor, major, AID length, AID. An AID of 5 bytes makes getEncodedLength 8,
      // and the next entry starts 8 bytes later.
      _minorVersion = content.get(offset);
      _majorVersion = content.get(offset + 1);
      _aid = new Aid(content, offset + 3, content.get(offset + 2));
    }

    int getEncodedLength()
    {
      return 3 + _aid.getLength();
    }

    public int getMinorVersion()
    {
      return _minorVersion;
    }

    public int getMajorVersion()
    {
      return _majorVersion;
    }

    public Aid getAid()
    {
      return _aid;
    }
  }

  private static class HeaderComponent extends Component implements IHeaderComponent
  {
    private PackageInfo _packageInfo;
    private String _packageName = "";

    HeaderComponent(Bytes content)
    {
      super(ComponentId.Header, content);
      // After tag and size, the header holds the magic at 3 to 6, minor version at 7, major at 8
      // and flags at 9, then the package info at 10.
      _packageInfo = new PackageInfo(content, 10);
      // For example, a 7-byte package AID puts offset at 20. If the component's size is 17, the
      // component ends at byte 20 and there is no name.
      int offset = 10 + _packageInfo.getEncodedLength();
      // CAP format 2.2 and later add the package name.
      if (offset < 3 + getSize())
      {
        // A length byte at offset is followed by that many name bytes. Slashes become dots, so
        // com/x/y reads as com.x.y.
        Bytes name = content.getMid(offset + 1, content.get(offset));
        _packageName = name.toString("UTF-8").replace('/', '.');
      }
    }

    public boolean usesInt()
    {
      // Flag bits: 0x01 int support, 0x02 export component present, 0x04 applet component present.
      return (getFlags() & 0x01) != 0;
    }

    public boolean hasExport()
    {
      return (getFlags() & 0x02) != 0;
    }

    public boolean hasApplet()
    {
      return (getFlags() & 0x04) != 0;
    }

    public String getPackageName()
    {
      return _packageName;
    }

    public long getMagic()
    {
      return _content.getLong(3, 4);
    }

    public int getFlags()
    {
      return _content.get(9);
    }

    public int getMajorVersion()
    {
      return _content.get(8);
    }

    public int getMinorVersion()
    {
      return _content.get(7);
    }

    public IPackageInfo getPackageInfo()
    {
      return _packageInfo;
    }
  }

  private static class ImportComponent extends Component implements IImportComponent
  {
    private IPackageInfo[] _packages;

    ImportComponent(Bytes content)
    {
      super(ComponentId.Import, content);
      // Byte 3 holds the package count and entries start at 4. Each offset advances by the entry's
      // encoded length, since AIDs vary in size.
      _packages = new IPackageInfo[content.get(3)];
      int offset = 4;
      for (int i = 0; i < _packages.length; i++)
      {
        PackageInfo info = new PackageInfo(content, offset);
        _packages[i] = info;
        offset += info.getEncodedLength();
      }
    }

    public int getCount()
    {
      return _packages.length;
    }

    public IPackageInfo[] getPackages()
    {
      return (IPackageInfo[]) _packages.clone();
    }
  }

  private static class AppletComponent extends Component implements IAppletComponent
  {
    private IAppletItem[] _applets;

    AppletComponent(Bytes content)
    {
      super(ComponentId.Applet, content);
      _applets = new IAppletItem[content.get(3)];
      int offset = 4;
      for (int i = 0; i < _applets.length; i++)
      {
        // Each entry is an AID length, the AID, then a two-byte install method offset. A first
        // entry with a 7-byte AID reads its AID from 5, the install offset from 12 and 13, and the
        // next entry starts at 14.
        final Aid aid = new Aid(content, offset + 1, content.get(offset));
        offset += 1 + aid.getLength();
        final int installMethodOffset = content.getInt(offset, 2);
        offset += 2;
        _applets[i] = new IAppletItem()
        {
          public Aid getAid()
          {
            return aid;
          }

          public int getInstallMethodOffset()
          {
            return installMethodOffset;
          }
        };
      }
    }

    public IAppletItem[] getApplets()
    {
      return (IAppletItem[]) _applets.clone();
    }

    public int getCount()
    {
      return _applets.length;
    }
  }

  public boolean hasComponent(ComponentId componentId)
  {
    return getComponentContent(componentId) != null;
  }

  /**
   * The component as stored, or null if the CAP file has none.
   */
  public IComponent getComponent(ComponentId componentId)
  {
    Bytes content = getComponentContent(componentId);
    // Builds a new wrapper on each call, or returns null when CapFile has no content for the
    // component.
    return (content == null) ? null : new Component(componentId, content);
  }

  /**
   * Custom components are not kept when the CAP file is read, so there are none.
   */
  public IComponent[] getCustomComponents()
  {
    return new IComponent[0];
  }

  public IHeaderComponent getHeaderComponent()
  {
    return new HeaderComponent(getComponentContent(ComponentId.Header));
  }

  public IImportComponent getImportComponent()
  {
    return new ImportComponent(getComponentContent(ComponentId.Import));
  }

  public IAppletComponent getAppletComponent()
  {
    Bytes content = getComponentContent(ComponentId.Applet);
    // Null when the CAP file has no applet component, for example a package without applets.
    return (content == null) ? null : new AppletComponent(content);
  }

  public IClassComponent getClassComponent()
  {
    throw unsupported(ComponentId.Class);
  }

  public IConstantPoolComponent getConstantPoolComponent()
  {
    throw unsupported(ComponentId.ConstantPool);
  }

  public IDebugComponent getDebugComponent()
  {
    throw unsupported(ComponentId.Debug);
  }

  public IDescriptorComponent getDescriptorComponent()
  {
    throw unsupported(ComponentId.Descriptor);
  }

  public IDirectoryComponent getDirectoryComponent()
  {
    throw unsupported(ComponentId.Directory);
  }

  public IExportComponent getExportComponent()
  {
    throw unsupported(ComponentId.Export);
  }

  public IMethodComponent getMethodComponent()
  {
    throw unsupported(ComponentId.Method);
  }

  public IReflocationComponent getReflocationComponent()
  {
    throw unsupported(ComponentId.Reflocation);
  }

  public IStaticFieldComponent getStaticFieldComponent()
  {
    throw unsupported(ComponentId.StaticField);
  }

  /**
   * Returns rather than throws, so callers write throw unsupported(...) and the compiler sees that
   * those getters never return normally.
   */
  private static UnsupportedOperationException unsupported(ComponentId componentId)
  {
    return new UnsupportedOperationException("decoding of " + componentId.getName()
                                             + " is not supported; use getComponent for its content");
  }
}

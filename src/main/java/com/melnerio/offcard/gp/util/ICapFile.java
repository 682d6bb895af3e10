/*
 * Describes a CAP file as a whole: its package AID and name, the AIDs of its applets, its load
 * data as a TLV, a hash over chosen components, per-component load options, and staleness checks
 * with reloading controlled by an update mode. Two nested classes act as fixed enumerations. Each
 * constant registers itself in static maps while it is constructed, which lets fromName and
 * fromTag find the instance from stored text or a tag.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Tlv;

import java.util.HashMap;
import java.util.Map;

public interface ICapFile extends IXmlNsSerializable
{
  /**
   * Has exactly three instances, since the constructor is private. toString returns the name that
   * fromName accepts, so a saved mode reads back as the same instance.
   */
  static class CapContentUpdateMode
  {
    // must be initialized before the constants below, which register themselves here
    private static Map _nameMap = new HashMap();

    public static final CapContentUpdateMode Never = new CapContentUpdateMode("Never", "Silently ignore external changes in CAP files");
    public static final CapContentUpdateMode Advice = new CapContentUpdateMode("Advice", "Ask user after external changes in CAP files");
    public static final CapContentUpdateMode Automatic = new CapContentUpdateMode("Automatic", "Automatically reload changed CAP file content");

    /**
     * The name must match exactly, such as "Advice"; any other string, null included, throws
     * IllegalArgumentException.
     */
    public static CapContentUpdateMode fromName(String name)
    {
      CapContentUpdateMode capContentUpdateMode = (CapContentUpdateMode)_nameMap.get(name);

      if (capContentUpdateMode == null)
      {
        throw new IllegalArgumentException("illegal name");
      }

      return capContentUpdateMode;
    }

    private String _name;
    private String _description;

    private CapContentUpdateMode(String name, String description)
    {
      _name = name;
      _description = description;
      _nameMap.put(name, this);
    }

    public String getDescription()
    {
      return _description;
    }

    public String toString()
    {
      return _name;
    }
  }

  
  /**
   * Each component has a tag, a file name, a load order, and two flags for whether it is mandatory
   * in general and for loading. Sorting follows load order, not tag.
   */
  static class ComponentId implements Comparable
  {
    // must be initialized before the constants below, which register themselves here
    private static Map _tagMap = new HashMap();
    /**
     * Keyed by file name such as "class.cap", while _tagMap is keyed by the boxed tag.
     */
    private static Map _nameMap = new HashMap();

    /**
     * The constructor arguments are tag, file name, load order, mandatory and mandatory for load.
     */
    public static final ComponentId Header = new ComponentId(1, "header.cap", 1, true, true);
    public static final ComponentId Directory = new ComponentId(2, "directory.cap", 2, true, true);
    public static final ComponentId Applet = new ComponentId(3, "applet.cap", 4, false, false);
    public static final ComponentId Import = new ComponentId(4, "import.cap", 3, true, true);
    public static final ComponentId ConstantPool = new ComponentId(5, "constantpool.cap", 9, true, true);
    public static final ComponentId Class = new ComponentId(6, "class.cap", 5, true, true);
    public static final ComponentId Method = new ComponentId(7, "method.cap", 6, true, true);
    public static final ComponentId StaticField = new ComponentId(8, "staticfield.cap", 7, true, true);
    public static final ComponentId Reflocation = new ComponentId(9, "reflocation.cap", 10, true, true);
    public static final ComponentId Export = new ComponentId(10, "export.cap", 8, false, false);
    /**
     * Descriptor is the only component that is mandatory but not mandatory for load.
     */
    public static final ComponentId Descriptor = new ComponentId(11, "descriptor.cap", 11, true, false);
    public static final ComponentId Debug = new ComponentId(12, "debug.cap", 12, false, false);

    /**
     * Tags 1 to 12 each map to one constant; a tag such as 0 or 13 throws
     * IllegalArgumentException.
     */
    public static ComponentId fromTag(int tag)
    {
      ComponentId componentId = (ComponentId)_tagMap.get(new Integer(tag));

      if (componentId == null)
      {
        throw new IllegalArgumentException("illegal tag");
      }

      return componentId;
    }

    /**
     * The file name must match exactly and is case sensitive, so "Method.cap" throws.
     */
    public static ComponentId fromName(String name)
    {
      ComponentId componentId = (ComponentId)_nameMap.get(name);

      if (componentId == null)
      {
        throw new IllegalArgumentException("illegal name");
      }

      return componentId;
    }

    
    private boolean _isMandatory;
    private boolean _isMandatoryForLoad;
    private int _loadOrder;   
    private String _name;
    private int _tag;

    
    private ComponentId(int tag,
                        String name,
                        int loadOrder,
                        boolean isMandatory,
                        boolean isMandatoryForLoad)
    {
      _tag = tag;
      _name = name;
      _loadOrder = loadOrder;
      _isMandatory = isMandatory;
      _isMandatoryForLoad = isMandatoryForLoad;
      _tagMap.put(new Integer(tag), this);
      _nameMap.put(name, this);
    }

    
    /**
     * Import has tag 4 and load order 3, and Applet has tag 3 and load order 4, so 3 - 4 = -1 and
     * Import sorts first. ConstantPool, tag 5, sorts after Export, load order 8. Load orders are
     * all distinct, so 0 means the same constant.
     */
    public int compareTo(Object o)
    {
      // Load orders lie between 1 and 12, so the difference cannot overflow. Passing anything that
      // is not a ComponentId throws ClassCastException.
      int i = _loadOrder - ((ComponentId)o)._loadOrder;

      if (i < 0)
      {
        return -1;
      }
      else
      {
        if (i == 0)
        {
          return 0;
        }
        else
        {
          return 1;
        }
      }
    }

    
    public int getLoadOrder()
    {
      return _loadOrder;
    }

    public String getName()
    {
      return _name;
    }


    public int getTag()
    {
      return _tag;
    }

    
    public boolean isMandatory()
    {
      return _isMandatory;
    }

    
    public boolean isMandatoryForLoad()
    {
      return _isMandatoryForLoad;
    }
  }

  
  Aid[] getAppletAids();

  
  /**
   * The components to hash are chosen by the caller.
   */
  Bytes getCapFileHash(ComponentId[] componentIds);

  
  CapContentUpdateMode getContentUpdateMode();

  
  String getFileName();

  
  Tlv getLoadData();

  
  /**
   * Options are keyed per component and set through setLoadOption.
   */
  boolean getLoadOption(ComponentId componentId);

  
  Aid getPackageAid();

  
  String getPackageName();

  
  boolean isStale(boolean useCache);

  
  boolean reload();

  
  void setContentUpdateMode(CapContentUpdateMode updateMode);

  
  void setLoadOption(ComponentId cid,
                     boolean use);
}

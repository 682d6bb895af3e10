package com.melnerio.offcard.util;

import org.w3c.dom.Element;

/** AID: Byte sequence uniquely identifying an application on a smartcard. */
public class Aid extends Bytes {
  /*
   * Aids are identified by their value. In practice this design is based
   * on the assumption that no two applications with identical AIDs but
   * different display names will be deployed on the same card. If this
   * assumption does not hold, users of class Aid will behave unexpected.
   */
  private static final long serialVersionUID = -6245050979132865833L;

  /**
   * XML support interface.
   */
  public interface Xml {
    /** Default element name in XML format. */
    public static final XmlElementName ElementName = new XmlElementName("Aid");
    /** Name attribute name */
    public static final String NameAttributeName = "Name";
  }

  /**
   * Shared by every Aid instance. It allows 0 to 16 bytes, and because it is final it cannot be
   * removed from an Aid once set.
   */
  static BytesLengthRestriction _lengthRestriction = new BytesLengthRestriction(0, 16, true); 
  private String _name = ""; // Display name of this Aid.

  /** Creates a new Aid, having no name and length 0. */
  public Aid() {
    super(0, 16);
    // The restriction is set before any content is assigned, so every constructor's assign below
    // is checked against the 16-byte limit.
    setRestriction(_lengthRestriction);
  }

  /**
   * Copy content of supplied Bytes into this aid (not changing name).
   * 
   * @param source
   *          Input content to be copied.
   * @throws IllegalArgumentException
   *               if source is too long.
   */
  public Aid(Bytes source) {
    this();
    try {
      super.assign(source);
    }
    catch (RestrictionException e) {
      // The minimum length is 0, so only content longer than 16 bytes can violate the restriction
      // here. The checked RestrictionException becomes an unchecked IllegalArgumentException.
      throw new IllegalArgumentException("aid too long");
    }
  }

  /**
   * Copy specified range of supplied Bytes into this Aid (not changing name).
   * 
   * @param source
   *          Array where input content to be copied from.
   * @param offset
   *          Offset into the input array where copied bytes start.
   * @param length
   *          Number of bytes to be copied.
   * @throws IllegalArgumentException
   *               if source is too long.
   */
  public Aid(Bytes source, int offset, int length) {
    this();
    try {
      super.assign(source, offset, length);
    }
    catch (RestrictionException e) {
      throw new IllegalArgumentException("aid too long");
    }
  }

  /**
   * Copy specified range of input into this Aid.
   * 
   * @param range
   *          Range to be copied.
   * @throws IllegalArgumentException
   *               if source is too long.
   */
  public Aid(Range range) {
    this();
    try {
      super.assign(range);
    }
    catch (RestrictionException e) {
      throw new IllegalArgumentException("aid too long");
    }
  }

  /**
   * Copy content of supplied Bytes into this aid and set name.
   * 
   * @param source
   *          Input content to be copied.
   * @param name
   *          Display name for aid.
   * @throws IllegalArgumentException
   *               if source is too long.
   */
  public Aid(Bytes source, String name) {
    this();
    try {
      super.assign(source);
    }
    catch (RestrictionException e) {
      throw new IllegalArgumentException("aid too long");
    }
    setName(name);
  }

  /**
   * Copy attribute content from corresponding XML element.
   * 
   * @param element
   *          Dom element holding content to be loaded into this Aid.
   * @throws XmlLoadException
   *               If element is invalid.
   */
  public Aid(Element element) throws XmlLoadException {
    this();
    loadXml(element);
  }

  /**
   * Copy content of supplied string into this Aid object.
   * 
   * @param source
   *          String containing aid content.
   * @throws IllegalArgumentException
   *               if input is too long.
   * @see assign(String)
   */
  public Aid(String source) {
    this();
    try {
      super.assign(source);
    }
    catch (RestrictionException e) {
      throw new IllegalArgumentException("aid too long");
    }
  }

  /**
   * Copy content of supplied string into this Aid, copy name.
   * 
   * @param source
   *          String containing aid content.
   * @param name
   *          Display name for aid.
   * @throws IllegalArgumentException
   *               if input is too long.
   * @see assign(String)
   */
  public Aid(String source, String name) {
    this();
    try {
      super.assign(source);
    }
    catch (RestrictionException e) {
      throw new IllegalArgumentException("aid too long");
    }
    setName(name);
  }

  /**
   * Copy content of supplied Aid into this Aid (including name).
   * 
   * @param source
   *          Input content to be copied.
   * @throws IllegalArgumentException
   *               if source is too long.
   */
  public Aid assign(Aid source) {
    // Content is copied by Bytes. The name is taken over only from a non-null source.
    super.assign(source);
    if (source != null)
      _name = source._name;
    return this;
  }

  /**
   * Create copy of this Aid, keeping the length restriction.
   * 
   * @return Cloned copy of this object.
   */
  public Object clone() {
    Aid aid = (Aid)super.clone();
    // The restriction is applied again to the copy so it stays bound to the same 0..16 byte limit.
    aid.setRestriction(_lengthRestriction);
    return aid;
  }

  public Bytes empty() {
    // The name is cleared as well, so toString of an emptied Aid falls back to the registry or the
    // byte text.
    super.empty();
    _name = "";
    return this;
  }

  /**
   * Get Aid display name.
   * 
   * @return Display name for this aid. Empty String if no name has been
   *         assigned.
   */
  public String getName() {
    return _name;
  }

  /** XML SUPPORT */
  /**
   * Load content from specified Dom element into this Aid. This method will
   * fail with an Exception if specified input does not contain valid Aid
   * content.
   * 
   * @param element
   *          Document element to be loaded.
   * @throws XmlLoadException
   *               If element is null or invalid.
   */
  public void loadXml(Element element) throws XmlLoadException {
    try {
      super.loadXml(element);
      // DOM getAttribute returns an empty string for a missing attribute, so an element without
      // Name yields an unnamed Aid.
      _name = element.getAttribute(Xml.NameAttributeName);
    }
    catch (XmlLoadException e) {
      // XmlLoadException passes through unchanged. Any other failure, such as a null element, is
      // wrapped with this Aid as context.
      throw e;
    }
    catch (Exception e) {
      throw new XmlLoadException(this, e);
    }
  }

  /**
   * Copy object content to an XML Dom element and appending this element to
   * supplied parent.
   * 
   * @param parent
   *          Optional parent element where output elements/attributes will be
   *          appended to.
   * @param namespaceUri
   *          Optional name space explicitly assigned to generated document.
   * @param namespacePrefix
   *          Optional name space prefix associated with namespace URI.
   * @param elementName
   *          Optional name of output element in document. If empty the default
   *          name is used for output element.
   * @return Created element.
   * @throws XmlSaveException
   *               If specified parent element is invalid or if output creation
   *               fails.
   */
  public Element saveXml(Element parent, String namespaceUri, String namespacePrefix,
      String elementName) throws XmlSaveException {
    try {
      Element element = super.saveXml(parent, namespaceUri, namespacePrefix, Util.assign(
          elementName, Xml.ElementName.getLocalName()));
      // The name is always written, even when empty, so a save followed by a load keeps the name
      // unchanged.
      Util.Dom.setAttribute(element, Xml.NameAttributeName, _name);
      return element;
    }
    catch (XmlSaveException e) {
      throw e;
    }
    catch (Exception e) {
      throw new XmlSaveException(this, e);
    }
  }

  /**
   * Set new display name for this Aid.
   * 
   * @param name
   *          New display name to be assigned.
   */
  public void setName(String name) {
    _name = Util.assign(name);
  }

  public String toString() {
    // Lookup order: own name, then the registry's name for equal bytes, then the plain byte text.
    // The first call creates the registry singleton, which loads the bundled defaults.
    String aidName = _name;
    if (aidName.length() > 0)
      return aidName;
    aidName = AidNameRegistry.getInstance().getName(this);
    if (aidName.length() > 0)
      return aidName;
    return super.toString();
  }

  public String toString(boolean includeName) {
    // Returns only the Bytes text. Neither the own name nor the registry is consulted.
    return super.toString();
  }
}

package com.melnerio.offcard.util;

import org.w3c.dom.Element;

/**
 * Represents a dedicated primitive TLV structure.</br>
 * This object has all the data for representing a primitive TLV structure.</br>
 * It has no restriction on the length of the value field.</br>
 * Note that the SetValue(...) methods are also used as ClearValue().</br>
 * For a composite TLV see {@link CompositeTlv}.
 */
public class PrimitiveTlv extends Tlv
{
    /**
     * Creates an empty PrimitiveTlv with empty tag and zero value field
     */
    public PrimitiveTlv()
    {
        super();
        _value = new Bytes();
    }

    /**
     * Creates a PrimitiveTlv from the native byte representation.</br>
     * Reads only the first TLV structure within the buffer.</br>
     * Can be used to read a buffer offset with the constructor's offset argument.
     * @param buffer bytes from which the TLV is constructed
     * @throws IllegalArgumentException if length of bytes is invalid, or a constructed tag is used
     */
    public PrimitiveTlv(Bytes buffer)
    {
        this(buffer, true);
    }

    /**
     * Creates a PrimitiveTlv from the native byte representation.</br>
     * Reads only the first TLV structure within the buffer.</br>
     * Surplus bytes are not allowed.
     * @param buffer byte array from which the TLV is constructed
     * @param rejectConstructed specifies if constructed tags are rejected
     * @throws IllegalArgumentException if length of bytes is invalid, a constructed tag (and
     *             rejectConstructed == true) or surplus bytes are used
     */
    public PrimitiveTlv(Bytes buffer, boolean rejectConstructed)
    {
        this(buffer, rejectConstructed, false);
    }

    /**
     * Creates a PrimitiveTlv from the native byte representation.</br>
     * Reads only the first TLV structure within the buffer.</br>
     * Can be used to read a buffer offset with the constructor's offset argument.
     * @param buffer byte array from which the TLV is constructed
     * @param rejectConstructed specifies if constructed tags are rejected
     * @param allowSurplus specifies if surplus bytes are allowed
     * @throws IllegalArgumentException if length of bytes is invalid, a constructed tag (and rejectConstructed == true)
     *             or surplus bytes (and allowSurplus == false) is used
     */
    public PrimitiveTlv(Bytes buffer, boolean rejectConstructed, boolean allowSurplus)
    {
        try
        {
            // A one-element array serves as a shared cursor, so Tag and internalValueFromBytes
            // advance the same position in place. Parsing always starts at index 0 of buffer.
            int offset[] =
            { 0 };
            // The tag is parsed into a local and stored in _tag only after the constructed check,
            // so a rejected tag never reaches the object.
            Tag tag = new Tag(buffer, offset);
            if (rejectConstructed && tag.isConstructed())
            {
                throw new IllegalArgumentException("constructed tag specified");
            }
            _tag = tag;
            // On return, offset[0] marks the first value byte, and the returned count is how many
            // value bytes follow it.
            int valueLength = internalValueFromBytes(buffer, offset);
            _value = new Bytes(buffer, offset[0], valueLength);
            // After this step offset[0] is the end of the first TLV, so it can be compared with
            // the buffer length to detect trailing bytes.
            offset[0] += valueLength;
            if (allowSurplus)
            {
                // When the TLV fills the buffer exactly, _surplus is left untouched.
                if (offset[0] != buffer.getLength())
                {
                    // The trailing bytes after the TLV are kept. For example, a 10-byte buffer
                    // whose TLV ends at 7 keeps the last 3 bytes as surplus.
                    _surplus = buffer.getRight(buffer.getLength() - offset[0]);
                }
            }
            else
            {
                if (offset[0] != buffer.getLength())
                {
                    throw new IllegalArgumentException("surplus bytes");
                }
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new IllegalArgumentException("invalid tlv byte representation:" + e.getMessage());
        }
    }

    /**
     * Creates a PrimitiveTlv from the native byte representation.</br>
     * Reads only the first TLV structure within the buffer.</br>
     * Can be used to read a buffer offset with the constructor's offset argument.
     * @param buffer bytes from which the TLV is constructed
     * @param offset index of offset within <b>buffer</b> from where to start parsing
     * @throws IllegalArgumentException if length of bytes is invalid or if a constructed tag is used
     */
    public PrimitiveTlv(Bytes buffer, int offset[])
    {
        this(buffer, offset, true);
    }

    /**
     * Creates a PrimitiveTlv from the native byte representation.</br>
     * Reads only the first TLV structure within the buffer.</br>
     * Can be used to read a buffer offset with the constructor's offset argument.
     * @param buffer bytes from which the TLV is constructed
     * @param offset index of offset within <b>buffer</b> from where to start parsing
     * @param rejectConstructed specifies if constructed tags are rejected
     * @throws IllegalArgumentException if length of bytes is invalid or if a constructed tag (and rejectConstructed ==
     *             true) is used
     */
    public PrimitiveTlv(Bytes buffer, int offset[], boolean rejectConstructed)
    {
        // The tag is parsed from the caller's offset array, which is advanced in place. After
        // success, offset[0] points just past this TLV, so a sequence of TLVs can be read in a
        // loop. If an exception is thrown, offset[0] may already have moved past the tag.
        super(new Tag(buffer, offset));
        if (rejectConstructed && getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }
        // Unlike the surplus-checking constructor, any bytes after this TLV are left for the
        // caller to parse.
        int valueLength = internalValueFromBytes(buffer, offset);
        _value = new Bytes(buffer, offset[0], valueLength);
        offset[0] += valueLength;
    }

    /**
     * Creates a PrimitiveTlv from the native tlv string.</br>
     * Reads only the first TLV structure within the input <b>string</b>.
     * @param string tag and value field of the TLV object
     * @throws IllegalArgumentException if the tag in <b>string</b> is constructed or the <b>string</b> has invalid
     *             length
     */
    public PrimitiveTlv(String string)
    {
        // Through PrimitiveTlv(Bytes), a constructed tag is rejected and trailing bytes are not
        // allowed.
        this(new Bytes(string));
    }

    /**
     * Creates a PrimitiveTlv from the native tlv string.</br>
     * Reads only the first TLV structure within the input <b>string</b>.
     * @param string tag and value field of the TLV object
     * @param allowSurplus specifies if surplus bytes are allowed
     * @throws IllegalArgumentException if the tag in <b>string</b> is constructed or the <b>string</b> has invalid
     *             length or surplus bytes (and allowSurplus == false) is used
     */
    public PrimitiveTlv(String string, boolean allowSurplus)
    {
        this(new Bytes(string), true, allowSurplus);
    }

    /**
     * Creates a PrimitiveTlv from the native string representation.
     * @param tag hex string representation of the TLV's tag
     * @param value bytes of the TLV's value field
     * @throws IllegalArgumentException if the <b>tag</b> is constructed, <b>tag</b> has invalid length or <b>value</b>
     *             is not valid
     */
    public PrimitiveTlv(String tag, Bytes value)
    {
        super(tag);
        if (getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }
        // A null value becomes an empty Bytes, so _value is never null. The rest of the class
        // dereferences it without checks.
        if (value == null)
        {
            _value = new Bytes();
        }
        else
        {
            // The given Bytes is shared, not copied. Later appendValue or clearValue calls change
            // the caller's object as well.
            _value = value;
        }
    }

    /**
     * Creates a PrimitiveTlv value section from the given bytes.
     * @param tag hex string representation of the TLV's tag
     * @param bytes Bytes from which the value is created
     * @param offset offset of the value within <b>buffer</b>
     * @param length length of the value
     * @throws IllegalArgumentException if the <b>tag</b> is constructed, <b>tag</b> has invalid length or the given
     *             range [<b>offset</b> ... length-1] is not vaid
     */
    public PrimitiveTlv(String tag, Bytes bytes, int offset, int length)
    {
        super(tag);
        if (getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }
        _value = new Bytes(bytes, offset, length);
    }

    /**
     * Creates a PrimitiveTlv from the native string representation.
     * @param tag hex string representation of the TLV's tag
     * @param value hex string representation of the TLV's value field
     * @throws IllegalArgumentException if the <b>tag</b> is constructed, <b>tag</b> has invalid length, or <b>value</b>
     *             is not valid
     */
    public PrimitiveTlv(String tag, String value)
    {
        super(tag);
        if (getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }
        _value = new Bytes(value);
    }

    /**
     * Creates a PrimitiveTlv out of the given Tag.
     * @param tag Tag to initialize the TLV's tag
     * @throws IllegalArgumentException if the <b>tag</b> is constructed
     */
    public PrimitiveTlv(Tag tag)
    {
        // A tag alone gives a TLV with an empty value field.
        super(tag);
        if (getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }
        _value = new Bytes();
    }

    /**
     * Creates a PrimitiveTlv from the given tag and bytes.
     * @param tag the TLV's tag
     * @param value the TLV's value field
     * @throws IllegalArgumentException if the tag is constructed
     */
    public PrimitiveTlv(Tag tag, Bytes value)
    {
        super(tag);
        if (getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }
        if (value == null)
        {
            _value = new Bytes();
        }
        else
        {
            _value = value;
        }
    }

    /**
     * Creates a PrimitiveTlv from the given tag and bytes.
     * @param tag the TLV's tag
     * @param value the TLV's value field
     * @param rejectConstructed specifies if constructed tags are rejected
     * @throws IllegalArgumentException if the <b>tag</b> is constructed (and rejectConstructed == true)
     */
    public PrimitiveTlv(Tag tag, Bytes value, boolean rejectConstructed)
    {
        super(tag);
        // With rejectConstructed false, a constructed tag may be held here. Its value is then kept
        // as raw bytes rather than as child TLVs.
        if (rejectConstructed && getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }
        if (value == null)
        {
            _value = new Bytes();
        }
        else
        {
            _value = value;
        }
    }

    /**
     * Creates a PrimitiveTlv from the given tag and value bytes.
     * @param tag the TLV's tag
     * @param buffer Bytes to already assigned the TLV's value field
     * @param offset offset of the value within <b>buffer</b>
     * @param length length of the value
     * @throws IllegalArgumentException if the <b>tag</b> is constructed or the given range [<b>offset</b> ...
     *             length-1] is not vaid
     */
    public PrimitiveTlv(Tag tag, Bytes buffer, int offset, int length)
    {
        super(tag);
        if (getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }
        _value = new Bytes(buffer, offset, length);
    }

    /**
     * Creates a PrimitiveTlv from the given tag and value bytes.
     * @param tag the TLV's tag
     * @param buffer Bytes to already assigned the TLV's value field
     * @param offset offset of the value within <b>buffer</b>
     * @param length length of the value
     * @param rejectConstructed specifies if constructed tags are rejected
     * @throws IllegalArgumentException if the <b>tag</b> is constructed (and rejectConstructed == true) or the given
     *             range [<b>offset</b> ... length-1] is not vaid
     */
    public PrimitiveTlv(Tag tag, Bytes buffer, int offset, int length, boolean rejectConstructed)
    {
        super(tag);
        if (rejectConstructed && getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }
        _value = new Bytes(buffer, offset, length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Tlv appendValue(Bytes value)
    {
        // The value is appended in place. If _value was taken by reference from a caller, that
        // caller sees the change.
        _value.append(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Tlv clearValue()
    {
        // The value is emptied in place rather than replaced, so any holder of the same Bytes also
        // sees it empty.
        _value.empty();
        return this;
    }

    /**
     * Returns a deep copy of this PrimitiveTlv.
     *
     * @see Object#clone()
     */
    @Override
    public Object clone()
    {
        // super.clone() copies fields shallowly. _value must be cloned separately, otherwise the
        // copy and the original would share one value and appendValue on either would change both.
        PrimitiveTlv tlv = (PrimitiveTlv) super.clone();
        tlv._value = (Bytes) _value.clone();
        return tlv;
    }

    /**
     * Convenience method to find out if the <b>object</b> or not.
     * @return true if <b>object</b> == this object or is "equal" otherwise false.
     */
    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof PrimitiveTlv))
        {
            return false;
        }
        PrimitiveTlv other = (PrimitiveTlv) object;
        // The Tlv part is compared first. Only then is the value compared by content.
        if (!super.equals(other))
        {
            return false;
        }
        if (!_value.equals(other._value))
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int from(Bytes buffer, int offset)
    {
        // A local copy of offset is used, so the caller's int is not changed. The end position is
        // returned instead.
        int beginOffset[] =
        { offset };
        Tag tag = new Tag(buffer, beginOffset);
        if (tag.isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }
        int valueLength = internalValueFromBytes(buffer, beginOffset);
        // The value is written into the existing _value before the tag is replaced. If value
        // parsing fails, the old tag stays.
        _value.assign(buffer, beginOffset[0], valueLength);
        _tag = tag;
        // The return value is the offset just past this TLV. For example, starting at 4 with a
        // 1-byte tag, a 1-byte length and 3 value bytes, it returns 9.
        return beginOffset[0] + valueLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bytes getValue()
    {
        return _value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueSize()
    {
        return _value.getLength();
    }

    /**
     * Gets the hash code value of this PrimitiveTlv.</br> The hash code is used by the methods like:
     * java.util.Collection.
     *
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // The hash combines the same parts that equals compares, so equal TLVs hash equally.
        return (super.hashCode() * 37) + _value.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
        // Only the value decides emptiness. A TLV with a tag but no value bytes counts as empty.
        return _value.isEmpty();
    }

    /**
     * Allows to initialize a PrimitiveTlv from a XML-structure.</br>
     * The “Surplus” attribute is optional, all other attributes are mandatory.</br>
     * 
     * <pre>
     * <blockquote>
     *    &lt;PrimitiveTlv Tag="1234"&gt;
     *       &lt;Bytes&gt;112233445566778899AA&lt;/Bytes&gt;
     *    &lt;/PrimitiveTlv&gt;
     * 
     *    &lt;PrimitiveTlv Tag="1234" Surplus="FFEEDD"&gt;
     *       &lt;Bytes&gt;112233445566778899AA&lt;/Bytes&gt;
     *    &lt;/PrimitiveTlv&gt;
     * </blockquote>
     * </pre>
     * @param element Xml-element
     * @throws XmlLoadException in case of invalid arguments or error
     */
    @Override
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            Tag tag = new Tag(element.getAttribute(Xml.TagAttributeName));
            // A missing DOM attribute reads as an empty string, so an absent Surplus attribute
            // clears _surplus to null.
            String surplus = element.getAttribute(Xml.SurplusAttributeName);
            // _surplus is set before the constructed-tag check, so an element that is rejected
            // still overwrites it.
            _surplus = (surplus.length() > 0) ? new Bytes(surplus) : null;
            if (tag.isConstructed())
            {
                throw new XmlLoadException(this, "constructed tag specified", null);
            }
            Bytes value = new Bytes(element);
            // setTag repeats the constructed check. The value is stored by reference through
            // setValue.
            setTag(tag);
            setValue(value);
        }
        catch (XmlLoadException xle)
        {
            // An XmlLoadException is rethrown unchanged so that the generic handler below does not
            // wrap it a second time.
            throw xle;
        }
        catch (Exception e)
        {
            // Any other failure while reading the tag, surplus or value is reported as
            // XmlLoadException.
            throw new XmlLoadException(this, e);
        }
    }

    /**
     * Creates a PrimitiveTlv Xml-element.
     * @param parent will be used as the parent
     * @return the created element
     * @throws IllegalArgumentException if <b>parent</b> is null
     * @throws XmlSaveException if something went wrong (e.g., if Xml.ElementName already exists)
     */
    @Override
    public Element saveXml(Element parent) throws XmlSaveException
    {
        return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), null);
    }

    /**
     * Creates a PrimitiveTlv Xml-element.
     * @param parent will be used as the parent
     * @param name {@link Xml}.ElementName is used as default value for null name
     * @return the created element
     * @throws IllegalArgumentException if <b>parent</b> is null
     * @throws XmlSaveException if something went wrong (e.g., if the name already exists)
     */
    @Override
    public Element saveXml(Element parent, String name) throws XmlSaveException
    {
        return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), name);
    }

    /**
     * Creates a PrimitiveTlv Xml-element.
     * @param parent will be used as the parent
     * @param uri namespace URI of the element
     * @param prefix namespace prefix of the element
     * @param name {@link Xml}.ElementName is used as default value for null name
     * @return the created element
     * @throws IllegalArgumentException if <b>parent</b> is null and no default parent was set
     * @throws XmlSaveException if something went wrong (e.g., if the name already exists)
     */
    @Override
    public Element saveXml(Element parent, String uri, String prefix, String name) throws XmlSaveException
    {
        try
        {
            // A null name falls back to the default element name "PrimitiveTlv".
            name = Util.assign(name, Xml.ElementName.getLocalName());
            // The value's own XML writer creates the element and its content. Tag and surplus are
            // then added to it as attributes.
            Element element = _value.saveXml(parent, uri, prefix, name);
            element.setAttribute(Xml.TagAttributeName, _tag.toString());
            // The Surplus attribute is written only when present, matching its optional handling
            // in loadXml.
            if (_surplus != null)
            {
                element.setAttribute(Xml.SurplusAttributeName, _surplus.toString());
            }
            return element;
        }
        catch (XmlSaveException xse)
        {
            throw xse;
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Tlv setTag(Tag tag)
    {
        // This keeps the rule that a PrimitiveTlv holds a primitive tag. The two-argument overload
        // lets callers opt out.
        if (tag.isConstructed())
        {
            throw new IllegalArgumentException("tag is constructed");
        }
        _tag = tag;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Tlv setTag(Tag tag, boolean rejectConstructed)
    {
        if (rejectConstructed && tag.isConstructed())
        {
            throw new IllegalArgumentException("tag is constructed");
        }
        _tag = tag;
        return this;
    }

    /**
     * Sets the value field of this PrimitiveTlv.
     * @param value Bytes to be used as value field; null empties the value field
     * @return reference to this PrimitiveTlv (this)
     */
    @Override
    public Tlv setValue(Bytes value)
    {
        if (value == null)
        {
            // A null value empties the current Bytes in place instead of storing null, so _value
            // is never null. Anyone sharing that Bytes sees it emptied.
            _value.empty();
        }
        else
        {
            // The given Bytes is stored by reference, not copied.
            _value = value;
        }
        return this;
    }

    /**
     * Sets the value field of this PrimitiveTlv.
     * @param value Bytes to be copied
     * @param offset offset into <b>value</b> to copy the value from
     * @param length length of the value to be copied:</br> - length == n ... the n bytes will be copied from the <b>source</b> bytes, starting at <b>offset</b>.</br> -
     *            length == -1 ... only the actual data will be copied (beginning at <b>offset</b>). The remaining
     *            capacity of <b>this</b> bytes is set to zero!</br> - length == -2 ... all remaining bytes (actual data
     *            and capacity) will be copied (beginning at <b>offset</b>).
     * @return reference to this PrimitiveTlv (this)
     */
    @Override
    public Tlv setValue(Bytes value, int offset, int length)
    {
        // The value is copied into the existing _value. The length argument may be n, -1 or -2, as
        // documented above.
        _value.assign(value, offset, length);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int valueIntoBytes(Bytes buffer, int offset)
    {
        // Only the value bytes are written, with no tag or length field. The -1 excludes unused
        // capacity.
        buffer.set(offset, _value, 0, -1 /* all actual bytes. */);
        // The return value is the offset after the written value. For example, offset 5 with a
        // 3-byte value gives 8.
        return offset + _value.getLength();
    }

    /**
     * This holds the value field. Every constructor sets it to a non-null Bytes.
     */
    private Bytes _value;

    /**
     * Constants used for parsing the XML-representation of this object.<br/>
     * Used by: {@link PrimitiveTlv}.loadXml(Element element), {@link PrimitiveTlv}.saveXml(...) DTD definition:
     * 
     * <pre>
     * <blockquote>
     *&lt;!ELEMENT PrimitiveTlv Bytes&gt;
     *
     *&lt;!-- Tag= in hex representation, Surplus= optional string of hex pairs --&gt;
     *&lt;!ATTLIST PrimitiveTlv Tag CDATA #REQUIRED Surplus CDATA #IMPLIED&gt;
     * </blockquote>
     * </pre>
     */
    public interface Xml
    {
        /**
         * These names are shared by loadXml and saveXml. Changing them makes previously saved XML
         * unreadable.
         */
        public static final XmlElementName ElementName = new XmlElementName("PrimitiveTlv");
        public static final String TagAttributeName = "Tag";
        public static final String SurplusAttributeName = "Surplus";
    }
}

package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
Base class for all kinds of keys. It provides serialization
to XML structures as introduced in the {@link IKey} interface.
<p>
Loaded instances can not be modified.
Therefore all subclasses of this class can provide immutable key instances.
Using {@link #loadXml(Element)} on key instances of any of the subclasses
is forbidden and throws an exception.
The two shorter {@link #saveXml} methods of this class delegate to the
four-argument variant provided by the subclasses.
<p>
For simplifications if using key instances as a kind of external form
of {@link GenericKey} the complementary method {@link #toGenericKey()}
is provided in this class.

<P><V STYLE="color:#22bb11">
IMMUTABLE CLASS
</V></P>
This class is immutable.

@see GenericKey
*/
public abstract class Key implements IKey, Cloneable
{

    /**
    Returns the key value, optionally cloned and optionally trimmed of
    leading zero octets (keeping at least one octet), with a read-only
    restriction applied.

    @param k Key value.
    @param clone True if a copy of the value must be made.
    @param trim True if value shall be trimmed.
    @return Restricted key value.
    */
    protected static Bytes getRestrictedValue(Bytes k, boolean clone,
        boolean trim)
    {
        // Without cloning, the trim and the read-only restriction act on the caller's own Bytes
        // object.
        Bytes key = (clone) ? (Bytes) k.clone() : k;
        if (trim)
        {
            // Leading zero octets are dropped. An all-zero value would become empty, so one zero
            // octet is put back: 00 00 01 gives 01, and 00 00 gives 00.
            key.trimLeft(0);
            if (key.isEmpty())
                key.append(0);
        }
        // The restriction is set last, after any trim has changed the value.
        return key.setRestriction(BytesReadOnlyRestriction.getInstance(true));
    }

    /**
    Same as {@link #getRestrictedValue(Bytes,boolean,boolean)},
    but returns null for a null key component.

    @param k Key component.
    @param clone True if a copy of the value must be made.
    @param trim True if value shall be trimmed.
    @return Restricted key component.
    */
    protected static Bytes getOptionalRestrictedValue(Bytes k, boolean clone,
        boolean trim)
    {
        // A null component passes through as null instead of being restricted.
        return (k == null) ? null : getRestrictedValue(k, clone, trim);
    }




    /**
    Name of this key.
    */
    protected String _name;




    protected Key()
    {
        _name = "";
    }

    protected Key(String name)
    {
        _name = Util.assign(name);
    }

    /**
    @see java.lang.Object#clone()
    */
    public Object clone()
    {
        try
        {
            // Key implements Cloneable, so the catch is not expected to run. The copy is shallow
            // and shares the name and all subclass fields.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("internal error while cloning a Key");
        }
    }

    /**
    @see IKey#getAlgorithm()
    */
    public String getAlgorithm()
    {
        return Legacy.split(getKeyType(), "-")[0];
    }

    /**
    @see IKey#getName()
    */
    public String getName()
    {
        return _name;
    }

    /**
    Reading keys from XML data is not supported for unmodifiable
    key instances. Therefore this method will always throw an exception.

    @exception XmlLoadException in any case.
    */
    public void loadXml(Element xml) throws XmlLoadException
    {
        // Always throws, so a loaded instance can never be reassigned from XML.
        throw new XmlLoadException("assignment from XML not supported for unmodifiable key", null);
    }

    /**
    @see IKey#saveXml(Element)
    */
    public Element saveXml(Element xml) throws XmlSaveException
    {
        // Both short forms pass null namespace and prefix on to the subclass's four-argument
        // variant.
        return saveXml(xml, null, null, null);
    }

    /**
    @see IKey#saveXml(Element,String)
    */
    public Element saveXml(Element xml, String name) throws XmlSaveException
    {
        return saveXml(xml, null, null, name);
    }

    /**
    Creates a generic key instance from this key instance
    by setting type, name and key data.
    */
    public abstract GenericKey toGenericKey();

    /**
    Returns a human-readable description with key type and name.
    */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(getKeyType()).append(" key").append("\r\n");
        if (_name.length() > 0)
            sb.append("Name: ").append(_name).append("\r\n");
        return sb.toString();
    }




    public interface Xml
    {
        /**
        XML attribute for assigning key names.
        */
        public static final String NameAttributeName = "Name";
    }
}

package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
***********************************************************************
Class to encapsulate all types of keys.

<a name="About"></a>
<h4>Generic key representation</h4>
<p>
All kinds of key are represented by an instance of this class.
A key consists of a key type literal and one or more key components
({@link #getComponents()} {@link #getKeyType()}).
The key type literal specifies the key type by the name of the cryptographic
algorithm using the key, followed by information about algorithm variants.
A key component is an essential part of a key, which has a name and a value
and can be handled like a single key.
<p>
Specific key types provide specific interfaces. An instance of this class
can be converted into such a specific key interface by a call to
{@link #toSpecificKey()}.

<P><V STYLE="color:#88aa00">
CONFIGURATION FILE
</V></P>
Instances of this class can be initialized from and written to XML files.

<P><V STYLE="color:#88aa00">
LOGGING
</V></P>
This class does not offer any logging facilities.

@see IKey
***********************************************************************
*/
public class GenericKey implements IKey
{

    /**
    * Name of the unnamed key primitive value, which is the only
    * component of primitive keys like farly common secret keys.
    */
    public static final String PrimitiveValueName = "";




    /**
    * Container class to describe a single component of a key.
    */
    public static class KeyComponent implements Serializable
    {
        private static final long serialVersionUID = 176305961498111219L;

        /**
        * The name of the component. Primitive keys have a single
        * component with the name {@link GenericKey#PrimitiveValueName}.
        */
        public String name;

        /**
        * The value (necessary part of the information) of the component.
        */
        public Bytes value;


        /**
        * Creates a component structure instance with a specified name
        * and value.
        */
        public KeyComponent(String name, Bytes value)
        {
            this.name = Util.assign(name);
            this.value = value;
        }
    }




    /**
    * Specification of the name and allowed value lengths of a single
    * key component.
    */
    public static class KeyComponentSpec implements Serializable
    {
        private static final long serialVersionUID = -2549032375968749130L;

        /**
        * The name of the component. Primitive keys have a single
        * component with the name {@link GenericKey#PrimitiveValueName}.
        */
        public String Name;

        /**
        * The discrete lengths allowed for the key component's value
        * or null.
        */
        public int[] DiscreteValueLength;

        /**
        * Value length range restriction (min, max) or null.
        */
        public int[] ValueLengthRange;


        /**
        * Constructor.
        */
        public KeyComponentSpec(String name, int[] discreteValueLength,
            int[] valueLengthRange)
        {
            Name = name;
            DiscreteValueLength = discreteValueLength;
            ValueLengthRange = valueLengthRange;
        }
    }




    public GenericKey()
    {
        // A TreeMap keeps components sorted by name, so the unnamed primitive component always
        // comes first when getComponents, saveXml or toString iterate.
        _components = new TreeMap();
    }

    public GenericKey(Element xml) throws XmlLoadException
    {
        // All fields come from loadXml; if it throws, construction fails.
        loadXml(xml);
    }

    public GenericKey(String type, Bytes value)
    {
        _type = Util.assign(type);

        _components = new TreeMap();
        // A null value removes the component, so a null value here gives a key with no components.
        setComponentValue(PrimitiveValueName, value);
    }

    public GenericKey(String type, Bytes value, String name)
    {
        this(type, value);
        setName(name);
    }

    public GenericKey(String type, KeyComponent[] components)
    {
        _type = Util.assign(type);

        _components = new TreeMap();
        if (components != null)
        {
            for (int i = 0; i < components.length; ++i)
            {
                // Null entries are skipped. When two entries share a name the later one wins, and
                // an entry with a null value removes any earlier one of that name.
                if (components[i] != null)
                    setComponentValue(components[i].name, components[i].value);
            }
        }
    }

    public GenericKey(String type, KeyComponent[] components, String name)
    {
        this(type, components);
        setName(name);
    }

    public GenericKey(String type, Map components)
    {
        _type = Util.assign(type);

        if (components != null)
        {
            for (Iterator it = components.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry entry = (Map.Entry) it.next();

                // Every entry is checked before the map is kept. A null name or null value also
                // fails these tests and is rejected.
                if (!(entry.getKey() instanceof String))
                {
                    throw new IllegalArgumentException("Invalid component name");
                }
                else if (!(entry.getValue() instanceof Bytes))
                {
                    throw new IllegalArgumentException("Invalid component value");
                }
            }
            // The caller's map becomes the component store itself, not a copy. Later changes
            // through either reference affect the other, and that map's own iteration order
            // decides the order of getComponents, saveXml and toString.
            _components = components;
        }
        else
        {
            _components = new TreeMap();
        }
    }

    public GenericKey(String type, Map components, String name)
    {
        this(type, components);
        setName(name);
    }




    /**
    * Asserts that this instance is of the specified type, matches the
    * specified key component format and has one of the specified key names.

    @param type Type literal (may be null).
    @param componentSpecs Component specifications (may be null).
    Component name: No surplus component name allowed, all components
    must match the specification.
    Component value length: Must match one of the discrete value lengths
    (if not null) and be inside the value length range (if not null).
    @param names Key names (may be null).

    @exception InvalidDataException if the key does not match.
    */
    public void assertKey(String type, KeyComponentSpec[] componentSpecs,
        String[] names)
    {
        // A null type, specification array or name array skips that part of the check.
        if ((type != null) && (!type.equals(_type)))
            throw new InvalidDataException("type mismatch");

        if (componentSpecs != null)
        {
            //assert no surplus component
            ArrayList compConst = new ArrayList(componentSpecs.length);
            for (int i = 0; i < componentSpecs.length; ++i)
            {
                if (componentSpecs[i] != null)
                    compConst.add(componentSpecs[i].Name);
            }
            // The surplus check runs before any presence or length check, so an extra component is
            // reported even when a specified one is also missing. Null specifications are ignored
            // here and below.
            for (Iterator it = _components.keySet().iterator(); it.hasNext(); )
            {
                Object obj = it.next();
                if (!compConst.contains(obj))
                    throw new InvalidDataException("surplus key component");
            }

            //assert all components
            for (int i = 0; i < componentSpecs.length; ++i)
            {
                if (componentSpecs[i] != null)
                {
                    //assert presence
                    if (!_components.containsKey(componentSpecs[i].Name))
                    {
                        throw new InvalidDataException("missing key component");
                    }

                    //assert value length
                    int len = getComponentValue(componentSpecs[i].Name).getLength();
                    // An empty array of discrete lengths matches no length and so rejects every
                    // value.
                    if (componentSpecs[i].DiscreteValueLength != null)
                    {
                        boolean found = false;
                        for (int j = 0; j < componentSpecs[i].DiscreteValueLength.length; ++j)
                        {
                            if (len == componentSpecs[i].DiscreteValueLength[j])
                            {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            throw new InvalidDataException("invalid key component length");
                    }
                    if (componentSpecs[i].ValueLengthRange != null)
                    {
                        // The range is inclusive, with index 0 the minimum and index 1 the
                        // maximum: with {16, 32}, lengths 16 and 32 pass and 33 fails. When
                        // discrete lengths are also given, both tests must pass.
                        if (len < componentSpecs[i].ValueLengthRange[0])
                            throw new InvalidDataException("key component length too small");
                        if (len > componentSpecs[i].ValueLengthRange[1])
                            throw new InvalidDataException("key component length too big");
                    }
                }
            }
        }

        // The key's name must equal one of the given names; an empty array rejects every key.
        if ((names != null) && (!Util.createArrayList(names).contains(_name)))
            throw new InvalidDataException("name mismatch");
    }




    /**
    @see IKey#getAlgorithm()
    */
    public String getAlgorithm()
    {
        // The algorithm is the part of the type before the first "-": "RSA-CRT" gives "RSA", and
        // "AES" stays "AES".
        return Legacy.split(getKeyType(), "-")[0];
    }

    /**
    The keys components as a newly created array. Be aware that changes
    to this array will not be reflected by changes to the key.
    Instead, the convenience method {@link #setComponentValue(String,Bytes)}
    must be used.

    @see #setComponentValue(String,Bytes)
    */
    public KeyComponent[] getComponents()
    {
        Object[] entries = _components.entrySet().toArray();

        KeyComponent[] components = new KeyComponent[entries.length];
        for (int i = 0; i < entries.length; ++i)
        {
            Map.Entry e = (Map.Entry) entries[i];
            // Each array element is a new container, but its value is the same Bytes object the
            // key holds, so changing a value's contents changes the key.
            components[i] = new KeyComponent((String) e.getKey(), (Bytes) e.getValue());
        }

        return components;
    }

    /**
    Returns the value of the specified key component.

    @param name Name of the component, must not be null.

    @return Component value or null, if no such component exists.
    */
    public Bytes getComponentValue(String name)
    {
        return (Bytes) _components.get(Util.assign(name));
    }

    /**
    @see IKey#getKeyType()
    */
    public String getKeyType()
    {
        return _type;
    }

    /**
    @see IKey#getName()
    */
    public String getName()
    {
        return _name;
    }

    /**
    Returns the primitive key value if this is a primitive key instance.
    <p>
    The returned {@link Bytes} instance is the internal key value, not a copy.
    Any manipulation can change the key value!

    @return Primitive key value or null if this is not a primitive key
    (Use {@link #setValue(Bytes)} to change it).
    */
    public Bytes getValue()
    {
        // Returns null, not the unnamed component, whenever other components are present.
        return isPrimitive()? (Bytes) _components.get(PrimitiveValueName): null;
    }

    /**
    Returns whether this is a primitive key instance.
    */
    public boolean isPrimitive()
    {
        // A key is primitive only with exactly one component, and that component is unnamed. An
        // unnamed value held next to named ones does not count.
        return ((_components.size() == 1) && (_components.containsKey(PrimitiveValueName)));
    }

    /**
    @see IKey#loadXml(Element)
    */
    public void loadXml(Element xml) throws XmlLoadException
    {
        // Type, name and components are built in locals and assigned to the fields only after
        // every child has been read. A failed load therefore leaves the previous key state in
        // place.
        try
        {
            String type = xml.getAttribute(Xml.KeyTypeAttributeName);
            String name = xml.getAttribute(Xml.NameAttributeName);
            Map components = new TreeMap();

            NodeList children = xml.getChildNodes();
            for (int i = 0; i < children.getLength(); ++i)
            {
                // Text, comment and other non-element children are skipped, but any element other
                // than a component element fails the whole load.
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                    Element c = (Element) children.item(i);
                    if (!Xml.ComponentElementName.equals(c.getTagName()))
                        throw new XmlLoadException(this, "invalid tag name", null);

                    // A missing Name attribute reads as an empty string, which makes the component
                    // the unnamed primitive value. If a name repeats, the last value wins.
                    String cn = c.getAttribute(Xml.ComponentNameAttributeName);
                    Bytes cv = new Bytes(c);

                    components.put(cn, cv);
                }
            }

            _type = type;
            _name = name;
            _components = components;
        }
        catch (XmlLoadException e)
        {
            // Load errors pass through unchanged; any other exception is wrapped below.
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    /**
    @see IKey#saveXml(Element)
    */
    public Element saveXml(Element xml) throws XmlSaveException
    {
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
    @see IKey#saveXml(Element,String,String,String)
    */
    public Element saveXml(Element xml, String namespaceUri,
        String prefix, String name) throws XmlSaveException
    {
        try
        {
            Element result = Util.Dom.createElementNs(xml, namespaceUri, prefix, name, Xml.ElementName);
            Util.Dom.setAttribute(result, Xml.NameAttributeName, _name);
            result.setAttribute(Xml.KeyTypeAttributeName, _type);

            for (Iterator it = _components.keySet().iterator(); it.hasNext(); )
            {
                String cn = (String) it.next();
                // Stored values are never null, because every path that fills the map rejects or
                // skips null, so cv is saved directly.
                Bytes cv = getComponentValue(cn);

                Element c = cv.saveXml(result, namespaceUri, prefix, Xml.ComponentElementName);
                Util.Dom.setAttribute(c, Xml.ComponentNameAttributeName, cn);
            }

            xml.appendChild(result);
            return result;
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
    Changes the key value of an existing key component or adds another component.
    <p>
    If a third party key implementation is supposed to use this class
    as a (slightly modified) key container, the list of components can only
    be changed using this method.

    @param name Name of the component, must not be null.
    @param value Value of the component or null to remove the component.
    */
    public void setComponentValue(String name, Bytes value)
    {
        name = Util.assign(name);
        // Null is never stored, so a null value removes the component instead.
        if (value != null)
            _components.put(name, value);
        else
            _components.remove(name);
    }

    /**
    Sets the key type.

    @param type Key type, must not be null.

    @see #getKeyType()
    */
    public void setKeyType(String type)
    {
        _type = Util.assign(type);
    }

    /**
    Sets the name of this key.

    @param name Key name, must not be null.

    @see #getName()
    */
    public void setName(String name)
    {
        _name = Util.assign(name);
    }

    /**
    Replaces the value of this primitive key by the specified data.

    @param value Key value to be used (not null).
    */
    public void setValue(Bytes value)
    {
        // All components are dropped first so that the key is primitive afterwards. With a null
        // value the key ends up with no components.
        _components.clear();
        setComponentValue(PrimitiveValueName, value);
    }

    /**
    Converts this key into a specific key object.

    @return A key object implementing the specific key interface
    according to {@link #getKeyType()}. If no matching specific
    interface exists for this key type, an exception is thrown.

    @see IKey
    */
    public IKey toSpecificKey()
    {
        // Matching is exact and case-sensitive. "RSA" yields a key pair, while "RSA-Public" and
        // "RSA-Private" yield the single halves.
        if (getKeyType().equals("AES"))
            return new AesKey(this);
        else if (getKeyType().equals("DESede"))
            return new DesEdeKey(this);
        else if (getKeyType().equals("DES"))
            return new DesKey(this);
        else if (getKeyType().equals("RSA-CRT"))
            return new RsaCrtKey(this);
        else if (getKeyType().equals("RSA"))
            return new RsaKeyPair(this);
        else if (getKeyType().equals("RSA-Public"))
            return new RsaPublicKey(this);
        else if (getKeyType().equals("RSA-Private"))
            return new RsaPrivateKey(this);
        else
            throw new InvalidDataException("no matching specific key type");
    }

    /**
    Reads multiple keys of this type from a parsed DOM
    configuration document and returns a newly allocated array
    containing the keys loaded from the direct child elements
    of the specified XML element.

    @param xml DOM element to be read from.

    @return Newly allocated array with all keys loaded.

    @exception XmlLoadException if reading the configuration failed.
    */
    public static GenericKey[] loadXmlKeys(Element xml) throws XmlLoadException
    {
        try
        {
            ArrayList keys = new ArrayList();

            NodeList l = xml.getChildNodes();
            for (int i = 0; i < l.getLength(); ++i)
            {
                // Every element child is read as a key whatever its tag name; only the component
                // children inside each key are checked.
                if (l.item(i).getNodeType() == Node.ELEMENT_NODE)
                    keys.add(new GenericKey((Element) l.item(i)));
            }

            return (GenericKey[]) keys.toArray(new GenericKey[keys.size()]);
        }
        catch (XmlLoadException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlLoadException("loading key list failed", e);
        }
    }

    /**
    Writes multiple keys of this type to a parsed DOM
    configuration document.

    @param xml DOM element to be wrote to, must not be null.
    @param keys Keys to be wrote.

    @exception XmlSaveException if writing the configuration failed.
    */
    public static void saveXmlKeys(Element xml, GenericKey[] keys)
        throws XmlSaveException
    {
        try
        {
            // Keys are appended in array order. A null array or entry fails with a wrapped
            // exception, and any keys before it have already been written.
            for (int i = 0; i < keys.length; ++i)
                keys[i].saveXml(xml);
        }
        catch (XmlSaveException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlSaveException("saving key list failed", e);
        }
    }

    /**
    Returns a human-readable description of this key including
    its type, name and component values.
    */
    public String toString()
    {
        // Component values are printed 16 bytes per line with CRLF line ends, matching the header
        // lines.
        BasicBytesFormatter f = new BasicBytesFormatter();
        f.setBytesPerLine(16);
        f.setLineSeparator("\r\n");

        StringBuffer sb = new StringBuffer();
        // A key with an empty type is shown as a generic key.
        if (_type.length() > 0)
            sb.append(_type).append(" key").append("\r\n");
        else
            sb.append("Generic key").append("\r\n");
        if (_name.length() > 0)
            sb.append("Name: ").append(_name).append("\r\n");
        Object[] entries = _components.entrySet().toArray();
        for (int i = 0; i < entries.length; ++i)
        {
            Map.Entry e = (Map.Entry) entries[i];
            String n = (String) e.getKey();
            // The unnamed primitive component is labelled as the key value.
            if (n.length() > 0)
                sb.append(n).append(":\r\n");
            else
                sb.append("Key value:\r\n");
            sb.append(((Bytes) e.getValue()).toString(f)).append("\r\n");
        }
        return sb.toString();
    }




    private static final long serialVersionUID = 685039533870171872L;




    public interface Xml
    {
        /**
        XML element for key data.
        @see #loadXml(Element)
        */
        public static final XmlElementName ElementName = new XmlElementName("Key");

        /**
        XML attribute for assigning key type data.

        @see #setKeyType(String)
        @see #loadXml(Element)
        @see #saveXml(Element,String,String,String)
        */
        public static final String KeyTypeAttributeName = "Type";

        /**
        XML attribute for assigning key names.

        @see #setName(String)
        @see #loadXml(Element)
        @see #saveXml(Element,String,String,String)
        */
        public static final String NameAttributeName = "Name";

        /**
        XML element for key component data.
        @see #loadXml(Element)
        */
        public static final String ComponentElementName = "KeyComponent";

        /**
        XML attribute for assigning key component names.

        @see #setComponentValue(String,Bytes)
        @see #loadXml(Element)
        @see #saveXml(Element,String,String,String)
        */
        public static final String ComponentNameAttributeName = "Name";
    }


    protected Map _components;
    protected String _name = "";
    protected String _type = "";
}

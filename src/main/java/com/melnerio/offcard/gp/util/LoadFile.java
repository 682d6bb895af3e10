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

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * Implementation of {@link ICapFile} for parsing content
 * from binary CAP-file data.
 */
public class LoadFile implements ICapFile, Serializable {
    /** XML representation. */
    public interface Xml {
        /** Element name of the CapFile XML element. */
        public static final XmlElementName ElementName = new XmlElementName("CapFile");
        /** Specific name attribute name of CapFile XML element for LoadFile. */
        public static final String SpecificNameValue = "LoadFile";
        /** Name of Content XML sub element of LoadFile XML element. */
        public static final String ContentElementName = "Content";
        /** Name of CapFileHash XML sub element of LoadFile XML element. */
        public static final String CapFileHashElementName = "CapFileHash";
        /** Name of Uri attribute of CapFile XML element. */
        public static final String UriAttributeName = "Uri";
        /** Name of Name attribute of CapFile XML element. */
        public static final String NameAttributeName = "Name";
        /** Name of ContentUpdate attribute of CapFile XML element. */
        public static final String ContentUpdateAttributeName = "ContentUpdate";
    }

    /**
     * Holds the per-component load flag. It is Serializable because writeObject writes each
     * instance next to its component name.
     */
    private static class ComponentSettings implements Serializable {
        private static final long serialVersionUID = -8453081426949514172L;
        private boolean _load;

        private ComponentSettings(boolean loadOption) {
            _load = loadOption;
        }

        boolean getLoadOption() {
            return _load;
        }

        void setLoadOption(boolean loadOption) {
            _load = loadOption;
        }
    }

    private static final long serialVersionUID = 8733149873762346830L;

    /**
     * 0x1000000 is 16,777,216 bytes. This static value is shared by every instance and is used for
     * every file read below.
     */
    public static int MaxLoadFileSize = 0x1000000; // 16 MB

    private Bytes _binaryCache = new Bytes();
    private Map _componentCache = new HashMap();
    /**
     * Keys are ComponentId values, and iteration follows their natural order. The map is transient
     * because writeObject stores each key by name and readObject rebuilds it through
     * ComponentId.fromName.
     */
    private transient TreeMap _componentSettings;
    private ICapFile.CapContentUpdateMode _contentUpdateMode;
    private Bytes _staleStamp = new Bytes();
    private String _filename = "";
    private String _name = "";
    private Aid _packageAid;
    private Aid[] _appletAids;
    private Bytes _hash;

    /**
     * Sets the default load flags. Descriptor and Debug start disabled, so getLoadData leaves them
     * out unless setLoadOption turns them on. Every component ID must be put here, or
     * getLoadOption and setLoadOption get a null entry.
     */
    private LoadFile() {
        _componentSettings = new TreeMap();
        _componentSettings.put(ComponentId.Header, new ComponentSettings(true));
        _componentSettings.put(ComponentId.Directory, new ComponentSettings(true));
        _componentSettings.put(ComponentId.Import, new ComponentSettings(true));
        _componentSettings.put(ComponentId.Applet, new ComponentSettings(true));
        _componentSettings.put(ComponentId.Class, new ComponentSettings(true));
        _componentSettings.put(ComponentId.Method, new ComponentSettings(true));
        _componentSettings.put(ComponentId.StaticField, new ComponentSettings(true));
        _componentSettings.put(ComponentId.Export, new ComponentSettings(true));
        _componentSettings.put(ComponentId.ConstantPool, new ComponentSettings(true));
        _componentSettings.put(ComponentId.Reflocation, new ComponentSettings(true));
        _componentSettings.put(ComponentId.Descriptor, new ComponentSettings(false));
        _componentSettings.put(ComponentId.Debug, new ComponentSettings(false));
    }

    /**
    * Constructs <code>LoadFile</code> from binary content.
    *
    * @param content binary content as {@link com.melnerio.offcard.util.Bytes Bytes}.
    */
    public LoadFile(Bytes content) {
        this();
        parseBinaryContent(content);
    }

    /**
     * Constructs <code>LoadFile</code> from XML representation.
     *
     * @param xmlElement XML <code>Element<code> containing LoadFile settings.
     * @throws XmlLoadException if file not available or malformed XML setting elements are found.
     */
    public LoadFile(Element xmlElement) throws XmlLoadException {
        this();
        try {
            _name = xmlElement.getAttribute(Xml.NameAttributeName);
            _filename = xmlElement.getAttribute(Xml.UriAttributeName);

            // An unknown or absent mode is ignored and leaves the mode null, so saveXml writes no
            // ContentUpdate attribute.
            try {
                _contentUpdateMode = ICapFile.CapContentUpdateMode
                .fromName(xmlElement.getAttribute(Xml.ContentUpdateAttributeName));
            } catch(Exception ex) {}

            String content = Util.Dom.getElementByTagNameNsAsserted(xmlElement,
            Xml.ContentElementName).getTextContent();

            // Empty Content text means the binary is read from the file named by the Uri
            // attribute.
            if (content.length() > 0) {
                parseBinaryContent(Legacy.fromBase64(content));
            }
            else {
                readFile();
            }

        } catch (XmlLoadException ex) {
            // XmlLoadException passes through unchanged, and any other failure is wrapped as
            // XmlLoadException.
            throw ex;   // pass original exception
        } catch (Exception ex) {
            throw new XmlLoadException(this, "Load file not available or invalid!", ex);
        }
    }

    /**
    * Constructs <code>LoadFile</code> from the given file name information.
    * Attribute {@link #getFileName()} returns the given file name.
    *
    * @param fileName abstract name or path to binary CAP-file.
    */
    public LoadFile(String fileName) {
        this();
        // _filename must be set before readFile, which uses it for the path and for the fallback
        // package name.
        _filename = fileName;
        readFile();
    }

    /**
     * Checks that every mandatory component is present, then reads the package AID, package name
     * and applet AIDs. The cache is assigned before the header is read, so a later failure leaves
     * the new components in place.
     */
    private void assignComponentCache(HashMap componentCache, String loadFileName) {
        Iterator iter = _componentSettings.keySet().iterator();
        while (iter.hasNext()) {
            ComponentId componentId = (ComponentId)iter.next();
            if (componentId.isMandatoryForLoad() && !componentCache.containsKey(componentId.getName())) {
                throw new InvalidDataException("Invalid or incomplete load file content");
            }
        }
        // up from here we assume that the cache we assign is valid, but still the data inside the components has
        // not been checked deeply
        _componentCache = componentCache;

        //load aids
        Bytes componentData = (Bytes) _componentCache.get(ComponentId.Header.getName());
        // The component size is a 2-byte big-endian value at offsets 1 and 2, plus 3 for tag and
        // size. For example, 0x00 0x1F gives 31 + 3 = 34.
        int headerLength = (componentData.get(1) << 8 | componentData.get(2)) + 3/*ComponentHeaderSize*/;
        int index = 0;
        // Together with the next line, this puts the AID length byte at offset 12.
        index += 8/*HeaderSize*/; // skip header
        index += 4; // skip minor and major
        int aidLength = componentData.get(index++);
        _packageAid = new Aid(componentData, index, aidLength);
        index += aidLength;
        // The package name is read only when bytes remain inside the header component after the
        // AID.
        if (index < headerLength) {
            // optional package name
            int packageNameLength = componentData.get(index++);
            Bytes packageNameBytes = componentData.getMid(index, packageNameLength);
            try {
                // '/' separators are turned into '.' separators. If decoding fails, the load file
                // name is used instead.
                _packageAid.setName(packageNameBytes.toString("UTF-8").replace('/', '.'));
            }
            catch (Exception e) {
                _packageAid.setName(loadFileName);
            }
        }
        else {
            _packageAid.setName(loadFileName);
        }
        componentData = (Bytes) _componentCache.get(ComponentId.Applet.getName());
        if (componentData == null) {
            _appletAids = new Aid[0];
        }
        else {
            // Skips the 1-byte tag and 2-byte size. The byte after that is the applet count.
            index = 3; // skip tag and length
            int appletCount = componentData.get(index++);
            _appletAids = new Aid[appletCount];
            for (int i = 0; i < appletCount; ++i) {
                aidLength = componentData.get(index++);
                _appletAids[i] = new Aid(componentData, index, aidLength);
                // Each entry is a length byte, the AID, and 2 more bytes that are skipped.
                index += aidLength /*moduleoffset*/+ 2/*classoffset*/;
            }
        }

        // Clearing the field first makes getCapFileHash compute a new hash instead of returning
        // the one for the previous content. The read-only restriction keeps callers from changing
        // the cached value.
        _hash = null;
        _hash = getCapFileHash(null);
        _hash.setRestriction(BytesReadOnlyRestriction.getInstance(true));
    }

    /** {@inheritDoc} */
    public Aid[] getAppletAids() {
        return _appletAids;
    }

    /** {@inheritDoc} */
    public Bytes getCapFileHash(ComponentId[] hashTags) {
        // Only the default tag set uses the cached hash. An explicit tag array is always hashed
        // again.
        if (hashTags == null
            && _hash != null) {
            return _hash;
        }

        // A TreeSet hashes components in ComponentId order, not in the order given, and duplicate
        // tags count once. Tags with no cached component are skipped.
        Set tagSet = new TreeSet();
        if (hashTags != null) {
            Util.append(tagSet, hashTags);
        }
        else {
            // The default set is every component except Descriptor and Debug.
            tagSet.add(ComponentId.Header);
            tagSet.add(ComponentId.Directory);
            tagSet.add(ComponentId.Applet);
            tagSet.add(ComponentId.Import);
            tagSet.add(ComponentId.ConstantPool);
            tagSet.add(ComponentId.Class);
            tagSet.add(ComponentId.Method);
            tagSet.add(ComponentId.StaticField);
            tagSet.add(ComponentId.Reflocation);
            tagSet.add(ComponentId.Export);
        }

        Bytes hashDataBuffer = new Bytes(0, getHashDataSize(tagSet));
        Iterator it = tagSet.iterator();
        while (it.hasNext()) {
            ComponentId tag = (ComponentId)it.next();
            if (_componentCache.containsKey(tag.getName())) { 
                hashDataBuffer.append((Bytes) _componentCache.get(tag.getName()));
            }
        }
        return Cryptography.getInstance().hash("SHA1", hashDataBuffer);
    }

    /** {@inheritDoc} */
    public ICapFile.CapContentUpdateMode getContentUpdateMode() {
        return _contentUpdateMode;
    }

    /** {@inheritDoc} */
    public String getFileName() {
        return _filename;
    }

    /**
     * Sums in a long so that a total above Integer.MAX_VALUE is rejected instead of wrapping.
     */
    private int getHashDataSize(Set componentIds) {
        long size = 0;
        Iterator it = componentIds.iterator();
        while (it.hasNext()) {
            ComponentId tag = (ComponentId)it.next();
            if (_componentCache.containsKey(tag.getName())) {
                size += ((Bytes) _componentCache.get(tag.getName())).getLength();
            }
        }
        if (size > Integer.MAX_VALUE) {
            throw new InvalidDataException("load file data out of supported bounds");
        }
        return (int)size;
    }

    /** {@inheritDoc} */
    public Tlv getLoadData() {
        // Components are appended in ComponentId order. Components whose load flag is false are
        // skipped, and a missing mandatory component throws.
        Bytes data = new Bytes(0, getLoadDataSize());
        Iterator iter = _componentSettings.keySet().iterator();
        while (iter.hasNext()) {
            ComponentId component = (ComponentId)iter.next();
            if (_componentCache.containsKey(component.getName())) {
                if (((ComponentSettings) _componentSettings.get(component)).getLoadOption()) {
                    data.append((Bytes) _componentCache.get(component.getName()));
                }
            }
            else if (component.isMandatoryForLoad()) {
                throw new InvalidDataException("Mandatory component '" + component.getName() + "' missing");
            }
        }

        // The concatenated components are wrapped in a C4 TLV.
        return Tlv.create("C4", data);
    }

    /**
     * This must select exactly the components that getLoadData selects, since the result pre-sizes
     * its buffer.
     */
    private int getLoadDataSize() {
        long size = 0;
        Iterator iter = _componentSettings.keySet().iterator();
        while (iter.hasNext()) {
            ComponentId component = (ComponentId)iter.next();
            if (_componentCache.containsKey(component.getName())) {
                if (((ComponentSettings) _componentSettings.get(component)).getLoadOption()) {
                    size += ((Bytes) _componentCache.get(component.getName())).getLength();
                }
            }
            else if (component.isMandatoryForLoad()) {
                throw new InvalidDataException("Mandatory component '" + component.getName() + "' missing");
            }
        }
        // This check comes first so the cast passed to Tlv.getLengthSize is valid.
        if (size > Integer.MAX_VALUE) {
            throw new InvalidDataException("load data out of supported bounds");
        }

        // Adds 1 byte for the C4 tag plus the size of the encoded length field.
        size += 1/*C4*/+ Tlv.getLengthSize((int)size);

        if (size > Integer.MAX_VALUE) {
            throw new InvalidDataException("load data out of supported bounds");
        }

        return (int)size;
    }

    /** {@inheritDoc} */
    public boolean getLoadOption(ComponentId componentId) {
        return ((ComponentSettings) _componentSettings.get(componentId)).getLoadOption();
    }

    /** {@inheritDoc} */
    public Aid getPackageAid() {
        return _packageAid;
    }

    /** {@inheritDoc} */
    public String getPackageName() {
        return _packageAid.getName();
    }

    /** {@inheritDoc} */
    public boolean isStale(boolean exactBufferCompare) {
        try {
            Bytes content = Util.readFile(CapFilePathBuilder.createFullPath(_filename), 1, MaxLoadFileSize);
            // Only the validation matters; the parsed object is discarded.
            new LoadFile(content); // validates the content
            // In exact mode, each distinct changed content is reported once. The first call
            // returns true and remembers the content, and repeated calls with that content return
            // false. Matching the cached binary again clears the stamp.
            if (exactBufferCompare) {
                if (content.equals(_binaryCache)) {
                    _staleStamp = null;
                    return false;
                }
                else {
                    if (content.equals(_staleStamp)) {
                        return false;
                    }
                    _staleStamp = content;
                    return true;
                }
            }

            // Without exact mode, every call whose content differs from the cached binary returns
            // true.
            _staleStamp = null;
            return !content.equals(_binaryCache);
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Not supported, since <code>LoadFile</code> is currently not modifiable after construction.
     *
     * @throws XmlLoadException always!
     */
    public void loadXml(Element xmlElement) throws XmlLoadException {
        throw new XmlLoadException("assignment from XML not supported for unmodifiable class", null);
    }

    private void readFile() {
        // The cache is assigned before parsing, so a parse failure here leaves it holding the
        // unparsed bytes.
        _binaryCache = Util.readFile(CapFilePathBuilder.createFullPath(_filename), 1, MaxLoadFileSize);
        parseComponents(_binaryCache);
    }

    /** {@inheritDoc} */
    public boolean reload() {
        // Returns true only when the file is readable, differs from the cached binary, and parses
        // successfully.
        Bytes tmpBuffer = null;
        try {
            tmpBuffer = Util.readFile(CapFilePathBuilder.createFullPath(_filename), 1, MaxLoadFileSize);

            // in no case parse again!
            if (tmpBuffer.equals(_binaryCache)) {
                return false;
            }
        }
        catch (Exception ex) {
            return false;
        }

        try {
            parseComponents(tmpBuffer);
        }
        catch (Exception ex) {
            // reload cache content
            parseComponents(_binaryCache);
            return false;
        }

        // commit only if all OK
        _binaryCache = tmpBuffer;
        return true;
    }

    /**
     * Serializes available LoadFile settings into XML <code>Element</code>
     * that is appended to given parent XML element, with namespace ignorance.
     *
     * @param parent parent XML <code>Element</code> where settings XML element is appended.
     * @return settings XML element that has been appended to given parent XML element.
     * @throws XmlSaveException if the XML representation could not be created or appended correctly.
     */
    public Element saveXml(Element parent) throws XmlSaveException {
        return saveXml(parent, null, null, null);
    }

    /**
     * Serializes available LoadFile settings into XML <code>Element</code>
     * that is appended to given parent XML element.
     *
     * @param parent parent XML <code>Element</code> where settings XML element is appended.
     * @param elementName name of the settings XML element, or null for the default.
     * @return settings XML element that has been appended to given parent XML element.
     * @throws XmlSaveException if the XML representation could not be created or appended correctly.
     */
    public Element saveXml(Element parent, String elementName) throws XmlSaveException {
        return saveXml(parent, null, null, elementName);
    }

    /**
     * Serializes available LoadFile settings into XML <code>Element</code>
     * that is appended to given parent XML element.
     *
     * @param parent parent XML <code>Element</code> where settings XML element is appended.
     * @param namespaceURI namespace URI of the settings XML element.
     * @param prefix namespace prefix of the settings XML element.
     * @param elementName name of the settings XML element, or null for the default.
     * @return settings XML element that has been appended to given parent XML element.
     * @throws XmlSaveException if the XML representation could not be created or appended correctly.
     */
    public Element saveXml(Element parent, String namespaceURI, String prefix, String elementName) throws XmlSaveException {
        try {
            Element xmlElement = Util.Dom.createElementNs(parent, namespaceURI, prefix,
                elementName, Xml.ElementName);
            xmlElement.setAttribute("SpecificName",
                Xml.SpecificNameValue);

            // Empty name, Uri and mode are omitted. The XML constructor reads absent attributes
            // back as empty.
            if (_filename.length() > 0) {
                xmlElement.setAttribute(Xml.UriAttributeName, _filename);
            }

            if (_name.length() > 0) {
                xmlElement.setAttribute(Xml.NameAttributeName, _name);
            }

            if (_contentUpdateMode != null) {
                xmlElement.setAttribute(Xml.ContentUpdateAttributeName, _contentUpdateMode.toString());
            }

            Element contentElement = Util.Dom.createElementNs(xmlElement, namespaceURI,
                prefix, Xml.ContentElementName);
            // The full binary is stored so that the XML constructor can rebuild from Content
            // without reading the file.
            contentElement.setTextContent(Legacy.toBase64(_binaryCache));
            xmlElement.appendChild(contentElement);

            Element hashElement = Util.Dom.createElementNs(xmlElement, namespaceURI,
                prefix, Xml.CapFileHashElementName);
            hashElement.setTextContent(getCapFileHash(null).toString());
            xmlElement.appendChild(hashElement);

            parent.appendChild(xmlElement);
            return xmlElement;
        } catch (Exception ex) {
            throw new XmlSaveException(this, ex);
        }
    }

    /** {@inheritDoc} */
    public void setContentUpdateMode(ICapFile.CapContentUpdateMode updateMode) {
        _contentUpdateMode = updateMode;
    }

    /** {@inheritDoc} */
    public void setLoadOption(ComponentId componentId, boolean load) {
        ((ComponentSettings) _componentSettings.get(componentId)).setLoadOption(load);
    }

    /**
     * Parses before storing, so invalid content never replaces _binaryCache.
     */
    private void parseBinaryContent(Bytes content) {
        parseComponents(content);
        _binaryCache = content;
    }

    /**
     * offset[0] is read and advanced past the returned component. Null is returned once fewer than
     * 3 bytes remain, so 1 or 2 trailing bytes are ignored. For example, a size field of 0x0010 at
     * offset 0 returns 19 bytes and moves offset to 19.
     */
    private Bytes nextComponent(Bytes fullData, int[] offset) {
        Bytes component = null;
        if (offset[0] <= fullData.getLength() - 3 /*ComponentHeaderSize*/) {
            int length = fullData.getInt(offset[0] + 1/*TagSize*/, 2/*LengthSize*/) + 3/*ComponentHeaderSize*/;
            if (fullData.getLength() < (offset[0] + length)) {
                throw new InvalidDataException("Invalid component length");
            }
            component = fullData.getMid(offset[0], length);
            offset[0] += length;
        }
        return component;
    }

    private void parseComponents(Bytes fullData) {
        HashMap componentCache = new HashMap();
        try {
            int[] offset = {0};
            Bytes component = nextComponent(fullData, offset);
            while (component != null) {
                // A repeated tag replaces the earlier component with the same name.
                componentCache.put(ComponentId.fromTag(component.get(0)).getName(), component);
                component = nextComponent(fullData, offset);
            }
            assignComponentCache(componentCache, Util.getFileName(getFileName()));
        }
        catch (InvalidDataException ex) {
            // InvalidDataException passes through unchanged. Any other failure, such as an unknown
            // tag, is wrapped.
            throw ex;
        }
        catch (Exception ex) {
            throw new InvalidDataException("Invalid or unsupported load file content", ex);
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();

        // Writes the entry count, then name/settings pairs. readObject must read them in the same
        // order.
        oos.writeInt(_componentSettings.size());
        Iterator iter = _componentSettings.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            oos.writeObject(((ComponentId)entry.getKey()).getName());
            oos.writeObject(entry.getValue());
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();

        _componentSettings = new TreeMap();
        int SettingsSize = ois.readInt();

        for (int i = 0; i < SettingsSize; ++i) {
            ComponentId tagId = ComponentId.fromName((String)ois.readObject());
            ComponentSettings settings = (ComponentSettings)ois.readObject();
            _componentSettings.put(tagId, settings);
        }
    }
}

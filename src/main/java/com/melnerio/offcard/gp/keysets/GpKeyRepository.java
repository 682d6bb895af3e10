/*
 * Holds key set objects in insertion order, filled from key files, from XML children via
 * ModelTransformer, or by add, and answers lookups by class, AID and version. getKeySets ranks
 * matches in four passes so the caller can try the best candidate first. saveXml writes every key
 * set back under one root in the key file namespace.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The key sets known for a card, looked up by type, security domain AID and key set version when
 * a secure channel is opened. A saved repository is a key file: a KeyRepository element in the
 * key file namespace whose children are key set elements.
 */
public class GpKeyRepository implements IXmlNsSerializable, Serializable {
    private static final long serialVersionUID = 1L;

    public interface Xml {
        XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gpkeyfile/1.0", "ogpk",
                "KeyRepository");
    }

    private List _keySets = new ArrayList();

    public GpKeyRepository() {
    }

    public GpKeyRepository(Element element) throws XmlLoadException {
        loadXml(element);
    }

    /**
     * Adds the key sets of the given key file after those already held.
     */
    public void add(GpKeyFile keyFile) {
        // The same key set objects are shared with the key file's repository, and no duplicate
        // check is made.
        IGpKeySet[] keySets = keyFile.getKeySets();
        for (int i = 0; i < keySets.length; i++) {
            _keySets.add(keySets[i]);
        }
    }

    IGpKeySet[] getKeySets() {
        // A new array each call, so callers cannot change the list through it.
        return (IGpKeySet[]) _keySets.toArray(new IGpKeySet[_keySets.size()]);
    }

    /**
     * Returns the key sets of the given type for the security domain and key set version, as an
     * array of that type. Key sets bound to the AID come before those without an AID, and key sets
     * of the exact version before those of version 0, which stand for any version.
     *
     * @param type the key set interface or class
     * @param aid the security domain AID, or null for any
     * @param version the key set version number reported by the card
     */
    public Object[] getKeySets(Class type, Aid aid, int version) {
        List result = new ArrayList();
        // Pass 0 takes exact version with matching AID, pass 1 exact version without AID, pass 2
        // version 0 with matching AID, pass 3 version 0 without AID. E.g. for version 0x20 and AID
        // A, sets (0x20,A), (0x20,none), (0,A), (0,none) come out in that order and (0x20,B) not
        // at all.
        for (int pass = 0; pass < 4; pass++) {
            boolean exactAid = (pass & 1) == 0;
            boolean exactVersion = pass < 2;
            for (int i = 0; i < _keySets.size(); i++) {
                IGpKeySet keySet = (IGpKeySet) _keySets.get(i);
                if (!type.isInstance(keySet)) continue;
                if (exactVersion ? keySet.getKeySetVersion() != version
                        : (keySet.getKeySetVersion() != 0 || version == 0)) continue;
                boolean anyAid = (keySet.getAid() == null) || keySet.getAid().isEmpty();
                // With a null AID the exact-AID passes take nothing and the other passes accept
                // every AID, so key sets of any domain qualify.
                if (exactAid ? (anyAid || aid == null || !keySet.getAid().equals(aid)) : !anyAid && aid != null) continue;
                result.add(keySet);
            }
        }
        // The array is created with the requested type, so the caller can cast it to that type's
        // array.
        return result.toArray((Object[]) Array.newInstance(type, result.size()));
    }

    public void loadXml(Element element) throws XmlLoadException {
        try {
            _keySets.clear();
            Element[] children = Util.Dom.getChildElements(element);
            for (int i = 0; i < children.length; i++) {
                // A child that is not a key set fails the cast and is wrapped as XmlLoadException;
                // one thrown by ModelTransformer passes through unwrapped.
                _keySets.add((IGpKeySet) ModelTransformer.createModelFromXmlNode(children[i]));
            }
        }
        catch (XmlLoadException e) {
            throw e;
        }
        catch (Exception e) {
            throw new XmlLoadException(this, e);
        }
    }

    public Element saveXml(Element parent) throws XmlSaveException {
        return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), null);
    }

    public Element saveXml(Element parent, String elementName) throws XmlSaveException {
        return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), elementName);
    }

    public Element saveXml(Element parent, String namespaceUri, String prefix, String elementName)
            throws XmlSaveException {
        // Each key set is written with the repository's namespace and prefix and its own default
        // name; an XmlSaveException from a key set passes out unwrapped.
        Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, elementName, Xml.ElementName);
        for (int i = 0; i < _keySets.size(); i++) {
            ((IGpKeySet) _keySets.get(i)).saveXml(element, namespaceUri, prefix, null);
        }
        parent.appendChild(element);
        return element;
    }
}

/*
 * Describes one kind of card by name, ID, default issuer security domain AID and CPLC patterns,
 * and is read from and written to XML. It also supplies a component factory that builds the card's
 * issuer and supplementary security domains. match tests the patterns against a card's CPLC, while
 * matchPattern only compares pattern text. The factory is an inner object that reads the class
 * names and property sets of its card type on every create call, and clone and loadXml drop it so
 * it is rebuilt lazily.
 */
package com.melnerio.offcard.gp.card;

import com.melnerio.offcard.gp.card.components.CardComponentFactory;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentFactory;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.StringProperties;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.lang.reflect.Constructor;

import org.w3c.dom.Element;

/**
 * A card type as listed in GpCardTypes.xml: its name and ID, the default AID of its issuer
 * security domain, the CPLC patterns that recognise it, the card specific classes of its issuer
 * and supplementary security domains and the properties applied to them.
 * <p>
 * A CPLC pattern is compared with the hex digits of the 42 CPLC bytes from the start: spaces are
 * ignored, '?' matches any digit and a trailing '*' matches the rest.
 */
public class GpCardType implements IXmlNsSerializable, Cloneable {

    /**
     * Element and attribute names shared by loadXml and saveXml, so the two stay in step.
     */
    public interface Xml {
        XmlElementName ElementName = new XmlElementName(GpCardTypeRegistry.NamespaceUri, null, "CardType");
        String NameAttributeName = "Name";
        String IdAttributeName = "Id";
        String IsdClassAttributeName = "IsdClass";
        String SsdClassAttributeName = "SsdClass";
        String DefaultAidElementName = "DefaultAid";
        String CplcPatternElementName = "CplcPattern";
        String IsdPropertiesElementName = "IsdProperties";
        String SsdPropertiesElementName = "SsdProperties";
    }

    /**
     * The plain GlobalPlatform 2.1.1 card, used until a card type is detected or set.
     */
    public static final GpCardType GlobalPlatform211 = new GpCardType("GlobalPlatform 2.1.1", "GlobalPlatform211",
            new Aid("A0 00 00 00 03 00 00 00"));

    private String _name;
    private String _id;
    private Aid _defaultAid;
    /**
     * Empty by default, so a card type without patterns never matches.
     */
    private String[] _cplcPatterns = new String[0];
    /**
     * null makes the factory fall back to CardComponentFactory's own creation for the issuer
     * security domain.
     */
    private String _isdClassName;
    private String _ssdClassName;
    private StringProperties _isdProperties = new StringProperties();
    private StringProperties _ssdProperties = new StringProperties();
    /**
     * Built on first use. It is transient and cleared by clone and loadXml, so a clone never
     * shares the original's factory.
     */
    private transient ICardComponentFactory _factory;

    /**
     * Used only for the built-in GlobalPlatform211, which has no class names, no patterns and
     * empty properties.
     */
    private GpCardType(String name, String id, Aid defaultAid) {
        _name = name;
        _id = id;
        _defaultAid = defaultAid;
    }

    public GpCardType(Element element) throws XmlLoadException {
        loadXml(element);
    }

    public String getName() {
        return _name;
    }

    public String getId() {
        return _id;
    }

    public Aid getDefaultAid() {
        return _defaultAid;
    }

    public String[] getCplcPatterns() {
        // Returns a copy so callers cannot change the stored patterns, whereas the property
        // getters below return the live objects.
        return (String[]) _cplcPatterns.clone();
    }

    public StringProperties getIsdProperties() {
        return _isdProperties;
    }

    public void setIsdProperties(StringProperties properties) {
        _isdProperties = properties;
    }

    public StringProperties getSsdProperties() {
        return _ssdProperties;
    }

    public void setSsdProperties(StringProperties properties) {
        _ssdProperties = properties;
    }

    /**
     * Tells whether one of the patterns matches the given CPLC.
     */
    public boolean match(GpCardProductionLifeCycleData lifeCycleData) {
        // Both the CPLC text and each pattern lose their spaces and are upper-cased, so case never
        // matters.
        String hex = Util.removeAll(lifeCycleData.toString(), ' ').toUpperCase();
        for (int i = 0; i < _cplcPatterns.length; i++) {
            if (matches(Util.removeAll(_cplcPatterns[i], ' ').toUpperCase(), hex)) return true;
        }
        return false;
    }

    /**
     * A '*' ends the match successfully wherever it stands: "12?4*" matches "1234AB", and "1*9"
     * matches any text starting with 1. Without a '*' the lengths must be equal, so "12" fails
     * against "1234".
     */
    private static boolean matches(String pattern, String hex) {
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*') return true;
            // A pattern longer than the text fails at the first position past the text's end.
            if (i >= hex.length()) return false;
            if (c != '?' && c != hex.charAt(i)) return false;
        }
        return pattern.length() == hex.length();
    }

    /**
     * Tells whether this card type lists the given pattern.
     */
    public boolean matchPattern(String pattern) {
        // Compares pattern text literally, ignoring spaces and case; '?' and '*' are not expanded
        // here.
        String wanted = Util.removeAll(pattern, ' ');
        for (int i = 0; i < _cplcPatterns.length; i++) {
            if (Util.removeAll(_cplcPatterns[i], ' ').equalsIgnoreCase(wanted)) return true;
        }
        return false;
    }

    /**
     * The factory creates the card specific security domain classes with this type's properties;
     * packages and applets are created as by CardComponentFactory.
     */
    public ICardComponentFactory getCardComponentFactory() {
        // The inner factory reads this card type's fields at each call, so later changes to those
        // fields apply to it.
        if (_factory == null) _factory = new CardTypeComponentFactory();
        return _factory;
    }

    private class CardTypeComponentFactory extends CardComponentFactory {

        public ICardComponent create(ICardComponent.Type type, IChannel channel, Aid aid) {
            String className = null;
            IProperties properties = null;
            // Component types other than the issuer and supplementary security domains leave
            // properties null and go straight to the base factory.
            if (type == ICardComponent.Type.IssuerSecurityDomain) {
                className = _isdClassName;
                properties = _isdProperties;
            }
            else if (type == ICardComponent.Type.SecurityDomain) {
                className = _ssdClassName;
                properties = _ssdProperties;
            }
            if (properties == null) return super.create(type, channel, aid);
            ICardComponent component;
            // Without a class name the base factory builds the component, and the properties are
            // still applied below.
            if (className == null) {
                component = super.create(type, channel, aid);
            }
            else {
                try {
                    // The class must declare a constructor taking (IChannel, Aid); setAccessible
                    // lets that constructor be non-public.
                    Constructor constructor = Class.forName(className).getDeclaredConstructor(
                            new Class[] { IChannel.class, Aid.class });
                    constructor.setAccessible(true);
                    component = (ICardComponent) constructor.newInstance(new Object[] { channel, aid });
                }
                catch (Exception e) {
                    // Any lookup or construction failure becomes an IllegalStateException naming
                    // the card type ID and the class.
                    throw new IllegalStateException("card type " + _id + ": cannot create " + className, e);
                }
            }
            if (!properties.isEmpty()) component.configure(properties);
            return component;
        }

        public IProperties getIsdProperties() {
            return _isdProperties;
        }

        public IProperties getSsdProperties() {
            return _ssdProperties;
        }

        public void setIsdProperties(IProperties properties) {
            // Stores a StringProperties copy, so later changes to the argument do not reach this
            // card type.
            _isdProperties = copy(properties);
        }

        public void setSsdProperties(IProperties properties) {
            _ssdProperties = copy(properties);
        }

        private StringProperties copy(IProperties properties) {
            StringProperties result = new StringProperties();
            String[] keys = properties.getKeys();
            for (int i = 0; i < keys.length; i++) {
                result.setStringProperty(keys[i], properties.getStringProperty(keys[i], ""));
            }
            return result;
        }
    }

    @Override
    public Object clone() {
        try {
            GpCardType clone = (GpCardType) super.clone();
            // Patterns and properties are copied so the clone can change independently. The
            // factory is cleared because the inner factory would still read the original's fields.
            clone._cplcPatterns = (String[]) _cplcPatterns.clone();
            clone._isdProperties = (StringProperties) _isdProperties.clone();
            clone._ssdProperties = (StringProperties) _ssdProperties.clone();
            clone._factory = null;
            return clone;
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Card types are equal when ID, name and properties are.
     */
    @Override
    public boolean equals(Object obj) {
        // null and objects of other classes are unequal. Patterns, default AID and class names are
        // not compared.
        if (!(obj instanceof GpCardType)) return false;
        GpCardType other = (GpCardType) obj;
        return _id.equals(other._id) && _name.equals(other._name) && _isdProperties.equals(other._isdProperties)
                && _ssdProperties.equals(other._ssdProperties);
    }

    @Override
    public int hashCode() {
        // Hashes only the ID, which equals always compares, so equal card types hash alike.
        return _id.hashCode();
    }

    @Override
    public String toString() {
        return _name;
    }

    public void loadXml(Element element) throws XmlLoadException {
        try {
            _name = element.getAttribute(Xml.NameAttributeName);
            _id = element.getAttribute(Xml.IdAttributeName);
            // Absent class attributes become null, which create treats as a request for the base
            // factory's default.
            _isdClassName = Util.Dom.getAttributeValue(element, Xml.IsdClassAttributeName, null);
            _ssdClassName = Util.Dom.getAttributeValue(element, Xml.SsdClassAttributeName, null);
            // DefaultAid is required and its text is trimmed before parsing; the patterns and both
            // property elements are optional.
            _defaultAid = new Aid(Util.Dom.getElementByTagNameNsAsserted(element, Xml.DefaultAidElementName)
                    .getTextContent().trim());
            Element[] patterns = Util.Dom.getElementsByTagNameNs(element, Xml.CplcPatternElementName);
            _cplcPatterns = new String[patterns.length];
            for (int i = 0; i < patterns.length; i++) {
                _cplcPatterns[i] = patterns[i].getTextContent().trim();
            }
            Element properties = Util.Dom.getElementByTagNameNs(element, Xml.IsdPropertiesElementName);
            _isdProperties = (properties != null) ? new StringProperties(properties) : new StringProperties();
            properties = Util.Dom.getElementByTagNameNs(element, Xml.SsdPropertiesElementName);
            _ssdProperties = (properties != null) ? new StringProperties(properties) : new StringProperties();
            _factory = null;
        }
        catch (XmlLoadException e) {
            // XmlLoadException passes through unchanged, and any other failure is wrapped with
            // this card type.
            throw e;
        }
        catch (Exception e) {
            throw new XmlLoadException(this, e);
        }
    }

    public Element saveXml(Element parent) throws XmlSaveException {
        // Forwards with a null namespace, prefix and element name, and Xml.ElementName is handed
        // to createElementNs alongside them.
        return saveXml(parent, null, null, null);
    }

    public Element saveXml(Element parent, String elementName) throws XmlSaveException {
        return saveXml(parent, null, null, elementName);
    }

    public Element saveXml(Element parent, String namespaceUri, String prefix, String elementName)
            throws XmlSaveException {
        try {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, elementName, Xml.ElementName);
            element.setAttribute(Xml.NameAttributeName, _name);
            element.setAttribute(Xml.IdAttributeName, _id);
            // Optional parts are written only when set or non-empty, so loading the result back
            // gives null class names and empty properties again.
            if (_isdClassName != null) element.setAttribute(Xml.IsdClassAttributeName, _isdClassName);
            if (_ssdClassName != null) element.setAttribute(Xml.SsdClassAttributeName, _ssdClassName);
            Util.Dom.appendChildWithContent(element, namespaceUri, prefix, Xml.DefaultAidElementName, _defaultAid.toString(false));
            for (int i = 0; i < _cplcPatterns.length; i++) {
                Util.Dom.appendChildWithContent(element, namespaceUri, prefix, Xml.CplcPatternElementName, _cplcPatterns[i]);
            }
            if (!_isdProperties.isEmpty())
                _isdProperties.saveXml(element, namespaceUri, prefix, Xml.IsdPropertiesElementName);
            if (!_ssdProperties.isEmpty())
                _ssdProperties.saveXml(element, namespaceUri, prefix, Xml.SsdPropertiesElementName);
            parent.appendChild(element);
            return element;
        }
        catch (Exception e) {
            // Any failure, including one from the DOM, is wrapped as XmlSaveException with this
            // card type.
            throw new XmlSaveException(this, e);
        }
    }
}

package com.melnerio.offcard.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps XML element names, per namespace, to model classes. An entry is keyed by its specific name
 * when one is given, otherwise by its element name, so one element can map to several classes told
 * apart by specific name.
 */
public class ModelRegistry {
    private static class RegistrationItem {
        /* constructors */

        public RegistrationItem(String elementName, Class modelClass) {
            this.ModelClass = modelClass;
            this.ElementName = elementName;
        }

        /* public fields */

        /**
         * If an element model does not implement IXmlSerializable and is represented by its string value, then this
         * field is set to {@code String.class}.
         */
        public Class    ModelClass;
        public String   ElementName;
    }

    /* public static methods */

    public static ModelRegistry getInstance() {
        // The instance is stored only after the constructor returns. Registrators run inside that
        // constructor, so they must use the registry passed to them; calling getInstance from
        // there would build a second registry.
        if (_instance == null) {
            _instance = new ModelRegistry();
        }
        return _instance;
    }

    /* private static fields */

    private static ModelRegistry _instance;

    /* constructors */

    private ModelRegistry() {
        this._registry = new HashMap();

        // register(String) skips registrators that cannot be found or instantiated. A registrator
        // that throws, e.g. on a duplicate name, aborts construction with IllegalStateException.
        try {
            this.register("com.melnerio.offcard.crypto.CryptoModelRegistrator");
            this.register("com.melnerio.offcard.gp.util.GpModelRegistrator");
            this.register("com.melnerio.offcard.terminal.util.TerminalModelRegistrator");
            this.register("com.melnerio.offcard.util.UtilModelRegistrator");
            this.register("com.melnerio.offcard.httpota.util.HttpOtaModelRegistrator");
        }

        catch (Exception ex) {
            throw new IllegalStateException("internal inconsistency in default registry setup");
        }
    }

    /* private methods */

    private void assertClass(Class modelClass) {
        // Only String and IXmlSerializable models are accepted, matching the two ways
        // ModelTransformer builds instances.
        if (String.class.isAssignableFrom(modelClass)) {
            return;
        }
        if (IXmlSerializable.class.isAssignableFrom(modelClass)) {
            return;
        }
        throw new IllegalArgumentException("invalid class");
    }

    /* public methods */

    public void clear() {
        this._registry.clear();
    }

    public boolean contains(String elementName) {
        return this.contains("", elementName);
    }

    public boolean contains(String namespaceUri, String elementName) {
        return this.getNsRegistry(namespaceUri).containsKey(elementName);
    }

    public String getElementName(String specificName)
        throws ClassNotFoundException {
        return this.getElementName(null, specificName);
    }

    public String getElementName(String namespaceUri, String specificName)
        throws ClassNotFoundException {
        // The inverse of register: maps a key (the specific name, or the element name if none was
        // given) back to its element name, as used when saving parameters.
        RegistrationItem item = (RegistrationItem) this.getNsRegistry(namespaceUri).get(specificName);
        if (item == null) {
            throw new ClassNotFoundException("specified element not registered");
        }
        return item.ElementName;
    }

    public Class getModelClass(String elementName)
        throws ClassNotFoundException {
        RegistrationItem item = (RegistrationItem) this.getNsRegistry(null).get(elementName);
        if (item == null) {
            throw new ClassNotFoundException("specified name not registered");
        }
        return item.ModelClass;
    }

    /**
     * Returns the appropriate model class for the specified element or for the specific-name.
     * <p/>
     * If a name is found as the specific name entry in the element and if the specific-name is not {@code null} or an
     * empty string, then the specific-name takes precedence.
     */
    public Class getModelClass(String elementName, String specificName)
        throws ClassNotFoundException {
        return this.getModelClass(null, elementName, specificName);
    }

    /**
     * Returns the appropriate model class for the specified element or for the specific-name in the given namespace.
     * <p/>
     * If a name is found as the specific name entry in the element and if the specific-name is not {@code null} or an
     * empty string, then the specific-name takes precedence.
     */
    public Class getModelClass(String namespaceUri, String elementName, String specificName)
        throws ClassNotFoundException {
        RegistrationItem item;
        Map reg = this.getNsRegistry(namespaceUri);
        // A missing SpecificName attribute arrives as an empty string and falls through to the
        // element-name lookup.
        if (specificName != null && specificName.length() > 0) {
            item = (RegistrationItem) reg.get(specificName);
            if (item != null) {
                return item.ModelClass;
            }
        }
        item = (RegistrationItem) reg.get(elementName);
        if (item == null) {
            throw new ClassNotFoundException("name not registered");
        }
        // The entry found was registered under a specific name equal to this element name.
        // Returning its class would decode a different element, so this is reported as an
        // inconsistency.
        if (!item.ElementName.equals(elementName)) {
            throw new IllegalStateException("element name is registered as specific name");
        }
        return item.ModelClass;
    }

    /**
     * Looking up a namespace creates and keeps an empty map for it, so even contains or
     * getModelClass calls add namespace entries. Every namespace argument passes through
     * Util.assign before use.
     */
    private Map getNsRegistry(String namespaceUri) {
        namespaceUri = Util.assign(namespaceUri);
        Map nsReg = (Map) this._registry.get(namespaceUri);
        if (nsReg == null) {
            nsReg = new HashMap();
            this._registry.put(namespaceUri, nsReg);
        }
        return nsReg;
    }

    private void register(String registratorClassname) {
        try {
            Class clazz = Class.forName(registratorClassname);
            // A class that does not implement IModelRegistrator fails with ClassCastException,
            // which is not caught here.
            IModelRegistrator registrator = (IModelRegistrator) clazz.newInstance();
            registrator.register(this);
        } catch (ClassNotFoundException ignoreEx) {
        } catch (InstantiationException ignoreEx) {
        } catch (IllegalAccessException ignoreEx) {
        }
    }

    /**
     * Registers the model class for the specified element.
     * <p/>
     * Note that any element name must be registered and that all different elements must not share the same name
     * (otherwise unique decoding is not guaranteed). It is <em>not</em> possible to register classes without element
     * name, all classes must be mapped to an XML element.
     * <p/>
     * Classes implementing IXmlSerializable do not have to specify a specific name if its class cannot appear twice
     * within an XML parameter list (see {@link IXmlSerializable}). Other classes always have to pass a
     * non-{@code null}, non-empty specific name value to avoid any ambiguity.
     */
    public void register(String elementName, Class modelClass) {
        this.register(null, elementName, null, modelClass);
    }

    /**
     * Registers the model class for the specified element.
     * <p/>
     * Note that any element name must be registered and that all different elements must not share the same name
     * (otherwise unique decoding is not guaranteed). It is <em>not</em> possible to register classes without element
     * name, all classes must be mapped to an XML element.
     * <p/>
     * Classes implementing IXmlSerializable do not have to specify a specific name if its class cannot appear twice
     * within an XML parameter list (see {@link IXmlSerializable}). Other classes always have to pass a
     * non-{@code null}, non-empty specific name value to avoid any ambiguity.
     */
    public void register(String elementName, String specificName, Class modelClass) {
        this.register(null, elementName, specificName, modelClass);
    }

    /**
     * Registers the (specific name based) model class for the specified element.
     * <p/>
     * Note that any element name must be registered and that all different elements must not share the same name
     * (otherwise unique decoding is not guaranteed). It is <em>not</em> possible to register classes without element
     * name, all classes must be mapped to an XML element.
     * <p/>
     * Classes implementing IXmlSerializable do not have to specify a specific name if its class cannot appear twice
     * within an XML parameter list (see {@link IXmlSerializable}). Other classes always have to pass a
     * non-{@code null}, non-empty specific name value to avoid any ambiguity.
     */
    public void register(String namespaceUri, String elementName, String specificName, Class modelClass) {
        // A null element name fails here with NullPointerException.
        if (elementName.length() == 0) {
            throw new IllegalArgumentException("element name must not be empty");
        }
        this.assertClass(modelClass);

        Map reg = this.getNsRegistry(namespaceUri);
        String nameKey = Util.assign(specificName, elementName);
        // Duplicate keys are rejected rather than replaced; remove the old entry first to
        // re-register.
        if (reg.containsKey(nameKey)) {
            throw new IllegalStateException("name already registered");
        }
        reg.put(nameKey, new RegistrationItem(elementName, modelClass));
    }

    public void register(XmlElementName elementName, Class modelClass) {
        this.register(elementName, null, modelClass);
    }

    public void register(XmlElementName elementName, String specificName, Class modelClass) {
        this.register(elementName.getNamespaceUri(), elementName.getLocalName(), specificName, modelClass);
    }

    public void remove(String elementName) {
        this.remove("", elementName);
    }

    public void remove(String namespaceUri, String elementName) {
        // Removes by key, so an entry registered with a specific name is removed by that name, not
        // by its element name.
        this.getNsRegistry(namespaceUri).remove(elementName);
    }

    public void remove(XmlElementName elementName) {
        this.remove(elementName.getNamespaceUri(), elementName.getLocalName());
    }

    public void removeNs(String namespaceUri) {
        this._registry.remove(Util.assign(namespaceUri));
    }

    /* fields */

    /**
     * Maps a namespace URI to a map from names (specific or element names) to their registration items.
     */
    private Map _registry;

    /* interfaces */

    public interface IModelRegistrator {
        void register(ModelRegistry registry);
    }
}

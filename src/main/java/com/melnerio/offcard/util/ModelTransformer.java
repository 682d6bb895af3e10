package com.melnerio.offcard.util;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts between DOM elements and model objects, using the classes registered in ModelRegistry.
 */
public class ModelTransformer {
    /* public methods */

    /**
     * @throws XmlSaveException if failed to transform model to DOM representation
     */
    public static Document createDom(IXmlSerializable model)
        throws XmlSaveException {
        try {
            // create temporary DOM
            Document domHelper = Util.Dom.createDocument();
            // The Helper element only serves as the parent passed to saveXml. The element saveXml
            // returns becomes the document root, so Helper never appears in the output.
            Element rootHelper = domHelper.createElement("Helper");
            domHelper.appendChild(model.saveXml(rootHelper));

            // return primary node of temporary DOM
            return domHelper;
        }

        catch (XmlLoadException ex) {
            throw new XmlSaveException("failed to instantiate DOM", ex);
        }

        catch (XmlSaveException ex) {
            // Rethrown as is, so a save failure is not wrapped a second time by the generic
            // handler below.
            throw ex;
        }

        catch (Exception ex) {
            throw new XmlSaveException("failed to construct DOM", ex);
        }
    }

    /**
     * Only accepts XML content for the DOM where one of the top-level elements represents the model instance itself (e.g. &lt;Mac&gt;MAC
     * algorithm&lt;/Mac&gt; or perhaps &lt;MacData id="someId"&gt;...&lt;/MacData&gt;).
     */
    public static Object createModelFromXmlFile(String xmlFilename)
        throws XmlLoadException {
        try {
            // parse xml content
            Document doc = Util.Dom.loadDocument(xmlFilename);
            return createModelFromXmlNode(doc.getDocumentElement());
        }

        catch (XmlLoadException ex) {
            // Load errors from model creation pass through unchanged; file and parse errors are
            // wrapped below.
            throw ex;
        }

        // There are many more exceptions possible and we are not interested in distinguishing them: if an exception
        // is thrown (for instance when file not found etc...) we are not interested in the reason...
        catch (Exception ex) {
            throw new XmlLoadException("error while parsing xml content", ex);
        }
    }

    /**
     * @throws XmlLoadException if either model could not be instantiated, or if the instance does not
     *                          implement IXmlSerializable, or if the model residing in node cannot be
     *                          loaded according to the rules specified in IXmlSerializable.
     */
    public static Object createModelFromXmlNode(Element modelRoot)
        throws XmlLoadException {
        return newInstance(modelRoot);
    }

    /**
     * Only accepts XML content where one of the top-level elements represents the model instance itself (e.g. &lt;Mac&gt;MAC
     * algorithm&lt;/Mac&gt; or perhaps &lt;MacData id="someId"&gt;...&lt;/MacData&gt;).
     */
    public static Object createModelFromXmlString(String xmlString)
        throws XmlLoadException {
        try {
            // parse xml content
            Document doc = Util.Dom.createDocument(xmlString);
            return createModelFromXmlNode(doc.getDocumentElement());
        }

        catch (XmlLoadException ex) {
            throw ex;
        }

        // There are many more exceptions possible and we are not interested in distinguishing them
        catch (Exception ex) {
            throw new XmlLoadException("error while parsing xml content", ex);
        }
    }

    /**
     * Reads in parameters from an XML node. It iterates among the child elements of the XML node that correspond to
     * a valid XML model parameter list (see {@link IXmlSerializable} for the correct structure).
     * <p/>
     * Duplicate parameter names are overwritten. It is the responsibility of the user to ensure that any parameter is
     * specified only once (or specify parameter names in this case).
     * <p/>
     * WARNING: It is assumed that no other child elements than valid parameters exist, else they will be interpreted as
     * parameters.
     */
    public static Map loadParameters(Element parameterList)
        throws XmlLoadException {
        try {
            Map paramMap = new HashMap();
            NodeList nl = parameterList.getChildNodes();
            for (int j = 0; j < nl.getLength(); j++) {
                // Text, whitespace and comment nodes between parameters are skipped.
                if (nl.item(j).getNodeType() == Node.ELEMENT_NODE) {
                    Element node = (Element) nl.item(j);
                    Object paramValue = createModelFromXmlNode(node);
                    // The map key is the SpecificName attribute, or the local name when that
                    // attribute is absent or empty. saveParameters writes the same attribute, so a
                    // saved map loads back with the same keys.
                    String specificName = Util.assign(node.getAttribute("SpecificName"), Util.Dom.getLocalName(node));
                    paramMap.put(specificName, paramValue);
                }
            }
            return paramMap;
        }

        catch (XmlLoadException ex) {
            throw ex;
        }

        catch (Exception ex) {
            throw new XmlLoadException("failed to load parameters", ex);
        }
    }

    /**
     * @throws XmlLoadException if either model could not be instantiated, or if the instance does not implement
     *                          IXmlSerializable, or if the model residing in node cannot be loaded according to the rules
     *                          specified in IXmlSerializable.
     */
    private static Object newInstance(Element modelRoot)
        throws XmlLoadException {
        // Declared outside the try so the error message can name the element. If getting the local
        // name fails, the message reads null.
        String elementName = null;
        try {
            elementName = Util.Dom.getLocalName(modelRoot);
            // Class lookup uses namespace, local name and the SpecificName attribute. Per DOM,
            // getAttribute returns an empty string when the attribute is missing, which selects
            // the element-name entry.
            Class clazz = ModelRegistry.getInstance().getModelClass(
                modelRoot.getNamespaceURI(),
                elementName,
                modelRoot.getAttribute("SpecificName"));

            Object model = null;
            if (clazz.equals(String.class)) {
                model = modelRoot.getTextContent();
            } else {
                // try to find the constructor which takes an argument of type element
                Constructor ctor = null;
                try {
                    // A constructor taking an Element is preferred. Otherwise the no-argument
                    // constructor runs and loadXml fills the instance. Either way, a class not
                    // implementing IXmlSerializable fails the cast and is reported as
                    // XmlLoadException.
                    ctor = clazz.getConstructor(Element.class);
                } catch (Exception e) {
                    // we catch everything silently
                }
                if (ctor != null) {
                    model = (IXmlSerializable) ctor.newInstance(modelRoot);
                } else {
                    model = (IXmlSerializable) clazz.newInstance();
                    ((IXmlSerializable) model).loadXml(modelRoot);
                }
            }
            return model;
        }

        catch (Exception ex) {
            throw new XmlLoadException("failed to instantiate model from element <" + elementName + ">", ex);
        }
    }

    /**
     * Iterates through the paramMap and saves the values (must implement IXmlSerializable or be strings) as XML
     * parameters to the parameterList XML node. Each entry is saved as a child node named by the element name
     * registered for its key; if that name differs from the key, the key is stored as specific name.
     */
    public static void saveParameters(Map paramMap, Element parameterList)
        throws XmlSaveException {
        saveParameters(paramMap, parameterList, null, null);
    }

    /**
     * Iterates through the paramMap and saves the values (must implement IXmlSerializable or be strings) as XML
     * parameters to the parameterList XML node. Each entry is saved as a child node named by the element name
     * registered for its key in the given namespace, using the prefix pfx; if that name differs from the key, the key
     * is stored as specific name.
     */
    public static void saveParameters(Map paramMap, Element parameterList, String namespaceUri, String pfx)
        throws XmlSaveException {
        try {
            // Parameters are written in the map's iteration order, which a HashMap does not fix.
            // Non-String keys fail the cast and are wrapped as XmlSaveException.
            for (String key : (Set<String>) paramMap.keySet()) {
                Object val = paramMap.get(key);
                Element node = null;
                if (val instanceof IXmlSerializable) {
                    String name = null;
                    try {
                        // An unregistered key leaves name null and it is passed on to saveXml. For
                        // String values the same lookup is not caught and ends as
                        // XmlSaveException.
                        name = ModelRegistry.getInstance().getElementName(namespaceUri, key);
                    } catch (ClassNotFoundException ex) {
                        // nothing to do
                    }
                    // The namespaced form is used only with a non-empty namespace and a model
                    // implementing IXmlNsSerializable; all others are saved without a namespace.
                    if (namespaceUri != null && namespaceUri.length() > 0 && val instanceof IXmlNsSerializable) {
                        node = ((IXmlNsSerializable) val).saveXml(
                            parameterList,
                            namespaceUri,
                            pfx,
                            name);
                    } else {
                        node = ((IXmlSerializable) val).saveXml(parameterList, name);
                    }
                } else if (val instanceof String) {
                    String name = ModelRegistry.getInstance().getElementName(namespaceUri, key);
                    node = Util.Dom.createElementNs(parameterList, namespaceUri, pfx, name);
                    node.setTextContent((String) val);
                    // Only String values are appended here; for models, the node returned by
                    // saveXml is used as is.
                    parameterList.appendChild(node);
                }

                else {
                    throw new XmlSaveException("parameter " + (key != null ? key : "") + " is not serializable", null);
                }

                // keep the key as specific name if the element is named differently
                if (!Util.Dom.getLocalName(node).equals(key)) {
                    node.setAttribute("SpecificName", key);
                }
            }
        }

        catch (XmlSaveException ex) {
            throw ex;
        }

        catch (Exception ex) {
            throw new XmlSaveException("failed to save parameters", ex);
        }
    }

    /**
     * In addition to {@link #createDom(IXmlSerializable)} this method saves an XML file.
     */
    public static void serializeModelToXmlFile(IXmlSerializable model, String filename)
        throws XmlSaveException {
        Util.Dom.saveDocument(ModelTransformer.createDom(model), filename);
    }

    /**
     * In addition to {@link #createDom(IXmlSerializable)} this method saves an XML string.
     */
    public static String serializeModelToXmlString(IXmlSerializable model)
        throws XmlSaveException {
        return Util.Dom.saveDocument(ModelTransformer.createDom(model));
    }
}

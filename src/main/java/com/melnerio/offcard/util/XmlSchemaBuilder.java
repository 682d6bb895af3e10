package com.melnerio.offcard.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXParseException;

/***
 * <pre>
 * Xml schema builder.
 *
 * In addition to the functionality a {@link LSResourceResolver} implementation is provided for resolving xsd includes
 * during schema creation. With the help of the {@link #include(Class, String)} method resources can be registered.
 * </pre>
 */
public class XmlSchemaBuilder implements LSResourceResolver {
    /**
     * {@link LSInput} implementation backed by a byte stream.
     */
    public static class LsSchemaInput implements LSInput {
        /**
         * Stream the parser reads when resolveResource returns this input; clear() closes it.
         */
        InputStream _inputStream;

        public LsSchemaInput() {
            _inputStream = null;
        }

        public String getBaseURI() {
            return null;
        }

        public boolean getCertifiedText() {
            return false;
        }

        public Reader getCharacterStream() {
            return null;
        }

        public InputStream getByteStream() {
            return _inputStream;
        }

        public String getEncoding() {
            return null;
        }

        public String getPublicId() {
            return null;
        }

        public String getStringData() {
            return null;
        }

        /**
         * Only the byte stream is kept. All other setters ignore their argument and the matching
         * getters return null, so the parser reads this input from the stream alone.
         */
        public void setBaseURI(String baseURI) {
        }

        public void setCertifiedText(boolean certifiedText) {
        }

        public void setCharacterStream(Reader characterStream) {
        }

        public void setByteStream(InputStream byteStream) {
            _inputStream = byteStream;
        }

        public void setEncoding(String encoding) {
        }

        public void setPublicId(String publicId) {
        }

        public void setStringData(String stringData) {
        }

        public String getSystemId() {
            return null;
        }

        public void setSystemId(String systemId) {
        }

    }

    /**
     * StreamSource and DOMSource entries in the order they were added; createSchema passes them to
     * the factory as one array in that order.
     */
    private List _sources = new ArrayList();

    /**
     * Maps a system id to its LsSchemaInput. A resolved entry stays in the map under a prefixed
     * key, so clear() still reaches its stream.
     */
    private Map _includes = new HashMap();

    public XmlSchemaBuilder() {
    }

    /**
     * Adds a xsd source which is accessed as resource
     *
     * @param class_ Class used to locate the resource.
     * @param schema Name of the schema file.
     */
    public void add(Class class_, String schema) throws XmlLoadException {
        try {
            // The resource stream is opened here and stays open until clear() runs.
            StreamSource source = new StreamSource(Legacy.getResourceStream(class_, schema));
            _sources.add(source);
        } catch (Exception e) {
            throw new XmlLoadException("failed to access " + schema, e);
        }
    }

    /**
     * Adds a xsd source given as DOM document.
     *
     * @param dom Document instance which is referenced by the internal DOM.
     */
    public void add(Document dom) {
        DOMSource source = new DOMSource(dom);
        _sources.add(source);
    }

    /**
     * Adds a xsd source which is located in file system.
     *
     * @param file File name and path.
     */
    public void add(String file) throws XmlLoadException {
        try {
            StreamSource source = new StreamSource(new FileInputStream(file));
            _sources.add(source);
        } catch (Exception e) {
            throw new XmlLoadException("failed to acess " + file, e);
        }
    }

    /**
     * Closes the streams of all added sources and registered includes.
     */
    public void clear() {
        Iterator sourceIt = _sources.iterator();
        while (sourceIt.hasNext()) {
            try {
                // Only StreamSource entries own a stream, so the cast is what tells the two source
                // kinds apart.
                StreamSource source = (StreamSource) sourceIt.next();
                Util.close(source.getInputStream());
            } catch (ClassCastException e) {
                // DOM sources have no stream to close
            }
        }

        Iterator includeIt = _includes.values().iterator();
        while (includeIt.hasNext()) {
            // Visits resolved and unresolved includes alike, because resolved ones are kept under
            // their prefixed key.
            LsSchemaInput input = (LsSchemaInput) includeIt.next();
            Util.close(input.getByteStream());
        }
    }

    public XmlSchema createSchema() throws XmlLoadException {
        try {
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // Includes and imports inside the added sources are looked up through resolveResource,
            // by system id.
            factory.setResourceResolver(this);

            Source[] schemas = (Source[]) _sources.toArray(new Source[_sources.size()]);
            return new XmlSchema(factory.newSchema(schemas));
        } catch (SAXParseException e) {
            // This catch has to stay ahead of the generic one; otherwise parse errors would lose
            // the Legacy.wrapException handling.
            throw Legacy.wrapException(e, "XML schema");
        } catch (Exception e) {
            throw new XmlLoadException("failed to load schema for validation", e);
        } finally {
            // Runs on success and on failure, closing every source and include stream. Neither
            // collection is emptied, so the closed streams stay registered.
            clear();
        }
    }

    /**
     * Registers a xsd resource which is referenced by an include or import tag.
     *
     * @param class_ Class used to locate the resource.
     * @param schema Name of the schema file.
     */
    public void include(Class class_, String schema) throws XmlLoadException {
        try {
            LsSchemaInput input = new LsSchemaInput();
            input.setByteStream(Legacy.getResourceStream(class_, schema));
            // The key is the schema name exactly as given. resolveResource compares it verbatim
            // with the systemId, so it must equal the schemaLocation text in the referencing xsd.
            // A repeated name replaces the earlier entry.
            _includes.put(schema, input);
        } catch (Exception e) {
            throw new XmlLoadException("failed to access " + schema, e);
        }
    }

    /***
     * Internal method of LSResourceResolver, called when an external resource is referenced during parsing.
     * When a registered resource is resolved, it is moved to a prefixed key so that it is returned only once.
     */
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
        // Returning null for an unregistered system id lets the parser fall back to its default
        // resolution.
        LSInput resourceInput = (LSInput) _includes.get(systemId);
        if (resourceInput != null) {
            _includes.remove(systemId);
            // The entry is moved rather than removed so clear() can still close its stream. The
            // prefixed key never matches a systemId, so a later reference to the same id gets
            // null.
            _includes.put("#%#_#" + systemId, resourceInput);
        }
        return resourceInput;
    }
}

/*
 * Wraps standard Java runtime facilities in static helpers: string splitting and regex matching,
 * host properties, TCP connection with a timeout, Base64 to and from Bytes, RSA key specs built
 * from Bytes components, class path resources, and DOM loading and saving through JAXP. All
 * parsing goes through the private createBuilder, so every parsed document is namespace-aware. All
 * saving goes through the private transform, so every saved document is indented UTF-8. Parser
 * errors that carry a position pass through wrapException, so messages name source, line and
 * column. Other failures become XmlLoadException or XmlSaveException.
 */
package com.melnerio.offcard.util;

import com.melnerio.offcard.terminal.TerminalTimeoutException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteOrder;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Compatibility layer over the Java runtime: strings, host properties, XML (JAXP), Base64,
 * class path resources and RSA key specifications.
 */
public final class Legacy
{
    /**
     * Private constructor; the class only holds static helpers and is never instantiated.
     */
    private Legacy()
    {
    }

    /**
     * Splits a string at any of the delimiter characters; empty tokens are dropped.
     * @param text text to split
     * @param delimiters set of delimiter characters (not a regular expression)
     * @return tokens, an empty array for an empty text
     */
    public static String[] split(String text, String delimiters)
    {
        // StringTokenizer treats each delimiter character on its own and skips runs of them, so
        // "a,,b" with "," gives ["a", "b"] and ",," gives an empty array.
        StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
        ArrayList tokens = new ArrayList();
        while (tokenizer.hasMoreTokens())
        {
            tokens.add(tokenizer.nextToken());
        }
        // The raw list is copied into a typed array; the cast holds because only nextToken strings
        // were added.
        return (String[]) tokens.toArray(new String[tokens.size()]);
    }

    /**
     * @return true if the host stores multi-byte values big-endian
     */
    public static boolean isBigEndian()
    {
        // Reports the hardware byte order of the host, which is independent of the order used by
        // Java streams.
        return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    }

    public static String getOsName()
    {
        return System.getProperty("os.name");
    }

    public static String getUserTempPath()
    {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * @param type a class
     * @return its simple name
     */
    public static String getClassGetSimpleName(Class type)
    {
        return type.getSimpleName();
    }

    /**
     * @param object an object
     * @return simple name of its class
     */
    public static String getClassGetSimpleName(Object object)
    {
        return object.getClass().getSimpleName();
    }

    /**
     * @return true if the whole input matches the regular expression
     */
    public static boolean match(String input, String regex)
    {
        // Pattern.matches anchors at both ends, so "ab" matches "a." but "abc" does not; a
        // malformed regex throws PatternSyntaxException.
        return Pattern.matches(regex, input);
    }

    /**
     * Opens a socket connected to host and port.
     * @param timeout connect timeout in milliseconds, 0 for none
     * @throws TerminalTimeoutException if the connection was not made in time
     */
    public static Socket createSocket(String host, int port, int timeout) throws IOException, TerminalTimeoutException
    {
        // Created unconnected so that connect can take a timeout; the Socket(host, port)
        // constructor offers no connect timeout.
        Socket socket = new Socket();
        try
        {
            // A timeout of 0 waits until the connection succeeds or fails.
            socket.connect(new InetSocketAddress(host, port), timeout);
            return socket;
        }
        catch (SocketTimeoutException e)
        {
            // SocketTimeoutException is a subclass of IOException, so this catch must stay before
            // the general one; both branches close the socket so no half-opened socket is left
            // behind.
            socket.close();
            throw new TerminalTimeoutException("connecting " + host + ":" + port + " timed out", e);
        }
        catch (IOException e)
        {
            // Other connect failures, such as a refused connection or an unresolved host, are
            // passed on unchanged after closing.
            socket.close();
            throw e;
        }
    }

    public static Bytes fromBase64(String text)
    {
        // The MIME decoder accepts line breaks and ignores characters outside the Base64 alphabet,
        // so wrapped text decodes; toBase64 emits one unbroken line instead.
        return new Bytes(Base64.getMimeDecoder().decode(text));
    }

    public static String toBase64(Bytes bytes)
    {
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static RSAPublicKeySpec createRsaPublicKeySpec(Bytes modulus, Bytes publicExponent)
    {
        // Each component is converted with toBigInteger(false), the same way for all three RSA
        // spec builders.
        return new RSAPublicKeySpec(modulus.toBigInteger(false), publicExponent.toBigInteger(false));
    }

    public static RSAPrivateKeySpec createRsaPrivateKeySpec(Bytes modulus, Bytes privateExponent)
    {
        return new RSAPrivateKeySpec(modulus.toBigInteger(false), privateExponent.toBigInteger(false));
    }

    public static RSAPrivateCrtKeySpec createRsaCrtPrivateKeySpec(Bytes modulus, Bytes publicExponent,
            Bytes privateExponent, Bytes primeP, Bytes primeQ, Bytes primeExponentP, Bytes primeExponentQ,
            Bytes crtCoefficient)
    {
        // Argument order follows RSAPrivateCrtKeySpec: modulus, public exponent, private exponent,
        // p, q, d mod (p-1), d mod (q-1), q^-1 mod p; swapping two Bytes arguments still compiles
        // but yields a wrong key.
        return new RSAPrivateCrtKeySpec(modulus.toBigInteger(false), publicExponent.toBigInteger(false),
                privateExponent.toBigInteger(false), primeP.toBigInteger(false), primeQ.toBigInteger(false),
                primeExponentP.toBigInteger(false), primeExponentQ.toBigInteger(false),
                crtCoefficient.toBigInteger(false));
    }

    /**
     * @return the class path resource named relative to the class
     * @throws FileNotFoundException if there is no such resource
     */
    public static InputStream getResourceStream(Class type, String name) throws IOException
    {
        // A relative name is resolved against the class's package directory, and a leading "/"
        // resolves from the class path root; a missing resource yields null rather than an
        // exception, hence the check below.
        InputStream stream = type.getResourceAsStream(name);
        if (stream == null)
        {
            throw new FileNotFoundException("resource " + name + " not found");
        }
        // The caller owns the returned stream and must close it.
        return stream;
    }

    /**
     * @return content of the class path resource named relative to the class
     */
    public static Bytes getResourceContent(Class type, String name) throws IOException
    {
        InputStream stream = getResourceStream(type, name);
        try
        {
            // readAllBytes reads to the end of the stream; the finally block closes the stream
            // even when reading fails.
            return new Bytes(stream.readAllBytes());
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Returns the archive (jar file or class directory) the resource is loaded from.
     * @param type class used to locate the resource
     * @param name resource name relative to the class
     * @return the archive file
     * @throws IOException if the resource cannot be found or lies in no local archive
     */
    public static File getArchive(Class type, String name) throws IOException
    {
        // Resolved by the same rules as getResourceStream, so the same name finds the same
        // resource.
        URL url = type.getResource(name);
        if (url == null)
        {
            throw new FileNotFoundException("resource " + name + " not found");
        }
        try
        {
            // A resource inside a jar has a URL of the form jar:file:...!/entry; getJarFileURL
            // yields the URL of the jar file itself.
            if ("jar".equals(url.getProtocol()))
            {
                URL jar = ((JarURLConnection) url.openConnection()).getJarFileURL();
                return new File(jar.toURI());
            }
            // Class directory: strip the resource's path inside it.
            File file = new File(url.toURI());
            // Package path in slash form; it is empty for the unnamed package, which the next step
            // handles so that no leading slash appears.
            String packagePath = type.getPackageName().replace('.', '/');
            // Rebuilds the resource's path relative to the class directory, the same way
            // getResource resolved the name.
            String path = name.startsWith("/") ? name.substring(1)
                    : (packagePath.isEmpty() ? name : packagePath + "/" + name);
            // Climbs one parent per path segment. Example: package com.a with name "x/y.xml" gives
            // "com/a/x/y.xml", 4 segments, so /out/classes/com/a/x/y.xml climbs to /out/classes;
            // name "/res/y.xml" gives 2 segments.
            for (int i = path.split("/").length; i > 0; i--)
            {
                file = file.getParentFile();
            }
            return file;
        }
        catch (java.net.URISyntaxException e)
        {
            // URISyntaxException arises when the URL text is not a valid URI, for example with
            // unescaped spaces; it is reported as IOException to match the declared contract.
            throw new IOException("invalid resource location " + url, e);
        }
    }

    /**
     * Turns a parser error into an XmlLoadException naming source, line and column.
     */
    public static XmlLoadException wrapException(SAXParseException exception, String source)
    {
        // SAXParseException gives -1 for a line or column the parser does not know, and that value
        // appears in the message as is.
        return new XmlLoadException(source + " (line " + exception.getLineNumber() + ", column "
                + exception.getColumnNumber() + "): " + exception.getMessage(), exception);
    }

    private static DocumentBuilder createBuilder() throws Exception
    {
        // A new factory and builder are made on every call, so no builder instance is shared
        // between calls or threads.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this setting, parsed elements carry namespace URIs and local names; without it,
        // getLocalName returns null for them.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    /**
     * @return a new empty document
     */
    public static Document createDocument() throws XmlLoadException
    {
        try
        {
            // Any factory or configuration error is wrapped in XmlLoadException.
            return createBuilder().newDocument();
        }
        catch (Exception e)
        {
            throw new XmlLoadException("failed to create XML document", e);
        }
    }

    /**
     * Creates a document either from XML content or, for a text holding no markup, as a document
     * with a root element of that name.
     * @param content XML content, or the name of the root element
     * @param schema schema parsed content must comply to, or null
     * @return the document
     */
    public static Document createDocument(String content, XmlSchema schema) throws XmlLoadException
    {
        // A text with no '<' is taken as an element name, so "config" yields a document whose root
        // is an empty config element; a name that is not a valid XML name makes createElement
        // throw DOMException.
        if (content.indexOf('<') < 0)
        {
            Document document = createDocument();
            document.appendChild(document.createElement(content));
            return document;
        }
        Document document;
        try
        {
            // The content is read as characters, so any encoding declaration inside it plays no
            // part in decoding.
            document = createBuilder().parse(new InputSource(new StringReader(content)));
        }
        catch (SAXParseException e)
        {
            // SAXParseException is caught first because it carries the position that wrapException
            // reports; configuration and I/O failures fall to the generic handler.
            throw wrapException(e, "XML content");
        }
        catch (Exception e)
        {
            throw new XmlLoadException("failed to parse XML content", e);
        }
        // Validation runs only on parsed content; the root-name branch above returns earlier and
        // never looks at the schema.
        if (schema != null)
        {
            schema.validateDocument(document);
        }
        return document;
    }

    /**
     * Parses an XML file, validating it when a schema is given.
     */
    public static Document loadDocument(String path, XmlSchema schema) throws XmlLoadException
    {
        Document document;
        try
        {
            // The parser opens and closes the file itself; a missing file surfaces as an
            // IOException that the generic handler below wraps.
            document = createBuilder().parse(new File(path));
        }
        catch (SAXParseException e)
        {
            throw wrapException(e, path);
        }
        catch (Exception e)
        {
            throw new XmlLoadException("failed to load " + path, e);
        }
        if (schema != null)
        {
            schema.validateDocument(document);
        }
        return document;
    }

    /**
     * Parses the class path resource named relative to the class.
     */
    public static Document getResourceDocument(Class type, String name) throws XmlLoadException
    {
        InputStream stream = null;
        try
        {
            // Called inside the try so that a missing resource's FileNotFoundException is wrapped
            // too; stream stays null for the finally block in that case.
            stream = getResourceStream(type, name);
            // The resource is parsed without schema validation, unlike the string and file
            // variants.
            return createBuilder().parse(stream);
        }
        catch (SAXParseException e)
        {
            throw wrapException(e, name);
        }
        catch (Exception e)
        {
            throw new XmlLoadException("failed to load resource " + name, e);
        }
        finally
        {
            // Runs on success and on failure; stream is still null when the resource was not
            // found.
            Util.close(stream);
        }
    }

    private static void transform(Document document, StreamResult result) throws Exception
    {
        // newTransformer without a stylesheet gives an identity transform that copies the DOM
        // unchanged to the result.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The encoding is named in the XML declaration and, for a file result, also governs the
        // bytes written.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // INDENT asks for line breaks between elements; the width of the indentation is left to
        // the transformer implementation.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), result);
    }

    /**
     * @return the document as XML text
     */
    public static String saveDocument(Document document) throws XmlSaveException
    {
        try
        {
            // The declaration still names UTF-8, although the result is a Java string with no byte
            // encoding of its own.
            StringWriter writer = new StringWriter();
            transform(document, new StreamResult(writer));
            return writer.toString();
        }
        catch (Exception e)
        {
            throw new XmlSaveException("failed to save XML document", e);
        }
    }

    /**
     * Writes the document to a file.
     */
    public static void saveDocument(Document document, String path) throws XmlSaveException
    {
        try
        {
            // The transformer creates the file at path, or overwrites it if it already exists.
            transform(document, new StreamResult(new File(path)));
        }
        catch (Exception e)
        {
            throw new XmlSaveException("failed to save " + path, e);
        }
    }
}

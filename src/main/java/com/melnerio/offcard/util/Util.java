package com.melnerio.offcard.util;

import com.melnerio.offcard.OffcardConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Miscellaneous utility functions.
 */
public class Util
{
	/**
	 * Creates a new byte array containing a given byte array appended by one additional byte.
	 * 
	 * @param value byte array to append one byte to
	 * @param append single byte to append
	 * @return newly created byte array
	 */
	public static byte[] add(final byte[] value, final byte append)
	{
		// Always returns a new array, even for an empty value. For example, {0x01,0x02} plus 0x03
		// gives a 3-byte array. A null value throws NullPointerException.
		final byte[] add = new byte[value.length + 1];
		System.arraycopy(value, 0, add, 0, value.length);
		add[value.length] = append;
		return add;
	}

	/**
	 * Creates a new byte array containing a given byte array appended by a second byte array.
	 * 
	 * @param value byte array to append
	 * @param append byte array to append
	 * @return newly created byte array or <code>value</code> if <code>append</code> is
	 *         <code>null</code> or empty
	 */
	public static byte[] add(final byte[] value, final byte[] append)
	{
		// When there is nothing to append, the same instance comes back, not a copy, so changes to
		// the result also change value.
		if (append == null || append.length == 0)
		{
			return value;
		}

		// value must be non-null. For example, lengths 2 and 3 give a 5-byte array, with append
		// starting at index 2.
		final byte[] add = new byte[value.length + append.length];
		System.arraycopy(value, 0, add, 0, value.length);
		System.arraycopy(append, 0, add, value.length, append.length);
		return add;
	}

	/**
	 * Appends the non-null elements of an array to a collection.
	 * 
	 * @param values collection to append elements to
	 * @param elements array of elements to append to collection
	 * @return <code>values</code>
	 */
	public static Collection append(final Collection values, final Object[] elements)
	{
		// A null array leaves the collection unchanged. Null entries are skipped, and whether
		// duplicates are kept depends on the collection passed in.
		if (elements != null)
		{
			for (int i = 0; i < elements.length; i++)
			{
				if (elements[i] != null)
				{
					values.add(elements[i]);
				}
			}
		}
		return values;
	}

	/**
	 * Asserts that a parameter is not <code>null</code>.
	 * 
	 * @param value parameter to assert
	 * @exception NullPointerException <code>value</code> is <code>null</code>.
	 */
	public static void assertParameter(final Object value)
	{
		if (value == null)
		{
			throw new NullPointerException("parameter is null");
		}
	}

	/**
	 * Assigns a string value to an string variable.
	 *
	 * @param value value string to assign
	 * @return interpreted string or value of parameter <code>value</code> or <code>""</code> if
	 *         the parameter is <code>null</code>.
	 */
	public static String assign(final String value)
	{
		return value == null ? "" : value;
	}

	/**
	 * Assigns a string variable to another string variable and if that is <code>null</code> or
	 * empty to another default value.
	 * 
	 * @param value value string to assign
	 * @param defaultValue default value
	 * @return interpreted string of parameter <code>value</code> or value of parameter
	 *         <code>defaultValue</code>.
	 */
	public static String assign(final String value, final String defaultValue)
	{
		// An empty string counts as missing, like null. defaultValue is returned as it is, even
		// when it is null.
		return value == null || value.length() == 0 ? defaultValue : value;
	}

	/**
	 * Assigns a string variable to another string variable and if that is <code>null</code> or
	 * empty to another default value.
	 * 
	 * @param value value string to assign
	 * @param defaultValue default value
	 * @param left insert additional left space/blank
	 * @param right insert additional right space/blank
	 * @return interpreted string of parameter <code>value</code> or value of parameter
	 *         <code>defaultValue</code>.
	 */
	public static String assign(final String value, final String defaultValue, final boolean left,
			final boolean right)
	{
		String assigned = value == null || value.length() == 0 ? defaultValue : value;

		// Padding is only added to a non-empty result, so an empty default stays empty.
		// defaultValue must be non-null whenever value may be null or empty, because length() is
		// called on the chosen string.
		if (assigned.length() != 0 && (left || right))
		{
			final StringBuffer buffer = new StringBuffer();
			if (left)
			{
				buffer.append(' ');
			}

			buffer.append(assigned);
			if (right)
			{
				buffer.append(' ');
			}

			assigned = buffer.toString();
		}

		return assigned;
	}

	/**
	 * Converts a byte value to its hex-string representation.
	 *
	 * @param value byte value to convert.
	 * @return Hex string containing the value of parameter <code>value</code>.
	 */
	public static String byteToHexString(final int value)
	{
		Bytes.assertByte(value);
		final StringBuffer val = new StringBuffer();
		// Values below 0x10 get a leading zero so 0..255 always print as two upper-case digits.
		// For example, 0x0A gives "0A" and 0xFF gives "FF".
		if (value < 0x10)
		{
			val.append('0');
		}

		val.append(Integer.toHexString(value).toUpperCase());
		return val.toString();
	}

	/**
	 * Closes an input stream, ignoring all IO exceptions.
	 * 
	 * @param stream stream to close
	 */
	public static void close(InputStream stream)
	{
		// Tolerating null lets callers close in a finally block without knowing whether the open
		// succeeded. Any Exception from close() is swallowed, not only IOException. The overloads
		// below follow the same rule.
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Closes an output stream, ignoring all IO exceptions.
	 * 
	 * @param stream stream to close
	 */
	public static void close(OutputStream stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Closes a reader, ignoring all IO exceptions.
	 * 
	 * @param reader reader to close
	 */
	public static void close(Reader reader)
	{
		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Closes a ServerSocket object, ignoring all IO exceptions.
	 * 
	 * @param socket Socket to close
	 */
	public static void close(ServerSocket socket)
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Closes a Socket object, ignoring all IO exceptions.
	 * 
	 * @param socket Socket to close
	 */
	public static void close(Socket socket)
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Creates an {@link ArrayList} from an array of elements.
	 * 
	 * @param elements array of elements
	 * @return newly created array list
	 */
	public static ArrayList createArrayList(final Object[] elements)
	{
		// A null array yields an empty, mutable list rather than null. Unlike append(), null
		// elements are kept.
		if (elements == null)
		{
			return new ArrayList();
		}

		final ArrayList list = new ArrayList(elements.length);
		for (int i = 0; i < elements.length; i++)
		{
			list.add(elements[i]);
		}
		return list;
	}

	/**
	 * Creates a file from binary data.
	 *
	 * @param file file to create
	 * @param content byte buffer containing the content of the new file
	 * @exception IOException if creating the file failed.
	 */
	public static void createFile(final File file, final Bytes content) throws IOException
	{
		FileOutputStream outStream = null;
		
		try
		{
			// An existing file is overwritten. The write is bounded by content.getLength(), not by
			// the length of the returned buffer.
			outStream = new FileOutputStream(file);
			outStream.write(content.getInternalBuffer(true), 0, content.getLength());
		}
		finally
		{
			// Failures during close are swallowed, so only write errors reach the caller.
			close(outStream);
		}
	}

	/**
	 * Decodes a string representing byte data using a specified encoding.
	 *
	 * @param value value to decode
	 * @param encoding encoding scheme: either <code>base64</code> or <code>hex</code>.
	 * @return decoded binary data
	 */
	public static Bytes decode(final String value, final String encoding)
	{
		// The encoding name is compared case-sensitively, so "HEX" is rejected, and a null
		// encoding throws NullPointerException. Hex input is trimmed; base64 input is passed on
		// untrimmed.
		if (encoding.equals("hex"))
		{
			return new Bytes(value.trim());
		}
		else if (encoding.equals("base64"))
		{
			return Legacy.fromBase64(value);
		}
		else
		{
			throw new IllegalArgumentException("encoding " + encoding + " not supported");
		}
	}

	/**
	 * Extracts a file from a zip file.
	 *
	 * @param zipFile zip file to extract a file from
	 * @param fileName file name of the file to extract (file name without the path)
	 * @return byte array containing the data of the extracted file
	 * @exception IOException extracting the zip file failed or the file could not be found in
	 *            the zip file
	 */
	public static Bytes extractZipEntry(final File zipFile, final String fileName) throws IOException
	{
		ZipInputStream inStream = null;
		boolean found = false;
		
		try
		{
			inStream = new ZipInputStream(new FileInputStream(zipFile));
			for (ZipEntry entry = inStream.getNextEntry(); entry != null; entry = inStream
					.getNextEntry())
			{
				// Only the last path component is compared, ignoring case. For example,
				// "dir/A.BIN" matches "a.bin". The first match in archive order wins.
				if (new File(entry.getName()).getName().toLowerCase().equals(fileName.toLowerCase()))
				{
					found = true;
					break;
				}
			}

			if (found)
			{
				// getNextEntry() leaves the stream at the start of that entry's data, so reading
				// to the end returns only this entry.
				return read(inStream, 1024);
			}
		}
		finally
		{
			close(inStream);
		}

		// Reached only when no entry matched. Errors from opening or reading the archive propagate
		// before this point.
		throw new IOException("entry not found");
	}

	/**
	 * Fill a string buffer with a spezific character up to a defined length
	 *
	 * @param value string buffer object to fill
	 * @param fill character the buffer is filled with
	 * @param size defines the final size of the buffer
	 * @return buffer object
	 */
	public static StringBuffer fill(final StringBuffer value, final char fill, final int size)
	{
		// If value is already at or above size, sizeFill is zero or negative and nothing is
		// appended; the buffer is never truncated. For example, "AB" filled with '0' to size 5
		// gives "AB000".
		final int sizeFill = size - value.length();
		for (int i = 0; i < sizeFill; i++)
		{
			value.append(fill);
		}

		return value;
	}

	/**
	 * Extracts a file's name without the path.
	 *
	 * @param file file path
	 * @return name of the file
	 */
	public static String getFileName(String file)
	{
		// Backslashes are turned into '/' so Windows-style paths split on any platform. For
		// example, "C:\\dir\\x.cap" gives "x.cap". A null path gives "".
		file = Util.assign(file).replace('\\', '/');
		return new File(file).getName();
	}

	/**
	 * Gets the name of a static field of a class by value.
	 * 
	 * @param cls class
	 * @param value static field value
	 * @return name of static field or <code>null</code> if field could not be found
	 */
	public static String getStaticFieldName(final Class cls, final Object value)
	{
		// getFields() returns public fields only, including inherited ones. Field.get ignores its
		// argument for static fields. Public instance fields are read from value itself and can
		// also match.
		final Field[] fields = cls.getFields();
		for (int i = 0; i < fields.length; i++)
		{
			try
			{
				if (value.equals(fields[i].get(value)))
				{
					return fields[i].getName();
				}
			}
			catch (Exception ex)
			{
				// Any reflective failure ends the search with null; the remaining fields are not
				// tried.
				return null;
			}
		}

		return null;
	}

	/**
	 * Gets the name of a static field of a class by value.
	 * 
	 * @param value static field value
	 * @return name of static field or <code>null</code> if field could not be found
	 */
	public static String getStaticFieldName(final Object value)
	{
		// Only the value's own runtime class is searched, so constants declared in another class
		// are not found.
		return getStaticFieldName(value.getClass(), value);
	}

	/**
	 * Indents a multi-line string by putting an additional string before every line.
	 * 
	 * @param value text to indent
	 * @param indent string to indent an line with
	 * @return indented text
	 */
	public static String indent(final String value, final String indent)
	{
		// Empty input comes back without an indent. Null input throws NullPointerException.
		if (value.length() == 0)
		{
			return value;
		}
		
		// The first line is indented up front, and the loop inserts the indent after each newline.
		// Stopping before the last character means a trailing newline gets no indent: "a\nb\n"
		// with "  " gives "  a\n  b\n".
		final StringBuffer buffer = new StringBuffer(indent).append(value);
		for (int i = 0; i < buffer.length() - 1; i++)
		{
			if (buffer.charAt(i) == '\n')
			{
				buffer.insert(i+1, indent);
			}	
		}

		return buffer.toString();
	}

	/**
	 * Loads a DLL/shared library. This methods attempts to load the different paths. If the
	 * loading of a libray from one location fails the next locations will be tried.
	 * <ul>
	 * <li>resource path configured in {@link OffcardConfig}</li>
	 * <li>user temp path</li>
	 * <li>system library path</li>
	 * <li>library extracted from a binary resource of class cls</li>
	 * </ul>
	 * 
	 * @param cls class the library is contained as binary resource
	 * @param libraryName name of the library without the extension
	 * @exception IOException loading library failed
	 */
	public static void loadLibrary(final Class cls, final String libraryName) throws IOException
	{
		// The file name depends on the OS name: "<name>.dll" by default, "lib<name>.so" on Linux,
		// "lib<name>.dylib" on Mac. The Mac check runs last, so it wins if both match.
		String fileName = libraryName + ".dll";
		if (Legacy.getOsName().toUpperCase().indexOf("LINUX") >= 0)
		{
			fileName = "lib" + libraryName + ".so";
		}
		if (Legacy.getOsName().toUpperCase().indexOf("MAC") >= 0)
		{
			fileName = "lib" + libraryName + ".dylib";
		}

		// Declared outside the try blocks so the extraction fallback can write to the same two
		// locations.
		File lib = null;
		File tempLib = null;
		try
		{
			// Lookup order is resource path, then user temp path, then the system library path,
			// then extraction. Throwables from each attempt, including UnsatisfiedLinkError, are
			// swallowed so the next location is tried.
			lib = new File(OffcardConfig.getInstance().getResourcePath(), fileName);
			if (lib.exists())
			{
				System.load(lib.getAbsolutePath());
				return;
			}
		}
		catch (Throwable t)
		{
		}

		try
		{
			tempLib = new File(Legacy.getUserTempPath(), fileName);
			if (tempLib.exists())
			{
				System.load(tempLib.getAbsolutePath());
				return;
			}
		}
		catch (Throwable t)
		{
		}

		try
		{
			// System.loadLibrary searches java.library.path and maps the name to a platform file
			// itself, so it takes libraryName, not fileName.
			System.loadLibrary(libraryName);
			return;
		}
		catch (Throwable t)
		{
			// The extracted copy is written to the resource path first. If writing or loading
			// there fails, it goes to the temp path, and errors from that last attempt propagate.
			final Bytes data = Legacy.getResourceContent(cls, fileName);
			if (lib != null)
			{
				try
				{
					createFile(lib, data);
					System.load(lib.getAbsolutePath());
					return;
				}
				catch (Throwable t1)
				{
				}
			}

			createFile(tempLib, data);
			System.load(tempLib.getAbsolutePath());
		}
	}

	/**
	 * Reads the contents of an input stream to a byte buffer. Negative values have a special
	 * meaning: The first read() call will read the absolute value of <code>bufferSize</code> bytes,
	 * all further read() calls will read all remaining bytes.
	 * 
	 * @param stream input stream to read
	 * @param bufferSize size of buffer for reading
	 * @return byte buffer containing the stream's contents
	 * @exception IOException input stream could not be read
	 */
	public static Bytes read(final InputStream stream, int bufferSize) throws IOException
	{
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		boolean firstRead = true;

		while (true)
		{
			// bufferSize > 0 reads fixed chunks until end of stream. A negative value reads
			// |bufferSize| bytes first, then whatever available() reports. Zero uses available()
			// only. For example, -4 on a 10-byte stream reads 4 bytes, then the available rest.
			int curBufferSize = bufferSize;
			if (bufferSize < 0 && firstRead)
			{
				curBufferSize = -bufferSize;
				firstRead = false;
			}
			else if (bufferSize <= 0)
			{
				// Read the bytes currently available in the stream
				curBufferSize = stream.available();
			}

			// available() is only an estimate, so with bufferSize <= 0 reading can stop before the
			// end of the stream.
			if (curBufferSize <= 0)
			{
				break;
			}

			byte[] in = new byte[curBufferSize];
			// read() may return fewer bytes than requested; only the count actually read is kept.
			// Zero or -1 ends the loop.
			int read = stream.read(in);
			if (read > 0)
			{
				outStream.write(in, 0, read);
			}
			else
			{
				break;
			}
		}

		return new Bytes(outStream.toByteArray());
	}

	/**
	 * Reads the content of an external file.
	 * 
	 * @param path path of the file to read
	 * @param minLength minimum expected length, if the file is smaller the contents are not
	 *            returned and an exception is thrown
	 * @param maxLength maximum expected length, if the file is larger the contents are not
	 *            returned and an exception is thrown
	 * @return contents of file as a byte buffer
	 * @exception InvalidDataException file is empty, too small, too long or could not be read
	 * @exception IllegalStateException file is not readable
	 */
	public static Bytes readFile(final String path, final int minLength, final int maxLength)
	{
		final File f = new File(path);
		// This is thrown outside the try, so callers see IllegalStateException here and
		// InvalidDataException for everything else.
		if (f.canRead() == false)
		{
			throw new IllegalStateException("File not readable");
		}

		FileInputStream inStream = null;

		try
		{
			long length = f.length();
			// "empty" is only reported when minLength > 0. For example, with minLength 4, a 0-byte
			// file gives "File empty" and a 2-byte file gives "File too small".
			if (length < minLength)
			{
				throw new InvalidDataException(
						"File " + (length == 0 ? "empty" : "too small"));
			}

			if (length > maxLength)
			{
				throw new InvalidDataException("File too big");
			}

			// The int cast is in range because length has already been checked to be at most
			// maxLength.
			byte[] fileContent = new byte[(int)length];
			inStream = new FileInputStream(f);
			// A single read may return fewer bytes than requested; any remainder is appended
			// below.
			int read = inStream.read(fileContent);

			Bytes buffer = new Bytes(fileContent, 0, read);

			if (inStream.available() > 0)
			{
				buffer.append(read(inStream, 1024));
			}

			return buffer;
		}
		catch (InvalidDataException ex)
		{
			// Rethrown as-is so the generic catch below does not wrap it a second time.
			throw ex;
		}
		catch (Exception ex)
		{
			throw new InvalidDataException(ex);
		}
		finally
		{
			Util.close(inStream);
		}
	}

	/**
	 * Removes all occurrences of a given character from a string.
	 * 
	 * @param value string to remove characters from
	 * @param character character to remove from string
	 * @return new string with all characters of the given val removed
	 */
	public static String removeAll(final String value, final char character)
	{
		// The index only advances when nothing was deleted, because deleteCharAt moves the next
		// character into position i. For example, "a--b-" with '-' gives "ab". Null input throws
		// NullPointerException.
		if (value.length() > 0)
		{
			final StringBuffer buffer = new StringBuffer(value);
			int i = 0;
			while (i != buffer.length())
			{
				if (buffer.charAt(i) == character)
				{
					buffer.deleteCharAt(i);
				}
				else
				{
					i++;
				}
			}
			
			return buffer.toString();
		}
		
		return value;
	}

	/**
	 * Converts a collection of objects to an object array.
	 * 
	 * @param values collection of object to convert to an object array
	 * @param cls class of the return objects
	 * @return newly created object array
	 */
	public static Object[] toArray(final Collection values, final Class cls)
	{
		// The array's runtime type is cls, so the result can be cast to cls[]. An element not
		// assignable to cls throws ArrayStoreException, and a primitive cls fails the cast.
		return (Object[])values.toArray((Object[])Array.newInstance(cls, values.size()));
	}

	/**
	 * Converts the first letter of a string to an uppercase character.
	 * 
	 * @param value string to convert
	 * @return string with first characters changed to uppercase
	 */
	public static String toUpperFirst(final String value)
	{
		if (value == null || value.length() == 0)
		{
			return value;
		}

		final char c = value.charAt(0);
		// Null, empty and already-capitalised strings come back as the same instance.
		if (Character.isLowerCase(c) == false)
		{
			return value;
		}

		final StringBuffer buffer = new StringBuffer(value);
		buffer.setCharAt(0, Character.toUpperCase(c));
		return buffer.toString();
	}
	
	/**
	 * Utilities for working with DOM objects
	 **/
	public static class Dom
	{
		/**
		 * Appends a new child element of type {@link org.w3c.dom.Element} to an XML element.
		 * 
		 * @param parent parent element of the new child element
		 * @param namespaceUri namespace URI of the new child element
		 * @param prefix prefix of the new child element
		 * @param localName name of the new child element
		 * @param defaults default local name and prefix of the new child element
		 * @return child element appended to the parent
		 */
		public static Element appendChild(final Element parent, final String namespaceUri,
				final String prefix, final String localName, final XmlElementName defaults)
		{
			final Element elem = createElementNs(parent, namespaceUri, prefix, localName, defaults);
			parent.appendChild(elem);
			return elem;
		}
		
		/**
		 * Appends a new child element of type {@link org.w3c.dom.Element} to an XML element.
		 * 
		 * @param parent parent element of the new child element
		 * @param namespaceUri namespace URI of the new child element
		 * @param prefix prefix of the new child element
		 * @param localName name of the new child element
		 * @param radix radix to convert the source value to a string 
		 * @param value value the text content of the child element is set to
		 * @return child element appended to the parent
		 */
		public static Element appendChildWithContent(final Element parent, final String namespaceUri,
				final String prefix, final String localName, final int radix, final int value)
		{
			// Integer.toString uses lower-case digits and a leading minus for negatives. For
			// example, 255 in radix 16 gives "ff". A radix outside 2..36 falls back to 10.
			return appendChildWithContent(parent, namespaceUri, prefix, localName, Integer.toString(value, radix));
		}
		
		/**
		 * Appends a new child element of type {@link org.w3c.dom.Element} to an XML element.
		 * 
		 * @param parent parent element of the new child element
		 * @param namespaceUri namespace URI of the new child element
		 * @param prefix prefix of the new child element
		 * @param localName name of the new child element
		 * @param value value the text content of the child element is set to
		 * @return child element appended to the parent
		 */
		public static Element appendChildWithContent(final Element parent, final String namespaceUri,
				final String prefix, final String localName, final String value)
		{
			final Element elem = createElementNs(parent, namespaceUri, prefix, localName);
			parent.appendChild(elem);
			// setTextContent replaces any existing children of the new element with a single text
			// node.
			elem.setTextContent(value);
			return elem;
		}
		
		/**
		 * Appends a new child element of type {@link org.w3c.dom.Element} to an XML element.
		 * 
		 * @param parent parent element of the new child element
		 * @param namespaceUri namespace URI of the new child element
		 * @param prefix prefix of the new child element
		 * @param localName name of the new child element
		 * @param value value the text content of the child element is set to
		 * @return child element appended to the parent
		 */
		public static Element appendChildWithContent(final Element parent, final String namespaceUri,
				final String prefix, final String localName, final boolean value)
		{
			final Element elem = createElementNs(parent, namespaceUri, prefix, localName);
			parent.appendChild(elem);
			elem.setTextContent(value ? "true" : "false");
			return elem;
		}
		
		/**
		 * Creates an empty XML document.
		 * 
		 * @return new XML document
		 * @exception XmlLoadException creating the document failed
		 */
		public static Document createDocument() throws XmlLoadException
		{
			return Legacy.createDocument();
		}

		/**
		 * Creates a document with a specified root element.
		 * 
		 * @param rootElementName name of the root element
		 * @return new document
		 * @exception XmlLoadException creating the document failed
		 */
		public static Document createDocument(final String rootElementName) throws XmlLoadException
		{
			return createDocument(rootElementName, null);
		}

		/**
		 * Creates a document with a specificed root element.
		 * 
		 * @param rootElementName name of the root element
		 * @param schema XML schema the document must comply to
		 * @return new document
		 * @exception XmlLoadException creating the document failed
		 */
		public static Document createDocument(final String rootElementName, final XmlSchema schema)
				throws XmlLoadException
		{
			return Legacy.createDocument(rootElementName, schema);
		}
	
		/**
		 * Creates an element in the namespace of a parent element.
		 * 
		 * @param parent parent element
		 * @param localName local name of the new element
		 * @return created element
		 */
		public static Element createElementNs(final Element parent, final String localName)
		{
			// The child takes the parent's namespace and prefix, so it carries the same
			// qualified-name prefix as the parent.
			final String namespaceUri = parent.getNamespaceURI();
			final String prefix = parent.getPrefix();
			final Element elem = createElementNs(parent, namespaceUri, prefix, localName);
			return elem;
		}
	
		/**
		 * Creates an element in a given namespace.
		 * 
		 * @param elem element in the namespace of which the new element is created
		 * @param namespaceUri namespace of the new element
		 * @param prefix prefix of the new element
		 * @param localName local name of the new element
		 * @return created element
		 */
		public static Element createElementNs(final Element elem, final String namespaceUri,
				final String prefix, final String localName)
		{
			Element newElem = null;
	
			// A null or empty namespace creates a plain element via createElement, and prefix is
			// ignored.
			if (namespaceUri != null && namespaceUri.length() > 0)
			{
				Element parent = elem;
				String newPrefix1 = null;
	
				// default prefix of parent
				if (namespaceUri.equals(parent.getNamespaceURI()))
				{
					newPrefix1 = parent.getPrefix();
				}
				else
				{
					newPrefix1 = prefix;
				}
	
				newElem = parent.getOwnerDocument()
						.createElementNS(namespaceUri, getQualifiedName(newPrefix1, localName));
			}
			else
			{
				final Element parent = elem;
				final Document doc = parent.getOwnerDocument();
				newElem = doc.createElement(localName);
			}
	
			return newElem;
		}
		
		/**
		 * Creates an element in a given namespace.
		 * 
		 * @param parent parent element of the new element
		 * @param namespaceUri namespace of the new element
		 * @param prefix prefix of the new element
		 * @param localName local name of the new element
		 * @param defaults default local name and prefix of the new element
		 * @return created element
		 */
		public static Element createElementNs(final Element parent, String namespaceUri, String prefix,
				String localName, final XmlElementName defaults)
		{
			Element newElem = null;
			// A null or empty localName falls back to the default local name, so defaults must be
			// non-null.
			localName = assign(localName, defaults.getLocalName());
	
			if (namespaceUri != null && namespaceUri.length() > 0)
			{
				// default prefix of parent
				if (namespaceUri.equals(parent.getNamespaceURI()))
				{
					prefix = parent.getPrefix();
				}
				else if (namespaceUri.equals(defaults.getNamespaceUri()))
				{
					if (prefix != null)
					{
						// prefix from parameter
					}
					else
					{
						// prefix from default namespace
						prefix = defaults.getPrefix();
					}
				}
	
				newElem = parent.getOwnerDocument()
						.createElementNS(namespaceUri, getQualifiedName(prefix, localName));
			}
			else
			{
				// Without a namespace, neither prefix nor the defaults' namespace is applied.
				newElem = parent.getOwnerDocument().createElement(localName);
			}
	
			return newElem;
		}
		
		/**
		 * Gets an attribute value as an integer.
		 * 
		 * @param value element to get the attribute from
		 * @param attributeName name of the attribute
		 * @param radix radix to convert the attribute value to an integer value
		 * @param defaultValue default value returned if the attribute doesn't exist
		 * @return attribute value or default if attribute doesn't exist
		 */
		public static int getAttributeValue(final Element value, final String attributeName, final int radix,
				final int defaultValue)
		{
			// DOM getAttribute returns "" for a missing attribute, so missing and blank both give
			// defaultValue. For example, "1F" in radix 16 gives 31. Non-numeric text throws
			// NumberFormatException.
			final String attr = value.getAttribute(attributeName).trim();
			if (attr.length() > 0)
			{
				return Integer.parseInt(attr, radix);
			}
			else
			{
				return defaultValue;
			}
		}
		
		/**
		 * Gets an attribute value as a string.
		 * 
		 * @param value element to get the attribute from
		 * @param attributeName name of the attribute
		 * @param defaultValue default value returned if the attribute doesn't exist
		 * @return attribute value or default if attribute doesn't exist
		 */
		public static String getAttributeValue(final Element value, final String attributeName, final String defaultValue)
		{
			// An empty attribute value also yields defaultValue.
			return Util.assign(value.getAttribute(attributeName), defaultValue);
		}
		
		/**
		 * Gets an element's child elements.
		 * 
		 * @param parent parent element to get the child elements of
		 * @return list of child elements
		 */
		public static Element[] getChildElements(final Element parent)
		{
			// Only direct children of element type are kept; text, comments and deeper descendants
			// are skipped.
			final NodeList nchilds = parent.getChildNodes();
			final List list = new ArrayList(nchilds.getLength());
			for (int i = 0; i < nchilds.getLength(); i++)
			{
				if (nchilds.item(i).getNodeType() == Element.ELEMENT_NODE)
				{
					list.add(nchilds.item(i));
				}
			}
	
			return (Element[])list.toArray(new Element[list.size()]);
		}
	
		/**
		 * Gets a single child element by its qualified name.
		 * 
		 * @param root parent element
		 * @param tagName element's local name
		 * @return first element whose name is in the same namespace the parent element is or
		 *         <code>null</code> if there's no such element.
		 */
		public static Element getElementByTagNameNs(final Element root, final String tagName)
		{
			// getElementsByTagName(NS) searches all descendants in document order, so the match
			// may be a grandchild. Only the root's namespace is searched, and without a namespace
			// the tag name is matched as written.
			final String namespaceUri = root.getNamespaceURI();
			final NodeList nodes;
			if (namespaceUri != null && namespaceUri.length() > 0)
			{
				nodes = root.getElementsByTagNameNS(namespaceUri, tagName);
			}
			else
			{
				nodes = root.getElementsByTagName(tagName);
			}
	
			if (nodes.getLength() == 0)
			{
				return null;
			}
	
			return (Element)nodes.item(0);
		}
	
		/**
		 * Gets a single child element by its qualified name.
		 * 
		 * @param root parent element
		 * @param tagName element's local name
		 * @return first element whose name is in the same namespace the parent element is.
		 * @exception XmlLoadException element not found
		 */
		public static Element getElementByTagNameNsAsserted(final Element root, final String tagName)
				throws XmlLoadException
		{
			final Element elem = getElementByTagNameNs(root, tagName);
			if (elem == null)
			{
				throw new XmlLoadException("element <" + tagName + "> not found", null);
			}
	
			return elem;
		}
	
		/**
		 * Gets a single child elements content by its qualified name.
		 * 
		 * @param root parent element
		 * @param tagName element's local name
		 * @param radix radix to convert the string to an integer value
		 * @param defaultValue default value returned if the element doesn't exist or is empty
		 * @return first element whose name is in the same namespace the parent element is or
		 *         defaultValue if there's no such element.
		 */
		public static int getElementContentByTagNameNs(final Element root, final String tagName,
				final int radix, final int defaultValue)
		{
			// An empty-string default lets missing and empty content both fall back to
			// defaultValue. Non-numeric text throws NumberFormatException.
			final String val = getElementContentByTagNameNs(root, tagName, "");
			if (val.length() > 0)
			{
				return Integer.parseInt(val, radix);
			}
			else
			{
				return defaultValue;
			}
		}
	
		/**
		 * Gets a single childs elements content by its qualified name.
		 * 
		 * @param parent parent element
		 * @param localName element's local name
		 * @param defaultValue default value
		 * @return boolean value of first element whose name is in the same namespace the parent
		 *         element is or default value if there's no such element or the element is empty
		 */
		public static boolean getElementContentByTagNameNs(final Element parent, final String localName,
				final boolean defaultValue)
		{
			// Only "true", in any case, gives true. For example, "yes" or "1" yield false even
			// when defaultValue is true.
			return getElementContentByTagNameNs(parent, localName, defaultValue ? "true" : "false")
					.equalsIgnoreCase("true");
		}
	
		/**
		 * Gets a single childs elements content by its qualified name.
		 * 
		 * @param parent parent element
		 * @param tagName element's local name
		 * @param defaultValue default value
		 * @return string content of first element whose name is in the same namespace the parent
		 *         element is or <code>defaultValue</code> if there's no such element or the
		 *         element is empty.
		 */
		public static String getElementContentByTagNameNs(final Element parent, final String tagName,
				final String defaultValue)
		{
			final Element elem = getElementByTagNameNs(parent, tagName);
			if (elem == null)
			{
				return defaultValue;
			}
	
			// getTextContent joins all nested text. Whitespace-only content counts as empty.
			final String val = elem.getTextContent().trim();
			return val.length() > 0 ? val : defaultValue;
		}
	
		/**
		 * Gets multiple child elements by their qualified name.
		 * 
		 * @param root parent element
		 * @param tagName element's local name
		 * @return array of child elements matching parameter <code>tagName</code> in the
		 *         namespace of the parent element
		 */
		public static Element[] getElementsByTagNameNs(final Element root, final String tagName)
		{
			final String namespaceUri = root.getNamespaceURI();
			final NodeList nodes;
			if (namespaceUri != null && namespaceUri.length() > 0)
			{
				nodes = root.getElementsByTagNameNS(namespaceUri, tagName);
			}
			else
			{
				nodes = root.getElementsByTagName(tagName);
			}
	
			// DOM tag-name lists are live, so copying into an array keeps the result fixed if the
			// tree later changes.
			final Element[] elements = new Element[nodes.getLength()];
			for (int i = 0; i < elements.length; i++)
			{
				elements[i] = (Element)nodes.item(i);
			}
	
			return elements;
		}
	
		/**
		 * Gets the first child element of an element.
		 * 
		 * @param parent parent element to get the first child element of
		 * @return <code>null</code> if no child element exists
		 */
		public static Element getFirstChildElement(final Element parent)
		{
			final NodeList nodes = parent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE)
				{
					return (Element)nodes.item(i);
				}
			}
	
			return null;
		}
		
		/**
		 * Gets the element's local name and as a fallback the element's node name.
		 * 
		 * @param elem element to get the local name of
		 * @return local name
		 */
		public static String getLocalName(final Element elem)
		{
			// getLocalName() is null for elements made with createElement or parsed without
			// namespace awareness. The node name used instead may include a prefix.
			String name = elem.getLocalName();
			if (name == null)
			{
				name = elem.getNodeName();
			}
	
			return name;
		}
	
		/**
		 * Builds a qualified name from the prefix of an element and a local name.
		 * 
		 * @param node element whose prefix is used
		 * @param localName local name
		 * @return namespace prefix/local name combination
		 */
		public static String getQualifiedName(final Element node, final String localName)
		{
			final String prefix = node.getPrefix();
			return getQualifiedName(prefix, localName);
		}
	
		/**
		 * Combines a name prefix of a namespace and a local name.
		 * 
		 * @param prefix namespace prefix, may be <code>null</code>
		 * @param localName local name
		 * @return if parameter <code>prefix</code> is valid prefix/local name combination,
		 *         otherwise
		 *         <code>localName</code>
		 */
		public static String getQualifiedName(final String prefix, final String localName)
		{
			// For example, prefix "ns" and local name "foo" give "ns:foo".
			if (prefix == null || prefix.length() == 0)
			{
				return localName;
			}
	
			final StringBuffer buffer = new StringBuffer();
			buffer.append(prefix);
			buffer.append(':');
			buffer.append(localName);
			return buffer.toString();
		}
		
		/**
		 * Loads an XML file and returns it as a DOM tree.
		 * 
		 * @param path path of the XML file to load
		 * @return loaded document
		 * @exception XmlLoadException loading document failed
		 */
		public static Document loadDocument(final String path) throws XmlLoadException
		{
			return Legacy.loadDocument(path, null);
		}
	
		/**
		 * Loads an XML file and returns it as a DOM tree.
		 * 
		 * @param path path of the XML file to load
		 * @param schema XML schema definition the loaded document must comply to or
		 *            <code>null</code> if no schema definition shall be checked
		 * @return loaded document as a DOM document
		 * @exception XmlLoadException loading document failed
		 */
		public static Document loadDocument(final String path, final XmlSchema schema)
				throws XmlLoadException
		{
			return Legacy.loadDocument(path, schema);
		}
	
		/**
		 * Saves an XML document as a string.
		 * 
		 * @param doc document to save
		 * @return string containing the XML content
		 * @exception XmlSaveException saving document failed
		 */
		public static String saveDocument(final Document doc) throws XmlSaveException
		{
			return Legacy.saveDocument(doc);
		}
	
		/**
		 * Saves an XML document to a file.
		 * 
		 * @param doc document to save
		 * @param path path of the XML file to save
		 * @exception XmlSaveException saving document failed
		 */
		public static void saveDocument(final Document doc, final String path)
				throws XmlSaveException
		{
			Legacy.saveDocument(doc, path);
		}
		
		/**
		 * Sets an attribute value if it is not <code>null</code> or empty.
		 * 
		 * @param value element to set the attribute on
		 * @param attributeName attribute name
		 * @param attributeValue attribute value
		 */
		public static void setAttribute(final Element value, final String attributeName, final String attributeValue)
		{
			// Null or empty values leave any existing attribute in place, so this cannot clear an
			// attribute.
			if (attributeValue != null && attributeValue.length() > 0)
			{
				value.setAttribute(attributeName, attributeValue);
			}
		}
	}
}

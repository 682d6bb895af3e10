package com.melnerio.offcard.util;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

/**
 * Class representing an XML schema definition.
 */
public class XmlSchema
{
	/**
	 * Every constructor either sets this or throws, so the validate methods use it without a null
	 * check.
	 */
	private Schema _schema;

	/**
	 * Creates an XML schema object from a parsed XML schema document.
	 *
	 * @param xmlSchema XML schema document
	 * @exception XmlLoadException creating schema failed
	 */
	public XmlSchema(final Document xmlSchema) throws XmlLoadException
	{
		try
		{
			// SAXParseException is handled separately so it goes through Legacy.wrapException with
			// a source label. Any other failure becomes a plain XmlLoadException.
			final SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			final DOMSource xmlSource = new DOMSource(xmlSchema);
			_schema = factory.newSchema(xmlSource);
		}
		catch (SAXParseException ex)
		{
			throw Legacy.wrapException(ex, "XML schema document");
		}
		catch (Exception ex)
		{
			throw new XmlLoadException("failed to create XML schema", ex);
		}
	}

	/**
	 * Creates a XmlSchema object
	 *
	 * @param schemaImpl low level schema implementation
	 */
	public XmlSchema(final Schema schemaImpl)
	{
		// A null schema is rejected here instead of failing at the first validation.
		Util.assertParameter(schemaImpl);
		_schema = schemaImpl;
	}

	/**
	 * Creates an XML schema from a file containing the XML schema definition.
	 *
	 * @param path path of the XML schema definition file
	 * @exception XmlLoadException loading the schema definition failed
	 */
	public XmlSchema(final String path) throws XmlLoadException
	{
		try
		{
			SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			File file = new File(path);
			_schema = factory.newSchema(file);
		}
		catch (SAXParseException e)
		{
			throw Legacy.wrapException(e, path);
		}
		catch (Exception e)
		{
			throw new XmlLoadException("failed to load schema for validation", e);
		}
	}
	
	/**
	 * Returns the implementation specific schema.
	 * This is a low level implementation so handle with care.
	 * 
	 * @return implementation specific schema
	 */
	public Schema getSchemaImplementation()
	{
		return _schema;
	}

	/**
	 * Validates an XML document against this schema.
	 *
	 * @param doc document object of the document to validate
	 * @exception XmlLoadException validation failed
	 */
	public void validateDocument(final Document doc) throws XmlLoadException
	{
		try
		{
			// A Schema can be shared, but a Validator is not thread-safe, so each call creates its
			// own.
			_schema.newValidator().validate(new DOMSource(doc));
		}
		catch (SAXParseException ex)
		{
			throw Legacy.wrapException(ex, "XML document");
		}
		catch (Exception ex)
		{
			throw new XmlLoadException("schema validation failed", ex);
		}
	}

	/**
	 * Validates an XML file against this schema.
	 *
	 * @param path path of the file to validate
	 * @exception XmlLoadException validation failed
	 */
	public void validateXmlFile(final String path) throws XmlLoadException
	{
		try
		{
			// A StreamSource built from a File carries the file's URI as system id, so relative
			// references in the document resolve against its location.
			_schema.newValidator().validate(new StreamSource(new File(path)));
		}
		catch (SAXParseException ex)
		{
			throw Legacy.wrapException(ex, path);
		}
		catch (Exception ex)
		{
			throw new XmlLoadException("schema validation failed", ex);
		}
	}

	/**
	 * Validates an XML string against this schema.
	 *
	 * @param xml xml string
	 * @exception XmlLoadException validation failed
	 */
	public void validateXmlString(final String xml) throws XmlLoadException
	{
		Reader stringReader = null;
		
		try
		{
			Validator validator = _schema.newValidator();
			stringReader = new StringReader(xml);
			StreamSource stringSource = new StreamSource(stringReader);
			validator.validate(stringSource);
		}
		catch (SAXParseException ex)
		{
			throw Legacy.wrapException(ex, "XML content");
		}
		catch (Exception ex)
		{
			throw new XmlLoadException("schema validation failed", ex);
		}
		finally
		{
			try
			{
				stringReader.close();
			}
			catch (Exception ex)
			{
			}
		}
	}
}

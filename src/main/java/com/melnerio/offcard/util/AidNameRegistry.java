package com.melnerio.offcard.util;

import com.melnerio.offcard.IOffcardRegistry;
import com.melnerio.offcard.OffcardConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * List of aids associated with display names.
 * <p>
 * List of AID values (RID:PIX) is implemented as singleton.
 */
public class AidNameRegistry implements IOffcardRegistry {
	/** Name space for AID Name lists */
	public static final String NamespaceUri = "http://www.gi-de.com/offcard/aidnames/1.0";
	/** Default file name used to load aid names definitions. */
	public static final String InstanceFilename = "AidNames.xml";
	/** Schema file for the AID names name space. */
	public static final String SchemaFilename = "AidNames.xsd";

	/** Content of an empty instance file. */
	private static final String InstanceFileContent;

	/**
	 * Created on the first getInstance call. Construction fills the list from the bundled resource
	 * through reset.
	 */
	private static AidNameRegistry _instance = null;

	/**
	 * Returns a singleton instance of this class.
	 * 
	 * @return the singleton object
	 */
	public static AidNameRegistry getInstance() {
		if (_instance == null) {
			_instance = new AidNameRegistry();
		}
		return _instance;
	}

	static {
		// create content from values statically defined
		StringBuffer buffer = new StringBuffer();
		// Template of an empty root element. save() parses it and appends one Aid element per
		// entry.
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<AidNames xmlns=\"").append(NamespaceUri).append("\"");
		buffer.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		buffer.append(" xsi:schemaLocation=\"").append(NamespaceUri).append(" ")
				.append(SchemaFilename).append("\"/>");
		InstanceFileContent = buffer.toString();
	}

	/** list of AIDs and their names */
	private List _aids = new ArrayList();

	/** schema managed by this builder. */
	private XmlSchema _schema;

	/**
	 * Constructor. Loads the default entries.
	 */
	private AidNameRegistry() {
		// The schema is built lazily by getSchema when a file is first read.
		_schema = null;
		reset();
	}

	/**
	 * Clear content of this registry.
	 */
	public void clear() {
		_aids.clear();
	}

	/**
	 * Check if content of the XML file matches the loaded AIDs.<br>
	 * AID list loaded from file and ArrayList of already loaded AIDs are checked.
	 * 
	 * @return true if AID list matches list in file
	 * @throws XmlLoadException
	 *           if loading XML from file is not possible
	 */
	public boolean equals() throws XmlLoadException {
		// specify file
		File file = new File(OffcardConfig.getInstance().getResourcePath(), InstanceFilename);
		// This is a no-argument method, not an override of Object.equals. It compares this
		// registry with the file in the configured resource path. A missing file counts as a
		// mismatch.
		boolean exists = false;
		try {
			exists = file.exists();
		}
		catch (Exception e) {
			throw new XmlLoadException("failed accessing " + file.getPath(), e);
		}
		// no file to compare with
		if (!exists) {
			return false;
		}
		// load aids to compare from given file
		Document doc = Util.Dom.loadDocument(file.getAbsolutePath(), getSchema());
		NodeList elementList = doc.getElementsByTagName(Aid.Xml.ElementName.getLocalName());
		// now size must be same
		if (_aids.size() != elementList.getLength()) {
			return false;
		}
		// check if every AID in XML file equals AID in ArrayList and if
		// name of AID equals name in ArrayList
		for (int n = 0; n < elementList.getLength(); n++) {
			Element element = (Element)elementList.item(n);
			// Parsing an entry may throw XmlLoadException, which propagates to the caller.
			Aid aid = new Aid(element);
			int index = _aids.indexOf(aid);
			if (index < 0) {
				// AID was not found
				return false;
			}
			else {
				// check name
				Aid aidFromFile = (Aid)_aids.get(index);
				// The entry at index comes from the in-memory list, and aid comes from the file.
				// An equal value with a different name is a mismatch.
				if (!aidFromFile.getName().equals(aid.getName())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Get currently defined AID values.
	 * 
	 * @return Array of AIDs defined in this registry. Empty array if registry does not contain aids.
	 */
	public Aid[] getAids() {
		Aid[] sourceArray = {};
		// The zero-length typed array makes toArray allocate a new Aid[] of the right size. The
		// elements are the registry's own Aid objects, so changing one changes the registry.
		return (Aid[])_aids.toArray(sourceArray);
	}

	/**
	 * Get AID display name for bytes given.
	 * 
	 * @param value
	 *          Code for which a display name is searched in this registry.
	 * @return name associated with Aid. Empty string if no name has been
	 *         associated with value.
	 */
	public String getName(Bytes value) {
		// get last entry associated with value
		int index = _aids.lastIndexOf(value);
		// ArrayList calls value.equals on each entry. A plain Bytes therefore finds the Aid entry
		// holding the same bytes.
		if (index < 0) {
			return "";
		}
		return ((Aid)_aids.get(index)).getName();
	}

	/**
	 * Get schema definition to be used for check of instance.
	 * 
	 * @return configured schema to be used for XML definitions of AIDs
	 * @throws XmlLoadException
	 *           if Aid schema cannot be created
	 */
	private XmlSchema getSchema() throws XmlLoadException {
		// The schema is built once and cached. On failure the builder is cleared and _schema stays
		// null, so the next call tries again.
		if (_schema == null) {
			Class theClass = OffcardConfig.class;
			XmlSchemaBuilder builder = new XmlSchemaBuilder();
			try {
				builder.add(theClass, "CommonTypes.xsd");
				builder.add(this.getClass(), SchemaFilename);
			}
			catch (XmlLoadException e) {
				builder.clear();
				throw e;
			}
			_schema = builder.createSchema();
		}
		return _schema;
	}

	/**
	 * Loads list of AIDs and their respective names from a file in XML
	 * 
	 * @throws XmlLoadException
	 *           if element is parsed incorrectly or input file contains invalid
	 *           aid
	 */
	public void load() throws XmlLoadException {
		// specify file
		File file = new File(OffcardConfig.getInstance().getResourcePath(), InstanceFilename);
		boolean exists = false;
		try {
			exists = file.exists();
		}
		catch (Exception e) {
			throw new XmlLoadException("failed accessing " + file.getPath(), e);
		}
		// check if file exists
		if (exists) {
			// load aids to init storage
			clear();
			// The list has already been cleared. An XmlLoadException restores the bundled defaults
			// through reset before it is rethrown.
			try {
				Document doc = Util.Dom.loadDocument(file.getAbsolutePath(), getSchema());
				NodeList elementList = doc.getElementsByTagName(Aid.Xml.ElementName.getLocalName());
				for (int index = 0; index < elementList.getLength(); index++) {
					// Duplicate values in the file merge into one entry, and the later name wins.
					register(new Aid((Element)elementList.item(index)));
				}
			}
			catch (XmlLoadException e) {
				reset();
				throw e;
			}
		}
		else {
			// create Input file
			reset();
			// With no file present, the defaults are restored and written out, so the next load
			// reads a file.
			try {
				save();
			}
			catch (XmlSaveException e) {
				throw new XmlLoadException("failed to create " + file.getPath(), e);
			}
		}
	}

	/**
	 * Register name for supplied Aid. The Aid is added to this registry
	 * without changes.
	 * 
	 * @param newAid
	 *          Aid to be registered.
	 * @throws IllegalArgumentException
	 *           if AID is too short
	 */
	private void register(Aid newAid) {
		// Values shorter than 5 bytes are rejected. Together with the Aid limit, registered values
		// are 5 to 16 bytes long.
		if (newAid.getLength() < 5)
			throw new IllegalArgumentException("aid value too short");
		// check if already added
		int index = _aids.indexOf(newAid);
		// Entries are kept unique by value. A repeated value only updates the name.
		if (index < 0) {
			// first occurrence, no existing registration
			_aids.add(newAid);
		}
		else {
			// already existing, overwrite name
			((Aid)_aids.get(index)).setName(newAid.getName());
		}
	}

	/** create aid entry for alias name if not already in list */
	public void registerAliasAid(Bytes value, String name) {
		if (value.getLength() < 5) {
			throw new IllegalArgumentException("aid value too short");
		}
		int index = _aids.indexOf(value);
		// An existing entry for this value keeps its name. The alias is added only for a new
		// value.
		if (index < 0) {
			// first occurrence, no existing entry; count up alias number until name is unused
			String aliasName = name;
			// The list text starts with '[', so a real match never sits at index 0 and "> 0"
			// catches every hit. A name is taken if it appears anywhere in the joined text.
			while (_aids.toString().indexOf(aliasName) > 0) {
				// Precondition: the name ends with "Alias" followed by a decimal number; otherwise
				// parseInt throws NumberFormatException. For example, "Foo Alias1" in use becomes
				// "Foo Alias2".
				String aliasNumber = aliasName.substring(aliasName.lastIndexOf("Alias") + 5, aliasName.length());
				int newName = Integer.parseInt(aliasNumber) + 1;
				aliasName = replaceString(aliasName, "Alias" + aliasNumber, "Alias" + newName);
			}
			_aids.add(new Aid(value, Util.assign(aliasName)));
		}
	}
	
	/** Replace string 
	 * 
	 * @param text given text
	 * @param replace old substring
	 * @param replacement new substring
	 *
	 * @return string where part of text replaced by replacement
	 */
	private String replaceString(String text, String replace, String replacement)
	{
		 // Only the first occurrence is replaced. For example, ("xAlias1", "Alias1", "Alias2")
		 // gives "xAlias2". Text without the substring is returned unchanged.
		 int i = text.indexOf(replace);
		 if(i < 0)  // String not present.
		   return text;
		 StringBuffer rc = new StringBuffer();
		 rc.append(text.substring(0,i)).append(replacement)
		    .append(text.substring(i+replace.length()));
		 return rc.toString();
	}

	/**
	 * Register name for supplied value.
	 * 
	 * @param value
	 *          Value for which a display name is registered.
	 * @param name
	 *          Display name to be registered. Overwrites an already existing name.
	 * @throws IllegalArgumentException
	 *           if AID value is too short
	 */
	public void register(Bytes value, String name) {
		if (value.getLength() < 5)
			throw new IllegalArgumentException("aid value too short");
		// check if already added
		int index = _aids.indexOf(value);
		// As with an Aid, an existing entry only has its name overwritten. The value object is not
		// stored again.
		if (index < 0) {
			// first occurrence, no existing name
			_aids.add(new Aid(value, Util.assign(name)));
		}
		else {
			// already existing, overwrite name
			((Aid)_aids.get(index)).setName(name);
		}
	}

	/**
	 * Register name for supplied value.
	 * 
	 * @param value
	 *          Value for which a display name is registered.
	 * @param name
	 *          Display name to be registered.
	 * @throws IllegalArgumentException
	 *           if aid value is invalid
	 */
	public void register(String value, String name) {
		register(new Bytes(value), name);
	}

	/**
	 * Remove entry for supplied Aid.
	 * 
	 * @param aid
	 *          Aid to be removed from this registry.
	 * @return true if an existing entry has been removed.
	 */
	public boolean remove(Bytes aid) {
		// Removes the first entry equal to the bytes. Returns false if there is none.
		return _aids.remove(aid);
	}

	/**
	 * Remove entry for supplied value.
	 * 
	 * @param value
	 *          Value whose entry is removed.
	 * @return true if an existing entry has been removed.
	 */
	public boolean remove(String value) {
		return remove(new Bytes(value));
	}

	/**
	 * Resets the registry pairs to the default. The configuration is loaded
	 * from resource "AidNames.xml" next to this class.
	 * 
	 * @see IOffcardRegistry#reset()
	 */
	public void reset() {
		// Clears first, then loads the resource bundled next to this class. An invalid entry is
		// skipped on its own. A failure to read the resource leaves the registry empty without an
		// exception.
		this.clear();
		try {
			Document doc = Legacy.getResourceDocument(this.getClass(), InstanceFilename);
			NodeList elementList = doc.getElementsByTagName(Aid.Xml.ElementName.getLocalName());
			for (int index = 0; index < elementList.getLength(); index++) {
				try {
					register(new Aid((Element)elementList.item(index)));
				}
				catch (Exception e) {
					continue;
				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Saves list of AIDs and their respective names to a file in XML.
	 * 
	 * @throws XmlSaveException
	 *           if output creation fails
	 */
	public void save() throws XmlSaveException {
		// specify file
		File file = new File(OffcardConfig.getInstance().getResourcePath(), InstanceFilename);
		try {
			// create XML content: Document & Element
			// create document from defined content
			Document doc = Util.Dom.createDocument(InstanceFileContent);
			// get document element
			Element element = doc.getDocumentElement();
			// insert entries in XML format into element
			Iterator iter = _aids.iterator();
			// Entries are written in list order, each as an Aid element in the registry namespace
			// with its Name attribute.
			while (iter.hasNext()) {
				Aid nextAid = (Aid)iter.next();
				nextAid.saveXml(element, NamespaceUri, null, null);
			}
			// write document to file
			Util.Dom.saveDocument(doc, file.getAbsolutePath());
		}
		catch (XmlLoadException e) {
			// Only load failures from parsing the template are converted. An XmlSaveException from
			// writing passes through unchanged.
			throw new XmlSaveException("failed to create " + file.getPath(), e);
		}
	}
}

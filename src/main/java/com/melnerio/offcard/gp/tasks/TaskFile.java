/*
 * Reads and writes a Macro as an XML document, optionally enciphered with AES under a key derived
 * from a password. A caller sets the file path through the constructor or setName, may call
 * setPassword, and then calls load or save. load checks the file against a schema built from many
 * task schema resources and fills the existing macro from the root element. save has the macro
 * build its Macro element and writes it either as plain XML or as enciphered bytes. The built
 * schema is cached per instance after the first successful build.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.OffcardConfig;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;
import com.melnerio.offcard.util.XmlSchema;
import com.melnerio.offcard.util.XmlSchemaBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A task file holds an arbitrary macro representing an structured arrangement
 * of tasks. It supports optional encryption by using an explicit password.
 * The data is stored in an XML file with root element Macro.
 * 
 * @see ITask
 * @see Macro
 */
public class TaskFile
{
    /** 
     * The name of the authenticate task schema file, "AuthenticateTask.xsd". 
     */
    public static final String AuthenticateTaskSchemaFilename = "AuthenticateTask.xsd";
    
    /** 
     * The name of the encapsulated SCP-03 task schema file, "EncapsulatedSCP03Task.xsd". 
     */
    public static final String EncapsulatedSCP03SchemaFilename = "EncapsulatedSCP03Task.xsd";
    
    /** 
     * The name of the close SCP-03 task schema file, "CloseEncapsulatedSCP03Task.xsd". 
     */
    public static final String CloseEncapsulatedSCP03SchemaFilename = "CloseEncapsulatedSCP03Task.xsd";
    
    /** 
     * The name of the channel tasks schema file, "ChannelTasks.xsd". 
     */
    public static final String ChannelTasksSchemaFilename = "ChannelTasks.xsd";
    
    /** 
     * The name of the data tasks schema file, "DataTasks.xsd". 
     */
    public static final String DataTasksSchemaFilename = "DataTasks.xsd";
    
    /** 
     * The name of the delete tasks schema file, "DeleteTasks.xsd". 
     */
    public static final String DeleteTasksSchemaFilename = "DeleteTasks.xsd";
    
    /** 
     * The name of the GP key set types schema file, "GpKeySetTypes.xsd". 
     */
    public static final String GpKeySetTypesSchemaFilename = "GpKeySetTypes.xsd";

    /** 
     * The name of the load and install tasks schema file, "LoadInstallTasks.xsd". 
     */
    public static final String LoadInstallTasksSchemaFilename = "LoadInstallTasks.xsd";
    
    /** 
     * The name of the macro schema file, "Macro.xsd". 
     */
    public static final String MacroSchemaFilename = "Macro.xsd";
    
    /**
     * The namespace URI of the task file schema.
     */
    public static final String NamespaceUri = "http://www.gi-de.com/offcard/gptasks/1.0";
    
    /** 
     * The name of the OTA tasks schema file, "OtaTasks.xsd". 
     */
    public static final String OtaTasksSchemaFilename = "OtaTasks.xsd";
    
    /**
     * The namespace prefix for elements in the task file schema, "ogpt".
     */
    public static final String Prefix = "ogpt";
    
    /** 
     * The name of the PIN tasks schema file, "PinTasks.xsd". 
     */
    public static final String PinTasksSchemaFilename = "PinTasks.xsd";
    
    /** 
     * The name of the put-key task schema file, "PutKeyTask.xsd". 
     */
    public static final String PutKeyTaskSchemaFilename = "PutKeyTask.xsd";
    
    /** 
     * The name of the report task schema file, "ReportTask.xsd". 
     */
    public static final String ReportTaskSchemaFilename = "ReportTask.xsd";
    
    /**
     * The filename of the task file schema, "TaskFile.xsd".
     * @see #getSchema
     */
    public static final String SchemaFilename = "TaskFile.xsd";
    
    /** 
     * The name of the select applet task schema file, "SelectAppletTask.xsd". 
     */
    public static final String SelectAppletTaskSchemaFilename = "SelectAppletTask.xsd";
    
    /** 
     * The name of the send APDU task schema file, "SendApduTask.xsd". 
     */
    public static final String SendApduTaskSchemaFilename = "SendApduTask.xsd";
    
    /** 
     * The name of the set card type task schema file, "SetCardTypeTask.xsd". 
     */
    public static final String SetCardTypeTaskSchemaFilename = "SetCardTypeTask.xsd";
    
    /** 
     * The name of the status tasks schema file, "StatusTasks.xsd". 
     */
    public static final String StatusTasksSchemaFilename = "StatusTasks.xsd";
    
    /** 
     * The name of the macro extensions schema file, "MacroExt.xsd". 
     */
    public static final String MacroExtSchemaFilename = "MacroExt.xsd";
    
    /** 
     * The name of the open http session task schema file, "OpenHttpSessionTask.xsd". 
     */
    public static final String OpenHttpSessionTaskSchemaFilename = "OpenHttpSessionTask.xsd";

    /** 
     * The name of the close http session task schema file, "CloseHttpSessionTask.xsd". 
     */
    public static final String CloseHttpSessionTaskSchemaFilename = "CloseHttpSessionTask.xsd";

    /** 
     * The name of the HTTP parameter schema file, "HttpParameters.xsd". 
     * */
    public static final String HttpParametersSchemaFilename = "HttpParameters.xsd";

    /** 
     * The name of the SMS trigger parameter schema file, "TriggerSmsParameters.xsd". 
     */
    public static final String TriggerSmsParametersSchemaFilename = "TriggerSmsParameters.xsd";

    /** 
     * The name of the HTTP response parameter schema file, "HttpResponseParameters.xsd". 
     */
    public static final String HttpResponseParametersSchemaFilename = "HttpResponseParameters.xsd";    

    /**
     * The macro representing the model task in the task file.
     * The default is an empty tasks list.
     * @see #setMacro
     */
    protected Macro _macro = new Macro();
    
    /**
     * The filename of the task file used for loads and store.
     * @see #setName
     */
    protected String _filename;
    
    /**
     * The XML schema used to parse the task file.
     * @see #getSchema
     */
    private XmlSchema _schema = null;
    
    /**
     * The encryption password if given and the task file file is encrypted.    
     * @see #setPassword 
     */
    private String _password;
    
    
    /**
     * The constructor.
     * The file name given must specify a valid task file. No check is performed.
     * 
     * @param filename a task file name. The macro remains empty.
     */
    public TaskFile(String filename) {
        // No check is done here, so a bad path only shows up later, when load or save fails.
        _filename = Util.assign(filename);
    }
    
    
    /**
     * Returns the live macro rather than a copy, so changes made to it are what the next save
     * writes.
     */
    public Macro getMacro() {
        return _macro;
    }
    
    public String getName() {
        return _filename;
    }
    
    /**
     * Dynamically generates the XML schema for the task file format.
     * It includes all type schemas required to parse the task file.
     * The schema is created on first use and cached afterwards.
     * 
     * @return the XML schema for tasks.
     * @throws XmlLoadException if the schema cannot be created successfully.
     */
    private XmlSchema getSchema() throws XmlLoadException {
        // The schema is built lazily; if building fails, _schema stays null and the next call
        // tries again from scratch.
        if (_schema == null) {
            XmlSchemaBuilder builder = new XmlSchemaBuilder();

            try {
                // The common types come from resources relative to OffcardConfig, while every task
                // schema below is resolved relative to getClass(), which for a subclass is the
                // subclass's own class.
                builder.add(OffcardConfig.class, "CommonTypes.xsd");
                // Each task schema is passed with include, while the common types and the root
                // TaskFile schema use add; a new task type's schema needs its own line in this
                // list to become part of the built schema.
                builder.include(getClass(), GpKeySetTypesSchemaFilename);
                builder.include(getClass(), AuthenticateTaskSchemaFilename);
                builder.include(getClass(), EncapsulatedSCP03SchemaFilename);
                builder.include(getClass(), CloseEncapsulatedSCP03SchemaFilename);
                builder.include(getClass(), ChannelTasksSchemaFilename);
                builder.include(getClass(), DataTasksSchemaFilename);
                builder.include(getClass(), DeleteTasksSchemaFilename);
                builder.include(getClass(), LoadInstallTasksSchemaFilename);
                builder.include(getClass(), OtaTasksSchemaFilename);
                builder.include(getClass(), PinTasksSchemaFilename);
                builder.include(getClass(), PutKeyTaskSchemaFilename);
                builder.include(getClass(), ReportTaskSchemaFilename);
                builder.include(getClass(), SelectAppletTaskSchemaFilename);
                builder.include(getClass(), SendApduTaskSchemaFilename);
                builder.include(getClass(), SetCardTypeTaskSchemaFilename);
                builder.include(getClass(), StatusTasksSchemaFilename);
                builder.include(getClass(), MacroSchemaFilename);
                builder.include(getClass(), OpenHttpSessionTaskSchemaFilename);
                builder.include(getClass(), CloseHttpSessionTaskSchemaFilename);
                builder.include(getClass(), HttpParametersSchemaFilename);
                builder.include(getClass(), TriggerSmsParametersSchemaFilename);
                builder.include(getClass(), HttpResponseParametersSchemaFilename);                
                // The root TaskFile schema is added last, after all the task schemas it draws on
                // have been included.
                builder.add(getClass(), SchemaFilename);
            }
            catch (XmlLoadException e) {
                // The partly filled builder is cleared before the exception is rethrown, and
                // _schema is left null.
                builder.clear();
                throw e;
            }
            // This call sits outside the try block, so any XmlLoadException it raises goes
            // straight to the caller without clearing the builder.
            _schema = builder.createSchema();
        }
        return _schema;
    }
    
    /**
     * Includes a schema resource only when the named class can be loaded, so a schema tied to an
     * absent class is skipped without error.
     */
    private void includeClassByName(XmlSchemaBuilder builder, String className, String resourceName) throws XmlLoadException {
        Class clazz = null;

        try {
            // Class.forName also initializes the class, so loading it runs its static
            // initializers.
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // optional => no action by intention, ignore
        }
        if (clazz != null) {
            builder.include(clazz, resourceName);
        }
    }
    
    /**
     * Loads the macro from the associated file, deciphering it first if a
     * password is set. The implementation is based on DOM and {@link #getSchema}.
     * 
     * @throws XmlLoadException if anything went wrong while loading the data.
     * @see #_filename
     */
    public void load() throws XmlLoadException {
        // A non-null password, even an empty one, selects the enciphered format; it must be the
        // same password that was used by save.
        if (_password != null) {
            // Take a key length of 128 bit from the right hand side of the hash value digest:
            FileInputStream stream = null;
            
            try {
                Cryptography cryptography = Cryptography.getInstance();
                // SHA-1 gives 20 bytes, and getRight(16) keeps the last 16 (bytes 4 to 19) as a
                // 128-bit AES key; save derives the key the same way, so any change here must be
                // matched there or existing files no longer decipher.
                Bytes key = cryptography.hash("SHA1", new Bytes(_password.getBytes("UTF-8"))).getRight(16);
                
                stream = new FileInputStream(_filename);
                // The whole file is read into memory before deciphering, because the cipher call
                // below works on the complete byte block.
                Bytes bytes = Util.read(stream, 1024);
                // The deciphered bytes are decoded as UTF-8, the same encoding save uses before
                // enciphering.
                String decipheredXml = cryptography.decipher("AES/CBC/ISO9797-1M2Padding", key, null, bytes).toString("UTF-8");
                // The plaintext XML is parsed from a string and checked against the same schema as
                // plain files.
                Document document = Legacy.createDocument(decipheredXml, getSchema());
                _macro.loadXml(document.getDocumentElement());
            }
            catch (Exception e) {
                // Any failure in reading, deciphering, decoding or parsing, including one caused
                // by a wrong password, is wrapped into one XmlLoadException that names the file.
                throw new XmlLoadException(this, "unable to load encrypted file: " + _filename, e);
            }
            finally {
                // Errors from closing the stream are ignored, so they cannot replace the result or
                // the exception of the load itself.
                try {
                    if (stream != null) {
                        stream.close();
                    }
                }
                catch (IOException e) { ; }
            }
        }
        else {
            // In the plain branch, an XmlLoadException from parsing reaches the caller unwrapped,
            // unlike in the enciphered branch.
            Document document = Util.Dom.loadDocument(_filename, getSchema());

            // The document is loaded into the existing macro object, so a reference obtained
            // earlier from getMacro still points to the loaded macro.
            _macro.loadXml(document.getDocumentElement());
        }
    }
    
    /**
     * Stores the macro into the associated file, enciphering it if a
     * password is set. The implementation is based on DOM.
     * 
     * @throws XmlSaveException if anything went wrong while saving the data.
     * @see #_filename
     */
    public void save() throws XmlSaveException {
        try {
            Document document = Util.Dom.createDocument();
            // The macro builds a namespaced Macro element with an empty prefix under a scratch
            // Helper element; the Helper element itself is never added to the document, and the
            // returned element becomes the root.
            Element element = _macro.saveXml(document.createElement("Helper"), NamespaceUri, "", "Macro");
            // The default namespace declaration makes every unprefixed element belong to the task
            // file namespace.
            element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NamespaceUri);
            element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // The schemaLocation pairs the namespace with the bare TaskFile.xsd name, so the saved
            // file refers to the schema by a relative file name.
            element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation", NamespaceUri + " " + SchemaFilename);
            document.appendChild(element);
            // For an enciphered file the document is first serialized to a string, encoded as
            // UTF-8, enciphered, and then written as raw bytes.
            if (_password != null) {
                Cryptography cryptography = Cryptography.getInstance();
                // The key is derived exactly as in load: the last 16 bytes of the SHA-1 digest of
                // the UTF-8 password.
                Bytes key = cryptography.hash("SHA1", new Bytes(_password.getBytes("UTF-8"))).getRight(16);
                String xml = Util.Dom.saveDocument(document);
                Bytes ciphered = cryptography.encipher("AES/CBC/ISO9797-1M2Padding", key, null, new Bytes(xml.getBytes("UTF-8")));
                
                Util.createFile(new File(_filename), ciphered);
            }
            else {
                Util.Dom.saveDocument(document, _filename);
            }
        }
        catch (XmlLoadException e) {
            // An XmlLoadException raised while the document is being built is turned into a save
            // failure, so callers only have to handle XmlSaveException.
            throw new XmlSaveException("failed to instantiate DOM", e);
        }
        catch (XmlSaveException e) {
            // This catch comes before the general one so that an XmlSaveException from writing is
            // passed on as it is and not wrapped a second time.
            throw e;
        }
        catch (Exception e) {
            // Any other failure, such as an encoding or cipher error, is wrapped here.
            throw new XmlSaveException("failed to construct DOM", e);
        }
    }
    
    /**
     * Sets the macro.
     * 
     * @param macro the macro to be set. It must not be null.
     */
    public void setMacro(Macro macro) {
        // A null macro is rejected here, so _macro is never null and load, save and
        // acceptUpdateHandler can use it without checks.
        Util.assertParameter(macro);
        _macro = macro;
    }
    
    /**
     * Only the path changes; the macro in memory is kept, so the next save writes it to the new
     * path and the next load replaces it from there.
     */
    public void setName(String name) {
        _filename = Util.assign(name);
    }
    
    /**
     * Scanning recursively from the macro down to all tasks contained, this
     * operation lets every element accept the update handler passed.
     * 
     * @param handler the update handler to set into all updateable elements.
     */
    public void acceptUpdateHandler(ITaskUpdateHandler handler) {
        // The handler is given this file before the macro walk starts, so every element it visits
        // can already refer back to the file.
        handler.setTaskFile(this);
        _macro.acceptUpdateHandler(handler);
    }

    /**
     * An encrypted task file is specified by giving a non-null password.
     * By default, encryption is turned off.
     * 
     * @param password the password to be used for encryption or null.
     * @see #load
     * @see #save
     */
    public void setPassword(String password) {
        // The password takes effect on the next load or save, because the key is derived again on
        // each call; passing null switches back to plain XML.
        _password = password;
    }
}

/*
 * Reads and writes a macro collection as an XML document, validated on load against a schema built
 * from many task XSD resources, optionally stored AES-encrypted under a key derived from a
 * password. The constructor and setName fix the path, setPassword chooses between the plain and
 * encrypted paths, and load and save both consult the password at call time, so it must be set
 * before either call. The schema is built once and cached on the instance. acceptUpdateHandler
 * hands this file and then the collection to a handler.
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

public class MacroFile
{
   public static final String AuthenticateTaskSchemaFilename = "AuthenticateTask.xsd";
   public static final String EncapsulatedSCP03TaskSchemaFilename = "EncapsulatedSCP03Task.xsd";
   public static final String CloseEncapsulatedSCP03TaskSchemaFilename = "CloseEncapsulatedSCP03Task.xsd";
   public static final String ChannelTasksSchemaFilename = "ChannelTasks.xsd";
   public static final String DataTasksSchemaFilename = "DataTasks.xsd";
   public static final String DeleteTasksSchemaFilename = "DeleteTasks.xsd";
   public static final String GpKeySetTypesSchemaFilename = "GpKeySetTypes.xsd";
   public static final String LoadInstallTasksSchemaFilename = "LoadInstallTasks.xsd";
   public static final String MacroSchemaFilename = "Macro.xsd";
   /**
    * Macro file namespace URI.
    */
   public static final String NamespaceUri = "http://www.gi-de.com/offcard/gptasks/1.0";
   public static final String OtaTasksSchemaFilename = "OtaTasks.xsd";
   /**
    * Preferred namespace prefix for macro file namespace.
    */
   public static final String Prefix = "ogpt";
   public static final String PinTasksSchemaFilename = "PinTasks.xsd";
   public static final String PutKeyTaskSchemaFilename = "PutKeyTask.xsd";
   public static final String ReportTaskSchemaFilename = "ReportTask.xsd";
   public static final String SchemaFilename = "MacroFile.xsd";
   public static final String SelectAppletTaskSchemaFilename = "SelectAppletTask.xsd";
   public static final String SendApduTaskSchemaFilename = "SendApduTask.xsd";
   public static final String SetCardTypeTaskSchemaFilename = "SetCardTypeTask.xsd";
   public static final String StatusTasksSchemaFilename = "StatusTasks.xsd";
   public static final String OpenHttpSessionTaskSchemaFilename = "OpenHttpSessionTask.xsd";
   public static final String CloseHttpSessionTaskSchemaFilename = "CloseHttpSessionTask.xsd";
   public static final String HttpParametersSchemaFilename = "HttpParameters.xsd";
   public static final String TriggerSmsParametersSchemaFilename = "TriggerSmsParameters.xsd";
   public static final String HttpResponseParametersSchemaFilename = "HttpResponseParameters.xsd";
   
   /**
    * Owned by this file for its whole life; load replaces its content through loadXml rather than
    * replacing the object, so references returned by getCollection stay valid.
    */
   protected MacroCollection _collection;
   protected String _filename;
   
   /**
    * Null means the file is plain XML; any non-null value, even an empty string, switches load and
    * save to the encrypted format.
    */
   private String _password;
   /**
    * Lazily built by getSchema and reused by every later load.
    */
   private XmlSchema _schema = null;

   public MacroFile(String filename)
   {
      _collection = new MacroCollection();
      _filename = Util.assign(filename);
   }

   public MacroCollection getCollection()
   {
      return _collection;
   }

   public void acceptUpdateHandler(ITaskUpdateHandler updateHandler)
   {
      // The handler learns its macro file before the collection passes it on to its tasks.
      updateHandler.setMacroFile(this);
      _collection.acceptUpdateHandler(updateHandler);
   }

   /**
    * Returns the name of this macro file.
    *
    * @return name
    */
   public String getName()
   {
      return _filename;
   }

   /**
    * Builds the schema on first call and returns the cached one afterwards.
    */
   private XmlSchema getSchema() throws XmlLoadException
   {
      if (_schema == null)
      {
         // get schema:
         XmlSchemaBuilder builder = new XmlSchemaBuilder();
         try
         {
            // CommonTypes.xsd is resolved against OffcardConfig, while the task schemas below use
            // this.getClass(), the runtime class, so a subclass resolves them against its own
            // package.
            builder.add(OffcardConfig.class, "CommonTypes.xsd");
            builder.include(this.getClass(), GpKeySetTypesSchemaFilename);
            builder.include(this.getClass(), AuthenticateTaskSchemaFilename);
            builder.include(this.getClass(), EncapsulatedSCP03TaskSchemaFilename);
            builder.include(this.getClass(), CloseEncapsulatedSCP03TaskSchemaFilename);
            builder.include(this.getClass(), ChannelTasksSchemaFilename);
            builder.include(this.getClass(), DataTasksSchemaFilename);
            builder.include(this.getClass(), DeleteTasksSchemaFilename);
            builder.include(this.getClass(), LoadInstallTasksSchemaFilename);
            builder.include(this.getClass(), OtaTasksSchemaFilename);
            builder.include(this.getClass(), PinTasksSchemaFilename);
            builder.include(this.getClass(), PutKeyTaskSchemaFilename);
            builder.include(this.getClass(), ReportTaskSchemaFilename);
            builder.include(this.getClass(), SelectAppletTaskSchemaFilename);
            builder.include(this.getClass(), SendApduTaskSchemaFilename);
            builder.include(this.getClass(), SetCardTypeTaskSchemaFilename);
            builder.include(this.getClass(), StatusTasksSchemaFilename);
            builder.include(this.getClass(), MacroSchemaFilename);
            builder.include(this.getClass(), OpenHttpSessionTaskSchemaFilename);
            builder.include(this.getClass(), CloseHttpSessionTaskSchemaFilename);
            builder.include(this.getClass(), HttpParametersSchemaFilename);
            builder.include(this.getClass(), TriggerSmsParametersSchemaFilename);
            builder.include(this.getClass(), HttpResponseParametersSchemaFilename);
            // The top-level MacroFile.xsd is added last, after every schema it includes has been
            // registered.
            builder.add(this.getClass(), SchemaFilename);
         }
         catch (XmlLoadException e)
         {
            // On failure the partly filled builder is cleared and _schema stays null, so the next
            // call rebuilds from scratch instead of caching a broken schema.
            builder.clear();
            throw e;
         }

         _schema = builder.createSchema();
      }

      return _schema;
   }

   public void load() throws XmlLoadException
   {
      // Encrypted path: reads the whole file, deciphers it, parses the clear text against the
      // schema and loads the collection.
      if (_password != null)
      {
         FileInputStream fis = null;
         try
         {
            Cryptography cryptography = Cryptography.getInstance();
            // Key derivation: SHA-1 of the password's UTF-8 bytes gives 20 bytes, cut to 16 by
            // getRight(16) to form the AES key; save uses the identical steps, so both sides must
            // stay in step.
            Bytes keyVal = cryptography.hash("SHA1", new Bytes(_password.getBytes("UTF-8"))).getRight(16);
            fis = new FileInputStream(_filename);
            Bytes clear = cryptography.decipher("AES/CBC/ISO9797-1M2Padding", keyVal, null, Util.read(fis, 1024));
            Document doc = Legacy.createDocument(clear.toString("UTF-8"), getSchema());
            _collection.loadXml(doc.getDocumentElement());
         }
         catch (Exception e)
         {
            // Every failure on this path, including a wrong password, bad padding or schema
            // invalidity, surfaces as this one XmlLoadException with the cause attached.
            throw new XmlLoadException(this, "unable to load encrypted file: " + _filename, e);
         }
         finally
         {
            try
            {
               // A failure while closing is swallowed so it cannot replace the exception being
               // thrown from the try block.
               if (fis != null)
                  fis.close();
            }
            catch (IOException ioex)
            {
            } // ignore
         }
      }
      else
      {
         // Plain path: exceptions from parsing or validation propagate unchanged.
         Document doc = Util.Dom.loadDocument(_filename, getSchema());
         _collection.loadXml(doc.getDocumentElement());
      }
   }

   public void save() throws XmlSaveException
   {
      try
      {
         Document doc = Util.Dom.createDocument();
         // Temporary parent for saveXml; the DOM appendChild below detaches the returned element
         // from any previous parent, so Helper never reaches the output.
         Element parent = doc.createElement("Helper");
         Element element = _collection.saveXml(parent, NamespaceUri, "", "Macros");
         // add attributes
         element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NamespaceUri);
         element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
         element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation", NamespaceUri + " " + SchemaFilename);
         // append element to document
         doc.appendChild(element);

         // save:
         if (_password != null)
         {
            Cryptography cryptography = Cryptography.getInstance();
            // Same key derivation as load, so a file saved with a password opens only with that
            // password.
            Bytes keyVal = cryptography.hash("SHA1", new Bytes(_password.getBytes("UTF-8"))).getRight(16);
            String xml = Util.Dom.saveDocument(doc);
            Bytes clear = new Bytes(xml.getBytes("UTF-8"));
            Bytes chiffre = cryptography.encipher("AES/CBC/ISO9797-1M2Padding", keyVal, null, clear);
            Util.createFile(new File(_filename), chiffre);
         }
         else
         {
            Util.Dom.saveDocument(doc, _filename);
         }
      }
      catch (XmlLoadException e)
      {
         // XmlLoadException can only arise here while creating the DOM, hence the message.
         throw new XmlSaveException("failed to instantiate DOM", e);
      }
      catch (XmlSaveException e)
      {
         // Rethrown as-is so the generic handler below does not wrap it a second time.
         throw e;
      }
      catch (Exception e)
      {
         // Encoding, cipher and file-writing errors all end up here.
         throw new XmlSaveException("failed to construct DOM", e);
      }
   }

   /**
    * Changes the name of this MacroFile.
    *
    * @param name the new filename
    */
   public void setName(String name)
   {
      // Only changes the path used by later load and save calls; nothing is moved on disk.
      _filename = Util.assign(name);
   }

   public void setPassword(String password)
   {
      // Takes effect on the next load or save; null returns to plain XML.
      _password = password;
   }

}

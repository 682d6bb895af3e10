/*
 * Describes a task that opens an OTA session through the engine with an OTA key set and OTA
 * parameters, and records whether the engine reported an initial session. A static 5-byte counter
 * shared by all instances can optionally be pushed into the key set before opening. The task
 * round-trips through XML, and clone reuses that path to build an independent copy. toSourceCode
 * emits code that rebuilds the key set and parameters and calls openOtaSession.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OpenOtaSessionTask extends Task implements Serializable, Cloneable
{
   private static final long serialVersionUID = 6499962937015854778L;

   public interface Xml
   {
      public XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "OpenOtaSessionTask");

      public String NameAttributeName = "Name";

      public String UpdateCounterAttributeName = "UpdateCounter";
   }
   
   /**
    * Counter value that needs to be used for the next OTA transaction.
    */
   private static transient Bytes _currentCounter = new Bytes(5);
   
   public static void setCurrentCounter(Bytes counter)
   {
      // Null resets to a new 5-byte value; any other length is rejected, for example a 4-byte
      // counter throws IllegalArgumentException.
      if (counter == null)
         _currentCounter = new Bytes(5);
      else if (counter.getLength() != 5)
         throw new IllegalArgumentException("wrong counter length");
      else
         _currentCounter = counter;
   }
   
   private OtaKeySet _keySet;
   
   private OtaParameters _parameters;
   
   /**
    * Transient and initialised to true, so a clone or deserialised copy reports an initial session
    * until it is executed.
    */
   private transient boolean _initialSession = true;
   
   private boolean _updateCounter = false;
   
   public OpenOtaSessionTask(Element element) throws XmlLoadException
   {
      loadXml(element);
   }
   
   public OpenOtaSessionTask(OtaKeySet keySet, OtaParameters parameters)
   {
      Util.assertParameter(keySet);
      Util.assertParameter(parameters);
      
      _keySet = keySet;
      _parameters = parameters;
   }
   
   @Override
   public Object clone()
   {
      try
      {
         // Cloning serialises to a scratch DOM and parses the result, so the copy shares no key
         // set or parameter objects with the original; the shared static counter is not part of
         // the copy.
         Document doc = Util.Dom.createDocument();
         Element parent = doc.createElementNS(null, "Parent");
         saveXml(parent, null, null, null);
         Element element = Util.Dom.getElementByTagNameNs(parent, Xml.ElementName.getLocalName());
         return new OpenOtaSessionTask(element);
      }
      catch (Exception ex)
      {
         // Any failure during the round trip becomes an unchecked exception, since clone declares
         // none.
         throw new RuntimeException("internal error while cloning OpenOtaSessionTask");
      }
   }

   public void execute(ITaskEngine engine) throws TerminalException
   {
      // update OTA counter
      if (isUpdateCounter() && _currentCounter.toLong() >=
            getKeySet().getCounter().toLong())
      {
         getKeySet().setCounter(_currentCounter);
      }
      
      // Stores the engine's answer so isInitialSession reflects the most recent execution.
      _initialSession = engine.openOtaSession(_keySet, _parameters);
   }
   
   public OtaKeySet getKeySet()
   {
      return _keySet;
   }

   public OtaParameters getParameters()
   {
      return _parameters;
   }

   /**
    * Returns the result of the engine's openOtaSession call made by the last
    * execution of this task; true before any execution.
    * 
    * @return True if initial session.
    */
   public boolean isInitialSession()
   {
      return _initialSession;
   }

   /**
    * If set to true, executing the task sets the key set's OTA counter to the
    * current counter value when that value is not lower. Defaults to false.
    */
   public boolean isUpdateCounter()
   {
      return _updateCounter;
   }

   public void loadXml(Element element) throws XmlLoadException
   {
      try
      {
         _name = element.getAttribute(Xml.NameAttributeName);
         
         String updateAttr = element.getAttribute(Xml.UpdateCounterAttributeName);
         // A missing attribute reads as an empty string and gives false; the match ignores case,
         // so "TRUE" enables updating.
         _updateCounter = updateAttr != null && updateAttr.toLowerCase().equals("true");

         // Both the key set and the parameters elements are mandatory; a missing one makes the
         // asserted lookup fail.
         Element otaKeySetElement = Util.Dom.getElementByTagNameNsAsserted(
            element, OtaKeySet.Xml.ElementName.getLocalName());
         _keySet = new OtaKeySet(otaKeySetElement);
         
         Element otaParamsElement = Util.Dom.getElementByTagNameNsAsserted(
            element, OtaParameters.Xml.ElementName.getLocalName());
         _parameters = new OtaParameters(otaParamsElement);
      }
      catch (XmlLoadException ex)
      {
         throw ex;
      }
      catch (Exception ex)
      {
         throw new XmlLoadException(this, ex);
      }
   }
   
   public Element saveXml(Element parent, String namespace, String prefix, String localName)
         throws XmlSaveException
   {
      try
      {
         Element element = Util.Dom.createElementNs(parent, namespace,
            prefix, localName, Xml.ElementName);

         if (_name.length() > 0)
            element.setAttribute(Xml.NameAttributeName, _name);

         // Always written explicitly, so a saved task reloads with the same flag.
         element.setAttribute(Xml.UpdateCounterAttributeName, isUpdateCounter() ? "true" : "false");
         
         _keySet.saveXml(element, namespace, prefix, null);
         _parameters.saveXml(element, namespace, prefix, null);
         
         parent.appendChild(element);

         return element;
      }
      catch (XmlSaveException ex)
      {
         throw ex;
      }
      catch (Exception ex)
      {
         throw new XmlSaveException(this, ex);
      }
   }
   
   public void setKeySet(OtaKeySet keySet)
   {
      _keySet = keySet;
   }

   public void setParameters(OtaParameters parameters)
   {
      _parameters = parameters;
   }
   
   public void setUpdateCounter(boolean updateCounter)
   {
      _updateCounter = updateCounter;
   }
   
   public void toSourceCode(ITaskCodeGenerationContext context)
   {
      if (!context.checkState(null, this))
         return;
      
      // When the context does not accept the session, no code is emitted for this task.
      if (!context.openOtaSession(_keySet, _parameters))
         return;
      
      // Suffixing with the task number keeps names apart across tasks, e.g. keySet4 and
      // parameters4 for task 4.
      String keySet_local = "keySet" + context.getTaskNumber();
      context.setVariable(keySet_local);
      _keySet.toSourceCode(context);
      
      String params_local = "parameters" + context.getTaskNumber();
      context.setVariable(params_local);
      _parameters.toSourceCode(context);
   
      StringBuffer sb = new StringBuffer();
      sb.append(context.getApplet()).append(".openOtaSession(");
      sb.append(keySet_local).append(", ").append(params_local).append(");");
      
      context.addTaskCode(sb.toString());
   }

   public String toString(boolean inclResult)
   {
      if (inclResult)
         return "";
      
      return "Open OTA Session";
   }
}

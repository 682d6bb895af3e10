/*
 * Represents a task that makes an applet instance selectable through the security domain the
 * engine has selected. Its state is a map keyed by the strings "Applet Instance AID", "Application
 * Privileges" and the optional "Install token", built either from a caller's map, whose types are
 * checked, or from an XML element. internalExecute sends the map to the security domain and then
 * records the new life cycle state, and the default selection when requested, in the engine.
 * saveXml writes the map back to XML, and toSourceCode emits Java statements that rebuild the map
 * and call makeSelectable.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.IAppletInstallParameters;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class MakeSelectableTask extends Task
{
   public interface Xml
   {
      public String AppletInstanceAidElementName = "AppletInstanceAid";

      public String DefaultSelectedPrivilegeElementName = "DefaultSelectedPrivileg";

      /**
       * Element names of children are looked up by local name only, while the task element itself
       * carries this full namespace and prefix.
       */
      public XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "MakeSelectableTask");

      public String NameAttributeName = "Name";
   }
   
   /**
    * Map of parameters that is passed to the makeSelectable method of an
    * IGpSecurityDomain object. Contains the following mappings:
    * "Applet Instance AID" -> Aid
    * "Application Privileges" -> GpPrivileges
    * "Install token" -> IGpTokenParameter (optional)
    */
   private Map _parameters;
   
   public MakeSelectableTask(Element element) throws XmlLoadException
   {
      loadXml(element);
   }
   
   /**
    * Checks the map before storing it: a missing AID or privileges entry throws
    * IllegalArgumentException with its own message, and a wrongly typed value makes a cast fail,
    * which the generic handler turns into IllegalArgumentException "illegal parameter".
    */
   public MakeSelectableTask(Map parameters)
   {
      try
      {
         Aid applicationAid = (Aid)parameters.get("Applet Instance AID");
         if (applicationAid == null)
            throw new IllegalArgumentException("Applet instance AID not specified");
         
         GpPrivileges privileges = (GpPrivileges)parameters.get("Application Privileges");
         if (privileges == null)
            throw new IllegalArgumentException("privileges not specified");
   
         IGpTokenParameter tokenParam = (IGpTokenParameter)parameters.get("Install token");
      }
      catch (IllegalArgumentException illEx)
      {
         // Rethrown unchanged so the specific message is not replaced by "illegal parameter".
         throw illEx;
      }
      catch (Exception ex)
      {
         throw new IllegalArgumentException("illegal parameter", ex);
      }
      
      // The caller's map itself is stored, not a copy.
      _parameters = parameters;
   }
   
   public Map getParameters()
   {
      return _parameters;
   }

   /**
    * The call order matters: if makeSelectable throws TerminalException, the engine's
    * default-selection and life cycle records are left untouched.
    */
   protected void internalExecute(ITaskEngine engine, GpChannelState channelState) throws TerminalException
   {
      IGpSecurityDomain securityDomain = engine.getSelectedSecurityDomain();

      securityDomain.makeSelectable(_parameters);

      Aid aid = (Aid)_parameters.get("Applet Instance AID");
      GpPrivileges privileges = (GpPrivileges)_parameters.get("Application Privileges");

      // Only when the privileges include DefaultSelected does the engine record this AID as
      // default selected.
      if (privileges.hasPrivilege(GpPrivileges.ApplicationPrivilege.DefaultSelected))
         engine.updateDefaultSelected(aid);

      // The new state is the Selectable applet encoding, interpreted for an applet under the
      // security domain's GP version.
      engine.updateLifeCycleState(aid,
         GpLifeCycleState.from(SetStatusTask.AppletLcs.Selectable.getEncoded(),
            ICardComponent.Type.Applet, securityDomain.getGpVersion()));
   }

   public void loadXml(Element element) throws XmlLoadException
   {
      try
      {
         _name = element.getAttribute(Xml.NameAttributeName);

         // Built into a fresh map and assigned only at the end, so a failure part way leaves the
         // previous parameters in place.
         Map params = new HashMap();
         
         // The AID child is mandatory; the asserted lookup fails when it is absent.
         Element child = Util.Dom.getElementByTagNameNsAsserted(element,
            Xml.AppletInstanceAidElementName);
         
         Aid aid = new Aid(child);
         params.put("Applet Instance AID", aid);

         GpPrivileges privileges;
         
         child = Util.Dom.getElementByTagNameNs(element,
            Xml.DefaultSelectedPrivilegeElementName);
         
         // Privileges from XML are either exactly DefaultSelected, when the marker element is
         // present, or empty, so no other privilege can be loaded from a file.
         if (child != null)
            privileges = new GpPrivileges(new GpPrivileges.ApplicationPrivilege[] {GpPrivileges.ApplicationPrivilege.DefaultSelected});
         else
            privileges = new GpPrivileges();

         params.put("Application Privileges", privileges);
         
         // Install token precedence: a GpToken element wins, then a delegated management key set,
         // then its DES variant; only the first one found is stored, and none at all leaves the
         // key absent.
         child = Util.Dom.getElementByTagNameNs(element,
            GpToken.Xml.ElementName.getLocalName());
         if (child != null)
         {
            GpToken token = new GpToken(child);
            params.put("Install token",
               token);
         }
         else
         {
            child = Util.Dom.getElementByTagNameNs(element,
               GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
            if (child != null)
            {
               params.put("Install token",
                  new GpDelegatedManagementKeySet(child));
            }
            else
            {
               child = Util.Dom.getElementByTagNameNs(element,
                  GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());

               if (child != null)
               {
                  params.put("Install token",
                     new GpDelegatedManagementDesKeySet(child));
               }
            }
         }

         _parameters = params;
      }
      catch (XmlLoadException ex)
      {
         throw ex;
      }
      catch (Exception ex)
      {
         // Any non-XML failure, such as a bad AID, is wrapped with this task as context.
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

         // Assumes both mandatory entries are present, as the constructors ensure; the AID is
         // written through its byte form.
         Aid aid = (Aid)_parameters.get("Applet Instance AID");
         Bytes aidBytes = new Bytes(aid);
         aidBytes.saveXml(element, namespace, prefix, Xml.AppletInstanceAidElementName);

         GpPrivileges privileges = (GpPrivileges)_parameters.get("Application Privileges");
         
         // Only the DefaultSelected flag is written, as an empty marker element, matching what
         // loadXml can read back; other privileges in the map are not saved.
         if (privileges.hasPrivilege(GpPrivileges.ApplicationPrivilege.DefaultSelected))
         {
           Element child = Util.Dom.createElementNs(element, namespace, prefix,
              Xml.DefaultSelectedPrivilegeElementName);
            element.appendChild(child);
         }
         
         IGpTokenParameter installToken = (IGpTokenParameter)_parameters.get("Install token");
         if (installToken != null)
            installToken.saveXml(element, namespace, prefix, null);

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

   public void toSourceCode(ITaskCodeGenerationContext context)
   {
      // Emits nothing unless the context accepts this task against a security domain.
      if (!context.checkState(ICardComponent.Type.SecurityDomain, this))
         return;
      
      final String mapType = context.addImport(Map.class);
      final String hashMapType = context.addImport(HashMap.class);
      final String interfaceType = context.addImport(IAppletInstallParameters.class);
      
      // Variable names carry the task number so code for several tasks can share one scope; for
      // task 3 they become parameters3, privileges3 and installTokenParam3.
      String local = "parameters" + context.getTaskNumber();
      StringBuffer sb = new StringBuffer();
      sb.append(mapType).append(" ").append(local).append(" = new ");
      sb.append(hashMapType).append("();\r\n");

      Aid appletInstanceAid = (Aid)_parameters.get("Applet Instance AID");
      if (appletInstanceAid != null)
      {
         sb.append(local).append(".put(");
         sb.append(interfaceType).append(".appletInstanceAid, ");
         sb.append(appletInstanceAid.toSourceCode(context)).append(");\r\n");
      }
      
      GpPrivileges privileges = (GpPrivileges)_parameters.get("Application Privileges");
      if (privileges != null)
      {
         String privileges_local = "privileges" + context.getTaskNumber();
         // The name is registered with the context before the nested toSourceCode call, and the
         // same name is then used in the put statement below.
         context.setVariable(privileges_local);
         privileges.toSourceCode(context);
         sb.append(local).append(".put(");
         sb.append(interfaceType).append(".applicationPrivileges, ");
         sb.append(privileges_local).append(");\r\n");
      }
      
      IGpTokenParameter installToken = (IGpTokenParameter)_parameters.get("Install token");
      if (installToken != null)
      {
         String token_local = "installTokenParam" + context.getTaskNumber();
         context.setVariable(token_local);
         installToken.toSourceCode(context);
         sb.append(local).append(".put(");
         sb.append(interfaceType).append(".installToken, ");
         sb.append(token_local).append(");\r\n");
      }

      // The generated map uses the IAppletInstallParameters constants as keys instead of the
      // string keys held at run time.
      sb.append(context.getApplet()).append(".makeSelectable(");
      sb.append(local).append(");");

      context.addTaskCode(sb.toString());
   }
   
   public String toString(boolean inclResult)
   {
      // This task contributes no result text, so the result variant is empty.
      if (inclResult)
         return "";
      
      StringBuffer sb = new StringBuffer();
      sb.append("Make Selectable");
      
      Aid appletInstanceAid = (Aid)_parameters.get("Applet Instance AID");
      if (appletInstanceAid != null)
         sb.append(", Applet instance: ").append(appletInstanceAid.toString());
      
      return sb.toString();
   }
}

/*
 * Drives card content management for JC3 modules over a GlobalPlatform remote-administration HTTP
 * channel. Each public operation builds a nested BER-TLV command, sends it through the command
 * set's load or delete call, and passes the HTTP reply to checkResponse, which checks the status,
 * two headers and the reply body. Local state changes only after that check returns: either this
 * manager's content list and the module's owner, or the module's applet and servlet lists, reached
 * through reflected methods. Install calls require the module to have been loaded through this
 * same manager, and configure sets the protocol version that replies are asserted against.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.DataManager;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.net.http.HTTPClientSession;
import com.melnerio.offcard.trex.net.http.HTTPResponse;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV.Type;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * Manages JC3 modules, applet instances and servlet instances on the card
 * using GlobalPlatform remote administration over HTTP.
 */
public class JC3ApplicationManager extends DataManager<JC3CommandSet> implements Configurable
{
    /**
     * Resolved once when the class loads, these handles let the manager call owner, applet,
     * servlet and instance-creation methods on module and application objects; Reflector.invoke is
     * the only way this class changes that state.
     */
    private static final Method JC3_MODULE_GET_OWNER = Reflector.getAccessibleMethod(JC3Module.class, "getOwner");
    private static final Method JC3_MODULE_SET_OWNER = Reflector.getAccessibleMethod(JC3Module.class, "setOwner",
            new Class<?>[] { JC3ApplicationManager.class });
    private static final Method JC3_MODULE_REMOVE_APPLET = Reflector.getAccessibleMethod(JC3Module.class,
            "removeApplet", new Class<?>[] { JC3Applet.class });
    private static final Method JC3_APPLICATION_CREATE_INSTANCE = Reflector.getAccessibleMethod(JC3Application.class,
            "createInstance", new Class<?>[] { AID.class });
    private static final Method JC3_SERVLET_APPLICATION_CREATE_INSTANCE = Reflector.getAccessibleMethod(
            JC3ServletApplication.class, "createInstance", new Class<?>[] { String.class });
    private static final Method JC3_MODULE_REMOVE_SERVLET = Reflector.getAccessibleMethod(JC3Module.class,
            "removeServlet", new Class<?>[] { JC3Servlet.class });
    
    /**
     * Modules loaded through this manager, newest at index 0; the install methods refuse any
     * application whose module is absent, and deleteModule removes entries.
     */
    private ArrayList<JC3Module> content;
    /**
     * Protocol version read by configure, defaulting to 1; checkResponse asserts that the first
     * byte of a reply's tag 0x80 element equals it.
     */
    private int version;
    /**
     * Source of generated module names: getModuleName turns the current value into one character
     * and then increments it.
     */
    private int modulCounter = 0x41;
    
    @NotLogged
    public JC3ApplicationManager()
    {
        // Delegates with a null AID; the one-argument constructor only creates the empty content
        // list.
        this(null);
    }

    @NotLogged
    public JC3ApplicationManager(AID aid)
    {
        content = new ArrayList<JC3Module>();
    }

    /**
     * convenience method that calls {@link #loadJC3Module(Session, String, InstallParameters)}
     * without load parameters
     * @param session The current session object
     * @param contentName The name of this load file
     * @return the loaded module
     * @see #loadJC3Module(Session, String, InstallParameters)
     */
    public JC3Module loadJC3Module(Session<?,?,?> session, String contentName)
    {
    	return loadJC3Module(session, contentName, null);
    }

    public JC3Module loadJC3Module(Session<?,?,?> session, String contentName, InstallParameters loadParameters)
    {
        // The module gets a generated one-character name from getModuleName, so each load through
        // this overload uses a new name; contentName is passed to the factory separately.
        JC3Module module = JC3Module.createJC3Module(this, contentName, getModuleName());
        loadJC3Module(session, module, loadParameters);
        return module;
    }
    
    @LogFormat(postfix=" LOAD command sent")
    @SuppressFBWarnings(value="DM_DEFAULT_ENCODING",justification="platform default character encoding is OK")
    public int loadJC3Module(Session<?,?,?> session, JC3Module module, InstallParameters loadParameters)
    {
        JC3CommandSet commandSet = getCommandSet();
        
        // The command nests as A2 > A0 > {82 module name, A7 > {80 file type byte, 82 module
        // bytes}}; tag 0x82 appears at two depths with different meanings, so the parent and order
        // of each TLV matter.
        TLV content_iso_file_field = new TLV(0x82, module.toByteArray(), Type.BER_TLV);
        TLV content_type_tlv = new TLV(0x80, new byte[] {(byte) module.getJC3FileType().getValue()}, Type.BER_TLV);
        TLV load_file_image_tlv = new TLV(0xA7, content_type_tlv, Type.BER_TLV).add(content_iso_file_field);
        // getBytes() uses the platform default charset, which the warning suppression accepts;
        // deleteModule and the install commands send the same name bytes, so the encoding must
        // match across calls.
        TLV module_name_tlv = new TLV(0x82, module.getName().getBytes(), Type.BER_TLV);
        TLV load_file_info_tlv = new TLV(0xA0, module_name_tlv, Type.BER_TLV).add(load_file_image_tlv);
        TLV loadImageCommand = new TLV(0xA2, load_file_info_tlv, Type.BER_TLV);
        
		// If checkResponse throws, the owner is not set and the module is not added, so a failed
		// load leaves this manager unchanged.
		checkResponse(commandSet.load((HTTPClientSession)session, loadImageCommand));

        // set the owner of this module to this client
        Reflector.invoke(JC3_MODULE_SET_OWNER, module, this);
        // Inserted at the front so the newest module comes first; content.contains in the install
        // methods depends on this entry.
        content.add(0, module);
        
        // One LOAD command is sent per call, so the returned count is fixed at 1.
        return 1;
    }

    /**
     * deletes the given module on the runtime environment, together with all
     * applet and servlet instances of the module.
     *
     * @param session the session object
     * @param module The module to be removed
     * @throws IllegalStateException If module is not currently loaded in the runtime environment.
     * If module has not been loaded by this application manager.
     */
    @SuppressFBWarnings(value="DM_DEFAULT_ENCODING",justification="platform default character encoding is OK")
    public void deleteModule(Session<?,?,?> session, JC3Module module)
    {
    	// A null owner means the module is not loaded, and an owner other than this means another
    	// manager loaded it; both cases throw before any command is sent.
    	JC3ApplicationManager owner = (JC3ApplicationManager) Reflector.invoke(JC3_MODULE_GET_OWNER, module);
    	JC3CommandSet commandSet = getCommandSet();
    	
        if (owner == null)
        {
            throw new IllegalStateException("module " + module + " is not currently loaded");
        }

        if (owner != this)
        {
            throw new IllegalStateException("module " + module + " has not been loaded by this application manager");
        }
        
        //delete all instances if any
        if (module instanceof JC3ExtendedAppletApplicationModule)
        { 
            // Instances are deleted before the module itself; each deleteApplet or deleteServlet
            // call sends its own command and then removes the instance from the module, so the
            // loop walks an array taken before any removal.
            JC3Applet[] instances = module.getAppletInstances();
            for (JC3Applet applet : instances)
            {
            	deleteApplet(session, applet);
            }
        }

        if (module instanceof JC3WebApplicationModule)
        {
            JC3Servlet[] instances = module.getServletInstances();
            for (JC3Servlet servlet : instances)
            {
            	deleteServlet(session, servlet);
            }
        }

        // The delete command nests as A0 > A0 > A2 > A0 > 80 module name, using the same
        // default-charset name bytes that loadJC3Module sent.
        TLV file_aid_tlv = new TLV(0x80, module.getName().getBytes(), Type.BER_TLV);
        TLV file_tlv = new TLV(0xA0, file_aid_tlv, Type.BER_TLV);
        TLV delete_command = new TLV(0xA2, file_tlv, Type.BER_TLV);
        TLV delete_cad_command = new TLV(0xA0, delete_command, Type.BER_TLV);
        TLV delete_CAD_by_load_file = new TLV(0xA0, delete_cad_command, Type.BER_TLV);
        
		// Owner and content list change only after the card accepts the delete; a failure leaves
		// the module registered as loaded.
		checkResponse(commandSet.delete((HTTPClientSession)session, delete_CAD_by_load_file));
		
		// set the owner of this module to null
        Reflector.invoke(JC3_MODULE_SET_OWNER, module, (JC3ApplicationManager) null);
        content.remove(module);
    }
    
    /**
     * @see #installApplication(Session, JC3Application, AID, InstallParameters)
     */
    public JC3Applet installApplication(Session<?,?,?> session, JC3Application application)
    {
        // The application itself is passed as the instance AID, so the instance is created under
        // the application's own AID with no parameters and NO_PRIVILEGES.
        return installApplication(session, application, application, (InstallParameters) null, ApplicationPrivilege.NO_PRIVILEGES);
    }
    
    /**
     * @see #installApplication(Session, JC3Application, AID, InstallParameters)
     */
    public JC3Applet installApplication(Session<?,?,?> session, JC3Application application, 
            @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instance_aid)
    {
        return installApplication(session, application, instance_aid, (InstallParameters) null, ApplicationPrivilege.NO_PRIVILEGES);
    }

    /**
     * @see #installApplication(Session, JC3Application, AID, InstallParameters)
     */
    public JC3Applet installApplication(Session<?,?,?> session, JC3Application application, 
            @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instance_aid, InstallParameters installParameters)
    {
        return installApplication(session, application, instance_aid, installParameters, ApplicationPrivilege.NO_PRIVILEGES);
    }
    
    /**
     * @see #installApplication(Session, JC3Application, AID, InstallParameters)
     */
    public JC3Applet installApplication(Session<?,?,?> session, JC3Application application, 
            @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instance_aid,
            ApplicationPrivilege... privileges)
    {
        return installApplication(session, application, instance_aid, null, privileges);
    }

    /**
     * Creates an instance of the specified application and installs it on the card.
     *
     * @param session		the current client session
     * @param application	the JC3Application instance
     * @param instance_aid	the AID of the instance to be created
     * @param instanceParameters install parameters; not transmitted to the card
     * @param applicationPrivileges application privileges; not transmitted to the card
     * @return the newly created JC3Applet instance
     * @throws IllegalArgumentException if the module of <code>application</code> is not currently loaded by this manager
     */
    @SuppressFBWarnings(value="DM_DEFAULT_ENCODING",justification="platform default character encoding is OK")
    public JC3Applet installApplication(Session<?, ?, ?> session, JC3Application application,
            @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instance_aid,
            InstallParameters instanceParameters, ApplicationPrivilege... applicationPrivileges)
    {
        AID extradition_aid = null;
        JC3CommandSet commandSet = getCommandSet();
        JC3Module module = application.getJC3Module();

        // Membership uses content.contains, so the module must have been loaded by this manager
        // and not yet deleted.
        if (!content.contains(module))
        {
            throw new IllegalArgumentException("module " + module.toString() + " of application " + application.toString()
                    + " is not currently loaded by this content manager");
        }
        
        // The command nests as A2 > A1 > {82 application URI, A4 > A0 > {80 module name, 81
        // instance URI}}; both URIs come from getURI, so each AID becomes a //aid/RID/PIX path.
        TLV image_id_tlv = new TLV(0x82, getURI(application).getBytes(), Type.BER_TLV);
        TLV application_tlv = new TLV(0x80, application.getJC3Module().getName().getBytes(), Type.BER_TLV);
        TLV instance_aid_tlv = new TLV(0x81, getURI(instance_aid).getBytes(), Type.BER_TLV);
        TLV app_tlv = new TLV(0xA0, application_tlv, Type.BER_TLV).add(instance_aid_tlv);

        TLV instance_tlv = new TLV(0xA4, app_tlv, Type.BER_TLV);
        TLV load_app_tlv = new TLV(0xA1, image_id_tlv, Type.BER_TLV).add(instance_tlv);
        TLV install_for_load_command = new TLV(0xA2, load_app_tlv, Type.BER_TLV);

        // The local instance object is created through the application's createInstance, with the
        // same AID, only after the card accepts the command.
        checkResponse(commandSet.load((HTTPClientSession)session, install_for_load_command));

        return (JC3Applet) Reflector.invoke(JC3_APPLICATION_CREATE_INSTANCE, application, instance_aid);
    }

    /**
     * delete the specified applet instance
     *
     * @param session the current client session
     * @param instance the instance to be deleted
     * @throws NullPointerException if <code>instance</code> is <code>null</code>
     */
    @SuppressFBWarnings(value="DM_DEFAULT_ENCODING",justification="platform default character encoding is OK")
    public void deleteApplet(Session<?,?,?> session, JC3Applet instance)
    {
    	JC3CommandSet commandSet = getCommandSet();
        // The delete nests as 30 > A2 > 30 > 04 instance URI, a different layout from the module
        // and servlet deletes.
        TLV instance_aid = new TLV(0x04, getURI(instance).getBytes(), Type.BER_TLV);
        TLV delte_instance_parameters = new TLV(0x30, instance_aid, Type.BER_TLV);
        TLV delte_instance = new TLV(0xA2, delte_instance_parameters, Type.BER_TLV);
        TLV delete_application = new TLV(0x30, delte_instance, Type.BER_TLV);

        checkResponse(commandSet.delete((HTTPClientSession)session, delete_application));

        // The instance leaves its module's list only after the card accepts the delete; the
        // classic module's delete loop depends on this removal to finish.
        Reflector.invoke(JC3_MODULE_REMOVE_APPLET, instance.getJC3Module(), instance);
    }

    /**
     * delete the specified servlet instance
     *
     * @param session the current client session
     * @param instance the instance to be deleted
     * @throws NullPointerException if <code>instance</code> is <code>null</code>
     */
    @SuppressFBWarnings(value="DM_DEFAULT_ENCODING",justification="platform default character encoding is OK")
    public void deleteServlet(Session<?,?,?> session, JC3Servlet instance)
    {
    	JC3CommandSet commandSet = getCommandSet();
    	
        // The servlet delete nests as A0 > A0 > A2 > 81 servlet URI string, so it is keyed by URI
        // rather than by AID.
        TLV uri = new TLV(0x81, instance.getURI().toString().getBytes(), Type.BER_TLV);
        TLV web_aid = new TLV(0xA2, uri, Type.BER_TLV);
        TLV www = new TLV(0xA0, web_aid, Type.BER_TLV);
        TLV tmp0 = new TLV(0xA0, www, Type.BER_TLV);

        checkResponse(commandSet.delete((HTTPClientSession)session, tmp0));

        // Local removal happens only on an accepted reply; a classic applet module's removeServlet
        // throws IllegalStateException here.
        Reflector.invoke(JC3_MODULE_REMOVE_SERVLET, instance.getJC3Module(), instance);
    }

    /**
     * @see #installServletApplication(Session, JC3ServletApplication, String)
     */
    public JC3Servlet installServletApplication(Session<?,?,?> session, JC3ServletApplication application)
    {
        // Defaults the servlet URI to the application's own URI.
        return installServletApplication(session, application, application.getURI().toString());
    }

    @SuppressFBWarnings(value="DM_DEFAULT_ENCODING",justification="platform default character encoding is OK")
    public JC3Servlet installServletApplication(Session<?,?,?> session, JC3ServletApplication application, String uri)
    {
    	AID extradition_aid = null;
    	JC3CommandSet commandSet = getCommandSet();
        JC3Module module = application.getJC3Module();

        if (!content.contains(module))
        {
            throw new IllegalArgumentException("module " + module.toString() + " of application " + application.toString()
                    + " is not currently loaded by this content manager");
        }
        
        // Unlike installApplication, the image id here is the application name, not an AID URI;
        // the instance is identified by the uri argument under tag 0x81.
        TLV image_id_tlv = new TLV(0x82, application.getName().getBytes(), Type.BER_TLV);
        TLV application_tlv = new TLV(0x80, application.getJC3Module().getName().getBytes(), Type.BER_TLV);
        TLV uri_tlv = new TLV(0x81, uri.getBytes(), Type.BER_TLV);
        TLV instances_by_application_t = new TLV(0xA0, application_tlv, Type.BER_TLV).add(uri_tlv);

        TLV instance_tlv = new TLV(0xA4, instances_by_application_t, Type.BER_TLV);
        
        TLV load_command_tlv = new TLV(0xA1, image_id_tlv, Type.BER_TLV).add(instance_tlv);
        TLV install_for_load_command = new TLV(0xA2, load_command_tlv, Type.BER_TLV);

		checkResponse(commandSet.load((HTTPClientSession)session, install_for_load_command));

        // createInstance receives the same uri string that was sent to the card.
        return (JC3Servlet) Reflector.invoke(JC3_SERVLET_APPLICATION_CREATE_INSTANCE, application, uri);
    }

    @SneakyThrows
    private void checkResponse(HTTPResponse response)
    {
    	response.checkOK();
        response.checkHeader("Content-Type", "application/vnd.globalplatform.card-content-mgt-response;version=2.0");
        response.checkHeader("X-Admin-Protocol", "globalplatform-remote-admin/2.0");

        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        response.getEntity().writeTo(tmp);
        byte[] received = tmp.toByteArray();

        // The whole reply body is logged as hex before parsing, so it is recorded even when a
        // later check fails.
        LogUtil.logInfo("<-- " + StringUtil.toHexString(received, 2));

        TLV response_tlv = new TLV(received, Type.BER_TLV);
        try
        {
            // These checks are Java assertions and run only when assertions are enabled; without
            // them the body is parsed and logged, but its tag, version and status are not
            // enforced.
            assert response_tlv.getTag() == 0x62 : "GP Response tag != 0x62";

            // Array.getInt widens the first byte of the element's value to an int, so only that
            // byte is compared; for example, a value byte of 0x01 matches the default version 1.
            int status_code = Array.getInt(response_tlv.find(0x80).getValue(), 0);

            assert version == status_code : "version mismatch, " + version + " != " + status_code;

            // A nonzero first byte in tag 0x81 fails the assertion; a NullPointerException raised
            // while reading either element is caught below and ends the check without error.
            status_code = Array.getInt(response_tlv.find(0x81).getValue(), 0);
            assert status_code == 0 : "status code of response is " + status_code + "; 0 expected";

        }
        catch (NullPointerException e)
        {
            // optional response elements are missing
        }
    }
    
    /**
     * Builds "//aid/" + hex RID + "/" + hex PIX; the replace calls then strip any brackets and
     * commas the hex formatter emits, giving the URI form used in install and delete commands.
     */
    public String getURI(AID aid)
    {
    	StringBuffer uri = new StringBuffer("//aid/");
    	uri.append(StringUtil.toHexString(aid.getRID(),2)).append("/");
    	uri.append(StringUtil.toHexString(aid.getPIX(),2));
    	
    	return uri.toString().replace("[","").replace("]","").replace(",","");
    }
    
	/**
	 * Casts the counter to a character before incrementing, so the first call returns "A" (0x41)
	 * and the second "B"; the counter belongs to this manager and is never reset.
	 */
	public String getModuleName()
	{
		return String.valueOf((char)modulCounter++);
	}
	
	@NotLogged
	@Override
	public void configure(ConfigSection section, Configuration properties)
	{
        // Reads the version key from this section, defaulting to 1; checkResponse compares replies
        // against it.
        version = section.getValue("version", 1);
		
	}
}

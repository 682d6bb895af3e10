/*
 * Represents a classic-applet JC3 module backed by a JAR file. The constructor reads the file's
 * bytes, records the owning manager and parses APPLET-INF/applet.xml once into application
 * objects, each named by its class's simple name and keyed by its applet AID. Every install
 * overload checks that the module has an owner and that the application belongs to it, then
 * delegates to the owning JC3ApplicationManager, which sends the commands. The manager calls
 * removeApplet through reflection after a successful delete, and delete relies on that removal to
 * empty the instance list. Servlet operations throw IllegalStateException, since this module type
 * holds only applets.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JC3ClassicAppletApplicationModule extends JC3Module {
    /**
     * Live applet instances, newest first; getAppletInstances hands out array copies, so callers
     * cannot change this list through it.
     */
    private ArrayList<JC3Applet> appletInstances;
    /**
     * Cached parse of applet.xml; once the constructor sets it, getAppletClasses returns copies
     * instead of parsing again.
     */
    private JC3Application[] appletClasses;
    /**
     * DO NOT USE
     */
    @NotLogged
    protected JC3ClassicAppletApplicationModule(JC3ApplicationManager applicationManager, File file, String contentName) throws IOException
    {
        // The owner is set from the start, so install calls work on a freshly constructed module;
        // deleteModule in the manager later sets it to null.
        this.owner = applicationManager;
        this.name = contentName;
        this.jarFile = new JarFile(file);
        // appletClasses is still null at this point, so getAppletClasses parses the descriptor; a
        // missing or malformed descriptor makes construction fail with IllegalStateException.
        this.appletClasses = getAppletClasses();
        this.appletInstances = new ArrayList<JC3Applet>();
        this.jc3FileType = JC3CommandSet.JC3FileType.CLASSIC_APP;
        
        // Sized to the file length so the whole archive is held as the module's content, filled by
        // the read call below.
        this.content = new byte[(int) file.length() + 0];
        
        InputStream jar = null;
        
        try
        {
            jar = new FileInputStream(file);
            jar.read(content);
        }
        finally
        {
            // Close failures are ignored so they cannot replace an exception from the read.
            try
            {
                if (jar != null)
                    jar.close();
            }
            catch (IOException e)
            {
                // ignored on close
            }
        }
    }
    
    public JC3Application[] getAppletClasses()
    {
        if(appletClasses != null)
        {
            // Returns a copy so callers cannot alter the cached array.
            return Arrays.copyOf(appletClasses,appletClasses.length);
        }
        
        ArrayList<JC3Application> tmp_applet_class_list = new ArrayList<JC3Application>();
        JarEntry entry = (JarEntry) jarFile.getEntry("APPLET-INF/applet.xml");

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        Document doc = null;

        try
        {
            // do not resolve external entities of the descriptor
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(jarFile.getInputStream(entry));
            // optional, but recommended
            doc.getDocumentElement().normalize();

            // Each applet element yields one application; its first applet-class and applet-AID
            // children supply the class name and the AID.
            NodeList packageName = doc.getElementsByTagName("applet");

            for (int temp = 0; temp < packageName.getLength(); temp++)
            {
                Node nNode = packageName.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element e = (Element) nNode;

                    // Get applet-class element
                    Node applet_class_node = e.getElementsByTagName("applet-class").item(0);
                    String applet_class_str = ((Element) applet_class_node).getChildNodes().item(0).getNodeValue();
                    // Keeps only the text after the last dot, so "com.ex.Wallet" becomes "Wallet";
                    // a class name without a dot makes substring(-1) throw, which surfaces as
                    // IllegalStateException.
                    applet_class_str = applet_class_str.substring(applet_class_str.lastIndexOf(".")).replace(".", "");

                    Node applet_aid_node = e.getElementsByTagName("applet-AID").item(0);
                    String aid_str = ((Element) applet_aid_node).getChildNodes().item(0).getNodeValue();

                    AID aid = getAID(aid_str);
                    
                    
                    JC3Application applet = JC3Application.createApplication(this, aid, applet_class_str);
                    tmp_applet_class_list.add(applet);
                }
            }

        }
        catch (Exception e)
        {
            // Any parsing or lookup failure, including a missing descriptor entry or child
            // element, is wrapped in IllegalStateException.
            throw new IllegalStateException("Unable to parse jar file ", e);
        }
        return tmp_applet_class_list.toArray(new JC3Application[] {});
    }
    
    @Override
    @NotLogged
    public JC3Applet[] getAppletInstances()
    {
        return appletInstances.toArray(new JC3Applet[appletInstances.size()]);
    }
    
    /**
     * see {@link #install(Session, JC3Application, AID, InstallParameters, ApplicationPrivilege...)}
     */
    @Override
    public JC3Applet install(Session<?,?,?> session, JC3Application applet)
    {
        // Every install overload makes the same two checks, owner present and application
        // belonging to this module, before delegating; the owner additionally requires the module
        // to be in its content list.
        if (owner == null)
        {
            throw new IllegalStateException("module is not currently loaded");
        }
        
        if (applet.getJC3Module() != this)
        {
            throw new IllegalArgumentException("application " + applet.toString() + " is not a member of package " + this.toString());
        }
        return owner.installApplication(session, applet);
    }

    @Override
    public JC3Applet install(Session<?,?,?> session, JC3Application application, @LogFormat(prefix="instance_aid=",format=Form.HEX_2_DIGIT) AID instance_aid)
    {
        if (owner == null)
        {
            throw new IllegalStateException("module is not currently loaded");
        }
        
        if (application.getJC3Module() != this)
        {
            throw new IllegalArgumentException("application " + application.toString() + " is not a member of module " + this.toString());
        }
        return owner.installApplication(session, application, instance_aid);
    }
    
    @Override
    public JC3Applet install(Session<?,?,?> session, JC3Application application, 
            @LogFormat(prefix="instance_aid=",format=Form.HEX_2_DIGIT) AID instance_aid,
            InstallParameters installParameters)
    {
        if (owner == null)
        {
            throw new IllegalStateException("module is not currently loaded");
        }
        
        if (application.getJC3Module() != this)
        {
            throw new IllegalArgumentException("application " + application.toString() + " is not a member of module " + this.toString());
        }
        return owner.installApplication(session, application, instance_aid, installParameters);
    }

    /**
     * Takes an APDUSession but delegates to the same Session-based installApplication as the
     * overload above.
     */
    public JC3Applet install(APDUSession session, JC3Application application, 
            @LogFormat(prefix="instance_aid=",format = Form.HEX_2_DIGIT) AID instance_aid,
            InstallParameters installParameters)
	{
	    if (owner == null)
	    {
	        throw new IllegalStateException("module is not currently loaded");
	    }
	    
	    if (application.getJC3Module() != this)
	    {
	        throw new IllegalArgumentException("application " + application.toString() + " is not a member of module " + this.toString());
	    }
		return owner.installApplication(session, application, instance_aid,
				installParameters);
	}

    @Override
    public JC3Applet install(Session<?,?,?> session, JC3Application application,
            @LogFormat(prefix="instance_aid=",format = Form.HEX_2_DIGIT) AID instance_aid,
            ApplicationPrivilege... privileges)
    {
        if (owner == null)
        {
            throw new IllegalStateException("module is not currently loaded");
        }
        
        if (application.getJC3Module() != this)
        {
            throw new IllegalArgumentException("application " + application.toString() + " is not a member of module " + this.toString());
        }
        return owner.installApplication(session, application, instance_aid, privileges);
    }

    @Override
    public JC3Applet install(Session<?,?,?> session, JC3Application application,
            @LogFormat(prefix="instance_aid=",format = Form.HEX_2_DIGIT) AID instance_aid,
            InstallParameters installParameters , ApplicationPrivilege... privileges)
    {
        if (owner == null)
        {
            throw new IllegalStateException("module is not currently loaded");
        }
        
        if (application.getJC3Module() != this)
        {
            throw new IllegalArgumentException("application " + application.toString() + " is not a member of module " + this.toString());
        }
        return owner.installApplication(session, application, instance_aid, installParameters,privileges);
    }

    /**
     * DO NOT USE
     */
    @Override
    void addApplet(JC3Applet applet)
    {
        if (applet.getJC3Module() != this)
        {
            throw new IllegalArgumentException("applet instance " + applet.toString() + " is not a member of module " + this.toString());
        }
        // Rejects instances of other modules, then inserts at the front so the newest instance
        // comes first.
        this.appletInstances.add(0, applet);
    }
    
    /**
     * DO NOT USE
     */
    @Override
    void removeApplet(JC3Applet applet)
    {
        // Removal uses equals; an instance not in the list is ignored.
        this.appletInstances.remove(applet);
    }
    
    /**
     * Returns the applet class whose name matches the argument, or null if none matches.
     */
    @NotLogged
    public JC3Application getAppletClass(String name)
    {
        // Scans a fresh copy of the applet classes and keeps the last match, so with duplicate
        // names the later descriptor entry wins; a null name throws NullPointerException.
        JC3Application applet_class = null;
        for (JC3Application app : this.getAppletClasses())
        {
            if (name.equals(app.getName()))
            {
                applet_class = app;
            }
        }
        return applet_class;
    }
    
    public static AID getAID(String s)
    {
        // Strips slashes and "aid", so "//aid/0102/03" becomes "010203", then emits " 0x01 0x02
        // 0x03" for the AID constructor; an odd number of remaining characters makes the last
        // substring throw.
        s = s.replace("/", "").replace("aid", "");
        StringBuffer aid = new StringBuffer();
        for (int i = 0; i < s.length(); i += 2)
        {
            aid.append(" 0x").append(s.substring(i, i + 2));
        }
        
        return new AID(aid.toString());
    }
    
    /**
     * deletes all applet instances of this module and then the module itself
     * 
     * @param session the current client session
     */
    @Override
    public void delete(Session<?,?,?> session)
    {
        // delete all applet instances 
        while(appletInstances.size() > 0)
            appletInstances.get(0).delete(session);
        // The loop above ends only because each deletion removes entry 0 through removeApplet;
        // super.delete then handles the module itself.
        super.delete(session);
    }
    
    @Override
    void addServlet(JC3Servlet servlet)
    {
        // Servlet methods all throw, since this module keeps no servlet list; deleteModule in the
        // manager asks only web application modules for servlet instances.
        throw new IllegalStateException("not applicable in an classic applet application module");
    }
    @Override
    void removeServlet(JC3Servlet servlet)
    {
        throw new IllegalStateException("not applicable in an classic applet application module");
    }

    @Override
    JC3Servlet install(Session<?,?,?> session, JC3ServletApplication application)
    {
        throw new IllegalStateException("not applicable in a classic applet application module");
    }

    @Override
    JC3Servlet install(Session<?,?,?> session, JC3ServletApplication application, String uri)
    {
        throw new IllegalStateException("not applicable in a classic applet application module");
    }

    @Override
    public JC3Servlet[] getServletInstances()
    {
        throw new IllegalStateException("not applicable in a classic applet application module");
    }
}

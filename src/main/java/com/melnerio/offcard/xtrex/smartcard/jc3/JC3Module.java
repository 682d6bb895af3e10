/*
 * Base of the three module kinds: createJC3Module reads the jar manifest to pick the concrete
 * class, and each subclass constructor fills the shared protected fields. The owning manager links
 * the module to the card. While it is set the module counts as loaded, and delete and the servlet
 * installs go through it. Subclasses keep their own lists of installed applets or servlets,
 * maintained through the package-private add and remove methods.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A JC3 application module (a jar file) that a {@link JC3ApplicationManager} loads onto the card.
 * The manifest attribute Application-Type selects the kind of module: "web", "extended-applet"
 * or "classic-applet" (the default).
 */
public abstract class JC3Module
{
    /**
     * Null means the module is not loaded; delete and the web module's installs check this before
     * calling the manager.
     */
    protected JC3ApplicationManager owner;
    protected String name;
    protected JarFile jarFile;
    protected JC3CommandSet.JC3FileType jc3FileType;
    /**
     * The raw jar bytes sent with LOAD; toByteArray hands out a clone so callers cannot change
     * what is sent.
     */
    protected byte[] content;

    /**
     * Creates the module of the given jar file.
     *
     * @param applicationManager the manager that loads the module
     * @param content the path of the jar file
     * @param moduleName the name the module is loaded under
     * @throws IllegalArgumentException if the jar file cannot be read
     */
    static JC3Module createJC3Module(JC3ApplicationManager applicationManager, String content, String moduleName)
    {
        File file = new File(content);
        try
        {
            String type;
            // The jar is opened here only to read the manifest and is closed again; each module
            // constructor gets the File, not this handle.
            try (JarFile jar = new JarFile(file))
            {
                Manifest manifest = jar.getManifest();
                // A jar without a manifest, or without the attribute, gives null, which falls
                // through to the classic module.
                type = manifest != null ? manifest.getMainAttributes().getValue("Application-Type") : null;
            }
            if ("web".equals(type))
            {
                return new JC3WebApplicationModule(applicationManager, file, moduleName);
            }
            if ("extended-applet".equals(type))
            {
                return new JC3ExtendedAppletApplicationModule(applicationManager, file, moduleName);
            }
            // The comparisons are exact and case-sensitive, so any other value, for example "Web",
            // also yields a classic applet module.
            return new JC3ClassicAppletApplicationModule(applicationManager, file, moduleName);
        }
        catch (IOException e)
        {
            // Wraps I/O failures from the manifest read and from the subclass constructors; other
            // exceptions, such as the web module's IllegalStateException for a missing context
            // path, pass through unchanged.
            throw new IllegalArgumentException("cannot read JC3 module " + content, e);
        }
    }

    @NotLogged
    public String getName()
    {
        return name;
    }

    @NotLogged
    public JC3ApplicationManager getOwner()
    {
        return owner;
    }

    void setOwner(JC3ApplicationManager owner)
    {
        this.owner = owner;
    }

    @NotLogged
    public JC3CommandSet.JC3FileType getJC3FileType()
    {
        return jc3FileType;
    }

    /**
     * Returns the jar file as sent with the LOAD request.
     */
    @NotLogged
    public byte[] toByteArray()
    {
        return content.clone();
    }

    @Override
    public String toString()
    {
        // Shows the loaded name together with the jar's path.
        return name + " (" + jarFile.getName() + ')';
    }

    public abstract JC3Applet[] getAppletInstances();

    public abstract JC3Servlet[] getServletInstances();

    public abstract JC3Applet install(Session<?,?,?> session, JC3Application application);

    public abstract JC3Applet install(Session<?,?,?> session, JC3Application application,
            @LogFormat(prefix="instance_aid=",format=Form.HEX_2_DIGIT) AID instance_aid);

    public abstract JC3Applet install(Session<?,?,?> session, JC3Application application,
            @LogFormat(prefix="instance_aid=",format=Form.HEX_2_DIGIT) AID instance_aid, InstallParameters installParameters);

    public abstract JC3Applet install(Session<?,?,?> session, JC3Application application,
            @LogFormat(prefix="instance_aid=",format=Form.HEX_2_DIGIT) AID instance_aid, ApplicationPrivilege... privileges);

    public abstract JC3Applet install(Session<?,?,?> session, JC3Application application,
            @LogFormat(prefix="instance_aid=",format=Form.HEX_2_DIGIT) AID instance_aid, InstallParameters installParameters,
            ApplicationPrivilege... privileges);

    /**
     * The servlet install and the add and remove methods are package-private, so only code in this
     * package can change a module's instance lists.
     */
    abstract JC3Servlet install(Session<?,?,?> session, JC3ServletApplication application);

    abstract JC3Servlet install(Session<?,?,?> session, JC3ServletApplication application, String uri);

    abstract void addApplet(JC3Applet applet);

    abstract void removeApplet(JC3Applet applet);

    abstract void addServlet(JC3Servlet servlet);

    abstract void removeServlet(JC3Servlet servlet);

    /**
     * Deletes this module on the card.
     *
     * @throws IllegalStateException if the module is not currently loaded
     */
    public void delete(Session<?,?,?> session)
    {
        if (owner == null)
        {
            throw new IllegalStateException("module is not currently loaded");
        }
        // The manager performs the card deletion for this module.
        owner.deleteModule(session, this);
    }
}

/*
 * Holds the single servlet application named by the jar manifest and the servlets installed from
 * it. Construction reads the whole jar into memory, keeps the JarFile open and fails if the
 * context path is missing. Servlet installs check that the module is loaded and owns the
 * application, then hand over to the owning manager. Servlets are registered newest first, and
 * every applet operation throws, since a web module has none.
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
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.jar.JarFile;

/**
 * Module built from a web application jar. Its servlet application is named by the manifest
 * attribute Web-Context-Path; every applet operation throws IllegalStateException.
 */
public class JC3WebApplicationModule extends JC3Module {
    /**
     * Newest first, because addServlet inserts at index 0.
     */
    private ArrayList<JC3Servlet> servletInstances;
    private JC3ServletApplication servletApplication;

    @NotLogged
    protected JC3WebApplicationModule(JC3ApplicationManager applicationManager, File file, String contentName) throws IOException
    {
        // Unlike a module built elsewhere, this one has its owner set at construction, so its
        // installs pass the loaded check at once.
        this.owner = applicationManager;
        this.name = contentName;
        // Kept open for the lifetime of the module; toString reads its name.
        this.jarFile = new JarFile(file);
        this.jc3FileType = JC3CommandSet.JC3FileType.WEB_APP;
        this.servletInstances = new ArrayList<JC3Servlet>();
        // The full jar is held in memory and later returned by toByteArray for LOAD.
        this.content = Files.readAllBytes(file.toPath());
        String contextPath = jarFile.getManifest().getMainAttributes().getValue("Web-Context-Path");
        if (contextPath == null)
        {
            // Not an IOException, so createJC3Module lets it through unwrapped.
            throw new IllegalStateException("web application module " + file + " has no Web-Context-Path");
        }
        // The name is the context path with every '/' removed while the URI keeps it, for example
        // "/wallet" gives name "wallet" and URI "/wallet", and "/a/b" gives name "ab".
        this.servletApplication = new JC3ServletApplication(this, contextPath.replace("/", ""), URI.create(contextPath));
    }

    @NotLogged
    public JC3ServletApplication getServletApplication()
    {
        return servletApplication;
    }

    @Override
    @NotLogged
    public JC3Servlet[] getServletInstances()
    {
        // Returns a copy, so callers can delete instances while iterating over it.
        return servletInstances.toArray(new JC3Servlet[servletInstances.size()]);
    }

    @Override
    JC3Servlet install(Session<?,?,?> session, JC3ServletApplication application)
    {
        // With no URI given, the servlet is installed under the context path itself.
        return install(session, application, application.getURI().toString());
    }

    @Override
    JC3Servlet install(Session<?,?,?> session, JC3ServletApplication application, String uri)
    {
        if (owner == null)
        {
            throw new IllegalStateException("module is not currently loaded");
        }
        // An identity check: an application from another module is rejected, even one with the
        // same name and URI.
        if (application.getJC3Module() != this)
        {
            throw new IllegalArgumentException("application " + application.toString() + " is not a member of module " + this.toString());
        }
        // The manager performs the install on the card and returns the resulting servlet.
        return owner.installServletApplication(session, application, uri);
    }

    @Override
    void addServlet(JC3Servlet servlet)
    {
        if (servlet.getJC3Module() != this)
        {
            throw new IllegalArgumentException("servlet instance " + servlet.toString() + " is not a member of module " + this.toString());
        }
        // Inserting at the front keeps the list, and so getServletInstances, in newest-first
        // order.
        this.servletInstances.add(0, servlet);
    }

    @Override
    void removeServlet(JC3Servlet servlet)
    {
        // JC3Servlet does not override equals, so this removes by identity, and removing a servlet
        // that is not listed changes nothing.
        this.servletInstances.remove(servlet);
    }

    /**
     * A web module holds no applets, so every applet operation throws.
     */
    @Override
    public JC3Applet[] getAppletInstances()
    {
        throw new IllegalStateException("not applicable in a web application module");
    }

    @Override
    public JC3Applet install(Session<?,?,?> session, JC3Application application)
    {
        throw new IllegalStateException("not applicable in a web application module");
    }

    @Override
    public JC3Applet install(Session<?,?,?> session, JC3Application application,
            @LogFormat(prefix="instance_aid=",format=Form.HEX_2_DIGIT) AID instance_aid)
    {
        throw new IllegalStateException("not applicable in a web application module");
    }

    @Override
    public JC3Applet install(Session<?,?,?> session, JC3Application application,
            @LogFormat(prefix="instance_aid=",format=Form.HEX_2_DIGIT) AID instance_aid, InstallParameters installParameters)
    {
        throw new IllegalStateException("not applicable in a web application module");
    }

    @Override
    public JC3Applet install(Session<?,?,?> session, JC3Application application,
            @LogFormat(prefix="instance_aid=",format=Form.HEX_2_DIGIT) AID instance_aid, ApplicationPrivilege... privileges)
    {
        throw new IllegalStateException("not applicable in a web application module");
    }

    @Override
    public JC3Applet install(Session<?,?,?> session, JC3Application application,
            @LogFormat(prefix="instance_aid=",format=Form.HEX_2_DIGIT) AID instance_aid, InstallParameters installParameters,
            ApplicationPrivilege... privileges)
    {
        throw new IllegalStateException("not applicable in a web application module");
    }

    @Override
    void addApplet(JC3Applet applet)
    {
        throw new IllegalStateException("not applicable in a web application module");
    }

    @Override
    void removeApplet(JC3Applet applet)
    {
        throw new IllegalStateException("not applicable in a web application module");
    }
}

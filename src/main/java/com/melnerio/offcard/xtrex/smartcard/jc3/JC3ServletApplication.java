/*
 * Describes the one servlet application of a web module. createInstance turns it into a JC3Servlet
 * under a given URI and registers that servlet with the owning module, so a servlet's module is
 * always this application's owner.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.net.URI;

/**
 * Web application of a {@link JC3WebApplicationModule}, identified by its context path; installing
 * it creates a {@link JC3Servlet} instance.
 */
public class JC3ServletApplication
{
    private final JC3Module owner;
    private final String name;
    private final URI uri;

    JC3ServletApplication(JC3Module owner, String name, URI uri)
    {
        this.owner = owner;
        this.name = name;
        this.uri = uri;
    }

    @NotLogged
    public JC3Module getJC3Module()
    {
        return owner;
    }

    @NotLogged
    public String getName()
    {
        return name;
    }

    @NotLogged
    public URI getURI()
    {
        return uri;
    }

    @Override
    public String toString()
    {
        return name + ' ' + uri;
    }

    /**
     * Creates the servlet instance installed under the given URI and registers it with the module.
     */
    JC3Servlet createInstance(String uri)
    {
        // URI.create throws IllegalArgumentException for a malformed URI; this happens before
        // registration, so a bad URI adds nothing to the module.
        JC3Servlet servlet = new JC3Servlet(this, URI.create(uri));
        // Passes the module's membership check, because the servlet reports this application's
        // owner as its module.
        owner.addServlet(servlet);
        return servlet;
    }
}

/*
 * Records one installed servlet: the application it was created from and the URI it was installed
 * under. Its module is always looked up through the application, and
 * JC3WebApplicationModule.addServlet checks membership against that module.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.net.URI;

/**
 * Installed servlet instance of a {@link JC3ServletApplication}, identified by its URI.
 */
public class JC3Servlet
{
    private final JC3ServletApplication application;
    private final URI uri;

    JC3Servlet(JC3ServletApplication application, URI uri)
    {
        this.application = application;
        this.uri = uri;
    }

    @NotLogged
    public JC3Module getJC3Module()
    {
        return application.getJC3Module();
    }

    @NotLogged
    public URI getURI()
    {
        return uri;
    }

    @Override
    public String toString()
    {
        return application.getName() + ' ' + uri;
    }
}

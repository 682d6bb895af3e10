/*
 * Reuses the classic applet module's handling of the jar and changes only the file type reported
 * for LOAD, so apart from that code an extended applet is treated exactly like a classic one.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.io.File;
import java.io.IOException;

/**
 * Module built from an extended applet jar: applet classes come from APPLET-INF/applet.xml as in a
 * classic applet module, the module is loaded with its own file type.
 */
public class JC3ExtendedAppletApplicationModule extends JC3ClassicAppletApplicationModule {

    @NotLogged
    protected JC3ExtendedAppletApplicationModule(JC3ApplicationManager applicationManager, File file, String contentName) throws IOException
    {
        super(applicationManager, file, contentName);
        // Assigned after super returns, so it replaces whatever file type the superclass
        // constructor left.
        this.jc3FileType = JC3CommandSet.JC3FileType.EXTENDED_APP;
    }
}

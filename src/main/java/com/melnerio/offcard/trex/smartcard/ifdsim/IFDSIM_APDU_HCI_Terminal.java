/*
 * Presents one terminal with a contacted APDU interface and a contactless HCI interface, both
 * built on a single multi-interface IFD simulation terminal. The constructor splits the subtype
 * into three parts. It gets the shared terminal from the Factory and derives both single-interface
 * terminals from it. Configuration goes only to the shared terminal. The wrapper counts as closed
 * once it or any of the three inner terminals is closed. isClosed then closes the rest and nulls
 * all three fields, which is why each accessor checks isClosed first.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.APDU_HCI_Terminal;

/**
 * IFD simulation APDU/HCI terminal.
 * 
 */
public class IFDSIM_APDU_HCI_Terminal
    extends APDU_HCI_Terminal<IFDSIMTerminalSession, ByteCommand, ByteResponse, ByteResponse>
    implements Configurable
{
//*****************************************************************************
//                                    FIELDS
//*****************************************************************************

    /** underlying IFDSIM Terminal */
    private IFDSIMMultiInterfaceTerminal ifdsimTerminal;
    /** APDU Terminal subtype */
    private IFDSIMAPDUTerminal<?> contactedTerminal;
    /** HCI Terminal subtype */
    private IFDSIMHCITerminal contactlessTerminal;

//*****************************************************************************
//                                CONSTRUCTORS
//*****************************************************************************

    /**
     * Creates and initializes a new instance.
     * 
     * @param subtype the subtype string in the form <APDU-terminal>/<HCI-terminal>/<terminal-type>
     * @throws IllegalArgumentException when the subtype argument is not of the form
     *                                  <APDU-terminal>/<HCI-terminal>/<terminal-type>
     */
    public IFDSIM_APDU_HCI_Terminal(@LogFormat(prefix = "subtype=") String subtype)
    {
        super(subtype);
        String className = ClassUtil.getSimpleClassName(getClass());
        // The limit of 3 keeps further slashes in the terminal type, e.g. "a/b/c/d" gives "a", "b"
        // and "c/d". A subtype with fewer than two slashes yields fewer parts and is rejected
        // below.
        String[] parts = subtype.split("/", 3);
        if (parts.length != 3)
        {
            throw new IllegalArgumentException(className +
                    ": subtype \"" + subtype + "\" is not of form \"<APDU-terminal>/<HCI-terminal>/<terminal-type>\"");
        }
        
        // The Factory key is this class's simple name, a '|' and the whole subtype. The shared
        // terminal must exist before the next two lines, which build on it.
        ifdsimTerminal = Factory.getInstance(IFDSIMMultiInterfaceTerminal.class, className + '|' + subtype);
        // Parts 0 and 1 select the contacted and contactless terminals, and both receive the same
        // terminal type from part 2.
        contactedTerminal = createSingleInterfaceTerminal(ifdsimTerminal, IFDSIMAPDUTerminal.class, parts[0], parts[2]);
        contactlessTerminal = createSingleInterfaceTerminal(ifdsimTerminal, IFDSIMHCITerminal.class, parts[1], parts[2]);
    }

//*****************************************************************************
//                                 CONFIGUARABLE
//*****************************************************************************

    @Override
    @NotLogged
    public void configure(ConfigSection config, Configuration globalConfig)
    {
        // The two single-interface terminals receive no configuration here.
        ifdsimTerminal.configure(config, globalConfig);
    }

//*****************************************************************************
//                                 CLOSEABLE
//*****************************************************************************

    @Override
    public synchronized void close()
    {
        // Closing an already closed wrapper does nothing, and isClosed may itself have done the
        // whole teardown.
        if (!isClosed())
        {
            try
            {
                // If one of these closes throws, the later ones are skipped, but the finally block
                // still closes the base and clears the fields before the exception propagates.
                ifdsimTerminal.close();
                contactedTerminal.close();
                contactlessTerminal.close();
            }
            finally
            {
                try
                {
                    // A failure of the base close is swallowed, so the fields are still cleared
                    // and an inner close exception is the one reported.
                    super.close();
                }
                catch (Exception e)
                {
                    // ignore && swallow exception
                }
                ifdsimTerminal = null;
                contactedTerminal = null;
                contactlessTerminal = null;
            }
        }
    }

    /**
     * On first seeing any part closed, isClosed finishes the teardown, so the wrapper is not left
     * half open.
     */
    @Override
    @NotLogged
    public synchronized boolean isClosed()
    {
        // The short-circuit on super.isClosed() matters: after teardown the fields are null, and
        // only the base check stops them from being dereferenced.
        boolean closed = super.isClosed() || ifdsimTerminal.isClosed() ||
                            contactedTerminal.isClosed() || contactlessTerminal.isClosed();
        if (closed)
        {
            // The teardown runs only while the base is still open, so it happens once. Each inner
            // terminal is closed only if it is still open.
            if (!super.isClosed())
            {
                try
                {
                    if (!ifdsimTerminal.isClosed())
                    {
                        ifdsimTerminal.close();
                    }
                    if (!contactedTerminal.isClosed())
                    {
                        contactedTerminal.close();
                    }
                    if (!contactlessTerminal.isClosed())
                    {
                        contactlessTerminal.close();
                    }
                }
                finally
                {
                    try
                    {
                        super.close();
                    }
                    catch (Exception e)
                    {
                        // ignore && swallow exception
                    }
                    ifdsimTerminal = null;
                    contactedTerminal = null;
                    contactlessTerminal = null;
                }
            }
        }
        return closed;
    }

//*****************************************************************************
//                                   TERMINAL
//*****************************************************************************

    @Override
    @NotLogged
    public synchronized String getTerminalVersion()
    {
        // check if terminal is already closed
        if (isClosed())
        {
            throw new IllegalStateException(toString() + " is closed");
        }
        
        try
        {
            // When both interfaces report the same non-null version, that version is returned.
            // Otherwise the shared terminal's version is used, e.g. "1.0" and "2.0" fall back to
            // it.
            String v1 = contactedTerminal.getTerminalVersion();
            String v2 = contactlessTerminal.getTerminalVersion();
            return (v1 != null && v1.equals(v2) ? v1 : ifdsimTerminal.getTerminalVersion());
        }
        catch (Exception e)
        {
            // Any failure while reading versions yields an empty string. Only the closed case
            // above raises an exception.
            return "";
        }
    }

//*****************************************************************************
//                                TERMINAL SESSION
//*****************************************************************************

    @Override
    public synchronized IFDSIMTerminalSession createTerminalSession(TestContext ctx)
    {
        // Overridden so the call holds this terminal's lock, the same one close and isClosed use.
        return super.createTerminalSession(ctx);
    }

//*****************************************************************************
//                                   HCI TERMINAL
//*****************************************************************************

    @Override
    @NotLogged
    public synchronized IFDSIMAPDUTerminal<?> getContactedInterface()
    {
        // check if terminal is already closed
        if (isClosed())
        {
            throw new IllegalStateException(toString() + " is closed");
        }
        
        // The live inner terminal is returned. If a caller closes it, the next isClosed tears down
        // the whole wrapper.
        return contactedTerminal;
    }

    @Override
    @NotLogged
    public synchronized IFDSIMHCITerminal getContactlessInterface()
    {
        // check if terminal is already closed
        if (isClosed())
        {
            throw new IllegalStateException(toString() + " is closed");
        }
        
        return contactlessTerminal;
    }

}

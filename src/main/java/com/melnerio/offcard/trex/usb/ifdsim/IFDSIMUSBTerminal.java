package com.melnerio.offcard.trex.usb.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.Ifdsim;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.usb.USBRequest;
import com.melnerio.offcard.trex.usb.USBResponse;
import com.melnerio.offcard.trex.usb.USBSession;
import com.melnerio.offcard.trex.usb.USBTerminal;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A IFDSIM USB terminal implementation.
 */
public class IFDSIMUSBTerminal
        extends USBTerminal< USBSession, USBRequest, USBResponse, DeviceDescriptor>
        implements Configurable {

    /** Config keys. */
    private static final String KEY_StartIFDSIM = "StartIFDSIM";
    private static final String KEY_StartIFDSIMArgs = "StartIFDSIMArgs";

    /** Mode describing when to start IFDSIM process. */
    @SuppressFBWarnings(value = { "IS2_INCONSISTENT_SYNC" },
            justification = "value is written once before it is ever read")
    private StartMode startIFDSIM;

    /** Command-line arguments to be passed to IFDSIM process. */
    @SuppressFBWarnings(value = { "IS2_INCONSISTENT_SYNC" },
            justification = "value is written once before it is ever read")
    private String startIFDSIMArgs;

    /** pid of IFDSIM process. */
    private long processID;

    /** Current card in terminal. */
    @SuppressFBWarnings(value = { "IS2_INCONSISTENT_SYNC" },
            justification = "multi-threaded terminal usage without proper synchronization makes no sense")
    private Card card;

    /**
     * Creates a new terminal with a driver.
     * 
     * @param name
     *            the terminal name
     */
    public IFDSIMUSBTerminal(String name) {
        super(name);
    }

    /**
     * Returns the IFDSIM card.
     *
     * @return the IFDSIM card
     */
    synchronized Card getCard() {
        return card;
    }

    @Override
    public void configure(ConfigSection configSection,
            Configuration configuration) {
        // Without configuration the process is never started and no arguments are passed.
        startIFDSIM = configSection.getValue(KEY_StartIFDSIM, StartMode.NEVER);
        startIFDSIMArgs = configSection.getValue(KEY_StartIFDSIMArgs, (String) null);
    }

    @Override
    @NotLogged
    public String getTerminalVersion() {
        return card != null ? card.terminal.toString() : "";
    }

    @Override
    public USBSession createSession(TestContext context, int sendEndpoint,
            int receiveEndpoint) {
        return context.createSession(IFDSIMUSBSession.class, this, sendEndpoint,
                receiveEndpoint);
    }

    /**
     * Connect to terminal. Throw an exception in case of failure.
     * 
     * @return connected card.
     */
    synchronized Card connect() {
        // Only one card at a time; disconnect() must run before connecting again.
        if (card != null) {
            throw new IllegalStateException("cannot connect, already connected to terminal");
        }

        try {
            // If configure was never called, startIFDSIM is null and the switch throws
            // NullPointerException, which is wrapped below like any other failure.
            switch (startIFDSIM) {
                case NEVER:
                    processID = Ifdsim.connect(0);
                    break;
                case ONCE:
                    // The process is started only while processID is 0; disconnect() leaves it
                    // running, and the shutdown hook stops it when the JVM exits.
                    if (processID == 0) {
                        processID = Ifdsim.startProcessAndConnect(startIFDSIMArgs);
                        // add hook to kill process on JVM shutdown
                        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the processID field when the hook runs, not when it was
                                // registered.
                                Ifdsim.stopProcess(processID);
                            }
                        }));
                    } else {
                        Ifdsim.connect(0);
                    }
                    break;
                case ON_CONNECT:
                    // A new process is started on every connect and stopped again in disconnect().
                    processID = Ifdsim.startProcessAndConnect(startIFDSIMArgs);
                    break;
                default:
                    // With assertions disabled an unknown mode falls through and still tries to
                    // use slot 0.
                    assert (false) : "unsupported StartIFDSIM mode: " + startIFDSIM;
            }
        }
        catch( Exception e) {
            // card is still null here, so a later connect() may try again.
            throw new IllegalStateException("failed to connect to IFDSIM", e);
        }

        card = Ifdsim.getPCSCVirtualCard(0); // TODO support other slots than 0?
        try {
            // One retry only. card is already assigned, so if the retry also throws, connect()
            // refuses until disconnect() is called.
            card.activate();
        }
        catch( RuntimeException e) {
            // activation failed once => try again
            card.activate();
        }

        return card;
    }

    /**
     * Reset terminal. Throw an exception if not connected.
     * 
     * @return reset card.
     */
    synchronized Card reset() {
        if (card == null) {
            throw new IllegalStateException("currently not connected to terminal");
        }
        card.reset();
        return card;
    }

    /**
     * Disconnect terminal. Throw an exception if not connected.
     */
    synchronized void disconnect() {
        if (card == null) {
            throw new IllegalStateException("currently not connected to terminal");
        }
        // The card is deactivated before the process connection is closed.
        card.deactivate();
        // Only ON_CONNECT stops the process here. ONCE leaves it to the shutdown hook, and NEVER
        // never started one.
        switch (startIFDSIM) {
            case NEVER:
                Ifdsim.disconnect();
                break;
            case ON_CONNECT:
                Ifdsim.disconnect();
                Ifdsim.stopProcess(processID);
                break;
            case ONCE:
                Ifdsim.disconnect();
                break;
            default:
                assert (false) : "unsupported StartIFDSIM mode: " + startIFDSIM;
        }

        // Cleared last; if any call above throws, the terminal still counts as connected.
        card = null;
    }

    /** Modes describing when to start or disconnect IFDSIM process. */
    enum StartMode {
        NEVER,

        ONCE,

        ON_CONNECT;
    }
}

// Stand-in for the IFDSIM simulator's client API (not served): a UICC on the single wire protocol (SWP), APDUs go to the socket card.
package com.melnerio.ifdsim.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A virtual SWP card (UICC) with its HCI services.
 */
public class SwpCard extends Card {

    private SwpCardSettings settings = new SwpCardSettings();
    private final List<SwpService> services = new ArrayList<>();
    private int internalProtocol;
    private int nextPipe = 0x02;

    SwpCard(IfdsimInstance instance, String address) {
        super(instance, address);
    }

    /** Deactivates the HCI layer: every registered service is closed. */
    public void hciDeactivation() {
        for (SwpService service : new ArrayList<>(services)) {
            service.closeService();
        }
        instance.addComment("card " + getIndex() + " HCI deactivated");
    }

    public SwpCardSettings getSettings() {
        return settings.copy();
    }

    public void setSettings(SwpCardSettings settings) {
        this.settings = settings.copy();
    }

    /**
     * Registers an HCI service (host side) for a gate; a dynamic pipe is created for it.
     * @param pipeId the pipe to use, 0 for a new dynamic pipe
     * @param gateHex the gate identifier in hex, e.g. "41" for the connectivity gate
     * @return the service
     */
    public synchronized SwpService registerService(int pipeId, String gateHex) {
        SwpService service = new SwpService(this, Integer.parseInt(gateHex, 16), pipeId != 0 ? pipeId : nextPipe++);
        services.add(service);
        return service;
    }

    synchronized void unregister(SwpService service) {
        services.remove(service);
    }

    public void setInternalProtocol(int protocol) {
        internalProtocol = protocol;
        instance.addComment("card " + getIndex() + " internal protocol " + internalProtocol);
    }

    /** Sends an SHDLC frame to the card; the socket card has no SHDLC layer, so only the journal takes it. */
    public void sendSHDLCMessage(SCData frame) {
        instance.journal(getIndex(), "SHDLC > ", frame.toByteArray());
    }

    /**
     * Receives an SHDLC frame from the card; the socket card sends none, so this waits out the timeout.
     * @param frame receives the frame
     * @param timeout in ms
     * @return -100 (timeout)
     */
    public int receive(SCData frame, int timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -100;
    }
}

// Stand-in for the IFDSIM simulator's client API (not served): a UICC on the single wire protocol (SWP), APDUs go to the socket card.
package com.melnerio.ifdsim.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A virtual SWP card (UICC) with its HCI services. In the full HCI protocol (internal protocol
 * 0x1F) the terminal exchanges HCP packets (pipe byte with chaining bit 0x80, message) with the
 * card's HCI host: once activated it sets its session identity, takes the pipe the terminal
 * creates to its APDU gate (0x30), answers the opening of that pipe with its ATR (EVT_ATR) and
 * each EVT_C-APDU with the socket card's answer (EVT_R-APDU).
 */
public class SwpCard extends Card {

    private static final int FULL_HCI = 0x1F;
    private static final int CHAINING = 0x80;
    private static final int ADMIN_PIPE = 0x01;
    static final int APDU_GATE = 0x30;
    private static final int ANY_OK = 0x80;
    private static final int ANY_SET_PARAMETER = 0x01;
    private static final int ANY_OPEN_PIPE = 0x03;
    private static final int ADM_NOTIFY_PIPE_CREATED = 0x12;
    static final int EVT_C_APDU = 0x50;
    private static final int EVT_R_APDU = 0x50;
    private static final int EVT_ATR = 0x52;
    private static final int FRAGMENT = 28;

    private final LinkedBlockingQueue<SCData> packets = new LinkedBlockingQueue<>();
    private final SCData message = new SCData();
    private int apduPipe;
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

    /** Activates the card; in the full HCI protocol its HCI host starts with its session identity. */
    @Override
    public void activate() {
        super.activate();
        packets.clear();
        message.setSize(0);
        apduPipe = 0;
        if (internalProtocol == FULL_HCI) {
            packets.add(new SCData(new short[] {CHAINING | ADMIN_PIPE, ANY_SET_PARAMETER, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF}));
        }
    }

    /**
     * Sends an HCP packet (full HCI protocol) to the card's HCI host.
     * @param packet pipe byte and message or message fragment
     */
    public void sendSHDLCMessage(SCData packet) {
        instance.journal(getIndex(), "HCP > ", packet.toByteArray());
        if (internalProtocol != FULL_HCI || packet.isEmpty()) {
            return;
        }
        message.append(packet.mid(1, packet.size() - 1));
        if ((packet.getByte(0) & CHAINING) == 0 || message.isEmpty()) {
            return;
        }
        int pipe = packet.getByte(0) & ~CHAINING;
        SCData hcp = message.mid(0, message.size());
        message.setSize(0);
        if (pipe == ADMIN_PIPE && hcp.getByte(0) == ADM_NOTIFY_PIPE_CREATED && hcp.size() == 6 && hcp.getByte(4) == APDU_GATE) {
            apduPipe = hcp.getByte(5);
            answer(ADMIN_PIPE, new SCData(new short[] {ANY_OK}));
        } else if (pipe == apduPipe && hcp.getByte(0) == ANY_OPEN_PIPE) {
            answer(apduPipe, new SCData(new short[] {ANY_OK, 0x01}));
            answer(apduPipe, new SCData(new short[] {EVT_ATR}).append(getATR()));
        } else if (pipe == apduPipe && hcp.getByte(0) == EVT_C_APDU) {
            answer(apduPipe, answerCApdu(hcp));
        }
    }

    /** @return the EVT_R-APDU with the card's response to an EVT_C-APDU (event byte and APDU) */
    SCData answerCApdu(SCData event) {
        return new SCData(new short[] {EVT_R_APDU}).append(send(event.mid(1, event.size() - 1)));
    }

    /** Queues an HCP message in fragments of 28 bytes; the last one has the chaining bit. */
    private void answer(int pipe, SCData hcp) {
        for (int offset = 0; offset < hcp.size(); offset += FRAGMENT) {
            int length = Math.min(FRAGMENT, hcp.size() - offset);
            boolean last = offset + length == hcp.size();
            packets.add(new SCData(new short[] {(short) (last ? CHAINING | pipe : pipe)}).append(hcp.mid(offset, length)));
        }
    }

    /**
     * Receives an HCP packet (full HCI protocol) from the card's HCI host.
     * @param packet receives the packet
     * @param timeout in ms
     * @return the packet length, -100 on timeout
     */
    public int receive(SCData packet, int timeout) {
        try {
            SCData next = packets.poll(timeout, TimeUnit.MILLISECONDS);
            if (next == null) {
                return -100;
            }
            instance.journal(getIndex(), "HCP < ", next.toByteArray());
            packet.setSize(0);
            packet.append(next);
            return packet.size();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -100;
        }
    }
}

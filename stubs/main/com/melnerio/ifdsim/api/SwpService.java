// Stand-in for the IFDSIM simulator's client API (not served): an HCI service (gate and pipe) of an SWP card.
package com.melnerio.ifdsim.api;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An HCI gate of the host with its pipe to the card. On the APDU gate (0x30) an EVT_C-APDU
 * carries its APDU to the card, and the card's answer comes back as EVT_R-APDU.
 */
public class SwpService {

    private final SwpCard card;
    private final int gate;
    private final int pipe;
    private final LinkedBlockingQueue<SCData> received = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    SwpService(SwpCard card, int gate, int pipe) {
        this.card = card;
        this.gate = gate;
        this.pipe = pipe;
    }

    /**
     * Receives an HCI message (header byte and data).
     * @param message receives the message
     * @param timeout in ms, 0 to poll
     * @return the message length, -100 on timeout, -1 if the service is closed
     */
    public int receiveHciMessage(SCData message, int timeout) {
        if (closed) {
            return -1;
        }
        try {
            SCData next = received.poll(timeout, TimeUnit.MILLISECONDS);
            if (next == null) {
                return -100;
            }
            message.setSize(0);
            message.append(next);
            return message.size();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -100;
        }
    }

    /**
     * Sends an HCI message (header byte and data) on a pipe.
     * @param pipeId the pipe
     * @param message the message
     */
    public void sendHciMessage(int pipeId, SCData message) {
        if (closed) {
            throw new SendFailedException("service of gate " + Integer.toHexString(gate) + " is closed", Card.NOT_ACTIVATED);
        }
        card.instance.journal(card.getIndex(), "HCI pipe " + pipeId + " > ", message.toByteArray());
        if (gate == SwpCard.APDU_GATE && message.size() > 1 && message.getByte(0) == SwpCard.EVT_C_APDU) {
            received.add(card.answerCApdu(message));
        }
    }

    public HciPipeInfo getPipeInfo(int gateId) {
        if (gateId != gate) {
            throw new IllegalArgumentException("no pipe to gate " + Integer.toHexString(gateId));
        }
        return new HciPipeInfo(pipe);
    }

    public void closeService() {
        closed = true;
        card.unregister(this);
    }
}

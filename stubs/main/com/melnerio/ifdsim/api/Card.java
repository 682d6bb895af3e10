// Stand-in for the IFDSIM simulator's client API (not served): a virtual card whose I/O goes to the VOP socket card over TCP.
package com.melnerio.ifdsim.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * A virtual card of an IFDSIM instance. Power and APDUs go to the socket card the instance is
 * connected to (VOP protocol: 0x43 power-on-reset, 0x42 reset, 0x41 power-off, else an APDU).
 */
public class Card {

    /** Error code of a card that does not answer. */
    static final int MUTE = 51;
    /** Error code of a card that is not activated. */
    static final int NOT_ACTIVATED = 52;

    /** The terminal (reader) the card sits in. */
    public Terminal terminal;

    final IfdsimInstance instance;
    final String address;
    private Socket socket;
    private boolean activated;
    private SCData atr = new SCData();
    int protocol;
    final CommandTimings timings = new CommandTimings();

    Card(IfdsimInstance instance, String address) {
        this.instance = instance;
        this.address = address;
        this.terminal = new Terminal(this);
    }

    /** Powers the card on; its ATR is kept for {@link #getATR()}. */
    public void activate() {
        atr = answerToReset(0x43);
        activated = true;
    }

    /** Powers the card off. */
    public void deactivate() {
        if (activated) {
            try {
                exchange(new byte[] {0x41});
            } finally {
                activated = false;
                close();
            }
        }
    }

    public boolean isActivated() {
        return activated;
    }

    /** Warm reset of an activated card. */
    public void reset() {
        if (!activated) {
            throw new SendFailedException("card " + getIndex() + " is not activated", NOT_ACTIVATED);
        }
        atr = answerToReset(0x42);
    }

    public SCData getATR() {
        return new SCData(atr.toShortArray());
    }

    /**
     * Sends an APDU to the activated card.
     * @param command the command APDU
     * @return the response data with status word
     */
    public SCData send(SCData command) {
        if (!activated) {
            throw new SendFailedException("card " + getIndex() + " is not activated", NOT_ACTIVATED);
        }
        return new SCData(exchange(command.toByteArray()));
    }

    /** @return the index of the card within its IFDSIM instance */
    public int getIndex() {
        return instance.indexOf(this);
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getProtocol() {
        return protocol;
    }

    private SCData answerToReset(int command) {
        byte[] response = exchange(new byte[] {(byte) command});
        if (response.length < 2 || response[0] != 0x20) {
            throw new SendFailedException("reset failed: " + new SCData(response), MUTE);
        }
        return new SCData(Arrays.copyOfRange(response, 1, response.length));
    }

    /**
     * One VOP request and its reply: one write, one blocking read, then what is available.
     * @param request the request bytes
     * @return the reply bytes
     */
    synchronized byte[] exchange(byte[] request) {
        instance.journal(getIndex(), "> ", request);
        try {
            if (socket == null) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(instance.host(), instance.port()), 5000);
                socket.setSoTimeout(30000);
            }
            long start = System.nanoTime();
            OutputStream out = socket.getOutputStream();
            out.write(request);
            out.flush();
            long sent = System.nanoTime();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[65536 + 2];
            int length = in.read(buffer);
            if (length < 0) {
                throw new IOException("connection closed by socket card");
            }
            long first = System.nanoTime();
            for (int n; in.available() > 0 && (n = in.read(buffer, length, buffer.length - length)) > 0; ) {
                length += n;
            }
            timings.sendingTime = (int) ((sent - start) / 1000);
            timings.workingTime = (int) ((first - sent) / 1000);
            timings.receivingTime = (int) ((System.nanoTime() - first) / 1000);
            byte[] response = Arrays.copyOf(buffer, length);
            instance.journal(getIndex(), "< ", response);
            return response;
        } catch (IOException e) {
            close();
            activated = false;
            throw (SendFailedException) new SendFailedException("card " + getIndex() + " does not answer: " + e.getMessage(), MUTE).initCause(e);
        }
    }

    synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            socket = null;
        }
    }
}

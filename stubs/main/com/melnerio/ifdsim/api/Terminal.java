// Stand-in for the IFDSIM simulator's client API (not served): the reader of a virtual card.
package com.melnerio.ifdsim.api;

/**
 * The terminal (reader) of a virtual card. Terminal commands go to the socket card in its
 * proprietary mode (0xC1 before, 0xC0 after).
 */
public class Terminal {

    private final Card card;

    Terminal(Card card) {
        this.card = card;
    }

    /** Restarts the terminal: the card is powered off. */
    public void reboot() {
        card.deactivate();
    }

    /**
     * Sends a terminal command.
     * @param command the command
     * @return the terminal's answer
     */
    public SCData send(SCData command) {
        card.exchange(new byte[] {(byte) 0xC1});
        try {
            return new SCData(card.exchange(command.toByteArray()));
        } finally {
            card.exchange(new byte[] {(byte) 0xC0});
        }
    }

    @Override
    public String toString() {
        return "IFDSIM stand-in terminal " + card.address.split("\\|\\|")[0] + " at " + card.instance.host() + ':' + card.instance.port();
    }
}

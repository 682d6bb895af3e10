// Stand-in for the IFDSIM simulator's client API (not served): an SPI card whose APDUs go to the socket card.
package com.melnerio.ifdsim.api;

/**
 * A virtual card on an SPI bus. The node address and the clock frequency are settings of the bus;
 * they are written to the journal when the card is activated.
 */
public class SpiCard extends Card {

    private short nad;
    private int frequency = -1;

    SpiCard(IfdsimInstance instance, String address) {
        super(instance, address);
    }

    /** @param nad the node address byte of the blocks */
    public void setNad(short nad) {
        this.nad = nad;
    }

    /** @param hertz the SPI clock frequency */
    public void setFrequency(int hertz) {
        frequency = hertz;
    }

    @Override
    public void activate() {
        instance.addComment("card " + getIndex() + " activate: NAD " + Integer.toHexString(nad) + ", " + frequency + " Hz");
        super.activate();
    }
}

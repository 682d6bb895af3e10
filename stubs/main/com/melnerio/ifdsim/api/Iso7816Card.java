// Stand-in for the IFDSIM simulator's client API (not served): a contact card (ISO 7816) on the socket card.
package com.melnerio.ifdsim.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A virtual ISO 7816 card with its terminal settings.
 */
public class Iso7816Card extends Card {

    /** Electrical settings and waiting times of the terminal. */
    public static class Settings {
        private int voltage = 5000;
        private int clockDivider = 372;
        private int frequency = 3570000;
        private int iwt;
        private int wwt;
        private int cwt;
        private int bwt;

        public void setVoltage(int millivolts) {
            voltage = millivolts;
        }

        public int getVoltage() {
            return voltage;
        }

        public void setClockDivider(int divider) {
            clockDivider = divider;
        }

        public void setFrequency(int hertz) {
            frequency = hertz;
        }

        public void setIwt(int etu) {
            iwt = etu;
        }

        public void setWwt(int etu) {
            wwt = etu;
        }

        public void setCwt(int etu) {
            cwt = etu;
        }

        public void setBwt(int etu) {
            bwt = etu;
        }

        @Override
        public String toString() {
            return voltage + " mV, " + frequency + " Hz / " + clockDivider + ", IWT " + iwt + ", WWT " + wwt + ", CWT " + cwt + ", BWT " + bwt;
        }
    }

    /** Settings of protocol T=1. */
    public static class T1Settings {
        private boolean autosetIFS;

        public void setAutosetIFS(boolean autoset) {
            autosetIFS = autoset;
        }

        @Override
        public String toString() {
            return "autoset IFS " + autosetIFS;
        }
    }

    /** Protocol T=1. */
    public static class T1Protocol {
        public final T1Settings settings = new T1Settings();
    }

    /** The last TPDU received from the card. */
    public static class TpduOut {
        private SCData tpdu = new SCData();

        public SCData get() {
            return new SCData(tpdu.toShortArray());
        }
    }

    public final Settings settings = new Settings();
    public final TpduOut tpduout = new TpduOut();
    public final T1Protocol T1 = new T1Protocol();
    private final Map<Integer, Sequence> sequences = new HashMap<>();

    Iso7816Card(IfdsimInstance instance, String address) {
        super(instance, address);
    }

    @Override
    public void activate() {
        instance.addComment("card " + getIndex() + " activate: " + settings);
        super.activate();
    }

    /** @return the terminal type, 0 for the socket card */
    public int getTerminal() {
        return 0;
    }

    /** @return the timings of the last exchange in microseconds */
    public CommandTimings getCommandTimings() {
        CommandTimings result = new CommandTimings();
        result.sendingTime = timings.sendingTime;
        result.workingTime = timings.workingTime;
        result.receivingTime = timings.receivingTime;
        return result;
    }

    /**
     * Protocol and parameter selection. The socket card takes the parameters the terminal asks
     * for, so its answer (see {@link #tpduout}) repeats the request.
     * @param request the PPS request, starting with FF
     */
    public void pps(SCData request) {
        if (!isActivated()) {
            throw new SendFailedException("card " + getIndex() + " is not activated", NOT_ACTIVATED);
        }
        if (request.isEmpty() || request.getByte(0) != 0xFF) {
            throw new IllegalArgumentException("not a PPS request: " + request);
        }
        instance.journal(getIndex(), "PPS ", request.toByteArray());
        tpduout.tpdu = new SCData(request.toShortArray());
    }

    /** @return the activation sequence with the given number */
    public Sequence getSequence(int number) {
        return sequences.computeIfAbsent(number, n -> new Sequence(n));
    }

    public void setSequence(Sequence sequence) {
        sequences.put(sequence.number, sequence);
    }

    /** Deletes the card from its IFDSIM instance. */
    public void delete() {
        instance.deleteCard(this);
    }
}

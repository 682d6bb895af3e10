// Stand-in for the IFDSIM simulator's client API (not served): a contactless card (ISO 14443) on the socket card.
package com.melnerio.ifdsim.api;

/**
 * A virtual ISO 14443 card. Its answer to select (ATS) carries the historical bytes of the
 * socket card's ATR.
 */
public class Iso14443Card extends Card {

    /** Settings of type A. */
    public static class TypeASettings {
        private boolean powerOffInDeactivation = true;

        public void setPowerOffInDeactivation(boolean powerOff) {
            powerOffInDeactivation = powerOff;
        }
    }

    /** Type A. */
    public static class TypeA {
        public final TypeASettings settings = new TypeASettings();
    }

    public final TypeA typeA = new TypeA();

    Iso14443Card(IfdsimInstance instance, String address) {
        super(instance, address);
    }

    @Override
    public void deactivate() {
        if (typeA.settings.powerOffInDeactivation) {
            super.deactivate();
        } else {
            instance.addComment("card " + getIndex() + " halted, field stays on");
        }
    }

    /** @return the ATS: TL, T0 (FSCI 8, TA to TC present), TA, TB, TC, historical bytes */
    @Override
    public SCData getATR() {
        SCData atr = super.getATR();
        int historical = atr.getByte(1) & 0x0F;
        SCData ats = new SCData(new short[] {(short) (5 + historical), 0x78, 0x80, 0x70, 0x02});
        return ats.append(atr.mid(historicalOffset(atr), historical));
    }

    private static int historicalOffset(SCData atr) {
        int offset = 1;
        int y = atr.getByte(1) & 0xF0;
        while (y != 0) {
            offset += Integer.bitCount(y);
            y = (y & 0x80) != 0 ? atr.getByte(offset) & 0xF0 : 0;
        }
        return offset + 1;
    }
}

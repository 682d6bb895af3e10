// Stand-in for the OpenCard Framework (not served on Maven Central): the identity (ATR) of a card in a slot.
package opencard.core.terminal;

/**
 * Identifies a card (in a terminal's slot) by its answer to reset.
 */
public class CardID {

    private final byte[] atr;

    public CardID(CardTerminal terminal, int slot, byte[] atr) {
        // The terminal and slot are dropped in this stub; OCF's CardID keeps them with the ATR.
        this.atr = atr.clone();
    }

    public byte[] getATR() {
        return atr.clone();
    }
}

// Stand-in for the OpenCard Framework (not served on Maven Central): a card terminal (reader) with slots.
package opencard.core.terminal;

/**
 * A card terminal with numbered slots. Subclasses report card insertion and removal.
 */
public abstract class CardTerminal {

    private final String name;
    private final String type;
    private boolean[] cardInSlot = new boolean[0];

    /**
     * The address is dropped in this stub; OCF's CardTerminal keeps it and returns it from
     * getAddress.
     */
    protected CardTerminal(String name, String type, String address) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /** Adds {@code count} slots, numbered on from the last one. */
    protected void addSlots(int count) {
        boolean[] slots = new boolean[cardInSlot.length + count];
        System.arraycopy(cardInSlot, 0, slots, 0, cardInSlot.length);
        cardInSlot = slots;
    }

    /** Records that a card was inserted into {@code slot}. */
    protected void cardInserted(int slot) {
        // This stub only sets a flag; OCF's CardTerminal also tells the registry's listeners that
        // a card was inserted.
        cardInSlot[slot] = true;
    }

    /** Records that the card was removed from {@code slot}. */
    protected void cardRemoved(int slot) {
        cardInSlot[slot] = false;
    }

    /** @return whether the last event of {@code slot} was an insertion */
    public boolean wasCardInserted(int slot) {
        return cardInSlot[slot];
    }

    public abstract void open() throws CardTerminalException;

    public abstract void close() throws CardTerminalException;

    public abstract boolean isCardPresent(int slot) throws CardTerminalException;

    public abstract CardID getCardID(int slot) throws CardTerminalException;

    protected abstract CardID internalReset(int slot, int ms) throws CardTerminalException;

    protected abstract ResponseAPDU internalSendAPDU(int slot, CommandAPDU command, int ms) throws CardTerminalException;

    /** Sends an APDU to the card in {@code slot}. */
    public ResponseAPDU sendAPDU(int slot, CommandAPDU command, int ms) throws CardTerminalException {
        return internalSendAPDU(slot, command, ms);
    }

    @Override
    public String toString() {
        return name + " (" + type + ')';
    }
}

// Stand-in for the OpenCard Framework (not served on Maven Central): a failure of a card terminal.
package opencard.core.terminal;

/**
 * A failure of a card terminal.
 */
public class CardTerminalException extends Exception {

    private static final long serialVersionUID = 1L;

    public CardTerminalException(String message) {
        this(message, null);
    }

    public CardTerminalException(String message, CardTerminal terminal) {
        super(terminal != null ? message + " (" + terminal.getName() + ')' : message);
    }
}

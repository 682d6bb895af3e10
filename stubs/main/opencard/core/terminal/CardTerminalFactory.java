// Stand-in for the OpenCard Framework (not served on Maven Central): creates the terminals of one kind.
package opencard.core.terminal;

/**
 * Creates card terminals and adds them to the registry.
 */
public interface CardTerminalFactory {

    void createCardTerminals(CardTerminalRegistry registry, String[] params) throws CardTerminalException;

    void open() throws CardTerminalException;

    void close() throws CardTerminalException;
}

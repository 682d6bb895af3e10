// Stand-in for the OpenCard Framework (not served on Maven Central): a terminal that the registry polls for card changes.
package opencard.core.terminal;

/**
 * A terminal without card-change events of its own: the registry polls it.
 */
public interface Pollable {
    void poll() throws CardTerminalException;
}

// Stand-in for the OpenCard Framework (not served on Maven Central): a terminal that takes commands of its own.
package opencard.opt.terminal;

import opencard.core.terminal.CardTerminalException;

/**
 * A terminal that takes terminal (not card) commands.
 */
public interface TerminalCommand {
    byte[] sendTerminalCommand(byte[] command) throws CardTerminalException;
}

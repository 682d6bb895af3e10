// Stand-in for the OpenCard Framework (not served on Maven Central): a command APDU.
package opencard.core.terminal;

/**
 * A command APDU.
 */
public class CommandAPDU {

    private final byte[] bytes;

    public CommandAPDU(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}

// Stand-in for the OpenCard Framework (not served on Maven Central): a response APDU.
package opencard.core.terminal;

/**
 * A response APDU: data and status word.
 */
public class ResponseAPDU {

    private final byte[] bytes;

    public ResponseAPDU(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    /** @return the status word SW1 SW2 */
    public int sw() {
        return (bytes[bytes.length - 2] & 0xFF) << 8 | bytes[bytes.length - 1] & 0xFF;
    }
}

package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpCardRecognitionData;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;

/**
 * Interface abstracting a GlobalPlatform issuer security domain.
 */
public interface IGpIssuerSecurityDomain extends IGpSecurityDomain {

    /**
     * Enumeration facilitating the identification of types for memory resources.
     */
    final class MemoryResource {

        /**
         * Constant representing the biggest consecutive EEPROM block resource.
         */
        public final static MemoryResource BiggestConsecutiveEepromBlock = new MemoryResource("biggest consecutive EEPROM block",
                null, 0x10, "Biggest free NVM block");

        /**
         * Constant representing the EEPROM resource.
         */
        public final static MemoryResource Eeprom = new MemoryResource("EEPROM", new Tag("C6"), 0, "Free NVM");

        /**
         * Constant representing the HUAA resource.
         */
        public final static MemoryResource Huaa = new MemoryResource("HUAA", null, 0x20, "Total HUAA");

        /**
         * Constant representing the HUFs resource.
         */
        public final static MemoryResource Hufs = new MemoryResource("HUFs", null, 0x22, "Used HUFs");

        /**
         * Constant representing the commit buffer resource.
         */
        public final static MemoryResource CommitBuffer = new MemoryResource("commit buffer", null, 0x30, "Total commit buffer");

        /**
         * Constant representing the maximum HUFs resource.
         */
        public final static MemoryResource MaximumHufs = new MemoryResource("maximum HUFs", null, 0x21, "Maximum HUFs");

        /**
         * Constant representing the OHT resource.
         */
        public final static MemoryResource Oht = new MemoryResource("OHT", null, 0x02, "Free OHT");

        /**
         * Constant representing the transient COD resource.
         */
        public final static MemoryResource TransientCod = new MemoryResource("transient COD", new Tag("C5"), 0x01, "Free RAM COD");

        /**
         * Constant representing the transient COR resource.
         */
        public final static MemoryResource TransientCor = new MemoryResource("transient COR", new Tag("C7"), 0x11, "Free RAM COR");

        /**
         * Returns the memory resource specified by the given string.
         *
         * @param memoryResourceName Name of the memory resource.
         * @return Resource type.
         * @throws IllegalArgumentException Thrown if the string does not identify a valid memory resource.
         */
        public static MemoryResource from(String memoryResourceName) {
            // Matching uses the resource name from toString, not the label, so 'EEPROM' works and
            // 'Free NVM' does not. The comparison is exact and case-sensitive; null matches
            // nothing and is rejected.
            if (BiggestConsecutiveEepromBlock.toString().equals(memoryResourceName)) {
                return BiggestConsecutiveEepromBlock;
            } else if (Eeprom.toString().equals(memoryResourceName)) {
                return Eeprom;
            } else if (TransientCod.toString().equals(memoryResourceName)) {
                return TransientCod;
            } else if (TransientCor.toString().equals(memoryResourceName)) {
                return TransientCor;
            } else if (Oht.toString().equals(memoryResourceName)) {
                return Oht;
            } else if (Huaa.toString().equals(memoryResourceName)) {
                return Huaa;
            } else if (MaximumHufs.toString().equals(memoryResourceName)) {
                return MaximumHufs;
            } else if (Hufs.toString().equals(memoryResourceName)) {
                return Hufs;
            } else if (CommitBuffer.toString().equals(memoryResourceName)) {
                return CommitBuffer;
            } else {
                throw new IllegalArgumentException("invalid memory resource");
            }
        }

        /**
         * Code of the memory resource type.
         */
        private int _coding;

        /**
         * The label of the memory resource type.
         */
        private String _label;

        /**
         * The resource of the memory resource type.
         */
        private String _resource;

        /**
         * The tag of the memory resource type, or <code>null</code> if none.
         */
        private Tag _tag;

        /**
         * Constructs an instance.
         *
         * @param resource The resource of the memory resource type.
         * @param tag      The tag of the memory resource type.
         * @param coding   The code of the memory resource type.
         * @param label    The label of the memory resource type.
         */
        private MemoryResource(String resource, Tag tag, int coding, String label) {
            // The private constructor keeps the resources fixed to the constants above, so they
            // can be compared by identity. Only EEPROM, transient COD and transient COR carry a
            // tag. For the others, getFreeSpace cannot use GET DATA and throws
            // UnsupportedOperationException on that path.
            _resource = resource;
            _tag = tag;
            _coding = coding;
            _label = label;
        }

        /**
         * Returns the code of this memory resource type.
         *
         * @return Resource code.
         */
        public int getCoding() {
            // The codings of all constants are distinct, ranging from 0x00 to 0x30.
            return _coding;
        }

        /**
         * Returns the label of this memory resource type.
         *
         * @return Type label.
         */
        public String getLabel() {
            return _label;
        }

        /**
         * Returns the tag of this memory resource type.
         *
         * @return Type tag.
         */
        public Tag getTag() {
            // Null for resources without a tag.
            return _tag;
        }

        /**
         * Returns the resource of this memory resource type.
         *
         * @return Type resource.
         */
        public String toString() {
            // from() matches against this value, so changing a resource string changes which names
            // from() accepts.
            return _resource;
        }
    }

    /**
     * Version of changePin that uses the secure channel to encrypt the data.
     *
     * @param newPin       New PIN (also verification data) as ASCII string.
     * @param retryCounter Retry counter for the PIN.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     * @see #unblockPin
     */
    void changePin(String newPin, int retryCounter) throws TerminalException;

    /**
     * Gets the card recognition data from the currently selected card using a tag '66' data object.
     *
     * @return Card's recognition data wrapped in a CardRecognitionData object.
     * @throws TerminalException Thrown on any error response from the card, a lost connection or a wrong response
     */
    GpCardRecognitionData getCardRecognitionData() throws TerminalException;

    /**
     * Method to get the default AID of the card's Issuer Security Domain.
     *
     * @return AID of issuer security domain.
     */
    Aid getDefaultAid();

    /**
     * Returns a list of all available SSDs of the Issuer Security Domain.
     *
     * @return Array of SSDs. The array might be empty if the card does not contain any SecurityDomains.
     * @throws TerminalException Thrown on error conditions.
     */
    IGpSecurityDomain[] getSecurityDomains() throws TerminalException;

    /**
     * Gets the available memory resources from the Security Domain.
     *
     * @param memoryResource Type of memory resource about which to query the Security Domain.
     *                       The parameter must not be <code>null</code>.
     * @return Available memory resources in the Security Domain as described by the resource
     * @throws TerminalException        Thrown on any error response from the card or communication error.
     * @throws UnsupportedOperationException Thrown if the available memory resource cannot be determined by the Security Domain.
     */
    int getFreeSpace(MemoryResource memoryResource) throws TerminalException;

    /**
     * {@inheritDoc}
     *
     * @param status {@inheritDoc}
     * @throws TerminalException {@inheritDoc}
     */
    @Override
    void setStatus(IGpLifeCycleState status) throws TerminalException;

    /**
     * {@inheritDoc}
     *
     * @param status {@inheritDoc}
     * @param aid    {@inheritDoc}
     * @throws TerminalException {@inheritDoc}
     */
    @Override
    void setStatus(IGpLifeCycleState status, Bytes aid) throws TerminalException;

    /**
     * Unblocks the PIN of the Issuer Security Domain.
     * <p>
     * This implementation does not support the key reference identifier as parameter of the GlobalPlatform (GP)
     * PIN UNBLOCK command.
     *
     * @throws TerminalException Thrown on transmission error and error response from the card.
     */
    void unblockPin() throws TerminalException;
}

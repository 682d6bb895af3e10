package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816CommandSet;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

import java.util.Arrays;

/**
 * The command set provides methods to interact with the GlobalPlatform CRS application.
 * <p>Methods are named like the command they implement, e.g. {@link #getStatus}. If enabled, GET STATUS
 * and SET STATUS additionally handle responses that return incomplete result data and implicitly issue
 * additional commands until all results have been fetched.
 */
public class CRSCommandSet extends ISO7816CommandSet implements Configurable {

    /**
     * The default AID of the executable load file of the CRS package.
     */
    private static final byte[] DEFAULT_PACKAGE_AID = new byte[]
            {
                    (byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x43, 0x52, 0x53
            };

    /**
     * The default AID of the executable module and the CRS application, i.e. the package AID extended
     * by '00'.
     */
    private static final byte[] DEFAULT_CRS_AID = new byte[]
            {
                    (byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x43, 0x52, 0x53, 0x00
            };

    /**
     * Stays null until configure runs. A setter called with a null argument reads from this
     * section, so configure must have run first.
     */
    private ConfigSection commandSetConfiguration;
    private AID executableLoadFileAID; // CRS package
    private AID executableModuleAID; // CRS executable module
    private AID applicationAID; // AID of the CRS application
    private final boolean handleMoreData;

    /**
     * Instantiates a new CRS command set with the specified handling of responses that indicate more
     * data, i.e. a SW with value '61xx', '6Cxx' or '6310'.
     * @param handleMoreData {@code true} if this command set should automatically issue additional
     *                       commands until all results have been fetched; {@code false} if no
     *                       automatic issuing of additional commands will happen.
     */
    @NotLogged
    public CRSCommandSet(boolean handleMoreData) {
        this.handleMoreData = handleMoreData;
    }

    /**
     * Gets the AID of the executable load file of the CRS package.
     * @return the AID of the executable load file to be used
     */
    @NotLogged
    public AID getExecutableLoadFileAID() {
        return executableLoadFileAID;
    }

    /**
     * Sets the AID of the executable load file of the CRS package.
     * @param executableLoadFileAID the AID of the executable load file to be used, or {@code null} for
     *                              the default value
     */
    public void setExecutableLoadFileAID(
            @LogFormat(format = Form.HEX_2_DIGIT) byte[] executableLoadFileAID) {
        try {
            // A null argument falls back to the configured value, then to the default. An explicit
            // AID that fails validation is rethrown, while a bad configured value is silently
            // replaced by the default.
            this.executableLoadFileAID = new AID(executableLoadFileAID != null
                    ? executableLoadFileAID : commandSetConfiguration.getValue(
                            "ExecutableLoadFileAID", DEFAULT_PACKAGE_AID));
        } catch (IllegalArgumentException iax) { // AID does not conform to ISO 7816-5
            if (null != executableLoadFileAID) {
                throw iax;
            } else {
                this.executableLoadFileAID = new AID(DEFAULT_PACKAGE_AID);
            }
        }
    }

    /**
     * Sets the AID of the executable load file of the CRS package.
     * @param executableLoadFileAID the AID of the executable load file to be used, or {@code null} for
     *                              the default value
     */
    public void setExecutableLoadFileAID(
            @LogFormat(format = Form.HEX_2_DIGIT) ByteSequence executableLoadFileAID) {
        try {
            // Same fallback rules as the byte[] overload. The sequence is converted with
            // toByteArray before validation.
            this.executableLoadFileAID = new AID(executableLoadFileAID != null
                    ? executableLoadFileAID.toByteArray() : commandSetConfiguration.getValue(
                            "ExecutableLoadFileAID", DEFAULT_PACKAGE_AID));
        } catch (IllegalArgumentException iax) { // AID does not conform to ISO 7816-5
            if (null != executableLoadFileAID) {
                throw iax;
            } else {
                this.executableLoadFileAID = new AID(DEFAULT_PACKAGE_AID);
            }
        }
    }

    /**
     * Gets the AID of the executable module to be instantiated.
     * @return the AID of the executable module to be used
     */
    @NotLogged
    public AID getExecutableModuleAID() {
        return executableModuleAID;
    }

    /**
     * Sets the AID of the executable module to be instantiated.
     * @param executableModuleAID the AID of the executable module to be used, or {@code null} for the
     *                            default value
     */
    public void setExecutableModuleAID(
            @LogFormat(format = Form.HEX_2_DIGIT) byte[] executableModuleAID) {
        try {
            // A null argument uses the configured "ExecutableModuleAID" value, then
            // DEFAULT_CRS_AID. An invalid explicit AID is rethrown, and an invalid configured one
            // is replaced by the default.
            this.executableModuleAID = new AID(executableModuleAID != null
                    ? executableModuleAID : commandSetConfiguration.getValue(
                            "ExecutableModuleAID", DEFAULT_CRS_AID));
        } catch (IllegalArgumentException iax) { // AID does not conform to ISO 7816-5
            if (null != executableModuleAID) {
                throw iax;
            } else {
                this.executableModuleAID = new AID(DEFAULT_CRS_AID);
            }
        }
    }

    /**
     * Sets the AID of the executable module to be instantiated.
     * @param executableModuleAID the AID of the executable module to be used, or {@code null} for the
     *                            default value
     */
    public void setExecutableModuleAID(
            @LogFormat(format = Form.HEX_2_DIGIT) ByteSequence executableModuleAID) {
        try {
            this.executableModuleAID = new AID(executableModuleAID != null
                    ? executableModuleAID.toByteArray() : commandSetConfiguration.getValue(
                            "ExecutableModuleAID", DEFAULT_CRS_AID));
        } catch (IllegalArgumentException iax) { // AID does not conform to ISO 7816-5
            if (null != executableModuleAID) {
                throw iax;
            } else {
                this.executableModuleAID = new AID(DEFAULT_CRS_AID);
            }
        }
    }

    /**
     * Gets the AID of the CRS application to be instantiated and selected.
     * @return the AID of the CRS application to be used
     */
    @NotLogged
    public AID getApplicationAID() {
        return applicationAID;
    }

    /**
     * Sets the AID of the CRS application to be instantiated and selected.
     * @param applicationAID the AID of the CRS application to be used, or {@code null} for the
     *                       default value
     */
    public void setApplicationAID(
            @LogFormat(format = Form.HEX_2_DIGIT) byte[] applicationAID) {
        try {
            // A null argument uses the configured "ApplicationAID" value, then DEFAULT_CRS_AID.
            // selectCRS selects whatever ends up here.
            this.applicationAID = new AID(applicationAID != null
                    ? applicationAID : commandSetConfiguration.getValue(
                            "ApplicationAID", DEFAULT_CRS_AID));
        } catch (IllegalArgumentException iax) { // AID does not conform to ISO 7816-5
            if (null != applicationAID) {
                throw iax;
            } else {
                this.applicationAID = new AID(DEFAULT_CRS_AID);
            }
        }
    }

    /**
     * Sets the AID of the CRS application to be instantiated and selected.
     * @param applicationAID the AID of the CRS application to be used, or {@code null} for the
     *                       default value
     */
    public void setApplicationAID(
            @LogFormat(format = Form.HEX_2_DIGIT) ByteSequence applicationAID) {

        try {
            this.applicationAID = new AID(applicationAID != null
                    ? applicationAID.toByteArray() : commandSetConfiguration.getValue(
                            "ApplicationAID", DEFAULT_CRS_AID));
        } catch (IllegalArgumentException iax) { // AID does not conform to ISO 7816-5
            if (null != applicationAID) {
                throw iax;
            } else {
                this.applicationAID = new AID(DEFAULT_CRS_AID);
            }
        }
    }

    @Override
    @NotLogged
    public void configure(ConfigSection ignored, Configuration config) {
        // Reads the section "CommandSet/CRSCommandSet". The section passed in as the first
        // parameter is ignored.
        commandSetConfiguration = config.getSection(CommandSet.class.getSimpleName()
                + '/' + CRSCommandSet.class.getSimpleName());
        // Each AID is loaded on its own, so one malformed configured value falls back to its
        // default without affecting the others.
        try {
            executableLoadFileAID = new AID(commandSetConfiguration.getValue(
                    "ExecutableLoadFileAID", DEFAULT_PACKAGE_AID));
        } catch (IllegalArgumentException iax) { // AID does not conform to ISO 7816-5
            executableLoadFileAID = new AID(DEFAULT_PACKAGE_AID);
        }
        try {
            executableModuleAID = new AID(commandSetConfiguration.getValue(
                    "ExecutableModuleAID", DEFAULT_CRS_AID));
        } catch (IllegalArgumentException iax) { // AID does not conform to ISO 7816-5
            executableModuleAID = new AID(DEFAULT_CRS_AID);
        }
        try {
            applicationAID = new AID(commandSetConfiguration.getValue(
                    "ApplicationAID", DEFAULT_CRS_AID));
        } catch (IllegalArgumentException iax) { // AID does not conform to ISO 7816-5
            applicationAID = new AID(DEFAULT_CRS_AID);
        }
    }

    /**
     * Issues a GET STATUS command to the CRS application. Set bit 1 of {@code p2} to retrieve
     * subsequent results.
     * @param session the APDU session to the card
     * @param p1 the P1 parameter of the command
     * @param p2 the P2 parameter of the command
     * @param cdata the command data
     * @return the APDU response from the card
     * @see #setStatus
     */
    public APDUResponse getStatus(APDUSession session,
            @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int p1,
            @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int p2,
            @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] cdata) {

        StringBuilder description = new StringBuilder();
        description.append("GET STATUS [");

        // Only bit 1 of P2 is inspected, so the default branch cannot be reached. Bit 1 set means
        // "next", which handleMoreData uses to request further results.
        switch (p2 & 0x01) {
            case 0: // first or all occurrence(s)
                description.append("first/all");
                break;
            case 1: // next occurrence(s)
                description.append("next");
                break;
            default:
                break;
        }

        // Bit 7 of P1 (0x40) marks a query on applications. All other P1 bits are left out of the
        // description.
        switch (p1 & 0x40) {
            case 0x40:
                description.append(", applications");
                break;
        }

        description.append(']');
        // Le 256 asks for the maximum short response. A 61xx or 6Cxx answer is handled below only
        // if handleMoreData is true.
        APDUCommand getStatus = new APDUCommand(description.toString(), 0x80, 0xF2, p1, p2, 256, cdata);
        APDUResponse response = session.transmit(getStatus);
        if (handleMoreData) {
            response = handleMoreData(session, getStatus, response);
        }
        return response;
    }

    /**
     * Issues a SET STATUS command to the CRS application.
     * @param session the APDU session to the card
     * @param p1 the P1 parameter of the command
     * @param p2 the P2 parameter of the command
     * @param cdata the command data
     * @return the APDU response from the card
     * @see #getStatus
     */
    public APDUResponse setStatus(APDUSession session,
            @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int p1,
            @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int p2,
            @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] cdata) {

        StringBuilder description = new StringBuilder();
        description.append("SET STATUS");
        SelectionPriority sp;
        // Comparing as bytes lets a P1 of 0x80 match whether it is passed as 128 or as the
        // sign-extended -128.
        switch ((byte) p1) {
            case (byte) 0x80: // remaining response data
                description.append(" [remaining response data]");
                break;
            case (byte) 0x01:
                description.append(" [contactless ");
                switch ((byte) p2) {
                    case (byte) 0x00:
                        description.append("deactivation");
                        break;
                    case (byte) 0x01:
                        description.append("activation");
                        break;
                    default:
                        description.append("<unknown action>");
                }
                description.append(" of application(s)]");
                break;
            case (byte) 0x02: // selection priority
                // The lookup compares each constant's signed byte with this int. For 0x81 and 0x82
                // it therefore only matches the sign-extended form (-127, -126) that
                // assignSelectionPriority passes.
                sp = SelectionPriority.getSelectionPriority(p2);
                if (null != sp) {
                    description.append(" [").append(sp.description).append(" selection priority]");
                } else {
                    description.append(" [<unknown priority-order-action>]");
                }
                break;
            case (byte) 0x04:
                description.append(" [");
                switch ((byte) p2) {
                    case (byte) 0x00:
                        description.append("disable");
                        break;
                    case (byte) 0x80:
                        description.append("enable");
                        break;
                    default:
                        description.append("<unknown action>");
                }
                // Interfaces are described only when cdata is exactly the TLV 80 01 xx. '\200' is
                // 0x80 and '\001' is 0x01. cdata must be non-null whenever P1 is 0x04.
                if ((p2 == 0x00 || (byte) p2 == (byte) 0x80) && cdata.length == 3
                        && cdata[0] == (byte) '\200' && cdata[1] == '\001') {
                    // xx = 0x00 means no interface. Otherwise each set bit adds a name: 0x80
                    // contact, 0x40 proximity, 0x3F others. Example: 0xC0 gives "contact-based
                    // interface, proximity-based interface".
                    if (cdata[2] == 0x00) {
                        description.append(" no interface");
                    }
                    if ((cdata[2] & 0x80) != 0) {
                        description.append(" contact-based interface,");
                    }
                    if ((cdata[2] & 0x40) != 0) {
                        description.append(" proximity-based interface,");
                    }
                    if ((cdata[2] & 0x3F) != 0) {
                        description.append(" other interface(s),");
                    }
                    // Removes the comma left after the last interface name so the text ends
                    // cleanly before ']'.
                    if (description.charAt(description.length() - 1) == ',') {
                        description.deleteCharAt(description.length() - 1);
                    }
                }
                description.append(']');
                break;
            default:
                break;
        }

        APDUCommand setStatus = new APDUCommand(description.toString(), 0x80, 0xF0, p1, p2, 256, cdata);
        APDUResponse response = session.transmit(setStatus);
        if (handleMoreData) {
            response = handleMoreData(session, setStatus, response);
        }
        return response;
    }

    /**
     * Gets the value of a TLV.
     * @param session the APDU session to the card
     * @param p1 tag bits b16…b9
     * @param p2 tag bits b8…b1
     */
    public APDUResponse getData(APDUSession session,
            @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int p1,
            @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int p2) {
        StringBuilder description = new StringBuilder();
        description.append("GET DATA");
        // P1 and P2 form a 16-bit tag. Example: P1 = 0x00 and P2 = 0xA5 give 0x00A5.
        switch (((p1 & 0xFF) << 8) | (p2 & 0xFF)) {
            case 0x00A5:
                description.append(" [FCI proprietary template "
                        + "(version number & global update counter)]");
                break;
            default:
                break;
        }
        APDUCommand getData = new APDUCommand(description.toString(), 0x80, 0xCA, p1, p2, 256);
        return session.transmit(getData);
    }

    /**
     * Gets the FCI proprietary template, containing the version and the global update counter of CRS.
     */
    public APDUResponse getData(APDUSession session) {
        return getData(session, 0x00, 0xA5);
    }

    /**
     * SELECTs the CRS application.
     * @param session the APDU session to the card
     */
    public APDUResponse selectCRS(APDUSession session) {
        // Selects by the AID from configure or a setter. It is null if neither has run.
        return select(session, 0x04, 0x00, applicationAID.toByteArray(), 0x00);
    }

    /**
     * Gets the version of CRS implemented on the card.
     * @param session the APDU session to the card
     * @return the version of CRS
     * @see #getGlobalUpdateCounter
     */
    public int getVersion(APDUSession session) {
        // A5 >> 9F08: version (2 bytes)
        TLV[] cla80 = getData(session).checkOK().checkTLVs(0x00).getTLVs(0x00);
        // The top-level TLVs are wrapped in a container with tag 0x20 so A5 can be found with the
        // same check/find chain, then 9F08 inside A5. Anything other than exactly 2 value bytes
        // fails the check.
        TLV versionTLV = new TLV(0x20, TLV.Type.BER_TLV, cla80)
                .checkAnyTLV(0xA5).find(0xA5)
                .checkAnyTLV(0x9F08).find(0x9F08)
                .checkValueLength(2);
        // Reads the two bytes big-endian and unsigned. Example: 01 02 gives 258.
        return new Bytes(versionTLV.getValue()).getShortUnsigned(0);
    }

    /**
     * Gets the global update counter of the CRS applications.
     * @param session the APDU session to the card
     * @return the global update counter
     * @see #getVersion
     */
    public int getGlobalUpdateCounter(APDUSession session) {
        // A5 >> 80: global update counter (2 bytes)
        TLV[] cla80 = getData(session).checkOK().checkTLVs(0x00).getTLVs(0x00);
        // Same lookup as getVersion, but tag 80 inside A5 holds the counter.
        TLV glbControlTLV = new TLV(0x20, TLV.Type.BER_TLV, cla80)
                .checkAnyTLV(0xA5).find(0xA5)
                .checkAnyTLV(0x80).find(0x80)
                .checkValueLength(2);
        return new Bytes(glbControlTLV.getValue()).getShortUnsigned(0);
    }

    /**
     * Enables the proximity-based interface.
     * @param session the APDU session to the card
     */
    public APDUResponse enableContactlessInterface(APDUSession session) {
        // The command data is 80 01 40: tag 80, length 1, interface bit 0x40. setStatus describes
        // this as the proximity-based interface. P2 0x80 enables it and 0x00 disables it.
        return setStatus(session, 0x04, 0x80, new TLV(0x80, new byte[] {0x40},
                TLV.Type.BER_TLV).toByteArray());
    }

    /**
     * Disables the proximity-based interface.
     * @param session the APDU session to the card
     */
    public APDUResponse disableContactlessInterface(APDUSession session) {
        return setStatus(session, 0x04, 0x00, new TLV(0x80, new byte[] {0x40},
                TLV.Type.BER_TLV).toByteArray());
    }

    /**
     * Activates CRS applications on the contactless interface.
     * @param session the APDU session to the card
     * @param applications the CRS applications to be activated
     */
    public APDUResponse activate(APDUSession session, AID... applications) {
        // Each AID becomes a 4F TLV, in the order given. With no applications the command data is
        // empty.
        Bytes tlvList = new Bytes();
        for (AID aid : applications) {
            tlvList.append(new TLV(0x4F, aid, TLV.Type.BER_TLV));
        }
        return setStatus(session, 0x01, 0x01, tlvList.toByteArray());
    }

    /**
     * Deactivates CRS applications on the contactless interface.
     * @param session the APDU session to the card
     * @param applications the CRS applications to be deactivated
     */
    public APDUResponse deactivate(APDUSession session, AID... applications) {
        Bytes tlvList = new Bytes();
        for (AID aid : applications) {
            tlvList.append(new TLV(0x4F, aid, TLV.Type.BER_TLV));
        }
        return setStatus(session, 0x01, 0x00, tlvList.toByteArray());
    }

    /**
     * Assigns a selection priority to CRS applications.
     * @param session the APDU session to the card
     * @param priority the selection priority to be assigned
     * @param applications the CRS applications to be assigned with the given {@code priority}
     */
    public APDUResponse assignSelectionPriority(APDUSession session, SelectionPriority priority,
            AID... applications) {
        Bytes tlvList = new Bytes();
        for (AID aid : applications) {
            tlvList.append(new TLV(0x4F, aid, TLV.Type.BER_TLV));
        }
        // The priority byte is signed, so 0x81 arrives as -127 in P2. The description lookup in
        // setStatus expects exactly that form.
        return setStatus(session, 0x02, priority.priority, tlvList.toByteArray());
    }

    /**
     * Fetches the remaining response data indicated by the status word of {@code response} and prepends
     * the data already received.
     */
    private APDUResponse handleMoreData(APDUSession session, APDUCommand command,
            APDUResponse response) {
        APDUResponse fullResponse = response;
        // Called recursively after each extra command until the status word no longer signals more
        // data. Every fetched part is then merged in front of the one that follows it.
        if (response.getSW1() == 0x61) {
            /*
             * automatically issue GET RESPONSE command with appropriate data length to fetch all response data
             * before return to caller
             */
            fullResponse = getResponse(session, 0x00, 0x00, response.getSW2() & 0xFF);
            fullResponse = handleMoreData(session, command, fullResponse);
        } else if (response.getSW1() == 0x6C) {
            // re-issue the command with adjusted Le
            int Le = response.getSW2() & 0xFF;
            // 6Cxx repeats the command with Le taken from SW2. Example: 6C10 retries with Le = 16.
            // The retry is built from the header, the original command data and Le.
            APDUCommand retry = new APDUCommand(command.getName()
                    + " -> Le=" + Le, command.getCLA(), command.getINS(), command.getP1(),
                    command.getP2(), Le, command.getDataField());
            fullResponse = session.transmit(retry);
            fullResponse = handleMoreData(session, command, fullResponse);
        } else if (response.getSW() == 0x6310 && response.getDataFieldLength() == 0) {
            // fetch the remaining data via GET RESPONSE and keep SW 6310 for further processing
            APDUResponse retry = getResponse(session, 0x00, 0x00, 256);
            if (retry.getSW1() == 0x6C) {
                // repeat with the data length indicated by the card
                retry = getResponse(session, 0x00, 0x00, retry.getSW2() & 0xFF);
            }
            // Forces SW 6310 back onto the fetched data. The recursive call then sees 6310 with
            // data and requests the next part of the result.
            retry = new APDUResponse(retry.getTiming(), 0x6310, retry.getDataField());
            fullResponse = handleMoreData(session, command, retry);
        } else if (response.getSW() == 0x6310) {
            // request the next part of the result
            switch (command.getINS()) {
                case (byte) 0xF0: // SET STATUS
                    fullResponse = setStatus(session, 0x80, 0x00, null);
                    break;
                case (byte) 0xF2: // GET STATUS
                    fullResponse = getStatus(session, command.getP1(),
                            command.getP2() | 0x01, command.getDataField());
                    break;
                default:
                    throw new IllegalStateException("cannot handle SW=6310 on " + command);
            }
        }

        // Reference inequality means at least one extra command was sent. If the first response
        // carried no data, the later response is returned unchanged.
        if (fullResponse != response) {
            // there has been at least one additional command, merge the response
            int dataLength = response.getDataFieldLength();
            if (dataLength > 0) {
                int responseLength = fullResponse.getLength();
                // The first response's data is placed in front of the whole later response. Its
                // own status word is dropped, so the result ends with the final trailer. Example:
                // 10 data bytes plus a 7-byte later response give 17 bytes.
                byte[] responseBytes = Arrays.copyOf(response.getDataField(), dataLength
                        + responseLength);
                System.arraycopy(fullResponse.toByteArray(), 0, responseBytes, dataLength,
                        responseLength);
                fullResponse = new APDUResponse(response.getTiming().merge(fullResponse
                        .getTiming()), responseBytes);
            }
        }

        return fullResponse;
    }

    /**
     * This class defines the constants for the selection priority values to be used with the SET
     * STATUS command of CRS.
     */
    public enum SelectionPriority implements ByteSequence {

        /**
         * Assigns the highest selection priority.
         */
        HIGHEST_PRIORITY(0x01, "assign highest"),
        /**
         * Assigns the lowest selection priority.
         */
        LOWEST_PRIORITY(0x81, "assign lowest"),
        /**
         * Assigns a volatile selection priority.
         */
        VOLATILE_PRIORITY(0x02, "assign volatile"),
        /**
         * Resets the volatile selection priority.
         */
        RESET_VOLATILE_PRIORITY(0x82, "reset volatile");
        /**
         * Stored as a signed byte, so 0x81 and 0x82 become negative values.
         */
        private final byte priority;
        final String description;

        SelectionPriority(int priority, String desc) {
            this.priority = (byte) priority;
            this.description = desc;
        }

        public final byte byteValue() {
            return priority;
        }

        @Override
        public final byte[] toByteArray() {
            return new byte[] {priority};
        }

        @Override
        public final int getLength() {
            return 1;
        }

        /**
         * Returns the {@code SelectionPriority} that matches the specified byte value.
         */
        public static SelectionPriority getSelectionPriority(int value) {
            // Compares this byte against the int, so 0x81 matches only when called with -127, not
            // with 129. Returns null when nothing matches.
            for (SelectionPriority sp : values()) {
                if (sp.priority == value) {
                    return sp;
                }
            }
            return null;
        }
    }
}

/*
 * Drives a PIN pad through a PC/SC controller's control (escape) channel to verify or change a
 * card PIN. On first use, assertInitialized sends an OS-dependent get-feature request, stores each
 * returned TLV as a feature tag mapped to its control code, and builds the properties from the
 * PIN-properties feature and the set of features present. verifyPin and modifyPin then choose
 * between a single direct control call and a start/finish sequence, based on the features found
 * and on whether an event listener is set. In the start/finish case, runEventLoop polls key
 * presses between start and finish. Each command is the feature's control code followed by
 * timeouts, PIN format bytes, digit limits, validation condition, message data, a four-byte length
 * and the APDU.
 */
package com.melnerio.offcard.terminal.spe.pcsc;

import com.melnerio.offcard.terminal.IController;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.spe.ISpeController;
import com.melnerio.offcard.terminal.spe.ISpePinFormat;
import com.melnerio.offcard.terminal.spe.SpeMessageParameters;
import com.melnerio.offcard.terminal.spe.SpeModificationParameters;
import com.melnerio.offcard.terminal.spe.SpeParameters;
import com.melnerio.offcard.terminal.spe.SpeTerminalException;
import com.melnerio.offcard.terminal.spe.SpeVerificationParameters;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.StringProperties;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.TlvIterator;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is a PC/SC implementation of an SPE device of a terminal.
 * This controller requires that the underlying physical terminal is a PC/SC terminal
 * and the driver supports the Escape command and the Get Feature Request command
 * along with all its included commands
 * <dl>
 * <dt>Context:</dt>
 * <dd>TerminalException</dd>
 * <dt>Extends:</dt>
 * <dd><code>-</code></dd>
 * <dt>Implements:</dt>
 * <dd>{@link ISpeController}</dd>
 * </dl>
 */
public class PcscSpeController implements ISpeController {

    /**
     * Every request, including feature discovery, the property query and the PIN commands, goes
     * through this controller's control method.
     */
    private final IController _controller;
    /**
     * Maps each feature Tag to its control code Bytes, filled once by assertInitialized; a tag
     * that appears twice keeps its last value.
     */
    private final Map _features;
    /**
     * Null means not yet initialized; initProperties assigns it only as its last step, so a
     * non-null value implies the feature map has already been filled.
     */
    private volatile StringProperties _properties;

    /**
     * Tags of the TLV entries in the get-feature response; a feature counts as supported only if
     * its tag is a key in _features.
     */
    private static final Tag FeatureVerifyPinStart = new Tag("01");
    private static final Tag FeatureVerifyPinFinish = new Tag("02");
    private static final Tag FeatureModifyPinStart = new Tag("03");
    private static final Tag FeatureModifyPinFinish = new Tag("04");
    private static final Tag FeatureGetKeyPressed = new Tag("05");
    private static final Tag FeatureVerifyPinDirect = new Tag("06");
    private static final Tag FeatureModifyPinDirect = new Tag("07");
    private static final Tag FeatureIfdPinProp = new Tag("0A");
    private static final Tag FeatureAbort = new Tag("0B");

    /**
     * Request sent by getFeatureRequest, chosen by the OS name; the other constant is the
     * alternative request form.
     */
    private static final Bytes GetFeatureRequestWindows = new Bytes("00 31 35 20"); // Windows driver
    private static final Bytes GetFeatureRequestMuscle = new Bytes("42 00 0D 48");  // muscle dialect

    /**
     * Constructs a PC/SC SPE controller.
     *
     * @param controller the controller device of the terminal
     */
    public PcscSpeController(IController controller) {
        _features = new HashMap();
        _controller = controller;
    }

    /**
     * Runs discovery only while _properties is null; if getFeatureRequest or the property query
     * throws, _properties stays null and the next call retries.
     */
    private void assertInitialized() throws TerminalException {
        if (_properties == null) {
            Bytes controlResponse = getFeatureRequest();
            // The raw response is wrapped under tag "20" so that its body can be walked as a
            // sequence of child TLVs, one per feature.
            TlvIterator features = new ConstructedTlv("20", controlResponse).iterator();
            while (features.hasNext(false)) {
                Tlv feature = features.getNext(false);
                _features.put(feature.getTag(), feature.getValue());
            }
            // Without the PIN-properties feature, the properties hold only the flags derived from
            // the feature map.
            Bytes IfdPinProp = getControlCode(FeatureIfdPinProp);
            if (IfdPinProp != null) {
                initProperties(_controller.control(IfdPinProp));
            } else {
                initProperties(null);
            }
        }
    }

    /**
     * Returns null for an absent feature; callers check hasFeature first and append command data
     * to the returned clone.
     */
    private Bytes getControlCode(Tag tag) {
        Bytes result = (Bytes) _features.get(tag);
        if (result != null) {
            result = (Bytes) result.clone();
        }
        return result;
    }

    /**
     * Matches the upper-cased OS name against WINDOWS, LINUX and MAC in that order, so for example
     * "Mac OS X" selects the second request form.
     */
    private Bytes getFeatureRequest() throws TerminalException {
        Bytes controlResponse;
        if (Legacy.getOsName().toUpperCase().indexOf("WINDOWS") >= 0) {
            controlResponse = _controller.control((Bytes) GetFeatureRequestWindows.clone());
        } else if (Legacy.getOsName().toUpperCase().indexOf("LINUX") >= 0) {
            controlResponse = _controller.control((Bytes) GetFeatureRequestMuscle.clone());
        } else if (Legacy.getOsName().toUpperCase().indexOf("MAC") >= 0) {
            controlResponse = _controller.control((Bytes) GetFeatureRequestMuscle.clone());
        } else {
            // For any other OS the first form is tried, and the second form is tried only if that
            // call throws TerminalException; an exception from the second attempt propagates.
            try {
                controlResponse = _controller.control((Bytes) GetFeatureRequestWindows.clone());
            } catch (TerminalException e) {
                controlResponse = _controller.control((Bytes) GetFeatureRequestMuscle.clone());
            }
        }
        return controlResponse;
    }

    /**
     * Builds the six-byte message block for PIN modification: a count byte, a two-byte language
     * id, then three message index bytes.
     */
    private Bytes getMessageData(SpeModificationParameters spePar) {
        SpeMessageParameters speMsgPar = spePar.getMessageParameters();
        if (speMsgPar == null) {
            // With no message parameters the block is six bytes long, keeping the command layout
            // fixed.
            return new Bytes(3 * 2);
        }
        if (speMsgPar.getLanguageId() > 0xffff) {
            throw new IllegalArgumentException("Illegal language identifier");
        }
        // The language id is written in host byte order; on a little-endian host 0x0409 becomes
        // the bytes 09 04.
        Bytes languageId = (new Bytes(2)).setLong(0, speMsgPar.getLanguageId(), 2);
        if (!Legacy.isBigEndian()) {
            languageId.swapByteOrder();
        }
        Bytes messageData = new Bytes();
        int messageIndices[] = speMsgPar.getMessageIndexes();
        if (messageIndices.length == 0) {
            // An empty index list is marked by the count byte 0xff, followed by the language id
            // and three padding bytes.
            messageData.append(0xff);
            messageData.append(languageId);
            messageData.append(3, 0);
        } else {
            // One index is needed for the new PIN, plus one for the old PIN and one for the
            // confirmation when requested; with requestOld and confirmNew both set, exactly three
            // are required.
            int expectedLength = 1 + (spePar.getConfirmNew() ? 1 : 0);
            expectedLength += (spePar.getRequestOld()) ? 1 : 0;
            if (messageIndices.length != expectedLength) {
                throw new IllegalArgumentException("Wrong number of message indices");
            }
            messageData.append(messageIndices.length);
            messageData.append(languageId);
            messageData.append(messageIndices[0]);
            // Unused index slots are filled with zero, so the block keeps its length of six bytes.
            messageData.append(messageIndices.length > 1 ? messageIndices[1] : 0);
            messageData.append(messageIndices.length > 2 ? messageIndices[2] : 0);
        }
        return messageData;
    }

    /**
     * Builds the four-byte message block for verification: a count byte, a two-byte language id,
     * and one message index byte.
     */
    private Bytes getMessageData(SpeVerificationParameters spePar) {
        SpeMessageParameters speMsgPar = spePar.getMessageParameters();
        if (speMsgPar == null) {
            return new Bytes(2 * 2);
        }
        if (speMsgPar.getLanguageId() > 0xffff) {
            throw new IllegalArgumentException("Illegal language identifier");
        }
        Bytes languageId = (new Bytes(2)).setLong(0, speMsgPar.getLanguageId(), 2);
        if (!Legacy.isBigEndian()) {
            languageId.swapByteOrder();
        }
        Bytes messageData = new Bytes();
        int messageIndices[] = speMsgPar.getMessageIndexes();
        // As for modification, 0xff in the count byte marks that no index was given, and the last
        // byte is zero.
        if (messageIndices.length == 0) {
            messageData.append(0xff);
            messageData.append(languageId);
            messageData.append(0);
        } else {
            if (messageIndices.length != 1) {
                throw new IllegalArgumentException("Number of message indices larger than 1");
            }
            messageData.append(1);
            messageData.append(languageId);
            messageData.append(messageIndices[0]);
        }
        return messageData;
    }

    /**
     * Field order matters because the device reads the block by position: timeouts, three format
     * bytes, two insertion positions, the digit limits, the flags, the validation condition, the
     * message block, padding, the length, then the APDU.
     */
    private Bytes getModificationCommand(SpeModificationParameters spePar) {
        Bytes command = new Bytes();
        command.append(spePar.getSpeTimeout());
        command.append(spePar.getKeyTimeout());
        command.append(getPinFormatData(spePar.getFormat()));
        // Each insertion position fills a single byte, so values above 0xff are rejected.
        if (spePar.getInsertionPositionOld() > 0xff) {
            throw new IllegalArgumentException("Insertion position of old PIN out of range");
        }
        command.append(spePar.getInsertionPositionOld());
        if (spePar.getInsertionPositionNew() > 0xff) {
            throw new IllegalArgumentException("Insertion position of new PIN out of range");
        }
        command.append(spePar.getInsertionPositionNew());
        // The minimum and maximum digit bytes form one 16-bit field in host order; on a
        // little-endian host the maximum byte is written first.
        if (Legacy.isBigEndian()) {
            command.append(spePar.getMinDigits());
            command.append(spePar.getMaxDigits());
        } else {
            command.append(spePar.getMaxDigits());
            command.append(spePar.getMinDigits());
        }
        // Bit 1 requests the old PIN and bit 0 requests confirmation of the new one; with both set
        // the byte is 0x03.
        command.append(((spePar.getRequestOld()) ? 0x02 : 0x00) | ((spePar.getConfirmNew()) ? 0x01 : 0x00));
        int validationCondition = spePar.getValidationCondition();
        // Zero and values above 7 are rejected; bits 0, 1 and 2 are the same condition bits that
        // initProperties reads.
        if (validationCondition == 0 || validationCondition > 7) {
            throw new IllegalArgumentException("Illegal validation condition");
        }
        command.append(validationCondition);
        command.append(getMessageData(spePar));
        // Three padding bytes are placed between the message block and the length field.
        command.append(3, 0);
        // The APDU length goes into four bytes in host order; a 13-byte APDU on a little-endian
        // host gives 0D 00 00 00.
        Bytes len = new Bytes(4).setLong(0, spePar.getCommand().getLength(), 4);
        if (!Legacy.isBigEndian()) {
            len.swapByteOrder();
        }
        command.append(len);
        command.append(spePar.getCommand());
        return command;
    }

    /**
     * Packs the PIN format into three bytes: block position, justification and encoding; length
     * field size and block size; and length field position.
     */
    private Bytes getPinFormatData(ISpePinFormat format) {
        Bytes formatData = new Bytes(3);
        int b;
        // A position that is not a multiple of 8 is taken as a byte count of at most 16 and
        // shifted into bits 3 to 7; for example, 3 gives 0x18.
        if ((format.getBlockPosition() & 0x7) != 0) {
            if (format.getBlockPosition() > (128 / 8)) {
                throw new IllegalArgumentException("PIN block position is not a multiple of 8 bits");
            }
            b = format.getBlockPosition() << 3;
        } else {
            if (format.getBlockPosition() > 128 - 8) {
                throw new IllegalArgumentException("PIN block position is larger than 120 bits");
            }
            // A multiple of 8 is taken as a bit count of at most 120 and marked with 0x80; for
            // example, 16 gives 0x90, and 0 gives 0x80.
            b = 0x80 | format.getBlockPosition();
        }
        if (format.isRightJustification()) {
            b |= 0x4;
        }
        b |= format.getDigitEncoding().getEncoding();
        formatData.set(0, b);

        if (format.getLengthFieldSize() > 15) {
            throw new IllegalArgumentException("PIN length field size is larger than 15 bits");
        }
        if ((format.getBlockSize() & 0x7) != 0) {
            throw new IllegalArgumentException("PIN block size is not a multiple of 8 bits");
        }
        if (format.getBlockSize() > 128 - 8) {
            throw new IllegalArgumentException("PIN block size is larger than 120 bits");
        }
        // The length field size goes into the high nibble and the block size in bytes into the low
        // nibble; a 4-bit length field and a 64-bit block give 0x48.
        b = (format.getLengthFieldSize() << 4) | (format.getBlockSize() >> 3);
        formatData.set(1, b);

        // The same choice as for the block position applies: a value that is not a multiple of 8
        // is stored as is, while a multiple of 8 is divided by 8 and marked with 0x10, so 8 gives
        // 0x11 and 0 gives 0x10.
        if ((format.getLengthFieldPosition() & 0x7) != 0) {
            if (format.getLengthFieldPosition() > (128 / 8)) {
                throw new IllegalArgumentException("PIN length field position is not a multiple of 8 bits");
            }
            b = format.getLengthFieldPosition();
        } else {
            if (format.getLengthFieldPosition() > 128 - 8) {
                throw new IllegalArgumentException("PIN length field position is larger than 120 bits");
            }
            b = 0x10 | (format.getLengthFieldPosition() >> 3);
        }
        formatData.set(2, b);

        return formatData;
    }

    /**
     * Returns the properties of the SPE device.
     *
     * @return the properties
     * @throws TerminalException if an error occurs
     */
    @Override
    public StringProperties getSpeProperties() throws TerminalException {
        // Triggers discovery on first use, then returns a clone so that callers cannot change the
        // cached properties.
        assertInitialized();
        return (StringProperties) _properties.clone();
    }

    /**
     * Same layout as the modification command but without the insertion positions and the flags
     * byte.
     */
    private Bytes getVerificationCommand(SpeVerificationParameters spePar) {
        Bytes command = new Bytes();
        command.append(spePar.getSpeTimeout());
        command.append(spePar.getKeyTimeout());
        command.append(getPinFormatData(spePar.getFormat()));
        if (Legacy.isBigEndian()) {
            command.append(spePar.getMinDigits());
            command.append(spePar.getMaxDigits());
        } else {
            command.append(spePar.getMaxDigits());
            command.append(spePar.getMinDigits());
        }
        int validationCondition = spePar.getValidationCondition();
        if (validationCondition == 0 || validationCondition > 7) {
            throw new IllegalArgumentException("Illegal validation condition");
        }
        command.append(validationCondition);
        command.append(getMessageData(spePar));
        command.append(3, 0);
        Bytes len = new Bytes(4).setLong(0, spePar.getCommand().getLength(), 4);
        if (!Legacy.isBigEndian()) {
            len.swapByteOrder();
        }
        command.append(len);
        command.append(spePar.getCommand());
        return command;
    }

    private boolean hasFeature(Tag tag) {
        return _features.containsKey(tag);
    }

    /**
     * Decodes the property response by position; any exception while reading it, such as a
     * response that is too short, leaves the properties already set and skips the rest.
     */
    private void initProperties(Bytes properties) {
        StringProperties stringProperties = new StringProperties();
        if (properties != null) {
            boolean bigEndian = Legacy.isBigEndian();
            try {
                // The display is reported as present when the first two bytes are not both zero.
                stringProperties.setBooleanProperty("Display", properties.getLong(0, 2) != 0L);
                // Which byte holds the line count depends on host order: on a little-endian host,
                // byte 1 holds the lines and byte 0 the characters per line.
                stringProperties.setIntProperty("DisplayLines", bigEndian ? properties.get(0) : properties.get(1));
                stringProperties.setIntProperty("DisplayCharsPerLine",
                        bigEndian ? properties.get(1) : properties.get(0));
                int validationCondition = properties.get(2);
                stringProperties.setHexIntProperty("ValidationCondition", validationCondition);
                // Bits 0, 1 and 2 of byte 2 give the three flags; for example, 0x03 sets
                // MaxSizeReached and ValidationKeyPressed.
                stringProperties.setBooleanProperty("MaxSizeReached", (validationCondition & 0x01) == 0x01);
                stringProperties.setBooleanProperty("ValidationKeyPressed", (validationCondition & 0x02) == 0x02);
                stringProperties.setBooleanProperty("TimeoutOccured", (validationCondition & 0x04) == 0x04);
                stringProperties.setBooleanProperty("DifferentTimeouts", properties.get(3) != 0);
            } catch (Exception e) {
                // a too short property response leaves the remaining properties unset
            }
        }

        // These flags are set even without a property response; each operation counts as supported
        // through its direct feature or through its start and finish pair.
        stringProperties.setBooleanProperty("VerifyPin", hasFeature(FeatureVerifyPinDirect)
                || hasFeature(FeatureVerifyPinStart) && hasFeature(FeatureVerifyPinFinish));
        stringProperties.setBooleanProperty("ModifyPin", hasFeature(FeatureModifyPinDirect)
                || hasFeature(FeatureModifyPinStart) && hasFeature(FeatureModifyPinFinish));
        stringProperties.setBooleanProperty("SpeEvents", hasFeature(FeatureGetKeyPressed));
        stringProperties.setBooleanProperty("Abort", hasFeature(FeatureAbort));
        // Assigned last, so assertInitialized sees a non-null value only once the properties are
        // complete.
        _properties = stringProperties;
    }

    /**
     * Outputs a PIN modification prompt to the
     * user on a device of the terminal and waits for the PIN modification.
     * The "Verify old PIN" command is sent to the smartcard if requested.
     * If verification was successful the "Change Reference Data" command is sent to the smartcard
     * with a new PIN as the new reference data.
     *
     * @param modPar the parameters for the PIN modification
     * @return the status bytes of the PIN verify or modify change response
     * @throws SpeTerminalException if an error occurs
     */
    @Override
    public ResponseApdu modifyPin(SpeModificationParameters modPar) throws SpeTerminalException {
        // Without a listener the direct feature is preferred over start/finish; with a listener
        // only start/finish plus key polling is used, even when the direct feature exists.
        speAssertInitialized();
        if (modPar.getSpeEventListener() == null) {
            if (hasFeature(FeatureModifyPinDirect)) {
                return modifyPinDirect(modPar);
            }
            if (hasFeature(FeatureModifyPinStart) && hasFeature(FeatureModifyPinFinish)) {
                return modifyPinIndirect(modPar);
            }
        } else if (hasFeature(FeatureModifyPinStart) && hasFeature(FeatureModifyPinFinish) && hasFeature(
                FeatureGetKeyPressed)) {
            return modifyPinIndirect(modPar);
        }
        throw new SpeTerminalException(SpeTerminalException.UnsupportedOperation,
                "Modify PIN SPE operation not supported");
    }

    private ResponseApdu modifyPinDirect(SpeModificationParameters modPar) throws SpeTerminalException {
        Bytes controlCode = getControlCode(FeatureModifyPinDirect);
        controlCode.append(getModificationCommand(modPar));
        return speControlApdu(controlCode);
    }

    /**
     * The response to the start call is not used; the result is the response to the finish call,
     * or to the abort call when the listener stopped input and abort is supported.
     */
    private ResponseApdu modifyPinIndirect(SpeModificationParameters modPar) throws SpeTerminalException {
        Bytes controlCode = getControlCode(FeatureModifyPinStart);
        controlCode.append(getModificationCommand(modPar));
        speControl(controlCode);
        if (modPar.getSpeEventListener() != null) {
            if (runEventLoop(modPar)) {
                if (hasFeature(FeatureAbort)) {
                    return speControlApdu(getControlCode(FeatureAbort));
                }
            }
        }
        // When the listener stopped input but abort is not supported, finish is still sent.
        return speControlApdu(getControlCode(FeatureModifyPinFinish));
    }

    /**
     * Polls key presses until a stop condition is met, and returns true only when the listener
     * itself stopped input.
     */
    private boolean runEventLoop(SpeParameters spePar) throws SpeTerminalException {
        int pinLength = 0;
        boolean controlStringNeeded = false;
        boolean keepGoing = true;
        while (keepGoing) {
            Bytes controlResponse = speControl(getControlCode(FeatureGetKeyPressed));
            if (controlResponse.isEmpty()) {
                throw new SpeTerminalException("Unexpected empty get key pressed response");
            }
            // Only the first byte of the response is read as the key code, and it is passed to the
            // listener before any counting.
            int keyPressed = controlResponse.get(0);
            keepGoing = spePar.getSpeEventListener().speEvent(keyPressed);
            if (keepGoing) {
                switch (keyPressed) {
                // Each '+' adds one to the digit count, backspace removes one but not below zero,
                // newline resets the count to zero, and 0 continues polling; any other code ends
                // the loop without requesting an abort.
                case '+':
                    pinLength++;
                    break;
                case '\b':
                    if (pinLength > 0) {
                        pinLength--;
                    }
                    break;
                case '\n':
                    pinLength = 0;
                    break;
                case 0:
                    break;
                default:
                    keepGoing = false;
                    break;
                }
                // With validation bit 0 set, the loop ends once the count reaches the maximum;
                // with a maximum of 4, the fourth '+' ends polling and finish follows.
                if ((spePar.getValidationCondition() & 0x01) == 0x01) { // "Validation condition PIN maximum size"
                    if (pinLength >= spePar.getMaxDigits()) {
                        keepGoing = false;
                    }
                }
            } else {
                // the listener stopped the input, so the operation has to be aborted
                controlStringNeeded = true;
            }
        }
        return controlStringNeeded;
    }

    /**
     * Wraps any failure during discovery in SpeTerminalException, so that the PIN operations
     * declare only that type.
     */
    private void speAssertInitialized() throws SpeTerminalException {
        try {
            assertInitialized();
        } catch (Exception e) {
            throw new SpeTerminalException(e);
        }
    }

    /**
     * Returns the raw control response unchanged and wraps any exception from the controller.
     */
    private Bytes speControl(Bytes controlBytes) throws SpeTerminalException {
        Bytes controlResponse;
        try {
            controlResponse = _controller.control(controlBytes);
        } catch (Exception e) {
            throw new SpeTerminalException(e);
        }
        return controlResponse;
    }

    /**
     * An empty control response yields null; a non-empty one is parsed with createChecked.
     */
    private ResponseApdu speControlApdu(Bytes controlBytes) throws SpeTerminalException {
        ResponseApdu responseApdu = null;
        try {
            Bytes controlResponse = _controller.control(controlBytes);
            if (!controlResponse.isEmpty()) {
                responseApdu = ResponseApdu.createChecked(controlResponse);
            }
        } catch (Exception e) {
            throw new SpeTerminalException(e);
        }
        // Status words listed in SpeTerminalException.ErrorCodes become an exception carrying that
        // word; any other status word is returned to the caller.
        if (responseApdu != null &&
                SpeTerminalException.ErrorCodes.containsKey(new Integer(responseApdu.getStatusWord()))) {
            throw new SpeTerminalException(responseApdu.getStatusWord());
        }
        return responseApdu;
    }

    /**
     * Outputs a PIN verification prompt on a device to the
     * user of the terminal and waits for the PIN input.
     * The "Verify" command is sent to the smartcard afterwords with the PIN as the reference data.
     *
     * @param verPar the parameters for the PIN verification
     * @return the status bytes of the PIN verify response
     * @throws SpeTerminalException if an error occurs
     */
    @Override
    public ResponseApdu verifyPin(SpeVerificationParameters verPar) throws SpeTerminalException {
        // Uses the same choice as modifyPin: direct without a listener if available, otherwise
        // start/finish, which needs key polling when a listener is set.
        speAssertInitialized();
        if (verPar.getSpeEventListener() == null) {
            if (hasFeature(FeatureVerifyPinDirect)) {
                return verifyPinDirect(verPar);
            }
            if (hasFeature(FeatureVerifyPinStart) && hasFeature(FeatureVerifyPinFinish)) {
                return verifyPinIndirect(verPar);
            }
        } else if (hasFeature(FeatureVerifyPinStart) && hasFeature(FeatureVerifyPinFinish) && hasFeature(
                FeatureGetKeyPressed)) {
            return verifyPinIndirect(verPar);
        }
        throw new SpeTerminalException(SpeTerminalException.UnsupportedOperation,
                "Verify PIN SPE operation not supported");
    }

    private ResponseApdu verifyPinDirect(SpeVerificationParameters verPar) throws SpeTerminalException {
        Bytes controlCode = getControlCode(FeatureVerifyPinDirect);
        controlCode.append(getVerificationCommand(verPar));
        return speControlApdu(controlCode);
    }

    /**
     * Mirrors modifyPinIndirect using the verification start and finish features.
     */
    private ResponseApdu verifyPinIndirect(SpeVerificationParameters verPar) throws SpeTerminalException {
        Bytes controlCode = getControlCode(FeatureVerifyPinStart);
        controlCode.append(getVerificationCommand(verPar));
        speControl(controlCode);
        if (verPar.getSpeEventListener() != null) {
            if (runEventLoop(verPar)) {
                if (hasFeature(FeatureAbort)) {
                    return speControlApdu(getControlCode(FeatureAbort));
                }
            }
        }
        return speControlApdu(getControlCode(FeatureVerifyPinFinish));
    }
}

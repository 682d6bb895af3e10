/*
 * Drives PcscSpeController through a lambda IController that records every control block in
 * _controls and answers by content. The block 42 00 0D 48 gets the two feature entries, blocks
 * starting with the verify code get 9000, and all others get 6400. The controller learns its
 * features from that first answer. Each later PIN operation sends one block, whose exact bytes the
 * test compares with the last recorded entry. Modify blocks always get 6400, which the controller
 * must turn into a timeout exception.
 */
package com.melnerio.offcard.terminal.spe.pcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.melnerio.offcard.terminal.IController;
import com.melnerio.offcard.terminal.spe.SpeMessageParameters;
import com.melnerio.offcard.terminal.spe.SpeModificationParameters;
import com.melnerio.offcard.terminal.spe.SpePinFormat;
import com.melnerio.offcard.terminal.spe.SpeTerminalException;
import com.melnerio.offcard.terminal.spe.SpeVerificationParameters;
import com.melnerio.offcard.util.Bytes;

/**
 * The PC/SC secure PIN entry controller against a reader that reports the direct verify and modify
 * features (PC/SC part 10 control codes 42330006, 42330007) and records the blocks it gets.
 */
public class PcscSpeControllerTest
{
    private final List<Bytes> _controls = new ArrayList<Bytes>();

    /**
     * Every block is recorded before it is answered, so the last list entry is always the block of
     * the most recent call.
     */
    private final IController _reader = command -> {
        _controls.add(command);
        // Only this exact block gets the feature list: two entries, each a tag, length 4 and a
        // four-byte control code.
        if (command.equals(new Bytes("42 00 0D 48")))
            return new Bytes("06 04 42 33 00 06 07 04 42 33 00 07");
        // getLeft(4) compares only the control-code prefix, so any verify block succeeds, whatever
        // its body.
        if (command.getLeft(4).equals(new Bytes("42 33 00 06")))
            return new Bytes("90 00");
        // Modify blocks fall through to 6400, which the test expects the controller to report as a
        // timeout.
        return new Bytes("64 00");
    };

    @Test
    public void verifyAndModifyBlocks() throws Exception
    {
        PcscSpeController controller = new PcscSpeController(_reader);
        // The default false would come back if the feature answer named no verify code, so true
        // shows the controller parsed the reader's answer.
        assertTrue(controller.getSpeProperties().getBooleanProperty("VerifyPin", false));

        Bytes verify = new Bytes("00 20 00 01 08 30 30 30 30 30 30 30 30");
        // The digit bounds 4 and 8 appear in the block as 08 04, maximum first.
        assertEquals(0x9000, controller.verifyPin(new SpeVerificationParameters(verify, SpePinFormat.Ascii8Bytes, 4, 8))
                .getStatusWord());
        // timeouts, format (bytes, ASCII), block size 8 bytes, length field at byte 0, max/min
        // digits, validation key, no messages, prologue, APDU length (little endian), APDU
        assertEquals(new Bytes("42 33 00 06 0F 0F 82 08 10 08 04 02 00 00 00 00 00 00 00 0D 00 00 00").append(verify),
                _controls.get(_controls.size() - 1));

        // The modify APDU is 21 bytes (five header bytes plus 16 PIN bytes), giving 15 00 00 00 in
        // the block, just as the 13-byte verify APDU gave 0D 00 00 00.
        Bytes modify = new Bytes("00 24 00 01 10 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30");
        try
        {
            // 5 and 13 are the old and new PIN offsets; they appear as 05 0D right after the block
            // size byte.
            controller.modifyPin(new SpeModificationParameters(modify, 5, 13, SpePinFormat.Ascii8Bytes, 4, 8));
            fail("reader timeout not reported");
        }
        catch (SpeTerminalException e)
        {
            // The reader's 6400 answer surfaces as the Timeout code, not as a response.
            assertEquals(SpeTerminalException.Timeout, e.getSpeErrorCode());
        }
        // old and new PIN offsets, old PIN requested and new PIN confirmed, six message bytes
        assertEquals(new Bytes("42 33 00 07 0F 0F 82 08 10 05 0D 08 04 03 02 00 00 00 00 00 00 00 00 00 15 00 00 00")
                .append(modify), _controls.get(_controls.size() - 1));

        // one prompt, one message index: the message block keeps its six bytes
        SpeModificationParameters oneMessage = new SpeModificationParameters(modify, 5, 13, SpePinFormat.Ascii8Bytes, 4, 8);
        // Turning off the old-PIN request and the new-PIN confirmation changes that byte from 03
        // to 00 in the expected block.
        oneMessage.setRequestOld(false);
        oneMessage.setConfirmNew(false);
        // Language 0x0409 is written little endian as 09 04, followed by the single message index
        // 1, while the message area keeps its six-byte size.
        oneMessage.setMessageParameters(new SpeMessageParameters(0x0409, new int[] { 1 }));
        try
        {
            controller.modifyPin(oneMessage);
            fail("reader timeout not reported");
        }
        catch (SpeTerminalException expected)
        {
        }
        assertEquals(new Bytes("42 33 00 07 0F 0F 82 08 10 05 0D 08 04 00 02 01 09 04 01 00 00 00 00 00 15 00 00 00")
                .append(modify), _controls.get(_controls.size() - 1));
    }

    @Test
    public void refusesIllegalValidationCondition() throws Exception
    {
        SpeVerificationParameters parameters = new SpeVerificationParameters(new Bytes("00 20 00 01"),
                SpePinFormat.Ascii8Bytes, 4, 8);
        // Condition 0 is refused with IllegalArgumentException rather than a terminal exception.
        parameters.setValidationCondition(0);
        try
        {
            new PcscSpeController(_reader).verifyPin(parameters);
            fail("validation condition 0 accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}

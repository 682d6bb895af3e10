/*
 * Opens a session on the terminal aliased "Card", logs the card's answer-to-reset, sends one ISO
 * 7816 SELECT by AID and requires status 9000 before disconnecting.
 */
package demo;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.documentation.Description;
import com.melnerio.offcard.trex.core.documentation.TestID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

/**
 * A test case that talks ISO 7816 to the terminal the alias "Card" names in the configuration.
 */
@TestID("Example.Select")
@Description("Connects to the card and selects the issuer security domain.")
public class SelectTest extends TestCase {

    /**
     * These are the same eight bytes as the default AID of GpCardType.GlobalPlatform211.
     */
    private static final byte[] ISD_AID = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00 };

    @Override
    public Result focus() {
        APDUSession session = APDUTerminal.getInstanceByAlias("Card").createSession(getContext());
        ATR atr = session.connect();
        logInfo("ATR: " + atr);
        // CLA 00, INS A4, P1 04 (select by name) and P2 00 carry ISD_AID as data, and checkSW is
        // given 0x9000 as the only accepted status word.
        session.transmit(new APDUCommand("SELECT", 0x00, 0xA4, 0x04, 0x00, ISD_AID)).checkSW(0x9000);
        session.disconnect();
        return Result.OK;
    }
}

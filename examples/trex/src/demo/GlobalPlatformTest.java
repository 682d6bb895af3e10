/*
 * Runs one flow over a single connection. The plain session connects, and the command set built by
 * the test context selects the issuer security domain on it. A secure channel is then opened over
 * that same session, and a status query goes through the secure session before the plain session
 * disconnects.
 */
package demo;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.documentation.Description;
import com.melnerio.offcard.trex.core.documentation.TestID;
import com.melnerio.offcard.trex.smartcard.globalplatform.GlobalPlatformCommandSet;
import com.melnerio.offcard.trex.smartcard.globalplatform.SecureChannelAPDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

import java.io.IOException;

/**
 * A test case of the GlobalPlatform command set on the card the alias "Card" names; keys and the
 * issuer security domain come from [CommandSet/GlobalPlatformCommandSet].
 */
@TestID("Example.GlobalPlatform")
@Description("Opens a secure channel to the issuer security domain and gets its status.")
public class GlobalPlatformTest extends TestCase {

    @Override
    public Result focus() {
        APDUSession session = APDUTerminal.getInstanceByAlias("Card").createSession(getContext());
        session.connect();
        GlobalPlatformCommandSet gp = getContext().createCommandSet(GlobalPlatformCommandSet.class);
        // The select has to come first because openSecureChannel is sent on this same session.
        gp.selectIssuerSecurityDomain(session).checkOK();
        try {
            SecureChannelAPDUSession secure = gp.openSecureChannel(session);
            gp.getStatusOfOPEN(secure).checkOK();
        } catch (IOException e) {
            // focus declares no checked exceptions, so an IOException from the secure channel
            // leaves as an unchecked IllegalStateException that carries it as cause.
            throw new IllegalStateException(e);
        }
        session.disconnect();
        return Result.OK;
    }
}

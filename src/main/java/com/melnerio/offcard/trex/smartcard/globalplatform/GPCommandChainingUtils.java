/*
 * Decides how GlobalPlatform command chaining applies: a chaining type, read from the current test
 * run's "Specifications/GlobalPlatform" configuration and defaulting to GP221, selects the
 * Amendment E variant, and only DELETE, INSTALL and PUT KEY qualify.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;

final class GPCommandChainingUtils {

    /**
     * Read once at class initialization, so later configuration changes have no effect.
     */
    private static final CommandChainingType COMMAND_CHAINING_TYPE
            = TRex.getCurrentTestRun().getConfiguration().getSection("Specifications/GlobalPlatform")
            .getValue("CommandChainingType", CommandChainingType.GP221);

    private GPCommandChainingUtils() { }

    static boolean useAmendementECommandChaining() {
        return COMMAND_CHAINING_TYPE == CommandChainingType.GP221_AMENDMENT_E;
    }

    static boolean isCommandChainingEnabledINS(APDUCommand cmd) {
        // Masking with 0xFF yields 0..255, so labels such as 0xE4 can match.
        switch (cmd.getINS() & 0xFF) {
            case 0xE4: // DELETE
            case 0xE6: // INSTALL
            case 0xD8: // PUT KEY
                return true;
        }
        return false;
    }

    enum CommandChainingType {
        GP221,
        GP221_AMENDMENT_E
    }
}

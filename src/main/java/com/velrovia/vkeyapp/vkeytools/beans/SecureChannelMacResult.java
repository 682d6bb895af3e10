/*
 * Pairs an APDU command that already carries its MAC with the MAC chain value, so that both
 * results of one MAC computation can be returned together.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;

/**
 * description：加入mac之后的apdu命令以及mac chain值
 *
 */

public class SecureChannelMacResult {
    private CommandApdu apduWithMac;//加上mac值得apdu命令
    private Bytes chain;//mac chain值

    public CommandApdu getApduWithMac() {
        return apduWithMac;
    }

    public void setApduWithMac(CommandApdu apduWithMac) {
        this.apduWithMac = apduWithMac;
    }

    public Bytes getChain() {
        return chain;
    }

    public void setChain(Bytes chain) {
        this.chain = chain;
    }
}

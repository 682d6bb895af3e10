/*
 * Exercises the HCP message classes without any terminal. Each message is built from bytes or
 * parsed from them, then checked through chained check calls that return the typed message. The
 * test then checks TAR constants and the EA template that the toolkit install parameters go into.
 */
package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallRole;

import java.util.Arrays;

/**
 * Builds and parses HCI commands, events and responses, names them from their gate, checks TARs
 * and toolkit install parameters.
 */
public class HCIMessagesTestCase extends TestCase {

  @Override
  public Result focus() {
    // ANY_GET_PARAMETER of parameter 0x05: header 0x02
    HCICommand getParameter = new HCICommand(0x02, (byte) 0x05);
    // Header 0x02 is type bits 00 (command) with instruction 0x02, followed by the single data
    // byte.
    assert Arrays.equals(getParameter.toByteArray(), new byte[] { 0x02, 0x05 });
    HCIMessage.createMessage(getParameter.toByteArray()).checkCommand().checkInstruction(0x02).checkData((byte) 0x05);

    // response ANY_OK (0x80) with the parameter value, event EVT_POST_DATA (0x42) on a gate
    HCIResponse ok = HCIMessage.createMessage("80 01 02").checkResponse().checkInstruction(0x00).checkDataLength(2);
    // The two data bytes 01 02 after header 0x80 read as an unsigned big-endian short give 0x0102.
    assert ok.getDataShortUnsigned(0) == 0x0102;
    // 0x42 has type bits 01 (event) and event code 0x02, with one data byte 0x11.
    HCIEvent event = HCIMessage.createMessage(new byte[] { 0x42, 0x11 }).checkEvent();
    assert event.guessNameFromGate(0x00, false).toLogString().contains("EVT_POST_DATA") : event.toLogString();
    // Header 0xC5 has both top bits set, which the parser takes as proprietary; its low six bits
    // give instruction 0x05.
    HCIMessage.createMessage("C5").checkProprietary().checkInstruction(0x05);

    // TAR of the issuer security domain (expanded, automatic)
    assert new TAR("B2 01 00").equals(TAR.ISSUER_SECURITY_DOMAIN_EXPANDED_AUTOMATIC);
    // The three TAR bytes B2 01 01 pack big-endian into the int 0xB20101.
    assert TAR.SCWS.asInt() == 0xB20101;

    // UICC toolkit application parameters go into tag EA, the access parameters next to them
    InstallParameters parameters = new InstallParameters(InstallRole.INSTALL)
        .set(ToolkitInstallParameterToken.UICC_TOOLKIT_APPLICATION_PARAMETERS, "01 00 01 00")
        .set(ToolkitInstallParameterToken.UICC_ACCESS_PARAMETERS, "00 01 00");
    // Both tokens become children of one EA template, not of separate ones.
    assert parameters.getRootTLV().find(0xEA).numberOfChildTLVs() == 2 : parameters;
    assert Arrays.equals(parameters.get(ToolkitInstallParameterToken.UICC_ACCESS_PARAMETERS), new byte[] { 0, 1, 0 });
    parameters.remove(ToolkitInstallParameterToken.UICC_TOOLKIT_APPLICATION_PARAMETERS);
    parameters.remove(ToolkitInstallParameterToken.UICC_ACCESS_PARAMETERS);
    // Removing the last child drops the EA template itself, so find returns null.
    assert parameters.getRootTLV().find(0xEA) == null : parameters;
    return Result.OK;
  }
}

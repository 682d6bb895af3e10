package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.util.ApduListenerUtil;
import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Implementation of an apdu control listener which prints sent and received APDUs together with a description
 * of the command, the status word and execution times. Additionally, it counts warnings and errors, supports
 * a time limit for the execution of single APDUs and keeps track of the maximum execution time.
 */
public class CommandApduControlListener implements IApduControlListener {
	/**
	 * These INS maps are static, filled once by initMaps when the class loads, and shared by every
	 * listener instance. Keys are INS bytes as unsigned decimal ints, so 228 is INS 0xE4 and 130
	 * is 0x82.
	 */
	protected static Map s_oGPInsMap = new HashMap();
	protected static Map s_oUSIM_CLA_00_InsMap = new HashMap();
	protected static Map s_oUSIM_CLA_80_InsMap = new HashMap();
	protected static Map s_oSIMInsMap = new HashMap();
	/**
	 * Keys are the whole status word as one int, with SW1 in the high byte and SW2 in the low
	 * byte, so 0x6A82 is SW1 6A and SW2 82.
	 */
	protected static Map s_oSWMap = new HashMap();

	/**
	 * This map is empty here. Any entry added to it is printed first for its INS, whatever the
	 * CLA, before the CLA-specific description.
	 */
	protected static Map s_oPropInsMap = new HashMap();
	/**
	 * These arrays are derived from the map key sets at the end of initMaps. Their element order
	 * follows HashMap iteration rather than insertion order, so an index carries no meaning.
	 */
	protected static byte[] s_abUSIM_CLA_00_INS;
	protected static byte[] s_abUSIM_CLA_80_INS;
	protected static byte[] s_abSIM_INS;
	protected static byte[] s_abTelco_INS;

	/**
	 * Unlike the static maps, these fields are per instance despite the s_ prefix. Each vector
	 * holds one entry per warning or error in trigger order, and an entry may be null.
	 */
	protected Vector s_vStackErrorTraces, s_vStackWarningTraces;
	/**
	 * Zero means no limit. apduReceived warns only when the limit is above 0 and strictly
	 * exceeded.
	 */
	protected long s_lTimeLimit = 0;

    static {
        // This runs before any instance exists, so the static getSW12Description can use s_oSWMap
        // without constructing a listener.
        initMaps();
    }

    public CommandApduControlListener() {
        s_vStackErrorTraces = new Vector();
        s_vStackWarningTraces = new Vector();
        // The overall execution time in printSummary is measured from construction, not from the
        // first command.
        s_lStartTime = System.currentTimeMillis();
    }

    protected static void initMaps() {
        // GlobalPlatform
        s_oGPInsMap.put(new Integer(228), "GP - DELETE");
        s_oGPInsMap.put(new Integer(202), "GP - GET DATA");
        s_oGPInsMap.put(new Integer(203), "GP - GET DATA");
        s_oGPInsMap.put(new Integer(242), "GP - GET STATUS");
        s_oGPInsMap.put(new Integer(230), "GP - INSTALL");
        s_oGPInsMap.put(new Integer(232), "GP - LOAD");
        s_oGPInsMap.put(new Integer(216), "GP - PUT KEY");
        s_oGPInsMap.put(new Integer(240), "GP - SET STATUS");
        s_oGPInsMap.put(new Integer(226), "GP - STORE DATA");
        s_oGPInsMap.put(new Integer(80), "GP - INITIALIZE UPDATE");
        s_oGPInsMap.put(new Integer(130), "GP - EXTERNAL AUTHENTICATE");
        
        // SIM INS-Codes from GSM 11.11
        s_oSIMInsMap.put(new Integer(164), "SIM - SELECT");
        s_oSIMInsMap.put(new Integer(242), "SIM - STATUS"); // gleiche INS-Code wie Status unter GP, jedoch anderer CLA (SIM = A0)
        s_oSIMInsMap.put(new Integer(176), "SIM - READ BINARY");
        s_oSIMInsMap.put(new Integer(214), "SIM - UPDATE BINARY");
        s_oSIMInsMap.put(new Integer(178), "SIM - READ RECORD");
        s_oSIMInsMap.put(new Integer(220), "SIM - UPDATE RECORD");
        s_oSIMInsMap.put(new Integer(162), "SIM - SEEK");
        s_oSIMInsMap.put(new Integer(50), "SIM - INCREASE");
        s_oSIMInsMap.put(new Integer(32), "SIM - VERIFY CHV");
        s_oSIMInsMap.put(new Integer(36), "SIM - CHANGE CHV");
        s_oSIMInsMap.put(new Integer(38), "SIM - DISABLE CHV");
        s_oSIMInsMap.put(new Integer(40), "SIM - ENABLE CHV");
        s_oSIMInsMap.put(new Integer(44), "SIM - UNBLOCK CHV");
        s_oSIMInsMap.put(new Integer(4), "SIM - INVALIDATE");
        s_oSIMInsMap.put(new Integer(68), "SIM - REHABILITATE");
        s_oSIMInsMap.put(new Integer(136), "SIM - RUN GSM");
        s_oSIMInsMap.put(new Integer(250), "SIM - SLEEP");
        s_oSIMInsMap.put(new Integer(192), "SIM - GET RESPONSE");
        s_oSIMInsMap.put(new Integer(16), "SIM - TERMINAL PROFILE");
        s_oSIMInsMap.put(new Integer(194), "SIM - ENVELOPE");
        s_oSIMInsMap.put(new Integer(18), "SIM - FETCH");
        s_oSIMInsMap.put(new Integer(20), "SIM - TERMINAL RESPONSE");

        // USIM INS-Codes from 3GPP TS 102.221 (CLA = 00)
        s_oUSIM_CLA_00_InsMap.put(new Integer(164), "USIM - SELECT"); // gleiche INS-Codes wie GSM 11.11, jedoch anderer CLA (=00)
        s_oUSIM_CLA_00_InsMap.put(new Integer(176), "USIM - READ BINARY");
        s_oUSIM_CLA_00_InsMap.put(new Integer(214), "USIM - UPDATE BINARY");
        s_oUSIM_CLA_00_InsMap.put(new Integer(178), "USIM - READ RECORD");
        s_oUSIM_CLA_00_InsMap.put(new Integer(220), "USIM - UPDATE RECORD");
        s_oUSIM_CLA_00_InsMap.put(new Integer(162), "USIM - SEARCH RECORD");
        s_oUSIM_CLA_00_InsMap.put(new Integer(32), "USIM - VERIFY PIN");
        s_oUSIM_CLA_00_InsMap.put(new Integer(36), "USIM - CHANGE PIN");
        s_oUSIM_CLA_00_InsMap.put(new Integer(38), "USIM - DISABLE PIN");
        s_oUSIM_CLA_00_InsMap.put(new Integer(40), "USIM - ENABLE PIN");
        s_oUSIM_CLA_00_InsMap.put(new Integer(44), "USIM - UNBLOCK PIN");
        s_oUSIM_CLA_00_InsMap.put(new Integer(4), "USIM - DEACTIVATE FILE");
        s_oUSIM_CLA_00_InsMap.put(new Integer(68), "USIM - ACTIVATE FILE");
        s_oUSIM_CLA_00_InsMap.put(new Integer(136), "USIM - AUTHENTICATE");
        s_oUSIM_CLA_00_InsMap.put(new Integer(137), "USIM - AUTHENTICATE"); // 2 INS-Codes
        s_oUSIM_CLA_00_InsMap.put(new Integer(132), "USIM - GET CHALLENGE");
        s_oUSIM_CLA_00_InsMap.put(new Integer(192), "USIM - GET RESPONSE"); // gleiche INS-Codes wie GSM 11.11, jedoch anderer CLA (=00)
        s_oUSIM_CLA_00_InsMap.put(new Integer(112), "USIM - MANAGE CHANNEL");
        s_oUSIM_CLA_00_InsMap.put(new Integer(115), "USIM - MANAGE SECURE CHANNEL");
        s_oUSIM_CLA_00_InsMap.put(new Integer(117), "USIM - TRANSACT DATA");
        s_oUSIM_CLA_00_InsMap.put(new Integer(224), "USIM - CREATE FILE");
        s_oUSIM_CLA_00_InsMap.put(new Integer(228), "USIM - DELETE FILE"); // gleiche INS-Codes wie GP, jedoch anderer CLA (00)
        s_oUSIM_CLA_00_InsMap.put(new Integer(230), "USIM - TERMINATE DF"); // gleiche INS-Codes wie GP, jedoch anderer CLA (00)
        s_oUSIM_CLA_00_InsMap.put(new Integer(232), "USIM - TERMINATE EF"); // gleiche INS-Codes wie GP, jedoch anderer CLA (00)
        s_oUSIM_CLA_00_InsMap.put(new Integer(254), "USIM - TERMINATE CARD USAGE");

        // USIM INS-Codes from 3GPP TS 102.221 (CLA = 80)
        s_oUSIM_CLA_80_InsMap.put(new Integer(242), "USIM - STATUS"); // gleiche INS-Codes wie GP, jedoch anderer CLA (80)
        s_oUSIM_CLA_80_InsMap.put(new Integer(50), "USIM - INCREASE");
        s_oUSIM_CLA_80_InsMap.put(new Integer(203), "USIM - RETRIEVE DATA");
        s_oUSIM_CLA_80_InsMap.put(new Integer(219), "USIM - SET DATA");
        s_oUSIM_CLA_80_InsMap.put(new Integer(138), "USIM - TERMINAL CAPABILITY");
        s_oUSIM_CLA_80_InsMap.put(new Integer(16), "USIM - TERMINAL PROFILE"); // gleiche INS-Codes wie GSM 11.11, jedoch anderer CLA (=80)
        s_oUSIM_CLA_80_InsMap.put(new Integer(194), "USIM - ENVELOPE"); // gleiche INS-Codes wie GSM 11.11, jedoch anderer CLA (=80)
        s_oUSIM_CLA_80_InsMap.put(new Integer(18), "USIM - FETCH"); // gleiche INS-Codes wie GSM 11.11, jedoch anderer CLA (=80)
        s_oUSIM_CLA_80_InsMap.put(new Integer(20), "USIM - TERMINAL RESPONSE"); // gleiche INS-Codes wie GSM 11.11, jedoch anderer CLA (=80)
        s_oUSIM_CLA_80_InsMap.put(new Integer(212), "USIM - RESIZE FILE");

        // Each int key is narrowed to a byte, so keys above 127 become negative: 228 is stored as
        // -28.
        s_abUSIM_CLA_00_INS = new byte[s_oUSIM_CLA_00_InsMap.size()];
        int iCnt = 0;
        Set s = s_oUSIM_CLA_00_InsMap.keySet();
        for (Iterator i = s.iterator(); i.hasNext(); ) {
            s_abUSIM_CLA_00_INS[iCnt++] = (byte) (((Integer) i.next()).intValue());
        }

        s_abUSIM_CLA_80_INS = new byte[s_oUSIM_CLA_80_InsMap.size()];
        iCnt = 0;
        s = s_oUSIM_CLA_80_InsMap.keySet();
        for (Iterator i = s.iterator(); i.hasNext(); ) {
            s_abUSIM_CLA_80_INS[iCnt++] = (byte) (((Integer) i.next()).intValue());
        }

        s_abSIM_INS = new byte[s_oSIMInsMap.size()];
        iCnt = 0;
        s = s_oSIMInsMap.keySet();
        for (Iterator i = s.iterator(); i.hasNext(); ) {
            s_abSIM_INS[iCnt++] = (byte) (((Integer) i.next()).intValue());
        }

        // The three arrays are concatenated without removing duplicates, e.g. 164 appears for both
        // SIM and USIM CLA 00. The length is 22 + 25 + 10 = 57.
        s_abTelco_INS = new byte[s_abSIM_INS.length + s_abUSIM_CLA_00_INS.length + s_abUSIM_CLA_80_INS.length];
        for (int i = 0; i < s_abSIM_INS.length; i++) {
            s_abTelco_INS[i] = s_abSIM_INS[i];
        }
        for (int i = 0, j = s_abSIM_INS.length; i < s_abUSIM_CLA_00_INS.length; i++, j++) {
            s_abTelco_INS[j] = s_abUSIM_CLA_00_INS[i];
        }
        for (int i = 0, j = s_abSIM_INS.length + s_abUSIM_CLA_00_INS.length; i < s_abUSIM_CLA_80_INS.length; i++, j++) {
            s_abTelco_INS[j] = s_abUSIM_CLA_80_INS[i];
        }

        // Allgemeine Statuscodes (ISO 7816-4 Tabelle 5, 6, 7 und 8; GSM 11.11; 3GPP TS 102.221)
        s_oSWMap.put(new Integer(0x9000), "Normal ending of command");
        s_oSWMap.put(new Integer(0x9210), "Insufficient memory");
        s_oSWMap.put(new Integer(0x9240), "Writing to EEPROM not successful");
        s_oSWMap.put(new Integer(0x9300), "Error: SIM Application Toolkit is busy");
        s_oSWMap.put(new Integer(0x9400), "No EF selected");
        s_oSWMap.put(new Integer(0x9402), "Address range exceeded");
        s_oSWMap.put(new Integer(0x9404), "FID not found, record not found or comparison pattern not found");
        s_oSWMap.put(new Integer(0x9408), "Selected file type does not match command");
        s_oSWMap.put(new Integer(0x9484), "Error: GP: Algorithm not supported");
        s_oSWMap.put(new Integer(0x9485), "Error: GP: Invalid key check value");
        s_oSWMap.put(new Integer(0x9802), "No PIN defined");
        s_oSWMap.put(new Integer(0x9804), "Access conditions not satisfied, authentication failed");
        s_oSWMap.put(new Integer(0x9834), "Error, out of sequence (Command run out of sequence)");
        s_oSWMap.put(new Integer(0x9835), "ASK RANDOM or GIVE RANDOM not executed");
        s_oSWMap.put(new Integer(0x9840), "PIN verification not successful");
        s_oSWMap.put(new Integer(0x9850), "Error: INCREASE cannot be performed, max value reached");
        s_oSWMap.put(new Integer(0x9862), "Error: Authentication error, application specific");
        s_oSWMap.put(new Integer(0x9863), "Error: Security session or association expired");
        s_oSWMap.put(new Integer(0x6200), "Warning: No information given, state of non volatile memory unchanged | " +
        		"GP: Logical Channel already closed");
        s_oSWMap.put(new Integer(0x6281), "Warning: Part of returned data may be corrupted");
        s_oSWMap.put(new Integer(0x6282), "Warning: End of file or record reached before reading Le bytes");
        s_oSWMap.put(new Integer(0x6283), "Warning: Selected file deactivated/invalidated | " +
        		"GP: Card Life Cycle State is CARD_LOCKED");
        s_oSWMap.put(new Integer(0x6284), "Warning: File control information not formatted");
        s_oSWMap.put(new Integer(0x6285), "Warning: Selected file in termination state");
        s_oSWMap.put(new Integer(0x6286), "Warning: No input data available from a sensor on the card");
        s_oSWMap.put(new Integer(0x62f1), "Warning: More data available");
        s_oSWMap.put(new Integer(0x62f2), "Warning: More data available and proactive command pending");
        s_oSWMap.put(new Integer(0x62f3), "Warning: Response data available");
        s_oSWMap.put(new Integer(0x6300), "Warning: No information given");
        s_oSWMap.put(new Integer(0x6310), "Warning: More data available");
        s_oSWMap.put(new Integer(0x6381), "Warning: File filled up by the last write");
        s_oSWMap.put(new Integer(0x63f1), "Warning: More data expected");
        s_oSWMap.put(new Integer(0x63f2), "Warning: More data expected and proactive command pending");
        s_oSWMap.put(new Integer(0x6400), "Error: No information given, state of non-volatile memory unchanged");
        s_oSWMap.put(new Integer(0x6401), "Error: Immediate response required by the card");
        s_oSWMap.put(new Integer(0x6500), "Error: No information given, state of non-volatile memory unchanged");
        s_oSWMap.put(new Integer(0x6581), "Error: Memory failure");
        s_oSWMap.put(new Integer(0x6700), "Error: Wrong length");
        s_oSWMap.put(new Integer(0x6800), "Error: Functions in the class byte not supported (general)");
        s_oSWMap.put(new Integer(0x6881), "Error: Logical channel not supported");
        s_oSWMap.put(new Integer(0x6882), "Error: Secure messaging not supported");
        s_oSWMap.put(new Integer(0x6883), "Error: Last command of the chain expected");
        s_oSWMap.put(new Integer(0x6884), "Error: Command chaining not supported");
        s_oSWMap.put(new Integer(0x6900), "Error: Command not allowed (general)");
        s_oSWMap.put(new Integer(0x6981), "Error: Command incompatible with file structure");
        s_oSWMap.put(new Integer(0x6982), "Error: Security status not satisfied");
        s_oSWMap.put(new Integer(0x6983), "Error: Authentication/PIN method blocked");
        s_oSWMap.put(new Integer(0x6984), "Error: Reference data not usable/invalidated");
        s_oSWMap.put(new Integer(0x6985), "Error: Conditions of use not satisfied");
        s_oSWMap.put(new Integer(0x6986), "Error: Command not allowed");
        s_oSWMap.put(new Integer(0x6987), "Error: Expected secure messaging data objects missing");
        s_oSWMap.put(new Integer(0x6988), "Error: Incorrect secure messaging data objects");
        s_oSWMap.put(new Integer(0x6989), "Error: Command not allowed - secure channel - security not satisfied");
        s_oSWMap.put(new Integer(0x6a00), "Error: Incorrect P1 or P2 parameters (general)");
        s_oSWMap.put(new Integer(0x6a80), "Error: Incorrect parameters in the command data field");
        s_oSWMap.put(new Integer(0x6a81), "Error: Function not supported (GP: e.g. card Life Cycle State is CARD_LOCKED)");
        s_oSWMap.put(new Integer(0x6a82), "Error: File or application not found");
        s_oSWMap.put(new Integer(0x6a83), "Error: Record not found");
        s_oSWMap.put(new Integer(0x6a84), "Error: Not enough memory space");
        s_oSWMap.put(new Integer(0x6a85), "Error: Nc inconsistent with TLV structure");
        s_oSWMap.put(new Integer(0x6a86), "Error: Incorrect parameters P1-P2");
        s_oSWMap.put(new Integer(0x6a87), "Error: Lc inconsistent with parameters P1-P2");
        s_oSWMap.put(new Integer(0x6a88), "Error: Referenced data or reference data not found");
        s_oSWMap.put(new Integer(0x6a89), "Error: File already exists | GP: Access Rule already exists in the Secure Element");
        s_oSWMap.put(new Integer(0x6a8a), "Error: File name already exists");
        s_oSWMap.put(new Integer(0x6b00), "Error: Wrong parameter(s) P1-P2");
        s_oSWMap.put(new Integer(0x6d00), "Error: Instruction code not supported or invalid");
        s_oSWMap.put(new Integer(0x6e00), "Error: Class not supported");
        s_oSWMap.put(new Integer(0x6f00), "Error: Technical problem, no precise diagnosis");
    }

    /**
     * Implementation of IApduControlListener. Invoked if a new APDU was received from the UICC.
     * 
     * @param e ApduEvent object, containing information about received APDU
     */
    public void apduReceived(ApduEvent e) {
        // s_lTmpTime is set near the end of apduSent, so this span starts after the command was
        // printed and includes additionalHandlingOfSendData. A response arriving before any
        // apduSent would be measured against 0.
        s_lLastExecTime = System.currentTimeMillis() - s_lTmpTime;
        s_oLastResponse = new ResponseApdu(e.getApdu());

        if ((s_lTimeLimit > 0) && (s_lLastExecTime > s_lTimeLimit)) {
            triggerNewWarning("Configured maximum execution time (" + printTime(s_lTimeLimit) +
                              ") exceeded: " + ApduListenerUtil.printTime(s_lLastExecTime));
        }

        // Only a strictly greater time replaces the maximum, so on a tie the earlier command and
        // its stack trace are kept.
        if (s_lLastExecTime > s_lMaxExecTime) {
            boolean zCLAOkay = true;
            boolean zINSOkay = true;

            // A null mask means no CLA filter. A non-null empty mask matches nothing, so the
            // maximum is never updated.
            if (s_abTimingMaskCLA != null) {
                zCLAOkay = false;
                // This relies on apduSent having stored s_oLastCommand before the response
                // arrives.
                int iCmdCLA = s_oLastCommand.getCla();
                for (int i = 0; i < s_abTimingMaskCLA.length; i++) {
                    // The mask byte is widened as unsigned, so 0xA0 in the mask becomes 160 and
                    // can equal a CLA read as 0..255.
                    if ((s_abTimingMaskCLA[i] & 0x00FF) == iCmdCLA) {
                        zCLAOkay = true;
                        break;
                    }
                }
            }

            if (s_abTimingMaskINS != null) {
                zINSOkay = false;
                int iCmdINS = s_oLastCommand.getIns();
                for (int i = 0; i < s_abTimingMaskINS.length; i++) {
                    if ((s_abTimingMaskINS[i] & 0x00FF) == iCmdINS) {
                        zINSOkay = true;
                        break;
                    }
                }
            }

            if (zCLAOkay && zINSOkay) {
            	s_lMaxExecTime = s_lLastExecTime;
            	
                // The trace of a fresh Exception records the call path that led to this response,
                // so the slowest command can be located later.
                String aoTrace = getStackTrace(new Exception());
                if (null != aoTrace) {
                    s_aoMaxExecTimeStackTrace = aoTrace;
                }
            }
        }

        // Only when data precedes the status word: a 5-byte response prints bytes 0..2 here and
        // the last 2 as SW12.
        if (e.getApdu().getLength() > 2) {
            System.out.println(ApduListenerUtil
                    .formatStringForOutput(e.getApdu().getMid(0, e.getApdu().getLength() - 2).toString(), "<-\t    : ", true));
        }

        BasicBytesFormatter format = new BasicBytesFormatter();
        format.setPrefix("");
        System.out.println("SW12 <-\t: " + e.getApdu().getRight(2).toString(format) + "\r\n");

        if (s_zPrintTiming) {
            System.out.println("Execution time:\t        " + ApduListenerUtil.printTime(s_lLastExecTime));
        }

        // This hook runs after the response, SW and timing have already been printed.
        additionalHandlingOfResponseData(e.getApdu());

        System.out.flush();

        try {
            this.wait();
        }
        catch (InterruptedException ex1) {
            ex1.printStackTrace();
        }
    }

    /**
     * This returns null only if UTF-8 decoding is rejected. Callers keep or store null instead of
     * failing.
     */
    private String getStackTrace(Exception e) {
        String stackTrace = null;

        ByteArrayOutputStream oStream = new ByteArrayOutputStream();

        // The PrintStream auto-flushes, so the buffer holds the full trace before it is converted
        // to a string.
        PrintStream oTmpOut = new PrintStream(oStream, true);
        try {
        	e.printStackTrace(oTmpOut);
        	stackTrace = oStream.toString("utf-8");
        	oTmpOut.close();
        }
        catch (UnsupportedEncodingException ex) {
        }

        return stackTrace;
    }

    /**
     * Implementation of IApduControlListener. Informs registered object, if a new command APDU was sent to the UICC.
     * 
     * @param e ApduEvent object, containing information about the APDU
     */
    public void apduSent(ApduEvent e) {
        int iCurrentINS = 0;
        // The equality test against 0xA0 and the map keys above 127 only match if get returns the
        // byte as 0..255.
        int iCurrentCLA = e.getApdu().get(0);

        iCurrentINS = e.getApdu().get(1);
        // This must be set before appendCmdDescription, which reads P1 from s_oLastCommand for GP
        // INSTALL.
        s_oLastCommand = new CommandApdu(e.getApdu());

        StringBuffer oOutputBuffer = new StringBuffer(); // Buffer für die Beschreibung des Kommandos

        // The counter is incremented before printing, so the first command shows 000000001. Trace
        // headers from triggerNewWarning and triggerNewError refer to this number.
        s_iCmdCount++;

        // Fehler- und Commandcounter ausgeben
        System.out.println("                                    Commandcounter:\t"
                + String.format("%09d", new Object[] { new Integer(s_iCmdCount) }));
        System.out.println("                                    Errorcounter:\t"
                + String.format("%09d", new Object[] { new Integer(s_iErrorCount) }));
        System.out.println("");

        if (s_oPropInsMap.get(new Integer(iCurrentINS)) != null) {
            oOutputBuffer.append(s_oPropInsMap.get(new Integer(iCurrentINS)));
        }

        // 0xA0 also has bit 0x80 set, so this test must come before the 0x80 branch. Otherwise SIM
        // commands would be described with the USIM CLA 80 and GP maps.
        if (iCurrentCLA == 0xA0) {
        	appendCmdDescription(oOutputBuffer, s_oSIMInsMap, iCurrentINS);
        }
        else if ((iCurrentCLA & 0x80) == 0x80) {
        	// Both maps are tried, so a shared INS yields both texts: CLA 80, INS F2 prints "USIM
        	// - STATUS | GP - GET STATUS".
        	appendCmdDescription(oOutputBuffer, s_oUSIM_CLA_80_InsMap, iCurrentINS);
        	appendCmdDescription(oOutputBuffer, s_oGPInsMap, iCurrentINS);
        	// For example, CLA 84 with INS 82 prints "GP - EXTERNAL AUTHENTICATE <-> (Secure
        	// Channel active)".
        	if ((iCurrentCLA & 0x04) == 0x04) {
        		oOutputBuffer.append(" <-> (Secure Channel active)");
        	}
        }
        else if ((iCurrentCLA & 0x80) == 0x00) {
        	// Every CLA with the top bit clear, not only 00, is described with the CLA 00 map.
        	appendCmdDescription(oOutputBuffer, s_oUSIM_CLA_00_InsMap, iCurrentINS);
        }

        System.out.print("Command\t: ");

        if (oOutputBuffer.length() > 0) {
        	System.out.print(oOutputBuffer.toString());
        }

        System.out.println();
        // These are the first five bytes: CLA, INS, P1, P2 and the length byte.
        System.out.println("->\t    : " + e.getApdu().getLeft(5));

        // The body is whatever follows the 5-byte header, e.g. 3 bytes for an 8-byte APDU.
        if (e.getApdu().getLength() > 5) {
            System.out.println(ApduListenerUtil.formatStringForOutput(e.getApdu().getRight(e.getApdu().getLength() - 5).toString(),
                                                                      "->\t    : ", true));
        }

        // The timestamp is taken after printing, so console output of the command is not counted
        // in the execution time.
        s_lTmpTime = System.currentTimeMillis();

        // This hook runs after the command has been printed and after timing has started, so its
        // duration counts toward the execution time.
        additionalHandlingOfSendData(e.getApdu());
        
        System.out.flush();

        try {
            this.wait();
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * This method can be used to implement some additional operations to the APDU (sent to the UICC) before 
     * it will be printed to the console the first time.
     * @param oApdu The APDU which will be printed
     */
    public void additionalHandlingOfSendData(Bytes oApdu) {
    	
    }
    
    /**
     * This method can be used to implement some additional operations to the APDU (received from the UICC) before 
     * it will be printed to the console the first time.
     * @param oApdu The APDU which will be printed
     */
    public void additionalHandlingOfResponseData(Bytes oApdu) {
    	
    }

    /**
     * Implementation of <code>IApduControlListener</code>. Same behaviour as <code>apduReceived</code>.
     * 
     * @param e ApduEvent object, containing information about received APDU
     */
    public void controlReceived(ApduEvent e) {
        // Control events share the counters, timing and last response with normal APDUs.
        apduReceived(e);
    }

    /**
     * Implementation of <code>IApduControlListener</code>. Same behaviour as <code>apduSent</code>.
     * 
     * @param e ApduEvent object, containing information about the APDU
     */
    public void controlSent(ApduEvent e) {
        // Control commands increment the same command counter and replace the last command.
        apduSent(e);
    }

    /**
     * This appends the map's text for the INS, if any, separated by " | " from what is already in
     * the buffer. It adds nothing when the INS is not in the map.
     */
    protected void appendCmdDescription(StringBuffer oOutputBuffer, Map oMap, int iCurrentINS) {
        if (oMap.get(new Integer(iCurrentINS)) != null) {
            if (oOutputBuffer.length() > 0) {
            	oOutputBuffer.append(" | ");
            }
            oOutputBuffer.append(oMap.get(new Integer(iCurrentINS)));
            
            // The map test compares references, so only the GP map gets the INSTALL details. USIM
            // CLA 00 INS 230, "TERMINATE DF", does not.
            if ((oMap == s_oGPInsMap) && (iCurrentINS == 230)) { // NACH INSTALL im Command -> Parameterbeschreibung in Klammern
                int p1 = s_oLastCommand.getP1();

                // For example, P1 0C gives "GP - INSTALL (for MAKE SELECTABLE & for INSTALL - Last
                // (or only) command)". Set mode bits are joined with " & " in the order checked
                // below.
                oOutputBuffer.append(" (");

                boolean zInstallModeFound = false;
                if ((p1 & 0x40) != 0) { // Bit 7
                	oOutputBuffer.append(" for REGISTRY UPDATE");
                    zInstallModeFound = true;
                }
                if ((p1 & 0x20) != 0) { // Bit 6
                    if (zInstallModeFound) {
                    	oOutputBuffer.append(" & ");
                    }
                    oOutputBuffer.append("for PERSONALIZATION");
                    zInstallModeFound = true;
                }
                if ((p1 & 0x10) != 0) { // Bit 5
                    if (zInstallModeFound) {
                    	oOutputBuffer.append(" & ");
                    }
                    oOutputBuffer.append("for EXTRADITION");
                    zInstallModeFound = true;
                }
                if ((p1 & 0x08) != 0) { // Bit 4
                    if (zInstallModeFound) {
                    	oOutputBuffer.append(" & ");
                    }
                    oOutputBuffer.append("for MAKE SELECTABLE");
                    zInstallModeFound = true;
                }
                if ((p1 & 0x04) != 0) { // Bit 3
                    if (zInstallModeFound) {
                    	oOutputBuffer.append(" & ");
                    }
                    oOutputBuffer.append("for INSTALL");
                    zInstallModeFound = true;
                }
                if ((p1 & 0x02) != 0) { // Bit 2
                    if (zInstallModeFound) {
                    	oOutputBuffer.append(" & ");
                    }
                    oOutputBuffer.append("for LOAD");
                    zInstallModeFound = true;
                }
                // Bit 8 is read independently of the mode bits, so this suffix is always appended,
                // even when no mode bit is set.
                if ((p1 & 0x80) == 0x00) { // Bit 8
                	oOutputBuffer.append(" - Last (or only) command");
                }
                else {
                	oOutputBuffer.append(" - More INSTALL commands");
                }

                oOutputBuffer.append(")");
            }
        }
    }

    /**
     * Only the last command and response are cleared. Counters, traces and the maximum execution
     * time stay.
     */
    protected void resetData() {
    	s_oLastCommand = null;
    	s_oLastResponse = null;
    }

    /**
     * Prints a comment to the console.
     * 
     * @param sComment The string which should be print
     */
    public void printComment(String sComment) {
        // sComment must not be null.
        StringBuffer oBuffer = new StringBuffer();
        oBuffer.append("\r\n\r\n");
        oBuffer.append("******************** Comment START ********************\r\n");
        // Remove first delimiter, if any
        if (sComment.startsWith("\r\n")) {
        	sComment = sComment.substring(2);
        }
        // The three checks run in sequence at each end, so a leading "\r\n\n" loses both breaks,
        // while "\r\r\n" loses only the first "\r".
        if (sComment.startsWith("\r")) {
        	sComment = sComment.substring(1);
        }
        if (sComment.startsWith("\n")) {
        	sComment = sComment.substring(1);
        }
        // Remove last delimiter, if any
        if (sComment.endsWith("\r\n")) {
        	sComment = sComment.substring(0, sComment.length() - 2);
        }
        if (sComment.endsWith("\r")) {
        	sComment = sComment.substring(0, sComment.length() - 1);
        }
        if (sComment.endsWith("\n")) {
        	sComment = sComment.substring(0, sComment.length() - 1);
        }

        // Only "\r\n" breaks get the four-space indent. "a\r\nb" becomes "    a\r\n    b", while a
        // lone "\n" is left unindented.
        sComment = sComment.replaceAll("\r\n", "\r\n    ");
        oBuffer.append("    ");
        oBuffer.append(sComment);
        oBuffer.append("\r\n");
        oBuffer.append("********************* Comment END *********************\r\n");
        System.out.println(oBuffer.toString());
    }

    /**
     * Prints a summary, e.g., number of executed commands, number of warning, number of errors.
     */
    public void printSummary() {

        // Leaving silent mode here restores the saved streams so the summary is visible. Silent
        // mode is not re-enabled afterwards.
        if (s_zSilent) {
            setSilent(false);
        }

        System.out.println();
        System.out.println();
        System.out.println();
        System.out.print("Commands executed:\t        ");
        // Counts are zero-padded to nine digits, e.g. 42 prints as 000000042.
        System.out.println(String.format("%09d", new Object[] { new Integer(s_iCmdCount) }));

        System.out.print("Warnings:\t                ");
        System.out.println(String.format("%09d", new Object[] { new Integer(s_iWarningCount) }));

        System.out.print("Errors:\t                    ");
        System.out.println(String.format("%09d", new Object[] { new Integer(s_iErrorCount) }));

        if (s_zPrintTiming) {
            System.out.print("Overall execution time:\t    " + ApduListenerUtil.printTime(System.currentTimeMillis() - s_lStartTime));
            System.out.println();
        }
        // The warning details appear only when setPrintWarnings(true) was called. Error details
        // are printed whenever there was an error.
        if ((s_iWarningCount > 0) && s_zPrintWarnings) {
            System.out.println("\r\n******************************************************************************");
            System.out.println("*************************** START WARNING REPORT *****************************");
            System.out.println("******************************************************************************");

            System.out.println("\r\nNumber of warnings: " + String.format("%09d", new Object[] { new Integer(s_iWarningCount) }));
            System.out.flush();

            String aoTrace;
            for (int i = 0; i < s_vStackWarningTraces.size(); i++) {
                System.out.println("\r\n******************************* WARNING " + (i + 1) + " **************************************");

                aoTrace = (String) s_vStackWarningTraces.get(i);
                // A null entry means the trace could not be captured. Only its numbered header is
                // printed.
                if (null != aoTrace) {
                    System.out.print(aoTrace);
                }
                System.out.flush();
            }

            System.out.println("\r\n******************************************************************************");
            System.out.println("**************************** END WARNING REPORT ******************************");
            System.out.println("******************************************************************************");
        }

        if (s_iErrorCount > 0) {
            System.out.println("\r\n******************************************************************************");
            System.out.println("**************************** START ERROR REPORT ******************************");
            System.out.println("******************************************************************************");

            System.out.println("\r\nNumber of errors: " + String.format("%09d", new Object[] { new Integer(s_iErrorCount) }));
            System.out.flush();

            String aoTrace;
            for (int i = 0; i < s_vStackErrorTraces.size(); i++) {
                System.out.println("\r\n******************************* ERROR " + (i + 1) + " **************************************");

                aoTrace = (String) s_vStackErrorTraces.get(i);
                if (null != aoTrace) {
                    System.out.print(aoTrace);
                }
                System.out.flush();
            }

            System.out.println("\r\n******************************************************************************");
            System.out.println("***************************** END ERROR REPORT *******************************");
            System.out.println("******************************************************************************");
        }
        else {
            // The success line depends only on the error count. Warnings merely add a note.
            System.out.print("\r\nTest finished successfully");
            if (s_iWarningCount > 0) {
                System.out.print(" (with warnings)");
            }
            System.out.println();
        }
    }

    /**
     * Triggers a new warning. Warnings can relate to critical behaviour which is not a real APDU processing error.
     * The warning is reported to standard out. At the end of the test, the installed CommandApduControlListener
     * will report the number of occured warnings and - optionally print details about each warning.
     * 
     * @param sNewWarningText Text describing the cause of the warning and it's context
     */
    public void triggerNewWarning(String sNewWarningText) {
    	
    	// With this mode on, the warning is counted and stored only as an error, and the warning
    	// counter is unchanged.
    	if (s_zWarningAsError) {
    		triggerNewError(sNewWarningText);
    		return;
    	}
    	
        String aoTrace = null;
        Exception e = new Exception();
        // The trace starts in this method, so the caller that raised the warning appears a few
        // frames down.
        aoTrace = getStackTrace(e);
        
        // The header and message are prepended only when a trace exists. Otherwise null is stored.
        if (null != aoTrace) {
            aoTrace = String.format("\r\nAt command counter %09d\r\n", new Object[] { new Integer(s_iCmdCount) }) + "\r\n" +
                         "Warning message was:\r\n\r\n" + sNewWarningText + "\r\n" +
                         "Warning occured at:\r\n" + aoTrace;
        }
     	
        s_iWarningCount++;

        System.out.println();
        System.out.println("******************* Warning START *******************\r\n");
        // The same count is printed twice, padded and unpadded: 7 gives "Warningcounter:
        // 000000007" and "WARNING #7".
        System.out.println("\r\nNumber of warnings: " +
                String.format("\r\n                        Warningcounter: %09d\t    WARNING #%d\r\n\r\n", 
                        new Object[] { new Integer(s_iWarningCount), new Integer(s_iWarningCount) }));
        System.out.println("Warning message:\r\n\r\n" + sNewWarningText + "\r\n");
        System.out.println("Warning occured at:\r\n");
        // The live trace is printed from the exception itself, independent of whether the stored
        // string could be built.
        e.printStackTrace(System.out);
        System.out.flush();
        System.out.println("\r\n******************* Warning END *********************\r\n");

        // One entry is added per warning, including null, so the report numbering matches the
        // warning order.
        s_vStackWarningTraces.add(aoTrace);
    }

    /**
     * Triggers a new error. The error is reported to standard out. At the end of the test, the installed
     * CommandApduControlListener will report the number of occured errors and - optionally print details about each error.
     * 
     * @param sNewErrorText Text describing the cause of the error and it's context
     */
    public void triggerNewError(String sNewErrorText) {
        String aoTrace = null;

        Exception e = new Exception();
        aoTrace = getStackTrace(e);

        if (null != aoTrace) {
            aoTrace = String.format("\r\nAt command counter %09d\r\n", new Object[] { new Integer(s_iCmdCount) }) + "\r\n" +
                         "Error message was:\r\n\r\n" + sNewErrorText + "\r\n" +
                         "Error occured at:\r\n" + aoTrace;
        }

        // This counter is never reset by resetCmdCounter, and the first getLast* call without a
        // response also increments it.
        s_iErrorCount++;

        System.out.println();
        System.out.println("******************* ERROR START *******************\r\n");
        System.out.println("\r\nNumber of errors: " + 
        		String.format("\r\n                        Errorcounter: %09d\t    ERROR #%d\r\n\r\n", 
        		new Object[] { new Integer(s_iErrorCount), new Integer(s_iErrorCount) }));
        System.out.println("Error message:\r\n\r\n" + sNewErrorText + "\r\n");
        System.out.println("Error occured at:\r\n");
        e.printStackTrace(System.out);
        System.out.println("\r\n******************* ERROR END *********************\r\n");

        s_vStackErrorTraces.add(aoTrace);
    }

    /**
     * Returns the execution time of the last Apdu command.
     * 
     * @return Last execution time in milliseconds.
     */
    public long getLastExecTime() {
        return s_lLastExecTime;
    }

    /**
     * Resets MaxExecTime to 0. Waiting for next execution time measurement.
     */
    public void resetMaxExecTime() {
        // The stored stack trace is kept until a later command sets a new maximum.
        s_lMaxExecTime = 0;
    }

    /**
     * Returns the highest measured APDU execution time up to now.
     * 
     * @return Maximum execution time in milliseconds.
     */
    public long getMaxExecTime() {
        return s_lMaxExecTime;
    }
    
    /**
     * Returns the stack trace to the occurrence of the highest measured APDU execution time.
     * 
     * @return Stack trace as a formatted string.
     */
    String getMaxExecTimeStackTrace() {
        return s_aoMaxExecTimeStackTrace;
    }

    /**
     * Returns the last command APDU sent to the UICC.
     * 
     * @return CommandApdu object containing data of last command APDU
     */
    public CommandApdu getLastCommand() {
        return new CommandApdu(s_oLastCommand);
    }

    /**
     * Returns the response, received from the UICC as a result of the last command.
     * 
     * @return ResponseApdu object containing data of last response APDU
     */
    public ResponseApdu getLastResponse() {
        // This requires a stored response. Before the first one, or after resetData, the call on
        // s_oLastResponse fails.
        return new ResponseApdu(s_oLastResponse.getData(), s_oLastResponse.getStatusWord());
    }

    /**
     * Returns SW1 of last received response.
     * 
     * @return Last SW1
     */
    public int getLastSW1() {
        // With no response, an error is counted and -1 is returned, which no status byte can take.
        if (s_oLastResponse == null) {
            triggerNewError("No response received so far");
            return -1;
        }
        return s_oLastResponse.getStatusByte1();
    }

    /**
     * Returns SW2 of last received response.
     * 
     * @return Last SW2
     */
    public int getLastSW2() {
        if (s_oLastResponse == null) {
            triggerNewError("No response received so far");
            return -1;
        }
        return s_oLastResponse.getStatusByte2();
    }

    /**
     * Returns SW1SW2 of last received response.
     * 
     * @return Last SW1SW2
     */
    public int getLastSW1SW2() {
        if (s_oLastResponse == null) {
            triggerNewError("No response received so far");
            return -1;
        }
        return s_oLastResponse.getStatusWord();
    }

    /**
     * Checks wether last received SW1SW2 indicates successful processing of APDU.
     * SW1SW2 is checked against 9000, 91xx, 61xx and 6Cxx.
     * 
     * @return True, if processing was successful. False otherwise.
     */
    public boolean isLastSW1SW2Okay() {

        return ApduListenerUtil.checkSW1SW2(SW1SW2_OKAY, s_oLastResponse);
    }

    /**
     * Prints information about this listener's maximum execution time.
     */
    public void printMaxExecTimeInfo() {
        // If no maximum has been recorded yet, the trace line prints as "null".
        System.out.println("\r\nMaximum execution time: " + ApduListenerUtil.printTime(s_lMaxExecTime) + "\r\n\r\nStacktrace:\r\n");
        System.out.flush();
        System.out.println(s_aoMaxExecTimeStackTrace);
        System.out.flush();
    }

    /**
     * This method redirects STDOUT and STDERR to the given files. If one of the files does not exist an
     * IllegalArgumentException will be thrown. If one of the files equals null, all output is redirected
     * to the NULL device.
     * 
     * @param oStdOutFile Target file, if output should written to a file
     * @param oStdErrFile Target file, if error output should written to a file
     */
    public void setOutput(File oStdOutFile, File oStdErrFile) {
        PrintStream oStdOutPrintStream = null;
        PrintStream oStdErrPrintStream = null;

        // Both checks run before anything is opened, so a missing file leaves the current output
        // untouched.
        if ((oStdOutFile != null) && (!oStdOutFile.exists())) {
            throw new IllegalArgumentException("STD Out file does not exists: " + oStdOutFile.getAbsolutePath());
        }
        if ((oStdErrFile != null) && (!oStdErrFile.exists())) {
            throw new IllegalArgumentException("ERR Out file does not exists: " + oStdErrFile.getAbsolutePath());
        }

        if (oStdOutFile != null) {
            try {
                // FileOutputStream overwrites the existing file. If opening fails, the stream
                // stays null, and the call below then silences all output instead of throwing.
                oStdOutPrintStream = new PrintStream(new FileOutputStream(oStdOutFile));
            }
            catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (oStdErrFile != null) {
            try {
                oStdErrPrintStream = new PrintStream(new FileOutputStream(oStdErrFile));
            }
            catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setOutput(oStdOutPrintStream, oStdErrPrintStream);
    }

    /**
     * This method redirects STDOUT and STDERR to the given PrintStreams. If one of the PrintStreams equals null,
     * all output is redirected to the NULL device.
     * 
     * @param oOutPrintStream Target printstream for standard output
     * @param oErrPrintStream Target printstream for error output
     */
    public void setOutput(PrintStream oOutPrintStream, PrintStream oErrPrintStream) {
        // One null stream is enough to discard both stdout and stderr.
        if ((oOutPrintStream == null) || (oErrPrintStream == null)) {
            setSilent(true);
        }
        else {
            // The streams active before the redirect are saved, unless silent mode already holds
            // them. A later setSilent(true) keeps them, so setSilent(false) then returns output
            // to them rather than to the files.
            if (!s_zSilent) {
                s_oStdOut = System.out;
                s_oStdErr = System.err;
            }

            // System.setOut and System.setErr are JVM-wide and affect all code, not just this
            // listener.
            System.setOut(oOutPrintStream);
            System.setErr(oErrPrintStream);
        }
    }

    /**
     * Checks wether output is disabled or not.
     * 
     * @return True, if output is disabled. False otherwise.
     */
    public boolean isSilent() {
        return s_zSilent;
    }

    /**
     * Sets outputmode of this listener. If true, standard output and error output are discarded.
     * 
     * @param zSilent Controls output mode
     */
    public void setSilent(boolean zSilent) {
        // The early return also prevents setSilent(false) on a fresh listener from installing the
        // still-null saved streams.
        if (this.s_zSilent == zSilent) {
        	return; // Ignore call, if status should not be modified
        }
        
        this.s_zSilent = zSilent;

        if (zSilent) {
            // Streams saved earlier are kept, so repeated silencing never records the discarding
            // stream as the original.
            if (s_oStdOut == null) {
                s_oStdOut = System.out;
            }
            if (s_oStdErr == null) {
                s_oStdErr = System.err;
            }

            // All three write variants are overridden, so no byte reaches any target.
            OutputStream oOutputStream = new OutputStream() {

                public void write(byte[] b, int off, int len) {}

                public void write(int b) {}

                public void write(byte[] b) {}
            };

            System.setOut(new PrintStream(oOutputStream, true));
            System.setErr(new PrintStream(oOutputStream, true));
        }
        else {
            System.setOut(s_oStdOut);
            System.setErr(s_oStdErr);
        }
    }

    /**
     * Checks wether this listener interprets warnings as errors or not.
     * 
     * @return True, if warnings are treated as errors. False otherwise.
     */
    public boolean isWarningAsError() {
        return s_zWarningAsError;
    }

    /**
     * Modifies warning mode of this listener.
     * 
     * @param zWarningAsError If true, warnings are treated as errors.
     */
    public void setWarningAsError(boolean zWarningAsError) {
        this.s_zWarningAsError = zWarningAsError;
    }
    
    /**
     * Checks wether the listener's output includes execution times.
     * 
     * @return True, if execution times are printed. False otherwise.
     */
    public boolean isTimingOutput() {
        return s_zPrintTiming;
    }

    /**
     * Modifies output mode of this listener.
     * 
     * @param zPrintTiming If true, execution times are printed.
     */
    public void setTimingOutput(boolean zPrintTiming) {
        this.s_zPrintTiming = zPrintTiming;
    }

    /**
     * Modifies mask for commands which should be included within max execution time measurement.
     * 
     * @param b_Mask An array of command INS bytes. Only filtered commands will be measured.
     */
    public void setTimingMaskINS(byte[] b_Mask) {
        // The array is stored by reference, so later changes by the caller affect filtering. Null
        // removes the filter.
        s_abTimingMaskINS = b_Mask;
    }

    /**
     * Modifies mask for commands which should be included within max execution time measurement.
     * 
     * @param b_Mask An array of command CLA bytes. Only filtered commands will be measured.
     */
    public void setTimingMaskCLA(byte[] b_Mask) {
        s_abTimingMaskCLA = b_Mask;
    }

    /**
     * Reset command counter.
     */
    public void resetCmdCounter() {
        // Only the command count restarts. Error and warning counts, and their stored traces,
        // remain.
        s_iCmdCount = 0;
    }
    
    /**
     * Modifies warning output mode of this listener. Default is to not print detected warnings to standard output
     * during shutdown. If true, all occured warnings are printed when <code>printSummary()</code> is called.
     * 
     * @param zPrintWarnings If true, all detected warnings are printed to stdout during shutdown.
     */
    public void setPrintWarnings(boolean zPrintWarnings) {
        this.s_zPrintWarnings = zPrintWarnings;
    }

    /**
     * Returns number of occured errors.
     * 
     * @return Number of errors
     */
    public int getErrorCount() {
        return s_iErrorCount;
    }

    /**
     * Returns number of occured warnings.
     * 
     * @return Number of warnings
     */
    public int getWarningCount() {
        return s_iWarningCount;
    }
    
    /**
     * Sets a time limit for this listener. If an executed APDU command exceeds that limit, a warning is triggered.
     * Negative values are ignored. Setting the limit to 0 will remove the warning trigger.
     * 
     * @param lTimeLimit The time threshold in milliseconds.
     */
    public void setTimeLimit(long lTimeLimit) {
    	// A negative value leaves the previous limit in place.
    	if (lTimeLimit >= 0) {
	        this.s_lTimeLimit = lTimeLimit;
    	}
    }
    
    /**
     * Returns string representation of a given time (also <code>long</code> value).
     * 
     * @param lTime Time in milliseconds
     * @return Timestring in standard format
     */
    public static String printTime(long lTime) {
        StringBuffer oTimeStr = new StringBuffer();

        // There is no hour unit: 125034 gives "2 min, 5 s, 34 ms", 3600000 gives "60 min, 0 s, 0
        // ms", and 999 gives "999 ms".
        if (lTime > 999) {
            if ((lTime / 1000) >= 60) {
                oTimeStr.append((lTime / 60000) + " min, ");
                lTime = lTime % 60000;
            }
            oTimeStr.append((lTime / 1000) + " s, ");
            lTime = lTime % 1000;
        }
        oTimeStr.append(lTime + " ms");

        return oTimeStr.toString();
    }
    
    /**
     * Returns description of given SW1SW2 (ISO 7816-4, GSM 11.11, 3GPP TS 102.221, GP).
     * Most of the return codes are uncoded and not related to a general CLA byte.
     * 
     * @param oSW A Bytes representation of the SW bytes
     * @return String description of interpretation of SW bytes
     */
    public static String getSW12Description(Bytes oSW) {
    	StringBuffer oBuffer = new StringBuffer();
    	
    	Integer oSW12_Len = new Integer(2);
    	// Input shorter than two bytes, or an unknown status word, yields an empty string.
    	if (oSW12_Len <= oSW.getLength()) {
	    	// The two leftmost bytes are used, so pass the status word alone. A full response
	    	// would be looked up by its first two data bytes.
	    	Object oDescription = s_oSWMap.get(new Integer(oSW.getLeft(oSW12_Len.intValue()).toInt()));
	    	if (null != oDescription) {
	    		oBuffer.append(oDescription);
	    	}
    	}
    	
    	return oBuffer.toString();
    }

	protected boolean s_zSilent = false;
	protected CommandApdu s_oLastCommand;
    protected ResponseApdu s_oLastResponse;

    protected long s_lLastExecTime = 0;
    protected long s_lMaxExecTime = 0;
    protected long s_lStartTime = 0;
    /**
     * This is the send timestamp written by apduSent and read by apduReceived.
     */
    protected long s_lTmpTime = 0;

    protected byte[] s_abTimingMaskCLA;
    protected byte[] s_abTimingMaskINS;

    protected String s_aoMaxExecTimeStackTrace;
    
    protected PrintStream s_oStdOut = null;
    protected PrintStream s_oStdErr = null;

	protected final String[] SW1SW2_OKAY = { "9000", "91??", "61??", "6C??" }; // Okay sind 9000, 91xx, 61xx und 6Cxx 
	
	protected int s_iCmdCount = 0;
	protected int s_iErrorCount = 0;
	protected int s_iWarningCount = 0;
	
	protected boolean s_zPrintWarnings = false;
	protected boolean s_zWarningAsError = false;
	protected boolean s_zPrintTiming = true;

}

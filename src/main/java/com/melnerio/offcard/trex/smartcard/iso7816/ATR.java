/*
 * Holds the raw bytes of a smartcard Answer To Reset and decodes them on demand into transmission
 * parameters, offered protocols, operation mode, T=15 global qualifiers and historical bytes. Each
 * constructor ends with a private copy of the bytes. The first getter or check call triggers
 * ensureInterpretation, which builds one Interpretation that walks TS, T0, the TA/TB/TC/TD chain,
 * the historical bytes and TCK, and throws IllegalArgumentException for malformed input. Getters
 * then read fields of that shared Interpretation. The check methods run Java assert statements
 * against it and return this, so calls can be chained.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Smartcard ATR (Answer To Reset) response sent by a smartcard immediately after activation and/or
 * reset.
 */
public final class ATR extends Response<ATR, ATRTiming> {
    /**
     * Fi values indexed by the high nibble of TA1, with -1 marking reserved codes that decodeTA1
     * rejects; for example a high nibble of 9 gives 512.
     */
    static final int[] CLOCK_RATE_CONVERSION = {372, 372, 558, 744, 1116, 1488, 1860, -1, -1,
        512, 768, 1024, 1536, 2048, -1, -1};
    /**
     * Non-negative Fi values in ascending order with the duplicate 372 kept, used by
     * calculateFastestCRCF to walk every Fi not above the card's.
     */
    static final int[] CLOCK_RATE_CONVERSION_SORTED;

    static {
        // Sorting a copy leaves the index-ordered table intact for decoding.
        int[] clockRateConversionSorted = Arrays.copyOf(CLOCK_RATE_CONVERSION, CLOCK_RATE_CONVERSION.length);

        Arrays.sort(clockRateConversionSorted);
        // 0 is not in the table, so binarySearch returns -(insertion point) - 1, and (r + 1) * -1
        // recovers the insertion point, the index of the first non-negative entry; the four -1
        // entries sort to the front, r is -5 and the copy starts at index 4, dropping every -1.
        CLOCK_RATE_CONVERSION_SORTED = Arrays.copyOfRange(clockRateConversionSorted,
            (Arrays.binarySearch(clockRateConversionSorted, 0) + 1) * -1, clockRateConversionSorted.length);
    }

    /**
     * Maximum clock frequency in kHz for the same high-nibble index as CLOCK_RATE_CONVERSION, with
     * -1 at the same reserved positions.
     */
    static final int[] MAX_FREQUENCY = {4000, 5000, 6000, 8000, 12000, 16000, 20000, -1, -1,
        5000, 7500, 10000, 15000, 20000, -1, -1};
    /**
     * Di values indexed by the low nibble of TA1; index 0 and 10..15 are reserved (-1). The table
     * is not monotonic: 6 gives 32 but 8 gives 12.
     */
    static final int[] BAUD_RATE_ADJUSTMENT = {-1, 1, 2, 4, 8, 16, 32, 64, 12, 20, -1, -1, -1, -1, -1, -1};
    /**
     * Non-negative Di values in ascending order: 1, 2, 4, 8, 12, 16, 20, 32, 64.
     */
    static final int[] BAUD_RATE_ADJUSTMENT_SORTED;

    static {
        int[] baudRateAdjustmentSorted = Arrays.copyOf(BAUD_RATE_ADJUSTMENT, BAUD_RATE_ADJUSTMENT.length);

        Arrays.sort(baudRateAdjustmentSorted);
        // The seven -1 entries sort to the front, so the search for 0 returns -8 and the copy
        // starts at index 7.
        BAUD_RATE_ADJUSTMENT_SORTED = Arrays.copyOfRange(baudRateAdjustmentSorted,
            (Arrays.binarySearch(baudRateAdjustmentSorted, 0) + 1) * -1, baudRateAdjustmentSorted.length);
    }

    /**
     * Maximum programming current in mA indexed by bits 7-6 of TB1 (0..3); the two -1 entries mean
     * not available.
     */
    static final int[] PROGRAMMING_CURRENT = {25, 50, -1, -1};
    /**
     * values() returns a fresh array on each call, so the decoders index these cached arrays; each
     * constant's ordinal is the raw code it decodes.
     */
    static final Protocol[] PROTOCOL = Protocol.values();
    static final ClockStopIndicator[] CLOCK_STOP_INDICATOR = ClockStopIndicator.values();
    static final _ClassIndicator[] CLASS_INDICATOR = _ClassIndicator.values();

    /**
     * Private copy of the ATR bytes; in this class it is written only by the constructors, and
     * toByteArray hands out copies.
     */
    private byte[] atr;
    /**
     * Decoded view, null until ensureInterpretation succeeds; after a failed parse it stays null,
     * so the next call parses again and fails the same way.
     */
    private Interpretation interpretation;

    /**
     * Copies the varargs so later changes to the caller's array cannot alter the ATR or its
     * decoded values.
     */
    public ATR(final ATRTiming timing, final byte... atr) {
        super(timing);
        this.atr = Arrays.copyOf(atr, atr.length);
        interpretation = null;
    }

    /**
     * Takes length bytes starting at offset; Arrays.copyOfRange pads with zero bytes when offset +
     * length passes the end of the array and throws when offset lies beyond it.
     */
    public ATR(final ATRTiming timing, final byte[] atr, final int offset, final int length) {
        super(timing);
        this.atr = Arrays.copyOfRange(atr, offset, offset + length);
        interpretation = null;
    }

    public ATR(final ATRTiming timing, final ByteSequence atr) {
        // Delegates to the varargs constructor, which copies the sequence's bytes once more.
        this(timing, atr.toByteArray());
    }

    /**
     * Creates an {@link ATR} from its hex-string representation.
     *
     * @see StringUtil#parseByteArray(String)
     */
    public ATR(final ATRTiming timing, final String atrString) {
        this(timing, StringUtil.parseByteArray(atrString));
    }

    public Convention getConvention() {
        // Parsing first means an ATR with a rejected TS byte throws here instead of being reported
        // as INVERSE.
        ensureInterpretation();
        // Only 0x3b counts as direct; every other TS value that passed parsing is reported as
        // inverse.
        return (this.atr[0] == 0x3b ? Convention.DIRECT : Convention.INVERSE);
    }

    public int getClockRateConversion() {
        ensureInterpretation();
        // Fi from TA1, or 372 when TA1 is absent.
        return interpretation.clockRateConversion;
    }

    public int getBaudRateAdjustment() {
        ensureInterpretation();
        // Di from TA1, or 1 when TA1 is absent.
        return interpretation.baudRateAdjustment;
    }

    public int getMaxFrequency() {
        ensureInterpretation();
        // In kHz: from TA1's high nibble, or 5000 when TA1 is absent.
        return interpretation.maxFrequency;
    }

    /**
     * @return the programming voltage in mV or {@code -1} if not available
     */
    public int getProgrammingVoltage() {
        ensureInterpretation();
        // TB2, when present, overrides the TB1 value. Without a valid value, 5000 mV is filled in
        // unless the last TD byte named T=15.
        return interpretation.programmingVoltage;
    }

    /**
     * @return the programming current in mA or {@code -1} if not available
     */
    public int getProgrammingCurrent() {
        ensureInterpretation();
        // Set from TB1 only. It is reset to 50 mA together with the voltage default whenever no
        // valid voltage was decoded and the last TD byte did not name T=15.
        return interpretation.programmingCurrent;
    }

    public int getExtraGuardTime() {
        ensureInterpretation();
        // Unsigned TC1 value 0..255, or 0 without TC1.
        return interpretation.extraGuardTime;
    }

    /**
     * @return the first offered protocol; if none has been offered explicitly, then {@link ISO7816Protocol#T0 T=0}
     *         shall be chosen as the default
     * @see #getProtocols()
     */
    public ISO7816Protocol getFirstOfferedProtocol() {
        ensureInterpretation();
        // Set from the first TD byte that names a protocol other than T=15, otherwise T=0 once
        // parsing ends.
        return interpretation.firstOfferedProtocol;
    }

    /**
     * @return the set of all offered transmission protocols; {@link ISO7816Protocol#T0 T=0} is the implicit default
     *         if no other transmission protocol (other than T=15) has been offered
     */
    public Set<ISO7816Protocol> getProtocols() {
        ensureInterpretation();
        // Read-only set wrapping an EnumSet, so it iterates in ISO7816Protocol declaration order.
        return interpretation.protocols;
    }

    /**
     * @return the operation mode; specific if TA2 is present, negotiable otherwise
     * @see #getSpecificModeClockRateConversion()
     * @see #getSpecificModeBaudRateAdjustment()
     * @see #getSpecificModeProtocol()
     */
    public OperationMode getOperationMode() {
        ensureInterpretation();
        return interpretation.operationMode;
    }

    /**
     * @return {@code true} if the operation mode is negotiable or the specific operation mode is changeable
     */
    public boolean isOperationModeChangeable() {
        ensureInterpretation();
        // A negotiable mode is always reported as changeable; only in specific mode does bit 8 of
        // TA2 decide.
        return interpretation.operationMode == OperationMode.NEGOTIABLE ||
            interpretation.operationModeChangeable;
    }

    /**
     * @return the clock rate conversion integer of the specific operation mode; if the ATR
     *         specifies a negotiable operation mode, {@code -1} is returned
     */
    public int getSpecificModeClockRateConversion() {
        ensureInterpretation();
        // The field keeps its 372 default in negotiable mode, so the mode is tested here to return
        // -1 instead.
        return (interpretation.operationMode == OperationMode.NEGOTIABLE ? -1 :
            interpretation.specificClockRateConversion);
    }

    /**
     * @return the baud rate adjustment integer of the specific operation mode; if the ATR specifies a
     *         negotiable operation mode, {@code -1} is returned
     */
    public int getSpecificModeBaudRateAdjustment() {
        ensureInterpretation();
        // As with Fs, the field default of 1 is replaced by -1 in negotiable mode.
        return (interpretation.operationMode == OperationMode.NEGOTIABLE ? -1 :
            interpretation.specificBaudRateAdjustment);
    }

    /**
     * @return the protocol specified in TA2 for the specific operation mode;
     *         if the ATR specifies a negotiable operation mode, {@code null} is returned
     */
    public ISO7816Protocol getSpecificModeProtocol() {
        ensureInterpretation();
        // No mode test is needed: specificProtocol is assigned only while decoding TA2, so it is
        // null in negotiable mode.
        return interpretation.specificProtocol;
    }

    /**
     * @return the waiting time integer (WI) of the protocol T=0
     */
    public int getWaitingTime() {
        ensureInterpretation();
        // From TC2, default 10; a TC2 of 0 is rejected during parsing.
        return interpretation.waitingTime;
    }

    /**
     * @return the maximum information field size IFSC for the card operating in the protocol T=1
     */
    public int getInformationFieldSize() {
        ensureInterpretation();
        // From TA3 when TD2 names T=1, default 32; 0 and 255 are rejected.
        return interpretation.informationFieldSizeCard;
    }

    /**
     * @return the character waiting integer (CWI) that specifies the maximum acceptable character-interval for the
     *         protocol T=1
     */
    public int getCharacterWaitingInteger() {
        ensureInterpretation();
        // Low nibble of TB3 when TD2 names T=1, default 13.
        return interpretation.characterWaitingInteger;
    }

    /**
     * @return the block waiting integer (BWI) for the protocol T=1
     */
    public int getBlockWaitingInteger() {
        ensureInterpretation();
        // High nibble of TB3, default 4; values above 9 are rejected.
        return interpretation.blockWaitingInteger;
    }

    /**
     * @return the error detection code for the protocol T=1; LRC unless TC3 specifies CRC
     */
    public ErrorDetectionCode getErrorDetectionCode() {
        ensureInterpretation();
        return interpretation.errorDetectionCode;
    }

    /**
     * @return {@code true} when a global qualifier T=15 is present, {@code false} otherwise
     */
    public boolean hasT15GlobalQualifier() {
        ensureInterpretation();
        // True once the first TD byte naming T=15 has been processed.
        return interpretation.T15parsed;
    }

    /**
     * @return the state in which the card can be put in by stopping the clock
     */
    public ClockStopIndicator getClockStopIndicator() {
        ensureInterpretation();
        // From bits 8-7 of the first T=15 TAi; NOT_SUPPORTED when it is absent.
        return interpretation.clockStopIndicator;
    }

    public ClassIndicator getClassIndicator() {
        ensureInterpretation();
        // From the low six bits of the first T=15 TAi; A_ONLY when it is absent.
        return interpretation.classIndicator;
    }

    public Set<SPUusage> getSPUusage() {
        ensureInterpretation();
        // Empty when no T=15 TBi was decoded; a TBi with bit 8 set may add several entries.
        return interpretation.spuUsage;
    }

    /**
     * @return the ATR's historical bytes, or {@code null} if no historical bytes are present
     */
    public HistoricalBytes getHistoricalBytes() {
        ensureInterpretation();
        // Null when the low nibble of T0 is zero.
        return interpretation.historicalBytes;
    }

    public ISO7816Protocol getProtocolAfterATR() {
        ensureInterpretation();
        // A specific mode fixes the protocol from TA2; otherwise the card starts with the first
        // protocol it offered.
        return (interpretation.operationMode == OperationMode.SPECIFIC ?
            interpretation.specificProtocol :
            interpretation.firstOfferedProtocol);
    }

    /**
     * @return Fn and Dn giving the fastest clock rate conversion factor Fn/Dn that is reachable from the ATR's Fi
     *         and Di, or {@code [372, 1]} if there is none
     */
    public int[] getFastestCRCF() {
        ensureInterpretation();
        // The pair is computed once and cached in the Interpretation; later calls reuse it.
        interpretation.calculateFastestCRCF();
        // Returns a copy so callers cannot change the cached pair that later calls and the log
        // text reuse.
        return Arrays.copyOf(interpretation.fastestFD, interpretation.fastestFD.length);
    }

    @Override
    public byte[] toByteArray() {
        // The copy keeps the internal array private.
        return Arrays.copyOf(this.atr, this.atr.length);
    }

    @Override
    public int getLength() {
        return this.atr.length;
    }

    @Override
    public ATR checkOK() {
        try {
            ensureInterpretation();
        } catch (final RuntimeException re) {
            // Any RuntimeException from parsing, including the IllegalArgumentException raised for
            // malformed bytes, becomes an assertion failure carrying its message; Java evaluates
            // assert only when assertions are enabled.
            assert false : "invalid ATR: " + re.getMessage();
        }
        return this;
    }

    @Override
    public ATR checkExact(final ATR expected) {
        // Passes the expected ATR's raw bytes to the inherited byte comparison; its timing is not
        // passed.
        return super.checkExact(expected.atr);
    }

    public ATR checkConvention(final Convention expected) {
        // checkOK runs first so a malformed ATR fails on parsing; the convention is then derived
        // from TS exactly as getConvention does.
        checkOK();
        final Convention actual = (this.atr[0] == 0x3b ? Convention.DIRECT : Convention.INVERSE);
        assert actual == expected : "actual convention (" + actual + ") differs from expected convention (" + expected + ')';
        return this;
    }

    public ATR checkClockRateConversion(final int... expectedFis) {
        checkOK();
        // checkOK has created the Interpretation, so the field is read directly.
        final int actualFi = this.interpretation.clockRateConversion;
        assert expectedFis != null && expectedFis.length > 0 : "missing expected Fi";
        // A single expected value must equal Fi exactly. With several, the check passes if any one
        // matches; for example, expected {372, 512} accepts an Fi of 512.
        if (expectedFis.length == 1) {
            assert expectedFis[0] == actualFi : "actual Fi (" + actualFi + ") differs from expected Fi (" + expectedFis[0] + ')';
        } else {
            boolean test = false;
            for (final int expectedFi : expectedFis) {
                // OR-accumulation keeps a match once found, so later mismatches cannot clear it.
                test |= expectedFi == actualFi;
            }
            assert test : "actual Fi (" + actualFi + ") differs from all expected Fis (" + LogUtil.toString(expectedFis) + ')';
        }
        return this;
    }

    public ATR checkBaudRateAdjustment(final int... expectedDis) {
        checkOK();
        final int actualDi = this.interpretation.baudRateAdjustment;
        assert expectedDis != null && expectedDis.length > 0 : "missing expected Di";
        // Same single-or-any rule as for Fi; for example, expected {1, 2} accepts a Di of 2.
        if (expectedDis.length == 1) {
            assert expectedDis[0] == actualDi : "actual Di (" + actualDi + ") differs from expected Di (" + expectedDis[0] + ')';
        } else {
            boolean test = false;
            for (final int expectedDi : expectedDis) {
                test |= expectedDi == actualDi;
            }
            assert test : "actual Di (" + actualDi + ") differs from all expected Dis (" + LogUtil.toString(expectedDis) + ')';
        }
        return this;
    }

    /**
     * @param expectedMaxFrequency the expected maximum frequency in kHz
     */
    public ATR checkMaxFrequency(final int expectedMaxFrequency) {
        checkOK();
        // The expected value must lie between MIN_FREQUENCY and the card's maximum, so this checks
        // that the card tolerates at least that clock; for example, expecting 4000 passes for an
        // ATR advertising 5000 kHz.
        assert !(expectedMaxFrequency < Interpretation.MIN_FREQUENCY) :
                "expected f(max) (" + expectedMaxFrequency + " kHz) is less than f(min) (" + Interpretation.MIN_FREQUENCY +
                    " kHz)";
        assert !(expectedMaxFrequency > this.interpretation.maxFrequency) :
                "actual f(max) (" + this.interpretation.maxFrequency + " kHz) is less than expected f(max) (" +
                    expectedMaxFrequency + " kHz)";
        return this;
    }

    /**
     * @param expectedMaxFrequency the expected maximum frequency in kHz
     */
    public ATR checkMaxFrequencyExact(final int expectedMaxFrequency) {
        checkOK();
        // Unlike checkMaxFrequency, this requires the advertised maximum to match exactly.
        assert expectedMaxFrequency == this.interpretation.maxFrequency :
            "actual f(max) (" + this.interpretation.maxFrequency + " kHz) differs from expected f(max) (" + expectedMaxFrequency +
                    " kHz)";
        return this;
    }

    public ATR checkExtraGuardTime(final int expectedN) {
        checkOK();
        // Masking lets callers pass a signed byte: (byte) 0xFF arrives as -1 and becomes 255,
        // matching the unsigned value stored from TC1.
        final int expectedNunsigned = expectedN & 0xff;
        assert expectedNunsigned == this.interpretation.extraGuardTime :
            "actual N (" + this.interpretation.extraGuardTime + ") differs from expected N (" + expectedNunsigned + ')';
        return this;
    }

    public ATR checkFirstOfferedProtocol(final ISO7816Protocol expected) {
        checkOK();
        assert this.interpretation.firstOfferedProtocol == expected :
            "actual first offered protocol (" + this.interpretation.firstOfferedProtocol +
                    ") differs from expected first offered protocol (" + expected + ')';
        return this;
    }

    public ATR checkProtocols(final ISO7816Protocol... expected) {
        checkOK();
        assert expected != null && expected.length > 0 : "missing expected protocol(s)";
        // Subset check: each expected protocol must be offered, and extra offered protocols are
        // allowed.
        for (final ISO7816Protocol p : expected) {
            assert this.interpretation.protocols.contains(p) :
                "expected protocol (" + p + ") is not among supported protocols " + LogUtil.toString(this.interpretation.protocols);
        }
        return this;
    }

    public ATR checkProtocolsExact(final ISO7816Protocol... expected) {
        checkOK();
        assert expected != null && expected.length > 0 : "missing expected protocol(s)";
        // Copying keeps the caller's array unsorted.
        final ISO7816Protocol[] expectedCopy = Arrays.copyOf(expected, expected.length);
        final ISO7816Protocol[] actual = this.interpretation.protocols
            .toArray(new ISO7816Protocol[this.interpretation.protocols.size()]);
        // Sorted into enum order because the actual array comes out of an EnumSet in that order. A
        // duplicate in expected makes the lengths differ, so the check fails.
        Arrays.sort(expectedCopy);
        assert Arrays.equals(actual, expectedCopy) :
            "expected protocols " + LogUtil.toString(expectedCopy) + " differ from supported protocols " + LogUtil.toString(actual);
        return this;
    }

    public ATR checkOperationMode(final OperationMode expected) {
        checkOK();
        assert this.interpretation.operationMode == expected :
            "actual operation mode (" + this.interpretation.operationMode +
                    ") differs from expected operation mode (" + expected + ')';
        return this;
    }

    public ATR checkOperationModeChangeable(final boolean expected) {
        // Changeability is only defined for a specific mode, so the mode is asserted first.
        checkOperationMode(OperationMode.SPECIFIC);
        assert this.interpretation.operationModeChangeable == expected :
            "actual specific mode changeability (" + this.interpretation.operationModeChangeable +
                    ") differs from expected specific mode changeability (" + expected + ')';
        return this;
    }

    public ATR checkSpecificModeClockRateConversion(final int... expectedFss) {
        // Fs only has meaning in specific mode, so a negotiable ATR fails on the mode assert
        // before Fs is compared.
        checkOperationMode(OperationMode.SPECIFIC);
        final int actualFs = this.interpretation.specificClockRateConversion;
        assert expectedFss != null && expectedFss.length > 0 : "missing expected Fs";
        if (expectedFss.length == 1) {
            assert expectedFss[0] == actualFs :
                "actual Fs (" + actualFs + ") differs from expected Fs (" + expectedFss[0] + ')';
        } else {
            boolean test = false;
            for (final int expectedFs : expectedFss) {
                test |= expectedFs == actualFs;
            }
            assert test :
                "actual Fs (" + actualFs + ") differs from all expected Fss (" + LogUtil.toString(expectedFss) + ')';
        }
        return this;
    }

    public ATR checkSpecificModeBaudRateAdjustment(final int... expectedDes) {
        // Ds only has meaning in specific mode, so the mode is asserted before Ds is compared.
        checkOperationMode(OperationMode.SPECIFIC);
        final int actualDs = this.interpretation.specificBaudRateAdjustment;
        assert expectedDes != null && expectedDes.length > 0 : "missing expected Ds";
        if (expectedDes.length == 1) {
            assert expectedDes[0] == actualDs :
                "actual Ds (" + actualDs + ") differs from expected Ds (" + expectedDes[0] + ')';
        } else {
            boolean test = false;
            for (final int expectedDs : expectedDes) {
                test |= expectedDs == actualDs;
            }
            assert test :
                "actual Ds (" + actualDs + ") differs from all expected Dss (" + LogUtil.toString(expectedDes) + ')';
        }
        return this;
    }

    public ATR checkSpecificModeProtocol(final ISO7816Protocol expected) {
        // A negotiable ATR fails on the mode assert, before the null specificProtocol is compared.
        checkOperationMode(OperationMode.SPECIFIC);
        assert this.interpretation.specificProtocol == expected :
            "actual specific mode protocol (" + this.interpretation.specificProtocol +
                    ") differs from expected specific mode protocol (" + expected + ')';
        return this;
    }

    public ATR checkWaitingTime(final int expectedWI) {
        // WI belongs to T=0, so T=0 must be among the offered protocols; the expected value is
        // masked to unsigned as TC2 is stored.
        checkProtocols(ISO7816Protocol.T0);
        final int expectedWIunsigned = expectedWI & 0xff;
        assert expectedWIunsigned == this.interpretation.waitingTime :
            "actual WI (" + this.interpretation.waitingTime + ") differs from expected WI (" + expectedWIunsigned + ')';
        return this;
    }

    public ATR checkInformationFieldSize(final int expectedIFSC) {
        // IFSC is a T=1 parameter. The expected value is masked to 0..255, so (byte) 0xFE compares
        // as 254.
        checkProtocols(ISO7816Protocol.T1);
        final int expectedIFSCunsigned = expectedIFSC & 0xff;
        assert expectedIFSCunsigned == this.interpretation.informationFieldSizeCard:
            "actual IFSC (" + this.interpretation.informationFieldSizeCard + ") differs from expected IFSC (" +
                    expectedIFSCunsigned + ')';
        return this;
    }

    public ATR checkCharacterWaitingInteger(final int expectedCWI) {
        // Unlike WI and IFSC, the expected value is not masked, because CWI is a nibble 0..15.
        checkProtocols(ISO7816Protocol.T1);
        assert expectedCWI == this.interpretation.characterWaitingInteger :
            "actual CWI (" + this.interpretation.characterWaitingInteger + ") differs from expected CWI (" + expectedCWI + ')';
        return this;
    }

    public ATR checkBlockWaitingInteger(final int expectedBWI) {
        // BWI is a nibble limited to 0..9 by parsing, so the expected value is compared unmasked.
        checkProtocols(ISO7816Protocol.T1);
        assert expectedBWI == this.interpretation.blockWaitingInteger :
            "actual BWI (" + this.interpretation.blockWaitingInteger + ") differs from expected BWI (" + expectedBWI + ')';
        return this;
    }

    public ATR checkErrorDetectionCode(final ErrorDetectionCode expected) {
        // Requires T=1 among the protocols, since the error detection code is only set from TC3
        // under T=1.
        checkProtocols(ISO7816Protocol.T1);
        assert this.interpretation.errorDetectionCode == expected :
            "actual error detection code (" + this.interpretation.errorDetectionCode +
                    ") differs from expected error detection code (" + expected + ')';
        return this;
    }

    public ATR checkT15GlobalQualifier(final boolean expectedPresent) {
        checkOK();
        // Compares presence only; the decoded T=15 values have their own checks.
        assert this.interpretation.T15parsed == expectedPresent :
            "global qualifier T=15 is " + (this.interpretation.T15parsed ? "present" : "absent") +
                    " but expected it to be " + (expectedPresent ? "present" : "absent");
        return this;
    }

    public ATR checkClockStopIndicator(final ClockStopIndicator expected) {
        checkOK();
        assert this.interpretation.clockStopIndicator == expected :
            "actual clock stop indicator (" + this.interpretation.clockStopIndicator +
                    ") differs from expected clock stop indicator (" + expected + ')';
        return this;
    }

    public ATR checkClassIndicator(final ClassIndicator expected) {
        checkOK();
        assert this.interpretation.classIndicator == expected :
            "actual class indicator (" + this.interpretation.classIndicator +
                    ") differs from expected class indicator (" + expected + ')';
        return this;
    }

    public ATR checkSPUusage(final SPUusage... expected) {
        // Subset check like checkProtocols: every expected usage must be listed, and extra ones
        // are allowed.
        checkOK();
        assert expected != null && expected.length > 0 : "missing expected SPU usage(s)";
        for (final SPUusage u : expected) {
            assert this.interpretation.spuUsage.contains(u) :
                "expected SPU usage (" + u + ") is not among listed SPU usage " + LogUtil.toString(this.interpretation.spuUsage);
        }
        return this;
    }

    public ATR checkSPUusageExact(final SPUusage... uusages) {
        checkOK();
        assert uusages != null && uusages.length > 0 : "missing expected SPU usage(s)";
        // Copying keeps the caller's array unsorted.
        final SPUusage[] expected = Arrays.copyOf(uusages, uusages.length);
        final SPUusage[] actual
            = this.interpretation.spuUsage.toArray(new SPUusage[this.interpretation.spuUsage.size()]);
        // Sorted into SPUusage declaration order to match the EnumSet iteration order of the
        // actual set; a duplicate in expected makes the check fail.
        Arrays.sort(expected);
        assert Arrays.equals(actual, expected) :
            "expected SPU usage " + LogUtil.toString(expected) + " differs from listed SPU usage " + LogUtil.toString(actual);
        return this;
    }

    public ATR checkHistoricalBytes(final byte[] expected) {
        checkOK();
        // Absent historical bytes are represented by null, so a null expected array means none are
        // expected. The two asserts in this branch pass only when both sides are null.
        if (this.interpretation.historicalBytes == null || expected == null) {
            assert !(this.interpretation.historicalBytes != null) :
                "actual historical bytes (" +
                        StringUtil.toHexString(this.interpretation.historicalBytes.toByteArray(), 2) + ") differ from expected not-present historical bytes";
            assert !(expected != null) :
                "expected historical bytes (" + StringUtil.toHexString(expected, 2) + ") differ from not-present historical bytes";
        } else {
            // Compares raw bytes only; the interpreted content of the historical bytes is not
            // examined here.
            assert Arrays.equals(this.interpretation.historicalBytes.toByteArray(), expected) :
                "actual historical bytes (" +
                        StringUtil.toHexString(this.interpretation.historicalBytes.toByteArray(), 2) +
                        ") differs from expected historical bytes (" +
                        StringUtil.toHexString(expected, 2) + ')';
        }
        return this;
    }

    public ATR checkHistoricalBytes(final ByteSequence expected) {
        // This overload calls toByteArray on its argument, so expecting no historical bytes needs
        // the byte[] overload with null.
        return checkHistoricalBytes(expected.toByteArray());
    }

    public ATR checkHistoricalBytes(final String expectedString) {
        return checkHistoricalBytes(StringUtil.parseByteArray(expectedString));
    }

    public ATR checkProtocolAfterATR(final ISO7816Protocol expected) {
        checkOK();
        // Uses the same rule as getProtocolAfterATR: TA2's protocol in specific mode, otherwise
        // the first offered one.
        final ISO7816Protocol actual = getProtocolAfterATR();
        assert actual == expected :
            "actual protocol after ATR (" + actual + ") differs from expected protocol after ATR (" + expected + ')';
        return this;
    }

    @Override
    public ATR clone() {
        // Returns this rather than a copy. In this class the byte array is copied on the way in
        // and out and never written after construction, and the Interpretation is derived only
        // from it.
        return this;
    }

    @Override
    public String toLogString() {
        String s;
        try {
            // A parse failure is not propagated; the log text falls back to the inherited
            // toString.
            ensureInterpretation();
            s = this.interpretation.toString();
        } catch (final RuntimeException e) {
            s = toString();
        }
        return s;
    }

    private void ensureInterpretation() {
        // Parses only while no Interpretation exists; the Interpretation constructor throws for
        // malformed bytes and the field then stays null.
        if (this.interpretation == null) {
            this.interpretation = new Interpretation(this.atr);
        }
    }

    /**
     * Class indicator encodings of TAi for T=15, indexed by the low six bits of TAi.
     */
    enum _ClassIndicator {
        /**
         * Declaration order matters: each constant's ordinal equals the six-bit value it decodes.
         * Only ordinals 1, 2, 3, 4, 6 and 7 map to a ClassIndicator; all others hold null and are
         * rejected by decodeTAiT15.
         */
        ______(null),
        _____A(ClassIndicator.A_ONLY),
        ____B_(ClassIndicator.B_ONLY),
        ____BA(ClassIndicator.A_AND_B),
        ___C__(ClassIndicator.C_ONLY),
        ___C_A(null),
        ___CB_(ClassIndicator.B_AND_C),
        ___CBA(ClassIndicator.A_B_AND_C),
        __D___(null),
        __D__A(null),
        __D_B_(null),
        __D_BA(null),
        __DC__(null),
        __DC_A(null),
        __DCB_(null),
        __DCBA(null),
        _E____(null),
        _E___A(null),
        _E__B_(null),
        _E__BA(null),
        _E_C__(null),
        _E_C_A(null),
        _E_CB_(null),
        _E_CBA(null),
        _ED___(null),
        _ED__A(null),
        _ED_B_(null),
        _ED_BA(null),
        _EDC__(null),
        _EDC_A(null),
        _EDCB_(null),
        _EDCBA(null),
        F_____(null),
        F____A(null),
        F___B_(null),
        F___BA(null),
        F__C__(null),
        F__C_A(null),
        F__CB_(null),
        F__CBA(null),
        F_D___(null),
        F_D__A(null),
        F_D_B_(null),
        F_D_BA(null),
        F_DC__(null),
        F_DC_A(null),
        F_DCB_(null),
        F_DCBA(null),
        FE____(null),
        FE___A(null),
        FE__B_(null),
        FE__BA(null),
        FE_C__(null),
        FE_C_A(null),
        FE_CB_(null),
        FE_CBA(null),
        FED___(null),
        FED__A(null),
        FED_B_(null),
        FED_BA(null),
        FEDC__(null),
        FEDC_A(null),
        FEDCB_(null),
        FEDCBA(null);

        ClassIndicator classIndicator;

        _ClassIndicator(final ClassIndicator classIndicator) {
            this.classIndicator = classIndicator;
        }

        ClassIndicator classIndicator() {
            return this.classIndicator;
        }

        @Override public String toString() {
            // Prints the ordinal, which is the raw six-bit code, as two hex digits.
            return StringUtil.toHexString(ordinal(), 2);
        }
    }

    /**
     * Transmission protocol types as encoded in the low nibble of TDi and TA2.
     */
    enum Protocol {
        /**
         * The ordinal equals the protocol number in the low nibble. Only T=0, T=1 and T=14 map to
         * an ISO7816Protocol; T=15 is handled as a qualifier, and the others are rejected while
         * parsing.
         */
        _T0(ISO7816Protocol.T0),
        _T1(ISO7816Protocol.T1),
        _T2(null),
        _T3(null),
        _T4(null),
        _T5(null),
        _T6(null),
        _T7(null),
        _T8(null),
        _T9(null),
        _T10(null),
        _T11(null),
        _T12(null),
        _T13(null),
        _T14(ISO7816Protocol.T14),
        _T15(null);

        ISO7816Protocol protocol;

        Protocol(final ISO7816Protocol protocol) {
            this.protocol = protocol;
        }

        ISO7816Protocol protocol() {
            return this.protocol;
        }

        @Override public String toString() {
            return "T=" + ordinal();
        }
    }

    public enum Convention {
        DIRECT {
            @Override@SuppressWarnings("unused")
            public byte byteValue() {
                return 0x3b;
            }
            @Override public String toString() {
                return "direct";
            }
        },
        INVERSE {
            @Override@SuppressWarnings("unused")
            public byte byteValue() {
                return 0x3f;
            }
            @Override public String toString() {
                return "inverse";
            }
        };

        /**
         * @return the initial character TS of the ATR for this convention
         */
        public byte byteValue() {
            // Returned by no constant, since DIRECT and INVERSE both override this method.
            return 0;
        }
    }

    public enum ErrorDetectionCode {
        LRC,
        CRC
    }

    public enum ClockStopIndicator {
        /**
         * Ordinal is the two-bit value from bits 8-7 of the T=15 TAi, as indexed through
         * CLOCK_STOP_INDICATOR, so this order must stay.
         */
        NOT_SUPPORTED {
            @Override public String toString() {
                return "clock stop not supported";
            }
        },
        STATE_L {
            @Override public String toString() {
                return "state L";
            }
        },
        STATE_H {
            @Override public String toString() {
                return "state H";
            }
        },
        NO_PREFERENCE {
            @Override public String toString() {
                return "no preference";
            }
        }
    }

    public enum ClassIndicator {
        /**
         * Each constant overrides only the accepts methods for the classes it names; the base
         * versions below return false.
         */
        A_ONLY {
            @Override
            public boolean acceptsA() {
                return true;
            }
            @Override
            public String toString() {
                return "A only";
            }
        },
        B_ONLY {
            @Override
            public boolean acceptsB() {
                return true;
            }
            @Override
            public String toString() {
                return "B only";
            }
        },
        C_ONLY {
            @Override
            public boolean acceptsC() {
                return true;
            }
            @Override
            public String toString() {
                return "C only";
            }
        },
        A_AND_B {
            @Override
            public boolean acceptsA() {
                return true;
            }
            @Override
            public boolean acceptsB() {
                return true;
            }
            @Override
            public String toString() {
                return "A and B";
            }
        },
        B_AND_C {
            @Override
            public boolean acceptsB() {
                return true;
            }
            @Override
            public boolean acceptsC() {
                return true;
            }
            @Override
            public String toString() {
                return "B and C";
            }
        },
        A_B_AND_C {
            @Override
            public boolean acceptsA() {
                return true;
            }
            @Override
            public boolean acceptsB() {
                return true;
            }
            @Override
            public boolean acceptsC() {
                return true;
            }
            @Override
            public String toString() {
                return "A, B and C";
            }
        };

        public boolean acceptsA() {
            return false;
        }

        public boolean acceptsB() {
            return false;
        }

        public boolean acceptsC() {
            return false;
        }
    }

    /**
     * Usage of the SPU contact (C6) as indicated in TBi for T=15.
     */
    public enum SPUusage {
        /**
         * Declaration order fixes the EnumSet iteration order used in logs and in
         * checkSPUusageExact. toBitMask gives the TBi bits, bit 8 included, that decodeTBiT15
         * tests for each flag, and -1 for the two unknown values.
         */
        SPU_NOT_USED {
            @Override@SuppressWarnings("unused")
            public boolean isStandard() {
                return true;
            }
            @Override@SuppressWarnings("unused")
            public int toBitMask() {
                return 0b00000000;
            }
            @Override public String toString() {
                return "SPU not used";
            }
        },
        LOW_IMPEDANCE_AVAILABLE {
            @Override@SuppressWarnings("unused")
            public int toBitMask() {
                return 0b10010000;
            }
            @Override public String toString() {
                return "low impedance available";
            }
        },
        INTER_CHIP_USB_SUPPORTED {
            @Override@SuppressWarnings("unused")
            public int toBitMask() {
                return 0b11000000;
            }
            @Override public String toString() {
                return "inter-chip USB supported";
            }
        },
        UICC_CLF_SUPPORTED {
            @Override@SuppressWarnings("unused")
            public int toBitMask() {
                return 0b10100000;
            }
            @Override public String toString() {
                return "UICC-CLF supported";
            }
        },
        SECURE_CHANNEL_SUPPORTED {
            @Override@SuppressWarnings("unused")
            public int toBitMask() {
                return 0b10001000;
            }
            @Override public String toString() {
                return "secure channel supported";
            }
        },
        SECURED_APDU_REQUIRED {
            @Override@SuppressWarnings("unused")
            public int toBitMask() {
                // Shares bit 4 with SECURE_CHANNEL_SUPPORTED, so a TBi with both bits 4 and 3 set
                // reports both values.
                return 0b10001100;
            }
            @Override public String toString() {
                return "secured APDU required";
            }
        },
        SPU_STANDARD_UNKNOWN {
            @Override@SuppressWarnings("unused")
            public boolean isStandard() {
                return true;
            }
            @Override public String toString() {
                return "<unknown standard value>";
            }
        },
        SPU_PROPRIETARY_UNKNOWN {
            @Override public String toString() {
                return "<unknown proprietary value>";
            }
        };

        @SuppressWarnings("UnusedReturnValue")
        public boolean isStandard() {
            return false;
        }

        @SuppressWarnings("unused")
        public int toBitMask() {
            return -1;
        }
    }

    public enum OperationMode {
        /**
         * NEGOTIABLE is the Interpretation default; decodeTA2 switches to SPECIFIC when TA2 is
         * present.
         */
        NEGOTIABLE {
            @Override public String toString() {
                return "negotiable";
            }
        },
        SPECIFIC {
            @Override public String toString() {
                return "specific";
            }
        }
    }

    /**
     * Decoded content of the ATR.
     */
    class Interpretation {
        /**
         * Defaults used when the matching interface byte is absent; frequencies are in kHz,
         * voltage in mV and current in mA.
         */
        private static final int CLOCK_RATE_CONVERSION_DEFAULT = 372;
        /**
         * Lower clock bound, used only in the report and in checkMaxFrequency.
         */
        private static final int MIN_FREQUENCY = 1000;
        private static final int MAX_FREQUENCY_DEFAULT = 5000;
        private static final int BAUD_RATE_ADJUSTMENT_DEFAULT = 1;
        private static final int WAITING_TIME_DEFAULT = 10;
        private static final int PROGRAMMING_CURRENT_DEFAULT = 50;
        private static final int PROGRAMMING_VOLTAGE_DEFAULT = 5000;
        private static final int INFORMATION_FIELD_SIZE_CARD_DEFAULT = 32;
        private static final int CHARACTER_WAITING_INTEGER_DEFAULT = 13;
        private static final int BLOCK_WAITING_INTEGER_DEFAULT = 4;

        /**
         * Fi, f(max) and Di are always set by decodeTA1, either from TA1 or from the defaults.
         */
        int clockRateConversion;
        int maxFrequency;
        int baudRateAdjustment;
        /**
         * -1 means not available. TB1 and TB2 overwrite these, and the constructor fills both
         * defaults when no valid voltage was found.
         */
        int programmingCurrent = -1;
        int programmingVoltage = -1;
        int extraGuardTime;
        ISO7816Protocol firstOfferedProtocol;
        /**
         * Filled while walking the TD chain and replaced by a read-only view at the end of a
         * successful parse.
         */
        Set<ISO7816Protocol> protocols = EnumSet.noneOf(ISO7816Protocol.class);
        OperationMode operationMode = OperationMode.NEGOTIABLE;
        boolean operationModeChangeable;
        int specificClockRateConversion = CLOCK_RATE_CONVERSION_DEFAULT;
        int specificBaudRateAdjustment = BAUD_RATE_ADJUSTMENT_DEFAULT;
        /**
         * Null unless TA2 was present.
         */
        ISO7816Protocol specificProtocol;
        int waitingTime = WAITING_TIME_DEFAULT;
        int informationFieldSizeCard = INFORMATION_FIELD_SIZE_CARD_DEFAULT;
        int characterWaitingInteger = CHARACTER_WAITING_INTEGER_DEFAULT;
        int blockWaitingInteger = BLOCK_WAITING_INTEGER_DEFAULT;
        ErrorDetectionCode errorDetectionCode = ErrorDetectionCode.LRC;
        /**
         * Guards the one-time decoding of the T=15 TAi/TBi and causes regular protocols announced
         * after the qualifier to be rejected.
         */
        boolean T15parsed = false;
        ClockStopIndicator clockStopIndicator = ClockStopIndicator.NOT_SUPPORTED;
        ClassIndicator classIndicator = ClassIndicator.A_ONLY;
        /**
         * Made read-only inside decodeTBiT15, which therefore may run only once.
         */
        Set<SPUusage> spuUsage = EnumSet.noneOf(SPUusage.class);
        HistoricalBytes historicalBytes;
        /**
         * Cached {F, D} pair from calculateFastestCRCF, null until first requested.
         */
        int[] fastestFD;

        /**
         * Decodes the bytes in transmission order. Each decode method returns the position after
         * the byte it consumed, or the same position when that byte's presence bit is clear. The
         * decoders read the enclosing ATR's array, which is the array passed here.
         */
        @SuppressWarnings("ConstantConditions")
        Interpretation(final byte[] atr) {
            int pos;
            int historicalBytesLength;

            int TDi;
            // Holds the type named by the last TD byte read; stays null when T0 announces no TD1.
            Protocol protocol = null;
            // index i of the interface bytes TAi, TBi, TCi announced by the current TD(i-1)
            int interfaceBytePosition = 2;

            try {
                // TS must have every bit of 0x3b set. An empty array fails here with
                // ArrayIndexOutOfBoundsException, which the outer catch reports as incomplete.
                if ((atr[0] & 0x3b) != 0x3b) {
                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                            " as ATR, initial character TS must be '3b' or '3f'");
                }

                final byte formatByte = atr[1];
                // In T0, bits 5-8 announce TA1, TB1, TC1 and TD1, and the low nibble K counts the
                // historical bytes; for example, 0x80 means only TD1 and no historical bytes.
                historicalBytesLength = formatByte & 0x0f;

                // Position 2 is the byte after TS and T0. The three calls must run in this order
                // because each starts where the previous one stopped.
                pos = decodeTA1(formatByte, 2);
                pos = decodeTB1(formatByte, pos);
                pos = decodeTC1(formatByte, pos);
                // TDi is kept unsigned in an int, so -1 can mark the end of the chain without
                // clashing with any byte value.
                TDi = (formatByte & 0x80) != 0 ? atr[pos++] & 0xff : -1;

                while (TDi >= 0) {
                    // The low nibble of TDi names the protocol T that governs the interface bytes
                    // following it.
                    protocol = PROTOCOL[TDi & 0x0f];

                    if (protocol == Protocol._T15) {
                        // TD1 may not carry T=15; interfaceBytePosition is still 2 only while TD1
                        // is being handled.
                        if (interfaceBytePosition == 2) {
                            throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                                " as ATR, TD1 illegaly specifies T=15");
                        }
                    } else {
                        // Protocol numbers 2..13 have no mapping and are rejected; the message
                        // names the TD index, one less than interfaceBytePosition.
                        if (protocol.protocol() == null) {
                            throw new IllegalArgumentException(
                                "cannot interpret " + StringUtil.toHexString(atr, 2) + " as ATR, TD" +
                                        (interfaceBytePosition - 1) + " specifies unknown protocol " + protocol);
                        }
                        // Only the first regular protocol is recorded, so TD1 naming T=0 and TD2
                        // naming T=1 give a first offered protocol of T=0.
                        if (this.firstOfferedProtocol == null) {
                            this.firstOfferedProtocol = protocol.protocol();
                        }
                        // Rejects a protocol lower than any earlier one, such as T=1 followed by
                        // T=0; repeating the same protocol passes because compareTo returns 0.
                        for (final ISO7816Protocol prevProtocol : this.protocols) {
                            if (protocol.protocol().compareTo(prevProtocol) < 0) {
                                throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                                    " as ATR, " + protocol + " is encoded after " + prevProtocol +
                                    " (order is not ascending)");
                            }
                        }
                        // Once T=15 has been seen, no regular protocol may follow.
                        if (this.T15parsed) {
                            throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                                    " as ATR, " + protocol + " is encoded after qualifier " + Protocol._T15 +
                                    " (order is not ascending)");
                        }
                    }

                    if (protocol != Protocol._T15) {
                        // T=15 is a qualifier rather than a transmission protocol, so it is not
                        // added; a repeated protocol leaves the set unchanged.
                        this.protocols.add(protocol.protocol());
                    }

                    if (interfaceBytePosition == 2) {
                        // The bytes after TD1 are TA2, TB2 and TC2, decoded as global bytes
                        // whatever protocol TD1 names.
                        pos = decodeTA2((byte) TDi, pos);
                        pos = decodeTB2((byte) TDi, pos);
                        pos = decodeTC2((byte) TDi, pos);
                    } else {
                        switch (protocol) {
                            case _T1:
                                // Only the third-level bytes under a T=1 TD2 are decoded, as IFSC,
                                // CWI/BWI and the error detection code; T=1 interface bytes at
                                // later levels are rejected.
                                if (interfaceBytePosition == 3) {
                                    pos = decodeTA3((byte) TDi, pos);
                                    pos = decodeTB3((byte) TDi, pos);
                                    pos = decodeTC3((byte) TDi, pos);
                                } else if ((TDi & 0x70) != 0) {
                                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                                            " as ATR, illegally specified T" +
                                            ((TDi & 0x10) != 0 ? 'A' : ((TDi & 0x20) != 0 ? 'B' : 'C')) +
                                            interfaceBytePosition + " for " + protocol);
                                }
                                break;
                            case _T15:
                                // Only the first T=15 TD has its TAi and TBi decoded; any later
                                // T=15 level must announce no interface bytes.
                                if (!this.T15parsed) {
                                    this.T15parsed = true;
                                    pos = decodeTAiT15((byte) TDi, pos);
                                    pos = decodeTBiT15((byte) TDi, pos);
                                    // A TCi under T=15 is rejected even at the first T=15 level.
                                    if ((TDi & 0x40) != 0) {
                                        throw new IllegalArgumentException("cannot interpret " +
                                                StringUtil.toHexString(atr, 2) +
                                                " as ATR, illegally specified TC" + interfaceBytePosition + " for " + protocol);
                                    }
                                } else if ((TDi & 0x70) != 0) {
                                    throw new IllegalArgumentException("cannot interpret " +
                                            StringUtil.toHexString(atr, 2) +
                                            " as ATR, illegally specified T" +
                                            ((TDi & 0x10) != 0 ? 'A' : ((TDi & 0x20) != 0 ? 'B' : 'C')) +
                                            interfaceBytePosition + " for " + protocol);
                                }
                                break;
                            default:
                                // T=0 and T=14 at level 3 or later may not announce any interface
                                // bytes.
                                if ((TDi & 0x70) != 0) {
                                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                                            " as ATR, illegally specified T" +
                                            ((TDi & 0x10) != 0 ? 'A' : ((TDi & 0x20) != 0 ? 'B' : 'C')) +
                                            interfaceBytePosition + " for " + protocol);
                                }
                                break;
                        }
                    }

                    // Bit 8 of the current TD announces the next TD; without it the chain ends.
                    TDi = ((TDi & 0x80) != 0 ? atr[pos++] & 0xff : -1);
                    interfaceBytePosition++;
                }

                // No TD byte named a regular protocol, so the implicit T=0 is both offered and
                // first; for example, the ATR 3B 00 takes this path.
                if (this.firstOfferedProtocol == null) {
                    this.firstOfferedProtocol = ISO7816Protocol.T0;
                    this.protocols.add(ISO7816Protocol.T0);
                }
                // Defaults apply only when the last TD did not name T=15. A TB1 with a reserved
                // voltage code, or a TB2 outside 50..250, leaves -1 and also gets the defaults,
                // which then replace TB1's current as well.
                if (protocol != Protocol._T15) {
                    if (this.programmingVoltage < 0) {
                        // no programming voltage specified, so assume the defaults
                        this.programmingCurrent = PROGRAMMING_CURRENT_DEFAULT;
                        this.programmingVoltage = PROGRAMMING_VOLTAGE_DEFAULT;
                    }
                }

                // After the interface bytes come K historical bytes, then the optional TCK.
                final int historicalBytesOffset = pos;
                pos += historicalBytesLength;

                // K equal to 0 yields null rather than an empty object.
                this.historicalBytes = (historicalBytesLength > 0 ?
                    new HistoricalBytes(atr, historicalBytesOffset, historicalBytesLength) :
                    null);

                try {
                    if (this.historicalBytes != null) {
                        // Parses the historical bytes now, so invalid content rejects the whole
                        // ATR instead of failing later in a getter.
                        this.historicalBytes.ensureInterpretation();
                    }
                } catch (final RuntimeException e) {
                    throw new IllegalArgumentException("cannot interpret " +
                            StringUtil.toHexString(atr, 2) + " as ATR, ATR has invalid historical bytes: " + e.getMessage(), e);
                }

                // Whether TCK is present depends on the last TD naming T=15 and on the offered
                // protocols. decodeTCK returns the position after TCK, or pos itself when there is
                // none.
                final int posAfterTCK = decodeTCK(protocol == Protocol._T15, pos);
                // Every byte must be consumed; bytes after TCK are reported with their hex dump.
                if (posAfterTCK != atr.length) {
                    throw new IllegalArgumentException("cannot interpret " +
                        StringUtil.toHexString(atr, 2) + " as ATR, ATR has more bytes than expected: " +
                        StringUtil.toHexString(
                        Arrays.copyOfRange(atr, posAfterTCK, atr.length), 2));
                }

                // Frozen only after every check has passed, so getters and checks receive a set
                // they cannot modify.
                this.protocols = Collections.unmodifiableSet(this.protocols);
            } catch (final ArrayIndexOutOfBoundsException ae) {
                throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) + " as ATR, ATR is incomplete", ae);
            }

        }

        /**
         * Decodes TA1 into Fi, f(max) and Di, or sets all three defaults when bit 5 of T0 is
         * clear, so these fields are always initialised. For example, TA1 = 0x96 gives Fi 512,
         * f(max) 5000 kHz and Di 32, while TA1 = 0x70 is rejected because index 7 is reserved.
         */
        private int decodeTA1(final byte formatByte, final int posTA1) {
            int posTB1orDefault = posTA1;

            if ((formatByte & 0x10) != 0) {
                final int TA1 = atr[posTA1] & 0xff;
                posTB1orDefault = posTA1 + 1;

                this.clockRateConversion = CLOCK_RATE_CONVERSION[TA1 >> 4];
                this.maxFrequency = MAX_FREQUENCY[TA1 >> 4];
                this.baudRateAdjustment = BAUD_RATE_ADJUSTMENT[TA1 & 0xf];

                // Fi and f(max) share their reserved positions, so either test catches the same
                // codes.
                if (this.clockRateConversion < 0 || this.maxFrequency < 0) {
                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                            " as ATR, the clock rate conversion value " + StringUtil
                        .toHexString(TA1 >> 4, 1) + " in TA1 is RFU (reserved for future use)");
                }
                // Di index 0 and 10..15 are reserved.
                if (this.baudRateAdjustment < 0) {
                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                            " as ATR, the baud rate adjustment value " + StringUtil
                        .toHexString(TA1 & 0xf, 1) + " in TA1 is RFU (reserved for future use)");
                }
            } else {
                this.clockRateConversion = CLOCK_RATE_CONVERSION_DEFAULT;
                this.maxFrequency = MAX_FREQUENCY_DEFAULT;
                this.baudRateAdjustment = BAUD_RATE_ADJUSTMENT_DEFAULT;
            }

            return posTB1orDefault;
        }

        /**
         * Bits 7-6 select the current through PROGRAMMING_CURRENT, and bits 5-1 give the voltage
         * in volts. For example, TB1 = 0x25 gives 50 mA and 5000 mV, and 0x00 gives 25 mA and 0
         * mV; voltage codes 1-4 and 26-31 give -1.
         */
        private int decodeTB1(final byte formatByte, final int posTB1) {
            int posTC1orDefault = posTB1;

            if ((formatByte & 0x20) != 0) {
                final int TB1 = atr[posTB1] & 0xff;
                posTC1orDefault = posTB1 + 1;
                this.programmingCurrent = PROGRAMMING_CURRENT[(TB1 & 0x60) >> 5];
                this.programmingVoltage =
                        (TB1 & 0x1f) == 0 || (TB1 & 0x1f) >= 5 && (TB1 & 0x1f) <= 25 ? (TB1 & 0x1f) * 1000 : -1;
            }

            return posTC1orDefault;
        }

        /**
         * Extra guard time N is stored unsigned, 0..255.
         */
        private int decodeTC1(final byte formatByte, final int posTC1) {
            int posTADorDefault = posTC1;

            if ((formatByte & 0x40) != 0) {
                this.extraGuardTime = atr[posTC1] & 0xff;
                posTADorDefault = posTC1 + 1;
            } else {
                this.extraGuardTime = 0;
            }

            return posTADorDefault;
        }

        /**
         * Presence of TA2 alone switches to specific mode. Bit 8 clear means changeable, bits 7-6
         * must be zero, and the low nibble names the protocol; for example, TA2 = 0x81 gives a
         * specific T=1 that is not changeable and uses Fi/Di.
         */
        private int decodeTA2(final byte TDi, final int posTA2) {
            int posTB2orDefault = posTA2;
            if ((TDi & 0x10) != 0) {
                final int TA2 = atr[posTA2] & 0xff;
                posTB2orDefault = posTA2 + 1;
                this.operationMode = OperationMode.SPECIFIC;
                this.operationModeChangeable = (TA2 & 0x80) == 0;
                if ((TA2 & 0x60) != 0) {
                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                            " as ATR, bits 7,6 of TA2 (" + StringUtil.toHexString(TA2, 2) + ") are RFU (reserved for future use) and " +
                            "must be set to 0");
                }
                // Bit 5 clear copies Fi/Di decoded from TA1, so decodeTA1 must have run before;
                // bit 5 set selects 372/1 instead.
                if ((TA2 & 0x10) == 0) {
                    this.specificClockRateConversion = this.clockRateConversion;
                    this.specificBaudRateAdjustment = this.baudRateAdjustment;
                } else {
                    this.specificClockRateConversion = CLOCK_RATE_CONVERSION_DEFAULT;
                    this.specificBaudRateAdjustment = BAUD_RATE_ADJUSTMENT_DEFAULT;
                }
                final Protocol protocol = PROTOCOL[TA2 & 0xf];
                this.specificProtocol = protocol.protocol();
                // Only T=0, T=1 and T=14 are accepted in the low nibble.
                if (this.specificProtocol == null) {
                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                            " as ATR, TA2 specifies unknown protocol " + protocol);
                }
            }
            return posTB2orDefault;
        }

        /**
         * TB2 holds the voltage in units of 100 mV and overrides TB1. For example, 50 gives 5000
         * mV, while values below 50 or above 250 give -1, which the constructor later replaces
         * with the default.
         */
        private int decodeTB2(final byte TDi, final int posTB2) {
            int posTC2orDefault = posTB2;
            if ((TDi & 0x20) != 0) {
                final int TB2 = atr[posTB2] & 0xff;
                this.programmingVoltage = (TB2 < 50 || TB2 > 250 ? -1 : TB2 * 100);
                posTC2orDefault = posTB2 + 1;
            }
            return posTC2orDefault;
        }

        /**
         * WI is taken unsigned, 1..255; 0 is reserved.
         */
        private int decodeTC2(final byte TDi, final int posTC2) {
            int posTD2orDefault = posTC2;
            if ((TDi & 0x40) != 0) {
                final int TC2 = atr[posTC2] & 0xff;
                if (TC2 == 0) {
                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                            " as ATR, the waiting time integer " + StringUtil.toHexString(TC2, 2) +
                                    " in TC2 is RFU (reserved for future use)");
                }
                this.waitingTime = TC2;
                posTD2orDefault = posTC2 + 1;
            }
            return posTD2orDefault;
        }

        /**
         * IFSC 1..254 is accepted; 0 and 0xFF are reserved.
         */
        private int decodeTA3(final byte TDi, final int posTA3) {
            int posTB3orDefault = posTA3;
            if ((TDi & 0x10) != 0) {
                final int TA3 = atr[posTA3] & 0xff;
                if (TA3 == 0 || TA3 == 0xff) {
                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                            " as ATR, maximum information field size card (IFSC) " + StringUtil.toHexString(TA3, 2) +
                                    " in TA3 for T=1 is RFU (reserved for future use)");
                }
                this.informationFieldSizeCard = TA3;
                posTB3orDefault = posTA3 + 1;
            }
            return posTB3orDefault;
        }

        /**
         * For example, TB3 = 0x45 gives BWI 4 and CWI 5, while 0xA0 is rejected because BWI 10
         * exceeds 9.
         */
        private int decodeTB3(final byte TDi, final int posTB3) {
            int posTC3orDefault = posTB3;
            if ((TDi & 0x20) != 0) {
                final int TB3 = atr[posTB3] & 0xff;
                posTC3orDefault = posTB3 + 1;
                this.characterWaitingInteger = TB3 & 0xf;
                this.blockWaitingInteger = TB3 >> 4;
                if (this.blockWaitingInteger > 9) {
                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                            " as ATR, the block waiting integer (BWI) " + StringUtil.toHexString(this.blockWaitingInteger, 1) +
                                    " for T=1 in TB3 is RFU (reserved for future use)");
                }
            }
            return posTC3orDefault;
        }

        /**
         * Only bit 1 may be used: clear selects LRC and set selects CRC; any other set bit is
         * rejected.
         */
        private int decodeTC3(final byte TDi, final int posTC3) {
            int posTDorDefault = posTC3;
            if ((TDi & 0x40) != 0) {
                final int TC3 = atr[posTC3] & 0xff;
                posTDorDefault = posTC3 + 1;
                if ((TC3 & 0xfe) != 0) {
                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                            " as ATR, bits 2..8 of TC3 (" + StringUtil.toHexString(TC3, 2) + ") are RFU (reserved for future use) and " +
                                    "must be set to 0");
                }
                this.errorDetectionCode = ((TC3 & 0x01) == 0 ? ErrorDetectionCode.LRC : ErrorDetectionCode.CRC);
            }
            return posTDorDefault;
        }

        /**
         * For example, TAi = 0x43 gives clock stop index 1, STATE_L, and class code 3, A_AND_B;
         * class codes without a mapping, such as 0 or 5, are rejected.
         */
        private int decodeTAiT15(final byte TDi, final int posTAi) {
            int posTBi = posTAi;
            if ((TDi & 0x10) != 0) {
                final int TAi = atr[posTAi] & 0xff;
                posTBi = posTAi + 1;
                this.clockStopIndicator = CLOCK_STOP_INDICATOR[(TAi & 0xc0) >> 6];
                this.classIndicator = CLASS_INDICATOR[TAi & 0x3f].classIndicator();
                if (this.classIndicator == null) {
                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                            " as ATR, class indicator " + StringUtil.toHexString(TAi & 0x3f, 2) +
                                    " in TAi for T=15 is RFU (reserved for future use)");
                }
            }
            return posTBi;
        }

        /**
         * With bit 8 clear, TBi is either 0, for SPU not used, or a standard value not known here.
         * With bit 8 set, each flag bit adds its own value: 0x8C adds both
         * SECURE_CHANNEL_SUPPORTED and SECURED_APDU_REQUIRED, either of the two lowest bits adds
         * SPU_PROPRIETARY_UNKNOWN, and 0x80 alone adds nothing.
         */
        private int decodeTBiT15(final byte TDi, final int posTBi) {
            int posTCi = posTBi;
            if ((TDi & 0x20) != 0) {
                final int TBi = atr[posTBi] & 0xff;
                if ((TBi & 0x80) == 0) {
                    this.spuUsage.add(TBi == 0 ? SPUusage.SPU_NOT_USED : SPUusage.SPU_STANDARD_UNKNOWN);
                } else {
                    if ((TBi & 0b0001_0000) == 0b0001_0000) {
                        this.spuUsage.add(SPUusage.LOW_IMPEDANCE_AVAILABLE);
                    }
                    if ((TBi & 0b0100_0000) == 0b0100_0000) {
                        this.spuUsage.add(SPUusage.INTER_CHIP_USB_SUPPORTED);
                    }
                    if ((TBi & 0b0010_0000) == 0b0010_0000) {
                        this.spuUsage.add(SPUusage.UICC_CLF_SUPPORTED);
                    }
                    if ((TBi & 0b1000) == 0b1000) {
                        this.spuUsage.add(SPUusage.SECURE_CHANNEL_SUPPORTED);
                    }
                    if ((TBi & 0b1100) == 0b1100) {
                        this.spuUsage.add(SPUusage.SECURED_APDU_REQUIRED);
                    }
                    if ((TBi & 0b11) != 0) {
                        this.spuUsage.add(SPUusage.SPU_PROPRIETARY_UNKNOWN);
                    }
                }
                posTCi = posTBi + 1;
            }
            // Freezes the set even when TBi is absent; T15parsed makes sure this method runs only
            // once.
            this.spuUsage = Collections.unmodifiableSet(this.spuUsage);
            return posTCi;
        }

        /**
         * TCK is required unless T=0 is the only protocol and the last TD did not name T=15. TCK
         * must equal the XOR of T0 up to the byte before it. For example, 3B 80 01 81 offers T=1,
         * so TCK is required, and 0x80 ^ 0x01 = 0x81 matches.
         */
        private int decodeTCK(final boolean T15present, final int posTCK) {
            int posOfNextByte = posTCK;
            byte TCK;
            byte xorThing;

            if (T15present || this.protocols.size() > 1 || this.firstOfferedProtocol != ISO7816Protocol.T0) {
                TCK = atr[posTCK];
                posOfNextByte = posTCK + 1;
                xorThing = 0;
                // XOR over all bytes from T0 up to the byte before TCK (TS excluded)
                for (int i = posTCK - 1; i > 0; i--) {
                    xorThing ^= atr[i];
                }
                if (xorThing != TCK) {
                    throw new IllegalArgumentException("cannot interpret " + StringUtil.toHexString(atr, 2) +
                            " as ATR, actual check byte TCK (" + StringUtil.toHexString(TCK, 2) +
                                    ") differs from expected TCK (" + StringUtil.toHexString(xorThing, 2) + ')');
                }
            }

            return posOfNextByte;
        }

        /**
         * Tries every pair of a sorted Fi not above the card's Fi and a sorted Di not above its
         * Di, keeps pairs where F divides evenly by D, and picks the smallest F/D, with ties going
         * to the pair visited last. For example, with Fi 512 and Di 8, 512/8 = 64 beats 372/4 =
         * 93, so the result is {512, 8}.
         */
        void calculateFastestCRCF() {
            int kix;
            int Dkix;

            if (this.fastestFD == null) {
                int alternativeCRCFi;
                int fastestCRCFi = Integer.MAX_VALUE;
                this.fastestFD = new int[] { 372, 1 };

                // Fi is always a non-negative table value, so the search finds it; with the
                // duplicate 372 it may land on either copy, which yields the same candidates.
                kix = Arrays.binarySearch(CLOCK_RATE_CONVERSION_SORTED, this.clockRateConversion);
                while (kix >= 0) {
                    // Restarts at the card's Di for every F, so all Di values up to it are tried
                    // again.
                    Dkix = Arrays.binarySearch(BAUD_RATE_ADJUSTMENT_SORTED, this.baudRateAdjustment);
                    while (Dkix >= 0) {
                        // Only exact divisions count, so the resulting factor stays an integer.
                        if (CLOCK_RATE_CONVERSION_SORTED[kix] % BAUD_RATE_ADJUSTMENT_SORTED[Dkix] == 0) {
                            alternativeCRCFi = CLOCK_RATE_CONVERSION_SORTED[kix] / BAUD_RATE_ADJUSTMENT_SORTED[Dkix];
                            if (alternativeCRCFi <= fastestCRCFi) {
                                this.fastestFD[0] = CLOCK_RATE_CONVERSION_SORTED[kix];
                                this.fastestFD[1] = BAUD_RATE_ADJUSTMENT_SORTED[Dkix];
                                fastestCRCFi = alternativeCRCFi;
                            }
                        }
                        Dkix--;
                    }
                    kix--;
                }
            }
        }

        /**
         * Builds the multi-line log report. Optional sections are assembled in separate builders
         * and joined at the end, with every value starting in the same column.
         */
        @Override
        public String toString() {
            // The T=0 and T=1 sections appear only for protocols that were offered, explicitly or
            // as the T=0 default.
            final boolean T0present = this.protocols.contains(ISO7816Protocol.T0);
            final boolean T1present = this.protocols.contains(ISO7816Protocol.T1);
            final StringBuilder protocolList = new StringBuilder(32);
            final StringBuilder operationMode = new StringBuilder(64);
            final StringBuilder T0text = new StringBuilder(64);
            final StringBuilder T1text = new StringBuilder(128);
            final StringBuilder spuStuff = new StringBuilder(64);
            final StringBuilder ppsStuff = new StringBuilder(128);
            final StringBuilder historicalBytestext = new StringBuilder(256);

            // Protocols appear in enum order, comma separated.
            for (final ISO7816Protocol p : this.protocols) {
                protocolList.append(protocolList.length() > 0 ? ", " : "")
                    .append(p);
            }

            operationMode.append(this.operationMode);
            if (this.operationMode == OperationMode.SPECIFIC) {
                operationMode
                    .append(' ').append(this.specificProtocol)
                    .append(" with Fs=").append(this.specificClockRateConversion)
                    .append(" and Ds=").append(this.specificBaudRateAdjustment)
                    .append(" (").append(this.operationModeChangeable ? "" : "not ").append("changeable)");
            }

            if (T0present) {
                T0text
                    .append("  T=0 waiting time integer (WI):        ")
                    .append(this.waitingTime).append('\n');
            }

            if (T1present) {
                T1text
                    .append("  T=1 information field size (IFSC):    ").append(this.informationFieldSizeCard).append('\n')
                    .append("  T=1 character waiting integer (CWI):  ").append(this.characterWaitingInteger).append('\n')
                    .append("  T=1 block waiting integer (BWI):      ").append(this.blockWaitingInteger).append('\n')
                    .append("  T=1 error detection code:             ").append(this.errorDetectionCode).append('\n');
            }

            for (final SPUusage u : this.spuUsage) {
                spuStuff.append(spuStuff.length() > 0 ? ", " : "").append(u);
            }
            // Shows n/a when no T=15 TBi was decoded.
            if (spuStuff.length() == 0) {
                spuStuff.append("n/a");
            }

            // In specific mode only Fs/Ds is shown, and with neither T=0 nor T=1 (only T=14) TA1's
            // F/D is shown. Otherwise the fastest pair is shown, using integer division, so 512/8
            // prints 64.
            if (this.operationMode == OperationMode.SPECIFIC) {
                ppsStuff
                    .append("n/a")
                    .append(", CRCFs=")
                        .append(this.specificClockRateConversion / this.specificBaudRateAdjustment);
            } else if (!T0present && !T1present) {
                ppsStuff
                    .append("n/a")
                    .append(", F=").append(this.clockRateConversion)
                    .append(", D=").append(this.baudRateAdjustment)
                    .append(", CRCF=").append(this.clockRateConversion / this.baudRateAdjustment);
            }
            else {
                // Computes and caches the pair shared with getFastestCRCF.
                calculateFastestCRCF();
                if (T0present && T1present) {
                    ppsStuff.append(ISO7816Protocol.T0)
                        .append(", ").append(ISO7816Protocol.T1);
                } else {
                    ppsStuff.append(T0present ? ISO7816Protocol.T0 : ISO7816Protocol.T1);
                }
                ppsStuff
                    .append(", up to Fn=").append(this.fastestFD[0])
                    .append(", Dn=").append(this.fastestFD[1])
                    .append(", CRCFn=").append(this.fastestFD[0] / this.fastestFD[1])
                    .append(" (fastest)");
            }

            historicalBytestext.append("  historical bytes:                     ");
            if (this.historicalBytes == null) {
                historicalBytestext.append("n/a");
            } else {
                final byte[] bytes = this.historicalBytes.toByteArray();
                // Cuts as many padding characters from the label as the quoted ASCII text adds,
                // bytes.length + 3, so the hex dump still starts in the value column. K is at most
                // 15, so the cut stays within the label's trailing spaces.
                historicalBytestext.delete(historicalBytestext.length() - bytes.length - 3, historicalBytestext.length())
                    .append('"');
                for (final byte b : bytes) {
                    // Each byte is shown as its character if printable, otherwise as a dot.
                    final char ch = (char) (b & 0xff);
                    historicalBytestext.append(StringUtil.isAsciiPrintable(ch) ? ch : '.');
                }
                historicalBytestext.append("\" ");
                historicalBytestext.append(StringUtil.toHexString(bytes, 2)).append('\n');
                historicalBytestext.append(this.historicalBytes.toLogString());
            }

            // ATR.this reaches the enclosing ATR, whose toString and length head the report. The
            // class labels are expanded with A first, because replacing A last would also hit the
            // "mA" added for B and C; for example, "B only" becomes "B (3V|50mA) only".
            return new StringBuilder(1024)
                .append(ATR.this.toString()).append(" (").append(ATR.this.getLength()).append(" bytes)\n")
                .append("  convention:                           ")
                    .append(ATR.this.atr[0] == 0x3b ? Convention.DIRECT : Convention.INVERSE).append('\n')
                .append("  clock rate conversion integer (Fi):   ").append(this.clockRateConversion).append('\n')
                .append("  baud rate adjustment integer (Di):    ").append(this.baudRateAdjustment).append('\n')
                .append("  clock rate conversion factor (Fi/Di): ").append(this.clockRateConversion / this.baudRateAdjustment).append('\n')
                .append("  minimum/maximum frequency (CLK):      ").append(MIN_FREQUENCY).append(" kHz - ").append(this.maxFrequency).append(" kHz\n")
                .append("  programming voltage (P):              ").append(this.programmingVoltage >= 0 ? this.programmingVoltage + " mV" : "n/a").append('\n')
                .append("  maximum programming current (I):      ").append(this.programmingCurrent >= 0 ? this.programmingCurrent + " mA" : "n/a").append('\n')
                .append("  extra guard time (N):                 ").append(this.extraGuardTime).append('\n')
                .append("  all supported transmission protocols: ").append(protocolList).append('\n')
                .append("  first offered transmission protocol:  ").append(this.firstOfferedProtocol).append('\n')
                .append("  operation mode:                       ").append(operationMode).append('\n')
                .append(T0text).append(T1text)
                .append("  global qualifier T=15:                ").append(this.T15parsed ? "present" : "absent").append('\n')
                .append("  clock stop indicator (X):             ").append(this.clockStopIndicator).append('\n')
                .append("  class indicator (Y):                  ").append(this.classIndicator.toString()
                    .replace("A", "A (5V|60mA)")
                    .replace("B", "B (3V|50mA)")
                    .replace("C", "C (1.8V|30mA)"))
                    .append('\n')
                .append("  SPU (C6) contact usage:               ").append(spuStuff).append('\n')
                .append("  active transm. protocol after ATR:    ").append(this.operationMode == OperationMode.SPECIFIC ?
                    this.specificProtocol :
                    this.firstOfferedProtocol)
                    .append('\n')
                .append("  PPS support:                          ").append(ppsStuff).append('\n')
                .append(historicalBytestext)
                .toString();
        }
    }
}

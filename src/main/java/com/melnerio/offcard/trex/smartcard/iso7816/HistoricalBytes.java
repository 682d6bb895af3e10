/*
 * Holds a copy of the historical bytes from an ISO/IEC 7816 answer-to-reset and decodes them on
 * demand into named fields. The first accessor call runs ensureInterpretation, which builds an
 * Interpretation from the raw bytes and caches it. Every later accessor then reads from that
 * cache. The Interpretation constructor dispatches on the category indicator in the first byte to
 * one of four layouts: non-TLV status, DIR data, compact-TLV objects or proprietary data. Fields
 * that the layout does not carry keep sentinel defaults. Malformed bytes raise
 * IllegalArgumentException from the accessors rather than from the constructors, and toLogString
 * renders the cached decode as a multi-line report.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

/**
 * Construction only copies bytes, so even an empty array is accepted here. Decoding errors appear
 * first from checkOK, toLogString or a getter, and each accessor can throw
 * IllegalArgumentException for malformed content.
 */
public final class HistoricalBytes extends Response<HistoricalBytes, Timing>{
    /**
     * Equals -1, the sentinel that the numeric Interpretation fields such as countryIndicator, iin
     * or dirDataRefernce start with when their data is absent.
     */
    public static final int NON_EXISTING_INDICATOR = -1;
    
    /**
     * One Timing instance shared by every HistoricalBytes; it only satisfies the superclass
     * constructor, because getTiming never returns it.
     */
    private static final Timing TIMING = new Timing();
    
    /**
     * Raw bytes starting with the category indicator byte. They leave this class only through
     * copies, so the cached interpretation always matches them.
     */
    private byte[] historicalBytes;
    
    /**
     * Null until ensureInterpretation succeeds. A decode that throws leaves it null, so every
     * later accessor repeats the parse and throws again.
     */
    private Interpretation interpretation;

    /**
     * Copies the argument, so later changes to the caller's array do not alter this object.
     * Passing null throws NullPointerException from the length access.
     */
    public HistoricalBytes(byte ... historicalBytes) {
        super(TIMING);

        this.historicalBytes = Arrays.copyOf(historicalBytes, historicalBytes.length);
        this.interpretation = null;
    }

    
    /**
     * Takes length bytes beginning at start; for example, start 2 and length 3 copies array[2],
     * array[3] and array[4]. Arrays.copyOfRange pads with zero bytes when start + length runs past
     * the array's end. It throws when start is negative or beyond the array, or when length is
     * negative.
     */
    public HistoricalBytes(byte[] array, int start, int length) {
        super(TIMING);

        this.historicalBytes = Arrays.copyOfRange(array, start, start + length);
        this.interpretation = null;
    }

    
    /**
     * Converts the sequence with toByteArray and delegates to the varargs constructor, which takes
     * its own copy.
     */
    public HistoricalBytes(ByteSequence byteSequence) {
        this(byteSequence.toByteArray());
    }

    /**
     * Parses the text into bytes with StringUtil.parseByteArray and then copies them like the
     * other constructors; only parsing happens here, and decoding still waits for the first
     * accessor.
     */
    public HistoricalBytes(String str) {
        this(StringUtil.parseByteArray(str));
    }


    @Override
    public byte[] toByteArray() {
        return Arrays.copyOf(historicalBytes, historicalBytes.length);
    }


    /**
     * Counts every raw byte, including the leading category indicator.
     */
    @Override
    public int getLength() {
        return historicalBytes.length;
    }


    /**
     * Historical bytes carry no timing of their own, so this throws unconditionally instead of
     * returning the shared TIMING.
     */
    @Override
    public Timing getTiming() {
        throw new UnsupportedOperationException();
    }


    /**
     * Forces decoding and turns any RuntimeException into an assertion failure that carries its
     * message. With assertions disabled the exception is swallowed and this is returned anyway, so
     * the method reports malformed bytes only when the JVM runs with assertions enabled.
     */
    @Override
    public HistoricalBytes checkOK() {
        try {
            ensureInterpretation();
        }
        catch(RuntimeException e)    {
            assert false : "invalid historical bytes: " + e.getMessage();
        }
        return this;
    }

    /**
     * Compares by raw content: it passes the expected object's private bytes to the byte-array
     * overload of checkExact.
     */
    @Override
    public HistoricalBytes checkExact(HistoricalBytes expected) {
        return checkExact(expected.historicalBytes);
    }


    /**
     * Prefers the decoded multi-line report. If decoding or rendering throws a RuntimeException,
     * it falls back to this object's own toString, so logging still works for bytes that cannot be
     * decoded.
     */
    @Override
    public String toLogString() {
        String str;
        
        try {
            ensureInterpretation();
            str = interpretation.toString();
        }
        catch(RuntimeException e)    {
            str = toString();
        }
        
        return str;
    }

    
    /**
     * Returns the same instance rather than a copy. The raw bytes are private and leave only
     * through copies, and the cached interpretation is derived solely from them.
     */
    @Override
    public HistoricalBytes clone() {
        return this;
    }

    /**
     * Like every getter below, this first runs ensureInterpretation, so it throws
     * IllegalArgumentException for an empty array or a first byte in 0x81..0x8F.
     */
    public CategoryIndicator getCategoryIndicator()  {
        ensureInterpretation();
        return interpretation.categoryIndicator;
    }
    
    /**
     * Returns all bytes after the category indicator, including the three status bytes at their
     * end. Only category 0x00 fills this field; for any other category it is null, and reading its
     * length throws NullPointerException.
     */
    public byte [] getStatusInformationNonTLV()
    {
        ensureInterpretation();
        return Arrays.copyOf(interpretation.statusInformationNonTLV, interpretation.statusInformationNonTLV.length);
    }
    
    /**
     * Second byte of the DIR-data layout (category 0x10). It is assigned from a byte, so values
     * from 0x80 up come back negative, for example 0x85 as -123. Other layouts leave it at -1,
     * which byte 0xFF also yields, so check the category to tell the two apart.
     */
    public int getDirDataRefernce()
    {
        ensureInterpretation();
        return interpretation.dirDataRefernce;
    }

    /**
     * Rebuilds each decoded TLV as a new CompactTLV from its encoded bytes, so callers receive
     * independent objects. Returns null when the layout is not TLV coded, meaning a category other
     * than 0x80.
     */
    @Deprecated
    public CompactTLV[] getHistBytesTLV()
    {
        ensureInterpretation();

        CompactTLV[] tlvArray = (interpretation.histBytesTLV != null) ? new CompactTLV[interpretation.histBytesTLV.length] : null;

        if (tlvArray != null) {
            for (int i = 0; i < tlvArray.length; i++) {
                tlvArray[i] = new CompactTLV(interpretation.histBytesTLV[i].toByteArray());
            }
        }

        return tlvArray;
    }

    /**
     * Shallow copy: the array is new, but its elements are the TLV objects held by the
     * interpretation. Requires the TLV layout; otherwise histBytesTLV is null and reading its
     * length throws NullPointerException.
     */
    public TLV[] getHistoricalBytesTLV() {
        ensureInterpretation();
        return Arrays.copyOf(interpretation.histBytesTLV, interpretation.histBytesTLV.length);
    }

    /**
     * Country-code digits packed four bits per digit, not as a decimal value; for example, value
     * bytes 27 61 give 0x276 (630 decimal). Stays -1 when no country-indicator object was present,
     * so check hasCountryIndicator first.
     */
    public int getCountryIndicator()
    {
        ensureInterpretation();
        return interpretation.countryIndicator;
    }

    /**
     * Digits after the three-digit country code, also packed one digit per nibble: the low nibble
     * of the second value byte followed by both nibbles of each further byte. Stays -1 when
     * absent.
     */
    public int getNationalCountryIndicator()
    {
        ensureInterpretation();
        return interpretation.nationalCountryIndicator;
    }

    /**
     * Set from the first issuer digit, and also from the second digit when the first is 8. Stays
     * RFU when no issuer indicator was decoded.
     */
    public MII getMII()
    {
        ensureInterpretation();
        return interpretation.mii;
    }

    /**
     * First six issuer digits read as a decimal number, including the industry digit; for example,
     * digits 1 2 3 4 5 6 give 123456. Stays -1 when no issuer indicator was present.
     */
    public long getIIN()
    {
        ensureInterpretation();
        return interpretation.iin;
    }

    /**
     * Decimal value of the digits between the six IIN digits and the check digit. It is 0 when
     * there are none, and -1 when no issuer indicator was present.
     */
    public long getIAI()
    {
        ensureInterpretation();
        return interpretation.iai;
    }

    /**
     * Last issuer digit before any padding. Decoding has already verified it against the Luhn sum,
     * so a returned value is always consistent with the other digits.
     */
    public int getCheck()
    {
        ensureInterpretation();
        return interpretation.check;
    }

    /**
     * Digits two to four of the issuer indicator, filled only when the industry digit is 9
     * (MII.NATIONAL); otherwise -1.
     */
    public long getCountryNumber()
    {
        ensureInterpretation();
        return interpretation.countryNumber;
    }
    
    /**
     * Digits five and six of the issuer indicator under MII.NATIONAL, for example 12; otherwise
     * -1.
     */
    public long getNationalNumber()
    {
        ensureInterpretation();
        return interpretation.nationalNumber;
    }

    /**
     * True only when the issuer indicator ended in an F padding nibble. False both without padding
     * and when no issuer indicator exists.
     */
    public boolean isPANPaddingInserted()
    {
        ensureInterpretation();
        return interpretation.paddingInserted;
    }

    /**
     * The four flags from here to isDataObjectsAvailableInATRFile mirror bits 0x80, 0x40, 0x20 and
     * 0x10 of the one-byte card-service value. All stay false when that object is absent, so use
     * hasCardServiceData to tell an absent object from a cleared bit.
     */
    public boolean isSelectionByFullDFName()
    {
        ensureInterpretation();
        return interpretation.selectionByFullDFName;
    }

    public boolean isSelectionByPartialDFName()
    {
        ensureInterpretation();
        return interpretation.selectionByPartialDFName;
    }

    public boolean isDataObjectsAvailableInDirFile()
    {
        ensureInterpretation();
        return interpretation.dataObjectsAvailableInDirFile;
    }

    public boolean isDataObjectsAvailableInATRFile()
    {
        ensureInterpretation();
        return interpretation.dataObjectsAvailableInATRFile;
    }

    /**
     * Stays RFU both when card-service data is absent and when its three access bits hold an
     * unnamed code.
     */
    public EFAccessService getEfAccessService()
    {
        ensureInterpretation();
        return interpretation.efAccessService;
    }

    /**
     * True when the lowest card-service bit is 0. It is false both when that bit is 1 and when
     * card-service data is absent.
     */
    public boolean hasCardMf()
    {
        ensureInterpretation();
        return interpretation.cardWithMf;
    }

    /**
     * Stays RFU when no initial-access object was decoded; otherwise it names which of the value
     * lengths was seen.
     */
    public InitialAccessData getInitialAccessData()
    {
        ensureInterpretation();
        return interpretation.initialAccessData;
    }

    /**
     * Set only by the two-byte initial-access form, as the low five bits of its first byte
     * (0..31); otherwise -1.
     */
    public byte getShortEFIdentifier()
    {
        ensureInterpretation();
        return interpretation.shortEFIdentifier;
    }

    /**
     * Hands out a clone so callers cannot alter the cached command. Requires
     * hasInitialAccessData(); otherwise the field is null and the call throws
     * NullPointerException. A CloneNotSupportedException is rethrown unchecked as
     * IllegalStateException.
     */
    public APDUCommand getInitialAccessCommand()
    {
        ensureInterpretation();
        try
        {
            return interpretation.initialAccessCommand.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new IllegalStateException(ex);
        }
    }
    
    /**
     * Returns a copy of the raw value. Requires hasCardIssuerData(); otherwise the field is null
     * and reading its length throws NullPointerException.
     */
    public byte[] getCardIssuerData()
    {
        ensureInterpretation();
        return Arrays.copyOf(interpretation.cardIssuerData, interpretation.cardIssuerData.length);
    }
    
    /**
     * Returns a copy of the raw value. Requires hasPreIssuingData(); otherwise the field is null
     * and reading its length throws NullPointerException.
     */
    public byte[] getPreIssuingData()
    {
        ensureInterpretation();
        return Arrays.copyOf(interpretation.preIssuingData, interpretation.preIssuingData.length);
    }
    
    /**
     * Function-table flags follow the number of card-capability bytes: one byte sets table 1, two
     * bytes set tables 1 and 2, and three to five bytes set all three tables.
     */
    public boolean isFunctionTable1Supported()
    {
        ensureInterpretation();
        return interpretation.functionTable1Supported;
    }
    
    public boolean isFunctionTable2Supported()
    {
        ensureInterpretation();
        return interpretation.functionTable2Supported;
    }
    
    public boolean isFunctionTable3Supported()
    {
        ensureInterpretation();
        return interpretation.functionTable3Supported;
    }
    
    /**
     * This flag and the following ones up to isRecordIdentifierSupported come from the first
     * capability byte, bits 0x80 down to 0x01 in that order.
     */
    public boolean isDfSelectionByFullName()
    {
        ensureInterpretation();
        return interpretation.dfSelectionByFullName;
    }
    
    public boolean isDfSelectionByPartialName()
    {
        ensureInterpretation();
        return interpretation.dfSelectionByPartialName;
    }
    
    public boolean isDfSelectionByPath()
    {
        ensureInterpretation();
        return interpretation.dfSelectionByPath;
    }
    
    public boolean isDfSelectionByFileIdentifier()
    {
        ensureInterpretation();
        return interpretation.dfSelectionByFileIdentifier;
    }
    
    public boolean isDfSelectionImplicit()
    {
        ensureInterpretation();
        return interpretation.dfSelectionImplicit;
    }
    
    public boolean isShortEFSupported()
    {
        ensureInterpretation();
        return interpretation.shortEFSupported;
    }
    
    public boolean isRecordNumberSupported()
    {
        ensureInterpretation();
        return interpretation.recordNumberSupported;
    }
    
    public boolean isRecordIdentifierSupported()
    {
        ensureInterpretation();
        return interpretation.recordIdentifierSupported;
    }

    /**
     * Bit 0x80 of the second capability byte; false when fewer than two capability bytes were
     * present.
     */
    public boolean isEfOfTLVStructureSupported()
    {
        ensureInterpretation();
        return interpretation.efOfTLVStructureSupported;
    }
    
    /**
     * Decoded from bits 0x60 of the second capability byte. Stays NOT_SET when capabilities are
     * absent or consist of one byte.
     */
    public WRITE_BEHAVIOUR getBehaviourOfWriteFunction()
    {
        ensureInterpretation();
        return interpretation.behaviourOfWriteFunction;
    }
    
    /**
     * Bit 0x10 of the second capability byte.
     */
    public boolean isValueFFForFirstTLVTagValid()
    {
        ensureInterpretation();
        return interpretation.valueFFForFirstTLVTagValid;
    }
    
    /**
     * Equals 2 raised to the low nibble of the second capability byte; for example, 0x21 gives 2
     * and 0x2F gives 32768. Stays -1 when no second capability byte was decoded.
     */
    public int getDataUnitSize()
    {
        ensureInterpretation();
        return interpretation.dataUnitSize;
    }
    
    /**
     * This flag and the logical-channel flags below come from the third capability byte: 0x80 is
     * chaining, 0x40 extended Lc/Le, 0x10 assignment by card and 0x08 assignment by interface
     * device.
     */
    public boolean isCommandChainingSupported()
    {
        ensureInterpretation();
        return interpretation.commandChainingSupported;
    }
    
    public boolean isExtendedLeLcFields()
    {
        ensureInterpretation();
        return interpretation.extendedLeLcFields;
    }
    
    /**
     * Derived rather than read from a bit: true whenever either assignment flag is set.
     */
    public boolean isLogicalChannelSupported()
    {
        ensureInterpretation();
        return interpretation.logicalChannelSupported;
    }
    
    public boolean isLogicalChannelAssignmentByCard()
    {
        ensureInterpretation();
        return interpretation.logicalChannelAssignmentByCard;
    }
    
    public boolean isLogicalChannelAssignmentByInterfaceDevice()
    {
        ensureInterpretation();
        return interpretation.logicalChannelAssignmentByInterfaceDevice;
    }
    
    /**
     * Decoded from the low three bits of the third capability byte: 0..6 map to 1..7 and 7 maps to
     * 8, which the report shows as "8 or more". The value is 0 when capabilities have fewer than
     * three bytes and -1 when they are absent.
     */
    public int getMaximumNumberOfLogicalChannels()
    {
        ensureInterpretation();
        return interpretation.maximumNumberOfLogicalChannels;
    }
    
    /**
     * Null when no status information was decoded. The two-byte status form yields a
     * LifeCycleStatus in state NOT_SET instead of null.
     */
    public LifeCycleStatus getLifeCycleStatus()
    {
        ensureInterpretation();
        return interpretation.lifeCycleStatus;
    }
    
    /**
     * Two status bytes combined big-endian, for example 90 00 into 0x9000. Stays -1 when status
     * information is absent or has only its one-byte form.
     */
    public int getStatus()
    {
        ensureInterpretation();
        return interpretation.status;
    }
    
    /**
     * Null unless a compact-TLV object with tag 15 was present.
     */
    public AID getApplicationIdentifier()
    {
        ensureInterpretation();
        return interpretation.applicationIdentifier;
    }
    
    /**
     * Every byte after the category indicator when the first byte is none of 0x00, 0x10 or
     * 0x80..0x8F. For those other categories the field is null and reading its length throws
     * NullPointerException.
     */
    public byte[] getProprietaryData()
    {
        ensureInterpretation();
        return Arrays.copyOf(interpretation.proprietaryData, interpretation.proprietaryData.length);
    }
    
    /**
     * These has-methods report which compact-TLV objects appeared. They stay false for the other
     * layouts even where fields are filled; for example, the non-TLV layout sets the life-cycle
     * status while hasStatusInformation stays false.
     */
    public boolean hasCountryIndicator()
    {
        ensureInterpretation();
        return interpretation.bCountryIndicator;
    }

    public boolean hasIssuerIndicator()
    {
        ensureInterpretation();
        return interpretation.bIssuerIndicator;
    }

    public boolean hasCardServiceData()
    {
        ensureInterpretation();
        return interpretation.bCardServiceData;
    }

    public boolean hasInitialAccessData()
    {
        ensureInterpretation();
        return interpretation.bInitialAccessData;
    }

    public boolean hasCardIssuerData()
    {
        ensureInterpretation();
        return interpretation.bCardIssuerData;
    }

    public boolean hasPreIssuingData()
    {
        ensureInterpretation();
        return interpretation.bPreIssuingData;
    }

    public boolean hasCardCapabilities()
    {
        ensureInterpretation();
        return interpretation.bCardCapabilities;
    }

    public boolean hasStatusInformation()
    {
        ensureInterpretation();
        return interpretation.bStatusInformation;
    }

    public boolean hasApplicationIdentifier()
    {
        ensureInterpretation();
        return interpretation.bApplicationIdentifier;
    }
    
    /**
     * Decodes on first use and caches the result. The field is assigned only after the
     * Interpretation constructor returns, so a throwing decode leaves it null and the next call
     * tries again.
     */
    void ensureInterpretation()
    {
        if (interpretation == null)
        {
            interpretation = new Interpretation(historicalBytes);
        }
    }
    
    /**
     * Decoded form of one historical-bytes array. Each field starts at a sentinel (-1, false,
     * null, RFU or NOT_SET) that only the sections present in the bytes overwrite. The b-prefixed
     * flags record which compact-TLV objects were seen, so callers can tell a default from a
     * decoded value.
     */
    static class Interpretation
    {
        /**
         * Compact-TLV tag numbers for the status-information objects that the constructor accepts;
         * any other tag makes it throw.
         */
        private static final int COUNTRY_INDICATOR = 1;
        private static final int ISSUER_INDICATOR = 2;
        private static final int CARD_SERVICE_DATA = 3;
        private static final int INITIAL_ACCESS_DATA = 4;
        private static final int CARD_ISSUERS_DATA = 5;
        private static final int PREISSUING_DATA = 6;
        private static final int CARD_CAPABILITIES = 7;
        private static final int STATUS_INFORMATION = 8;
        private static final int APPLICATION_IDENTIFIER = 15;

        /**
         * Replaced in the constructor's first step; RFU survives only if that step throws.
         */
        CategoryIndicator categoryIndicator = CategoryIndicator.RFU;

        byte[] statusInformationNonTLV = null;

        int dirDataRefernce = -1;

        /**
         * Objects decoded from the TLV layout in their byte order; null for the other layouts.
         */
        TLV[] histBytesTLV = null;
        
        int countryIndicator = -1;

        int nationalCountryIndicator = -1;
        
        MII mii = MII.RFU;
        
        long iin = -1;
        
        long iai = -1;

        int check = -1;
        
        long countryNumber = -1;

        long nationalNumber = -1;
        
        boolean paddingInserted = false;

        boolean selectionByFullDFName = false;
        
        boolean selectionByPartialDFName = false;
        
        boolean dataObjectsAvailableInDirFile = false;
        
        boolean dataObjectsAvailableInATRFile = false;
        
        EFAccessService efAccessService = EFAccessService.RFU;
        
        boolean cardWithMf = false;
        
        InitialAccessData initialAccessData = InitialAccessData.RFU;
        
        /**
         * Kept at -1 unless the two-byte initial-access form sets it; toString uses the -1 to
         * decide whether to print it.
         */
        byte shortEFIdentifier = -1;

        APDUCommand initialAccessCommand = null;

        byte[] cardIssuerData = null;

        byte[] preIssuingData = null;
        
        boolean functionTable1Supported = false;
        
        boolean functionTable2Supported = false;
        
        boolean functionTable3Supported = false;
        
        boolean dfSelectionByFullName = false;
        
        boolean dfSelectionByPartialName = false;
        
        boolean dfSelectionByPath = false;
        
        boolean dfSelectionByFileIdentifier = false;
        
        boolean dfSelectionImplicit = false;
        
        boolean shortEFSupported = false;
        
        boolean recordNumberSupported = false;
        
        boolean recordIdentifierSupported = false;
        
        boolean efOfTLVStructureSupported = false;
        
        WRITE_BEHAVIOUR behaviourOfWriteFunction = WRITE_BEHAVIOUR.NOT_SET;
        
        boolean valueFFForFirstTLVTagValid = false;
        
        /**
         * Not reset by interpretCardCapabilities, so it keeps -1 unless a second capability byte
         * is decoded.
         */
        int dataUnitSize = -1;
        
        boolean commandChainingSupported = false;
        
        boolean extendedLeLcFields = false;
        
        boolean logicalChannelSupported = false;
        
        boolean logicalChannelAssignmentByCard = false;
        
        boolean logicalChannelAssignmentByInterfaceDevice = false;
        
        /**
         * Uses -1 for absent capabilities, while interpretCardCapabilities resets it to 0 before
         * decoding.
         */
        int maximumNumberOfLogicalChannels = -1;

        LifeCycleStatus lifeCycleStatus = null;

        int status = -1;

        AID applicationIdentifier = null;
    
        byte[] proprietaryData = null;
    
        /**
         * Presence flags for the compact-TLV objects, one per accepted tag, set after the matching
         * object has been decoded without an exception.
         */
        boolean bCountryIndicator = false;
        boolean bIssuerIndicator = false;
        boolean bCardServiceData = false;
        boolean bInitialAccessData = false;
        boolean bCardIssuerData = false;
        boolean bPreIssuingData = false;
        boolean bCardCapabilities = false;
        boolean bStatusInformation = false;
        boolean bApplicationIdentifier = false;
    
        /**
         * Decodes the whole array in one pass. offset stays 0 and marks the category byte, so the
         * payload always begins at offset + 1. Throws IllegalArgumentException for an empty array,
         * an RFU category, or any malformed section.
         */
        Interpretation(byte[] data)
        {
            int offset = 0;
            if (data.length <= 0)
            {
                throw new IllegalArgumentException("no historical bytes given");
            }
    
            // valueOf masks its argument to 0..255, and this line already masks, so negative byte
            // values such as (byte) 0x80 select the right constant.
            this.categoryIndicator = CategoryIndicator.valueOf(data[offset] & 0xff);
            switch (categoryIndicator)
            {
                // Keeps everything after the category byte and reads its last three bytes as
                // life-cycle status plus two status bytes; for example, 00 AA BB 05 90 00 yields
                // life cycle 05 and status 0x9000. Fewer than three payload bytes throw.
                case STATUS_INFO_NON_TLV:
                    statusInformationNonTLV = Arrays.copyOfRange(data, offset + 1, data.length);
                    if (statusInformationNonTLV.length >= 3)
                    {
                        interpretStatusInformation(Arrays.copyOfRange(statusInformationNonTLV, statusInformationNonTLV.length - 3, statusInformationNonTLV.length));
                    }
                    else
                    {
                        throw new IllegalArgumentException(CategoryIndicator.STATUS_INFO_NON_TLV +
                            " does not contain Status indicator");
                    }
                    break;

                // The whole array, category byte included, must be exactly two bytes long, for
                // example 10 05; the error message prints the actual length in hex.
                case DIR_DATA:
                    if (data.length != 2)
                    {
                        throw new IllegalArgumentException(String.format("Length for category indicator %s has to 0x02, but is %02X",
                            categoryIndicator.toString(),
                                data.length));
                    } 
                    dirDataRefernce = data[offset + 1];
                    break;

                // Decodes every byte after the category indicator as compact TLV and routes each
                // object by tag. Objects are handled in order, so a repeated tag overwrites the
                // fields set by the earlier one.
                case STATUS_INFO_TLV:
                    histBytesTLV = TLV.decode(data,
                        offset + 1,
                        data.length - 1,
                        new TLV.Type[] { TLV.Type.COMPACT_TLV });
                    for (TLV tlv : histBytesTLV)
                    {
                        switch (tlv.getTag())
                        {
                            case COUNTRY_INDICATOR:
                                interpretCountryIndicator(tlv);
                                bCountryIndicator = true;
                                break;
    
                            case ISSUER_INDICATOR:
                                interpretIssuerIndicator(tlv);
                                bIssuerIndicator = true;
                                break;
    
                            case CARD_SERVICE_DATA:
                                interpretCardServiceData(tlv);
                                bCardServiceData = true;
                                break;
    
                            case INITIAL_ACCESS_DATA:
                                interpretInitialAccessData(tlv);
                                bInitialAccessData = true;
                                break;
    
                            // Issuer and pre-issuing data are stored as raw values, with no length
                            // or content checks.
                            case CARD_ISSUERS_DATA:
                                this.cardIssuerData = tlv.getValue();
                                bCardIssuerData = true;
                                break;
    
                            case PREISSUING_DATA:
                                this.preIssuingData = tlv.getValue();
                                bPreIssuingData = true;
                                break;
    
                            case CARD_CAPABILITIES:
                                interpretCardCapabilities(tlv);
                                bCardCapabilities = true;
                                break;
    
                            case STATUS_INFORMATION:
                                interpretStatusInformation(tlv.getValue());
                                bStatusInformation = true;
                                break;

                            // The value bytes go unchanged to the AID constructor, which decides
                            // what it accepts.
                            case APPLICATION_IDENTIFIER:
                                this.applicationIdentifier = new AID(tlv.getValue());
                                bApplicationIdentifier = true;
                                break;
    
                            // Any tag outside the list, for example 9 or 12, aborts decoding of
                            // the whole array.
                            default:
                                throw new IllegalArgumentException(String.format("Invalid Tag (%02X, args) found in status information",
                                    tlv.getTag()));
                        }
                    }
                    break;

                // Reached for every first byte that valueOf does not map to another category, for
                // example 0x42; the payload is kept unparsed.
                case PROPRIETARY:
                    proprietaryData = Arrays.copyOfRange(data, offset + 1, data.length);
                    break;

                // A first byte in 0x81..0x8F is rejected, and the message prints the byte as two
                // hex digits.
                case RFU:
                    throw new IllegalArgumentException(String.format("Invalid category indicator (RFU=%02X) received",
                        data[offset]));

                default:
                    throw new IllegalArgumentException("Invalid category indicator received");
            }
        }
    
        /**
         * Needs at least two value bytes. The first three nibbles become the country code in
         * countryIndicator and the rest become nationalCountryIndicator, each packed one digit per
         * nibble. For example, 27 61 23 gives 0x276 and 0x123.
         */
        private void interpretCountryIndicator(TLV tlv)
        {
            if (tlv.getValueLength() < 2)
            {
                throw new IllegalArgumentException("length of country indicator has to be at least 2, but is " +
                    tlv.getValueLength());
            }
            
            byte[] indicator = tlv.getValue();

            // Rejects a first byte above 0x99 or a second byte whose high nibble exceeds 9, for
            // example A0 10 or 27 A1.
            if (((indicator[0] & 0xff) > 0x99) ||
                ((indicator[1] & 0xf0) > 0x90))
            {
                throw new IllegalArgumentException(String.format("Country code %02X%01X is not in range [000...999]",
                        indicator[0],
                        indicator[1] >> 4));
            }
            else
            {
                // Shifting by four and adding each nibble packs the digits side by side: 2, then
                // 0x27, then 0x276.
                countryIndicator = getHighNibble(indicator[0]);
                countryIndicator = (countryIndicator << 4) + getLowNibble(indicator[0]);
                countryIndicator = (countryIndicator << 4) + getHighNibble(indicator[1]);
                
                // From a six-byte value onward there are more than eight national nibbles, and the
                // earliest ones are shifted out of the int.
                nationalCountryIndicator = getLowNibble(indicator[1]);
                for (int i = 2; i < tlv.getValueLength(); i++)
                {
                    nationalCountryIndicator = (nationalCountryIndicator << 4) + getHighNibble(indicator[i]);
                    nationalCountryIndicator = (nationalCountryIndicator << 4) + getLowNibble(indicator[i]);
                }
            }
        }
    
        /**
         * Reads the issuer indicator as decimal digits, one per nibble, with an optional trailing
         * F pad. It derives the industry identifier, the six-digit IIN, the account digits and the
         * check digit, then verifies the check digit with the Luhn sum. Example: 12 34 56 74 gives
         * MII AIRLINES, IIN 123456, IAI 7 and check 4, which the Luhn sum confirms.
         */
        private void interpretIssuerIndicator(TLV tlv)
        {
            final byte[] indicator = tlv.getValue();
            final int[] nibbles = new int[tlv.getValueLength() * 2];

            // A value of 4 to 10 bytes means 8 to 20 nibbles, so the six IIN digits and a check
            // digit always exist.
            if ((tlv.getValueLength() < 4) || (tlv.getValueLength() > 10))
            {
                throw new IllegalArgumentException("Length of Issuer Indicator has to be in range [4..10]");
            }
    
            int nibblePos = 0;
            int index = 0;
            // Splits each byte high nibble first, so the digits keep their written order: 0x12
            // becomes 1 then 2.
            for (int i = 0; i < indicator.length; i++)
            {
                int n = getHighNibble(indicator[i]);
                nibbles[2 * i] = n;
                n = getLowNibble(indicator[i]);
                nibbles[2 * i + 1] = n;
            }
    
            // A trailing F marks padding for an odd digit count and is excluded through loopEnd.
            // Any other last nibble above 9 is rejected before the general digit check.
            int loopEnd = 0;
            if (nibbles[nibbles.length - 1] == 0x0F)
            {
                paddingInserted = true;
                loopEnd = nibbles.length - 1;
            }
            else if (nibbles[nibbles.length - 1] > 9)
            {
                throw new IllegalArgumentException(String.format("Last nibble (%1X) of IIN has to be <= 9 or 0xF (padding)",
                    nibbles[nibbles.length - 1]));
            }
            else
            {
                paddingInserted = false;
                loopEnd = nibbles.length;
            }
    
            // Every digit before loopEnd must be 0..9, which also bounds nibbles[0] for the
            // industry switch.
            for (int i = 0; i < loopEnd; i++)
            {
                if (nibbles[i] > 9)
                {
                    throw new IllegalArgumentException(String.format("Nibble %d of IIN '%s' is > 9. Not allowed.", i, StringUtil.toHexString(indicator, 2)));
                }
            }
    
            // The first digit selects the industry. Digit 8 additionally looks at the second
            // digit, and digit 9 means national assignment with its own number fields.
            switch (nibbles[0])
            {
                case 0:
                    mii = MII.ISO_TC_68;
                    break;
                case 1:
                    mii = MII.AIRLINES;
                    break;
                case 2:
                    mii = MII.AIRLINES_INDUSTRY;
                    break;
                case 3:
                    mii = MII.TRAVEL_ENTERTAINMENT;
                    break;
                case 4:
                    mii = MII.BANKING_FINANCIAL_4;
                    break;
                case 5:
                    mii = MII.BANKING_FINANCIAL_5;
                    break;
                case 6:
                    mii = MII.MERCHANDIZING_BANKING;
                    break;
                case 7:
                    mii = MII.PETROLEUM;
                    break;
                // With first digit 8, second digit 0 means health care and 9 means
                // telecommunication; every other second digit falls into the combined category.
                case 8:
                    switch (nibbles[1])
                    {
                        case 0:
                            mii = MII.HEALTH_CARE;
                            break;
                        case 9:
                            mii = MII.TELECOMMUNICATION;
                            break;
                        default:
                            mii = MII.HEALTH_CARE_AND_TELECOMMUNICATION;
                            break;
                    }
                    break;
                // For 9 2 7 6 1 2 ..., countryNumber becomes 276 from digits two to four and
                // nationalNumber becomes 12 from digits five and six.
                case 9:
                    mii = MII.NATIONAL;
                    countryNumber = nibbles[1];
                    countryNumber = countryNumber * 10 + nibbles[2];
                    countryNumber = countryNumber * 10 + nibbles[3];
                    nationalNumber = nibbles[4];
                    nationalNumber = nationalNumber * 10 + nibbles[5];
                    break;
                default:
                    throw new IllegalArgumentException(
                        String.format("MII (%1X) has to be not greater than 9", nibbles[0]));
            }
    
            // The IIN uses the first six digits, including the industry digit already used for the
            // MII.
            iin = nibbles[0];
            iin = iin * 10 + nibbles[1];
            iin = iin * 10 + nibbles[2];
            iin = iin * 10 + nibbles[3];
            iin = iin * 10 + nibbles[4];
            iin = iin * 10 + nibbles[5];
    
            // Account digits run from index 6 up to the one before the check digit. Seven digits
            // (four bytes with padding) leave none, so iai stays 0. At most 13 digits occur, which
            // fits a long.
            iai = 0;
            for (int i = 6; i < loopEnd - 1; i++)
            {
                iai = iai * 10 + nibbles[i];
            }
    
            // The check digit is the last real digit, so padding never counts as the check.
            check = nibbles[loopEnd - 1];
            int luhn = 0;
            int luhnPos = 0;
    
            // Walks leftward from the digit just before the check digit, doubling that digit and
            // every second one after it. A doubled value of 10 or more adds its two digits, so 7 *
            // 2 = 14 adds 1 + 4 = 5.
            for (int i = loopEnd - 2; i >= 0; i--)
            {
                int q = 0;
    
                if ((luhnPos % 2) == 0)
                {
                    q = nibbles[i] * 2;
                }
                else
                {
                    q = nibbles[i];
                }
                if (q >= 10)
                    luhn += (q % 10) + (q / 10);
                else
                    luhn += q;
                luhnPos++;
            }
            
            // The check digit must raise the sum to a multiple of ten, which the formula reduces
            // to 10 - luhn % 10. For example, a sum of 26 gives 26 + 10 - 6 - 26 = 4, and a sum of
            // 30 gives 0.
            int expectedCheck;
            if (luhn % 10 == 0) {
                expectedCheck = 0;
            }
            else {
                expectedCheck = luhn + 10 - (luhn % 10) - luhn;
            }
            
            if (check != expectedCheck)
            {
                throw new IllegalArgumentException(String.format("Luhn value has to be %1X, but is %1X",
                    expectedCheck,
                        check));
            }
        }
    
        /**
         * Needs exactly one value byte. For example, 0xA9 sets selection by full DF name and data
         * objects in the DIR file, maps 0xA9 & 0x0E = 0x08 to READ_BINARY, and leaves cardWithMf
         * false because bit 0x01 is set.
         */
        private void interpretCardServiceData(TLV tlv)
        {
            if (tlv.getValueLength() != 1)
            {
                throw new IllegalArgumentException("length of card service data has to be '1'");
            }
    
            byte data = tlv.getValue()[0];

            if ((data & 0x80) == 0x80)
            {
                selectionByFullDFName = true;
            }
            else
            {
                selectionByFullDFName = false;
            }
    
            if ((data & 0x40) == 0x40)
            {
                selectionByPartialDFName = true;
            }
            else
            {
                selectionByPartialDFName = false;
            }
    
            if ((data & 0x20) == 0x20)
            {
                dataObjectsAvailableInDirFile = true;
            }
            else
            {
                dataObjectsAvailableInDirFile = false;
            }
    
            if ((data & 0x10) == 0x10)
            {
                dataObjectsAvailableInATRFile = true;
            }
            else
            {
                dataObjectsAvailableInATRFile = false;
            }
    
            // The three bits under mask 0x0E form one code. Only 0x08, 0x04 and 0x00 are named;
            // codes such as 0x02 or 0x0C map to RFU.
            switch (data & 0x0E)
            {
                case 0x08:
                    efAccessService = EFAccessService.READ_BINARY;
                    break;
                case 0x04:
                    efAccessService = EFAccessService.GET_DATA;
                    break;
                case 0x00:
                    efAccessService = EFAccessService.READ_RECORD;
                    break;
                default:
                    efAccessService = EFAccessService.RFU;
                    break;
            }
    
            // The bit is read inverted: 0 means the card has an MF.
            if ((data & 0x01) == 0x00)
            {
                cardWithMf = true;
            }
            else
            {
                cardWithMf = false;
            }
        }
    
        /**
         * Accepts a value of one byte, two bytes, or five or more bytes; lengths 0, 3 and 4 are
         * rejected. The length alone selects both the InitialAccessData kind and how the command
         * is built.
         */
        private void interpretInitialAccessData(TLV tlv)
        {
            if ( (tlv.getValueLength() != 1) && 
                 (tlv.getValueLength() != 2) &&
                 (tlv.getValueLength() < 5))
            {
                throw new IllegalArgumentException("length of initial access data has to be '1', '2', or >= '5'");
            }
    
            switch (tlv.getValueLength())
            {
                // One byte: a READ BINARY command built from the fixed values shown, with the
                // single value byte as its last argument.
                case 1:
                    initialAccessData = InitialAccessData.READ_BINARY;
                    initialAccessCommand = new APDUCommand("READ BINARY",
                        0, 0xB0,
                        0,
                        0,
                        tlv.getValue()[0]);
                    break;
                case 2:
                {
                    byte b1 = tlv.getValue()[0];
                    byte b2 = tlv.getValue()[1];

                    // In the two-byte form, bits 0x60 of the first byte must be zero; bit 0x80
                    // picks READ BINARY or READ RECORD and the low five bits give the short EF
                    // identifier.
                    if ((b1 & 0x60) != 0)
                    {
                        throw new IllegalArgumentException("bits b7 to b6 of first value byte of the initial access data have to be '00'");
                    }
                    else
                    {
                        // For example, b1 = 0x83 gives SFI 3 and takes the READ BINARY branch,
                        // which passes b1 unchanged, including its high bit.
                        shortEFIdentifier = (byte) (b1 & 0x1F);
    
                        if ((b1 & 0x80) == 0x80)
                        {
                            initialAccessData = InitialAccessData.STRUCTURED_READ_BINARY;
                            initialAccessCommand = new APDUCommand("READ BINARY",
                                0,
                                0xB0,
                                b1,
                                0,
                                b2);
                        }
                        else
                        {
                            // The record command's parameter combines the SFI shifted left by
                            // three with 6; SFI 3 gives 0x1E. The largest SFI, 31, gives 0xFE, so
                            // the value always fits one byte.
                            initialAccessData = InitialAccessData.STRUCTURED_READ_RECORD;
                            initialAccessCommand =
                                new APDUCommand("READ RECORD [record " +
                                    (((shortEFIdentifier << 3) + 6) & 0xFF) + "]",
                                    0,
                                    0xB2,
                                    (shortEFIdentifier << 3) + 6,
                                    0x00,
                                    b2);
                        }
                    }
                    break;
                }
                // Five or more bytes: the whole value is handed to APDUCommand as a complete
                // command, and shortEFIdentifier stays -1.
                default:
                    initialAccessData = InitialAccessData.COMPLETE_APDU;
                    initialAccessCommand = new APDUCommand(tlv.getValue());
                    break;
            }
        }
    
        @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
        private void interpretCardCapabilities(TLV tlv)
        {
            // Clears every flag that the switch below can set, so a repeated capabilities object
            // does not keep flags from an earlier one. maximumNumberOfLogicalChannels is reset to
            // 0 rather than to its -1 default.
            functionTable1Supported = false;
            functionTable2Supported = false;
            functionTable3Supported = false;
            dfSelectionByFullName = false;
            dfSelectionByPartialName = false;
            dfSelectionByPath = false;
            dfSelectionByFileIdentifier = false;
            dfSelectionImplicit = false;
            shortEFSupported = false;
            recordNumberSupported = false;
            recordIdentifierSupported = false;
            efOfTLVStructureSupported = false;
            behaviourOfWriteFunction = WRITE_BEHAVIOUR.NOT_SET;
            valueFFForFirstTLVTagValid = false;
            commandChainingSupported = false;
            extendedLeLcFields = false;
            logicalChannelSupported = false;
            logicalChannelAssignmentByCard = false;
            logicalChannelAssignmentByInterfaceDevice = false;
            maximumNumberOfLogicalChannels = 0;

            // Accepts one to five bytes; only the first three are decoded, and bytes four and five
            // are accepted without being read.
            if ((tlv.getValueLength() < 1) || (tlv.getValueLength() > 5))
            {
                throw new IllegalArgumentException("length of card capabilities has to be in range [1..5]"); 
            }

            byte value[] = tlv.getValue();
            // Longer capabilities include all shorter function tables, hence the fall-through
            switch (tlv.getValueLength())
            {
                case 5:
                case 4:
                case 3:
                    functionTable3Supported = true;
                    // Example third byte 0x9B: chaining on, extended fields off, assignment by
                    // card and by interface device on, and low bits 3 give four channels.
                    if ((value[2] & 0x80) == 0x80)
                        commandChainingSupported = true;
                    if ((value[2] & 0x40) == 0x40)
                        extendedLeLcFields = true;
                    if ((value[2] & 0x10) == 0x10)
                        logicalChannelAssignmentByCard = true;
                    if ((value[2] & 0x08) == 0x08)
                        logicalChannelAssignmentByInterfaceDevice = true;
                    if (logicalChannelAssignmentByCard || logicalChannelAssignmentByInterfaceDevice)
                    {
                        logicalChannelSupported = true;
                    }
                    // Low bits 7 map to 8; every other value n maps to n + 1, so 0 means one
                    // channel.
                    if ((value[2] & 0x07) == 0x07)
                    {
                        maximumNumberOfLogicalChannels = 8;
                    }
                    else
                    {
                        maximumNumberOfLogicalChannels = (value[2] & 0x07) + 1;
                    }
                // Example second byte 0xB1: TLV-structured EF on, 0xB1 & 0x60 = 0x20 gives
                // PROPRIETARY, FF first tag valid, and low nibble 1 gives a data unit size of 2.
                case 2:
                    functionTable2Supported = true;
                    if ((value[1] & 0x80) == 0x80)
                        efOfTLVStructureSupported = true;
                    // The mask leaves four possible values and all four are listed, so a behaviour
                    // is always chosen once a second byte exists.
                    switch (value[1] & 0x60)
                    {
                        case 0x00:
                            behaviourOfWriteFunction = WRITE_BEHAVIOUR.ONE_TIME_WRITE;
                            break;
                        case 0x20:
                            behaviourOfWriteFunction = WRITE_BEHAVIOUR.PROPRIETARY;
                            break;
                        case 0x40:
                            behaviourOfWriteFunction = WRITE_BEHAVIOUR.WRITE_OR;
                            break;
                        case 0x60:
                            behaviourOfWriteFunction = WRITE_BEHAVIOUR.WRITE_AND;
                            break;
                    }

                    if ((value[1] & 0x10) == 0x10)
                        valueFFForFirstTLVTagValid = true;
                    // Math.pow returns a double that is exact for exponents 0..15, so the cast
                    // gives 1 through 32768.
                    dataUnitSize = (int) Math.pow(2, getLowNibble(value[1]));
                // Reached by every valid length, so the first byte is always decoded.
                case 1:
                    functionTable1Supported = true;

                    if ((value[0] & 0x80) == 0x80)
                        dfSelectionByFullName = true;
                    if ((value[0] & 0x40) == 0x40)
                        dfSelectionByPartialName = true;
                    if ((value[0] & 0x20) == 0x20)
                        dfSelectionByPath = true;
                    if ((value[0] & 0x10) == 0x10)
                        dfSelectionByFileIdentifier = true;
                    if ((value[0] & 0x08) == 0x08)
                        dfSelectionImplicit = true;
                    if ((value[0] & 0x04) == 0x04)
                        shortEFSupported = true;
                    if ((value[0] & 0x02) == 0x02)
                        recordNumberSupported = true;
                    if ((value[0] & 0x01) == 0x01)
                        recordIdentifierSupported = true;
                    break;
                default:
                    throw new IllegalArgumentException("length of card capabilities has to be in range [1..5]");
            }
        }
        
        /**
         * Resets both outputs first, so a repeated status-information object does not keep an
         * earlier status. The value length selects the form; any length other than 1..3 throws.
         */
        private void interpretStatusInformation(byte statusInformationValue[])
        {
            lifeCycleStatus = null;
            status = -1;
    
            switch (statusInformationValue.length)
            {
                // Three bytes: life-cycle byte, then two status bytes. For example, 05 90 00 gives
                // life cycle 05 and status 0x9000.
                case 3:
                    lifeCycleStatus = new LifeCycleStatus(statusInformationValue[0]);
                    status = ((statusInformationValue[1] & 0xFF) << 8) | (statusInformationValue[2] & 0xFF);
                    break;
                // Two bytes: status only. The life-cycle status is created in state NOT_SET, so
                // the report prints it as n/a.
                case 2:
                    lifeCycleStatus = new LifeCycleStatus(LifeCycleStatus.STATE.NOT_SET);
                    status = ((statusInformationValue[0] & 0xFF) << 8) | (statusInformationValue[1] & 0xFF);
                    break;
                // One byte: life-cycle status only, and status stays -1.
                case 1:
                    lifeCycleStatus = new LifeCycleStatus(statusInformationValue[0]);
                    break;
                default:
                    throw new IllegalArgumentException("length of status information has to be in range [1..3]");
            }
        }
        
        /**
         * Masking before the shift keeps the result in 0..15 even for negative bytes; 0xA7 gives
         * 10.
         */
        private int getHighNibble(byte theByte)
        {
            return (int)(theByte & 0xF0) >> 4;
        }

        
        /**
         * Returns the low four bits as 0..15; 0xA7 gives 7.
         */
        private int getLowNibble(byte theByte)
        {
            return (int)(theByte & 0x0F);
        }
        
        /**
         * Builds the report that toLogString shows: a header, the category line and one section
         * for the layout. In the TLV layout each object prints "n/a" when its presence flag is
         * false. The final trim drops the last newline.
         */
        @SuppressFBWarnings(value ="VA_FORMAT_STRING_USES_NEWLINE", justification ="unformatted strings use \\n anyways")        
        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder();
            final String SPACES_L1 = "     ";
            final String SPACES_L2 = "          ";
            
            sb.append("*************** Historical Bytes ***************\n");
            // Prints the enum's fixed value rather than the byte read, so a proprietary array
            // starting with 0x42 shows 0xFF, and 0x8A would show 0x81.
            sb.append(String.format("Category Indicator = 0x%02X --> %s\n",
                this.categoryIndicator.getValue() & 0xff,
                this.categoryIndicator.toString()));

            switch (this.categoryIndicator)
            {
                case DIR_DATA:
                    sb.append("******************* DIR Data *******************\n");
                    // Masking undoes the sign extension from decoding, so a stored -123 prints as
                    // 85.
                    sb.append(String.format("Directory Data reference: %02X\n", this.dirDataRefernce & 0xff));
                    break;

                case STATUS_INFO_NON_TLV:
                    sb.append("************* Status non TLV coded *************\n");
                    sb.append(String.format("Status field:     %s\n", StringUtil.toHexString(statusInformationNonTLV, 2)));
                    // lifeCycleStatus is set in this layout because the constructor requires at
                    // least three status bytes.
                    sb.append(String.format("Life Cycle State: %s\n", lifeCycleStatus.getStatus().toString()));
                    sb.append(String.format("Status:           %04X\n", status & 0xFFFF));
                    break;

                case STATUS_INFO_TLV:
                    sb.append("*************** Status TLV coded ***************\n");

                    sb.append(SPACES_L1 + "**** Country Indicator\n");
                    if (bCountryIndicator)
                    {
                        // The %X format shows the packed digits as written, so 0x276 prints as
                        // 000276.
                        sb.append(SPACES_L2 +
                            String.format("Country Indicator:           %06X\n",
                                countryIndicator & 0x00FFFFFF));
                        sb.append(SPACES_L2 +
                            String.format("National Country Indicator:  %04X\n",
                                nationalCountryIndicator & 0x0000FFFF));
                    }
                    else
                    {
                        sb.append(SPACES_L2 + "Country Indicator: n/a\n");
                    }

                    sb.append(SPACES_L1 + "**** Issuer Indicator\n");
                    if (bIssuerIndicator)
                    {
                        sb.append(SPACES_L2 +
                            String.format("Major Industry Identifier:         %s\n",
                                mii.toString()));
                        if (this.mii == MII.NATIONAL)
                        {
                            // Country and national numbers are true decimal values here, so they
                            // print with %d, unlike the packed country indicator above.
                            sb.append(SPACES_L2 +
                                String.format("Country Number:            %03d\n",
                                    countryNumber & 0x00FFFFFF));
                            sb.append(SPACES_L2 +
                                String.format("National Number:           %02d\n",
                                    nationalNumber & 0x0000FFFF));
                        }
                        sb.append(SPACES_L2 +
                            String.format("Issuer Identifier Number:          %06d\n", iin));
                        sb.append(SPACES_L2 +
                            String.format("Individual Account Identification: %d\n", iai));
                    }
                    else
                    {
                        sb.append(SPACES_L2 + "Issuer Indicator: n/a\n");
                    }

                    sb.append(SPACES_L1 + "**** Card Service Data\n");
                    if (bCardServiceData)
                    {
                        sb.append(SPACES_L2 +
                            String.format("Selection by full DF name:          %b\n",
                                selectionByFullDFName));
                        sb.append(SPACES_L2 +
                            String.format("Selection by partial DF name:       %b\n",
                                selectionByPartialDFName));
                        sb.append(SPACES_L2 +
                            String.format("Data Objects available in DIR file: %b\n",
                                dataObjectsAvailableInDirFile));
                        sb.append(SPACES_L2 +
                            String.format("Data Objects available in ATR file: %b\n",
                                dataObjectsAvailableInATRFile));
                        sb.append(SPACES_L2 +
                            String.format("EF Aceess Service:                  %s\n",
                                efAccessService.toString()));
                        sb.append(SPACES_L2 +
                            String.format("Card has MF:                        %b\n",
                                cardWithMf));
                    }
                    else
                    {
                        sb.append(SPACES_L2 + "Card Service Data: n/a\n");
                    }

                    sb.append(SPACES_L1 + "**** Initial Access Data\n");
                    if (bInitialAccessData)
                    {
                        sb.append(SPACES_L2 +
                            String.format("Initial Access Data:         %s\n",
                                initialAccessData.toString()));
                        sb.append(SPACES_L2 +
                            String.format("Initial Access Data Command: %s\n",
                                initialAccessCommand.toString()));
                        // -1 means the one-byte or complete-command form, which has no short EF
                        // identifier.
                        if(shortEFIdentifier != -1)
                        {
                            sb.append(SPACES_L2 +
                                String.format("Short EF Identifier:         %02X\n",
                                    shortEFIdentifier & 0xFF));
                        }
                        sb.append("\n");
                    }
                    else
                    {
                        sb.append(SPACES_L2 + "Initial Access Data: n/a\n");
                    }

                    sb.append(SPACES_L1 + "**** Card Issuer data\n");
                    if (bCardIssuerData)
                    {
                        sb.append(SPACES_L2 +
                            String.format("Card Issuer Data: %s\n",
                                StringUtil.toHexString(cardIssuerData, 2)));
                    }
                    else
                    {
                        sb.append(SPACES_L2 + "Card Issuer Data: n/a\n");
                    }

                    sb.append(SPACES_L1 + "**** Pre Issuing Data\n");
                    if (bPreIssuingData)
                    {
                        sb.append(SPACES_L2 +
                            String.format("Pre Issuing Data: %s\n",
                                StringUtil.toHexString(preIssuingData, 2)));
                    }
                    else
                    {
                        sb.append(SPACES_L2 + "Pre Issuing Data: n/a\n");
                    }

                    sb.append(SPACES_L1 + "**** Card Capabilities\n");
                    if (bCardCapabilities)
                    {
                        sb.append(SPACES_L2 +
                            String.format("Function Table 1: %b\n",
                            functionTable1Supported));
                        if (functionTable1Supported)
                        {
                            sb.append(SPACES_L2 +
                                String.format("  DF Selection by full name:          %b\n",
                                    dfSelectionByFullName));
                            sb.append(SPACES_L2 +
                                String.format("  DF Selection by partial name:       %b\n",
                                    dfSelectionByPartialName));
                            sb.append(SPACES_L2 +
                                String.format("  DF Selection by path:               %b\n",
                                    dfSelectionByPath));
                            sb.append(SPACES_L2 +
                                String.format("  DF Selection by File Identifier:    %b\n",
                                    dfSelectionByFileIdentifier));
                            sb.append(SPACES_L2 +
                                String.format("  Implicit DF Selection:              %b\n",
                                    dfSelectionImplicit));
                            sb.append(SPACES_L2 +
                                String.format("  Short EF supported:                 %b\n",
                                    shortEFSupported));
                            sb.append(SPACES_L2 +
                                String.format("  Record Number supported:            %b\n",
                                    recordNumberSupported));
                            sb.append(SPACES_L2 +
                                String.format("  Record Identifier supported:        %b\n",
                                    recordIdentifierSupported));
                        }
                        sb.append("\n");
                        sb.append(SPACES_L2 +
                            String.format("Function Table 2: %b\n",
                            functionTable2Supported));
                        if (functionTable2Supported)
                        {
                            sb.append(SPACES_L2 +
                                String.format("  TLV Structure for EF supported: %b\n",
                                    efOfTLVStructureSupported));
                            sb.append(SPACES_L2 +
                                String.format("  Behaviour of Write Function:    %s\n",
                                    behaviourOfWriteFunction.toString()));
                            sb.append(SPACES_L2 +
                                String.format("  FF for first TLV Tag valid:     %b\n",
                                    valueFFForFirstTLVTagValid));
                            sb.append(SPACES_L2 +
                                String.format("  Data Unit Size [quartets]:      %d\n",
                                    dataUnitSize));
                        }
                        sb.append("\n");
                        sb.append(SPACES_L2 +
                            String.format("Function Table 3: %b\n",
                            functionTable3Supported));
                        if (functionTable3Supported)
                        {
                            sb.append(SPACES_L2 +
                                String.format("  Command Chaining supported:         %b\n",
                                    commandChainingSupported));
                            sb.append(SPACES_L2 +
                                String.format("  Extended Le Lc Fields supported:    %b\n",
                                    extendedLeLcFields));
                            sb.append(SPACES_L2 +
                                String.format("  Logical Channels supported:         %b\n",
                                    logicalChannelSupported));
                            sb.append(SPACES_L2 +
                                String.format("  Logical Channel Assignment by Card: %b\n",
                                    logicalChannelAssignmentByCard));
                            sb.append(SPACES_L2 +
                                String.format("  Logical Channel Assignment by IFD:  %b\n",
                                    logicalChannelAssignmentByInterfaceDevice));
                            // The decoded value 8 covers the case "eight or more", so it is
                            // printed as text.
                            if (maximumNumberOfLogicalChannels >= 8)
                            {
                                sb.append(SPACES_L2 +
                                    "  Maximum Number of Logical Channels: 8 or more\n");
                            }
                            else
                            {
                                sb.append(SPACES_L2 +
                                    String.format("  Maximum Number of Logical Channels: %d\n",
                                    maximumNumberOfLogicalChannels));
                            }
                        }
                        sb.append("\n");
                    }
                    else
                    {
                        sb.append(SPACES_L2 + "Card Capabilities: n/a\n");
                    }

                    sb.append(SPACES_L1 + "**** Status Information\n");
                    if (bStatusInformation)
                    {
                        // The two-byte status form leaves a NOT_SET life cycle, which prints as
                        // n/a like a missing one.
                        if ((lifeCycleStatus == null) ||
                            (lifeCycleStatus.getStatus() == LifeCycleStatus.STATE.NOT_SET))
                        {
                            sb.append(SPACES_L2 + "Life Cycle Status:  n/a\n");
                        }
                        else
                        {
                            sb.append(SPACES_L2 +
                                String.format("Life Cycle Status:  %s\n",
                                    lifeCycleStatus.getStatus().toString()));
                        }

                        // The one-byte status form leaves status at -1, which prints as n/a.
                        if (status == -1)
                        {
                            sb.append(SPACES_L2 + "Status:             n/a\n");
                        }
                        else
                        {
                            sb.append(SPACES_L2 +
                                String.format("Status:             %04X\n", status & 0xFFFF));
                        }
                        sb.append("\n");
                    }
                    else
                    {
                        sb.append(SPACES_L2 + "Status Information: n/a\n");
                    }

                    sb.append(SPACES_L1 + "**** Application Identifier\n");
                    if (bApplicationIdentifier)
                    {
                        sb.append(SPACES_L2 +
                            String.format("AID: %s\n",
                                applicationIdentifier.toString()));
                    }
                    else
                    {
                        sb.append(SPACES_L2 + "AID: n/a\n");
                    }
                    break;

                case PROPRIETARY:
                    sb.append("*************** Proprietary Data ***************\n");
                    sb.append(String.format("Proprietary Data: %s\n", StringUtil.toHexString(proprietaryData, 2)));
                    break;
    
                default:
                    throw new IllegalArgumentException("Invalid category indicator");
            }
            
            return sb.toString().trim();
        }
    }

    /**
     * Industry category named by the first issuer digit (and by the second digit when the first is
     * 8). RFU is the value before decoding; the two banking constants keep digits 4 and 5 apart
     * while printing the same text.
     */
    public enum MII
    {
        ISO_TC_68
        {
            @Override
            public String toString()   { return "ISO/TC 68 and othe future industry assignments"; }
        },
        
        AIRLINES
        {
            @Override
            public String toString()   { return "airlines"; }
        },
        
        AIRLINES_INDUSTRY
        {
            @Override
            public String toString()   { return "airlines and other future industry assignments"; }
        },
        
        TRAVEL_ENTERTAINMENT
        {
            @Override
            public String toString()   { return "travel and entertainment"; }
        },
        
        BANKING_FINANCIAL_4
        {
            @Override
            public String toString()   { return "banking/financial"; }
        },

        BANKING_FINANCIAL_5
        {
            @Override
            public String toString()   { return "banking/financial"; }
        },

        MERCHANDIZING_BANKING
        {
            @Override
            public String toString()   { return "merchandizing and banking"; }
        },

        PETROLEUM
        {
            @Override
            public String toString()   { return "petroleum"; }
        },

        HEALTH_CARE
        {
            @Override
            public String toString()   { return "health care institution"; }
        },

        TELECOMMUNICATION
        {
            @Override
            public String toString()   { return "telecommunications administrations"; }
        },
        
        HEALTH_CARE_AND_TELECOMMUNICATION
        {
            @Override
            public String toString()   { return "health care, telecommunications and other future industry assignments"; }
        },

        NATIONAL
        {
            @Override
            public String toString()   { return "assignment by national standards bodies"; }
        },
        
        RFU
        {
            @Override
            public String toString()   { return "undefined"; }
        };
    }

    /**
     * Kind of initial-access object, chosen by its value length and, for two bytes, by bit 0x80 of
     * the first byte. RFU is the value when no such object was decoded.
     */
    public enum InitialAccessData
    {
        READ_BINARY
        {
            @Override
            public String toString() {return "Initial Access Data: Read Binary";}
        },

        STRUCTURED_READ_BINARY
        {
            @Override
            public String toString() {return "Initial Access Data: Structured Read Binary";}
        },

        STRUCTURED_READ_RECORD
        {
            @Override
            public String toString() {return "Initial Access Data: Structured Read Record";}
        },

        COMPLETE_APDU
        {
            @Override
            public String toString() {return "Initial Access Data: Complete APDU";}
        },
        
        RFU
        {
            @Override
            public String toString() {return "Initial Access Data: RFU";}
        };
    }

    /**
     * Access service named by bits 0x0E of the card-service byte. RFU covers both unnamed codes
     * and absent card-service data.
     */
    public enum EFAccessService
    {
        READ_BINARY
        {
            @Override
            public String toString() {return "EF Access Service: Read Binary";}
        },

        READ_RECORD
        {
            @Override
            public String toString() {return "EF Access Service: Read Record";}
        },

        GET_DATA
        {
            @Override
            public String toString() {return "EF Access Service: Get Data";}
        },

        RFU
        {
            @Override
            public String toString() {return "EF Access Service: RFU";}
        }
    }

    /**
     * Layout of the historical bytes. Each constant stores one representative byte, while valueOf
     * maps every possible byte: RFU's 0x81 stands for 0x81..0x8F, and PROPRIETARY's 0xFF stands
     * for all unlisted bytes.
     */
    public enum CategoryIndicator
    {
        STATUS_INFO_NON_TLV(0x00)
        {
            @Override
            public String toString() {return "Status Information non TLV coded";}
        },
        DIR_DATA(0x10)
        {
            @Override
            public String toString() {return "DIR data";}
        },
        STATUS_INFO_TLV(0x80)
        {
            @Override
            public String toString() {return "Status Information TLV coded";}
        },
        PROPRIETARY(0xFF)
        {
            @Override
            public String toString() {return "Proprietary data";}
        },
        RFU(0x81)
        {
            @Override
            public String toString() {return "RFU";} 
        };

        /**
         * Representative byte used by the report's category line.
         */
        private int    value        = 0;

        private CategoryIndicator()
        {
        }

        private CategoryIndicator(int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return value;
        }

        /**
         * Masks the argument to 0..255 first. For example, 0x42 gives PROPRIETARY, 0x8A gives RFU
         * and (byte) 0x80 gives STATUS_INFO_TLV. Every branch overwrites the initial PROPRIETARY.
         */
        public static CategoryIndicator valueOf(int b)
        {
            CategoryIndicator ci = PROPRIETARY;
            switch (b & 0xFF)
            {
                case 0x00:
                    ci = STATUS_INFO_NON_TLV;
                    break;

                case 0x10:
                    ci = DIR_DATA;
                    break;

                case 0x80:
                    ci = STATUS_INFO_TLV;
                    break;

                case 0x81:
                case 0x82:
                case 0x83:
                case 0x84:
                case 0x85:
                case 0x86:
                case 0x87:
                case 0x88:
                case 0x89:
                case 0x8A:
                case 0x8B:
                case 0x8C:
                case 0x8D:
                case 0x8E:
                case 0x8F:
                    ci = RFU;
                    break;

                default:
                    ci = PROPRIETARY;
                    break;
            }
            return ci;
        }
    }
    
    /**
     * Write behaviour named by bits 0x60 of the second capability byte (0x00, 0x20, 0x40, 0x60 in
     * constant order). NOT_SET stays when no second byte was decoded.
     */
    public enum WRITE_BEHAVIOUR
    {
        
        ONE_TIME_WRITE
        {
            @Override
            public String toString() {return "One time write";}
        },
        
        PROPRIETARY
        {
            @Override
            public String toString() {return "Proprietary";}
        },
        
        WRITE_OR
        {
            @Override
            public String toString() {return "Write OR";}
        },
        
        WRITE_AND
        {
            @Override
            public String toString() {return "Write AND";}
        },
        
        NOT_SET
        {
            @Override
            public String toString() {return "value not set";}
        }
    }
}

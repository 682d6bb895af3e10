package com.melnerio.offcard.trex.smartcard.iso14443;

import com.melnerio.offcard.trex.core.data.Response;

import java.util.Arrays;

/**
 * Holds an ISO/IEC 14443-4 Answer To Select. It is parsed lazily on the first getter call, and the
 * raw bytes are copied in and out so callers cannot alter them.
 */
public class ATS extends Response<ATS, ATSTiming>
{
//******************************************************************************
//                                    FIELDS
//******************************************************************************

    /** Lookup table of the FSDs corresponding to a FSDI code */
    private static final int[] FSDI_LOOKUP_TABLE = new int[] {16, 24, 32, 40, 48, 64, 96, 128, 256};
    /** ATS bytes */
    private byte[] ats;
    /** TRUE if the ATS has been parsed */
    private boolean atsParsed;
    /** Indicate which of TA, TB and TC transmission interface bytes are present */
    private boolean[] hasTATBTC;
    /** Frame size of the PCD */
    private int frameSize;
    /** True if the divisors for reception and transmission may differ */
    private boolean independentDForRXandTX;
    /** Bitrate divisors supported for receiption */
    private int[] rxDivisors;
    /** Bitrate divisors supported for transmission */
    private int[] txDivisors;
    /** Frame Waiting Time exponent (FWT = (256 x 16/f) x 2^FWI) */
    private int frameWaitingTimeExponent;
    /** Start-up Frame Guard Time exponent (SFGT = (256 x 16/f) x 2^SFGI) */
    private int startupFrameGuardTimeExponent;
    /** NAD feature supported */
    private boolean nadSupported;
    /** Card ID feature supported */
    private boolean cidSupported;
    /** Optional historical bytes */
    private byte[] historicalBytes;

//******************************************************************************
//                                  CONSTRUCTORS
//******************************************************************************

    public ATS(ATSTiming timing, byte[] ats)
    {
        super(timing);
        // A null array throws here.
        this.ats = Arrays.copyOf(ats, ats.length);
        this.historicalBytes = new byte[0];
        this.hasTATBTC = new boolean[3];
        this.rxDivisors = new int[0];
        this.txDivisors = new int[0];
        // These defaults apply when the ATS is only the length byte or omits TB: 16 bytes and FWI
        // 4. SFGI, NAD and CID default to 0/false.
        this.frameSize = FSDI_LOOKUP_TABLE[0];
        this.frameWaitingTimeExponent = 4;
        this.atsParsed = false;
    }

//******************************************************************************
//                                    GETTERS
//******************************************************************************

    public byte[] getHistoricalBytes()
    {
        if (!atsParsed)
        {
            parseATS();
        }
        return Arrays.copyOf(historicalBytes, historicalBytes.length);
    }

    /**
     * Returns the Maximum Frame Size acceptable by the PCD.
     * 
     * @return frame size in bytes
     */
    public int getFrameSize()
    {
        if (!atsParsed)
        {
            parseATS();
        }
        return this.frameSize;
    }

    public int getFrameWaitingTimeExponent()
    {
        if (!atsParsed)
        {
            parseATS();
        }
        return this.frameWaitingTimeExponent;
    }

    public int getStartupFrameGuardTimeExponent()
    {
        if (!atsParsed)
        {
            parseATS();
        }
        return this.startupFrameGuardTimeExponent;
    }

    /**
     * Returns the Bitrate Divisors supported for reception by the PCD.
     * 
     * @return an array containing the divisors as defined in ISO14443-4
     */
    public int[] getSupportedReceiptionBitrateDivisors()
    {
        if (!atsParsed)
        {
            parseATS();
        }
        return Arrays.copyOf(rxDivisors, rxDivisors.length);
    }

    /**
     * Returns the Bitrate Divisors supported for transmission by the PCD.
     * 
     * @return an array containing the divisors as defined in ISO14443-4
     */
    public int[] getSupportedTransmissionBitrateDivisors()
    {
        if (!atsParsed)
        {
            parseATS();
        }
        return Arrays.copyOf(txDivisors, txDivisors.length);
    }

    public boolean hasIndependentTXandRXDivisors()
    {
        if (!atsParsed)
        {
            parseATS();
        }
        return independentDForRXandTX;
    }

    public boolean supportsNAD()
    {
        if (!atsParsed)
        {
            parseATS();
        }
        return nadSupported;
    }

    public boolean supportsCID()
    {
        if (!atsParsed)
        {
            parseATS();
        }
        return cidSupported;
    }

//******************************************************************************
//                              RESPONSE INTERFACE
//******************************************************************************

    @Override
    public ATS checkOK()
    {
        if (!atsParsed)
        {
            parseATS();
        }
        return this;
    }

    @Override
    public byte[] toByteArray()
    {
        return Arrays.copyOf(ats, ats.length);
    }

    @Override
    public int getLength()
    {
        return ats.length;
    }

//******************************************************************************
//                                    METHODS
//******************************************************************************

    private void parseATS()
    {
        int i = 0;
        // The first byte counts itself, so 1 means no further bytes. Bytes past that length are
        // ignored. The assertions only run with assertions enabled.
        int len = ats[i++] & 0xFF;
        assert (len != 0) : "The length of the ATS cannot be 0";
        // atsParsed stays false on this path, so every getter re-enters here and returns at once.
        if (len == 1)
        {
            // Nothing (more) to parse
            return;
        }
        
        // Parse T0
        parseT0(ats[i++]);
        
        // Parse TA if present
        if (hasTATBTC[0])
        {
            // TA, TB and TC follow T0 in that fixed order, and i advances only for the bytes
            // present. For example, T0 0x78 means all three are present.
            parseTA(ats[i++]);
        }
        
        // Parse TB if present
        if (hasTATBTC[1])
        {
            parseTB(ats[i++]);
        }
        
        // Parse TC if present
        if (hasTATBTC[2])
        {
            parseTC(ats[i++]);
        }
        
        // Any remaining bytes are historical bytes
        this.historicalBytes = Arrays.copyOfRange(ats, i, len);
        
        // The flag is set last, so an exception while parsing leaves it false and the next getter
        // parses again.
        this.atsParsed = true;
    }

    private void parseT0(byte t0)
    {
        assert ((t0 & 0x80) == 0) : "Bit8 of T0 shall be set to 0";
        
        // Indicates the presence of TA(1), TB(2) and TC(3)
        this.hasTATBTC[0] = (t0 & 0x10) == 0x10 ? true : false;
        this.hasTATBTC[1] = (t0 & 0x20) == 0x20 ? true : false;
        this.hasTATBTC[2] = (t0 & 0x40) == 0x40 ? true : false;
        
        // Frame Size Integer (FSCI)
        int fsci = t0 & 0x0F;
        assert fsci < 9 : "FSCI value must be between 0 and 8";
        // FSCI 0..8 indexes the table, e.g. 5 gives 64 bytes and 8 gives 256.
        this.frameSize = FSDI_LOOKUP_TABLE[fsci];
    }

    private void parseTA(byte ta)
    {
        assert ((ta & 0x08) == 0) : "Bit4 of T0 shall be set to 0";
        // A cleared bit 8 means the receive and transmit divisors may differ.
        this.independentDForRXandTX = ((ta & 0x80) == 0) ? true : false;
        
        boolean[] dperDr = new boolean[3];
        dperDr[0] = (ta & 0x01) == 0x01 ? true : false; // Support for DR = 2
        dperDr[1] = (ta & 0x02) == 0x02 ? true : false; // Support for DR = 4
        dperDr[2] = (ta & 0x04) == 0x04 ? true : false; // Support for DR = 8
        // The array is sized to the number of set bits, so the divisors come out in ascending
        // order. For example, low bits 0x05 give {2, 8}.
        this.rxDivisors = new int[(dperDr[0] ? 1 : 0) + (dperDr[1] ? 1 : 0) + (dperDr[2] ? 1 : 0)];
        for (int i = 0, j = 0; i < dperDr.length; i++)
        {
            if (dperDr[i])
            {
                // Bit position i maps to divisor 2^(i+1): bit 0 gives 2, bit 1 gives 4, bit 2
                // gives 8.
                this.rxDivisors[j++] = 1 << (i + 1);
            }
        }
        
        dperDr[0] = (ta & 0x10) == 0x10 ? true : false; // Support for DS = 2
        dperDr[1] = (ta & 0x20) == 0x20 ? true : false; // Support for DS = 4
        dperDr[2] = (ta & 0x40) == 0x40 ? true : false; // Support for DS = 8
        // Bits 5-7 use the same mapping; for example, 0x30 gives {2, 4}.
        this.txDivisors = new int[(dperDr[0] ? 1 : 0) + (dperDr[1] ? 1 : 0) + (dperDr[2] ? 1 : 0)];
        for (int i = 0, j = 0; i < dperDr.length; i++)
        {
            if (dperDr[i])
            {
                this.txDivisors[j++] = 1 << (i + 1);
            }
        }
    }

    private void parseTB(byte tb)
    {
        // The high nibble is FWI and the low nibble is SFGI; for example, 0x81 gives FWI 8 and
        // SFGI 1. Masking before the shift keeps the result in 0..15 despite the signed byte.
        int fwi = (tb & 0xF0) >> 4;
        int sfgi = tb & 0x0F;
        assert fwi <= 14 : "FWI cannot be greater than 14";
        assert sfgi <= 14 : "SFGI cannot be greater than 14";
        this.frameWaitingTimeExponent = fwi;
        this.startupFrameGuardTimeExponent = sfgi;
    }

    private void parseTC(byte tc)
    {
        assert ((tc & 0xFC) == 0) : "Bit8 to Bit3 of TC shall be set to 0";
        // Only bits 1 and 2 carry meaning: bit 1 is NAD and bit 2 is CID.
        this.nadSupported = ((tc & 0x01) == 0x01) ? true : false;
        this.cidSupported = ((tc & 0x02) == 0x02) ? true : false;
    }
}

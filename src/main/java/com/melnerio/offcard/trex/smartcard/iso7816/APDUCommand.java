package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

/**
 * Models a command APDU in the ISO 7816-4 short-length form. The data field holds 0 to 255 bytes
 * and is never null. LE ranges from 0 to 256, where 0 means the APDU has no LE field. These two
 * values alone decide the case number and the encoded layout.
 */
public class APDUCommand extends DataUnit
{
    /**
     * Values are 255 and 65535.
     */
    static final int BYTE_MAX_VALUE_UNSIGNED  =  Integer.parseInt("11111111",2);
    static final int SHORT_MAX_VALUE_UNSIGNED = Integer.parseInt("1111111111111111",2);
    /**
     * A zero-length array has no elements to change. This one instance is therefore shared by
     * every empty APDU and returned without copying.
     */
    static final byte[] EMPTY_ARRAY = new byte[0];
    
    /** Class byte of this APDU. */
    protected byte cla;
    /** Instruction byte of this APDU. */
    protected byte ins;
    /** Parameter 1 byte of this APDU. */
    protected byte p1;
    /** Parameter 2 byte of this APDU. */
    protected byte p2;
    /** Data field of this APDU. */
    protected byte[] data;
    /** Length field of this APDU. */
    protected int le;
    
    /**
     * Creates a new empty (no data field) APDU with <tt>CLA=INS=P1=P2=0</tt>.
     */
    protected APDUCommand()
    {
        cla = ins = p1 = p2 = 0x00;
        data = EMPTY_ARRAY;
        le = 0;
    }
    
    /**
     * Constructor for a <tt>APDUCommand</tt> from a byte array (e.g., received
     * from a smartcard). The APDU with name is constructed from a byte array
     * containing the full command APDU encoded as specified in ISO7816-4. An
     * Exception will be thrown if the APDU does not comply with this standard.
     *
     * @param bytes byte array containing command APDU data
     */
    public APDUCommand(byte[] bytes)
    {
        this(null, bytes);
    }
    
    /**
     * Constructor for a <tt>APDUCommand</tt> from a byte array (e.g., received
     * from a smartcard). The APDU with name is constructed from a byte array
     * containing the full command APDU encoded as specified in ISO7816-4. An
     * Exception will be thrown if the APDU does not comply with this standard.
     *
     * @param name name of this <tt>APDUCommand</tt> instance
     * @param bytes byte array containing command APDU data
     */
    public APDUCommand(String name, byte[] bytes)
    {
        super(name);
        if (bytes.length < 4) {
            throw new IllegalArgumentException("APDU " + StringUtil.toHexString(bytes, 2) + " is too short (incomplete APDU header)");
        }
        // get APDU header fields CLA, INS, P1, P2
        cla = bytes[0];
        ins = bytes[1];
        p1 = bytes[2];
        p2 = bytes[3];
        if (bytes.length == 4) {
            // APDU has no other fields ? APDU is Case 1
            data = EMPTY_ARRAY;
            // set LE=0
            le = 0;
        } else {
            // get value of LC
            int lc = bytes[4] & 0xFF;
            // APDU length exactly 5 ? APDU is Case 2 with LE=LC (LC==0 means LE=256)
            if (bytes.length == 5) {
                data = EMPTY_ARRAY;
                // With exactly 5 bytes, byte 4 is LE, not LC. A value of 0x00 means 256.
                le = lc == 0 ? getMaxLE() : lc;
            } else {
                // APDU longer than 5 bytes: LC gives the data field length and must not be 0
                if (lc == 0) {
                    throw new IllegalArgumentException("APDU " + StringUtil.toHexString(bytes, 2) + " has incorrect LC=0");
                }
                // number of byte following LC byte is equal to LC (Case 3)
                if (lc == bytes.length - 5) {
                    data = Arrays.copyOfRange(bytes, 5, bytes.length);
                    le = 0;
                } else {
                    // Case 4 APDU: data of length LC followed by one LE byte
                    if (lc == bytes.length - 6) {
                        data = Arrays.copyOfRange(bytes, 5, bytes.length-1);
                        // A trailing 0x00 stands for 256. Any other byte is read unsigned, so 0x80
                        // gives 128.
                        le = bytes[ bytes.length-1 ] == 0 ? getMaxLE() : bytes[ bytes.length-1 ] & 0xFF;
                    } else {
                        throw new IllegalArgumentException("APDU " + StringUtil.toHexString(bytes, 2) + " has incorrect LC (LC=" + lc + " does not match length of APDU data field)");
                    }
                }
            }
        }
    }
    
    /**
     * Constructor for a <tt>APDUCommand</tt> from a byte sequence (e.g.,
     * received from a smartcard). The APDU is constructed from a byte sequence
     * containing the full command APDU encoded as specified in ISO7816-4. An
     * Exception will be thrown if the APDU does not comply with this standard.
     *
     * @param bytes byte sequence containing command APDU data
     */
    public APDUCommand(ByteSequence bytes)
    {
        this(null, bytes.toByteArray());
    }
    
    /**
     * Constructor for a <tt>APDUCommand</tt> from a byte sequence (e.g.,
     * received from a smartcard). The APDU with name is constructed from a byte
     * sequence containing the full command APDU encoded as specified in
     * ISO7816-4. An Exception will be thrown if the APDU does not comply with
     * this standard.
     *
     * @param name name of this <tt>APDUCommand</tt> instance
     * @param bytes byte sequence containing command APDU data
     */
    public APDUCommand(String name, ByteSequence bytes)
    {
        this(name, bytes.toByteArray());
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given values for CLA, INS, P1 and
     * P2 values with no data and no LE field.
     * 
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     */
    public APDUCommand(int cla, int ins, int p1, int p2)
    {
        // An LE of 0 and null data produce a case 1 APDU.
        this(null, cla, ins, p1, p2, 0, (byte[])null);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given name and given values for
     * CLA, INS, P1 and P2 values with no data and no LE field.
     * 
     * @param name name of this <tt>APDUCommand</tt> instance
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     */
    public APDUCommand(String name, int cla, int ins, int p1, int p2)
    {
        this(name, cla, ins, p1, p2, 0, (byte[])null);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given values for CLA, INS, P1,
     * P2 and LE values and no data.
     * 
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param le expected length value of the response data field of the APDU
     */
    public APDUCommand(int cla, int ins, int p1, int p2, int le)
    {
        this(null, cla, ins, p1, p2, le, (byte[])null);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given name and given values for
     * CLA, INS, P1, P2 and LE values and no data.
     * 
     * @param name name of this <tt>APDUCommand</tt> instance
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param le expected length value of the response data field of the APDU
     */
    public APDUCommand(String name, int cla, int ins, int p1, int p2, int le)
    {
        this(name, cla, ins, p1, p2, le, (byte[])null);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given values for CLA, INS, P1,
     * P2 values and data without LE.
     * 
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param data data to be stored in the command data field of the APDU
     */
    public APDUCommand(int cla, int ins, int p1, int p2, byte[] data)
    {
        this(null, cla, ins, p1, p2, 0, data);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given name and given values for
     * CLA, INS, P1, P2 values and data without LE.
     * 
     * @param name name of this <tt>APDUCommand</tt> instance
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param data data to be stored in the command data field of the APDU
     */
    public APDUCommand(String name, int cla, int ins, int p1, int p2, byte[] data)
    {
        this(name, cla, ins, p1, p2, 0, data);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given values for CLA, INS, P1,
     * P2 and LE values and data.
     * 
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param le maximum expected length of the response data field of the APDU
     * @param data data to be stored in the command data field of the APDU
     */
    public APDUCommand(int cla, int ins, int p1, int p2, int le, byte[] data)
    {
        this(null, cla, ins, p1, p2, le, data);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given name and given values for
     * CLA, INS, P1, P2 and LE values and data.
     * 
     * @param name name of this <tt>APDUCommand</tt> instance
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param le maximum expected length of the response data field of the APDU
     * @param data data to be stored in the command data field of the APDU
     */
    public APDUCommand(String name, int cla, int ins, int p1, int p2, int le, byte[] data)
    {
        super(name);
        // The length is checked before any field is assigned, so an over-long data array fails
        // before the header is set.
        if (data != null && data.length > getMaxDataFieldLength()) {
            throw new IllegalArgumentException("APDU data field too long");
        }
        setCLA(cla);
        setINS(ins);
        setP1(p1);
        setP2(p2);
        // Non-empty data is copied, so later changes to the caller's array do not reach this APDU.
        // Null and empty both become the shared empty array.
        this.data = data == null || data.length == 0 ? EMPTY_ARRAY : Arrays.copyOf(data, data.length);
        // LE is set last and must be within 0 to getMaxLE(). A value of 0 leaves the APDU without
        // an LE field.
        setLE(le);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> constructed from a hex string with all
     * APDU-related data (CLA, INS, P1, P2, data field and LE). Intermitted
     * spaces will be ignored.
     * 
     * @param hex string containing the full APDU in hex notation
     */
    public APDUCommand(String hex)
    {
        this(null, StringUtil.parseByteArray(hex));
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> constructed from a hex string with all
     * APDU-related data (CLA, INS, P1, P2, data field and LE). Intermitted
     * spaces will be ignored.
     *
     * @param name name of this <tt>APDUCommand</tt> instance
     * @param hex string containing the full APDU in hex notation
     */
    public APDUCommand(String name, String hex)
    {
        this(name, StringUtil.parseByteArray(hex));
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given values for CLA, INS, P1,
     * P2 values and data without LE.
     * 
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param data data to be stored in the command data field of the APDU
     */
    public APDUCommand(int cla, int ins, int p1, int p2, ByteSequence data)
    {
        // A null sequence is passed on as null data, which means no data field.
        this(null, cla, ins, p1, p2, 0, data != null ? data.toByteArray() : null);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given name and given values for
     * CLA, INS, P1, P2 values and data without LE.
     * 
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param data data to be stored in the command data field of the APDU
     */
    public APDUCommand(String name, int cla, int ins, int p1, int p2, ByteSequence data)
    {
        this(name, cla, ins, p1, p2, 0, data != null ? data.toByteArray() : null);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given values for CLA, INS, P1,
     * P2 values and data (in hex form) without LE.
     * 
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param data data to be stored in the command data field of the APDU
     */
    public APDUCommand(int cla, int ins, int p1, int p2, String data)
    {
        this(null, cla, ins, p1, p2, 0, data != null ? StringUtil.parseByteArray(data) : null);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given name and given values for
     * CLA, INS, P1, P2 values and data (in hex form) without LE.
     * 
     * @param name name of this <tt>APDUCommand</tt> instance
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param data data to be stored in the command data field of the APDU
     */
    public APDUCommand(String name, int cla, int ins, int p1, int p2, String data)
    {
        this(name, cla, ins, p1, p2, 0, data != null ? StringUtil.parseByteArray(data) : null);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given values for CLA, INS, P1,
     * P2 and LE values and data.
     * 
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param le maximum expected length of the response data field of the APDU
     * @param data data to be stored in the command data field of the APDU
     */
    public APDUCommand(int cla, int ins, int p1, int p2, int le, ByteSequence data)
    {
        this(null, cla, ins, p1, p2, le, data != null ? data.toByteArray() : null);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given name and given values for
     * CLA, INS, P1, P2 and LE values and data.
     * 
     * @param name name of this <tt>APDUCommand</tt> instance
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param le maximum expected length of the response data field of the APDU
     * @param data data to be stored in the command data field of the APDU
     */
    public APDUCommand(String name, int cla, int ins, int p1, int p2, int le, ByteSequence data)
    {
        this(name, cla, ins, p1, p2, le, data != null ? data.toByteArray() : null);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given values for CLA, INS, P1,
     * P2 and LE values and data (in hex form).
     * 
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param le maximum expected length of the response data field of the APDU
     * @param data data to be stored in the command data field of the APDU
     */
    public APDUCommand(int cla, int ins, int p1, int p2, int le, String data)
    {
        this(null, cla, ins, p1, p2, le, data != null ? StringUtil.parseByteArray(data) : null);
    }
    
    /**
     * Creates a new <tt>APDUCommand</tt> with given name and given values for
     * CLA, INS, P1, P2 and LE values and data (in hex form).
     * 
     * @param name name of this <tt>APDUCommand</tt> instance
     * @param cla class of APDU
     * @param ins instruction code of APDU
     * @param p1 first parameter value of APDU
     * @param p2 second parameter value of APDU
     * @param le maximum expected length of the response data field of the APDU
     * @param data data to be stored in the command data field of the APDU
     */
    public APDUCommand(String name, int cla, int ins, int p1, int p2, int le, String data)
    {
        this(name, cla, ins, p1, p2, le, data != null ? StringUtil.parseByteArray(data) : null);
    }
    
    /**
     * The limit is 255 because short-form LC is a single byte. Both limits are called from
     * constructors, so an override must not depend on fields of a subclass.
     */
    public int getMaxDataFieldLength() { return BYTE_MAX_VALUE_UNSIGNED; }
    public int getMaxLE() { return 256; }
    
    
    // CLA-related APDU methods
    
    public byte getCLA()
    {
        return cla;
    }
    
    /**
     * Returns the logical channel in which this <tt>APDUCommand</tt> is to be
     * sent to the smartcard.
     * <p>
     * Note that this method behaves differently depending on whether class byte
     * format is selected with bits <tt>b8-5</tt> equal to <tt>{@code 01b}</tt>
     * (proprietary, i.e. company-specific class byte format) or any other
     * setting of these bits (interindustry class byte format):
     * <ul>
     * <li>
     * <b>interindustry class byte:</b> in the <tt>CLA</tt> byte of the command
     * APDU, the logical channel number is coded in bits <tt>b2-1</tt>. If the
     * logical channel number is greater than or equal to 4, it has to be
     * encrypted in bits <tt>b4-1 (00b+1111b)</tt>; however, this method
     * treats bit 4 always as 0.
     * <li>
     * <b>proprietary (i.e. company-specific) class byte:</b> if class byte
     * format is <tt>{@code 01b}</tt> in bits <tt>b8-7</tt>, the logical
     * channel is given in bits <tt>b4-1</tt> of the <tt>CLA</tt> byte in the
     * command APDU. The method handles logical channel numbers up to 16 in this
     * case, adding 4 to the logical channel number value.
     * </ul>
     *
     * @return logical channel of this <tt>APDUCommand</tt>
     */
    public int getLogicalChannel()
    {
        // CLA byte has "proprietary" class byte format with bits b8-5 equal to "01b"
        if ((cla & 0x40) == 0x40) {
            // Bits b4-1 hold the channel minus 4, so this layout covers channels 4 to 19. CLA 0x43
            // yields 7, the inverse of getCLAWithLcAndSM.
            return (cla & 0xF) + 4;
        }
        // "interindustry" CLA byte format --> logical channel is given in bits b2-1
        return cla & 0x03;
    }
    
    /**
     * Returns an indicator specifying whether ("true") or not ("false")
     * secure messaging is used in this APDU.
     * <p>
     * Note that this method behaves differently depending on whether class byte
     * format is selected with bits <tt>b8-5</tt> equal to <tt>{@code 01b}</tt>
     * (proprietary, i.e. company-specific class byte format) or any other
     * setting of these bits (interindustry class byte format):
     * <ul>
     * <li>
     * <b>interindustry class byte:</b> an indicator to specify wether secure
     * messaging is used in the APDU is given in bit <tt>b3</tt>.
     * <li>
     * <b>proprietary (i.e. company-specific) class byte:</b> if class byte
     * format is <tt>{@code 01b}</tt> in bits <tt>b8-7</tt>, bit <tt>b6</tt> in
     * this case specifies whether or not secure messaging is used in the APDU.
     * </ul>
     *
     * @return 'true' if secure messaging is used for this <tt>APDUCommand</tt>,
     *         otherwise return 'false'
     */
    public boolean hasSecureMessaging()
    {
        // CLA byte has proprietary class byte format with bits b8-5 equal to "01b" --> bit b6 indicates SM
        if ((cla & 0x40) == 0x40) {
            // In this layout SM is bit b6 (0x20). In the interindustry layout below it is b3
            // (0x04).
            return (cla & 0x20) != 0;
        }
        // "standard" CLA byte format --> bit b3 is looked at
        return (cla & 0x04) != 0;
    }
    
    /**
     * Returns an indicator of whether or not the CLA byte of this
     * <tt>APDUCommand</tt> is in the <i>interindustry</i> class byte format as
     * defined in ISO 7816-4. The most significant bit b8 of the CLA byte equals
     * 0 in this case.
     * <p>
     * If b8 of the <tt>CLA</tt> byte is set to <tt>1</tt>, the CLA byte is
     * according to a <i>proprietary</i> (i.e. company-specific) class byte
     * format.
     * 
     * @return <tt>true</tt> if CLA is in <i>interindustry</i> class byte format,
     *         return <tt>false</tt> if CLA is in a <i>proprietary</i>
     *         company-specific format
     */
    public boolean isInterindustry()
    {
        // Bit b8 clear marks the interindustry format.
        return (cla & 0x80) == 0;
    }
    
    /**
     * Constructs and returns a byte value for an already encoded <tt>CLA</tt>
     * byte containing encoding of a given logical channel.
     * <p>
     * This method does not change the <tt>CLA</tt> byte value of this
     * <tt>APDUCommand</tt> instance, but only provides an encoded byte value as
     * needed when sending this APDU to a smartcard using a particular logical
     * channel.
     * <p>
     * Note that the SM indicator bit b3/b6 is copied from the given value of
     * <tt>CLA</tt>.
     * <p>
     * Note that this operation fails if the requested logical channel number cannot be
     * encoded in the <tt>CLA</tt> byte (the current implementation supports
     * logical channel numbers up to 3 in the <i>"interindustry"</i> class byte
     * format and up to 19 in <i>"proprietary"</i> class byte format).
     * 
     * @param logicalChannel logical channel number to be encoded in CLA byte
     * @return modified CLA byte value with encoded logical channel set to the
     *         value of <tt>logicalChannel</tt>
     */
    public byte getCLAWithLc(int logicalChannel)
    {
        // This keeps the current SM setting. A target channel below 4 switches to the
        // interindustry layout, so the indicator lands in b3 even if this CLA carried it in b6.
        return getCLAWithLcAndSM(logicalChannel, hasSecureMessaging());
    }
    
    /**
     * Constructs and returns a byte value for an already encoded <tt>CLA</tt>
     * byte containing set the SM indicator bit SM according to the value given
     * in the method paramter.
     * <p>
     * This method does not change the <tt>CLA</tt> byte value of this
     * <tt>APDUCommand</tt> instance, but only provides an encoded byte value as
     * needed when sending this APDU to a smartcard.
     * <p>
     * Note that the logical channel is copied from the given value of
     * <tt>CLA</tt>.
     *
     * @param setSM <tt>true</tt> if secure messaging is indicated to be used,
     *            otherwise <tt>false</tt>
     * @return modified CLA byte value
     */
    public byte getCLAWithSM(boolean setSM)
    {
        // The channel comes from this CLA. For a proprietary CLA that is 4 or more, so the
        // proprietary layout and its b6 SM bit are kept.
        return getCLAWithLcAndSM(getLogicalChannel(), setSM);
    }
    
    /**
     * Constructs and returns a byte value for an already encoded <tt>CLA</tt>
     * byte containing encoding of a given logical channel and the SM indicator
     * bit SM according to the given value.
     * <p>
     * This method does not change the <tt>CLA</tt> byte value of this
     * <tt>APDUCommand</tt> instance, but only provides an encoded byte value as
     * needed when sending this APDU to a smartcard using a particular logical
     * channel.
     * <p>
     * Note that this operation fails if the requested logical channel number cannot be
     * encoded in the <tt>CLA</tt> byte (the current implementation supports
     * logical channel numbers up to 3 in the <i>"interindustry"</i> class byte
     * format and up to 19 in <i>"proprietary"</i> class byte format).
     * 
     * @param logicalChannel logical channel number to be encoded in CLA byte
     * @param sm <tt>true</tt> if secure messaging is to be used (sets SM
     *           indicator bit b3/b6), otherwise <tt>false</tt>
     * @return modified CLA byte value with encoded logical channel set to the
     *         value of <tt>logicalChannel</tt>
     */
    public byte getCLAWithLcAndSM(int logicalChannel, boolean sm)
    {
        if (logicalChannel < 4) {
            // clear logical channel and SM bits (and bits b7-6 if CLA is in "proprietary" format)
            int mask = (cla & 0x40) == 0x40 ? 0x98 : 0xF8;
            return (byte)((cla & mask) | (sm ? 4 : 0) | logicalChannel);
        } else if (logicalChannel < 20) {
            // "proprietary" class byte: bit b7 set, channel bits b4-1, SM indicator bit b6
            return (byte)((cla & 0xD0) | 0x40 | (sm ? 0x20 : 0x00) | (logicalChannel - 4));
        }
        // logical channel numbers above 19 cannot be encoded in the CLA byte
        throw new IllegalStateException("cannot handle logical channel number " + logicalChannel);
    }
    
    public APDUCommand setCLA(int cla)
    {
        // Both signed and unsigned byte values are accepted. Example: -1 and 255 both store 0xFF,
        // while 256 and -129 are rejected.
        if (cla < Byte.MIN_VALUE || cla > 0xFF) {
            throw new IllegalArgumentException("value " + cla + "/0x" + Integer.toHexString(cla).toUpperCase() + " too large for CLA byte (has more than 8 significant bits)");
        }
        this.cla = (byte)cla;
        return this;
    }
    
    
    // INS-related APDU methods
    
    public byte getINS()
    {
        return ins;
    }
    
    public APDUCommand setINS(int ins)
    {
        if (ins < Byte.MIN_VALUE || ins > 0xFF) {
            throw new IllegalArgumentException("value " + ins + "/0x" + Integer.toHexString(ins).toUpperCase() + " too large for INS byte (has more than 8 significant bits)");
        }
        this.ins = (byte)ins;
        return this;
    }
    
    
    // P1-related APDU methods
    
    public byte getP1()
    {
        return p1;
    }
    
    public APDUCommand setP1(int p1)
    {
        if (p1 < Byte.MIN_VALUE || p1 > 0xFF) {
            throw new IllegalArgumentException("value " + p1 + "/0x" + Integer.toHexString(p1).toUpperCase() + " too large for P1 byte (has more than 8 significant bits)");
        }
        this.p1 = (byte)p1;
        return this;
    }
    
    
    // P2-related APDU methods
    
    public byte getP2()
    {
        return p2;
    }
    
    public APDUCommand setP2(int p2)
    {
        if (p2 < Byte.MIN_VALUE || p2 > 0xFF) {
            throw new IllegalArgumentException("value " + p2 + "/0x" + Integer.toHexString(p2).toUpperCase() + " too large for P2 byte (has more than 8 significant bits)");
        }
        this.p2 = (byte)p2;
        return this;
    }
    
    
    // LE-related APDU methods
    
    public int getLE()
    {
        return le;
    }
    
    public APDUCommand setLE(int le)
    {
        // The range is 0 to getMaxLE(), which is 256 here. A value of 0 removes the LE field.
        if (le < 0 || le > getMaxLE()) {
            throw new IllegalArgumentException("value " + le + "/0x" + Integer.toHexString(le).toUpperCase() + " of LE is outside valid range [0.." + getMaxLE() + "]");
        }
        this.le = le;
        return this;
    }
    
    
    // Data field-related APDU methods
    
    public byte[] getDataField()
    {
        // A copy is returned so callers cannot change the internal array.
        return data.length == 0 ? data : Arrays.copyOf(data, data.length);
    }
    
    public APDUCommand setDataField(byte... data)
    {
        if (data != null && data.length > getMaxDataFieldLength()) {
            throw new IllegalArgumentException("APDU data field too long");
        }
        // The same copy and null rules apply as in the full constructor.
        this.data = data == null || data.length == 0 ? EMPTY_ARRAY : Arrays.copyOf(data, data.length);
        return this;
    }
    
    public APDUCommand setDataField(ByteSequence data)
    {
        return setDataField(data != null ? data.toByteArray() : null);
    }
    
    public APDUCommand setDataField(String hex)
    {
        return setDataField(hex != null ? StringUtil.parseByteArray(hex) : null);
    }
    
    /**
     * Returns the ISO 7816-4 case number between 1 and 4 according to the
     * presence of the LE field and/or data field of the APDU as follows:
     * <ul>
     * <li>if APDU has neither LE field nor data field, case 1 is returned
     * <li>if APDU has LE field, but no data field, case 2 is returned
     * <li>if APDU has no LE field, but has a data field, case 3 is returned
     * <li>if APDU has both LE field and data field, case 4 is returned
     * </ul>
     *
     * @return case number of APDU
     */
    public int getCase()
    {
        // add 1 if APDU has LE value, 2 if APDU has a data field
        int apduCase = 0;
        // An LE of 0 means "no LE field", not "expect 0 bytes". For this reason the parsing
        // constructor maps an encoded LE byte of 0x00 to 256, so the APDU keeps case 2 or 4.
        if (le > 0) {
            apduCase |= 1;
        }
        if (data.length > 0) {
            apduCase |= 2;
        }
        //  apduCase == 0 --> APDU is case 1, 1 --> case 2, 2 --> case 3, 3 --> case 4
        return apduCase + 1;
    }
    
    public APDUCommand appendData(int byteValue)
    {
        int newLength = data.length + 1;
        if (newLength > getMaxDataFieldLength()) {
            throw new IndexOutOfBoundsException("APDU data field overflow");
        }
        if (byteValue < Byte.MIN_VALUE || byteValue > 0xFF) {
            throw new IllegalArgumentException("value " + byteValue + "/0x" + Integer.toHexString(byteValue).toUpperCase() + " too large for APDU data field byte (has more than 8 significant bits)");
        }
        // The array is extended by one and the value is stored in the new last slot.
        data = Arrays.copyOf(data, newLength);
        data[data.length - 1] = (byte)byteValue;
        return this;
    }
    
    public APDUCommand appendData(byte... byteArray)
    {
        if (byteArray != null && byteArray.length > 0) {
            // throw Exception if APDU's maximum data field length would be exceeded
            int start = data.length;
            int len = byteArray.length;
            int newLength = start + len;
            if (newLength > getMaxDataFieldLength()) {
                throw new IndexOutOfBoundsException("APDU data field overflow");
            }
            // The array is grown first, then the new bytes are copied in after the old end.
            data = Arrays.copyOf(data, newLength);
            System.arraycopy(byteArray, 0, data, start, len);
        }
        return this;
    }
    
    public APDUCommand appendData(ByteSequence byteSeq)
    {
        return byteSeq != null ? appendData(byteSeq.toByteArray()) : this;
    }
    
    public APDUCommand appendData(String hexString)
    {
        return appendData(StringUtil.parseByteArray(hexString));
    }
    
    public APDUCommand appendDataShort(int value)
    {
        int newLength = data.length + 2;
        if (newLength > getMaxDataFieldLength()) {
            throw new IndexOutOfBoundsException("APDU data field overflow");
        }
        // The value may be signed or unsigned, from -32768 to 65535. It is written big-endian, so
        // 0x1234 appends 12 34.
        if (value < Short.MIN_VALUE || value > 0xFFFF) {
            throw new IllegalArgumentException("value " + value + "/0x" + Integer.toHexString(value).toUpperCase() + " too large for APDU data field short (has more than 16 significant bits)");
        }
        data = Arrays.copyOf(data, newLength);
        data[data.length - 2] = (byte)(value >> 8);
        data[data.length - 1] = (byte)value;
        return this;
    }
    
    public APDUCommand appendDataInt(int value)
    {
        int newLength = data.length + 4;
        if (newLength > getMaxDataFieldLength()) {
            throw new IndexOutOfBoundsException("APDU data field overflow");
        }
        data = Arrays.copyOf(data, newLength);
        // The value is written big-endian, so 0x01020304 appends 01 02 03 04.
        data[data.length - 4] = (byte)(value >> 24);
        data[data.length - 3] = (byte)(value >> 16);
        data[data.length - 2] = (byte)(value >> 8);
        data[data.length - 1] = (byte)value;
        return this;
    }
    
    public APDUCommand appendDataLong(long value)
    {
        // All 8 bytes are checked up front, so an overflow never leaves only the high half
        // appended.
        if (data.length + 8 > getMaxDataFieldLength()) {
            throw new IndexOutOfBoundsException("APDU data field overflow");
        }
        // The high 32 bits are written first, which gives big-endian order over all 8 bytes.
        return appendDataInt((int)(value >> 32)).appendDataInt((int)value);
    }
    
    public byte[] getData(int start, int len)
    {
        int end = start + len;
        if (end > data.length) {
            throw new IndexOutOfBoundsException("requested length exceeds APDU data field");
        }
        return Arrays.copyOfRange(data, start, end);
    }
    
    public byte getDataByte(int offset)
    {
        return data[offset];
    }
    
    public int getDataByteUnsigned(int offset)
    {
        return getDataByte(offset) & 0xFF;
    }
    
    public short getDataShort(int offset)
    {
        // The offset must leave room for two bytes, so the largest valid offset is length - 2.
        if (offset < 0 || offset >= data.length - 1) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        // The second byte is masked so its sign does not spread into the high byte. Bytes FF 80
        // give 0xFF80, which is -128.
        return (short)(data[ offset ] << 8 | (data[ offset+1 ]) & 0xFF);
    }
    
    public int getDataShortUnsigned(int offset)
    {
        return getDataShort(offset) & 0xFFFF;
    }
    
    public int getDataInt(int offset)
    {
        // The high half keeps its sign and the low half is read unsigned. Both calls bounds-check,
        // covering 4 bytes from the offset.
        return (getDataShort(offset) << 16) | (getDataShortUnsigned(offset + 2));
    }
    
    public long getDataIntUnsigned(int offset)
    {
        return (long)getDataInt(offset) & 0xFFFFFFFFL;
    }
    
    public long getDataLong(int offset)
    {
        // The low word is read unsigned so it does not set the upper 32 bits of the result.
        return (long)getDataInt(offset) << 32 | (getDataIntUnsigned(offset + 4));
    }
    
    public APDUCommand setData(int offset, int byteValue)
    {
        if (offset < 0 || offset >= data.length) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        if (byteValue < Byte.MIN_VALUE || byteValue > 0xFF) {
            throw new IllegalArgumentException("value " + byteValue + "/0x" + Integer.toHexString(byteValue).toUpperCase() + " too large for APDU data field byte (has more than 8 significant bits)");
        }
        data[offset] = (byte)byteValue;
        return this;
    }
    
    public APDUCommand setData(int offset, byte... byteArray)
    {
        if (byteArray != null && byteArray.length > 0) {
            // throw Exception if command APDU's maximum data field length would be exceeded
            if (offset < 0 || offset >= data.length) {
                throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
            }
            if (offset + byteArray.length > getMaxDataFieldLength()) {
                throw new IndexOutOfBoundsException("APDU data field overflow");
            }
            if (offset + byteArray.length > data.length) {
                // Example: with 3 bytes, writing 4 bytes at offset 2 grows the field to 6 bytes.
                data = Arrays.copyOf(data, offset + byteArray.length);
            }
            System.arraycopy(byteArray, 0, data, offset, byteArray.length);
        }
        return this;
    }
    
    public APDUCommand setData(int offset, ByteSequence byteSequence)
    {
        return byteSequence != null ? setData(offset, byteSequence.toByteArray()) : this;
    }
    
    public APDUCommand setData(int offset, String hexString)
    {
        return setData(offset, StringUtil.parseByteArray(hexString));
    }
    
    public APDUCommand setDataShort(int offset, int value)
    {
        if (offset < 0 || offset > data.length + 2) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        if (value < Short.MIN_VALUE || value > 0xFFFF) {
            throw new IllegalArgumentException("value " + value + "/0x" + Integer.toHexString(value).toUpperCase() + " too large for APDU data field short (has more than 16 significant bits)");
        }
        // The value is written big-endian over two existing positions, high byte first.
        data[offset++] = (byte)(value >> 8);
        data[offset] = (byte)value;
        return this;
    }
    
    public APDUCommand setDataInt(int offset, int value)
    {
        if (offset < 0 || offset > data.length + 4) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        data[offset++] = (byte)(value >> 24);
        data[offset++] = (byte)(value >> 16);
        data[offset++] = (byte)(value >> 8);
        data[offset] = (byte)value;
        return this;
    }
    
    public APDUCommand setDataLong(int offset, long value)
    {
        if (offset < 0 || offset > data.length + 8) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        // The high word goes to the offset and the low word to offset + 4.
        return setDataInt(offset, (int)(value >> 32)).setDataInt(offset + 4, (int)value);
    }
    
    public int getDataFieldLength()
    {
        return data.length;
    }
    
    public APDUCommand setDataFieldLength(int newValue)
    {
        if (newValue < 0 || newValue > getMaxDataFieldLength()) {
            throw new IndexOutOfBoundsException("new data field length (" + newValue + ") out of range");
        }
        // Growing pads with 0x00 and shrinking drops the tail. Example: 3 bytes to 5 bytes adds
        // two zero bytes.
        data = Arrays.copyOf(data, newValue);
        return this;
    }
    
    public byte removeData(int offset)
    {
        if (offset < 0 || offset >= data.length) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        byte result = data[offset];
        // The tail shifts left one position, and then the now-duplicated last byte is dropped.
        System.arraycopy(data, offset+1, data, offset, data.length - offset - 1);
        data = Arrays.copyOf(data, data.length - 1);
        return result;
    }
    
    public byte[] removeData(int offset, int len)
    {
        int end = offset + len;
        if (end > data.length) {
            throw new IndexOutOfBoundsException("requested length exceeds APDU data field");
        }
        byte[] result = Arrays.copyOfRange(data, offset, end);
        // The bytes after the removed run move down, and the array is then cut by len.
        System.arraycopy(data, end, data, offset, data.length - end);
        data = Arrays.copyOf(data, data.length - len);
        return result;
    }
    
    public APDUCommand insertData(int offset, int byteValue)
    {
        // An offset equal to the length is allowed and acts as an append.
        if (offset < 0 || offset > data.length) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        int newLength = data.length + 1;
        if (newLength > getMaxDataFieldLength()) {
            throw new IndexOutOfBoundsException("APDU data field overflow");
        }
        if (byteValue < Byte.MIN_VALUE || byteValue > 0xFF) {
            throw new IllegalArgumentException("value " + byteValue + "/0x" + Integer.toHexString(byteValue).toUpperCase() + " too large for APDU data field byte (has more than 8 significant bits)");
        }
        // The array must grow before the shift. The shift moves the tail right by one, and
        // System.arraycopy handles the overlap.
        data = Arrays.copyOf(data, newLength);
        System.arraycopy(data, offset, data, offset + 1, data.length - offset - 1);
        data[offset] = (byte)byteValue;
        return this;
    }
    
    public APDUCommand insertData(int offset, byte... byteArray)
    {
        if (byteArray != null && byteArray.length > 0) {
            if (offset < 0 || offset > data.length) {
                throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
            }
            // throw Exception if command APDU's maximum data field length would be exceeded
            int start = data.length;
            int len = byteArray.length;
            int newLength = start + len;
            if (newLength > getMaxDataFieldLength()) {
                throw new IndexOutOfBoundsException("APDU data field overflow");
            }
            data = Arrays.copyOf(data, newLength);
            // The tail moves right by len within the already grown array, and the new bytes fill
            // the gap.
            System.arraycopy(data, offset, data, offset + len, data.length - offset - len);
            System.arraycopy(byteArray, 0, data, offset, len);
        }
        return this;
    }
    
    public APDUCommand insertData(int offset, ByteSequence byteSequence)
    {
        return byteSequence != null ? insertData(offset, byteSequence.toByteArray()) : this;
    }
    
    public APDUCommand insertData(int offset, String hexString)
    {
        return insertData(offset, StringUtil.parseByteArray(hexString));
    }
    
    public APDUCommand insertDataShort(int offset, int value)
    {
        if (offset < 0 || offset > data.length) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        int newLength = data.length + 2;
        if (newLength > getMaxDataFieldLength()) {
            throw new IndexOutOfBoundsException("APDU data field overflow");
        }
        if (value < Short.MIN_VALUE || value > 0xFFFF) {
            throw new IllegalArgumentException("value " + value + "/0x" + Integer.toHexString(value).toUpperCase() + " too large for APDU data field short (has more than 16 significant bits)");
        }
        data = Arrays.copyOf(data, newLength);
        // The tail moves right by two, and then the big-endian value fills the gap.
        System.arraycopy(data, offset, data, offset + 2, data.length - offset - 2);
        data[offset++] = (byte)(value >> 8);
        data[offset] = (byte)value;
        return this;
    }
    
    public APDUCommand insertDataInt(int offset, int value)
    {
        if (offset < 0 || offset > data.length) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        int newLength = data.length + 4;
        if (newLength > getMaxDataFieldLength()) {
            throw new IndexOutOfBoundsException("APDU data field overflow");
        }
        data = Arrays.copyOf(data, newLength);
        // The tail moves right by four before the four big-endian bytes are written.
        System.arraycopy(data, offset, data, offset + 4, data.length - offset - 4);
        data[offset++] = (byte)(value >> 24);
        data[offset++] = (byte)(value >> 16);
        data[offset++] = (byte)(value >> 8);
        data[offset] = (byte)value;
        return this;
    }
    
    public APDUCommand insertDataLong(int offset, long value)
    {
        if (offset < 0 || offset > data.length) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        // All 8 bytes are checked up front, so an overflow never leaves only the high half
        // inserted.
        if (data.length + 8 > getMaxDataFieldLength()) {
            throw new IndexOutOfBoundsException("APDU data field overflow");
        }
        // The low word goes after the high word, so 8 bytes are inserted in big-endian order.
        return insertDataInt(offset, (int)(value >> 32)).insertDataInt(offset + 4, (int)value);
    }
    
    
    // implementation of DataUnit interface methods
    
    /** @inheritDoc */
    @Override
    @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
    public byte[] toByteArray()
    {
        // The buffer size and the switch below both come from getCase(), so the writes always stay
        // within the buffer.
        byte[] apdu = new byte[getLength()];
        apdu[0] = cla;
        apdu[1] = ins;
        apdu[2] = p1;
        apdu[3] = p2;
        switch (getCase()) {
            case 1: break; // case 1 --> nothing to do

            case 2:
                // An LE of 256 casts to 0x00, which is the short-form encoding of 256. Values 1 to
                // 255 are written unchanged.
                apdu[4] = (byte) le;
                break;
            case 4:
                // Case 4 must stay directly above case 3. It writes the trailing LE byte and then
                // falls through so that case 3 writes LC and the data. With 2 data bytes and LE
                // 256, the 8-byte result is header, 02, the two data bytes, then 00.
                apdu[apdu.length - 1] = (byte) le; // fall-through
            case 3:
                // This fits one byte because the data field never exceeds 255 bytes.
                apdu[4] = (byte) data.length;
                System.arraycopy(data, 0, apdu, 5, data.length);
                break;
            default:    // apduCase will always be 1, 2, 3 or 4
                throw new IllegalStateException();
        }
        return apdu;
    }
    
    /** @inheritDoc */
    @Override
    @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
    public int getLength()
    {
        int length = 4;
        switch (getCase()) {
            case 1: break;  // case 1 --> nothing to do

            case 2: length++; break;
            // This falls through on purpose. Case 4 adds the LE byte here, and case 3 adds the LC
            // byte plus the data. For example, 2 data bytes with an LE give 4 + 1 + 1 + 2 = 8.
            case 4: length++; // fall-through (intended)
            case 3: length += 1 + data.length; break;
            default:    // apduCase will always be 1, 2, 3 or 4
                throw new IllegalStateException();
        }
        return length;
    }
    
    
    // implementation of interface methods of Cloneable class
    
    /** @inheritDoc */
    @Override
    public APDUCommand clone() throws CloneNotSupportedException
    {
        // The data array is copied afterwards so the clone does not share it with this instance.
        // The header bytes and LE are primitives.
        APDUCommand newGPAPDU = (APDUCommand)super.clone();
        newGPAPDU.data = Arrays.copyOf(data, data.length);
        return newGPAPDU;
    }
    
    
    // logging
    
    /** @inheritDoc */
    @Override
    public String toLogString()
    {
        StringBuilder result = new StringBuilder("APDU: ");
        byte[] apduBytes = toByteArray();
        int apduCase = getCase();
        // The first line shows the header plus LC (case 3 or 4) or LE (case 2), up to 5 bytes.
        int len = Math.min(5, apduBytes.length);
        // if APDU has a name, add this on the first line followed by hex dump of data on the next line(s)
        if (name != null) {
            result.append(name);
            result.append("\n      ");
        }
        // print APDU bytes up to first 5
        for (int i = 0; i < len; i++) {
            result.append(StringUtil.toHexString(apduBytes[i], 2)).append(' ');
        }
        // pad first line up to 16 characters
        for (int i = 16; i >= len; i--) {
            result.append("   ");
        }
        // print APDU bytes CLA INS P1 P2 as ASCII in first line after padding
        for (int i = 0; i < 4; i++) {
            char c = (char)(apduBytes[i] & 0xFF);
            result.append(StringUtil.isAsciiPrintable(c) ? c : '.');
        }
        // APDU data field in all its remaining bytes
        byte[] apduDataField = Arrays.copyOfRange(apduBytes, len, apduBytes.length - (apduCase == 4 ? 1 : 0));
        // print data field like in hexdump tool (16 characters per line)
        while (apduDataField.length > 0) {
            result.append("\n      ");
            len = Math.min(16, apduDataField.length);
            // print APDU bytes up to 16 in a line
            for (int i = 0; i < len; i++) {
                result.append(StringUtil.toHexString(apduDataField[i], 2)).append(' ');
            }
            // pad line up to 16 characters
            for (int i = 16; i >= len; i--) {
                result.append("   ");
            }
            // print APDU bytes as ASCII characters
            for (int i = 0; i < len; i++) {
                char c = (char)(apduDataField[i] & 0xFF);
                result.append(StringUtil.isAsciiPrintable(c) ? c : '.');
            }
            // This drops the printed bytes. The loop ends once no data remains.
            apduDataField = Arrays.copyOfRange(apduDataField, len, apduDataField.length);
        }
        // if APDU is of case 4 and has LE value as last byte, print this byte in separate line
        if (apduCase == 4) {
            // This runs for case 4 only. Case 2 already printed LE on the first line.
            result.append("\n      ").append(StringUtil.toHexString(le, 2));
        }
        return result.toString();
    }
}

/*
 * Models an HCI message as a six-bit instruction plus a data byte array, and gives the subclasses
 * a fluent API to build, edit, read and assert on that data. Every setter and check returns the
 * message itself through getThisX, so calls chain, and all of them work on the one data array,
 * which is swapped for a fresh array whenever its length changes. The check methods rest on Java
 * assert statements, so their comparisons only fire when assertions are enabled, while
 * out-of-range arguments throw IllegalArgumentException either way. The static createMessage
 * factories split a header byte into two type bits, which pick the command, event, response or
 * proprietary subclass, and six instruction bits. toByteArray and toLogString go the other way and
 * render header plus data as bytes or as a hex dump.
 */
package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Generische Basisklasse für HCI Messages (Command, Event, Response und
 * proprietäre Messages).
 * <br>
 * Sie konkretisiert die Abhängigkeit von {@link Response} durch
 * {@link Timing} und stellt über die Hüllen-Typen {@link HCICommand}, etc.
 * die speziellen Methoden {@link #checkCommand()}, etc. zur Verfügung.
 */
public abstract class HCIMessage<M extends HCIMessage<M>>
extends Response<M, Timing>
{
    // Attributes
    
    static final int TYPE_MASK = 0xC0;

    /**
     * TYPE_MASK selects the top two header bits that createMessage turns into the message kind,
     * and this mask selects the low six bits holding the instruction. A header of 0x81 splits into
     * 0x80 and 0x01.
     */
    static final int INSTRUCTION_MASK = 0x3F;
    
    /**
     * Lower bound for expected instructions in checkInstruction, matching the six bits of
     * INSTRUCTION_MASK.
     */
    static final int MIN_INSTRUCTION = 0x00;

    /**
     * Upper bound for expected instructions, the largest value that six bits can hold.
     */
    static final int MAX_INSTRUCTION = 0x3F;
    
    /**
     * Upper bounds for byte and short arguments: values from the signed minimum up to these
     * unsigned maxima pass, so -1 and 0xFF name the same byte. They also serve as masks for
     * reading bytes and shorts unsigned.
     */
    static final int BYTE_MAX_VALUE_UNSIGNED = 0xFF;

    static final int SHORT_MAX_VALUE_UNSIGNED = 0xFFFF;

    /**
     * Shared zero-length array used for every empty data buffer. Because it has no slots, sharing
     * it between messages cannot carry writes from one to another.
     */
    static final byte[] EMPTY_ARRAY = new byte[0];
    
    /**
     * Six-bit instruction, kept between 0 and 63 by the constructor and setInstruction.
     */
    protected byte instruction;

    /**
     * Payload after the header byte. It is never null, it is owned by this message, and it is
     * replaced rather than resized whenever its length changes.
     */
    protected byte[] data;
    
    // Construction & Destruction
    
    protected HCIMessage(final Timing timing, final String name, final int instruction, final byte[] data)
    {
        // A null timing is replaced by a new Timing(0, TimeUnit.MILLISECONDS, true), so the base
        // class always receives a non-null timing.
        super((timing != null) ? timing : new Timing(0, TimeUnit.MILLISECONDS, true));

        // Masking with 0x3F leaves the value unchanged only for 0 to 63. 0x40 masks to 0 and -1
        // masks to 63, so both are rejected, and the upper two header bits stay free for the
        // message type.
        if ((instruction & INSTRUCTION_MASK) != instruction) {
            throw new IllegalArgumentException("value " + instruction + "/0x" + Integer.toHexString(instruction).toUpperCase() + " too large for instruction byte (has more than 6 significant bits)");
        }
        this.instruction = (byte)instruction;
        this.name = name;
        // The caller's array is copied so later changes to it do not reach this message. Null and
        // empty input both get the zero-length EMPTY_ARRAY.
        this.data = (data != null) && (data.length != 0) ? Arrays.copyOf(data, data.length) : EMPTY_ARRAY;
    }

    // Methods
    
    protected M getThisX()
    {
        // Unchecked cast that lets the fluent setters and checks return the concrete subclass. It
        // is correct only because each subclass binds M to its own type, as the bound M extends
        // HCIMessage<M> expects.
        @SuppressWarnings("unchecked")
        final M thisX = (M)(this);
        
        return thisX;
    }
    
    public byte getInstruction()
    {
        // Always within 0 to 63, so the signed byte returned is never negative.
        return this.instruction;
    }
    
    public M setInstruction(final int instruction)
    {
        // Same six-bit rule as the constructor. On failure the old instruction stays in place.
        if ((instruction & INSTRUCTION_MASK) != instruction) {
            throw new IllegalArgumentException("value " + instruction + "/0x" + Integer.toHexString(instruction).toUpperCase() + " too large for instruction byte (has more than 6 significant bits)");
        }
        this.instruction = (byte)instruction;
        
        return getThisX();
    }
    
    public byte[] getData()
    {
        // Hands out a copy so callers cannot change the payload. The empty buffer is returned as
        // is, since a zero-length array cannot be modified.
        return (this.data.length == 0) ? this.data : Arrays.copyOf(this.data, this.data.length);
    }

    public byte[] getData(final int offset, final int length)
    {
        // Example: offset 2 and length 3 give end 5, so at least five data bytes are asserted.
        // Arrays.copyOfRange throws for a negative offset or when offset exceeds end.
        final int end = offset + length;
        
        checkDataMinLength(end);
        
        return Arrays.copyOfRange(this.data, offset, end);
    }

    public M setData(final byte... data)
    {
        // Replaces the whole payload with a copy. Null or an empty array clears it to EMPTY_ARRAY.
        this.data = ((data != null) && (data.length != 0)) ? Arrays.copyOf(data, data.length) : EMPTY_ARRAY;
        
        return getThisX();
    }

    public M setData(final ByteSequence data)
    {
        // A null sequence clears the data, the same as setData with a null array.
        return setData((data != null) ? data.toByteArray() : null);
    }
    
    public M setData(final String data)
    {
        // The text is turned into bytes by StringUtil.parseByteArray. Null clears the data.
        return setData((data != null) ? StringUtil.parseByteArray(data) : null);
    }
    
    public M setData(final int offset, final int data)
    {
        // Overwrites one existing byte, so the offset must lie inside the current data. This
        // overload never grows the buffer.
        if ((offset < 0) || (offset >= this.data.length)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        // Accepts -128 to 255 so both signed and unsigned notation work. 0xFF and -1 store the
        // same byte, while 256 is rejected.
        if ((data < Byte.MIN_VALUE) || (data > BYTE_MAX_VALUE_UNSIGNED)) {
            throw new IllegalArgumentException("value " + data + "/0x" + Integer.toHexString(data).toUpperCase() + " too large for HCI " + type() + " data byte (has more than 8 significant bits)");
        }
        this.data[offset] = (byte)data;
        
        return getThisX();
    }
    
    public M setData(final int offset, final byte... data)
    {
        // Null or empty input does nothing and skips the offset check.
        if ((data != null) && (data.length > 0)) {
            // The write must start inside the current data (an offset equal to the length is
            // rejected), but it may run past the end.
            if ((offset < 0) || (offset >= this.data.length)) {
                throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
            }
            // Grows the buffer just enough for the tail. With 3 data bytes, writing 4 bytes at
            // offset 2 resizes the buffer to 6 and keeps bytes 0 and 1.
            if (offset + data.length > this.data.length) {
                this.data = Arrays.copyOf(this.data, offset + data.length);
            }
            System.arraycopy(data, 0, this.data, offset, data.length);
        }
        
        return getThisX();
    }

    public M setData(final int offset, final ByteSequence data)
    {
        // Unlike setData(ByteSequence), a null sequence here leaves the data unchanged instead of
        // clearing it.
        return (data != null) ? setData(offset, data.toByteArray()) : getThisX();
    }

    public M setData(final int offset, final String data)
    {
        // The parsed bytes go through the byte-array overload, so if parsing yields no bytes the
        // data stays unchanged.
        return setData(offset, StringUtil.parseByteArray(data));
    }
    
    public boolean isCommand()
    {
        // isAssignableFrom tests the runtime class, so subclasses of HCICommand also count as
        // commands. The four is-methods drive guessNameFromGate, checkExact, the checkCommand
        // family and toLogString.
        return HCICommand.class.isAssignableFrom(this.getClass());
    }
    
    public boolean isEvent()
    {
        return HCIEvent.class.isAssignableFrom(this.getClass());
    }
    
    public boolean isResponse()
    {
        return HCIResponse.class.isAssignableFrom(this.getClass());
    }
    
    public boolean isProprietary()
    {
        // createMessage builds this kind for header type bits 11, so every header with both top
        // bits set lands here.
        return HCIProprietary.class.isAssignableFrom(this.getClass());
    }
    
    public M guessNameFromGate(final int gate, final boolean reverse)
    {
        // Stays null unless type, instruction and gate match a known combination. In that case the
        // message keeps its current name.
        String name = null;

        // derive a tentative name from message type, instruction and gate
        if (isCommand()) {
            // Instructions 1 to 4 get the same command name on every gate and ignore reverse.
            // Other instructions are looked up per gate in the default branch.
            switch (this.instruction) {
                case 1: {
                    name = "ANY_SET_PARAMETER";
                    break;
                }
                case 2: {
                    name = "ANY_GET_PARAMETER";
                    break;
                }
                case 3: {
                    name = "ANY_OPEN_PIPE";
                    break;
                }
                case 4: {
                    name = "ANY_CLOSE_PIPE";
                    break;
                }
                default: {
                    // Gate 1 has its own command set for instructions 16 to 21, whatever reverse
                    // says. Gates 17, 19 and 65 yield a command name for instruction 16 only when
                    // reverse is false.
                    switch (gate) {
                        case 1: {
                            switch (this.instruction) {
                                case 16: {
                                    name = "ADM_CREATE_PIPE";
                                    break;
                                }
                                case 17: {
                                    name = "ADM_DELETE_PIPE";
                                    break;
                                }
                                case 18: {
                                    name = "ADM_NOTIFY_PIPE_CREATED";
                                    break;
                                }
                                case 19: {
                                    name = "ADM_NOTIFY_PIPE_DELETED";
                                    break;
                                }
                                case 20: {
                                    name = "ADM_CLEAR_ALL_PIPE";
                                    break;
                                }
                                case 21: {
                                    name = "ADM_NOTIFY_ALL_PIPE_CLEARED";
                                    break;
                                }
                            }
                            break;
                        }
                        case 17:
                        case 19: {
                            if (!reverse) {
                                switch (this.instruction) {
                                    case 16: {
                                        name = "WR_XCHG_DATA";
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 65: {
                            if (!reverse) {
                                switch (this.instruction) {
                                    case 16: {
                                        name = "PRO_HOST_REQUEST";
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        else if (isEvent()) {
            // Events 1 to 3 do not depend on the gate. From instruction 16 on, the name depends on
            // the gate and, for gates 17, 19, 33 to 36 and 65, on reverse, which picks a different
            // table per direction.
            switch (this.instruction) {
                case 1: {
                    name = "EVT_HCI_END_OF_OPERATION";
                    break;
                }
                case 2: {
                    name = "EVT_POST_DATA";
                    break;
                }
                case 3: {
                    name = "EVT_HOT_PLUG";
                    break;
                }
                default: {
                    switch (gate) {
                        case 17:
                        case 19: {
                            // Example: an event with instruction 16 on gate 19 is named
                            // EVT_TARGET_DISCOVERED when reverse is true and EVT_READER_REQUESTED
                            // when it is false.
                            if (reverse) {
                                switch (this.instruction) {
                                    case 16: {
                                        name = "EVT_TARGET_DISCOVERED";
                                        break;
                                    }
                                }
                            }
                            else {
                                switch (this.instruction) {
                                    case 16: {
                                        name = "EVT_READER_REQUESTED";
                                        break;
                                    }
                                    case 17: {
                                        name = "EVT_END_OPERATION";
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 33:
                        case 34:
                        case 35:
                        case 36: {
                            // Gates 33 to 36 share one table. With reverse set, instructions 16 to
                            // 20 are known; without it, only 16 is.
                            if (reverse) {
                                switch (this.instruction) {
                                    case 16: {
                                        name = "EVT_SEND_DATA";
                                        break;
                                    }
                                    case 17: {
                                        name = "EVT_FIELD_ON";
                                        break;
                                    }
                                    case 18: {
                                        name = "EVT_CARD_DEACTIVATED";
                                        break;
                                    }
                                    case 19: {
                                        name = "EVT_CARD_ACTIVATED";
                                        break;
                                    }
                                    case 20: {
                                        name = "EVT_FIELD_OFF";
                                        break;
                                    }
                                }
                            }
                            else {
                                switch (this.instruction) {
                                    case 16: {
                                        name = "EVT_SEND_DATA";
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 65: {
                            if (reverse) {
                                switch (this.instruction) {
                                    case 16: {
                                        name = "EVT_STANDBY";
                                        break;
                                    }
                                }
                            }
                            else {
                                // On gate 65 without reverse, instruction 17 has no entry, so such
                                // an event keeps its current name.
                                switch (this.instruction) {
                                    case 16: {
                                        name = "EVT_CONNECTIVITY";
                                        break;
                                    }
                                    case 18: {
                                        name = "EVT_TRANSACTION";
                                        break;
                                    }
                                    case 19: {
                                        name = "EVT_OPERATION_ENDED";
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        else if (isResponse()) {
            // Response codes 0 to 11 are named on any gate, listed out of numeric order. Only code
            // 16 on gates 17 and 19 depends on the gate, and reverse is never read for responses.
            switch (this.instruction) {
                case 0: {
                    name = "ANY_OK";
                    break;
                }
                case 2: {
                    name = "ANY_E_CMD_PAR_UNKNOWN";
                    break;
                }
                case 7: {
                    name = "ANY_E_CMD_NOT_SUPPORTED";
                    break;
                }
                case 5: {
                    name = "ANY_E_REG_PAR_UNKNOWN";
                    break;
                }
                case 10: {
                    name = "ANY_E_REG_ACCESS_DENIED";
                    break;
                }
                case 6: {
                    name = "ANY_E_PIPE_NOT_OPENED";
                    break;
                }
                case 11: {
                    name = "ANY_E_PIPE_ACCESS_DENIED";
                    break;
                }
                case 3: {
                    name = "ANY_E_NOK";
                    break;
                }
                case 1: {
                    name = "ANY_E_NOT_CONNECTED";
                    break;
                }                    
                case 4: {
                    name = "ADM_E_NO_PIPES_AVAILABLE";
                    break;
                }
                case 8: {
                    name = "ANY_E_INHIBITED";
                    break;
                }
                case 9: {
                    name = "ANY_E_TIMEOUT";
                    break;
                }
                default: {
                    switch (gate) {
                        case 17:
                        case 19: {
                            switch (this.instruction) {
                                case 16: {
                                    name = "WR_RF_ERROR";
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }

        // Guessed names are wrapped as ¿NAME?, so a response with instruction 0 shows as ¿ANY_OK?
        // in toLogString. Unmatched combinations and proprietary messages keep their current name.
        if (name != null) {
            this.name = "¿" + name + "?";
        }

        return getThisX();
    }

    public byte getDataByte(final int offset)
    {
        // Valid offsets run from 0 to length minus one. The byte comes back signed; use
        // getDataByteUnsigned for 0 to 255.
        if ((offset < 0) || (offset >= this.data.length)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }

        return this.data[offset];
    }
    
    public int getDataLength()
    {
        return this.data.length;
    }
    
    public M setDataLength(final int length)
    {
        // Only negative lengths fail. Any non-negative length, including zero, is accepted.
        if (length < 0) {
            throw new IndexOutOfBoundsException("new data length (" + length + ") out of range");
        }

        // copyOf truncates or pads with zero bytes. Data 01 02 03 resized to 5 becomes 01 02 03 00
        // 00, and resized to 1 becomes 01.
        this.data = Arrays.copyOf(this.data, length);
        
        return getThisX();
    }
    
    public int getDataByteUnsigned(final int offset)
    {
        // Masking undoes sign extension: byte FF reads as -1 from getDataByte and as 255 here.
        return getDataByte(offset) & BYTE_MAX_VALUE_UNSIGNED;
    }
    
    public short getDataShort(final int offset)
    {
        // Two bytes are needed, so the offset may be at most length minus 2.
        if ((offset < 0) || (offset >= this.data.length - 1)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }

        // Big-endian: bytes 12 34 give 0x1234. The high byte keeps its sign, so 80 00 gives
        // -32768. The low byte is masked so its sign bits cannot spill over the high byte.
        return (short)(this.data[offset] << 8 | (short)(this.data[offset + 1] & 0xFF));
    }
    
    public int getDataShortUnsigned(final int offset)
    {
        // Example: bytes FF FE read as -2 from getDataShort and as 65534 here.
        return getDataShort(offset) & SHORT_MAX_VALUE_UNSIGNED;
    }

    public M setDataShort(int offset, final int data)
    {
        // The short must fit entirely inside the current data. This method never grows the buffer.
        if ((offset < 0) || (offset > this.data.length - 2)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        // Accepts -32768 to 65535, so 0xFFFF and -1 both write FF FF.
        if ((data < Short.MIN_VALUE) || (data > SHORT_MAX_VALUE_UNSIGNED)) {
            throw new IllegalArgumentException("value " + data + "/0x" + Integer.toHexString(data).toUpperCase() + " too large for HCI " + type() + " data short (has more than 16 significant bits)");
        }
        // Writes big-endian, high byte first: 0xABCD stores AB at offset and CD at offset + 1.
        this.data[offset++] = (byte)(data >> 8);
        this.data[offset] = (byte)data;
        
        return getThisX();
    }
    
    public int getDataInt(final int offset)
    {
        // Combines a signed high short with an unsigned low short: bytes 12 34 56 78 give
        // 0x12345678. The two getDataShort bounds checks together require bytes up to offset + 3
        // to exist.
        return getDataShort(offset) << 16 | getDataShortUnsigned(offset + 2);
    }
    
    public long getDataIntUnsigned(final int offset)
    {
        // Widens to long and masks, so FF FF FF FF reads as 4294967295 rather than -1.
        return getDataInt(offset) & 0xFFFFFFFFL;
    }

    public M setDataInt(int offset, final int data)
    {
        // Four bytes must fit inside the current data. Any int value is accepted, since all 32
        // bits are stored.
        if ((offset < 0) || (offset > this.data.length - 4)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }

        // Big-endian order. Each cast keeps the low eight bits of the shifted value.
        this.data[offset++] = (byte)(data >> 24);
        this.data[offset++] = (byte)(data >> 16);
        this.data[offset++] = (byte)(data >> 8);
        this.data[offset] = (byte)data;
        
        return getThisX();
    }
    
    public long getDataLong(final int offset)
    {
        // The high int is widened and shifted into the upper half. The low int is read unsigned so
        // its sign bit cannot fill the upper half with ones. Bytes 00 00 00 01 FF FF FF FF give
        // 0x1FFFFFFFF.
        return (long)getDataInt(offset) << 32 | getDataIntUnsigned(offset + 4);
    }
    
    public M setDataLong(final int offset, final long data)
    {
        // All eight bytes are checked up front because the two setDataInt calls run one after the
        // other. Without this, an offset with room for only four bytes would write the high half
        // and then fail on the low half.
        if ((offset < 0) || (offset > this.data.length - 8)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        
        return setDataInt(offset, (int)(data >> 32)).setDataInt(offset + 4, (int)data);
    }
    
    public TLV[] getTLVs(final int offset)
    {
        // Decodes from offset to the end of the data with TLV.decode and returns its result
        // unchanged.
        return TLV.decode(this.data, offset, this.data.length - offset);
    }

    public TLV[] getTLVs(final int offset, final TLV.Type... types)
    {
        // The types are passed to TLV.decode unchanged, with the range running to the end of the
        // data.
        return TLV.decode(this.data, offset, this.data.length - offset, types);
    }

    public TLV[] getTLVs(final int offset, final int length)
    {
        // The caller chooses the range, so bytes after offset + length are not decoded.
        return TLV.decode(this.data, offset, length);
    }

    public TLV[] getTLVs(final int offset, final int length, final TLV.Type... types)
    {
        return TLV.decode(this.data, offset, length, types);
    }

    public TLV getTLV(final int offset)
    {
        // Returns the first decoded TLV. If decoding yields an empty array, the indexing throws
        // ArrayIndexOutOfBoundsException; the other getTLV overloads behave the same way.
        return getTLVs(offset)[0];
    }

    public TLV getTLV(final int offset, final TLV.Type... types)
    {
        return getTLVs(offset, types)[0];
    }

    public TLV getTLV(final int offset, final int length)
    {
        return getTLVs(offset, length)[0];
    }

    public TLV getTLV(final int offset, final int length, final TLV.Type... types)
    {
        return getTLVs(offset, length, types)[0];
    }

    public M appendData(final int data)
    {
        // Same -128 to 255 range as setData(int, int).
        if ((data < Byte.MIN_VALUE) || (data > BYTE_MAX_VALUE_UNSIGNED)) {
            throw new IllegalArgumentException("value " + data + "/0x" + Integer.toHexString(data).toUpperCase() + " too large for HCI " + type() + " data byte (has more than 8 significant bits)");
        }

        // Each call copies into a new array one byte longer, so appending n bytes one at a time
        // makes n copies. The byte-array overload grows the array once.
        this.data = Arrays.copyOf(this.data, this.data.length + 1);
        this.data[this.data.length - 1] = (byte)data;
        
        return getThisX();
    }

    public M appendData(final byte... data)
    {
        // Null or empty input leaves the data as is.
        if ((data != null) && (data.length > 0)) {
            final int currentLength = this.data.length;
            final int additionalLength = data.length;
            
            this.data = Arrays.copyOf(this.data, currentLength + additionalLength);
            System.arraycopy(data, 0, this.data, currentLength, additionalLength);
        }
        
        return getThisX();
    }

    public M appendData(final ByteSequence data)
    {
        // A null sequence does nothing.
        return (data != null) ? appendData(data.toByteArray()) : getThisX();
    }

    public M appendData(final String data)
    {
        // Bytes come from StringUtil.parseByteArray and then follow the byte-array overload's
        // rules.
        return appendData(StringUtil.parseByteArray(data));
    }

    public M appendDataShort(final int data)
    {
        // Same -32768 to 65535 range as setDataShort.
        if ((data < Short.MIN_VALUE) || (data > SHORT_MAX_VALUE_UNSIGNED)) {
            throw new IllegalArgumentException("value " + data + "/0x" + Integer.toHexString(data).toUpperCase() + " too large for HCI " + type() + " data short (has more than 16 significant bits)");
        }

        // Grows by two and writes big-endian: appending 0x1234 to 01 gives 01 12 34.
        this.data = Arrays.copyOf(this.data, this.data.length + 2);
        this.data[this.data.length - 2] = (byte)(data >> 8);
        this.data[this.data.length - 1] = (byte)data;
        
        return getThisX();
    }

    public M appendDataInt(final int data)
    {
        // No range check is needed, since every int fits the four bytes written.
        this.data = Arrays.copyOf(this.data, this.data.length + 4);
        this.data[this.data.length - 4] = (byte)(data >> 24);
        this.data[this.data.length - 3] = (byte)(data >> 16);
        this.data[this.data.length - 2] = (byte)(data >> 8);
        this.data[this.data.length - 1] = (byte)data;
        
        return getThisX();
    }

    public M appendDataLong(final long data)
    {
        // High half first, so the eight bytes come out big-endian: 0x0102030405060708L appends 01
        // through 08 in order.
        return appendDataInt((int)(data >> 32)).appendDataInt((int)data);
    }
    
    public byte removeData(final int offset)
    {
        // Removing a single byte requires an existing offset.
        if ((offset < 0) || (offset >= this.data.length)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }

        final byte data = this.data[offset];
        
        // Shifts the tail one slot left over the removed byte, then drops the now-duplicated last
        // byte with copyOf. 10 20 30 with offset 1 returns 20 and leaves 10 30.
        System.arraycopy(this.data, offset + 1, this.data, offset, this.data.length - offset - 1);
        this.data = Arrays.copyOf(this.data, this.data.length - 1);
        
        return data;
    }
    
    public byte[] removeData(final int offset, final int length)
    {
        // Only the end is checked here. A negative offset or length makes copyOfRange throw
        // instead.
        final int end = offset + length;
        
        if (end > this.data.length) {
            throw new IndexOutOfBoundsException("requested length exceeds HCI " + type() + " data");
        }
        
        final byte[] data = Arrays.copyOfRange(this.data, offset, end);
        
        // Example: data 10 20 30 40 50 with offset 1 and length 2 returns 20 30 and leaves 10 40
        // 50. The tail is moved left before the buffer is shortened by length.
        System.arraycopy(this.data, end, this.data, offset, this.data.length - end);
        this.data = Arrays.copyOf(this.data, this.data.length - length);
        
        return data;
    }
    
    public M insertData(final int offset, final int data)
    {
        // The offset may equal the data length, which appends at the end.
        if ((offset < 0) || (offset > this.data.length)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        if ((data < Byte.MIN_VALUE) || (data > BYTE_MAX_VALUE_UNSIGNED)) {
            throw new IllegalArgumentException("value " + data + "/0x" + Integer.toHexString(data).toUpperCase() + " too large for HCI " + type() + " data byte (has more than 8 significant bits)");
        }
        
        // The buffer grows first, then everything from offset moves one slot right. arraycopy
        // handles overlapping ranges as if through a temporary copy, so no byte is lost.
        this.data = Arrays.copyOf(this.data, this.data.length + 1);
        System.arraycopy(this.data, offset, this.data, offset + 1, this.data.length - offset - 1);
        this.data[offset] = (byte)data;
        
        return getThisX();
    }
    
    public M insertData(final int offset, final byte... data)
    {
        // Null or empty input does nothing and skips the offset check.
        if ((data != null) && (data.length > 0)) {
            if ((offset < 0) || (offset > this.data.length)) {
                throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
            }

            final int additionalLength = data.length;
            
            // Example: inserting AA BB at offset 1 into 10 20 30 grows the buffer to five bytes,
            // moves 20 30 to offsets 3 and 4, and gives 10 AA BB 20 30.
            this.data = Arrays.copyOf(this.data, this.data.length + additionalLength);
            System.arraycopy(this.data, offset, this.data, offset + additionalLength, this.data.length - offset - additionalLength);
            System.arraycopy(data, 0, this.data, offset, additionalLength);
        }
        
        return getThisX();
    }

    public M insertData(final int offset, final ByteSequence data)
    {
        return (data != null) ? insertData(offset, data.toByteArray()) : getThisX();
    }

    public M insertData(final int offset, final String data)
    {
        return insertData(offset, StringUtil.parseByteArray(data));
    }

    public M insertDataShort(int offset, final int data)
    {
        // The offset may equal the length, which appends. The value range is the same -32768 to
        // 65535 as setDataShort.
        if ((offset < 0) || (offset > this.data.length)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        if ((data < Short.MIN_VALUE) || (data > SHORT_MAX_VALUE_UNSIGNED)) {
            throw new IllegalArgumentException("value " + data + "/0x" + Integer.toHexString(data).toUpperCase() + " too large for HCI " + type() + " data short (has more than 16 significant bits)");
        }
        
        // Makes room for two bytes, shifts the tail right by two, then writes the high byte first.
        this.data = Arrays.copyOf(this.data, this.data.length + 2);
        System.arraycopy(this.data, offset, this.data, offset + 2, this.data.length - offset - 2);
        this.data[offset++] = (byte)(data >> 8);
        this.data[offset] = (byte)data;
        
        return getThisX();
    }
    
    public M insertDataInt(int offset, final int data)
    {
        // Any int is accepted, and the offset may equal the length.
        if ((offset < 0) || (offset > this.data.length)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        
        this.data = Arrays.copyOf(this.data, this.data.length + 4);
        System.arraycopy(this.data, offset, this.data, offset + 4, this.data.length - offset - 4);
        this.data[offset++] = (byte)(data >> 24);
        this.data[offset++] = (byte)(data >> 16);
        this.data[offset++] = (byte)(data >> 8);
        this.data[offset] = (byte)data;
        
        return getThisX();
    }
    
    public M insertDataLong(final int offset, final long data)
    {
        // The second insertDataInt call puts the low half at offset + 4, directly behind the high
        // half that the first call inserted, so the eight bytes appear big-endian.
        if ((offset < 0) || (offset > this.data.length)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        
        this.insertDataInt(offset, (int)(data >> 32)).insertDataInt(offset + 4, (int)data);
        
        return getThisX();
    }
    
    @Override
    public M checkOK()
    {
        // Re-checks the six-bit rule on the stored value, because subclasses can assign the
        // protected field without going through setInstruction.
        assert((this.instruction & INSTRUCTION_MASK) == this.instruction) : "instruction value " + this.instruction + "/0x" + Integer.toHexString(this.instruction).toUpperCase() + " too large (has more than 6 significant bits)";

        return getThisX();
    }

    @Override
    public M checkExact(final M message)
    {
        // All four kind flags must match before instruction and data are compared. As with every
        // check here, nothing is tested when assertions are disabled.
        assert(this.isCommand() == message.isCommand()) && (this.isEvent() == message.isEvent()) && (this.isResponse() == message.isResponse()) && (this.isProprietary() == message.isProprietary()) : "actual HCI message type (HCI " + this.type() + ") differs from expected HCI message type (HCI " + message.type() + ')';

        // The expected instruction arrives as an int from 0 to 63, so it passes the range checks
        // in checkInstruction.
        return checkInstruction(message.instruction).checkData(message.data);
    }

    public HCICommand checkCommand()
    {
        // The assert gives a readable message. Without assertions, the Class.cast below still
        // throws ClassCastException for the wrong kind.
        assert isCommand() : "actual HCI message type (HCI " + this.type() + ") differs from expected HCI message type (HCI command)";
        
        return HCICommand.class.cast(this);
    }
    
    public HCIEvent checkEvent()
    {
        assert isEvent() : "actual HCI message type (HCI " + this.type() + ") differs from expected HCI message type (HCI event)";
        
        return HCIEvent.class.cast(this);
    }
    
    public HCIResponse checkResponse()
    {
        assert isResponse() : "actual HCI message type (HCI " + this.type() + ") differs from expected HCI message type (HCI response)";
        
        return HCIResponse.class.cast(this);
    }
    
    public HCIProprietary checkProprietary()
    {
        assert isProprietary() : "actual HCI message type (HCI " + this.type() + ") differs from expected HCI message type (HCI proprietary message)";
        
        return HCIProprietary.class.cast(this);
    }
    
    public M checkInstruction(final int... instruction)
    {
        // Sorts a copy so the smallest and largest expected values sit at the ends for the range
        // checks. The caller's array keeps its order for the failure message.
        int[] eInstruction = instruction;

        if (eInstruction.length > 1) {
            eInstruction = Arrays.copyOf(eInstruction, eInstruction.length);
            Arrays.sort(eInstruction);
        }
        // Expected instructions must lie in 0 to 63. An out-of-range value throws
        // IllegalArgumentException even when assertions are disabled.
        if (eInstruction[0] < MIN_INSTRUCTION) {
            throw new IllegalArgumentException("value " + eInstruction[0] + "/0x" + Integer.toHexString(eInstruction[0]).toUpperCase() + " too large for an instruction (has more than 6 significant bits)");
        }
        if (eInstruction[eInstruction.length - 1] > MAX_INSTRUCTION) {
            throw new IllegalArgumentException("value " + eInstruction[eInstruction.length - 1] + "/0x" + Integer.toHexString(eInstruction[eInstruction.length - 1]).toUpperCase() + " too large for an instruction (has more than 6 significant bits)");
        }
        // A single value is compared directly. For several values, the loop returns on the first
        // match, and assert false runs only when none matched.
        if (eInstruction.length == 1) {
            assert((byte)eInstruction[0] == this.instruction) : "actual instruction (" + StringUtil.toHexString(this.instruction, 2) + ") differs from expected instruction (" + StringUtil.toHexString(eInstruction[0], 2) + ')';
        }
        else {
            for (int i = eInstruction.length; i > 0; ) {
                if ((byte)eInstruction[--i] == this.instruction) {
                    return getThisX();
                }
            }
            assert false : "actual instruction (" + StringUtil.toHexString(this.instruction, 2) + ") differs from all expected instructions (" + StringUtil.toHexString(instruction, 2) + ')';
        }
        
        return getThisX();
    }

    public M checkInstruction(final byte[] instruction)
    {
        byte[] eInstruction = instruction;

        // Same steps for a byte array. Here the sorted copy allows a binary search instead of the
        // linear scan.
        if (eInstruction.length > 1) {
            eInstruction = Arrays.copyOf(eInstruction, eInstruction.length);
            Arrays.sort(eInstruction);
        }
        if (eInstruction[0] < MIN_INSTRUCTION) {
            throw new IllegalArgumentException("value " + eInstruction[0] + "/0x" + Integer.toHexString(eInstruction[0]).toUpperCase() + " too large for an instruction (has more than 6 significant bits)");
        }
        if (eInstruction[eInstruction.length - 1] > MAX_INSTRUCTION) {
            throw new IllegalArgumentException("value " + eInstruction[eInstruction.length - 1] + "/0x" + Integer.toHexString(eInstruction[eInstruction.length - 1]).toUpperCase() + " too large for an instruction (has more than 6 significant bits)");
        }
        if (eInstruction.length == 1) {
            assert(eInstruction[0] == this.instruction) : "actual instruction (" + StringUtil.toHexString(this.instruction, 2) + ") differs from expected instruction (" + StringUtil.toHexString(eInstruction[0], 2) + ')';
        }
        else {
            // binarySearch relies on the copy sorted above, which is why sorting happens whenever
            // there is more than one value.
            assert(Arrays.binarySearch(eInstruction, this.instruction) >= 0) : "actual instruction (" + StringUtil.toHexString(this.instruction, 2) + ") differs from all expected instructions (" + StringUtil.toHexString(instruction, 2) + ')';
        }
        
        return getThisX();
    }

    public M checkData(final byte... data)
    {
        // A null expectation matches only an empty payload. Otherwise Arrays.equals decides.
        final boolean equals = (data == null) && (this.data.length == 0) || Arrays.equals(this.data, data);

        if (!equals) {
            // Finds the first differing index for the message. When one array is a prefix of the
            // other, i stops at the shorter length: actual 01 02 03 against expected 01 02 reports
            // offset 2.
            final int length = Math.min(this.data.length, data.length);
            int i = 0;

            while (i < length) {
                if (this.data[i] != data[i]) {
                    break;
                }
                ++i;
            }
            assert equals : "actual data " + StringUtil.toHexString(this.data, 2) + " differs from expected data " + StringUtil.toHexString(data, 2) + ", first difference at offset " + i;
        }
        
        return getThisX();
    }

    public M checkData(final ByteSequence data)
    {
        return checkData((data != null) ? data.toByteArray() : null);
    }

    public M checkData(final String data)
    {
        return checkData(StringUtil.parseByteArray(data));
    }

    public M checkDataLength(final int length)
    {
        assert(this.data.length == length) : "actual data length (" + this.data.length + ") differs from expected data length (" + length + ')';
        
        return getThisX();
    }

    public M checkDataMinLength(final int length)
    {
        // Bounds guard used by getData and the typed data checks. Being an assert, it stops the
        // call only when assertions are enabled.
        assert(this.data.length >= length) : "actual data length (" + this.data.length + ") is smaller than expected data minimum length (" + length + ')';
        
        return getThisX();
    }

    public M checkDataMaxLength(final int length)
    {
        assert(this.data.length <= length) : "actual data length (" + this.data.length + ") is larger than expected data maximum length (" + length + ')';
        
        return getThisX();
    }
    
    public M checkExact(final int instruction, final byte... data)
    {
        // The instruction is checked first, so a wrong instruction is reported even if the data
        // also differs.
        return checkInstruction(instruction).checkData(data);
    }
    
    public M checkExact(final int instruction, final ByteSequence data)
    {
        return checkInstruction(instruction).checkData(data);
    }
    
    public M checkExact(final int instruction, final String data)
    {
        return checkInstruction(instruction).checkData(data);
    }
    
    public M checkDataByte(final int offset, final int... expected)
    {
        int[] eData = expected;
        // The byte is read before the expected values are validated, so a payload that is too
        // short is reported first.
        final byte data = checkDataMinLength(offset + 1).getDataByte(offset);
        
        if (eData.length > 1) {
            eData = Arrays.copyOf(eData, eData.length);
            Arrays.sort(eData);
        }
        // After sorting, the smallest and largest values bound the whole list, so two comparisons
        // keep every expected value within -128 to 255.
        if (eData[0] < Byte.MIN_VALUE) {
            throw new IllegalArgumentException("value " + eData[0] + "/0x" + Integer.toHexString(eData[0]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
        }
        if (eData[eData.length - 1] > BYTE_MAX_VALUE_UNSIGNED) {
            throw new IllegalArgumentException("value " + eData[eData.length - 1] + "/0x" + Integer.toHexString(eData[eData.length - 1]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
        }
        if (eData.length == 1) {
            // The comparison uses the byte cast, so expecting 0xFF or -1 both match a stored FF.
            assert((byte)eData[0] == data) : "actual data byte (" + StringUtil.toHexString(data, 2) + ") at offset " + offset + " differs from expected data byte (" + StringUtil.toHexString(eData[0], 2) + ')';
        }
        else {
            for (int i = eData.length; i > 0; ) {
                if ((byte)eData[--i] == data) {
                    return getThisX();
                }
            }
            assert false : ("actual data byte (" + StringUtil.toHexString(data, 2) + ") at offset " + offset + " differs from all expected data bytes (" + StringUtil.toHexString(expected, 2) + ')');
        }
        
        return getThisX();
    }

    public M checkDataShort(final int offset, final int... expected)
    {
        int[] eData = expected;
        // Needs offset + 2 bytes. The value is read signed, and the short casts below let 0xFFFF
        // and -1 both match FF FF.
        final short data = checkDataMinLength(offset + 2).getDataShort(offset);
        
        if (eData.length > 1) {
            eData = Arrays.copyOf(eData, eData.length);
            Arrays.sort(eData);
        }
        if (eData[0] < Short.MIN_VALUE) {
            throw new IllegalArgumentException("value " + eData[0] + "/0x" + Integer.toHexString(eData[0]).toUpperCase() + " too large for a short (has more than 16 significant bits)");
        }
        if (eData[eData.length - 1] > SHORT_MAX_VALUE_UNSIGNED) {
            throw new IllegalArgumentException("value " + eData[eData.length - 1] + "/0x" + Integer.toHexString(eData[eData.length - 1]).toUpperCase() + " too large for a short (has more than 16 significant bits)");
        }
        if (eData.length == 1) {
            assert((short)eData[0] == data) : "actual data short (" + StringUtil.toHexString(data, 4) + ") at offset " + offset + " differs from expected data short (" + StringUtil.toHexString(eData[0], 4) + ')';
        }
        else {
            for (int i = eData.length; i > 0; ) {
                if ((short)eData[--i] == data) {
                    return getThisX();
                }
            }
            assert false : ("actual data short (" + StringUtil.toHexString(data, 4) + ") at offset " + offset + " differs from all expected data shorts (" + StringUtil.toHexString(expected, 4) + ')');
        }
        
        return getThisX();
    }

    public M checkDataInt(final int offset, final int... expected)
    {
        int[] eData = expected;
        final int data = checkDataMinLength(offset + 4).getDataInt(offset);
        
        if (eData.length > 1) {
            eData = Arrays.copyOf(eData, eData.length);
            Arrays.sort(eData);
        }
        // No range checks here, because every int fits. The sorted copy serves Arrays.binarySearch
        // when more than one value is expected.
        if (eData.length == 1) {
            assert(eData[0] == data) : "actual data int (" + StringUtil.toHexString(data, 8) + ") at offset " + offset + " differs from expected data int (" + StringUtil.toHexString(eData[0], 8) + ')';
        }
        else {
            assert(Arrays.binarySearch(eData, data) >= 0) : "actual data int (" + StringUtil.toHexString(data, 8) + ") at offset " + offset + " differs from all expected data ints (" + StringUtil.toHexString(expected, 8) + ')';
        }
        
        return getThisX();
    }

    public M checkDataLong(final int offset, final long... values)
    {
        long[] expected = values;
        // expectedLong holds the eight bytes read from the data at offset, which are then compared
        // with the given values.
        final long expectedLong = checkDataMinLength(offset + 8).getDataLong(offset);
        
        if (expected.length > 1) {
            expected = Arrays.copyOf(expected, expected.length);
            Arrays.sort(expected);
        }
        if (expected.length == 1) {
            assert(expected[0] == expectedLong) : "actual data long (" + StringUtil.toHexString(expectedLong, 16) + ") at offset " + offset + " differs from expected data long (" + StringUtil.toHexString(expected[0], 16) + ')';
        }
        else {
            assert(Arrays.binarySearch(expected, expectedLong) >= 0) : "actual data long (" + StringUtil.toHexString(expectedLong, 16) + ") at offset " + offset + " differs from all expected data longs (" + StringUtil.toHexString(values, 16) + ')';
        }
        
        return getThisX();
    }

    public M checkDataByteWithMask(final int offset, final int mask, final int... expected)
    {
        int[] eData = expected;
        // The mask is applied to the sign-extended byte and the result is cast back. Byte A5 with
        // mask F0 gives A0, which matches an expected 0xA0 or -96.
        final byte data = (byte)(checkDataMinLength(offset + 1).getDataByte(offset) & mask);
        
        if (eData.length > 1) {
            eData = Arrays.copyOf(eData, eData.length);
            Arrays.sort(eData);
        }
        // The mask is range-checked only after the data was read and masked, so a payload that is
        // too short is reported before a bad mask.
        if ((mask < Byte.MIN_VALUE) || (mask > BYTE_MAX_VALUE_UNSIGNED)) {
            throw new IllegalArgumentException("mask value " + mask + "/0x" + Integer.toHexString(mask).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
        }
        if (eData[0] < Byte.MIN_VALUE) {
            throw new IllegalArgumentException("value " + eData[0] + "/0x" + Integer.toHexString(eData[0]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
        }
        if (eData[eData.length - 1] > BYTE_MAX_VALUE_UNSIGNED) {
            throw new IllegalArgumentException("value " + eData[eData.length - 1] + "/0x" + Integer.toHexString(eData[eData.length - 1]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
        }
        if (eData.length == 1) {
            assert((byte)eData[0] == data) : "actual masked data byte (" + StringUtil.toHexString(data, 2) + ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(eData[0], 2) + ')';
        }
        else {
            for (int i = eData.length; i > 0; ) {
                if ((byte)eData[--i] == data) {
                    return getThisX();
                }
            }
            assert false : ("actual masked data byte (" + StringUtil.toHexString(data, 2) + ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(expected, 2) + ')');
        }
        
        return getThisX();
    }

    public M checkDataShortWithMask(final int offset, final int mask, final int... expected)
    {
        int[] eData = expected;
        // Example: bytes 12 34 with mask 0xFF00 give 0x1200, which then has to appear among the
        // expected values.
        final short data = (short)(checkDataMinLength(offset + 2).getDataShort(offset) & mask);
        
        if (eData.length > 1) {
            eData = Arrays.copyOf(eData, eData.length);
            Arrays.sort(eData);
        }
        if ((mask < Short.MIN_VALUE) || (mask > SHORT_MAX_VALUE_UNSIGNED)) {
            throw new IllegalArgumentException("mask value " + mask + "/0x" + Integer.toHexString(mask).toUpperCase() + " too large for a short (has more than 16 significant bits)");
        }
        if (eData[0] < Short.MIN_VALUE) {
            throw new IllegalArgumentException("value " + eData[0] + "/0x" + Integer.toHexString(eData[0]).toUpperCase() + " too large for a short (has more than 16 significant bits)");
        }
        if (eData[eData.length - 1] > SHORT_MAX_VALUE_UNSIGNED) {
            throw new IllegalArgumentException("value " + eData[eData.length - 1] + "/0x" + Integer.toHexString(eData[eData.length - 1]).toUpperCase() + " too large for a short (has more than 16 significant bits)");
        }
        if (eData.length == 1) {
            assert((short)eData[0] == data) : "actual masked data short (" + StringUtil.toHexString(data, 4) + ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(eData[0], 4) + ')';
        }
        else {
            for (int i = eData.length; i > 0; ) {
                if ((short)eData[--i] == data) {
                    return getThisX();
                }
            }
            assert false : ("actual masked data short (" + StringUtil.toHexString(data, 4) + ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(expected, 4) + ')');
        }
        
        return getThisX();
    }

    public M checkDataIntWithMask(final int offset, final int mask, final int... expected)
    {
        int[] eData = expected;
        // Any int mask and expected value are allowed. For example, 0x12345678 with mask
        // 0xFFFF0000 compares as 0x12340000.
        final int data = checkDataMinLength(offset + 4).getDataInt(offset) & mask;
        
        if (eData.length > 1) {
            eData = Arrays.copyOf(eData, eData.length);
            Arrays.sort(eData);
        }
        if (eData.length == 1) {
            assert(eData[0] == data) : "actual masked data int (" + StringUtil.toHexString(data, 8) + ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(eData[0], 8) + ')';
        }
        else {
            assert(Arrays.binarySearch(eData, data) >= 0) : "actual masked data int (" + StringUtil.toHexString(data, 8) + ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(expected, 8) + ')';
        }
        
        return getThisX();
    }

    public M checkDataLongWithMask(final int offset, final long mask, final long... expected)
    {
        long[] eData = expected;
        // Same as the int variant with eight bytes: 0x1122334455667788L with mask 0xFFL compares
        // as 0x88.
        final long data = checkDataMinLength(offset + 8).getDataLong(offset) & mask;
        
        if (eData.length > 1) {
            eData = Arrays.copyOf(eData, eData.length);
            Arrays.sort(eData);
        }
        if (eData.length == 1) {
            assert(eData[0] == data) : "actual masked data long (" + StringUtil.toHexString(data, 16) + ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(eData[0], 16) + ')';
        }
        else {
            assert(Arrays.binarySearch(eData, data) >= 0) : "actual masked data long (" + StringUtil.toHexString(data, 16) + ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(expected, 16) + ')';
        }
        
        return getThisX();
    }

    public M checkData(final int offset, byte... data)
    {
        // Null expected data is treated as empty, which compares a zero-length range.
        if (data == null) {
            data = EMPTY_ARRAY;
        }

        // getData asserts that the range lies inside the payload before slicing it out.
        final byte[] dataRange = getData(offset, data.length);
        final boolean equals = Arrays.equals(dataRange, data);
        
        if (!equals) {
            // The reported index is relative to offset, not to the start of the data.
            final int length = Math.min(dataRange.length, data.length);
            int i = 0;

            while (i < length) {
                if (dataRange[i] != data[i]) {
                    break;
                }
                ++i;
            }
            assert(equals) : "actual data range " + StringUtil.toHexString(dataRange, 2) + " differs from expected data range " + StringUtil.toHexString(data, 2) + ", first difference at offset " + i; 
        }
        
        return getThisX();
    }

    public M checkData(final int offset, final ByteSequence dataRange)
    {
        return checkData(offset, (dataRange != null) ? dataRange.toByteArray() : null);
    }

    public M checkData(final int offset, final String dataRange)
    {
        return checkData(offset, StringUtil.parseByteArray(dataRange));
    }

    public M checkTLVs(final int offset)
    {
        // An offset equal to the data length passes this guard and leaves an empty range for
        // TLV.decode.
        checkDataMinLength(offset);
        
        try {
            // Only the decode attempt matters here; the result is discarded.
            getTLVs(offset);
        }
        catch (RuntimeException e) {
            try {
                // assert false creates an AssertionError with a String detail, so it has no cause
                // yet and initCause can attach the decode exception. With assertions disabled, the
                // assert does nothing and the decode failure is dropped.
                assert false : "actual data range " + StringUtil.toHexString(getData(offset, this.data.length - offset), 2) + " at offset " + offset + " does not represent a valid (sequence of) TLV(s)";
            }
            catch (AssertionError e2) {
                e2.initCause(e);
                
                throw e2;
            }
        }
        
        return getThisX();
    }

    public M checkTLVs(final int offset, final TLV.Type... types)
    {
        checkDataMinLength(offset);
        
        try {
            getTLVs(offset, types);
        }
        catch (RuntimeException e) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getData(offset, this.data.length - offset), 2) + " at offset " + offset + " does not represent a valid (sequence of) " + TLV.Type.toString(types);
            }
            catch (AssertionError e2) {
                e2.initCause(e);
                
                throw e2;
            }
        }
        
        return getThisX();
    }

    public M checkTLVs(final int offset, final int length)
    {
        // With an explicit length, the guard covers offset + length instead of just offset.
        checkDataMinLength(offset + length);
        
        try {
            getTLVs(offset, length);
        }
        catch (RuntimeException e) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getData(offset, length), 2) + " at offset " + offset + " does not represent a valid (sequence of) TLV(s)";
            }
            catch (AssertionError e2) {
                e2.initCause(e);
                
                throw e2;
            }
        }
        
        return getThisX();
    }

    public M checkTLVs(final int offset, final int length, final TLV.Type... types)
    {
        checkDataMinLength(offset + length);
        
        try {
            getTLVs(offset, length, types);
        }
        catch (RuntimeException e) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getData(offset, length), 2) + " at offset " + offset + " does not represent a valid (sequence of) " + TLV.Type.toString(types);
            }
            catch (AssertionError e2) {
                e2.initCause(e);
                
                throw e2;
            }
        }
        
        return getThisX();
    }

    public M checkTLV(final int offset)
    {
        // tlvs stays null only when decoding failed with assertions disabled. The asserts below
        // are then skipped too, so it is never dereferenced.
        TLV[] tlvs = null;
        
        checkDataMinLength(offset);
        
        try {
            tlvs = getTLVs(offset);
        }
        catch (RuntimeException e) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getData(offset, this.data.length - offset), 2) + " at offset " + offset + " does not represent a valid (sequence of) TLV(s)";
            }
            catch (AssertionError e2) {
                e2.initCause(e);
                
                throw e2;
            }
        }
        // Exactly one TLV must be present in the range; none fails, and so do two or more.
        assert(tlvs.length > 0) : "actual data range " + StringUtil.toHexString(getData(offset, this.data.length - offset), 2) + " at offset " + offset + "contains no TLV";
        assert(tlvs.length < 2) : "actual data range " + StringUtil.toHexString(getData(offset, this.data.length - offset), 2) + " at offset " + offset + "contains more than one TLV";

        return getThisX();
    }
    
    public M checkTLV(final int offset, final TLV.Type... types)
    {
        TLV[] tlvs = null;

        checkDataMinLength(offset);
        
        try {
            tlvs = getTLVs(offset, types);
        }
        catch (RuntimeException e) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getData(offset, this.data.length - offset), 2) + " at offset " + offset + " does not represent a valid (sequence of) " + TLV.Type.toString(types);
            }
            catch (AssertionError e2) {
                e2.initCause(e);
                
                throw e2;
            }
        }
        assert(tlvs.length > 0) : "actual data range " + StringUtil.toHexString(getData(offset, this.data.length - offset), 2) + " at offset " + offset + "contains no TLV";
        assert(tlvs.length < 2) : "actual data range " + StringUtil.toHexString(getData(offset, this.data.length - offset), 2) + " at offset " + offset + "contains more than one TLV";

        return getThisX();
    }
    
    public M checkTLV(final int offset, final int length)
    {
        TLV[] tlvs = null;

        checkDataMinLength(offset + length);
        
        try {
            tlvs = getTLVs(offset, length);
        }
        catch (RuntimeException e) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getData(offset, length), 2) + " at offset " + offset + " does not represent a valid (sequence of) TLV(s)";
            }
            catch (AssertionError e2) {
                e2.initCause(e);
                
                throw e2;
            }
        }
        assert(tlvs.length > 0) : "actual data range " + StringUtil.toHexString(getData(offset, length), 2) + " at offset " + offset + "contains no TLV";
        assert(tlvs.length < 2) : "actual data range " + StringUtil.toHexString(getData(offset, length), 2) + " at offset " + offset + "contains more than one TLV";

        return getThisX();
    }
    
    public M checkTLV(final int offset, final int length, final TLV.Type... types)
    {
        TLV[] tlvs = null;

        checkDataMinLength(offset + length);
        
        try {
            tlvs = getTLVs(offset, length, types);
        }
        catch (RuntimeException e) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getData(offset, length), 2) + " at offset " + offset + " does not represent a valid (sequence of) " + TLV.Type.toString(types);
            }
            catch (AssertionError e2) {
                e2.initCause(e);
                
                throw e2;
            }
        }
        assert(tlvs.length > 0) : "actual data range " + StringUtil.toHexString(getData(offset, length), 2) + " at offset " + offset + "contains no TLV";
        assert(tlvs.length < 2) : "actual data range " + StringUtil.toHexString(getData(offset, length), 2) + " at offset " + offset + "contains more than one TLV";

        return getThisX();
    }
    
    @Override
    public byte[] toByteArray()
    {
        // One header byte followed by the data.
        final byte[] array = new byte[1 + this.data.length];
        
        // Only the six instruction bits go into the header here. This method leaves the two type
        // bits that createMessage reads at zero.
        array[0] = (byte)(this.instruction & INSTRUCTION_MASK);
        System.arraycopy(this.data, 0, array, 1, this.data.length);
        
        return array;
    }
    
    @Override
    public int getLength()
    {
        // Matches toByteArray: one header byte plus the data.
        return 1 + this.data.length;
    }

    @Override
    @SuppressWarnings("unchecked")
    public M clone()
    throws CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so without the next line the original and the clone
        // would share one data array.
        final HCIMessage<?> clone = (HCIMessage<?>)(super.clone());

        clone.data = Arrays.copyOf(this.data, this.data.length); // deep copy
        
        return (M)clone;
    }

    @Override
    public String toLogString()
    {
        // The prefix is HCI- followed by CMD, EVT, RSP, or MSG for proprietary and any other kind.
        final StringBuilder logString = new StringBuilder("HCI-");
        final byte[] hciMessage = toByteArray();

        if (isCommand()) {
            logString.append("CMD");
        }
        else if (isEvent()) {
            logString.append("EVT");
        }
        else if (isResponse()) {
            logString.append("RSP");
        }
        else {
            logString.append("MSG");
        }
        logString.append(": ");
        if (this.name != null) {
            // The nine-space continuation indent matches the width of a prefix such as HCI-CMD: ,
            // so later lines line up under the first.
            logString.append(this.name).append("\n         ");
        }
        // Shows the header whole and split into type and instruction bits, for example 81 (80|01).
        logString.append(StringUtil.toHexString(hciMessage[0], 2)).append(" (").append(StringUtil.toHexString(hciMessage[0] & TYPE_MASK, 2)).append('|').append(StringUtil.toHexString(hciMessage[0] & INSTRUCTION_MASK, 2)).append(')');
        int j;
        // Data is printed in rows of 16 bytes. Each pass drops the j bytes just printed, and j is
        // declared outside the loop because the update expression needs it. 20 data bytes give one
        // row of 16 and one row of 4.
        for (byte[] dataLine = Arrays.copyOfRange(hciMessage, 1, hciMessage.length); dataLine.length > 0; dataLine = Arrays.copyOfRange(dataLine, j, dataLine.length)) {
            logString.append("\n         ");
            j = Math.min(16, dataLine.length);

            for (int i = 0; i < j; ++i) {
                logString.append(StringUtil.toHexString(dataLine[i], 2)).append(' ');
            }
            // Pads 17 - j groups of three spaces: a single separator for a full row, and for a
            // short row the missing hex columns plus that separator. The ASCII part therefore
            // always starts in the same column.
            for (int i = 16; i >= j; --i) {
                logString.append("   ");
            }
            for (int i = 0; i < j; ++i) {
                // Each byte is read as 0 to 255 and shown as itself when
                // StringUtil.isAsciiPrintable accepts it; otherwise it is shown as a dot.
                final char c = (char)(dataLine[i] & 0xFF);
                logString.append(StringUtil.isAsciiPrintable(c) ? c : '.');
            }
        }
        
        return logString.toString();
    }
    
    public static HCIMessage<?> createMessage(final byte[] message)
    {
        // Timing and name are passed down as null, and the constructor then supplies a default
        // timing.
        return createMessage(null, null, message);
    }

    public static HCIMessage<?> createMessage(final String name, final byte[] message)
    {
        return createMessage(null, name, message);
    }

    public static HCIMessage<?> createMessage(final Timing timing, final byte[] message)
    {
        return createMessage(timing, null, message);
    }

    public static HCIMessage<?> createMessage(final Timing timing, final String name, final byte[] array)
    {
        // The header byte is required. A one-byte array gives a message with empty data.
        if (array.length < 1) {
            throw new IllegalArgumentException("HCI message cannot be empty (header is required)");
        }
        
        // Example: header 0x81 gives messageType 0x80 and instruction 0x01. Then 0x80 >> 6 is 2,
        // so an HCIResponse is built.
        final int messageType = array[0] & TYPE_MASK;
        final int instruction = array[0] & INSTRUCTION_MASK;
        // Everything after the header becomes the data, and the constructor copies it again.
        final byte[] data = Arrays.copyOfRange(array, 1, array.length);
        final HCIMessage<?> hciMessage;
        
        // The shift leaves 0 to 3, so default catches only type 3 (header bits 11), which yields a
        // proprietary message.
        switch (messageType >> 6) { 
            case 0: {
                hciMessage = new HCICommand(timing, name, instruction, data);
                
                break;
            }
            case 1: {
                hciMessage = new HCIEvent(timing, name, instruction, data);
                
                break;
            }
            case 2: {
                hciMessage = new HCIResponse(timing, name, instruction, data);
                
                break;
            }
            default: {
                hciMessage = new HCIProprietary(timing, name, instruction, data);
                
                break;
            }
        }
        
        return hciMessage;
    }
    
    public static HCIMessage<?> createMessage(final ByteSequence message)
    {
        // The sequence must not be null, since toByteArray is called on it directly; the same
        // holds for the other ByteSequence factories.
        return createMessage(null, null, message.toByteArray());
    }

    public static HCIMessage<?> createMessage(final String name, final ByteSequence message)
    {
        return createMessage(null, name, message.toByteArray());
    }

    public static HCIMessage<?> createMessage(final Timing timing, final ByteSequence message)
    {
        return createMessage(timing, null, message.toByteArray());
    }

    public static HCIMessage<?> createMessage(final Timing timing, final String name, final ByteSequence message)
    {
        return createMessage(timing, name, message.toByteArray());
    }

    public static HCIMessage<?> createMessage(final String message)
    {
        // The text is parsed by StringUtil.parseByteArray before the header is split, so the first
        // parsed byte is the header.
        return createMessage(null, null, StringUtil.parseByteArray(message));
    }
    
    public static HCIMessage<?> createMessage(final String name, final String message)
    {
        return createMessage(null, name, StringUtil.parseByteArray(message));
    }
    
    public static HCIMessage<?> createMessage(final Timing timing, final String message)
    {
        return createMessage(timing, null, StringUtil.parseByteArray(message));
    }
    
    public static HCIMessage<?> createMessage(final Timing timing, final String name, final String message)
    {
        return createMessage(timing, name, StringUtil.parseByteArray(message));
    }
    
    /**
     * Short label of the message kind, used in the error messages of the setters and checks.
     */
    abstract String type();

}

package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR.SPUusage;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Wrapper for a PPS message.
 */
public class PPS extends Response<PPS,Timing> {

  /** The PPS0 byte indicating that the PPS1 byte is present. */
  private static final int PPS0_PPS1 = 0x10;

  /** The PPS0 byte indicating that the PPS2 byte is present. */
  private static final int PPS0_PPS2 = 0x20;

  /** The PPS0 byte indicating that the PPS3 byte is present. */
  private static final int PPS0_PPS3 = 0x40;

  /** The dummy processing time of this Response implementation. */
  private static final Timing TIMING;
  static {
    // Started and stopped at once, giving a finished timing for instances that were not received
    // from a card.
    TIMING = new Timing();
    TIMING.start();
    TIMING.stop();
  }

  /**
   * Dividers with precalculated possible PPS1 byte values.
   * When several possible PPS1 values exist for a divider, these values are ordered ascending
   * by the card's max frequency.
   */
  private static final Map<Integer,byte[]> DIVIDER2PPS1;
  static {
    // Collects every PPS1 value whose F and D are both non-reserved and whose F is a multiple of
    // D, keyed by the integer divider F/D. For example, if the tables hold F 512 with D 8 and F
    // 1024 with D 16, both land under key 64.
    final Map<Integer,Bytes> MAP = new HashMap<Integer,Bytes>();
    for (int i = 0; i < ATR.CLOCK_RATE_CONVERSION.length; i++) {
      final int f = ATR.CLOCK_RATE_CONVERSION[i];
      if (f > 0) { // not a reserved value
        for (int j = 0; j < ATR.BAUD_RATE_ADJUSTMENT.length; j++) {
          final int d = ATR.BAUD_RATE_ADJUSTMENT[j];
          if (d > 0) {
            if ((f % d) == 0) { // divider must be a valid integer value
              final int div = f / d;
              Bytes bytes = MAP.get(div);
              if (bytes == null)
                MAP.put(div, bytes = new Bytes());
              // PPS1 layout: the F table index is in the high nibble and the D table index in the
              // low nibble.
              bytes.append(new byte[] {(byte)(i << 4 | j)});
            }
          }
        }
      }
    }
    // Orders candidates by the max frequency that belongs to their F index, and then by unsigned
    // byte value. Every (F, D) index pair is distinct, so no duplicates are merged. The set is
    // reused and cleared for each divider.
    final TreeSet<Byte> SORTED_p1 = new TreeSet<Byte>(new Comparator<Byte>() {
      public int compare(Byte b1, Byte b2) {
        final int p1 = b1.intValue() & 0xFF;
        final int p2 = b2.intValue() & 0xFF;
        final int f1 = ATR.MAX_FREQUENCY[p1 >> 4];
        final int f2 = ATR.MAX_FREQUENCY[p2 >> 4];
        return f1 == f2 ? (p1 < p2 ? -1 : 1) : (f1 < f2 ? -1 : 1);
      }
    });
    final Map<Integer,byte[]> map = new HashMap<Integer,byte[]>();
    for (Map.Entry<Integer,Bytes> entryDiv : MAP.entrySet()) {
      final Bytes p1 = entryDiv.getValue();
      if (p1.getLength() > 1) { // sort values by max frequency
        SORTED_p1.clear();
        int i = 0;
        for (byte b : p1.toByteArray())
          SORTED_p1.add(Byte.valueOf(b));
        // The sorted values are written back in place, so candidate 0 always has the lowest max
        // frequency.
        for (byte b : SORTED_p1)
          p1.set(i++, b);
      }
      map.put(entryDiv.getKey(), p1.toByteArray());
    }
    // Read-only, because one table is shared by all instances.
    DIVIDER2PPS1 = Collections.unmodifiableMap(map);
  }

  /** The protocol indicated by this PPS message. */
  private ISO7816Protocol protocol;

  /** The clock rate conversion integer (F) or -1 if PPS1 is not present. */
  private int clockRateConversion;

  /** The baud rate adjustment integer (D) or -1 if PPS1 is not present. */
  private int baudRateAdjustment;

  /** The bit mask indicating the SPU usage (C6). */
  private Set<SPUusage> spuUsage;

  /** The SPU usage byte as received if an undocumented bit mask is active or -1. */
  private int spuUsageUnknown;

  /** The optional PPS3 byte or -1 if unused. */
  private int reserved;

  /** A copy of the original byte array in case the PPS was rated as erroneous; null otherwise. */
  private byte[] invalidPPS;

  /**
   * Creates a PPS object by parsing the specified byte array.
   * @param  response   the byte array from which to parse a PPS response message
   * @throws NullPointerException if response is null
   */
  public PPS(byte[] response) {
    this(TIMING, response);
  }

  /**
   * Creates a PPS object by parsing the specified byte array.
   * @param  timing     the response timing indicator which is mandatory for all responses
   * @param  response   the byte array from which to parse a PPS response message
   * @throws NullPointerException if response is null
   */
  public PPS(Timing timing, final byte[] response) {
    super(timing);
    // PPSS must be 0xFF and at least PPSS, PPS0 and PCK must be present. index starts just after
    // PPS0.
    boolean ok = response.length > 2 && response[0] == (byte)0xFF;
    int pps0 = 0, index = 2;
    ISO7816Protocol protocol = null;
    int clockRateConversion= -1, baudRateAdjustment = -1;
    EnumSet<SPUusage> uusage = EnumSet.noneOf(SPUusage.class);
    int uusageUnknown = -1;
    int reserved = -1;
    if (ok) {
      pps0 = response[1];
      protocol = ATR.PROTOCOL[pps0 & 0x0F].protocol();
      // PPS0 is a signed byte, so a negative value means bit 0x80 is set, and such a message is
      // rejected. The low nibble must map to a known protocol.
      ok = pps0 >= 0 && protocol != null;
    }
    if (ok) {
      if ((pps0 & PPS0_PPS1) != 0) {
        final int pps1 = response[index++] & 0xFF;
        clockRateConversion = ATR.CLOCK_RATE_CONVERSION[pps1 >> 4];
        baudRateAdjustment = ATR.BAUD_RATE_ADJUSTMENT[pps1 & 0x0F];
        // Every optional byte read here and below also checks that at least one more byte follows,
        // so the PCK at index is always in range. Reserved F or D table entries (not positive)
        // reject the message.
        ok = response.length > index && clockRateConversion > 0 && baudRateAdjustment > 0;
      }
    }
    if (ok && (pps0 & PPS0_PPS2) != 0) {
      final int pps2 = response[index++] & 0xFF;
      int flags = pps2;
      // With bit 0x80 clear, only 0x00 is understood (as SPU_NOT_USED). Any other value leaves the
      // set empty and is kept raw below.
      if ((pps2 & 0x80) == 0) {
        if (pps2 == 0)
          uusage.add(SPUusage.SPU_NOT_USED);
      } else {
        // With bit 0x80 set, each recognised bit is removed from flags. Whatever is left over
        // marks the byte as partly unknown.
        flags &= ~0x80;
        if ((pps2 & 0x10) == 0x10) {
          uusage.add(SPUusage.LOW_IMPEDANCE_AVAILABLE);
          flags &= ~0x10;
        }
        if ((pps2 & 0x40) == 0x40) {
          uusage.add(SPUusage.INTER_CHIP_USB_SUPPORTED);
          flags &= ~0x40;
        }
        if ((pps2 & 0x20) == 0x20) {
          uusage.add(SPUusage.UICC_CLF_SUPPORTED);
          flags &= ~0x20;
        }
        if ((pps2 & 0x08) == 0x08) {
          uusage.add(SPUusage.SECURE_CHANNEL_SUPPORTED);
          flags &= ~0x08;
        }
        // 0x04 is recognised only together with 0x08. A lone 0x04 stays in flags and makes the
        // byte unknown.
        if ((pps2 & 0x0C) == 0x0C) {
          uusage.add(SPUusage.SECURED_APDU_REQUIRED);
          flags &= ~0x0C;
        }
      }
      // The raw byte is kept whenever any bit was not understood, so toByteArray sends it back
      // unchanged. The decoded set is still kept alongside it.
      uusageUnknown = flags != 0 ? pps2 : -1;
      ok = response.length > index;
    }
    final Set<SPUusage> uusage2 = Collections.unmodifiableSet(uusage);
    if (ok && (pps0 & PPS0_PPS3) != 0) {
      reserved = response[index] & 0xFF;
      index++;
      ok = response.length > index;
    }
    // The checksum covers every byte from PPSS through PCK, so their XOR must be zero, and nothing
    // may follow PCK. For example, FF 10 94 needs PCK 7B, because FF ^ 10 ^ 94 = 7B.
    if (ok) { // checksum test
      byte pck = 0;
      for (int i = 0, len = index + 1; i < len; i++)
        pck ^= response[i];
      ok = response.length == (index + 1) && pck == 0;
    }
    // All fields are taken over only if every check passed. Otherwise the message is kept only as
    // a raw copy, and every getter and setter throws IllegalStateException.
    if (ok) {
      this.protocol = protocol;
      this.clockRateConversion = clockRateConversion;
      this.baudRateAdjustment = baudRateAdjustment;
      this.spuUsage = uusage2;
      this.spuUsageUnknown = uusageUnknown;
      this.reserved = reserved;
      this.invalidPPS = null;
    } else {
      this.protocol = null;
      this.clockRateConversion = -1;
      this.baudRateAdjustment = -1;
      this.spuUsage = null;
      this.spuUsageUnknown = -1;
      this.reserved = -1;
      // A copy is taken, so later changes to the caller's array do not alter what toByteArray
      // returns.
      this.invalidPPS = Arrays.copyOf(response, response.length);
    }
  }

  /**
   * Creates a PPS object by parsing the specified byte sequence.
   * @param  response   the byte sequence from which to parse a PPS response message
   * @throws NullPointerException if response is null
   */
  public PPS(final ByteSequence response) {
    this(TIMING, response.toByteArray());
  }

  /**
   * Creates a PPS object by parsing the specified byte sequence.
   * @param  timing     the response timing indicator which is mandatory for all responses
   * @param  response   the byte sequence from which to parse a PPS response message
   * @throws NullPointerException if response is null
   */
  public PPS(Timing timing, final ByteSequence response) {
    this(timing, response.toByteArray());
  }

  /**
   * Creates a PPS object by parsing the specified hex string.
   * @param  response   the byte sequence from which to parse a PPS response message as hex string
   */
  public PPS(final String response) {
    this(TIMING, StringUtil.parseByteArray(response));
  }

  /**
   * Creates a PPS object by parsing the specified hex string.
   * @param  timing     the response timing indicator which is mandatory for all responses
   * @param  response   the byte sequence from which to parse a PPS response message as hex string
   */
  public PPS(final Timing timing, final String response) {
    this(timing, StringUtil.parseByteArray(response));
  }

  /**
   * Create a new PPS0 message without PPS1 and PPS2 bytes.
   * @param protocol  the required protocol
   * @throws NullPointerException if protocol is null
   */
  public PPS(final ISO7816Protocol protocol) {
    this(protocol, -1, -1, (SPUusage[])null);
  }

  /**
   * Create a new PPS0/PPS1 message, or a PPS0 message if both values are < 0.
   * @param protocol            the required protocol
   * @param clockRateConversion the clock rate conversion integer (F) or < 0 if PPS1 is not present
   * @param baudRateAdjustment  the baud rate adjustment integer (D) or < 0 if PPS1 is not present
   * @throws NullPointerException     if protocol is null
   * @throws IllegalArgumentException if clockRateConversion is not a valid clock rate conversion
   *                                  integer, baudRateAdjustment is not a valid baud rate
   *                                  adjustment integer, or the resulting divider is not an
   *                                  Integer value
   */
  public PPS(final ISO7816Protocol protocol, final int clockRateConversion, final int baudRateAdjustment) {
    this(protocol, clockRateConversion, baudRateAdjustment, (SPUusage[])null);
  }

  /**
   * Create a new PPS0 message with SPU usage (C6, PPS2) byte and without PPS1 byte.
   * @param protocol  the required protocol
   * @param uusage    the bit mask indicating the usage of the serial protocol unit (SPU)
   *                  or null if the PPS will not contain a PPS2 byte
   * @throws NullPointerException     if protocol is null
   * @throws IllegalArgumentException if an SPU usage does not represent a specific bit mask or
   *                                  standard and proprietary values are mixed
   */
  public PPS(final ISO7816Protocol protocol, final SPUusage... uusage) {
    this(protocol, -1, -1, uusage);
  }

  /**
   * Create a new PPS0/PPS1 message with SPU usage (C6, PPS2) byte.
   * @param protocol            the required protocol
   * @param clockRateConversion the clock rate conversion integer (F) or < 0 if PPS1 is not present
   * @param baudRateAdjustment  the baud rate adjustment integer (D) or < 0 if PPS1 is not present
   * @param uusage              the bit mask indicating the usage of the serial protocol unit (SPU)
   *                            or null if the PPS will not contain a PPS2 byte
   * @throws NullPointerException     if protocol is null
   * @throws IllegalArgumentException if clockRateConversion is not a valid clock rate conversion
   *                                  integer, baudRateAdjustment is not a valid baud rate
   *                                  adjustment integer, the resulting divider is not an
   *                                  Integer value, or the SPU usage is invalid
   */
  public PPS(final ISO7816Protocol protocol, final int clockRateConversion, final int baudRateAdjustment, final SPUusage... uusage) {
    // Every setter throws while invalidPPS is set, so it is cleared before they run. reserved is
    // -1, so a locally built PPS never carries PPS3.
    super(TIMING);
    spuUsageUnknown = -1;
    reserved = -1;
    invalidPPS = null;
    setProtocol(protocol);
    setDivider(clockRateConversion, baudRateAdjustment);
    setSPUusage(uusage);
  }

  /**
   * Create a new PPS0/PPS1 message, or a PPS0 message if a value < 0 is specified.
   * The value of PPS1 is calculated from divider using the lowest possible card frequency;
   * use the constructor {@link #PPS(ISO7816Protocol,int,ATR)}
   * to align it to the card's maximum frequency.
   * @param protocol  the required protocol
   * @param divider   the required divider (F/D) or < 0 if PPS1 is not present
   * @throws NullPointerException     if protocol is null
   * @throws IllegalArgumentException if divider could not be generated from a valid clock rate
   *                                  conversion integer (F) and baud rate adjustment integer (D)
   */
  public PPS(final ISO7816Protocol protocol, final int divider) {
    this(protocol, divider, (ATR)null, (SPUusage[])null);
  }

  /**
   * Create a new PPS0/PPS1 message with SPU usage (C6, PPS2) byte.
   * The value of PPS1 is calculated from divider using the lowest possible card frequency;
   * use the constructor {@link #PPS(ISO7816Protocol,int,ATR,SPUusage...)}
   * to align it to the card's maximum frequency.
   * @param protocol  the required protocol
   * @param divider   the required divider (F/D) or < 0 if PPS1 is not present
   * @param uusage    the bit mask indicating the usage of the serial protocol unit (SPU)
   *                  or null if the PPS will not contain a PPS2 byte
   * @throws NullPointerException     if protocol is null
   * @throws IllegalArgumentException if divider could not be generated from a valid clock rate
   *                                  conversion integer (F) and baud rate adjustment integer (D),
   *                                  or the SPU usage is invalid
   */
  public PPS(final ISO7816Protocol protocol, final int divider, final SPUusage... uusage) {
    this(protocol, divider, (ATR)null, uusage);
  }

  /**
   * Create a new PPS0/PPS1 message, or a PPS0 message if a value < 0 is specified.
   * The value of PPS1 is aligned to the specified card's ATR capabilities.
   * @param protocol  the required protocol
   * @param divider   the required divider (ideally F/D) or < 0 if PPS1 is not present
   * @param atr       the card's ATR or null to use PPS1 for the minimum card frequency
   * @throws NullPointerException     if protocol is null
   * @throws IllegalArgumentException if divider could not be generated from a valid clock rate
   *                                  conversion integer (F) and baud rate adjustment integer (D)
   */
  public PPS(final ISO7816Protocol protocol, final int divider, final ATR atr) {
    this(protocol, divider, atr, (SPUusage[])null);
  }

  /**
   * Create a new PPS0/PPS1 message with SPU usage (C6, PPS2) byte.
   * The value of PPS1 is aligned to the specified card's ATR capabilities.
   * @param protocol  the required protocol
   * @param divider   the required divider (ideally F/D) or < 0 if PPS1 is not present
   * @param atr       the card's ATR or null to use PPS1 for the minimum card frequency
   * @param uusage    the bit mask indicating the usage of the serial protocol unit (SPU)
   *                  or null if the PPS will not contain a PPS2 byte
   * @throws NullPointerException     if protocol is null
   * @throws IllegalArgumentException if divider could not be generated from a valid clock rate
   *                                  conversion integer (F) and baud rate adjustment integer (D),
   *                                  or the SPU usage is invalid
   */
  public PPS(final ISO7816Protocol protocol, final int divider, final ATR atr, final SPUusage... uusage) {
    // Same order as the F/D constructor. invalidPPS must be null before the setters are called.
    super(TIMING);
    spuUsageUnknown = -1;
    reserved = -1;
    invalidPPS = null;
    setProtocol(protocol);
    setDivider(divider, atr);
    setSPUusage(uusage);
  }

  /**
   * Returns the ISO 7816 supported transmission protocol.
   * @return the transmission protocol
   * @throws IllegalStateException if the configured PPS message is invalid
   */
  public ISO7816Protocol getProtocol() {
    if (invalidPPS != null)
      throw new IllegalStateException();
    return protocol;
  }

  /**
   * Sets the ISO 7816 supported transmission protocol to be used.
   * @param  protocol the required protocol
   * @return this object for method concatenation
   * @throws NullPointerException if protocol is null
   * @throws IllegalStateException if the configured PPS message is invalid
   * @see    #getProtocol()
   */
  public PPS setProtocol(final ISO7816Protocol protocol) {
    if (invalidPPS != null)
      throw new IllegalStateException();
    if (protocol == null)
      throw new NullPointerException();
    this.protocol = protocol;
    return this;
  }

  /**
   * Returns the required divider between initial baud rate and communication speed,
   * or -1 for the starting divider which must be taken from the ATR.
   * @return the required divider (F/D)
   *         or -1 if no divider was negotiated (= uses the divider from the ATR)
   * @throws IllegalStateException if the configured PPS message is invalid
   * @see    #setDivider(int)
   */
  public int getDivider() {
    if (invalidPPS != null)
      throw new IllegalStateException();
    // clockRateConversion > 0 means PPS1 is present and D is positive, so there is no division by
    // zero.
    return clockRateConversion > 0 ? clockRateConversion / baudRateAdjustment : -1;
  }

  /**
   * Sets the required divider between initial baud rate and communication speed,
   * or -1 or any value < 0 for the starting divider which must be taken from the ATR.
   * If divider cannot internally be represented by a clock rate conversion integer (F) and
   * baud rate adjustment integer (D), an exception is thrown.
   * @param  divider the required divider (F/D)
   * @return this object for method concatenation
   * @throws IllegalArgumentException if divider could not be generated from a valid clock rate
   *                                  conversion integer (F) and baud rate adjustment integer (D)
   * @throws IllegalStateException if the configured PPS message is invalid
   * @see    #setDivider(int,int)
   * @see    #setDivider(int,ATR)
   * @see    #getDivider()
   */
  public PPS setDivider(final int divider) {
    return setDivider(divider, (ATR)null);
  }

  /**
   * Returns the required clock rate conversion integer (F), or -1 if PPS1 is not present
   * and the divider must be taken from the ATR.
   * @return the required clock rate conversion integer (F)
   *         or -1 for the divider which must be taken from the ATR
   * @throws IllegalStateException if the configured PPS message is invalid
   * @see    #setDivider(int,int)
   * @see    #getDivider()
   * @see    #getBaudRateAdjustment()
   */
  public int getClockRateConversion() {
    if (invalidPPS != null)
      throw new IllegalStateException();
    return clockRateConversion;
  }

  /**
   * Returns the required baud rate adjustment integer (D), or -1 if PPS1 is not present
   * and the divider must be taken from the ATR.
   * @return the required baud rate adjustment integer (D)
   *         or -1 for the divider which must be taken from the ATR
   * @throws IllegalStateException if the configured PPS message is invalid
   * @see    #setDivider(int,int)
   * @see    #getDivider()
   * @see    #getClockRateConversion()
   */
  public int getBaudRateAdjustment() {
    if (invalidPPS != null)
      throw new IllegalStateException();
    return baudRateAdjustment;
  }

  /**
   * Sets the clock rate conversion integer (F) and baud rate adjustment integer (D).
   * Negative values for both parameters will result in the absence of the PPS1 byte in the PPS
   * (= keep the divider from the ATR).
   * @param  clockRateConversion the required clock rate conversion integer (F)
   * @param  baudRateAdjustment  the required baud rate adjustment integer (D)
   * @return this object for method concatenation
   * @throws IllegalArgumentException if clockRateConversion is not a valid clock rate conversion
   *                                  integer, baudRateAdjustment is not a valid baud rate
   *                                  adjustment integer, or the resulting divider is not an
   *                                  Integer value
   * @throws IllegalStateException if the configured PPS message is invalid
   * @see    #setDivider(int)
   * @see    #getDivider()
   * @see    #getClockRateConversion()
   * @see    #getBaudRateAdjustment()
   */
  public PPS setDivider(final int clockRateConversion, final int baudRateAdjustment) {
    if (invalidPPS != null)
      throw new IllegalStateException();
    // PPS1 is dropped only when both values are negative. If just one is negative, the pair goes
    // through the checks below like any other value.
    if (clockRateConversion < 0 && baudRateAdjustment < 0) {
      this.baudRateAdjustment = -1;
      this.clockRateConversion = -1;
    } else {
      // binarySearch relies on the _SORTED tables being in ascending order.
      if (Arrays.binarySearch(ATR.CLOCK_RATE_CONVERSION_SORTED, clockRateConversion) < 0)
        throw new IllegalArgumentException("invalid clock rate conversion integer (F): "+clockRateConversion);
      if (Arrays.binarySearch(ATR.BAUD_RATE_ADJUSTMENT_SORTED, baudRateAdjustment) < 0)
        throw new IllegalArgumentException("invalid baud rate adjustment integer (D): "+baudRateAdjustment);
      // F must be a multiple of D so that the divider stays an integer. The message shows the
      // fraction to three places.
      if ((clockRateConversion % baudRateAdjustment) != 0)
        throw new IllegalArgumentException("invalid divider (F/D): "+clockRateConversion+'/'+baudRateAdjustment
                                           +" (="+String.format("%1$1.3f", (double)clockRateConversion/baudRateAdjustment)+')');
      this.clockRateConversion = clockRateConversion;
      this.baudRateAdjustment = baudRateAdjustment;
    }
    return this;
  }

  /**
   * Sets the required divider between initial baud rate and communication speed for which an
   * appropriate PPS1 byte will be calculated, or a negative value for the divider which must be
   * taken from the ATR.
   * @param  divider the required divider (F/D)
   * @param  atr     the card's ATR or null for PPS1 using the lowest possible card frequency
   * @return this object for method concatenation
   * @throws IllegalArgumentException if divider could not be generated from a valid clock rate
   *                                  conversion integer (F) and baud rate adjustment integer (D)
   * @throws IllegalStateException if the configured PPS message is invalid
   * @see    #setDivider(int,int)
   * @see    #setDivider(int)
   */
  public PPS setDivider(final int divider, final ATR atr) {
    if (invalidPPS != null)
      throw new IllegalStateException();
    if (divider >= 0) {
      // A divider of 0 or any value that cannot be formed as F/D has no entry and is rejected.
      final byte[] p1 = DIVIDER2PPS1.get(Integer.valueOf(divider));
      if (p1 == null)
        throw new IllegalArgumentException("invalid divider (F/D): "+divider);
      int p1i = 0;
      // Candidates are ascending by max frequency. The loop keeps the last one that the card's max
      // frequency allows and stops at the first one that exceeds it. With no ATR, a single
      // candidate, or no candidate within the card's limit, candidate 0 is used.
      if (p1.length > 1 && atr != null) {
        final int maxFrequency = atr.getMaxFrequency();
        for (int i = 0; i < p1.length; i++) {
          if (ATR.MAX_FREQUENCY[(p1[i] & 0xFF) >> 4] <= maxFrequency)
            p1i = i;
          else
            break;
        }
      }
      final int pps1 = p1[p1i] & 0xFF;
      this.clockRateConversion = ATR.CLOCK_RATE_CONVERSION[pps1 >> 4];
      this.baudRateAdjustment = ATR.BAUD_RATE_ADJUSTMENT[pps1 & 0x0F];
    } else {
      this.baudRateAdjustment = -1;
      this.clockRateConversion = -1;
    }
    return this;
  }

  /**
   * Returns the bit mask indicating the usage of the serial protocol unit (SPU).
   * @return the bit mask indicating the SPU usage (C6)
   * @throws IllegalStateException if the configured PPS message is invalid
   * @see    #setSPUusage(SPUusage...)
   */
  public Set<SPUusage> getSPUusage() {
    if (invalidPPS != null)
      throw new IllegalStateException();
    return spuUsage;
  }

  /**
   * Sets the bit mask indicating the usage of the serial protocol unit (SPU).
   * @param  uusage the bit mask indicating the SPU usage or null for the PPS2 byte to be absent
   * @return this object for method concatenation
   * @throws IllegalArgumentException if an SPU usage does not represent a specific bit mask for
   *                                  the PPS2 byte, or standard and proprietary values are mixed
   * @throws IllegalStateException if the configured PPS message is invalid
   * @see    #getSPUusage()
   */
  public PPS setSPUusage(final SPUusage... uusage) {
    if (invalidPPS != null)
      throw new IllegalStateException();
    // Duplicates collapse in the EnumSet. A null or empty argument yields an empty set, which
    // leaves out the PPS2 byte.
    final EnumSet<SPUusage> set = uusage != null && uusage.length > 0 ? EnumSet.of(uusage[0], uusage)
                                                                      : EnumSet.noneOf(SPUusage.class);
    if (uusage != null && uusage.length > 0) {
      int numStd = 0, numProp = 0;
      // Each usage needs a concrete PPS2 bit mask (not negative), and standard and proprietary
      // usages cannot be combined in one byte.
      for (SPUusage u : set) {
        if (u.toBitMask() < 0)
          throw new IllegalArgumentException("value "+u.name()+" does not represent a specific bit mask for the PPS2 byte");
        if (u.isStandard())
          numStd++;
        else
          numProp++;
      }
      if (numStd > 0 && numProp > 0)
        throw new IllegalArgumentException("SPU (C6) usage "+LogUtil.toString(uusage)+" may not contain a mixture of standard and proprietary values");
    }
    this.spuUsage = Collections.unmodifiableSet(set);
    // The raw byte is cleared so that encoding follows the new set.
    this.spuUsageUnknown = -1;
    return this;
  }

  /**
   * Asserts that this PPS is valid.
   * Allows method concatenation.
   */
  @Override
  public PPS checkOK() {
    // Like all checks below, this works only when assertions are enabled. Without -ea an invalid
    // PPS passes.
    assert invalidPPS == null : StringUtil.toHexString(invalidPPS, 2)+" is not a valid PPS response";
    return this;
  }

  /**
   * Asserts that this PPS is valid and that it corresponds with the provided proposal.
   * The protocol is always compared; divider, SPU usage and PPS3 byte are compared if present
   * in this PPS.
   * Allows method concatenation.
   * @param proposed  the proposed PPS message
   * @throws AssertionError if this PPS is invalid or one of the following parameters does not
   *                        correspond with PPS proposed:<ul>
   *                        <li>protocol type
   *                        <li>clock rate conversion integer (F)
   *                        <li>baud rate adjustment integer (D)
   *                        <li>SPU usage bit mask
   *                        <li>PPS3 byte
   *                        </ul>
   */
  public PPS checkOK(final PPS proposed) {
    checkOK();
    assert protocol == proposed.protocol : "acknowledged protocol "+protocol+" differs from proposed protocol "+proposed.protocol;
    // Only fields present in this acknowledgement are compared. An acknowledgement without PPS1
    // accepts any proposed divider.
    if (clockRateConversion != -1) {
      assert clockRateConversion == proposed.clockRateConversion : "acknowledged clock rate conversion integer (F) "+clockRateConversion+" differs from proposed clock rate conversion integer "+proposed.clockRateConversion;
      assert baudRateAdjustment == proposed.baudRateAdjustment : "acknowledged baud rate adjustment integer (D) "+baudRateAdjustment+" differs from proposed baud rate adjustment integer "+proposed.baudRateAdjustment;
    }
    // When a raw byte was kept, the raw bytes are compared. Otherwise the decoded sets are
    // compared, and spuUsage is not null here because checkOK passed.
    if (spuUsageUnknown != -1) {
      assert spuUsageUnknown == proposed.spuUsageUnknown : "acknowledged SPU usage ("+StringUtil.toHexString(spuUsageUnknown, 2)+") differs from proposed SPU usage ("+StringUtil.toHexString(proposed.spuUsageUnknown, 2)+')';
    } else if (spuUsage.size() > 0) {
      assert spuUsage.equals(proposed.spuUsage) : "acknowledged SPU usage "+LogUtil.toString(spuUsage)+" differs from proposed SPU usage "+LogUtil.toString(proposed.spuUsage);
    }
    if (reserved != -1)
      assert reserved == proposed.reserved : "acknowledged PPS3 ("+StringUtil.toHexString(reserved, 2)+") differs from proposed PPS3 ("+StringUtil.toHexString(proposed.reserved, 2)+')';
    return this;
  }

  /**
   * Asserts that this PPS is valid and specifies one of the expected protocol.
   * Allows method concatenation.
   * @param expected  the required protocol (one of possible)
   * @throws NullPointerException if expected is null
   * @throws AssertionError if this PPS is invalid or its protocol type does not correspond with
   *                        expected (= not one of the expected protocols)
   */
  public PPS checkProtocol(final ISO7816Protocol... expected) {
    checkOK();
    boolean found = false;
    // Without -ea, a null argument fails in the loop with NullPointerException.
    assert expected != null && expected.length > 0 : "missing expected protocol(s)";
    for (final ISO7816Protocol p : expected)
      found |= protocol == p;
    assert found : "actual protocol "+protocol+" differs from expected "+(expected.length == 1 ? "protocol "+expected[0] : "protocols "+LogUtil.toString(expected));
    return this;
  }

  /**
   * Asserts that this PPS is valid and specifies one of the expected clock rate conversion integers.
   * Allows method concatenation.
   * @param expected  the required clock rate conversion integer F (one of possible)
   * @throws NullPointerException if expected is null
   * @throws AssertionError if this PPS is invalid or its clock rate conversion integer (F) does
   *                        not correspond with expected
   */
  public PPS checkClockRateConversion(final int... expected) {
    checkOK();
    assert expected != null && expected.length > 0 : "missing expected clock rate conversion integer(s) (F)";
    if (expected.length == 1) {
      assert clockRateConversion == expected[0] : "actual clock rate conversion integer (F) "+clockRateConversion+" differs from expected clock rate conversion integer "+expected[0];
    } else {
      boolean found = false;
      for (int f : expected)
        found |= clockRateConversion == f;
      assert found : "actual clock rate conversion integer (F) "+clockRateConversion+" differs from all expected clock rate conversion integers "+LogUtil.toString(expected);
    }
    return this;
  }

  /**
   * Asserts that this PPS is valid and specifies one of the expected baud rate adjustment integer.
   * Allows method concatenation.
   * @param expected  the required baud rate adjustment integer D (one of possible)
   * @throws NullPointerException if expected is null
   * @throws AssertionError if this PPS is invalid or its baud rate adjustment integer (D) does
   *                        not correspond with expected
   */
  public PPS checkBaudRateAdjustment(final int... expected) {
    checkOK();
    assert expected != null && expected.length > 0 : "missing expected baud rate adjustment integer(s) (D)";
    if (expected.length == 1) {
      assert baudRateAdjustment == expected[0] : "actual baud rate adjustment integer (D) "+baudRateAdjustment+" differs from expected baud rate adjustment integer "+expected[0];
    } else {
      boolean found = false;
      for (int d : expected)
        found |= baudRateAdjustment == d;
      assert found : "actual baud rate adjustment integer (D) "+baudRateAdjustment+" differs from all expected baud rate adjustment integers "+LogUtil.toString(expected);
    }
    return this;
  }

  /**
   * Asserts that this PPS is valid and specifies one of the expected dividers.
   * Allows method concatenation.
   * @param expected  the required divider between initial baud rate and communication speed
   *                  (= one of possible divider values F/D)
   * @throws NullPointerException if expected is null
   * @throws AssertionError if this PPS is invalid or its divider does not correspond with
   *                        expected (= not one of the expected divider values)
   */
  public PPS checkDivider(final int... expected) {
    checkOK();
    // Derived the same way as in getDivider. -1 means PPS1 is absent, so expecting -1 asserts that
    // it is absent.
    final int divider = clockRateConversion > 0 ? clockRateConversion / baudRateAdjustment : -1;
    assert expected != null && expected.length > 0 : "missing expected divider(s) (F/D)";
    if (expected.length == 1) {
      assert divider == expected[0] : "actual divider (F/D) "+divider+" differs from expected divider "+expected[0];
    } else {
      boolean found = false;
      for (int d : expected)
        found |= divider == d;
      assert found : "actual divider (F/D) "+divider+" differs from all expected dividers "+LogUtil.toString(expected);
    }
    return this;
  }

  /**
   * Asserts that this PPS is valid and specifies at least all of the listed SPU usages.
   * Allows method concatenation.
   * @param expected  the list of required SPU usages to be present
   * @throws NullPointerException if expected is null
   * @throws AssertionError if this PPS is invalid or does not contain all the expected SPU usages
   */
  public PPS checkSPUusage(final SPUusage... expected) {
    checkOK();
    assert expected != null && expected.length > 0 : "missing expected SPU usage(s)";
    for (SPUusage u : expected)
      assert spuUsage.contains(u) : "expected SPU usage "+u+" is not among actual SPU usage "+LogUtil.toString(spuUsage);
    return this;
  }

  /**
   * Asserts that this PPS is valid and specifies exactly the listed SPU usage and nothing else.
   * Allows method concatenation.
   * @param expected  the only permitted SPU usages
   * @throws NullPointerException if expected is null
   * @throws AssertionError if this PPS is invalid or any SPU usage other than the expected ones
   *                        is present
   */
  public PPS checkSPUusageExact(final SPUusage... expected) {
    checkOK();
    assert expected != null && expected.length > 0 : "missing expected SPU usage(s)";
    // The argument is copied before sorting so the caller's array is not reordered. Sorting puts
    // it in ordinal order, which is the order EnumSet iterates in. A duplicate expected value
    // makes the arrays differ.
    final SPUusage[] expec = Arrays.copyOf(expected, expected.length);
    final SPUusage[] actual = spuUsage.toArray(new SPUusage[spuUsage.size()]);
    Arrays.sort(expec);
    assert Arrays.equals(actual, expec) : "expected SPU usage "+LogUtil.toString(expec)+" differs from actual SPU usage "+LogUtil.toString(actual);
    // If a raw byte was kept, it must also equal the OR of the masks of the decoded usages.
    if (spuUsageUnknown != -1) {
      byte bitmask = 0;
      for (SPUusage u : spuUsage)
        bitmask |= u.toBitMask();
      assert spuUsageUnknown == bitmask : "expected SPU usage "+LogUtil.toString(expec)+" (="+StringUtil.toHexString(bitmask, 2)+") differs from actual SPU usage ("+StringUtil.toHexString(spuUsageUnknown, 2)+(actual.length > 0 ? ", including "+LogUtil.toString(actual) : "")+')';
    }
    return this;
  }

  /**
   * Asserts that the length of this PPS response message is the expected one.
   * Allows method concatenation.
   * @param expected  the expected PPS response message length
   * @throws AssertionError if the length of this PPS is not the expected one
   */
  public PPS checkLength(final int expected) {
    final int length = getLength();
    assert length == expected : "actual PPS length ("+length+") differs from expected PPS length ("+expected+')';
    return this;
  }

  /**
   * Asserts that the length of this PPS response message is at least the expected minimum one.
   * Allows method concatenation.
   * @param  minimum   the minimum expected PPS response message length
   * @throws AssertionError if the actual length of the PPS response is smaller than minimum
   */
  public PPS checkMinLength(final int minimum) {
    final int length = getLength();
    assert length >= minimum : "actual PPS length ("+length+") is smaller than expected PPS minimum length ("+minimum+')';
    return this;
  }

  /**
   * Asserts that the length of this PPS response message does not exceed the expected maximum one.
   * Allows method concatenation.
   * @param  maximum   the maximum expected PPS response message length
   * @throws AssertionError if the actual length of the PPS response is larger than maximum
   */
  public PPS checkMaxLength(final int maximum) {
    final int length = getLength();
    assert length <= maximum : "actual PPS length ("+length+") is larger than expected PPS maximum length ("+maximum+')';
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] toByteArray() {
    byte[] ppsArray;
    if (invalidPPS == null) {
      // PCK starts as PPSS (0xFF) and absorbs each optional byte as it is appended. PPS0 is folded
      // in last, because its presence bits are known only after the optional bytes are decided.
      byte pck = (byte)0xFF;
      final Bytes pps = new Bytes(new byte[] {(byte)0xFF});

      // PPS0 byte
      byte pps0 = (byte)protocol.getProtocolNumber();

      // PPS1 byte
      if (clockRateConversion != -1) {
        byte pps1 = 0;
        // Reverse lookup of the table indices. The first index holding the value is the one
        // encoded.
        for (int i = 0; i < ATR.CLOCK_RATE_CONVERSION.length; i++) {
          if (clockRateConversion == ATR.CLOCK_RATE_CONVERSION[i]) {
            pps1 = (byte)(i << 4);
            break;
          }
        }
        for (int i = 0; i < ATR.BAUD_RATE_ADJUSTMENT.length; i++) {
          if (baudRateAdjustment == ATR.BAUD_RATE_ADJUSTMENT[i]) {
            pps1 |= i;
            break;
          }
        }
        pps0 |= PPS0_PPS1;
        pps.append(new byte[] {pps1});
        pck ^= pps1;
      }
      // The raw received byte takes precedence over the decoded set, so bits that were not
      // understood are echoed back unchanged.
      if (spuUsageUnknown != -1) {
        pps0 |= PPS0_PPS2;
        pps.append(new byte[] {(byte)spuUsageUnknown});
        pck ^= (byte)spuUsageUnknown;
      } else if (spuUsage.size() > 0) {
        byte pps2 = 0;
        for (SPUusage u : spuUsage)
          pps2 |= u.toBitMask();
        pps0 |= PPS0_PPS2;
        pps.append(new byte[] {pps2});
        pck ^= pps2;
      }
      if (reserved != -1) {
        pps0 |= PPS0_PPS3;
        pps.append(new byte[] {(byte)reserved});
        pck ^= (byte)reserved;
      }
      // PPS0 goes between PPSS and the optional bytes. For example, protocol number 1 with no
      // optional bytes gives FF 01 FE.
      pps.insert(1, new byte[] {pps0});
      pps.append(new byte[] {(byte)(pck ^ pps0)});
      ppsArray = pps.toByteArray();
    } else {
      // A copy is returned, so callers cannot change the stored invalid message.
      ppsArray = Arrays.copyOf(invalidPPS, invalidPPS.length);
    }
    return ppsArray;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getLength() {
    // The 3 counts PPSS, PPS0 and PCK. The optional-byte conditions must stay the same as in
    // toByteArray.
    return invalidPPS == null ?
              3
            + (clockRateConversion != -1 ? 1 : 0)
            + (spuUsageUnknown != -1 || spuUsage.size() > 0 ? 1 : 0)
            + (reserved != -1 ? 1 : 0)
          : invalidPPS.length;
  }

  /**
   * Returns a string representation of this PPS.
   * If this PPS is valid, its protocol, divider and SPU usage are appended.
   * @return the string representation of this PPS
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(super.toString());
    if (invalidPPS == null) {
      // Details are added only for a valid PPS, because an invalid one has no decoded fields.
      sb.append(" (protocol ").append(protocol);
      if (clockRateConversion != -1) {
        sb.append(", divider ").append(clockRateConversion).append('/').append(baudRateAdjustment)
          .append('=').append(clockRateConversion / baudRateAdjustment);
      }
      if (spuUsage.size() > 0) {
        sb.append(", SPU usage: ");
        if (spuUsage.size() == 1)
          sb.append(spuUsage.iterator().next());
        else
          sb.append(spuUsage);
      }
      sb.append(')');
    }
    return sb.toString();
  }
}

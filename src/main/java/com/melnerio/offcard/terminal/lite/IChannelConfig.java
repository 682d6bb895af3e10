/*
 * Describes one channel: its id, name, creator, access mode, open timeout, quantity, preferred
 * transport protocols and string-keyed parameters, each with a getter and a setter.
 * modifiableClone yields an editable ChannelConfig and unmodifiable yields the form that
 * SlotChannel and SlotCardChannel return from getChannelConfig. isModifiable tells which kind an
 * instance is, and equalsConfig compares two configs.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.TransportProtocolId;

public abstract interface IChannelConfig
{
  public abstract boolean equalsConfig(IChannelConfig config);

  public abstract String getAccessMode();

  public abstract String getCreator();

  public abstract int getId();

  public abstract String getName();

  public abstract int getOpenTimeout();

  public abstract String getParameter(String key);

  public abstract TransportProtocolId[] getPreferredProtocols();

  public abstract int getQuantity();

  public abstract boolean hasParameter(String key);

  public abstract boolean isModifiable();

  public abstract ChannelConfig modifiableClone();

  public abstract void setAccessMode(String accessMode);

  public abstract void setCreator(String creator);

  public abstract void setId(int id);

  public abstract void setName(String name);

  public abstract void setOpenTimeout(int openTimeout);

  public abstract void setParameter(String key, String value);

  public abstract void setPreferredProtocol(TransportProtocolId protocol);

  public abstract void setPreferredProtocols(TransportProtocolId[] protocols);

  public abstract void setQuantity(int quantity);

  public abstract IChannelConfig unmodifiable();

  public abstract class Quantity
  {
    /**
     * -1 marks a quantity that is not known.
     */
    public static final int Unknown = -1;
  }

  public abstract class Parameter
  {
    /**
     * Key for getParameter, hasParameter and setParameter.
     */
    public static final String Type = "Type";
  }

  /**
   * Direct is 0 and Icc1 to Icc14 are 1 to 14; the constants are declared in name order, not in
   * numeric order.
   */
  public abstract class Id
  {
    public static final int Direct = 0;
    public static final int Icc1 = 1;
    public static final int Icc10 = 10;
    public static final int Icc11 = 11;
    public static final int Icc12 = 12;
    public static final int Icc13 = 13;
    public static final int Icc14 = 14;
    public static final int Icc2 = 2;
    public static final int Icc3 = 3;
    public static final int Icc4 = 4;
    public static final int Icc5 = 5;
    public static final int Icc6 = 6;
    public static final int Icc7 = 7;
    public static final int Icc8 = 8;
    public static final int Icc9 = 9;
  }

  /**
   * String values for getAccessMode and setAccessMode.
   */
  public abstract class AccessMode
  {
    public static final String Exclusive = "Exclusive";
    public static final String Shared = "Shared";
  }
}

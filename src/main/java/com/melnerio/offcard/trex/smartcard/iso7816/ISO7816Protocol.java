package com.melnerio.offcard.trex.smartcard.iso7816;

/**
 * A protocol for communicating with smart cards conforming to ISO/IEC&nbsp;7816.
 */
public enum ISO7816Protocol
{
	/**
	 * Asynchronous protocol for half-duplex character transmission.
	 */
	T0
			{
				// getProtocolNumber gives the numeric T value and toString the "T=n" text. For
				// example, T14 gives 14 and "T=14", while name() stays "T14".
				@Override
				public int getProtocolNumber()
				{
					return 0;
				}

				@Override
				public String toString()
				{
					return "T=0";
				}
			},

	/**
	 * Block transmission protocol from ISO/IEC&nbsp;7816-3 for asynchronous half-duplex block
	 * transmission between the interface device and an IC card.
	 */
	T1
			{
				@Override
				public int getProtocolNumber()
				{
					return 1;
				}

				@Override
				public String toString()
				{
					return "T=1";
				}
			},

	/**
	 * Protocol T=14.
	 */
	T14
			{
				@Override
				public int getProtocolNumber()
				{
					return 14;
				}

				@Override
				public String toString()
				{
					return "T=14";
				}
			};

	/**
	 * Returns the protocol T number according to ISO/IEC&nbsp;7816-3.
	 *
	 * @return the protocol T number (0 for T=0)
	 */
	public abstract int getProtocolNumber();
}

package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.GlobalPlatformCommandSet;

import java.util.Arrays;
import java.util.Iterator;

import static com.melnerio.offcard.trex.core.logging.Form.HEX_2_DIGIT;

/**
 * Set of APDU commands defined by ISO/IEC&nbsp;7816.
 */
public class ISO7816CommandSet extends CommandSet
		implements Configurable
{
	/**
	 * maximumBlockSize is 0 after this constructor and stays 0 until configure or
	 * setMaximumBlockSize assigns it.
	 */
	@NotLogged
	public ISO7816CommandSet()
	{
	}

	/**
	 * Returns the maximum block size for {@link LoadableFile loadable files}.
	 *
	 * @return the maximum block size
	 */
	public int getMaximumBlockSize()
	{
		return maximumBlockSize;
	}

	/**
	 * Sets the maximum block size for {@link LoadableFile loadable files}.
	 *
	 * @param maximumBlockSize the maximum block size; must be at least 1
	 */
	public void setMaximumBlockSize(final int maximumBlockSize)
	{
		// Rejecting values below 1 means each pass of the transmitChained loop moves the offset
		// forward by at least one byte.
		if (maximumBlockSize < 1)
			throw new IllegalArgumentException("load block size must be at least 1");
		this.maximumBlockSize = maximumBlockSize;
	}

	@Override
	public void configure(final ConfigSection section, final Configuration configuration)
	{
		// The value is read through configuration from the fixed section path
		// "CommandSet/ISO7816CommandSet", whatever section is passed. A missing entry gives 255,
		// and a configured value below 1 throws from setMaximumBlockSize.
		setMaximumBlockSize(configuration.getSection(CommandSet.class.getSimpleName() + "/" +
				ISO7816CommandSet.class.getSimpleName()).getValue("MaximumBlockSize", 255));
	}

	/**
	 * Sends a GET DATA command at the APDU level (case&nbsp;2e).
	 *
	 * @param session The APDU session to use.
	 * @param p1      the P1 parameter
	 * @param p2      the P2 parameter
	 * @param le      the LE parameter
	 * @return the APDU response.
	 * @throws NullPointerException     if {@code session} is {@code null}.
	 * @throws IllegalArgumentException if {@code p1} is negative or greater than 255.
	 * @throws IllegalArgumentException if {@code p2} is negative or greater than 255.
	 * @throws IllegalArgumentException if {@code le} is negative or greater than 255.
	 */
	@SuppressWarnings("OverlyLongMethod")
	public APDUResponse getData(final APDUSession session, @LogFormat(prefix = "P1=", format = HEX_2_DIGIT) final int p1, @LogFormat(prefix = "P2=", format = HEX_2_DIGIT) final int p2, @LogFormat(prefix = "LE=", format = HEX_2_DIGIT) final int le)
	{
		// CLA is fixed at 0x00 here. For other channels, sessions built by
		// newLogicalChannelSession carry a LogicalChannelTransformer that adjusts CLA.
		return session.transmit(new APDUCommand("GET DATA", 0x00, 0xCA, p1, p2, le));
	}

	/**
	 * Send a GET RESPONSE command at the APDU level (case&nbsp;2e).
	 *
	 * @param session The APDU session to use.
	 * @param p1      the P1 parameter.
	 * @param p2      the P2 parameter.
	 * @param le      the LE parameter.
	 * @return the APDU response.
	 * @throws NullPointerException     if {@code session} is {@code null}.
	 * @throws IllegalArgumentException if {@code p1} is negative or greater than 255.
	 * @throws IllegalArgumentException if {@code p2} is negative or greater than 255.
	 * @throws IllegalArgumentException if {@code le} is negative or greater than 255.
	 */
	@SuppressWarnings("OverlyLongMethod")
	public APDUResponse getResponse(final APDUSession session, @LogFormat(prefix = "P1=", format = HEX_2_DIGIT) final int p1, @LogFormat(prefix = "P2=", format = HEX_2_DIGIT) final int p2, @LogFormat(prefix = "LE=", format = HEX_2_DIGIT) final int le)
	{
		// le & 255 affects only the log text. For example, le = 0x20 logs "GET RESPONSE [32
		// bytes]".
		return session.transmit(new APDUCommand("GET RESPONSE [" + (le & 255) + " bytes]", 0x00, 0xC0, p1, p2, le));
	}

	/**
	 * Sends a MANAGE CHANNEL command at the APDU level (case&nbsp;2e).
	 * <p>
	 * If opening a channel, access it over the <em>logical channel session</em> provided by
	 * {@link #newLogicalChannelSession(APDUSession, int)} as soon as possible.
	 *
	 * @param session The APDU session to use.
	 * @param p1      the P1 parameter.
	 * @param p2      the P2 parameter.
	 * @param le      the LE parameter.
	 * @return the APDU response.
	 * @throws NullPointerException     if {@code session} is {@code null}.
	 * @throws IllegalArgumentException if {@code p1} is negative or greater than 255.
	 * @throws IllegalArgumentException if {@code p2} is negative or greater than 255.
	 * @throws IllegalArgumentException if {@code le} is negative or greater than 255.
	 */
	@SuppressWarnings("OverlyLongMethod")
	public APDUResponse manageChannel(final APDUSession session, @LogFormat(prefix = "P1=", format = HEX_2_DIGIT) final int p1, @LogFormat(prefix = "P2=", format = HEX_2_DIGIT) final int p2, @LogFormat(prefix = "LE=", format = HEX_2_DIGIT) final int le)
	{
		final StringBuilder logging = new StringBuilder("MANAGE CHANNEL");
		// Only the low byte of p1 picks the label. Any value other than 0x00 (open) and 0x80
		// (close) logs plain "MANAGE CHANNEL".
		switch ((byte) p1)
		{
			case 0x00:
				logging.append(" [open ");
				// In an open request, P2 of 0 lets the card choose the channel; its number then
				// comes back as the first data byte.
				if (p2 == 0)
					logging.append("next available channel");
				else
					logging.append("channel ").append(p2 & 255);
				logging.append(']');
				break;

			case (byte) 0x80:
				logging.append(" [close channel ").append(p2 & 255).append(']');
				break;
		}
		return session.transmit(new APDUCommand(logging.toString(), 0x00, 0x70, p1, p2, le));
	}

	/**
	 * Sends a SELECT command at the APDU level (case&nbsp;3e).
	 * <ul>
	 * <li><em>Sample file identification by path from MF:</em>
	 * <div align="center"><code>select(0x08, 0x00, *AID*)</code></div>
	 * <li><em>Sample file identification by path from current DF:</em>
	 * <div align="center"><code>select(0x09, 0x00, *AID*)</code></div>
	 * <li><em>Sample file identification by name (AID):</em>
	 * <div align="center"><code>select(0x04, 0x00/0x02, *AID*)</code></div>
	 * </ul>
	 *
	 * @param session The APDU session to use.
	 * @param p1      The P1 parameter.
	 * @param p2      The P2 parameter.
	 * @param data    The command data.
	 * @param le      The LE parameter.
	 * @return The APDU response.
	 * @throws NullPointerException     if {@code session} is {@code null}.
	 * @throws NullPointerException     if {@code data} is {@code null}.
	 * @throws IllegalArgumentException if {@code p1} is negative or greater than 255.
	 * @throws IllegalArgumentException if {@code p2} is negative or greater than 255.
	 * @throws IllegalArgumentException if {@code le} is negative or greater than 255.
	 */
	@SuppressWarnings({"ValueOfIncrementOrDecrementUsed", "OverlyLongMethod"})
	public APDUResponse select(final APDUSession session, @LogFormat(prefix = "P1=", format = HEX_2_DIGIT) final int p1, @LogFormat(prefix = "P2=", format = HEX_2_DIGIT) final int p2, @LogFormat(prefix = "CDATA=", format = HEX_2_DIGIT) final byte[] data, @LogFormat(prefix = "LE=", format = HEX_2_DIGIT) final int le)
	{
		final StringBuilder logging = new StringBuilder("SELECT [");
		// This marks the position just after "SELECT [", so the issuer security domain marker can
		// later be inserted ahead of the P1 description.
		int lengthNoSpecialAID = logging.length();
		// P1 values not listed add no text, so the log goes straight to the occurrence part, e.g.
		// "SELECT [first/only]".
		switch ((byte) p1)
		{
			case 0x00:
				logging.append("MF/DF/EF, ");
				break;

			case 0x01:
				logging.append("child DF, ");
				break;

			case 0x02:
				logging.append("EF under current DF, ");
				break;

			case 0x03:
				logging.append("parent DF of current DF, ");
				break;

			case 0x04:
				logging.append("by name, ");
				break;

			case 0x08:
				logging.append("path from MF, ");
				break;

			case 0x09:
				logging.append("path from current DF, ");
				break;
		}
		// Only the two low bits of P2 (file occurrence) are described. For example, p2 = 0x02
		// gives "next" and p2 = 0x0C gives "first/only".
		switch (p2 & 3)
		{
			case 0:
				logging.append("first/only");
				break;

			case 1:
				logging.append("last");
				break;

			case 2:
				logging.append("next");
				break;

			case 3:
				logging.append("previous");
				break;
		}

		// The marker is added only for selection by name. For example, p1 = 0x04 and p2 = 0x00
		// with the issuer security domain AID log "SELECT [issuer security domain by name,
		// first/only]".
		if (p1 == 0x04)
		{
			if (Arrays.equals(data, GP_ISSUER_SECURITY_DOMAIN_AID))
				logging.insert(lengthNoSpecialAID, "issuer security domain ");
		}

		logging.append(']');

		return session.transmit(new APDUCommand(logging.toString(), 0x00, 0xA4, p1, p2, le, data));
	}

	/**
	 * Sends an ENVELOPE APDU command at the APDU level (case&nbsp;3e).
	 *
	 * @param session The APDU session to use.
	 * @param p1      the P1 parameter.
	 * @param p2      the P2 parameter.
	 * @param le      the LE parameter.
	 * @param data    the command data; may be {@code null}
	 * @return the APDU response.
	 * @throws NullPointerException     if {@code session} is {@code null}.
	 * @throws IllegalArgumentException if {@code p1} is negative or greater than 255.
	 * @throws IllegalArgumentException if {@code p2} is negative or greater than 255.
	 * @throws IllegalArgumentException if {@code le} is negative or greater than 255.
	 */
	@SuppressWarnings({"CallToThreadDumpStack", "OverlyLongMethod"})
	public APDUResponse envelopeAPDU(final APDUSession session, @LogFormat(prefix = "P1=", format = HEX_2_DIGIT) final int p1, @LogFormat(prefix = "P2=", format = HEX_2_DIGIT) final int p2, @LogFormat(prefix = "CDATA=", format = HEX_2_DIGIT) final byte[] data, @LogFormat(prefix = "LE=", format = HEX_2_DIGIT) final int le)
	{
		return session.transmit(new APDUCommand("ENVELOPE", 0x00, 0xC2, p1, p2, le, data));
	}

	/**
	 * Sends an ENVELOPE TLV APDU command at the APDU level (case&nbsp;3e).
	 *
	 * @param session The APDU session to use.
	 * @param p1      the P1 parameter.
	 * @param p2      the P2 parameter.
	 * @param data    the command data; may be {@code null}
	 * @param le      the LE parameter.
	 * @return the APDU response.
	 * @throws NullPointerException     if {@code session} is {@code null}.
	 * @throws IllegalArgumentException if {@code p1} is negative or greater than 255.
	 * @throws IllegalArgumentException if {@code p2} is negative or greater than 255.
	 * @throws IllegalArgumentException if {@code le} is negative or greater than 255.
	 */
	@SuppressWarnings({"CallToThreadDumpStack", "OverlyLongMethod"})
	public APDUResponse envelopeTLV(final APDUSession session, @LogFormat(prefix = "P1=", format = HEX_2_DIGIT) final int p1, @LogFormat(prefix = "P2=", format = HEX_2_DIGIT) final int p2, @LogFormat(prefix = "CDATA=", format = HEX_2_DIGIT) final byte[] data, @LogFormat(prefix = "LE=", format = HEX_2_DIGIT) final int le)
	{
		// This uses INS 0xC3 but the same "ENVELOPE" log text as envelopeAPDU (INS 0xC2), so the
		// log label alone does not tell the two apart.
		return session.transmit(new APDUCommand("ENVELOPE", 0x00, 0xC3, p1, p2, le, data));
	}

	/**
	 * Sends a MANAGE CHANNEL [open next available channel] command at APDU level.
	 * <p>
	 * Use {@link #openLogicalChannel(APDUSession)} to open a channel and get access to the opened channel directly.
	 *
	 * @param session The APDU session to use.
	 * @return The APDU response. If the return status is 0x9000, the value of the first data byte is the number of
	 * the opened logical channel.
	 * @throws NullPointerException     if {@code session} is {@code null}.
	 * @see #manageChannel(APDUSession, int, int, int)
	 */
	@SuppressWarnings({"ReuseOfLocalVariable", "OverlyLongMethod"})
	public APDUResponse manageChannelOpen(final APDUSession session)
	{
		// P1 0 and P2 0 request the next free channel. Le 1 expects the one-byte channel number
		// that openLogicalChannel reads.
		return manageChannel(session, 0, 0, 1);
	}

	/**
	 * Sends a MANAGE CHANNEL [open specific channel] command at APDU level.
	 * <p>
	 * Use {@link #openLogicalChannel(APDUSession, int)} to open a channel and get access to the opened channel directly.
	 *
	 * @param session The APDU session to use.
	 * @param channel The number of the logical channel to open.
	 * @return The APDU response.
	 * @throws NullPointerException     if {@code session} is {@code null}.
	 * @throws IllegalArgumentException if {@code channel} is negative or greater than 255.
	 * @see #manageChannel(APDUSession, int, int, int)
	 */
	@SuppressWarnings("ReuseOfLocalVariable")
	public APDUResponse manageChannelOpen(final APDUSession session, @LogFormat(prefix = "channel=") final int channel)
	{
		// Le is 0 because openLogicalChannel(session, channel) requires an empty data field when a
		// specific channel is opened.
		return manageChannel(session, 0, channel, 0);
	}

	/**
	 * Sends a MANAGE CHANNEL [close channel] command at APDU level.
	 *
	 * @param session The APDU session to use.
	 * @param channel The number of the logical channel to close.
	 * @param le      Not used; the command is sent without an expected response length.
	 * @return The APDU response.
	 * @throws NullPointerException     if {@code session} is {@code null}.
	 * @throws IllegalArgumentException if {@code channel} is negative or greater than 255.
	 * @see #manageChannel(APDUSession, int, int, int)
	 */
	@SuppressWarnings("ReuseOfLocalVariable")
	public APDUResponse manageChannelClose(final APDUSession session, @LogFormat(prefix = "channel=") final int channel, @LogFormat(prefix = "LE=", format = HEX_2_DIGIT) final int le)
	{
		// P1 0x80 is the close variant, matching the label in manageChannel. Le is always sent as
		// 0.
		return manageChannel(session, 0x80, channel, 0);
	}

	/**
	 * Sends a MANAGE CHANNEL [open next available channel] command at APDU level.
	 *
	 * @param session The APDU session to use.
	 * @return The logical channel session for the opened channel.
	 * @throws NullPointerException      if {@code session} is {@code null}.
	 * @throws CommandStatusError        if SW1/SW2 indicate an error status.
	 * @throws UnexpectedDataLengthError if the data field has a value different from one byte.
	 * @see #openLogicalChannel(APDUSession, int)
	 */
	public APDUSession openLogicalChannel(final APDUSession session)
	{
		// checkOK runs first, so an error status raises CommandStatusError before the data length
		// is checked. Data byte 0 holds the channel number the card assigned.
		final int channelNumber = manageChannelOpen(session).checkOK().checkDataFieldLength(1).getDataByte(0);
		return newLogicalChannelSession(session, channelNumber);
	}

	/**
	 * Sends a MANAGE CHANNEL [open specific channel] command at APDU level.
	 *
	 * @param session The APDU session to use.
	 * @param channel The number of the logical channel to open.
	 * @return The logical channel session for the opened channel.
	 * @throws NullPointerException        if {@code session} is {@code null}.
	 * @throws IllegalArgumentException    if {@code channel} is negative or greater than 19.
	 * @throws CommandStatusError          if SW1/SW2 indicate an error status.
	 * @throws UnexpectedDataLengthError   if the data field is not empty.
	 * @see #openLogicalChannel(APDUSession)
	 */
	public APDUSession openLogicalChannel(final APDUSession session, @LogFormat(prefix = "channel=") final int channel)
	{
		// The session view is built only after the status and empty-data checks pass, so a failed
		// open never yields a channel session.
		manageChannelOpen(session, channel).checkOK().checkDataFieldLength(0);
		return newLogicalChannelSession(session, channel);
	}

	/**
	 * Returns a view to access a specific logical channel.
	 * <p>
	 * A logical channel is opened using the ISO-defined command
	 * <em>MANAGE CHANNEL&nbsp;[open next-available channel]</em> (
	 * {@link #manageChannelOpen(APDUSession)}, {@link #openLogicalChannel(APDUSession)}) or
	 * <em>MANAGE CHANNEL&nbsp;[open specific channel]</em> (
	 * {@link #manageChannelOpen(APDUSession, int)}, {@link #openLogicalChannel(APDUSession, int)}).
	 * <p>
	 * This method returns a copy of the specified APDU session.
	 * The copy keeps no response transformers and no command transformers other than a
	 * {@link LogicalChannelTransformer}, which is set to the given channel number or added if missing.
	 * The new session supports a single logical channel only.
	 * To prevent misunderstandings caused by interleaved commands on multiple channels (from accessing the channels over
	 * the original APDU session), it is recommended to access the channel over the returned APDU session
	 * only.
	 *
	 * @param session       The original APDU session providing the raw access method and initial settings.
	 * @param channelNumber The number of the logical channel to access within the new session; must
	 *                      be in the range from 0 to 19.
	 * @return the APDU session handling data traffic in the context of the given logical channel.
	 * @throws NullPointerException     if {@code session} is {@code null}.
	 * @throws IllegalArgumentException if {@code channelNumber} is negative or greater than 19.
	 * @throws IllegalStateException    if the session cannot be cloned.
	 * @see #manageChannelOpen(APDUSession)
	 * @see #openLogicalChannel(APDUSession)
	 */
	@SuppressWarnings("CloneableClassWithoutClone")
	public APDUSession newLogicalChannelSession(final APDUSession session, final int channelNumber)
	{
		final APDUSession result;
		try
		{
			// Changes are made on a clone, so the caller's session keeps its transformers and
			// addresses its own channel.
			result = session.clone();
		}
		catch (final CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
		// Only LogicalChannelTransformer instances survive, each reset to channelNumber. Every
		// other command transformer is removed from the copy.
		final Iterator<Transformer<APDUCommand>> it = result.commandTransformers();
		final Iterator<Transformer<APDUResponse>> rt = result.responseTransformers();
		while (it.hasNext())
		{
			final Transformer<APDUCommand> ct = it.next();
			if (ct instanceof LogicalChannelTransformer)
				((LogicalChannelTransformer) ct).setChannelNumber(channelNumber);
			else
				result.removeCommandTransformer(ct);
		}
		// No response transformer of the original session is carried into the copy.
		while (rt.hasNext())
			result.removeResponseTransformer(rt.next());

		// A copy without a LogicalChannelTransformer gets one here. A channelNumber outside 0..19
		// throws either here or in setChannelNumber above.
		if (result.getCommandTransformer(LogicalChannelTransformer.class) == null)
			result.addCommandTransformer(new LogicalChannelTransformer(channelNumber));

		return result;
	}

	/**
	 * Transfers a larger amount of API data using command chaining.
	 * <p>
	 * This method splits larger amount of data into a sequence of blocks of at most
	 * {@link #getMaximumBlockSize()} bytes. It invokes
	 * the <em>command part transmitter</em> for each data block.
	 * Transmission of all blocks stops as soon as the command part transmitter
	 * returns a non-<code>9000</code> status word for a block other than the last one; that response is returned.
	 * Otherwise the response for the last block is returned.
	 * {@link #getResponse(APDUSession, int, int, int)} is invoked automatically if the previous data
	 * transmission returned <code>61xx</code>.
	 *
	 * @param session      The APDU session. The session may be configured for
	 *                     secure messaging, in which case individual command parts are encapsulated individually.
	 * @param data         The command data. Must not be {@code null}.
	 * @param transmitter The sender for individual command parts. Must not be {@code null}.
	 * @return The response from the command part transmitter.
	 * @throws NullPointerException if {@code data} is {@code null}.
	 * @throws NullPointerException if {@code transmitter} is {@code null}.
	 */
	public APDUResponse transmitChained(final APDUSession session, final byte[] data, final CommandPartTransmitter transmitter)
	{
		int offset = 0;
		// The strict < always leaves a last block, even one of exactly maximumBlockSize bytes, for
		// the final call with last = true. With a block size of 255, 600 bytes go as 255 and 255
		// non-final then 90 final. 510 bytes go as 255 non-final then 255 final. Empty data goes
		// as one empty final block.
		while (offset + maximumBlockSize < data.length)
		{
			if (maximumBlockSize < 1)
				throw new IllegalStateException("maximum block size not set");
			APDUResponse part = transmitter.transmitPartial(session, Arrays.copyOfRange(data, offset, offset + maximumBlockSize), false);
			// SW1 0x61 means response bytes are waiting and SW2 gives their count. For example,
			// 0x6110 triggers GET RESPONSE with Le 16.
			if (part.getSW1() == 0x61)
				part = getResponse(session, 0x00, 0x00, part.getSW2() & 255);
			// Any status other than 9000, checked after the optional GET RESPONSE, ends the chain.
			// Later blocks are not sent.
			if (part.getSW() != (short) 0x9000)
				return part;
			offset += maximumBlockSize;
		}
		// The final block's response is returned as it comes, with no GET RESPONSE on 61xx.
		return transmitter.transmitPartial(session, Arrays.copyOfRange(data, offset, data.length), true);
	}

	/**
	 * Data bytes per chained block: 0 until assigned, at least 1 once set.
	 */
	private int maximumBlockSize;

	// AID of the issuer security domain, used to annotate the SELECT log text
	private static final byte[] GP_ISSUER_SECURITY_DOMAIN_AID;

	/**
	 * This is resolved once, at class load, from the current test run's configuration, with
	 * GlobalPlatformCommandSet.DEFAULT_ISD_AID (read by reflection) as the default. Later
	 * configuration changes are not seen. Any RuntimeException, such as no current test run,
	 * leaves the AID null.
	 */
	static
	{
		byte[] aid = null;
		try
		{
			aid = (byte[]) TRex.getCurrentTestRun().getConfiguration().getSection(CommandSet.class.getSimpleName() + "/" + GlobalPlatformCommandSet.class.getSimpleName()).getValue("IssuerSecurityDomainAID", (byte[]) Reflector.getField(Reflector.getAccessibleField(GlobalPlatformCommandSet.class, "DEFAULT_ISD_AID"), null));
		}
		catch (final RuntimeException e)
		{
			// configuration not available; the AID stays unknown
		}
		GP_ISSUER_SECURITY_DOMAIN_AID = aid;
	}
}

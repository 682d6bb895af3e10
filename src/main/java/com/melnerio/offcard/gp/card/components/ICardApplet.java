package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Interface abstracting an applet available in the card.
 */
public interface ICardApplet extends ICardComponent {

    /**
     * Ensures that the applet is selected.
     *
     * @return The GlobalPlatform state of the {@link IChannel channel} that communicates with the card.
     * @throws TerminalException Thrown on error conditions.
     */
    GpChannelState ensureSelected() throws TerminalException;

    /**
     * Returns the channel to communicate with the applet.
     *
     * @return Channel.
     */
    IChannel getChannel();

    /**
     * Returns the FCI buffer that was received from the applet when last selected.
     *
     * @return FCI.
     */
    Bytes getFci();

    /**
     * Returns whether this card component was invalidated or not.
     *
     * @return <code>true</code> if the card component was invalidated, <code>false</code> otherwise.
     */
    boolean isInvalidated();

    /**
     * Selects the applet and returns the corresponding FCI buffer received from the card.
     *
     * @return The FCI buffer that was received from the applet.
     * @throws TerminalException Thrown on error conditions.
     */
    Bytes select() throws TerminalException;

    /**
     * Sends the APDU contained in the given buffer to the card and returns the received response as a byte buffer.
     *
     * @param commandData The command APDU to be sent in a byte buffer.
     * @return The response APDU as a byte buffer.
     * @throws TerminalException Thrown on transmission error.
     */
    Bytes send(Bytes commandData) throws TerminalException;

    /**
     * Sends the given command APDU to the card and returns the received response.
     *
     * @param cmd The command APDU to be sent.
     * @return The response APDU.
     * @throws TerminalException Thrown on transmission error.
     */
    ResponseApdu send(CommandApdu cmd) throws TerminalException;
}

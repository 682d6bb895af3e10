/*
 * Byte session that sends commands to the IFD-SIM terminal object behind a card, not to the card
 * itself. setCard decides the connection state: null means disconnected, and a non-null card is
 * accepted only if it is a TestCard or the IFD-SIM version is at least 4.70. Reset reboots the
 * terminal, and transmit sends timed SCData to the terminal. All card-dependent methods are
 * synchronized so the card cannot change in the middle of a call.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.Ifdsim;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.Terminal;
import com.melnerio.ifdsim.api.TestCard;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.ByteSession;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Session for sending commands to an IFDSIM terminal (or virtual card).
 */
public class IFDSIMTerminalSession extends ByteSession {

    private IFDSIMMultiInterfaceTerminal terminal;
    private Card card;

    public IFDSIMTerminalSession(IFDSIMMultiInterfaceTerminal terminal, Card card) {
        this.terminal = terminal;
        setCard(card);
    }

    /**
     * Passing null disconnects the session; a card the version check rejects raises
     * UnsupportedOperationException and leaves the previous card in place.
     */
    synchronized void setCard(Card card) {
        if (card == null) {
            this.card = null;
            return;
        }
        Ifdsim.Version version = terminal.getIFDSIMVersion();
        // Version 4.70 or any 5.x accepts every card, while 4.69 accepts only a TestCard; the cast
        // to Object lets the instanceof test compile whatever the static relation between Card and
        // TestCard.
        if ((Object) card instanceof TestCard || version.major > 4 || version.major == 4 && version.minor >= 70) {
            this.card = card;
        } else {
            throw new UnsupportedOperationException("cannot send terminal commands for " + card.getClass().getSimpleName()
                    + " in IFDSIM version " + version.major + '.' + version.minor);
        }
    }

    @NotLogged
    public synchronized <T extends Terminal> T getTerminalAs(Class<T> cls) {
        if (card == null) {
            return null;
        }
        // A TestCard supplies its own terminal field, and any other card supplies its terminal
        // field; a type that does not match makes cls.cast throw ClassCastException.
        return cls.cast((Object) card instanceof TestCard ? ((TestCard) (Object) card).terminal : card.terminal);
    }

    void setPhysicalInterfaceID(int id) {
        physicalInterfaceID = id;
    }

    @Override
    protected ByteResponse connectRaw() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void disconnectRaw() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotLogged
    public synchronized boolean isConnected() {
        return card != null;
    }

    @Override
    @SneakyThrows
    protected synchronized ByteResponse resetRaw() {
        // A reboot gives no response bytes, so null is returned; a failure is reported with the
        // terminal's toString, fetched through the invoker.
        Terminal terminal = null;
        if (card != null) {
            try {
                terminal = ((Object) card instanceof TestCard) ? ((TestCard) (Object) card).terminal : card.terminal;
                IFDSIMInvoker.invoke(terminal, null, "reboot");
                return null;
            } catch (RuntimeException ex) {
                throw new IOException("failed to reset terminal (" + IFDSIMInvoker.invoke(terminal, String.class, "toString")
                        + ')', ex);
            }
        } else {
            throw new IOException("terminal is not connected");
        }
    }

    @Override
    protected synchronized ByteResponse transmitRaw(ByteCommand command) throws IOException {
        SCData sendData;
        SCData responseData;
        if (card != null) {
            try {
                Timing timing = new Timing(TimeUnit.MICROSECONDS);
                sendData = IFDSIMMultiInterfaceTerminal.toSCData(command);
                timing.start();
                responseData = IFDSIMInvoker.invoke(((Object) card instanceof TestCard ? ((TestCard) (Object) card).terminal : card.terminal), SCData.class, "send", new Object[] { sendData });
                timing.stop();
                return new ByteResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(responseData));
            } catch (RuntimeException ex) {
                throw new IOException("failed to send terminal command " + command, ex);
            }
        } else {
            throw new IOException("terminal is not connected");
        }
    }

}

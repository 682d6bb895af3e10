/*
 * Adapts one channel configuration to the OpenCard Framework as a card terminal with a single
 * slot. open tries to get a channel monitor from the ChannelRegistry and registers the terminal
 * for polling. Each poll calls isCardPresent, which opens the monitor and a card channel on
 * demand, caches the ATR as a CardID, and tears down the channel, or also the monitor, when they
 * stop responding. Reset and APDU exchange go through the cached channel, terminal commands go
 * through the monitor's control call, and most access to this shared state happens inside
 * synchronized(this) blocks.
 */
package com.melnerio.offcard.terminal.opencard;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.lite.ChannelRegistry;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.pccti.lite.PcctiCardChannelFactory;
import com.melnerio.offcard.terminal.pcsc.lite.PcscCardChannelFactory;
import com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.Pollable;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.TerminalCommand;

public class OffcardTerminal extends CardTerminal implements Pollable, TerminalCommand {
    private IChannelConfig _config;
    /**
     * Starts true, so until open runs isCardPresent reports no card and the other entry points
     * throw.
     */
    private boolean _closed = true;
    private CardID _cid = null;
    private Bytes _cachedATR = null;
    private ICardChannel _channel = null;
    private IChannelMonitor _monitor = null;
    /**
     * Card state seen by the previous poll; poll fires events only when the new result differs
     * from it.
     */
    private boolean _cardInserted = false;

    protected OffcardTerminal(IChannelConfig config) {
        super(config.getName(),
                getTerminalType(config),
                "");
        _config = config;
        addSlots(1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see opencard.core.terminal.CardTerminal#open()
     */
    public void open() {
        try {
            // A failure is swallowed and _monitor stays null; the terminal is still marked open,
            // and isCardPresent and sendTerminalCommand try again to open the monitor.
            _monitor = ChannelRegistry.getInstance().openMonitor(_config);
        } catch (Exception ex) {
        }
        _closed = false;
        CardTerminalRegistry.getRegistry().addPollable(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see opencard.core.terminal.CardTerminal#close()
     */
    public void close() {
        if (!_closed) {
            // Polling is stopped before the channel and monitor are released, and _closed is set
            // only after both are gone.
            CardTerminalRegistry.getRegistry().removePollable(this);
            cleanup();
            _closed = true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see opencard.core.terminal.CardTerminal#internalReset(int, int)
     */
    protected CardID internalReset(int slotNumber, int action) throws CardTerminalException {
        if (slotNumber > 1) {
            throw new CardTerminalException("Invalid Slot number: " + slotNumber);
        }
        if (_closed) {
            throw new CardTerminalException("terminal closed", this);
        }
        CardID cid = null;
        try {
            synchronized (this) {
                _channel.reset("Reset");
                // The ATR is read again after the reset and the CardID replaced, so getCardID
                // reports the card's new answer to reset.
                _cachedATR = ((Atr) _channel.getResetInfo()).toBytes();
                _cid = new CardID(this, slotNumber, _cachedATR.toByteArray(true));
                cid = _cid;
            }
        } catch (Exception ex) {
            // Any failure, channel errors included, is rethrown as CardTerminalException carrying
            // only the original message.
            throw new CardTerminalException(ex.getMessage(), this);
        }
        return cid;
    }

    /*
     * (non-Javadoc)
     * 
     * @see opencard.core.terminal.CardTerminal#isCardPresent(int)
     */
    public boolean isCardPresent(int slotNumber) throws CardTerminalException {
        if (slotNumber > 1) {
            throw new CardTerminalException("Invalid Slot number: " + slotNumber);
        }
        if (_closed) {
            // Unlike the other entry points, a closed terminal reports no card rather than
            // throwing.
            return false;
        }
        boolean ret = false;

        synchronized (this) {
            if (_monitor == null) {
                try {
                    _monitor = ChannelRegistry.getInstance().openMonitor(_config);
                } catch (Exception ex) {
                    // When no monitor can be opened, everything is released and false returned, so
                    // the next poll starts again from scratch.
                    cleanup();
                    return ret;
                }
            }
            try {
                // The first successful call opens the channel and caches ATR and CardID; later
                // calls only probe isAlive. Example: the card is pulled, isAlive returns false,
                // the channel is dropped and false returned; after reinsertion the next call opens
                // a new channel and returns true.
                if (_channel == null) {
                    _channel = _monitor.openChannel();
                    _cachedATR = ((Atr) _channel.getResetInfo()).toBytes();
                    _cid = new CardID(this, slotNumber, _cachedATR.toByteArray(true));

                    ret = true;
                } else {
                    boolean alive = _channel.isAlive();
                    if (alive) {
                        ret = true;
                    } else {
                        cleanupChannel();
                    }
                }

            } catch (Exception ex) {
                // How much is discarded depends on the monitor: if it is still alive only the
                // channel is closed, otherwise, or if the check itself fails, the monitor goes too
                // and is reopened later.
                try {
                    if (_monitor.isAlive()) {
                        cleanupChannel();
                    } else {
                        cleanup();
                    }
                } catch (Exception e) {
                    cleanup();
                }
            }
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see opencard.core.terminal.CardTerminal#getCardID(int)
     */
    public CardID getCardID(int slotNumber) throws CardTerminalException {
        if (slotNumber > 1) {
            throw new CardTerminalException("Invalid Slot number: " + slotNumber);
        }
        if (_closed) {
            throw new CardTerminalException("terminal closed", this);
        }
        // Returns the CardID cached by isCardPresent or internalReset, or null once the channel
        // has been cleaned up.
        return _cid;
    }

    /**
     * Sends a command to the terminal, using {@link TerminalCommand}.
     * 
     * @param cmd_data
     *            The command data.
     * @return The response data.
     * 
     * @see TerminalCommand
     */
    public byte[] sendTerminalCommand(byte[] cmd_data) throws CardTerminalException {
        if (_closed) {
            throw new CardTerminalException("terminal closed", this);
        }
        byte[] ret = null;
        try {
            Bytes command = null;
            synchronized (this) {
                // Terminal commands need only the monitor, so no card channel is opened here.
                if (_monitor == null) {
                    _monitor = ChannelRegistry.getInstance().openMonitor(_config);
                }
                command = _monitor.control(new Bytes(cmd_data));
            }
            ret = command.toByteArray(true);
        } catch (Exception ex) {
            throw new CardTerminalException(ex.getMessage(), this);
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see opencard.core.terminal.CardTerminal#internalSendAPDU(int, opencard.core.terminal.CommandAPDU, int)
     */
    protected ResponseAPDU internalSendAPDU(int slotNumber, CommandAPDU command, int msSpecial) throws CardTerminalException {
        if (slotNumber > 1) {
            throw new CardTerminalException("Invalid Slot number: " + slotNumber);
        }
        if (_closed) {
            throw new CardTerminalException("terminal closed", this);
        }
        ResponseAPDU ret = null;
        try {
            Bytes res = null;
            synchronized (this) {
                // APDUs use the channel opened by isCardPresent; the call is serialised with
                // polling and reset through the terminal's lock.
                res = _channel.send(new Bytes(command.getBytes()));
            }
            ret = new ResponseAPDU(res.toByteArray(true));
        } catch (Exception ex) {
            throw new CardTerminalException(ex.getMessage(), this);
        }
        return ret;
    }

    public void poll() throws CardTerminalException {
        if (_closed) {
            return;
        }
        boolean cardInserted;

        try {
            // all cards in one private slot
            cardInserted = isCardPresent(0);
            // Events fire only on a change: false to true gives one cardInserted, and repeated
            // true results give nothing.
            if (_cardInserted != cardInserted) {
                _cardInserted = cardInserted;
                if (_cardInserted) {
                    this.cardInserted(0);
                } else {
                    this.cardRemoved(0);
                }
            }
        } catch (CardTerminalException ex) {
            this.cardInserted(0);
        }
    }

    /**
     * The channel is released before the monitor; close errors are ignored and both references
     * cleared so the next isCardPresent reopens them.
     */
    private void cleanup() {
        cleanupChannel();
        if (_monitor != null) {
            try {
                _monitor.close();
            } catch (Exception ex1) {
            }
            _monitor = null;
        }
    }

    private void cleanupChannel() {
        // The cached ATR and CardID are cleared even when no channel is open, so getCardID returns
        // null afterwards.
        _cachedATR = null;
        _cid = null;
        if (_channel != null) {
            try {
                _channel.close("Leave");
            } catch (Exception ex1) {
            }
            _channel = null;
        }
    }

    /**
     * Picks the display type from the config's creator class name; PC/CTI configs take their type
     * from Util.assign applied to the Type parameter and "PC/CTI", and unknown creators fall back
     * to "OffCard".
     */
    private static String getTerminalType(IChannelConfig cfg) {
        if (cfg.getCreator().equals(PcscCardChannelFactory.class.getName())) {
            return "PC/SC";
        } else if (cfg.getCreator().equals(PcctiCardChannelFactory.class.getName())) {
            return Util.assign(cfg.getParameter("Type"), "PC/CTI");
        } else if (cfg.getCreator().equals(VopCardChannelFactory.class.getName())) {
            return "VCT/Simulation";
        } else {
            return "OffCard";
        }
    }

}

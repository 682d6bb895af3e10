/*
 * Drives a card slot reached over a TCP socket, where each request is a byte string written to the
 * socket and each reply is read back from it. The constructor opens the socket from the Host and
 * Port parameters, defaulting to localhost and 2000. All later traffic goes through transmit,
 * which turns a socket error or end of stream into a closed socket and a ChannelClosedException.
 * One-byte management commands for presence, power and reset run in standard mode, while control
 * commands run in proprietary mode; _isProprietaryProtocol records the current mode so a switch
 * command is sent only when the mode changes. Power-on and reset replies carry an ATR, from which
 * the active transport protocol is taken.
 */
package com.melnerio.offcard.terminal.vop.lite;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TerminalTimeoutException;
import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IConnectionStatus;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Stopwatch;
import com.melnerio.offcard.util.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Slot implementation created by VopSlotChannelManager; the card channels and monitors it creates
 * keep a reference back to it.
 */
class VopSlotChannel extends SlotChannel
{
    VopSlotChannel(IChannelConfig config)
        throws TerminalException
    {
        super(config);
        // The connection starts in standard mode, so the first management command sends no switch
        // command.
        _isProprietaryProtocol = false;
        String host = Util.assign(config.getParameter("Host"), "localhost");
        // A Port value that is not a number makes parseInt throw NumberFormatException before any
        // socket is opened.
        int port = Integer.parseInt(Util.assign(config.getParameter("Port"), "2000"));
        try
        {
            _socket = Legacy.createSocket(host, port, config.getOpenTimeout());
            _in = _socket.getInputStream();
            _out = _socket.getOutputStream();
        }
        catch(TerminalTimeoutException terminaltimeoutexception)
        {
            // Whatever was opened before the failure is closed so a partly opened connection is
            // released; a timeout is rethrown unchanged while other failures are wrapped below.
            Util.close(_out);
            Util.close(_in);
            Util.close(_socket);
            throw terminaltimeoutexception;
        }
        catch(Exception exception)
        {
            Util.close(_out);
            Util.close(_in);
            Util.close(_socket);
            throw new TerminalException(exception);
        }
    }

    /**
     * Accepts the four dispositions internalDisconnect handles; any other value, including null,
     * throws IllegalArgumentException.
     */
    private void assertDispositionResetMode(String disposition)
    {
        if("Leave".equals(disposition))
            return;
        if("Reset".equals(disposition))
            return;
        if("Unpower".equals(disposition))
            return;
        if("Eject".equals(disposition))
            return;
        else
            throw new IllegalArgumentException("unsupported disposition: " + disposition);
    }

    /**
     * Same check for reset modes but without Eject, so internalReset rejects Eject with
     * IllegalArgumentException.
     */
    private void assertInitializationResetMode(String initialization)
    {
        if("Leave".equals(initialization))
            return;
        if("Reset".equals(initialization))
            return;
        if("Unpower".equals(initialization))
            return;
        else
            throw new IllegalArgumentException("unknown initialization: " + initialization);
    }

    /**
     * The fields are nulled after closing so later transmit calls throw ChannelClosedException and
     * internalCheckSlotClosed reports true.
     */
    private synchronized void closeSocket()
    {
        Util.close(_out);
        Util.close(_in);
        Util.close(_socket);
        _in = null;
        _out = null;
        _socket = null;
    }

    /**
     * The flag is set only after the switch command succeeded, so a failed switch is tried again
     * on the next control call.
     */
    private synchronized void establishProprietaryProtocol()
        throws TerminalException
    {
        if(!_isProprietaryProtocol)
        {
            manageProtocol(Command.ProprietaryProtocol);
            _isProprietaryProtocol = true;
        }
    }

    private synchronized void establishStandardProtocol()
        throws TerminalException
    {
        if(_isProprietaryProtocol)
        {
            manageProtocol(Command.StandardProtocol);
            _isProprietaryProtocol = false;
        }
    }

    protected SlotChannelManager getManager()
    {
        return VopSlotChannelManager.getInstance();
    }

    /**
     * Beginning or ending exclusive access sends nothing to the slot.
     */
    protected void internalBeginExclusive()
    {
    }

    /**
     * Reports the channel closed whenever the card is not both present and powered; a lost
     * connection is passed on, while any other failure counts as still open.
     */
    protected boolean internalCheckChannelClosed()
        throws ChannelClosedException
    {
        try
        {
            return manage(Command.IsCardPresent) != Status.PresentPowerOn;
        }
        catch(ChannelClosedException channelclosedexception)
        {
            throw channelclosedexception;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * The slot counts as closed once closeSocket has cleared the socket, whether by an explicit
     * close or after a transmit failure.
     */
    protected synchronized boolean internalCheckSlotClosed()
    {
        return _socket == null;
    }

    protected void internalCloseSlot()
    {
        closeSocket();
    }

    /**
     * Connecting powers the card on and stores its ATR; the config argument is not read here.
     */
    protected void internalConnect(IChannelConfig config)
        throws TerminalException
    {
        managePowerOnReset();
    }

    /**
     * Commands shorter than two bytes are rejected. The mode switch and the transmit share one
     * lock on this object, so no management command can switch back to standard mode between them.
     */
    protected Bytes internalControl(Bytes bytes)
        throws TerminalException
    {
        if(bytes.getLength() < 2)
            throw new TerminalException("command too short");
        try
        {
            synchronized(this)
            {
                establishProprietaryProtocol();
                return transmit(bytes);
            }
        }
        catch(ChannelClosedException channelclosedexception)
        {
            // A lost connection tears down the whole slot before the exception is passed on.
            cleanupSlot();
            throw channelclosedexception;
        }
    }

    protected SlotCardChannel internalCreateChannel(IChannelConfig config)
    {
        return new VopCardChannel(config, this);
    }

    protected SlotChannelMonitor internalCreateMonitor(IChannelConfig config)
    {
        return new VopChannelMonitor(config, this);
    }

    /**
     * Leave sends nothing, Reset warm-resets the card and refreshes the ATR, and both Unpower and
     * Eject only power the card off. A lost connection here invalidates the channel rather than
     * the slot.
     */
    protected void internalDisconnect(String disposition)
        throws TerminalException
    {
        assertDispositionResetMode(disposition);
        try
        {
            if("Leave".equals(disposition))
                return;
            if("Reset".equals(disposition))
            {
                manageReset();
            } else
            {
                if("Unpower".equals(disposition))
                {
                    managePowerOff();
                    return;
                }
                if("Eject".equals(disposition))
                    managePowerOff();
            }
        } 
        catch(ChannelClosedException channelclosedexception)
        {
            invalidateChannel();
            throw channelclosedexception;
        }
    }

    protected void internalEndExclusive()
    {
    }

    /**
     * The returned object holds the raw presence byte; internalWaitForConnectionStatusChange later
     * compares against it and overwrites it.
     */
    protected IConnectionStatus internalGetConnectionStatus()
        throws TerminalException
    {
        int status = manageIsCardPresent();
        return new VopConnectionStatus(status);
    }

    /**
     * Only a lost connection counts as not alive; other TerminalExceptions propagate to the
     * caller.
     */
    protected boolean internalIsAlive()
        throws TerminalException
    {
        try
        {
            manageIsCardPresent();
        }
        catch(ChannelClosedException channelclosedexception)
        {
            return false;
        }
        return true;
    }

    /**
     * A card counts as present whether or not it is powered.
     */
    protected boolean internalIsCardPresent()
        throws TerminalException
    {
        int status = manageIsCardPresent();
        return status == Status.PresentPowerOn || status == Status.Present;
    }

    /**
     * Returns true at once when the card is powered. Otherwise cleanupChannel decides: a true
     * result or any exception reports not connected, and a false result reports connected.
     */
    protected boolean internalIsConnected()
        throws TerminalException
    {
        try
        {
            if(manage(Command.IsCardPresent) == Status.PresentPowerOn)
                return true;
        }
        catch(ChannelClosedException channelclosedexception)
        {
            cleanupSlot();
            return false;
        }
        try
        {
            if(cleanupChannel())
                return false;
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    /**
     * Holds the channel write lock so no card channel operation runs during the reset, and
     * requires both an open slot and an open card channel. Leave changes nothing, Reset
     * warm-resets, and Unpower powers off and on again to read a fresh ATR.
     */
    protected void internalReset(String initialization)
        throws TerminalException
    {
        assertInitializationResetMode(initialization);
        try
        {
            _channelLock.lockWrite();
            try
            {
                assertOpen(true);
                if(_channel == null)
                    throw new ChannelStateException("card channel is closed");
                if("Leave".equals(initialization))
                    return;
                if("Reset".equals(initialization))
                {
                    manageReset();
                } else if("Unpower".equals(initialization))
                {
                    managePowerOffOnReset();
                }
            }
            finally
            {
                // The lock is released on every path, including the early return for Leave and any
                // exception.
                _channelLock.unlock();
            }
        }
        catch(ChannelClosedException channelclosedexception1)
        {
            cleanupSlot();
            throw channelclosedexception1;
        }
    }

    /**
     * Same as internalControl except that the connection is put in standard mode first.
     */
    protected Bytes internalSend(Bytes bytes)
        throws TerminalException
    {
        if(bytes.getLength() < 2)
            throw new TerminalException("command too short");
        try
        {
            synchronized(this)
            {
                establishStandardProtocol();
                return transmit(bytes);
            }
        }
        catch(ChannelClosedException channelclosedexception)
        {
            cleanupSlot();
            throw channelclosedexception;
        }
    }

    /**
     * Polls every 900 ms, and a negative timeout waits indefinitely. The deadline is checked
     * before each sleep, so with timeout = 2000 polls run at about 0, 900, 1800 and 2700 ms, and only
     * then does it return false.
     */
    protected boolean internalWaitForCardAbsent(int timeout)
        throws TerminalException
    {
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();
        if(!internalIsCardPresent())
            return true;
        do
        {
            if(timeout >= 0 && stopwatch.getElapsedTime() >= timeout)
                return false;
            try
            {
                Thread.sleep(_pollingInterval);
            }
            catch(InterruptedException interruptedexception) { }
        } while(internalIsCardPresent());
        return true;
    }

    /**
     * Polls like internalWaitForCardAbsent but waits for presence; a card found on the first check
     * returns true without sleeping.
     */
    protected boolean internalWaitForCardPresent(int timeout)
        throws TerminalException
    {
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();
        if(internalIsCardPresent())
            return true;
        do
        {
            if(timeout >= 0 && stopwatch.getElapsedTime() >= timeout)
                return false;
            try
            {
                Thread.sleep(_pollingInterval);
            }
            catch(InterruptedException interruptedexception) { }
        } while(!internalIsCardPresent());
        return true;
    }

    /**
     * Compares the card's current presence byte with the one stored in status and writes the new
     * byte into status when it differs, so the caller's object then holds the changed state. A
     * status not created by this class is rejected.
     */
    protected boolean internalWaitForConnectionStatusChange(int timeout, IConnectionStatus status)
        throws TerminalException
    {
        if(!(status instanceof VopConnectionStatus))
            throw new IllegalArgumentException("Illegal connection status");
        VopConnectionStatus vopconnectionstatus = (VopConnectionStatus)status;
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();
        if(updateConnectionStatus(vopconnectionstatus))
            return true;
        do
        {
            if(timeout >= 0 && stopwatch.getElapsedTime() >= timeout)
                return false;
            try
            {
                Thread.sleep(_pollingInterval);
            }
            catch(InterruptedException interruptedexception) { }
        } while(!updateConnectionStatus(vopconnectionstatus));
        return true;
    }

    /**
     * A closed slot is never compatible. Otherwise the config matches only when its port equals
     * the socket's remote port and its host resolves to the socket's remote address; a host that
     * cannot be resolved counts as incompatible. For example, no Host and Port 2000 match a socket
     * connected to localhost on port 2000.
     */
    protected boolean isCompatibleConfig(IChannelConfig config)
    {
        if(_socket == null)
            return false;
        String host = Util.assign(config.getParameter("Host"), "localhost");
        int port = Integer.parseInt(Util.assign(config.getParameter("Port"), "2000"));
        try
        {
            if(_socket.getPort() != port || !InetAddress.getByName(host).equals(_socket.getInetAddress()))
                return false;
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    // Sends a one-byte management command and returns the status byte of the reply.
    private synchronized int manage(int command)
        throws TerminalException
    {
        // Management commands always go out in standard mode, switching back from proprietary mode
        // if needed.
        establishStandardProtocol();
        Bytes bytes = (new Bytes(1)).assign(command);
        Bytes response = transmit(bytes);
        return response.get(0);
    }

    /**
     * Any status other than Ok becomes a TerminalException naming the status in hex; for example a
     * reply byte of 33 is reported as status '21'.
     */
    private void manageChecked(int command)
        throws TerminalException
    {
        int status = manage(command);
        if(status != Status.Ok)
            throw new TerminalException("VOP management command failed with status '" + Integer.toHexString(status) + "'");
        else
            return;
    }

    /**
     * Like manageChecked, but on success returns the reply without its leading status byte, which
     * for power-on and reset is the ATR.
     */
    private synchronized Bytes manageData(int command)
        throws TerminalException
    {
        establishStandardProtocol();
        Bytes bytes = (new Bytes(1)).assign(command);
        bytes = transmit(bytes);
        int status = bytes.get(0);
        if(status != Status.Ok)
        {
            throw new TerminalException("VOP management command failed with status '" + Integer.toHexString(status) + "'");
        } else
        {
            bytes = bytes.truncate(1, -1);
            return bytes;
        }
    }

    /**
     * A lost connection tears down the slot; any state other than present and powered also cleans
     * up the card channel before the status is returned.
     */
    private int manageIsCardPresent()
        throws TerminalException
    {
        int status;
        try
        {
            status = manage(Command.IsCardPresent);
        }
        catch(ChannelClosedException channelclosedexception)
        {
            cleanupSlot();
            throw channelclosedexception;
        }
        if(status != Status.PresentPowerOn)
            cleanupChannel();
        return status;
    }

    /**
     * ATR and protocol are cleared only after the power-off was confirmed, so they never describe
     * an unpowered card.
     */
    private synchronized void managePowerOff()
        throws TerminalException
    {
        manageChecked(Command.PowerOff);
        _resetInfo = null;
        _activeProtocol = null;
    }

    private synchronized void managePowerOnReset()
        throws TerminalException
    {
        Bytes bytes = manageData(Command.PowerOnReset);
        _resetInfo = new Atr(bytes);
        updateActiveProtocol();
    }

    /**
     * If the card powers off but fails to power on again, the channel is invalidated and every
     * failure is reported as ChannelClosedException, since the card is left unpowered.
     */
    private synchronized void managePowerOffOnReset()
        throws TerminalException
    {
        managePowerOff();
        try
        {
            managePowerOnReset();
        }
        catch(ChannelClosedException channelclosedexception)
        {
            invalidateChannel();
            throw channelclosedexception;
        }
        catch(TerminalException terminalexception)
        {
            invalidateChannel();
            throw new ChannelClosedException(terminalexception);
        }
    }

    /**
     * Unlike manage, sends no mode switch first, because it is itself the switch; its callers
     * already hold the lock.
     */
    private void manageProtocol(int command)
        throws TerminalException
    {
        Bytes bytes = (new Bytes(1)).assign(command);
        bytes = transmit(bytes);
        int status = bytes.get(0);
        if(status != Status.Ok)
            throw new TerminalException("VOP management protocol command failed with status '" + Integer.toHexString(status) + "'");
        else
            return;
    }

    private synchronized void manageReset()
        throws TerminalException
    {
        Bytes bytes = manageData(Command.Reset);
        _resetInfo = new Atr(bytes);
        updateActiveProtocol();
    }

    /**
     * All traffic passes through here under the object lock, so one request and its reply never
     * interleave with another.
     */
    private synchronized Bytes transmit(Bytes bytes)
        throws TerminalException
    {
        if(bytes.isEmpty())
            throw new TerminalException("transmission of empty command not supported");
        if(_in == null || _out == null)
            throw new ChannelClosedException("communication socket is already closed");
        Bytes response = null;
        try
        {
            _out.write(bytes.getInternalBuffer(true), 0, bytes.getLength());
            _out.flush();
            response = Util.read(_in, -300);
        }
        catch(SocketException socketexception)
        {
            // A socket error closes the connection for good; other I/O errors are wrapped in
            // TerminalException and leave the socket open.
            closeSocket();
            throw new ChannelClosedException("communication socket has been closed during socket access", socketexception);
        }
        catch(Exception exception)
        {
            throw new TerminalException(exception);
        }
        // An empty reply is taken as the peer having closed the stream, so the socket is closed as
        // well.
        if(response.isEmpty())
        {
            closeSocket();
            throw new ChannelClosedException("communication socket has been closed (end of stream)");
        } else
        {
            return response;
        }
    }

    /**
     * Starts from Unknown and takes the first protocol the ATR lists; an invalid ATR, an empty
     * list, or any exception, such as a missing ATR, leaves Unknown.
     */
    private void updateActiveProtocol()
    {
        _activeProtocol = TransportProtocolId.Unknown;
        try
        {
            Atr atr = (Atr)_resetInfo;
            if(atr.isValid())
            {
                ITransportProtocolId aitransportprotocolid[] = atr.getTransportProtocolIds();
                if(aitransportprotocolid.length > 0)
                    _activeProtocol = aitransportprotocolid[0];
            }
        }
        catch(Exception exception) { }
    }

    private boolean updateConnectionStatus(VopConnectionStatus vopconnectionstatus)
        throws TerminalException
    {
        int status = manageIsCardPresent();
        if(vopconnectionstatus.getEncoding() != status)
        {
            vopconnectionstatus.setEncoding(status);
            return true;
        } else
        {
            return false;
        }
    }

    private InputStream _in;
    /**
     * True while the connection is in proprietary mode; changed only after a mode command
     * succeeded.
     */
    private volatile boolean _isProprietaryProtocol;
    private OutputStream _out;
    private Socket _socket;
    /**
     * Delay in milliseconds between polls in the three wait methods.
     */
    private static final int _pollingInterval = 900;
    /**
     * Snapshot of the presence byte: isInUse holds only for PresentPowerOn, isPresent also for
     * Present.
     */
    private class VopConnectionStatus
        implements IConnectionStatus
    {

        public Object clone()
        {
            try
            {
                return super.clone();
            }
            catch(CloneNotSupportedException clonenotsupportedexception)
            {
                throw new RuntimeException("internal error while cloning a PcctiConnectionStatus");
            }
        }

        int getEncoding()
        {
            return _encoding;
        }

        public boolean isInUse()
        {
            if(_encoding == Status.PresentPowerOn)
                return true;
            else
                return false;
        }

        public boolean isPresent()
        {
            return _encoding == Status.PresentPowerOn || _encoding == Status.Present;
        }

        void setEncoding(int encoding)
        {
            _encoding = encoding;
        }

        int _encoding;

        VopConnectionStatus(int encoding)
        {
            _encoding = encoding;
        }
    }


    /**
     * Reply status bytes in decimal; for example Ok is 0x20 and Present is 0x21, which is how they
     * appear in the hex error messages.
     */
    abstract static class Status
    {

        public static final int NonResponsive = 225;
        public static final int Ok = 32;
        public static final int Present = 33;
        public static final int PresentPowerOn = 225;
    }


    /**
     * Single-byte request codes, sent alone as the whole request.
     */
    abstract static class Command
    {

        public static final int IsCardPresent = 72;
        public static final int PowerOff = 65;
        public static final int PowerOn = 64;
        public static final int PowerOnReset = 67;
        public static final int ProprietaryProtocol = 193;
        public static final int Reset = 66;
        public static final int StandardProtocol = 192;
    }

}

/*
 * Wraps the native PC/CTI binding as one process-wide slot channel manager whose single PcctiJni
 * is shared by every slot it opens. getChannelList turns the terminal names that PC/CTI reports
 * for each requested list mode into channel configs. internalCreateSlot opens a terminal handle
 * and then a card handle and hands both to a PcctiSlotChannel, and internalCloseSlot releases them
 * in the reverse order. The remaining package-level methods forward terminal-handle operations to
 * that same binding. assertChannelConfig limits slots to channel id 1 in Exclusive or Shared
 * access mode.
 */
package com.melnerio.offcard.terminal.pccti.lite;

import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;
import com.melnerio.offcard.terminal.pccti.PcctiException;
import com.melnerio.offcard.terminal.pccti.PcctiJni;
import com.melnerio.offcard.util.Bytes;

import java.util.ArrayList;

/**
 * Manager for slot channels based on the PC/CTI API (see {@link PcctiJni}).
 */
class PcctiSlotChannelManager extends SlotChannelManager
{
    /**
     * Created lazily; synchronized getInstance makes concurrent first calls share one instance.
     */
    private static PcctiSlotChannelManager _instance;

    /** List modes with the channel type they stand for. */
    private static final int[] ListModes = { PcctiJni.ListMode.Pcsc, PcctiJni.ListMode.Ctapi, PcctiJni.ListMode.Misc };
    /**
     * Parallel to ListModes: entry i is the channel type for mode i, so both arrays must keep the
     * same length and order because getChannelList indexes them with the same i.
     */
    private static final String[] ListTypes = { PcctiCardChannel.Type.Pcsc, PcctiCardChannel.Type.Ctapi, PcctiCardChannel.Type.Misc };

    /**
     * Created once in the constructor and used by every slot and forwarding method of this
     * manager.
     */
    private final PcctiJni _jni;

    /**
     * @return the unique instance of the PC/CTI slot channel manager
     * @throws PcctiException if the native PC/CTI library cannot be loaded
     */
    static synchronized PcctiSlotChannelManager getInstance() throws PcctiException
    {
        if (_instance == null)
        {
            // If the constructor throws PcctiException, _instance stays null, so the next call
            // tries to load the native library again instead of caching the failure.
            _instance = new PcctiSlotChannelManager();
        }
        return _instance;
    }

    private PcctiSlotChannelManager() throws PcctiException
    {
        _jni = new PcctiJni();
    }

    /**
     * Only channel id 1 is accepted, with access mode Exclusive or Shared; anything else throws
     * IllegalArgumentException.
     */
    protected void assertChannelConfig(IChannelConfig channelConfig)
    {
        if (channelConfig.getId() != 1)
        {
            throw new IllegalArgumentException("channel identifier not supported: " + Integer.toString(channelConfig.getId()));
        }
        // Calling equals on the constant first means a null access mode is rejected with
        // IllegalArgumentException rather than a NullPointerException; the comparison is
        // case-sensitive.
        if (!"Exclusive".equals(channelConfig.getAccessMode()) && !"Shared".equals(channelConfig.getAccessMode()))
        {
            throw new IllegalArgumentException("channel access mode not supported: " + channelConfig.getAccessMode());
        }
    }

    /**
     * Lists the terminals PC/CTI reports for each mode in {@code listMode}; the parameter
     * "Type" tells the mode.
     *
     * @param listMode bitmask of {@link PcctiJni.ListMode} values
     * @param creator the creator of the configs
     * @return the channel configs
     */
    ChannelConfig[] getChannelList(int listMode, String creator) throws PcctiException
    {
        // Configs are collected in ListModes order and, within a mode, in the order getCtList
        // returns the names.
        ArrayList list = new ArrayList();
        for (int i = 0; i < ListModes.length; i++)
        {
            // For example, listMode = Pcsc | Misc skips Ctapi, so getCtList runs twice; a listMode
            // of 0 queries nothing and returns an empty array.
            if ((listMode & ListModes[i]) == 0) continue;
            String[] names = _jni.getCtList(ListModes[i]);
            for (int j = 0; j < names.length; j++)
            {
                // Empty names in the native list are dropped, so they never become configs.
                if (names[j].length() == 0) continue;
                ChannelConfig config = new ChannelConfig(names[j]);
                config.setCreator(creator);
                config.setQuantity(1);
                // Records which list mode reported the terminal.
                config.setParameter("Type", ListTypes[i]);
                list.add(config);
            }
        }
        // The raw list's toArray needs a typed target array so that the result is a
        // ChannelConfig[] rather than an Object[].
        return (ChannelConfig[]) list.toArray(new ChannelConfig[list.size()]);
    }

    /**
     * Opens the terminal named in the config and a handle to its card. {@inheritDoc}
     */
    protected SlotChannel internalCreateSlot(IChannelConfig channelConfig) throws PcctiException
    {
        // Any mode other than "Shared" maps to Exclusive; assertChannelConfig admits only these
        // two strings.
        int accessMode = "Shared".equals(channelConfig.getAccessMode()) ? PcctiJni.AccessMode.Shared : PcctiJni.AccessMode.Exclusive;
        int hCt = _jni.initEx(channelConfig.getName(), accessMode);
        try
        {
            // The config id, which assertChannelConfig restricts to 1, is passed to createHandle
            // together with the terminal handle just opened.
            int hCard = _jni.createHandle(hCt, channelConfig.getId());
            return new PcctiSlotChannel(channelConfig, this, hCt, hCard);
        }
        catch (PcctiException e)
        {
            // Closing the terminal handle before rethrowing ensures that a failed card handle
            // leaves no terminal open.
            _jni.close(hCt);
            throw e;
        }
    }

    /**
     * Releases the handles of a closed slot. {@inheritDoc}
     */
    protected void internalCloseSlot(SlotChannel slot)
    {
        // The cast expects a slot built by internalCreateSlot; any other SlotChannel type throws
        // ClassCastException.
        PcctiSlotChannel channel = (PcctiSlotChannel) slot;
        try
        {
            // The card handle is released before the terminal handle. Each release has its own
            // try, so a failed deleteHandle does not leave the terminal open, and closing a slot
            // never throws PcctiException.
            _jni.deleteHandle(channel.getCardHandle());
        }
        catch (PcctiException e)
        {
            // the terminal is closed anyway
        }
        try
        {
            _jni.close(channel.getTerminalHandle());
        }
        catch (PcctiException e)
        {
            // nothing more to release
        }
    }

    void ejectIcc(int cth, int ejectMode) throws PcctiException
    {
        _jni.ejectIcc(cth, 0, ejectMode);
    }

    /**
     * Reads the ICC status bytes of all slots with the CT-BCS command GET STATUS.
     *
     * @param cth the terminal handle
     * @return one status byte per slot
     */
    int[] getStatus(int cth) throws PcctiException
    {
        // The command goes out through the same send path that carries card commands.
        Bytes rsp = _jni.send(cth, new Bytes("2013008000"));
        int length = rsp.getLength();
        // Expected reply: 0x80, a count, the status bytes, then 90 00. For example, 80 02 s1 s2 90
        // 00 has length 6 and passes this check.
        if (length < 4 || rsp.get(0) != 0x80 || rsp.get(length - 2) != 0x90 || rsp.get(length - 1) != 0x00)
        {
            throw new PcctiException("unexpected response to GET STATUS: " + rsp, PcctiException.ErrorCode.CtSwErr);
        }
        // The byte at index 1 gives the array size, and the status bytes are read from index 2
        // onward; in the example above, status = {s1, s2}.
        int[] status = new int[rsp.get(1)];
        for (int i = 0; i < status.length; i++)
        {
            status[i] = rsp.get(2 + i);
        }
        return status;
    }

    /**
     * These forwarders pass the caller's terminal handle straight to the shared PcctiJni and add
     * no checks of their own.
     */
    int iccStatus(int cth) throws PcctiException
    {
        return _jni.iccStatus(cth);
    }

    Bytes requestIcc(int cth, int requestMode) throws PcctiException
    {
        return _jni.requestIcc(cth, requestMode);
    }

    Bytes reset(int cth) throws PcctiException
    {
        return _jni.reset(cth);
    }

    Bytes send(int cth, Bytes command) throws PcctiException
    {
        return _jni.send(cth, command);
    }

    void setAccessControl(int cth, int feature, int timeout) throws PcctiException
    {
        _jni.setAccessControl(cth, feature, timeout);
    }
}

package com.melnerio.offcard.terminal.pccti.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.CardChannelFactory;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.pccti.PcctiException;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;

import java.util.ArrayList;

/**
 * Combines channels reported by PC/CTI with a static list set by reconfigure. startup must run
 * before listing or opening channels.
 */
public class PcctiCardChannelFactory extends CardChannelFactory {
    private final static int DefaultListMode = 0x04; // 'MISC' flag

    /**
     * Volatile because reconfigure writes it under the lock, while getChannelList reads it without
     * the lock.
     */
    volatile int _listMode = DefaultListMode;
    private PcctiSlotChannelManager _manager;
    private volatile boolean _started;

    private void assertStarted() {
        if (!_started) throw new IllegalStateException("factory not started");
    }


    @Override
    public ChannelConfig[]  getChannelList() throws PcctiException {
        assertStarted();

        // get config entries returned by PC/CTI
        ArrayList list = new ArrayList();
        // The class name is passed along. openChannel and openMonitor accept only configs whose
        // creator is empty or equals this class name.
        Util.append(list, _manager.getChannelList(_listMode, getClass().getName()));

        // get statically configured entries
        Util.append(list, getStaticChannelList());

        // return combined (and filtered) list
        return filter((ChannelConfig[]) Util.toArray(list, ChannelConfig.class));
    }

    @Override
    public ICardChannel openChannel (IChannelConfig config) throws TerminalException {
        // A null or empty creator is accepted. The check runs before assertStarted, so a mismatch
        // gives IllegalArgumentException even on a stopped factory.
        String creator = config.getCreator();
        if (creator != null && creator.length() > 0 && !getClass().getName().equals(creator))
            throw new IllegalArgumentException("creator mismatch");

        assertStarted();
        return _manager.openChannel(config);
    }

    @Override
    public IChannelMonitor openMonitor (IChannelConfig config)
        throws TerminalException
    {
        String creator = config.getCreator();
        if (creator != null && creator.length() > 0 && !getClass().getName().equals(creator))
            throw new IllegalArgumentException("creator mismatch");

        assertStarted();
        return _manager.openMonitor(config);
    }

    /**
     * Replaces the static list. Empty and duplicate names are dropped, and the first occurrence
     * wins. The list mode is left unchanged.
     */
    public synchronized void reconfigure(IChannelConfig config[]) {
        // clear previous configuration
        _staticChannelConfigs.clear();
        _staticChannelNames.clear();

        for (int i = 0; i < config.length; i++) {
            String name = config[i].getName();
            if (name.length() > 0 && !_staticChannelNames.contains(name)) {
                _staticChannelNames.add(name);
                _staticChannelConfigs.add(new ChannelConfig(name));
            }
        }
    }

    /**
     * Format is "modes|name|name...", where modes is a ';'-separated mix of PCSC, MISC and CTAPI.
     * For example, "PCSC;CTAPI|COM3" gives mode 0x03 and static channel COM3. A null or empty
     * string restores mode 0x04 with COM1 and COM2.
     */
    public synchronized void reconfigure(String config) {
        // clear previous configuration
        _staticChannelConfigs.clear();
        _staticChannelNames.clear();

        // check whether list is not null or empty
        if (config == null || config.length() == 0) {
            // set default 'List' return mode
            _listMode = DefaultListMode;

            // initialize static channel list with COM1 and COM2
            _staticChannelConfigs.add(new ChannelConfig("COM1"));
            _staticChannelConfigs.add(new ChannelConfig("COM2"));
            return;
        }

        // break config info into tokens
        String st[] = Legacy.split(config, "|");

        // get 'List' return mode
        if (st.length == 0 || st[0].length() == 0) {
            // set default 'List' return mode
            _listMode = DefaultListMode;
        } else {
            // start with an empty 'List' return mode bitmask
            _listMode = 0;

            // concatenate bitmask according to modes specified in the 'List' token
            String list[] = Legacy.split(st[0], ";");
            for (int i = 0; i < list.length; i++) {
                if ("PCSC".equals(list[i]))
                    _listMode |= 0x01;
                else if ("MISC".equals(list[i]))
                    _listMode |= 0x04;
                else if ("CTAPI".equals(list[i]))
                    _listMode |= 0x02;
                // if value is unknown, ignore entry
            }

            // if all mode elements were ignored, fall back to default
            if (_listMode == 0) _listMode = DefaultListMode;
        }

        // create static channel list
        for (int i = 1; i < st.length; i++) {
            // Names seen earlier are skipped, so "|COM3|COM3" yields one COM3 entry.
            if (st[i].length() > 0 && !_staticChannelNames.contains(st[i])) {
                _staticChannelNames.add(st[i]);
                _staticChannelConfigs.add(new ChannelConfig(st[i]));
            }
        }
    }

    /**
     * Only clears the flag. The manager and static list are kept, so startup can run again.
     */
    public void shutdown() {
        _started = false;
    }

    /**
     * The manager is fetched once and kept across restarts. _started is set last, after the static
     * list is built.
     */
    public void startup(String config) throws PcctiException {
        if (_manager == null) _manager = PcctiSlotChannelManager.getInstance();

        // read static configuration
        reconfigure(config);
        _started = true;
    }
}

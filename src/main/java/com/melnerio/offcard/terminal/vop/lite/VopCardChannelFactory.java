package com.melnerio.offcard.terminal.vop.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.CardChannelFactory;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;

import java.util.Iterator;

/**
 * This class implements a VCard static channel factory.
 * For each virtual card slot of the VCard this factory may create a card channel (static).
 * <p>For available channel types see
 * {@linkplain com.melnerio.offcard.terminal.lite.SlotCardChannel SlotCardChannel}.
 * <p>
 * A card channel is created to the static card channel host/port.
 * <p>
 * Present reconfiguration of static channels by an external supplied static channel configuration(s).
 * <p>Format of static channel configuration<br>
 * <pre>{@code StaticChannelConfig = channel[ "|" channel ]
 * channel = ChannelName[ ";" ChannelHost[ ";" ChannelPort] ]}</pre>
 * This example demonstrates a static channel configuration with a channel name only:
 * <pre>{@code static1}</pre>
 * This example demonstrates a static channel configuration with a channel name, host and port:
 * <pre>{@code static2;127.0.0.1;2000}</pre>
 * With host and port extensions to a static channel configuration, each virtual card is routed to a different
 * virtual card connector, whereas absent host and port extensions default to
 * {@linkplain com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory.DefaultParameter DefaultParameter}.
 * See {@linkplain com.melnerio.offcard.terminal.vop.lite.VopSlotChannelManager VopSlotChannelManager}.
 * <p>
 * Configuration is implemented for this channel factory by enabling each instance
 * of this channel factory to have unique static channel inventory.
 *
 * @see com.melnerio.offcard.terminal.vop.lite.VopCardChannel
 * @see com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory.DefaultParameter
 * @see com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory.ChannelConfigParameter
 * @see com.melnerio.offcard.terminal.vop.lite.VopSlotChannelManager
 */
public class VopCardChannelFactory extends CardChannelFactory {

    /**
     * Fallback values for static channels that give no host or port. Port is a string because it
     * is stored as a channel parameter.
     */
    public abstract static class DefaultParameter {
	public static final String Host = "localhost";
	public static final String Port = "2000";
	public static final int DEFAULT_TIMEOUT = 3000;
    }

    /**
     * Keys under which host and port are stored in each ChannelConfig.
     */
    public abstract static class ChannelConfigParameter {
	public static final String Host = "Host";
	public static final String Port = "Port";
    }

    private void addStaticChannelConfig(String staticChannel) {
	String[] parts = Legacy.split(staticChannel, ";");
	if (parts.length > 0 && parts[0].length() > 0 && !_staticChannelNames.contains(parts[0])) {
	    ChannelConfig _config = new ChannelConfig(parts[0]);
	    _config.setOpenTimeout(DefaultParameter.DEFAULT_TIMEOUT);
	    _config.setParameter(ChannelConfigParameter.Host, Util.assign(parts.length > 1 ? parts[1] : null,
		    DefaultParameter.Host));
	    _config.setParameter(ChannelConfigParameter.Port, Util.assign(parts.length > 2 ? parts[2] : null,
		    DefaultParameter.Port));
	    _staticChannelConfigs.add(_config);
	    _staticChannelNames.add(parts[0]);
	}
    }

    /**
     * Matches by name only, not by host or port. It is synchronized with reconfigure so the list
     * cannot be cleared during the scan.
     */
    private synchronized void assertConfig(IChannelConfig config) {
	Iterator<IChannelConfig> it = _staticChannelConfigs.iterator();
	while (it.hasNext()) {
	    IChannelConfig staticConfig = it.next();
	    if (staticConfig.getName().equals(config.getName())) {
		return;
	    }
	}
	throw new IllegalArgumentException("channel configuration not supported by this channel factory");
    }

    public ChannelConfig[] getChannelList() {
	return filter(this.getStaticChannelList());
    }

    public ICardChannel openChannel(IChannelConfig config) throws TerminalException {
	String _creator = config.getCreator();
	// A null or empty creator is accepted; otherwise it must equal the runtime class name. The
	// caller's config is then passed on as given, with only its name checked against the
	// inventory.
	if (_creator != null && _creator.length() > 0 && !getClass().getName().equals(_creator)) {
	    throw new IllegalArgumentException("creator mismatch");
	}
	assertConfig(config);
	return VopSlotChannelManager.getInstance().openChannel(config);
    }

    public IChannelMonitor openMonitor(IChannelConfig config) throws TerminalException {
	String _creator = config.getCreator();
	// Same creator and inventory checks as openChannel.
	if (_creator != null && _creator.length() > 0 && !getClass().getName().equals(_creator)) {
	    throw new IllegalArgumentException("creator mismatch");
	}
	assertConfig(config);
	return VopSlotChannelManager.getInstance().openMonitor(config);
    }

    /**
     * Replaces the whole inventory rather than merging into it. Empty and repeated names are
     * skipped, and host and port fall back to DefaultParameter.
     */
    public synchronized void reconfigure(IChannelConfig[] config) {
	_staticChannelConfigs.clear();
	_staticChannelNames.clear();
	for (int i = 0; i < config.length; i++) {
	    String name = config[i].getName();
	    if (name.length() > 0 && !_staticChannelNames.contains(name)) {
		String host = config[i].getParameter(ChannelConfigParameter.Host);
		String port = config[i].getParameter(ChannelConfigParameter.Port);
		ChannelConfig _config = new ChannelConfig(name);
		_config.setOpenTimeout(DefaultParameter.DEFAULT_TIMEOUT);
		_config.setParameter(ChannelConfigParameter.Host, Util.assign(host,
			DefaultParameter.Host));
		_config.setParameter(ChannelConfigParameter.Port, Util.assign(port,
			DefaultParameter.Port));

		// Names and configs are added together so both collections stay in step.
		_staticChannelNames.add(name);
		_staticChannelConfigs.add(_config);
	    }
	}
    }

    public synchronized void reconfigure(String staticChannelConfig) {
	_staticChannelConfigs.clear();
	_staticChannelNames.clear();
	// A null or empty string leaves the inventory empty, so assertConfig then rejects every
	// channel.
	if (staticChannelConfig != null && staticChannelConfig.length() > 0) {
	    String[] channelConfig = Legacy.split(staticChannelConfig, "|");
	    for (int i = 0; i < channelConfig.length; i++) {
		addStaticChannelConfig(channelConfig[i]);
	    }
	}
    }

    /**
     * Nothing to release; the static inventory stays as configured.
     */
    public void shutdown() {
    }

    public void startup(String staticChannelConfig) {
	reconfigure(staticChannelConfig);
    }

}

/*
 * Supplies the single SlotChannelManager for smartcardio slots. The instance is created lazily
 * under the class lock, it accepts only channel id 1, and it builds one SmartcardioSlotChannel for
 * each slot it is asked to create.
 */
package com.melnerio.offcard.terminal.smartcardio.lite;

import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;

class SmartcardioSlotChannelManager extends SlotChannelManager {
	//---Attributes---//
	private static SmartcardioSlotChannelManager _instance;
	
	//-- life-cycle ---//
	/**
	 * Factory method for manager singleton.
	 * @return manager singleton
	 */
	static synchronized SmartcardioSlotChannelManager getInstance() {
		// Because the getter is synchronized, concurrent first calls still create only one
		// instance.
		if (_instance == null) {
			_instance = new SmartcardioSlotChannelManager();
		}
		
		return _instance;
	}

	/**
	 * Private singleton constructor
	 */
	private SmartcardioSlotChannelManager() {
		super();
	}
	
	//--- Operations ---//
	@Override
	protected void assertChannelConfig(IChannelConfig config) {
		// Any id other than 1 is rejected before a slot is created.
		if (config.getId() != 1) {
			throw new IllegalArgumentException(
					"channel identifier not supported: " + Integer.toString(config.getId()));
		}
	}

	@Override
	protected SlotChannel internalCreateSlot(IChannelConfig config) {
		return new SmartcardioSlotChannel(config);
	}
}

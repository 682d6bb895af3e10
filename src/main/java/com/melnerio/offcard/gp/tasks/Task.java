package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A <code>Task</code> is the abstract base class of all
 * implementations of interface {@link ITask}.
 * @see ITask
 * @see ITaskEngine
 */
public abstract class Task implements ITask {
	/**
	 * The name of the <code>Task</code>.
	 */
	protected String _name = "";

	/**
	 * In general a <code>Task</code> is not interested
	 * in execution status reports, therefore this operation does nothing.
	 */
	public void acceptUpdateHandler(ITaskUpdateHandler taskUpdateHandler) {
		return;
	}

	/**
	 * The channel state is written back on success or on a CardException. Any other exception
	 * skips setChannelState.
	 */
	public void execute(ITaskEngine taskEngine) throws TerminalException {
		GpChannelState gpState = getChannelState(taskEngine);
		try {
			Task.this.internalExecute(taskEngine, gpState);
			taskEngine.getChannel().setChannelState(gpState);
		}
		catch (CardException e) {
			// 0x6985: conditions of use not satisfied, the secure channel is lost
			if (e.getStatusWord() == 0x6985) {
				if (taskEngine.getSelectedCardApplet() != null)
					taskEngine.getSelectedCardApplet().closeSecureChannel();
				gpState.setSelected(null);
				gpState.setSecured(GpSecureChannel.SecurityLevel.None);
			}
			// The updated state is stored before the exception propagates.
			taskEngine.getChannel().setChannelState(gpState);
			throw e;
		}
	}

	/**
	 * A missing channel state, or one that is not a GpChannelState, is replaced by a fresh
	 * GpChannelState.
	 */
	protected static GpChannelState getChannelState(ITaskEngine taskEngine) {
		GpChannelState gpState = null;
		try {
			gpState =
				(GpChannelState)taskEngine.getChannel().getChannelState();
		}
		catch (ClassCastException e) {}
		if (gpState == null) gpState = new GpChannelState();
		return gpState;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Does nothing by default, so execute only stores the channel state back.
	 */
	protected void internalExecute(ITaskEngine taskEngine,
			GpChannelState gpState)
	throws TerminalException {}

	public Element saveXml(Element parent) throws XmlSaveException {
		return saveXml(parent, "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", null);
	}

	public Element saveXml(Element parent, String localName)
	throws XmlSaveException {
		return saveXml(parent, "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", localName);
	}

	public void setName(String name) {
		_name = Util.assign(name);
	}

	/**
	 * The format argument is ignored.
	 */
	public String toString(boolean inclResult, ITaskFormat tf) {
		return toString(inclResult);
	}
}

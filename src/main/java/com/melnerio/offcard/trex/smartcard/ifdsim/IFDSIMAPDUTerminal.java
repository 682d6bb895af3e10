/*
 * Binds one interface of a simulated reader to a lazily created virtual card of a given card type,
 * and passes lifecycle, version queries and session creation to an IFDSIMMultiInterfaceTerminal
 * parent. The parent is either fetched from Factory and owned, so configure reaches it, or handed
 * in by MultiInterfaceTerminal.createSingleInterfaceTerminal and shared. configure must run before
 * the card is created, because the terminal index, name, protocol and virtual card index it reads
 * are what the parent uses to build the card. Sessions are tracked through soft references, so
 * creating, deleting or dropping the card can be pushed into every session still alive.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.MultiInterfaceTerminal;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public abstract class IFDSIMAPDUTerminal<C extends Card> extends APDUTerminal<IFDSIMTerminalSession, ByteCommand, ByteResponse, ByteResponse> implements Configurable {

	/**
	 * Card class handed to the parent when the virtual card is built; never null once construction
	 * succeeds.
	 */
	private Class<C> cardType;
	protected IFDSIMMultiInterfaceTerminal parentTerminal;
	/**
	 * True only for a parent supplied by createSingleInterfaceTerminal; configure then leaves the
	 * parent's configuration alone.
	 */
	private boolean parentTerminalIsShared;
	/**
	 * Terminal index, name and protocol come from the inner section and default to -1, null and
	 * whatever getIFDSIMProtocol returns; they are passed unchanged to the parent when the card is
	 * created.
	 */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
	private int ifdsimTerminalIndex;

	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
	private String ifdsimTerminalName;

	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
	private int ifdsimProtocol;

	/**
	 * Read from the outer section, not the inner one, and -1 when the key is absent.
	 */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
	private int virtualCardIndex;

	/**
	 * Null until getVirtualCard(true) runs, and again after deleteVirtualCard or once closed.
	 */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
	private C card = null;

	/**
	 * Soft references keep tracking from holding sessions alive; cleared entries are pruned
	 * whenever the list is walked. The list becomes null on close, which is why isClosed checks
	 * it.
	 */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
	private ArrayList<SoftReference<IFDSIMTerminalSession>> terminalSessions = new ArrayList<>();

	volatile int interfaceID;
	/**
	 * Physical interface id shared by all sessions of this terminal; 0 means none has been
	 * allocated yet.
	 */
	private volatile int terminalInterfaceID;

	/**
	 * Standalone form: after validating the arguments it obtains its own parent from Factory keyed
	 * by simple class name and subtype, e.g. "MyTerminal|A", and marks it as owned.
	 */
	protected IFDSIMAPDUTerminal(@LogFormat(prefix = "cardType=") Class<C> cardType, @LogFormat(prefix = "subtype=") String subType) {
		super(subType);
		interfaceID = 0;
		terminalInterfaceID = 0;
		String className = ClassUtil.getSimpleClassName(getClass());
		if (cardType == null) {
			throw new IllegalArgumentException(className + " requires a card type");
		} else if ((subType == null) || (subType.length() == 0)) {
			throw new IllegalArgumentException(className + " requires a subtype");
		}
		this.cardType = cardType;
		parentTerminal = Factory.getInstance(IFDSIMMultiInterfaceTerminal.class, className + '|' + subType);
		this.parentTerminalIsShared = false;
	}

	/**
	 * Shared-parent form: besides validating the arguments, it throws
	 * UnsupportedOperationException unless MultiInterfaceTerminal.createSingleInterfaceTerminal
	 * appears among its callers.
	 */
	protected IFDSIMAPDUTerminal(@LogFormat(prefix = "parent=") IFDSIMMultiInterfaceTerminal parentTerminal, @LogFormat(prefix = "cardType=") Class<C> cardType, @LogFormat(prefix = "subtype=") String subType) {
		super(subType);
		interfaceID = 0;
		terminalInterfaceID = 0;
		Objects.requireNonNull(parentTerminal);
		if (cardType == null) {
			throw new IllegalArgumentException(ClassUtil.getSimpleClassName(getClass()) + " requires a card type");
		} else if ((subType == null) || (subType.length() == 0)) {
			throw new IllegalArgumentException(ClassUtil.getSimpleClassName(getClass()) + " requires a subtype");
		}
		boolean isIFDSIMCallback = false;
		// The whole stack is scanned, so the factory method may sit any number of frames up, for
		// example behind a subclass constructor.
		for (StackTraceElement ste : new Throwable().getStackTrace()) {
			if (MultiInterfaceTerminal.class.getName().equals(ste.getClassName()) && "createSingleInterfaceTerminal".equals((ste.getMethodName()))) {
				isIFDSIMCallback = true;
			}
		}
		if (!isIFDSIMCallback) {
			throw new UnsupportedOperationException(ClassUtil.getSimpleClassName(getClass()) + " must be created using " + MultiInterfaceTerminal.class.getSimpleName() + ".createSingleInterfaceTerminal()");
		}
		this.cardType = cardType;
		this.parentTerminal = parentTerminal;
		this.parentTerminalIsShared = true;
	}

	final IFDSIMMultiInterfaceTerminal.StartMode getStartIFDSIM() {
		return parentTerminal.getStartIFDSIM();
	}

	/**
	 * Returns the cached card, building it through the parent only when none exists and create is
	 * true, so with create false the result may be null. After building, it gives the new card to
	 * each live session and prunes collected ones. Throws IllegalStateException once closed.
	 */
	final synchronized C getVirtualCard(boolean create) {
		if (isClosed()) {
			throw new IllegalStateException(toString() + " is closed");
		} else if ((card == null) && create) {
			card = parentTerminal.getVirtualCard(cardType, ifdsimTerminalIndex, ifdsimTerminalName, ifdsimProtocol, virtualCardIndex);
			for (Iterator<SoftReference<IFDSIMTerminalSession>> iter = terminalSessions.iterator(); iter.hasNext(); ) {
				SoftReference<IFDSIMTerminalSession> sessionRef = iter.next();
				IFDSIMTerminalSession terminalSession = sessionRef.get();
				if (terminalSession != null) {
					terminalSession.setCard(card);
				} else {
					iter.remove();
				}
			}
			terminalSessions.trimToSize();
		}
		return card;
	}

	/**
	 * Detaches the card from live sessions before asking the parent to delete it; the finally
	 * clears the field even if the parent throws, so the next getVirtualCard(true) builds a fresh
	 * card.
	 */
	final synchronized void deleteVirtualCard() {
		try {
			for (Iterator<SoftReference<IFDSIMTerminalSession>> iter = terminalSessions.iterator(); iter.hasNext(); ) {
				SoftReference<IFDSIMTerminalSession> sessionRef = iter.next();
				IFDSIMTerminalSession terminalSession = sessionRef.get();
				if (terminalSession != null) {
					terminalSession.setCard(null);
				} else {
					iter.remove();
				}
			}
			terminalSessions.trimToSize();
			parentTerminal.deleteVirtualCard(card);
		} finally {
			card = null;
		}
	}

	/**
	 * The ConfigSection cannot be reused with the IFDSIMMultiInterfaceTerminal, hence we use the ConfigSection name to access the additional settings
	 *
	 * @param config ConfigSection
	 * @param configFile Configuration
	 */
	@Override
	@NotLogged
	public void configure(ConfigSection config, Configuration configFile) {
		// The inner section is found by name, e.g. section "Reader" with subtype "A" reads
		// "Reader/A", while VirtualCardIndex still comes from the outer section.
		ConfigSection innerConfig = configFile.getSection(config.getName() + '/' + getSubType());
		if (!parentTerminalIsShared) {
			parentTerminal.configure(config, configFile);
		}
		this.virtualCardIndex = config.getValue("VirtualCardIndex", -1);
		ifdsimTerminalIndex = innerConfig.getValue("TerminalIndex", -1);
		ifdsimTerminalName = innerConfig.getValue("TerminalName", (String) null);
		ifdsimProtocol = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocol(innerConfig, "Protocol", null);
	}

	/**
	 * Closes the parent, which isClosed then reports as this terminal being closed, detaches the
	 * card from live sessions and drops the list; a second call does nothing.
	 */
	@Override
	public synchronized void close() {
		if (!isClosed()) {
			parentTerminal.close();
			this.card = null;
			for (SoftReference<IFDSIMTerminalSession> sessionRef: this.terminalSessions) {
				IFDSIMTerminalSession session;
				if ((session = sessionRef.get()) != null) {
					session.setCard(null);
				}
			}
			this.terminalSessions.clear();
			this.terminalSessions = null;
		}
	}

	/**
	 * Closed state comes from the parent, so closing a shared parent closes this terminal too; the
	 * first time closure is seen, the card and session list are released as in close.
	 */
	@Override
	@NotLogged
	public boolean isClosed() {
		boolean closed = parentTerminal.isClosed();
		if (closed) {
			if (card != null) {
				card = null;
			}
			if (terminalSessions != null) {
				for (SoftReference<IFDSIMTerminalSession> sessionRef: terminalSessions) {
					IFDSIMTerminalSession session;
					if ((session = sessionRef.get()) != null) {
						session.setCard(null);
					}
				}
				terminalSessions.clear();
				terminalSessions = null;
			}
		}
		return closed;
	}

	/**
	 * Passes the current card, which is still null if getVirtualCard(true) has not run.
	 */
	@NotLogged
	@Override
	public synchronized String getTerminalVersion() {
		if (isClosed()) {
			throw new IllegalStateException(toString() + " is closed");
		}
		return parentTerminal.getTerminalVersion(card);
	}

	/**
	 * The parent builds the session with the current card, possibly null; because the session is
	 * tracked, a later getVirtualCard(true) supplies the card. Each call also prunes collected
	 * entries.
	 */
	@Override
	public synchronized IFDSIMTerminalSession createTerminalSession(TestContext testContext) {
		if (isClosed()) {
			throw new IllegalStateException(toString() + " is closed");
		}
		IFDSIMTerminalSession terminalSession = parentTerminal.createTerminalSession(testContext, card);
		// Allocated once, so every session created here reports the same physical interface.
		if (terminalInterfaceID == 0) {
			terminalInterfaceID = Session.createUniquePhysicalInterfaceID();
		}
		terminalSession.setPhysicalInterfaceID(terminalInterfaceID);
		terminalSessions.add(new SoftReference<IFDSIMTerminalSession>(terminalSession));
		// drop references to sessions that have already been collected
		for (Iterator<SoftReference<IFDSIMTerminalSession>> iter = terminalSessions.iterator(); iter.hasNext(); ) {
			SoftReference<IFDSIMTerminalSession> sessionRef = iter.next();
			if (sessionRef.get() == null) {
				iter.remove();
			}
		}
		terminalSessions.trimToSize();
		return terminalSession;
	}

	public synchronized IFDSIMMultiInterfaceTerminal getParentTeminal() {
		return parentTerminal;
	}
}

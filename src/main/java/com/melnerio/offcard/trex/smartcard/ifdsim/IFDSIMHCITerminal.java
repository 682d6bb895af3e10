/*
 * Gives an ETSI HCI terminal an SWP virtual card from the IFDSIM simulator. The card is reached
 * through a parent multi-interface terminal, which is either obtained privately from Factory or
 * passed in and shared. getVirtualCard creates the card lazily and hands it to every
 * still-reachable terminal session; deleteVirtualCard, close and a closed parent detach it from
 * those sessions again. Terminal sessions are held only through soft references and are pruned
 * whenever the list is walked. configure must run before the first card is created, because the
 * card lookup uses the index, name and protocol it stores.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SwpCard;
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
import com.melnerio.offcard.trex.smartcard.etsi.HCITerminal;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

public class IFDSIMHCITerminal extends HCITerminal<IFDSIMTerminalSession, ByteCommand, ByteResponse, ByteResponse> implements Configurable {
    protected IFDSIMMultiInterfaceTerminal parentTerminal;
    
    /**
     * True when the parent was passed in through createSingleInterfaceTerminal; configure then
     * leaves the parent's own configuration alone.
     */
    private boolean parentTerminalIsShared;
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
    private int ifdsimTerminalIndex;
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
    private String ifdsimTerminalName;
    private int ifdsimProtocol;
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
    private int virtualCardIndex;
    
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
    private SwpCard card = null;
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
    private ArrayList<SoftReference<IFDSIMTerminalSession>> terminalSessions = new ArrayList<>();
    /**
     * Zero means not yet allocated; each ID is allocated once and then reused by every session of
     * its kind.
     */
    private volatile int interfaceID = 0;
    private volatile int terminalInterfaceID = 0;
    
    protected IFDSIMHCITerminal(@LogFormat(prefix="subtype=") String subtype)
    {
      super(subtype);
      String className = ClassUtil.getSimpleClassName(getClass());
      if ((subtype == null) || (subtype.length() == 0))
        throw new IllegalArgumentException(className + " requires a subtype");
      // The key joins the simple class name and the subtype with '|', e.g. subtype "SIM1" gives
      // "IFDSIMHCITerminal|SIM1".
      this.parentTerminal = Factory.getInstance(IFDSIMMultiInterfaceTerminal.class, className + '|' + subtype);
      this.parentTerminalIsShared = false;
    }
    
    protected IFDSIMHCITerminal(@LogFormat(prefix="parent=") IFDSIMMultiInterfaceTerminal parent, @LogFormat(prefix="subtype=") String subtype) {
      super(subtype);
      if (parent == null)
        throw new NullPointerException();
      if ((subtype == null) || (subtype.length() == 0))
        throw new IllegalArgumentException(ClassUtil.getSimpleClassName(getClass()) + " requires a subtype");
      // only allowed when invoked from MultiInterfaceTerminal.createSingleInterfaceTerminal()
      boolean callFound = false;
      // Walks the whole stack, so the factory method may be any caller up the chain. A frame
      // reports the declaring class, so an override of createSingleInterfaceTerminal passes only
      // if it reaches MultiInterfaceTerminal's own version.
      for (StackTraceElement ste : new Throwable().getStackTrace()) {
        if ((MultiInterfaceTerminal.class.getName().equals(ste.getClassName())) && ("createSingleInterfaceTerminal".equals(ste.getMethodName())))
          callFound = true;
      }
      if (!callFound) {
        throw new UnsupportedOperationException(ClassUtil.getSimpleClassName(getClass()) + " must be created using " + MultiInterfaceTerminal.class.getSimpleName() + ".createSingleInterfaceTerminal()");
      }
      this.parentTerminal = parent;
      this.parentTerminalIsShared = true;
    }
    
    final IFDSIMMultiInterfaceTerminal.StartMode getStartIFDSIM()
    {
      return this.parentTerminal.getStartIFDSIM();
    }
    
    final synchronized SwpCard getVirtualCard(boolean createIfMissing) {
      // Checked first because isClosed also drops the card and the sessions when the parent has
      // closed.
      if (isClosed()) {
        throw new IllegalStateException(toString() + " is closed");
      }
      // With createIfMissing false this only returns the current card, which is null until one has
      // been created.
      if ((this.card == null) && (createIfMissing)) {
        this.card = this.parentTerminal.getVirtualCard(SwpCard.class, this.ifdsimTerminalIndex, this.ifdsimTerminalName, 5, this.virtualCardIndex);
        
        // Applies the protocol read by configure before any session receives the card.
        IFDSIMInvoker.invoke(this.card, null, "setInternalProtocol", this.ifdsimProtocol);
        
        // Hands the new card to live sessions, including those created earlier with a null card,
        // and drops references whose session has been collected.
        Iterator<SoftReference<IFDSIMTerminalSession>> it = this.terminalSessions.iterator();
        while (it.hasNext()) {
          SoftReference<IFDSIMTerminalSession> ref = it.next();
          IFDSIMTerminalSession session;
          if ((session = ref.get()) != null) {
            session.setCard(this.card);
          }
          else {
            it.remove();
          }
        }
        this.terminalSessions.trimToSize();
      }
      return this.card;
    }
    
    final synchronized void deleteVirtualCard()
    {
      try
      {
        // Sessions are detached before the parent deletes the card. The finally block clears the
        // field even if that deletion throws, so the next getVirtualCard(true) asks the parent for
        // a fresh card.
        Iterator<SoftReference<IFDSIMTerminalSession>> it = this.terminalSessions.iterator();
        while (it.hasNext()) {
          SoftReference<IFDSIMTerminalSession> ref = it.next();
          IFDSIMTerminalSession session;
          if ((session = ref.get()) != null) {
            session.setCard(null);
          }
          else {
            it.remove();
          }
        }
        this.terminalSessions.trimToSize();
        this.parentTerminal.deleteVirtualCard(this.card);
      }
      finally { this.card = null;
      }
    }
    
    int getProtocol() {
      return this.ifdsimProtocol;
    }
    
    final synchronized void register(SwpCard card, Terminatable terminatable) {
      this.parentTerminal.register(card, terminatable);
    }
    
    final void unregister(Terminatable terminatable) {
      this.parentTerminal.unregister(terminatable);
    }
    
    @Override
    @NotLogged
    public void configure(ConfigSection section, Configuration configuration)
    {
      // Per-subtype settings live in a section named after the main section plus "/" and the
      // subtype, e.g. section "IFDSIM" with subtype "SIM1" reads "IFDSIM/SIM1".
      ConfigSection subsection = configuration.getSection(section.getName() + '/' + getSubType());
      
      if (!this.parentTerminalIsShared) {
        this.parentTerminal.configure(section, configuration);
      }
      // VirtualCardIndex comes from the main section, while terminal index, name and protocol come
      // from the subsection. An absent key gives -1 or null, and the protocol defaults to "CEM".
      this.virtualCardIndex = section.getValue("VirtualCardIndex", -1);
      this.ifdsimTerminalIndex = subsection.getValue("TerminalIndex", -1);
      this.ifdsimTerminalName = subsection.getValue("TerminalName", (String)null);
      this.ifdsimProtocol = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocol(subsection, "Protocol", "CEM");
    }
    
    @Override
    public synchronized void close()
    {
      if (!isClosed()) {
        // Closes the parent even when it is shared.
        this.parentTerminal.close();
        this.card = null;
        for (SoftReference<IFDSIMTerminalSession> ref : this.terminalSessions) {
          IFDSIMTerminalSession session;
          if ((session = ref.get()) != null)
            session.setCard(null);
        }
        this.terminalSessions.clear();
        this.terminalSessions = null;
      }
    }
    
    @Override
    @NotLogged
    public boolean isClosed() {
      boolean closed;
      // The closed state comes only from the parent, so a terminal whose parent was closed
      // elsewhere releases its card and detaches its sessions on the next check here. The null
      // check on the list limits this cleanup to one time.
      if (closed = this.parentTerminal.isClosed()) {
        if (this.card != null) {
          this.card = null;
        }
        if (this.terminalSessions != null) {
          for (SoftReference<IFDSIMTerminalSession> ref : this.terminalSessions) {
            IFDSIMTerminalSession session;
            if ((session = ref.get()) != null)
              session.setCard(null);
          }
          this.terminalSessions.clear();
          this.terminalSessions = null;
        }
      }
      return closed;
    }
    
    @Override
    @NotLogged
    public synchronized String getTerminalVersion() {
      if (isClosed()) {
        throw new IllegalStateException(toString() + " is closed");
      }
      // Passes the current card, which is null if getVirtualCard(true) has not run yet.
      return this.parentTerminal.getTerminalVersion(this.card);
    }
    
    @Override
    public synchronized IFDSIMHCISession createSession(TestContext context)
    {
      if (isClosed()) {
        throw new IllegalStateException(toString() + " is closed");
      }
      IFDSIMHCISession session = context.createSession(IFDSIMHCISession.class, this);
      // All HCI sessions of this terminal report one physical interface ID, allocated on first
      // use.
      if (this.interfaceID == 0) {
        this.interfaceID = Session.createUniquePhysicalInterfaceID();
      }
      session.setPhysicalInterfaceID(this.interfaceID);
      return session;
    }
    
    @Override
    public synchronized IFDSIMTerminalSession createTerminalSession(TestContext context)
    {
      if (isClosed()) {
        throw new IllegalStateException(toString() + " is closed");
      }
      // The card may still be null here; a later getVirtualCard(true) pushes the created card into
      // this session through the tracked reference.
      IFDSIMTerminalSession session = this.parentTerminal.createTerminalSession(context, this.card);
      if (this.terminalInterfaceID == 0) {
        this.terminalInterfaceID = Session.createUniquePhysicalInterfaceID();
      }
      session.setPhysicalInterfaceID(this.terminalInterfaceID);
      this.terminalSessions.add(new SoftReference<>(session));
      Iterator<SoftReference<IFDSIMTerminalSession>> it = this.terminalSessions.iterator();
      while (it.hasNext()) {
        SoftReference<IFDSIMTerminalSession> ref = it.next();
        if (ref.get() == null) {
          it.remove();
        }
      }
      this.terminalSessions.trimToSize();
      return session;
    }
}

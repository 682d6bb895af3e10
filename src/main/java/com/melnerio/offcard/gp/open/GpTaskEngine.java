/*
 * Runs GlobalPlatform card tasks against a shared environment object and keeps that environment's
 * card component cache and channel state in step with what the tasks learn. execute() takes the
 * environment lock, tells listeners a task is starting, passes the engine to the task, records the
 * task, then reports success or failure. A channel state or channel closed failure marks the
 * engine closed, and after that every task except a disconnect is skipped. The select, session and
 * update methods move the selected applet, change AIDs, add, replace or remove cached component
 * proxies, and fire cache events. Channel state (selected AID, security level, TAR, class byte) is
 * read from the channel and written back through getChannelState and setChannelState, and
 * openOtaSession uses it to decide whether the card must be reset first.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.components.GpApplet;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.tasks.DisconnectCardTask;
import com.melnerio.offcard.gp.tasks.ITask;
import com.melnerio.offcard.gp.tasks.ITaskEngine;
import com.melnerio.offcard.gp.tasks.ITaskListener;
import com.melnerio.offcard.gp.tasks.ITaskRecorder;
import com.melnerio.offcard.gp.tasks.TaskEngineException;
import com.melnerio.offcard.gp.tasks.TaskEvent;
import com.melnerio.offcard.gp.tasks.TaskRecorder;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link com.melnerio.offcard.gp.tasks.ITaskEngine}
 * for GlobalPlatform cards.
 */
public class GpTaskEngine implements ITaskEngine
{
  /**
   * Fixed AID that openOtaSession selects when no TAR is recorded and the default class byte is
   * used; closeOtaSession makes its cached proxy the selected applet again.
   */
  private static final Aid GsmAppletAid = new Aid("D2 76 00 00 05 AA 3F 01");
  /**
   * Shared environment that owns the channel, the lock, the issuer security domain proxy and the
   * component cache; card operations in this class go through it.
   */
  private GpEnvironment _open;
  /**
   * Receives each task that completes without throwing; generateReport pauses it while the report
   * is built and resumes it afterwards.
   */
  private TaskRecorder _recorder;
  /**
   * Raw set of ITaskListener, so registering the same listener twice keeps one entry;
   * fireTaskEvent copies it to an array before notifying.
   */
  private Set _taskListeners = new HashSet();
  private CapContentDeserialization _capContentDeserialization = CapContentDeserialization.Cache;
  private OtaScriptDeserialization _otaScriptDeserialization = OtaScriptDeserialization.Cache;
  /**
   * Compared with the OtaParameters class byte in openOtaSession when the channel has no TAR
   * recorded; a different value forces a card reset. Changed through setDefaultOtaClassByte.
   */
  private int _defaultOtaClassByte = 0x80;
  /**
   * Set when a task fails with ChannelStateException or ChannelClosedException; no method here
   * resets it, and while it is set execute() returns at once for every task except
   * DisconnectCardTask.
   */
  private boolean _closed;
  /**
   * Free-form properties; setProperty with a null value removes the key, so getProperty returns
   * null both for names never set and for names removed.
   */
  private Map _properties = new HashMap();
  
  /**
   * Constructor.
   * @param openEnviroment GP environment
   */
  public GpTaskEngine(final GpEnvironment openEnviroment)
  {
    _open = openEnviroment;
    // Each engine gets its own recorder, while the environment reference is shared with whoever
    // created it.
    _recorder = new TaskRecorder();
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#addTaskListener(com.melnerio.offcard.gp.tasks.ITaskListener)
   */
  public void addTaskListener(final ITaskListener listener)
  {
    _taskListeners.add(listener);
  }
  
  /**
   * Normalises a security domain AID: null and the issuer security domain's own AID both give
   * null, any other AID is returned unchanged. For example passing the ISD's AID returns null, so
   * being associated with the ISD is stored the same way as having no association.
   */
  private Aid assignSecurityDomainAid(final Aid securityDomainAid)
  {
    if (securityDomainAid == null)
    {
      return null;
    }
    if (_open.getIssuerSecurityDomain().getAid().equals(securityDomainAid))
    {
      return null;
    }
    else
    {
      return securityDomainAid;
    }
  }
  
  /**
   * Prefers the associated SD AID carried in the component's own properties and uses the caller's
   * AID only when the properties carry none; the result then goes through the ISD-to-null rule
   * above.
   */
  private Aid assignSecurityDomainAid(final Aid securityDomainAid,
                                      final ICardComponentProperties cardComponentProperties)
  {
    Aid compSdAid = cardComponentProperties.getAssociatedSdAid();
    if (compSdAid == null)
    {
      compSdAid = securityDomainAid;
    }
    return assignSecurityDomainAid(compSdAid);
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#closeHttpSession()
   */
  public void closeHttpSession()
  {
    // getSelectedCardApplet does not return null: with nothing selected it wraps a new GpApplet
    // built on the current channel, and that applet's HTTP channel decides whether anything is
    // closed.
    IGpApplet applet = getSelectedCardApplet();
    if (applet.getHttpChannel().isOpen())
    {
      applet.closeHttpSession();
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#closeOtaSession()
   */
  public void closeOtaSession()
  {
    IGpApplet applet = getSelectedCardApplet();
    if (applet.getOtaChannel().isOpen())
    {
      applet.closeOtaSession();
      // After the OTA session closes, channel state records the fixed applet as selected with no
      // security level, no TAR and class byte -1, so the next openOtaSession takes its no-TAR
      // branch.
      setChannelState(GsmAppletAid, GpSecureChannel.SecurityLevel.None, null, -1);
      // The selection becomes whatever proxy the cache holds for the fixed AID; getCardApplet with
      // false can give null, in which case nothing stays selected.
      _open.getCardComponentCache().setSelectedCardApplet(_open.getCardComponentCache().getCardApplet(GsmAppletAid, false));
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#disconnect(java.lang.String)
   */
  public void disconnect(final String disposition) throws TerminalException
  {
    try
    {
      // Only ICardChannel supports closing with a disposition; any other channel type fails the
      // cast and is reported as a TerminalException.
      ICardChannel channel = (ICardChannel)getChannel();
      channel.close(disposition);
    }
    catch (ClassCastException classCastException)
    {
      throw new TerminalException("Channel does not support disconnect operation");
    }
    // Reached only when close succeeds; the cached components belonged to the card just
    // disconnected and are dropped.
    _open.getCardComponentCache().clear();
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#execute(com.melnerio.offcard.gp.tasks.ITask)
   */
  public void execute(final ITask task) throws TerminalException
  {
    /*
     * exit if card is no longer present.......with exception of disconnect.
     */
    if ((_closed) && (!(task instanceof DisconnectCardTask)))
    {
      // Returns without events, execution or recording, so callers see no error for skipped tasks.
      return;
    }
    // The lock spans the starting event, execution, recording and the final event; the finally
    // block releases it on every exit path, including rethrown failures.
    _open.lock();
    try
    {
      // The executing event carries the applet selected before the task runs.
      fireTaskEvent(task, false, null);
      try
      {
        // The task receives this engine, so it can call back into select, the session methods and
        // the cache update methods while the lock is held.
        task.execute(this);
        // Recording comes before the executed event, and a task that throws is never recorded.
        _recorder.record(task);
        fireTaskEvent(task, true, null);
      }
      catch (RuntimeException e)
      {
        // Each failure path sends taskFailed and rethrows the same exception object unchanged.
        fireTaskEvent(task, true, e);
        throw e;
      }
      catch (ChannelStateException e)
      {
        // Closed-channel failures set _closed so later tasks other than DisconnectCardTask are
        // skipped.
        _closed = true;
        fireTaskEvent(task, true, e);
        throw e;
      }
      catch (ChannelClosedException e)
      {
        _closed = true;
        fireTaskEvent(task, true, e);
        throw e;
      }
      catch (TerminalException e)
      {
        // Any other terminal error is reported and rethrown but leaves the engine open for further
        // tasks.
        fireTaskEvent(task, true, e);
        throw e;
      }
    }
    finally
    {
      _open.unlock();
    }
  }
  
  /**
   * Picks one callback per listener: a non-null exception always means taskFailed whatever
   * executed says; otherwise executed chooses taskExecuted over taskExecuting. For example (task,
   * true, e) calls taskFailed and (task, false, null) calls taskExecuting.
   */
  private void fireTaskEvent(final ITask task,
                             final boolean executed,
                             final Exception taskException)
  {
    // No event object is built when there are no listeners.
    if (_taskListeners.isEmpty())
    {
      return;
    }
    TaskEvent event = new TaskEvent(task, _open.getCardComponentCache().getSelectedCardApplet(), taskException);
    // Iterating a snapshot array means a listener that adds or removes listeners during its
    // callback does not modify the set being looped over.
    ITaskListener[] trigger = (ITaskListener[])_taskListeners.toArray(new ITaskListener[_taskListeners.size()]);
    for (int i = 0; i < trigger.length; i++)
    {
      if (taskException != null)
      {
        trigger[i].taskFailed(event);
      }
      else if (executed)
      {
        trigger[i].taskExecuted(event);
      }
      else
      {
        trigger[i].taskExecuting(event);
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#generateReport(java.lang.String)
   */
  public String generateReport(final String name) throws TerminalException
  {
    // Delegates with a null description.
    return generateReport(name, null);
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#generateReport(java.lang.String, java.lang.String)
   */
  public String generateReport(final String name,
                               final String description) throws TerminalException
  {
    // Pauses only if recording was active and resumes in finally only in that case, so a recorder
    // that was already paused stays paused after the report.
    boolean isRecording = _recorder.isRecording();
    if (isRecording)
    {
      _recorder.pause();
    }
    try
    {
      return _open.internalGenerateReport(name, description);
    }
    catch (XmlSaveException e)
    {
      // XML save failures are wrapped so callers handle only TerminalException.
      throw new TerminalException(e);
    }
    finally
    {
      if (isRecording)
      {
        _recorder.resume();
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#getCapDeserialization()
   */
  public CapContentDeserialization getCapDeserialization()
  {
    return _capContentDeserialization;
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#getCardType()
   */
  public GpCardType getCardType()
  {
    // Reads the card type through a static call on GpEnvironment rather than through _open.
    return GpEnvironment.getCardType();
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#getChannel()
   */
  public IChannel getChannel()
  {
    return _open.getChannel();
  }
  
  /**
   * Returns the channel's own state object when it is a GpChannelState; a channel with no state,
   * or with a state of another class, gets a new GpChannelState, which is attached to the channel
   * only when setChannelState stores it.
   */
  private GpChannelState getChannelState()
  {
    GpChannelState state = null;
    try
    {
      // A state of another class throws ClassCastException here; it is swallowed so the null check
      // below supplies a fresh state.
      state = (GpChannelState)getChannel().getChannelState();
    }
    catch (ClassCastException e)
    {
      // passthru
    }
    if (state == null)
    {
      state = new GpChannelState();
    }
    return state;
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#getKeyRepository()
   */
  public GpKeyRepository getKeyRepository()
  {
    return _open.getKeyRepository();
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#getOtaScriptDeserialization()
   */
  public OtaScriptDeserialization getOtaScriptDeserialization()
  {
    return _otaScriptDeserialization;
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#getProperty(java.lang.String)
   */
  public Object getProperty(final String name)
  {
    return _properties.get(name);
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#getRecorder()
   */
  public ITaskRecorder getRecorder()
  {
    return _recorder;
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#getSelectedCardApplet()
   */
  public IGpApplet getSelectedCardApplet()
  {
    // With no selected proxy, a new GpApplet on the current channel is wrapped in a proxy that is
    // not added to the cache, so each call in that state builds a new applet. A
    // TaskEngineException passes through as is; any other exception, such as a failed cast to
    // IGpApplet, becomes a TaskEngineException with a fixed message.
    try
    {
      CardAppletProxy appletProxy = _open.getCardComponentCache().getSelectedCardApplet();
      if (appletProxy == null)
      {
        GpApplet applet = new GpApplet(_open.getChannel(), null);
        appletProxy = new CardAppletProxy(_open, applet);
      }
      IGpApplet app = (IGpApplet)appletProxy.getCardAppletImplementation();
      return app;
    }
    catch (TaskEngineException taskEngineException)
    {
      // Rethrown unchanged so the fixed message in the next handler does not replace its message.
      throw taskEngineException;
    }
    catch (Exception exception)
    {
      throw new TaskEngineException("Illegal applet selection state");
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#getSelectedIssuerSecurityDomain()
   */
  public IGpIssuerSecurityDomain getSelectedIssuerSecurityDomain()
  {
    // Throws rather than returning null when the selected applet, or the placeholder built for no
    // selection, is not an issuer security domain.
    IGpApplet app = getSelectedCardApplet();
    if (app instanceof IGpIssuerSecurityDomain)
    {
      return (IGpIssuerSecurityDomain)app;
    }
    else
    {
      throw new TaskEngineException("Illegal state: issuer security domain not selected");
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#getSelectedSecurityDomain()
   */
  public IGpSecurityDomain getSelectedSecurityDomain()
  {
    // An issuer security domain also passes this check, since getIssuerSecurityDomain below
    // returns an IGpIssuerSecurityDomain as an IGpSecurityDomain.
    IGpApplet app = getSelectedCardApplet();
    if (app instanceof IGpSecurityDomain)
    {
      return (IGpSecurityDomain)app;
    }
    else
    {
      throw new TaskEngineException("Illegal state: no security domain selected");
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#getIssuerSecurityDomain()
   */
  public IGpSecurityDomain getIssuerSecurityDomain()
  {
    // Reads the ISD proxy from the cache regardless of which applet is selected.
    IssuerSecurityDomainProxy sd = _open.getCardComponentCache().getIssuerSecurityDomain();
    if (sd == null)
    {
      throw new TaskEngineException("issuer security not available");
    }
    IGpIssuerSecurityDomain im = (IGpIssuerSecurityDomain)sd.getIssuerSecurityDomainImplementation();
    return im;
  }
  
  /**
   * True only for a non-null proxy whose cached privileges exist and include GlobalRegistry;
   * updateCardComponents uses it to decide whether a domain's scope covers every cached component
   * of a subset.
   */
  private boolean hasGlobalRegistryPrivilege(final SecurityDomainProxy securityDomainProxy)
  {
    if (securityDomainProxy != null)
    {
      GpPrivileges privileges = securityDomainProxy.getProperties().getPrivileges();
      if ((privileges != null) && (privileges.hasPrivilege(GpPrivileges.ApplicationPrivilege.GlobalRegistry)))
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Merges one component's reported properties into the cache. ISD data goes into the ISD proxy.
   * An existing proxy of the reported subset gets the properties and its associated SD updated in
   * place; an existing proxy of another subset is replaced by a newly created one unless it is the
   * ISD; an unknown AID gets a new proxy. notify is passed to cache add and remove calls and
   * chooses the event type.
   */
  private void internalUpdateCardComponent(final ICardComponentProperties cardComponentProperties,
                                           final ICardComponent.IStatusSubset statusSubset,
                                           final Aid securityDomainAid,
                                           final boolean notify)
  {
    CardComponentCache cache = _open.getCardComponentCache();
    // Event type 128 when notify is true, 192 when false; the batch callers pass false and the
    // single-item callers pass true.
    int eventType = (notify) ? 128 : 192;
    CardComponentSubset cardComponentSubset = CardComponentSubset.from(statusSubset);
    // ISD status skips the association and subset handling below and fires one event for the ISD
    // proxy.
    if (cardComponentSubset == CardComponentSubset.IssuerSecurityDomain)
    {
      IssuerSecurityDomainProxy isd = _open.getIssuerSecurityDomain();
      isd.addProperties(cardComponentProperties);
      cache.fireCardComponentEvent(new CardComponentEvent(eventType, isd));
      return;
    }
    // Example: properties naming SD A with the caller passing the ISD AID resolve to A; properties
    // naming no SD with the caller passing the ISD AID resolve to null.
    Aid associatedSecurityDomainAid = assignSecurityDomainAid(securityDomainAid, cardComponentProperties);
    CardComponentProxy component = _open.getCardComponentCache().getCardComponent(cardComponentProperties.getComponentAid());
    if (component != null)
    {
      // Only a cached proxy that belongs to the reported subset can be updated in place; any other
      // goes to the replacement branch.
      if (cardComponentSubset.isInSubset(component))
      {
        component.addProperties(cardComponentProperties);
        cache.fireCardComponentEvent(new CardComponentEvent(eventType, component));
        // While the ISD AID has no bytes, a security domain that reports an associated domain
        // other than itself supplies that AID, written into the ISD's AID object from offset 0.
        if ((_open.getIssuerSecurityDomain().getAid().toBytes().getLength() <= 0) && (component instanceof SecurityDomainProxy))
        {
          if ((associatedSecurityDomainAid != null) && (!associatedSecurityDomainAid.equals(cardComponentProperties.getComponentAid())))
          {
            _open.getIssuerSecurityDomain().getAid().set(0, associatedSecurityDomainAid.toBytes());
          }
        }
        // May store null, which stands for association with the ISD or with no domain, as
        // assignSecurityDomainAid decides.
        component.setAssociatedSecurityDomainAid(associatedSecurityDomainAid);
      }
      else
      {
        // A cached ISD proxy is never replaced here, so properties reported for it under another
        // subset are dropped.
        if (!(component instanceof IssuerSecurityDomainProxy))
        {
          // The old proxy of the other kind leaves the cache before the replacement, built for the
          // reported subset and association, is added under the same AID.
          _open.getCardComponentCache().removeCardComponent(component.getAid(), notify);
          CardComponentProxy cardComponent = _open.createCardComponent(cardComponentProperties, cardComponentSubset, associatedSecurityDomainAid);
          _open.getCardComponentCache().addCardComponent(cardComponent, notify);
        }
      }
    }
    else
    {
      // Unknown AIDs get a new proxy built from the properties, subset and resolved association.
      CardComponentProxy cardComponent = _open.createCardComponent(cardComponentProperties, cardComponentSubset, associatedSecurityDomainAid);
      _open.getCardComponentCache().addCardComponent(cardComponent, notify);
    }
  }
  
  /**
   * Updates only proxies already in the cache; properties without an AID or with an uncached AID
   * are ignored, and statusSubset and securityDomainAid are not used. The associated SD is
   * overwritten only when the properties carry one, unlike internalUpdateCardComponent, which may
   * store null.
   */
  private void internalUpdateCardComponentProperties(final ICardComponentProperties cardComponentProperties,
                                                     final ICardComponent.IStatusSubset statusSubset,
                                                     final Aid securityDomainAid,
                                                     final boolean notify)
  {
    if (cardComponentProperties.getComponentAid() != null)
    {
      /* check if component already exists... */
      CardComponentCache cache = _open.getCardComponentCache();
      CardComponentProxy component = cache.getCardComponent(cardComponentProperties.getComponentAid());
      if (component != null)
      {
        component.addProperties(cardComponentProperties);
        // Same 128 or 192 choice as in internalUpdateCardComponent.
        int eventType = (notify) ? 128 : 192;
        cache.fireCardComponentEvent(new CardComponentEvent(eventType, component));
        if (cardComponentProperties.getAssociatedSdAid() != null)
        {
          component.setAssociatedSecurityDomainAid(cardComponentProperties.getAssociatedSdAid());
        }
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#isHttpSessionOpen()
   */
  public boolean isHttpSessionOpen()
  {
    // Unlike getSelectedCardApplet no placeholder is built, so with nothing selected the answer is
    // false.
    CardAppletProxy appletProxy = _open.getCardComponentCache().getSelectedCardApplet();
    if (appletProxy != null)
    {
      return ((IGpApplet)appletProxy.getCardAppletImplementation()).isHttpSessionOpen();
    }
    else
    {
      return false;
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#isOtaSessionOpen()
   */
  public boolean isOtaSessionOpen()
  {
    CardAppletProxy appletProxy = _open.getCardComponentCache().getSelectedCardApplet();
    if (appletProxy != null)
    {
      return ((IGpApplet)appletProxy.getCardAppletImplementation()).isOtaSessionOpen();
    }
    else
    {
      return false;
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#openHttpSession(com.melnerio.offcard.httpota.IHttpParameters)
   */
  public boolean openHttpSession(final IHttpParameters httpParameters) throws TerminalException
  {
    // Resolves the target applet by the key set's AID: a cached proxy is reused; otherwise the ISD
    // proxy is used, or a new proxy is created for the key set's type. The card is then reset, the
    // session opened, the proxy cached if new and selected, and the channel state rewritten.
    OtaKeySet keySet = httpParameters.getOtaKeySet();
    IGpApplet applet = null;
    CardAppletProxy appletProxy = _open.getCardComponentCache().getCardApplet(
        keySet.getAid(), false);
    if (appletProxy != null)
    {
      applet = (IGpApplet)appletProxy.getCardAppletImplementation();
    }
    else
    {
      if (keySet.getType() == null)
      {
        // Without a cached proxy the type decides which kind of proxy to build, so it must be
        // present.
        throw new TerminalException("applet type not specified");
      }
      if (keySet.getType() == ICardComponent.Type.IssuerSecurityDomain)
      {
        IGpIssuerSecurityDomain issuerSecurityDomain = (IGpIssuerSecurityDomain)_open.getIssuerSecurityDomain().getIssuerSecurityDomainImplementation();
        applet = issuerSecurityDomain;
        Aid existingAid = issuerSecurityDomain.getAid();
        // A null or empty key set AID keeps the ISD's current AID; only a different, non-empty one
        // replaces it in the environment.
        if ((keySet.getAid() != null) && (!keySet.getAid().isEmpty()) && (!existingAid.equals(keySet.getAid())))
        {
          _open.setIssuerSecurityDomainAid(keySet.getAid());
        }
        appletProxy = (CardAppletProxy)_open.getIssuerSecurityDomain();
      }
      else
      {
        // Non-ISD components need an AID to build a proxy; the message names the requested type.
        if ((keySet.getAid() == null) || (keySet.getAid().isEmpty()))
        {
          throw new TerminalException(
              "unable to access card component of type '" + keySet.getType().toString() + "' without AID");
        }
        appletProxy = (CardAppletProxy)_open.createCardComponent(keySet.getType(), keySet.getAid());
        applet = (IGpApplet)appletProxy.getCardAppletImplementation();
      }
    }
    // The card is reset before every HTTP session open, whatever the current channel state.
    getChannel().reset("Reset");
    boolean result = applet.openHttpSession(httpParameters);
    // Caching and selection happen whatever boolean the session open returned; the proxy is added
    // only when no proxy is cached for its AID.
    if (_open.getCardComponentCache().getCardApplet(appletProxy.getAid(), false) == null)
    {
      _open.getCardComponentCache().addCardComponent(appletProxy);
    }
    _open.getCardComponentCache().setSelectedCardApplet(appletProxy);
    // Records the applet's AID, no security level, a fixed TAR value and class byte -1 on the
    // channel.
    setChannelState(applet.getAid(), GpSecureChannel.SecurityLevel.None, new Bytes("00 00 00"), -1);
    return result;
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#openOtaSession(com.melnerio.offcard.gp.keysets.OtaKeySet, com.melnerio.offcard.gp.card.ota.OtaParameters)
   */
  public boolean openOtaSession(final OtaKeySet keySet,
                                final OtaParameters otaParameters) throws TerminalException
  {
    // Resolves the applet the same way as openHttpSession, then prepares the channel from its
    // recorded state, opens the session, caches and selects the proxy, and records the key set's
    // AID and TAR with the session's class byte.
    IGpApplet appletImpl = null;
    CardAppletProxy appletProxy = _open.getCardComponentCache().getCardApplet(keySet.getAid(), false);
    if (appletProxy != null)
    {
      appletImpl = (IGpApplet)appletProxy.getCardAppletImplementation();
    }
    else
    {
      if (keySet.getType() == null)
      {
        throw new TerminalException("applet type not specified");
      }
      if (keySet.getType() == ICardComponent.Type.IssuerSecurityDomain)
      {
        IGpIssuerSecurityDomain issuerSecurityDomain = (IGpIssuerSecurityDomain)_open.getIssuerSecurityDomain().getIssuerSecurityDomainImplementation();
        appletImpl = issuerSecurityDomain;
        // Whenever the key set AID differs from the ISD's current AID, it becomes the ISD AID in
        // the environment.
        if (!issuerSecurityDomain.getAid().equals(keySet.getAid()))
        {
          _open.setIssuerSecurityDomainAid(keySet.getAid());
        }
        appletProxy = (CardAppletProxy)_open.getIssuerSecurityDomain();
      }
      else
      {
        // Creates a proxy for the key set's type and AID; it enters the cache only after the
        // session opens.
        appletProxy = (CardAppletProxy)_open.createCardComponent(keySet.getType(), keySet.getAid());
        appletImpl = (IGpApplet)appletProxy.getCardAppletImplementation();
      }
    }
    // Decision: with a TAR recorded, a class byte different from the recorded one forces a reset.
    // With no TAR, a class byte other than _defaultOtaClassByte forces a reset; with the default,
    // the fixed applet is selected unless it already is. Example: default 0x80, no TAR recorded,
    // parameters 0x80, fixed applet not selected, so select it and record it as selected.
    GpChannelState channelState = getChannelState();
    if (channelState.hasTar())
    {
      if (channelState.getClassByte() != otaParameters.getClassByte())
      {
        getChannel().reset("Reset");
      }
    }
    else
    {
      if (otaParameters.getClassByte() != _defaultOtaClassByte)
      {
        getChannel().reset("Reset");
      }
      else
      {
        if (!channelState.isSelected(GsmAppletAid))
        {
          // Going through select() also updates the cache and the selected applet; the channel
          // state is then set to no TAR and class byte -1.
          select(GsmAppletAid, ICardComponent.Type.GpApplet);
          setChannelState(GsmAppletAid, GpSecureChannel.SecurityLevel.None, null, -1);
        }
      }
    }
    boolean result = appletImpl.openOtaSession(keySet, otaParameters);
    if (_open.getCardComponentCache().getCardApplet(appletProxy.getAid(), false) == null)
    {
      _open.getCardComponentCache().addCardComponent(appletProxy);
    }
    _open.getCardComponentCache().setSelectedCardApplet(appletProxy);
    // Storing the TAR and class byte lets the next openOtaSession skip the reset when its class
    // byte matches.
    setChannelState(keySet.getAid(), GpSecureChannel.SecurityLevel.None, keySet.getTar(), otaParameters.getClassByte());
    return result;
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#reconnect(com.melnerio.offcard.terminal.IChannel)
   */
  public void reconnect(final IChannel channel)
  {
    // Delegates to the environment; _closed is left as it was.
    _open.internalReconnect(channel);
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#removeAllTaskListeners()
   */
  public void removeAllTaskListeners()
  {
    _taskListeners.clear();
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#removeTaskListener(com.melnerio.offcard.gp.tasks.ITaskListener)
   */
  public void removeTaskListener(final ITaskListener listener)
  {
    _taskListeners.remove(listener);
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#reset(java.lang.String)
   */
  public IResetInfo reset(final String parameters) throws TerminalException
  {
    // After the reset the cached ISD proxy becomes the selected applet, which is null when no ISD
    // is cached, and the reset info is read back from the channel.
    IChannel channel = getChannel();
    channel.reset(parameters);
    IssuerSecurityDomainProxy isd = _open.getCardComponentCache().getIssuerSecurityDomain();
    _open.getCardComponentCache().setSelectedCardApplet(isd);
    return getChannel().getResetInfo();
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#select(com.melnerio.offcard.util.Aid, com.melnerio.offcard.gp.card.components.ICardComponent.Type)
   */
  public Bytes select(final Aid componentAid,
                      final ICardComponent.Type componentType) throws TerminalException
  {
    // ISD selection has its own path, which may change the ISD's AID and restores it on failure.
    if (componentType == ICardComponent.Type.IssuerSecurityDomain)
    {
      return selectIsd(componentAid);
    }
    IGpApplet applet = null;
    // Reuses the proxy cached for the requested AID or creates one for the requested type.
    CardAppletProxy appletProxy = _open.getCardComponentCache().getCardApplet(componentAid, false);
    if (appletProxy == null)
    {
      appletProxy = (CardAppletProxy)_open.createCardComponent(componentType, componentAid);
    }
    applet = (IGpApplet)appletProxy.getImplementation();
    // After selecting, applet.getAid() is read again because the cache lookup below uses it and it
    // is compared with componentAid afterwards.
    Bytes fci = applet.select();
    CardAppletProxy actualAppletProxy = null;
    // A failing lookup is treated the same as having no proxy for that AID.
    try
    {
      actualAppletProxy = _open.getCardComponentCache().getCardApplet(applet.getAid(), false);
    }
    catch (Exception e)
    {
      // nothing defined yet
    }
    if (actualAppletProxy == null)
    {
      actualAppletProxy = appletProxy;
      // A proxy created above is cached only after select succeeds, so a failed select leaves the
      // cache unchanged.
      _open.getCardComponentCache().addCardComponent(appletProxy);
    }
    else
    {
      // When a different proxy already holds the reported AID, the cached proxy becomes the
      // selection and its secure channel is closed.
      if (actualAppletProxy != appletProxy)
      {
        IGpApplet actualApplet = actualAppletProxy.getCardAppletImplementation();
        actualApplet.closeSecureChannel();
      }
    }
    _open.getCardComponentCache().setSelectedCardApplet(actualAppletProxy);
    // A mismatch between the selected proxy's AID and the requested one fires event 129 with
    // clones of both AIDs, so later changes to the mutable AID objects do not alter the event's
    // values.
    if (!actualAppletProxy.getAid().equals(componentAid))
    {
      Object oldAid = (Aid)componentAid.clone();
      Object newAid = (Aid)actualAppletProxy.getAid().clone();
      _open.getCardComponentCache().fireCardComponentEvent(new CardComponentEvent(129, actualAppletProxy, oldAid, newAid));
    }
    return fci;
  }
  
  /**
   * Sets the ISD implementation to the requested AID, selects it, and keeps whatever AID it holds
   * afterwards; on TerminalException or RuntimeException the previous AID is put back before
   * rethrowing, so a failed select leaves the ISD's AID as it was.
   */
  private Bytes selectIsd(final Aid componentAid) throws TerminalException
  {
    Aid existingAid = null;
    IGpIssuerSecurityDomain isd = (IGpIssuerSecurityDomain)_open.getIssuerSecurityDomain().getIssuerSecurityDomainImplementation();
    // Cloned so the value used for comparison and restore does not follow later changes to the
    // ISD's AID object.
    existingAid = (Aid)isd.getAid().clone();
    if (!existingAid.equals(componentAid))
    {
      isd.setAid(componentAid);
    }
    try
    {
      Bytes fci = isd.select();
      // Selection moves to the ISD only after a successful select.
      _open.getCardComponentCache().setSelectedCardApplet(_open.getIssuerSecurityDomain());
      Aid newAid = isd.getAid();
      if ((!existingAid.equals(newAid)))
      {
        // Compares with the AID held before the call, so a change from either the request or the
        // select result is passed to the environment.
        _open.setIssuerSecurityDomainAid(newAid);
      }
      return fci;
    }
    catch (TerminalException e)
    {
      isd.setAid(existingAid);
      throw e;
    }
    catch (RuntimeException e)
    {
      isd.setAid(existingAid);
      throw e;
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#setCapDeserialization(com.melnerio.offcard.gp.tasks.ITaskEngine.CapContentDeserialization)
   */
  public void setCapDeserialization(final CapContentDeserialization capContentOption)
  {
    this._capContentDeserialization = capContentOption;
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#setCardType(com.melnerio.offcard.gp.card.GpCardType)
   */
  public void setCardType(final GpCardType cardType)
  {
    _open.internalSetCardType(cardType);
  }
  
  /**
   * Loads the channel's state or a fresh one, overwrites all four fields and stores it back on the
   * channel; leaving an OTA context, callers pass a null TAR and class byte -1.
   */
  private void setChannelState(final Aid aid,
                               final GpSecureChannel.SecurityLevel level,
                               final Bytes tarBytes,
                               final int cmdClass)
  {
    GpChannelState state = getChannelState();
    state.setSelected(aid);
    state.setSecured(level);
    state.setTar(tarBytes);
    state.setClassByte(cmdClass);
    getChannel().setChannelState(state);
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#setDefaultOtaClassByte(int)
   */
  public void setDefaultOtaClassByte(final int classByte)
  {
    _defaultOtaClassByte = classByte;
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#setOtaScriptDeserialization(com.melnerio.offcard.gp.tasks.ITaskEngine.OtaScriptDeserialization)
   */
  public void setOtaScriptDeserialization(final OtaScriptDeserialization scriptOption)
  {
    _otaScriptDeserialization = scriptOption;
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#setProperty(java.lang.String, java.lang.Object)
   */
  public void setProperty(final String name,
                          final Object property)
  {
    // A null value removes the key instead of storing null.
    if (property == null)
    {
      _properties.remove(name);
    }
    else
    {
      _properties.put(name, property);
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#updateAssociatedSecurityDomain(com.melnerio.offcard.util.Aid, com.melnerio.offcard.util.Aid)
   */
  public void updateAssociatedSecurityDomain(final Aid cardComponentAid,
                                             final Aid associatedSdAid)
  {
    // Uncached AIDs are ignored; a null associatedSdAid is stored as given.
    CardComponentCache cache = _open.getCardComponentCache();
    CardComponentProxy component = cache.getCardComponent(cardComponentAid);
    if (component != null)
    {
      component.setAssociatedSecurityDomainAid(associatedSdAid);
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#updateCardApplet(com.melnerio.offcard.gp.card.components.ICardComponentProperties, com.melnerio.offcard.gp.card.components.ICardComponent.IStatusSubset)
   */
  public void updateCardApplet(final ICardComponentProperties cardComponentProperties,
                               final ICardComponent.IStatusSubset statusSubset)
  {
    // An applet inherits its package's cached associated SD as the fallback domain;
    // internalUpdateCardComponent still prefers an associated SD carried in the applet's own
    // properties.
    Aid packageAid = cardComponentProperties.getPackageAid();
    Aid packageAssociatedSdAid = null;
    if (packageAid != null)
    {
      CardPackageProxy cardPackage = _open.getCardComponentCache().getCardPackage(packageAid);
      if (cardPackage != null)
      {
        packageAssociatedSdAid = cardPackage.getAssociatedSecurityDomainAid();
      }
    }
    updateCardComponent(cardComponentProperties, statusSubset, packageAssociatedSdAid);
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#updateCardComponent(com.melnerio.offcard.gp.card.components.ICardComponentProperties, com.melnerio.offcard.gp.card.components.ICardComponent.IStatusSubset, com.melnerio.offcard.util.Aid)
   */
  public void updateCardComponent(final ICardComponentProperties cardComponentProperties,
                                  final ICardComponent.IStatusSubset statusSubset,
                                  final Aid securityDomainAid)
  {
    // Single updates run with notify true.
    internalUpdateCardComponent(cardComponentProperties, statusSubset, securityDomainAid, true);
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#updateCardComponentProperties(com.melnerio.offcard.gp.card.components.ICardComponentProperties, com.melnerio.offcard.gp.card.components.ICardComponent.IStatusSubset, com.melnerio.offcard.util.Aid)
   */
  public void updateCardComponentProperties(final ICardComponentProperties cardComponentProperties,
                                            final ICardComponent.IStatusSubset statusSubset,
                                            final Aid securityDomainAid)
  {
    // Single properties update with notify true; statusSubset and securityDomainAid are passed on
    // but not used by the internal method.
    internalUpdateCardComponentProperties(cardComponentProperties, statusSubset, securityDomainAid, true);
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#updateCardComponentProperties(com.melnerio.offcard.gp.card.components.ICardComponentProperties[], com.melnerio.offcard.gp.card.components.ICardComponent.IStatusSubset, com.melnerio.offcard.util.Aid)
   */
  public void updateCardComponentProperties(final ICardComponentProperties[] cardComponentProperties,
                                            final ICardComponent.IStatusSubset statusSubset,
                                            final Aid securityDomainAid)
  {
    // Each entry is merged with notify false.
    for (int next = 0; next < cardComponentProperties.length; next++)
    {
      internalUpdateCardComponentProperties(cardComponentProperties[next], statusSubset, securityDomainAid, false);
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#updateCardComponents(com.melnerio.offcard.gp.card.components.ICardComponentProperties[], com.melnerio.offcard.gp.card.components.ICardComponent.IStatusSubset, com.melnerio.offcard.util.Aid)
   */
  public void updateCardComponents(final ICardComponentProperties[] cardComponentsProperties,
                                   final ICardComponent.IStatusSubset statusSubset,
                                   final Aid securityDomainAid)
  {
    // Treats the array as the full list for one subset in one security domain's scope: cached
    // components in that scope whose AIDs are absent are removed, each entry is then merged, and
    // one event 64 closes the batch.
    CardComponentCache cache = _open.getCardComponentCache();
    CardComponentSubset cardComponentSubset = CardComponentSubset.from(statusSubset);
    if (cardComponentSubset == CardComponentSubset.IssuerSecurityDomain)
    {
      IssuerSecurityDomainProxy isd = _open.getIssuerSecurityDomain();
      // For the ISD subset only the first entry is merged, followed by event 192.
      isd.addProperties(cardComponentsProperties[0]);
      cache.fireCardComponentEvent(new CardComponentEvent(192, isd));
      return;
    }
    // The scope comes from the caller's AID alone, with the ISD AID turned into null.
    Aid associatedSecurityDomainAid = assignSecurityDomainAid(securityDomainAid);
    Set componentAidsSet = new HashSet();
    for (int next = 0; next < cardComponentsProperties.length; next++)
    {
      componentAidsSet.add(cardComponentsProperties[next].getComponentAid());
    }
    // This proxy decides the scope below and is also the source of the final event.
    SecurityDomainProxy securityDomainProxy = cache.getSecurityDomain(associatedSecurityDomainAid, false);
    CardComponentProxy[] componentsValidSet = null;
    // Scope is every cached component of the subset when there is no specific domain, the domain
    // is the ISD, or it holds GlobalRegistry; otherwise only the components associated with that
    // domain. Example: a plain SD listing two applets removes only its own other applets, not
    // those of other domains.
    if ((associatedSecurityDomainAid == null) || ((securityDomainProxy instanceof IssuerSecurityDomainProxy)) || (hasGlobalRegistryPrivilege(securityDomainProxy)))
    {
      componentsValidSet = cache.getCardComponents(cardComponentSubset);
    }
    else
    {
      componentsValidSet = cache.getAllAssociatedCardComponents(cardComponentSubset, associatedSecurityDomainAid);
    }
    for (int next = 0; next < componentsValidSet.length; next++)
    {
      Aid componentAid = componentsValidSet[next].getAid();
      if (!componentAidsSet.contains(componentAid))
      {
        // Removed without notify; the closing event reports the batch.
        cache.removeCardComponent(componentAid, false);
      }
    }
    for (int next = 0; next < cardComponentsProperties.length; next++)
    {
      // Entries are merged with the normalised AID, while each entry's own associated SD still
      // wins inside internalUpdateCardComponent.
      internalUpdateCardComponent(cardComponentsProperties[next], statusSubset, associatedSecurityDomainAid, false);
    }
    cache.fireCardComponentEvent(new CardComponentEvent(64, securityDomainProxy, statusSubset));
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#updateDefaultSelected(com.melnerio.offcard.util.Aid)
   */
  public void updateDefaultSelected(final Aid cardComponentAid)
  {
    // Affects only a cached component whose privileges are known; one already holding
    // DefaultSelected is left unchanged.
    CardComponentCache cache = _open.getCardComponentCache();
    CardComponentProxy cardComponentProxy = cache.getCardComponent(cardComponentAid);
    if (cardComponentProxy != null)
    {
      ICardComponentProperties properties = cardComponentProxy.getProperties();
      GpPrivileges privileges = properties.getPrivileges();
      if (privileges != null)
      {
        /*
         * Add default selected privilege if not present.
         */
        if (!privileges.hasPrivilege(GpPrivileges.ApplicationPrivilege.DefaultSelected))
        {
          GpPrivileges.ApplicationPrivilege[] appPrivileges = privileges.getApplicationPrivileges();
          // Old application privileges plus one slot, e.g. two existing entries give three, with
          // DefaultSelected last; the security domain privileges are carried over and event 132
          // gets the old and new objects.
          GpPrivileges.ApplicationPrivilege[] newAppPrivileges = new GpPrivileges.ApplicationPrivilege[appPrivileges.length + 1];
          for (int next = 0; next < appPrivileges.length; next++)
          {
            newAppPrivileges[next] = appPrivileges[next];
          }
          newAppPrivileges[appPrivileges.length] = GpPrivileges.ApplicationPrivilege.DefaultSelected;
          GpPrivileges newPrivileges = new GpPrivileges(newAppPrivileges, privileges.getSecurityDomainPrivileges());
          properties.setPrivileges(newPrivileges);
          cache.fireCardComponentEvent(new CardComponentEvent(132, cardComponentProxy, privileges, newPrivileges));
        }
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#updateDeletedComponents(com.melnerio.offcard.util.Bytes[])
   */
  public void updateDeletedComponents(final Bytes[] aidBytes)
  {
    // Each AID is handled on its own; a failure to build or remove one entry is ignored and the
    // loop goes on with the next.
    for (int next = 0; next < aidBytes.length; next++)
    {
      try
      {
        Aid componentAid = new Aid(aidBytes[next]);
        _open.getCardComponentCache().removeCardComponent(componentAid);
      }
      catch (Exception ignore)
      {
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.melnerio.offcard.gp.tasks.ITaskEngine#updateLifeCycleState(com.melnerio.offcard.util.Aid, com.melnerio.offcard.gp.util.IGpLifeCycleState)
   */
  public void updateLifeCycleState(final Aid componentAid,
                                   final IGpLifeCycleState lifeCycleState)
  {
    // Stores the new state on a cached component and fires event 131; uncached AIDs are ignored.
    CardComponentCache cache = _open.getCardComponentCache();
    CardComponentProxy cardComponent = cache.getCardComponent(componentAid);
    if (cardComponent != null)
    {
      IGpLifeCycleState state = lifeCycleState;
      ICardComponentProperties properties = cardComponent.getProperties();
      GpPrivileges privileges = properties.getPrivileges();
      GpVersion gpVersion = properties.getGpVersion();
      // An applet-style state reported for a component whose privileges mark it as a security
      // domain is decoded again from its encoded value as a security-domain state for that
      // component's GP version; without both privileges and version the state is stored as given.
      if ((privileges != null) && (gpVersion != null) && (lifeCycleState instanceof IGpLifeCycleState.IAppletLifeCycleState) && (privileges.isSecurityDomain()))
      {
        state = GpLifeCycleState.from(state.getEncoded(), ICardComponent.Type.SecurityDomain, gpVersion);
      }
      properties.setLifeCycleState(state);
      cache.fireCardComponentEvent(new CardComponentEvent(131, cardComponent));
    }
  }
}

package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.GpCardTypeRegistry;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.ICardPackage;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.tasks.DisconnectCardTask;
import com.melnerio.offcard.gp.tasks.ITask;
import com.melnerio.offcard.gp.tasks.ITaskEngine;
import com.melnerio.offcard.gp.tasks.ITaskInvoker;
import com.melnerio.offcard.gp.tasks.ITaskListener;
import com.melnerio.offcard.gp.tasks.ITaskRecorder;
import com.melnerio.offcard.gp.tasks.ReportTask;
import com.melnerio.offcard.gp.tasks.ResetCardTask;
import com.melnerio.offcard.gp.tasks.SetCardTypeTask;
import com.melnerio.offcard.gp.tasks.UpdateRegistryTask;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Mutex;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Card environment that owns the channel, the component cache, the key repository, the
 * authentication strategies and the task engine.
 */
public class GpEnvironment
	implements ICardComponentProxy, ITaskInvoker {

	/**
	 * One authentication strategy per component subset or one global if no
	 * singular strategy registered.
	 */
	private Map _authenticationStrategies = new HashMap();

	/**
	 * The card component cache.
	 */
	private CardComponentCache _cardComponentCache = new CardComponentCache();

	/**
	 * The card type information.
	 */
	private static GpCardType _cardType = GpCardType.GlobalPlatform211;

	/**
	 * The communication channel.
	 */
	private IChannel _channel;

	/**
	 * The key repository with keysets.
	 */
	private GpKeyRepository _keyRepository = new GpKeyRepository();

	/**
	 * A map of miscellaneous data attached to the card environment.
	 */
	private Map _miscData = new HashMap();

	/**
	 * The custom reportFormatter.
	 */
	private IReportFormatter _reportFormatter;

	/**
	 * The task engine to use.
	 */
	private GpTaskEngine _taskEngine;
	
	/**
	 * Optional mutex object to lock the GpEnvironment.
	 */
	private Mutex _mutex;

	/**
	 * Create a new GP card environment with its own mutex.
	 * 
	 * @param channel The communication channel.
	 */
	public GpEnvironment(IChannel channel) {
		// A default mutex is created here, so batch execution and registry updates are locked
		// unless the other constructor gets null.
		this(channel, new Mutex());
	}
	
	/**
	 * Create a new GP card environment using the given mutex.
	 * 
	 * @param channel The communication channel.
	 * @param mutex The mutex to lock the environment with, may be null.
	 */
	public GpEnvironment(IChannel channel, Mutex mutex) {
		// Only the channel is required. A null mutex turns lock and unlock into no-ops.
		if (channel==null) {
			throw new NullPointerException("channel must not be null");
		}
		_channel = channel;
		_mutex = mutex;
		_taskEngine = new GpTaskEngine(this);
	}

	/**
	 * Add a task listener to be notified during task execution.
	 * 
	 * @param listener The task listener.
	 */
	public void addTaskListener(ITaskListener listener) {
		_taskEngine.addTaskListener(listener);
	}

	/**
	 * Assign the security domain, i.e. null in case the selected security
	 * domain is the issuer's security domain.
	 * 
	 * @param associatedSdAid The AID to interpret as selected security domain.
	 * @return Null for the issuer's SD, associatedSdAid for all other aids.
	 */
	private Aid assignSecurityDomainAid(Aid associatedSdAid) {
		// Both a missing AID and the issuer's own AID map to null, so null always means the
		// issuer's security domain.
		if (associatedSdAid==null) {
			return null;
		}
		if (getIssuerSecurityDomain().getAid().equals(associatedSdAid)) {
			return null;
		}
		return associatedSdAid;
	}	
	
	/**
	 * Tries to recognise the card type and select the issuer's security domain. Returns true on
	 * success. A recognised card data set without a registered type ends detection with false at
	 * once. A closed channel always propagates. On failure the AID held at entry is restored.
	 */
	public boolean autodetect() throws ChannelClosedException {
		// Kept so that a failed detection leaves the issuer domain AID as it was.
		Aid issuerSecurityDomainAid = getIssuerSecurityDomain().getAid();
		int state = autodetectCardType(false);
		if (state>0) {
			// With "Cmd.Select.Isd" set, which is the default, selection without an AID is tried
			// first. Otherwise the card type's default AID and the AID read from the card come
			// first.
			if (getIssuerSecurityDomainImplementation().getGpVersion().getProperties().getBooleanProperty("Cmd.Select.Isd", true)) {
				if (autodetectAid(null)) {
					return true;
				}
				if (autodetectAid(getCardType().getDefaultAid())) {
					return true;
				}
				if (autodetectGetAid()) {
					return true;
				}
			} else {
				if (autodetectAid(getCardType().getDefaultAid())) {
					return true;
				}
				if (autodetectGetAid()) {
					return true;
				}
				if (autodetectAid(null)) {
					return true;
				}
			}
		} else {
			if (autodetectAid(null)) {
				// Passing true puts back the AID just selected after the card type has been read.
				state = autodetectCardType(true);
				if (state>0) {
					return true;
				}
				if (state==0) {
					return false;
				}
			}
			// Each registered default AID is tried in turn until one both selects and is
			// recognised.
			Aid[] defaultAids = GpCardTypeRegistry.getInstance().getDefaultAids();
			for (int i = 0; i < defaultAids.length; i++) {
				if (autodetectAid(defaultAids[i])) {
					state = autodetectCardType(true);
					if (state>0) {
						return true;
					}
					if (state==0) {
						return false;
					}
				}
			}
			if (autodetectGetAid()) {
				state = autodetectCardType(true);
				if (state>0) {
					return true;
				}
				if (state==0) {
					return false;
				}
			}
		}
		// retry after a warm reset
		try {
			// One retry after a warm reset. The card type state is acted on only if an AID can be
			// read and selected afterwards.
			getChannel().reset("Reset");
			state = autodetectCardType(false);
			if (autodetectGetAid()) {
				if (state>0) {
					return true;
				}
				if (state==0) {
					return false;
				}
			}
		} catch (ChannelClosedException ex) {
			// A closed channel aborts detection. Other terminal errors from the reset only end the
			// retry.
			throw ex;
		} catch (TerminalException ex) {
			// ignored
		}
		setIssuerSecurityDomainAid(issuerSecurityDomainAid);
		return false;
	}
	
	/**
	 * Sets the AID, which may be null, and reports whether selecting it succeeded. The AID stays
	 * set even when selection fails.
	 */
	private boolean autodetectAid(Aid aid) throws ChannelClosedException {
		IGpIssuerSecurityDomain securityDomain = getIssuerSecurityDomainImplementation();
		securityDomain.setAid(aid);
		try {
			securityDomain.select();
			return true;
		} catch (ChannelClosedException ex) {
			throw ex;
		} catch (TerminalException ignored) {
			// SD not accessible
		}
		return false;		
	}
	
	/**
	 * Returns 1 when a registered card type matches the card data, 0 when data was read but no
	 * type matches, and -1 when the data could not be read. The finally block also runs after the
	 * returns.
	 */
	private int autodetectCardType(boolean restoreAidAfterAction) throws ChannelClosedException {
		IGpIssuerSecurityDomain securityDomain = getIssuerSecurityDomainImplementation();
		Aid aidBackup = securityDomain.getAid();
		try {
			GpCardProductionLifeCycleData clcData = securityDomain.getCardProductionLifeCycleData();
			GpCardType type = GpCardTypeRegistry.getInstance().getCardType(clcData);
			if (type==null) {
				return 0;
			}
			setCardType(type);
			return 1;
		} catch (ChannelClosedException ex) {
			throw ex;
		} catch (Exception ignored) {
			// no CLC-Data returned
		} finally {
			if (restoreAidAfterAction) {
				setIssuerSecurityDomainAid(aidBackup);
			}
		}
		return -1;		
	}
	
	private boolean autodetectGetAid() throws ChannelClosedException {
		try {
			IGpIssuerSecurityDomain securityDomain = getIssuerSecurityDomainImplementation();
			// The data returned for this tag is used as the AID to select. Empty data counts as
			// not available.
			Bytes aidData = securityDomain.getData(new Tag("4F"));
			if (aidData.isEmpty()) {
				return false;
			}
			return autodetectAid(new Aid(aidData));
		} catch (ChannelClosedException ex) {
			throw ex;
		} catch (Exception ignored) {		
			// data not available
		}
		return false;
	}

	/**
	 * Create a component proxy of the specified type for a given AID. The card
	 * environment is added automatically to the parent element.
	 * 
	 * @param componentProperties
	 * @param subset
	 * @param associatedDomainAid
	 * @return The created component.
	 */
	CardComponentProxy createCardComponent(ICardComponentProperties componentProperties, CardComponentSubset subset, Aid associatedDomainAid) {
		// The type comes from the privileges in the properties. The given associated AID is stored
		// unchanged, unlike the register methods, which map the issuer's AID to null.
		CardComponentProxy result = createCardComponent(subset.getType(componentProperties.getPrivileges()), componentProperties.getComponentAid());
		result.setProperties(componentProperties);
		result._associatedSecurityDomainAid = associatedDomainAid;
		return result;
	}

	/**
	 * Create a component proxy of the specified type for a given AID. The card
	 * environment is added automatically to the parent element.
	 * 
	 * @param type
	 * @param componentAid
	 * @return The created component.
	 */
	public CardComponentProxy createCardComponent(ICardComponent.Type type, Aid componentAid) {
		ICardComponent.Type aType = type;
		// Plain applets are created as GP applets, so they always get a CardAppletProxy.
		if (type == ICardComponent.Type.Applet) {
			aType = ICardComponent.Type.GpApplet;
		}
		ICardComponent component = getCardType().getCardComponentFactory().create(aType, _channel, componentAid);

		if (aType == ICardComponent.Type.Package) {
			return new CardPackageProxy(this, (ICardPackage)component);
		}
		if (aType == ICardComponent.Type.GpApplet) {
			return new CardAppletProxy(this, (IGpApplet)component);
		}
		if (aType == ICardComponent.Type.SecurityDomain) {
			return new SecurityDomainProxy(this, (IGpSecurityDomain)component);
		}
		if (aType == ICardComponent.Type.IssuerSecurityDomain) {
			return new IssuerSecurityDomainProxy(this, (IGpIssuerSecurityDomain)component);
		}

		// Reached after the factory has already created the component.
		throw new IllegalArgumentException("Illegal component type");
	}

	/**
	 * Disconnect a card. After calling this method, the card is no longer
	 * accessible via this card environment.
	 * 
	 * @param disconnectMode
	 * @throws TerminalException
	 */
	public void disconnectCard(String disconnectMode)
		throws TerminalException {
		execute(new DisconnectCardTask(disconnectMode));
	}

	// docs: see interface
	public void execute(ITask task)
		throws TerminalException {
		_taskEngine.execute(task);
	}

	public void execute(ITask[] tasks)
		throws TerminalException {
		// The lock is held across the whole batch. A failing task skips the remaining tasks, and
		// the lock is still released.
		lock();
		try {
			for (int i = 0; i < tasks.length; i++) {
				execute(tasks[i]);
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Generate a comprehensive report for the card. The report is stored
	 * according to the file specification.
	 * 
	 * @param fileSpec
	 * @throws TerminalException
	 */
	public void generateReport(String fileSpec)
		throws TerminalException {
		execute(new ReportTask(fileSpec));
	}

	/**
	 * Generate a comprehensive report for the card. The supplied comment
	 * appears at the beginning of the generated report. The report is stored
	 * according to the file specification.
	 * 
	 * @param fileSpec
	 * @param reportComment
	 * @throws TerminalException
	 */
	public void generateReport(String fileSpec, String reportComment)
		throws TerminalException {
		execute(new ReportTask(fileSpec, reportComment));
	}

	/**
	 * Access the default security credentials for the card. These strategy is
	 * applied to components for which there's no registered component-specific
	 * authentication strategy.
	 * 
	 * @return The global credentials instance.
	 */
	public IAuthenticationStrategy getAuthenticationStrategy() {
		// The global strategy is stored under the null key.
		return (IAuthenticationStrategy)_authenticationStrategies.get(null);
	}

	/**
	 * Access the authentication strategy for a specific card component.
	 * 
	 * @param componentSubset
	 * @return Either the component-specific or, if unavailable, the global
	 *         credentials instance.
	 */
	public IAuthenticationStrategy getAuthenticationStrategy(CardComponentSubset componentSubset) {
		IAuthenticationStrategy result = (IAuthenticationStrategy)_authenticationStrategies.get(componentSubset);
		// Falls back to the global strategy only for a specific subset. A null subset already
		// looks up the global entry.
		if (result == null && componentSubset != null) {
			result = (IAuthenticationStrategy)_authenticationStrategies.get(null);
		}
		return result;
	}

	/**
	 * Access the card component cache.
	 * 
	 * @return The cache.
	 */
	public CardComponentCache getCardComponentCache() {
		return _cardComponentCache;
	}

	/**
	 * Access the card type of the card environment instance.
	 * 
	 * @return The card type.
	 */
	public static GpCardType getCardType() {
		// The card type is static, so setting it through any environment changes it for every
		// instance.
		return _cardType;
	}

	/**
	 * Access the channel of the card environment.
	 * 
	 * @return The channel.
	 */
	public IChannel getChannel() {
		return _channel;
	}

	/**
	 * Access the proxy for the issuer's security domain.
	 * @return the ISD proxy.
	 */
	public IssuerSecurityDomainProxy getIssuerSecurityDomain() {
		IssuerSecurityDomainProxy result = getCardComponentCache().getIssuerSecurityDomain();
		if (result == null) {
			// Created lazily with no AID and cached, so later calls return the same proxy until
			// the cache is cleared.
			result = (IssuerSecurityDomainProxy)createCardComponent(ICardComponent.Type.IssuerSecurityDomain, null);
			getCardComponentCache().setIssuerSecurityDomain(result);
		}
		return result;
	}

	private IGpIssuerSecurityDomain getIssuerSecurityDomainImplementation() {
		return (IGpIssuerSecurityDomain)getIssuerSecurityDomain().getImplementation();
	}

	/**
	 * Access the key repository of the environment.
	 * 
	 * @return The repository.
	 */
	public GpKeyRepository getKeyRepository() {
		return _keyRepository;
	}

	// docs: see interface
	public Object getMiscData(String key) {
		return _miscData.get(key);
	}

	ITaskEngine getTaskEngine() {
		return _taskEngine;
	}

	public Object getTaskProperty(String propertyName) {
		return _taskEngine.getProperty(propertyName);
	}

	/**
	 * Access the task recorder.
	 * 
	 * @return The task recorder.
	 */
	public ITaskRecorder getTaskRecorder() {
		return _taskEngine.getRecorder();
	}

	// docs: see interface
	public String getTypeId() {
		return "Card";
	}

	String internalGenerateReport(String fileSpec, String reportComment)
		throws TerminalException, XmlSaveException {
		// If there is no custom report formatter, create the default.
		if (_reportFormatter == null) {
			// The default formatter is kept and reused for later reports.
			_reportFormatter = new SimpleXmlReportFormatter();
		}
		Element reportRoot = _reportFormatter.getParentElement();

		Element cardInfo = Util.Dom.createElementNs(reportRoot, "CardInfo");
		reportRoot.appendChild(cardInfo);
		if (reportComment != null && reportComment.length() > 0) {
			Element comment = Util.Dom.createElementNs(cardInfo, "Comment");
			comment.setTextContent(reportComment);
			cardInfo.appendChild(comment);
		}

		Element cardType = Util.Dom.createElementNs(cardInfo, "CardType");
		cardType.setTextContent(_cardType.getName());
		cardInfo.appendChild(cardType);

		// Unpowering gives the cold ATR, then a reset gives the warm ATR. Reset info that is not
		// an Atr is saved without a name.
		IResetInfo coldAtr = resetCard("Unpower");
		try {
			Atr atr = (Atr)coldAtr;
			atr.setName("Cold ATR");
			atr.saveXml(cardInfo, cardInfo.getNamespaceURI(), cardInfo.getPrefix(), null);
			Atr warmAtr = (Atr)resetCard("Reset");
			warmAtr.setName("Warm ATR");
			warmAtr.saveXml(cardInfo, cardInfo.getNamespaceURI(), cardInfo.getPrefix(), null);
		} catch (ClassCastException ex) {
			coldAtr.saveXml(cardInfo, cardInfo.getNamespaceURI(), cardInfo.getPrefix(), null);				
		}

		IssuerSecurityDomainProxy isd = getIssuerSecurityDomain();
		GpCardProductionLifeCycleData clcData = isd.getCardProductionLifeCycleData();
		clcData.saveXml(cardInfo, cardInfo.getNamespaceURI(), cardInfo.getPrefix(), null);

		// Refreshing the status first fills the cache reported below. If it fails, the report is
		// built from whatever is already cached.
		try {
			// Read the component status before reporting the cached components.
			isd.getCardComponentStatus(CardComponentSubset.AllIssuerSecurityDomainComponents);
		} catch (Exception ex) {
			// Failures are ignored.
		}

		isd.generateReport(cardInfo);
		SecurityDomainProxy[] sds = getCardComponentCache().getSecurityDomains();
		for (int i = 0; i < sds.length; i++) {
			SecurityDomainProxy iteratedSD = sds[i];
			iteratedSD.generateReport(cardInfo);
		}
		CardAppletProxy[] apps = getCardComponentCache().getCardApplets();
		for (int i = 0; i < apps.length; i++) {
			CardAppletProxy iteratedApp = apps[i];
			iteratedApp.generateReport(cardInfo);
		}
		CardPackageProxy[] packs = getCardComponentCache().getCardPackages();
		for (int i = 0; i < packs.length; i++) {
			CardPackageProxy iteratedPack = packs[i];
			iteratedPack.generateReport(cardInfo);
		}

		// Returns the file name the formatter actually used.
		return _reportFormatter.save(reportRoot.getOwnerDocument(), fileSpec, clcData);
	}
	
	void internalSetCardType(GpCardType cardType) {
		// Only a real change clears the cached proxies and the channel state, since those were
		// built for the previous type.
		if (!_cardType.equals(cardType)) {
			_cardType = cardType;
			getCardComponentCache().clear();
			getChannel().setChannelState(null);
		}
	}
	
	void internalReconnect(IChannel channel) {
		// The cache is cleared before the channel is replaced, so no cached proxy outlives the old
		// channel.
		getCardComponentCache().clear();
		_channel = channel;
		getChannel().setChannelState(null);
	}

	/**
	 * Lock the GpEnvironment using the mutex object, it has been created with.
	 */
	public void lock() {
		if(_mutex!=null) {
			_mutex.lock();
		}
	}
	
	/**
	 * Register an applet in the cache.
	 * 
	 * @param aid
	 * @param properties The properties of the applet, if applicable.
	 * @return The proxy created for the applet.
	 */
	public CardAppletProxy registerCardApplet(Aid aid, ICardComponentProperties properties) {
		CardAppletProxy result = (CardAppletProxy)createCardComponent(ICardComponent.Type.GpApplet, aid);
		if (properties != null) {
			result.setProperties(properties);
			// An applet associated with the issuer's domain gets null here.
			result._associatedSecurityDomainAid = assignSecurityDomainAid(properties.getAssociatedSdAid());
		}
		getCardComponentCache().addCardComponent(result);
		return result;
	}

	/**
	 * Register a security domain in the cache.
	 * 
	 * @param aid
	 * @param properties The properties of the security domain, if applicable.
	 * @return The proxy created for the security domain.
	 */
	public SecurityDomainProxy registerSecurityDomain(Aid aid, ICardComponentProperties properties) {
		SecurityDomainProxy result = (SecurityDomainProxy)createCardComponent(ICardComponent.Type.SecurityDomain, aid);
		if (properties != null) {
			result.setProperties(properties);
			result._associatedSecurityDomainAid = assignSecurityDomainAid(properties.getAssociatedSdAid());
		}
		getCardComponentCache().addCardComponent(result);
		return result;
	}

	/**
	 * Remove all task listeners of the task engine.
	 * 
	 * @see #addTaskListener(ITaskListener)
	 */
	public void removeAllTaskListeners() {
		_taskEngine.removeAllTaskListeners();
	}

	/**
	 * Remove a previously added task listener from the task engine.
	 * 
	 * @param listener The listener to remove.
	 */
	public void removeTaskListener(ITaskListener listener) {
		_taskEngine.removeTaskListener(listener);
	}

	/**
	 * Reset the card or unpower it.
	 * 
	 * @param resetMode
	 * @return The reset information returned.
	 * @throws TerminalException If anything goes wrong.
	 */
	public IResetInfo resetCard(String resetMode) throws TerminalException {
		ResetCardTask task = new ResetCardTask(resetMode);
		execute(task);
		return task.getResetInfo();
	}

	/**
	 * Set the authentication strategy to be used to access card instances managed by the card environment.
	 * @param strategy The authentication strategy applied during the secure channel open phase.
	 */
	public void setAuthenticationStrategy(IAuthenticationStrategy strategy) {
		// Storing null removes the global fallback. A strategy always receives this environment's
		// key repository.
		_authenticationStrategies.put(null, strategy);
		if (strategy != null) {
			strategy.setKeyRepository(getKeyRepository());
		}
	}

	/**
	 * Set the authentication strategy to be used to access card instances managed by the card environment.
	 * @param strategy The authentication strategy applied during the secure channel open phase.
	 * @param componentSubset The component-subset for which the component-specific authentication strategy shall be used.
	 */
	public void setAuthenticationStrategy(IAuthenticationStrategy strategy, CardComponentSubset componentSubset) {
		_authenticationStrategies.put(componentSubset, strategy);
		if (strategy != null) {
			strategy.setKeyRepository(getKeyRepository());
		}
	}

	/**
	 * Set the cap file deserialization policy of the task engine.
	 * 
	 * @param mode The mode to be used.
	 * @see CapContentDeserialization The deserialization states.
	 */
	public void setCapDeserialization(ITaskEngine.CapContentDeserialization mode) {
		_taskEngine.setCapDeserialization(mode);
	}

	/**
	 * Set a new card type.
	 * 
	 * @param cardType The card type getting active.
	 */
	public void setCardType(GpCardType cardType) {
		try {
			// A terminal failure is swallowed, so the caller cannot tell whether the type changed.
			execute(new SetCardTypeTask(cardType));
		} catch (TerminalException ex) {
			// ignored
		}
	}

	/**
	 * Set the default OTA class byte value of the task engine.
	 * 
	 * @param defaultOtaClassByte The default OTA class byte value.
	 */
	public void setDefaultOtaClassByte(int defaultOtaClassByte) {
		_taskEngine.setDefaultOtaClassByte(defaultOtaClassByte);
	}

	/**
	 * Change the AID of the card's issuer security domain.
	 * @param newAid
	 */
	public void setIssuerSecurityDomainAid(Aid newAid) {
		// The old AID is cloned before the change, so the event carries the previous value.
		Object oldAid = getIssuerSecurityDomainImplementation().getAid().clone();
		Aid assignedAid = new Aid(newAid);
		// An empty AID is given the name "Unknown".
		if (assignedAid.isEmpty()) {
			assignedAid.setName("Unknown");
		}
		getIssuerSecurityDomainImplementation().setAid(assignedAid);
		_cardComponentCache.fireCardComponentEvent(new CardComponentEvent(129,
										getIssuerSecurityDomain(), oldAid, assignedAid));
	}

	// docs: see interface
	public void setMiscData(String key, Object data) {
		_miscData.put(key, data);
	}

	/**
	 * Set the report formatting instance to be used.
	 * 
	 * @param reportFormatter The custom formatter.
	 */
	public void setReportFormatter(IReportFormatter reportFormatter) {
		_reportFormatter = reportFormatter;
	}

	public void setTaskProperty(String propertyName, Object propertyValue) {
		_taskEngine.setProperty(propertyName, propertyValue);
	}

	public String toString() {
		return _cardType.getName();
	}
	
	/**
	 * Unlock the GpEnvironment using the mutex object, it has been created with.
	 */
	public void unlock() {
		if(_mutex!=null) {
			_mutex.unlock();
		}
	}
	
	/**
	 * Update the card's registry.
	 * @param cachePercentage Passed on to the registry update task.
	 * @throws TerminalException if anything goes wrong.
	 */
	public void updateRegistry(Map cachePercentage)	throws TerminalException {
		// Liveness is checked before taking the lock. Securing the domain and running the task
		// happen under it, and the task goes straight to the engine.
		getIssuerSecurityDomain().assertAlive();
		lock();
		try {
			getIssuerSecurityDomain().ensureSecured();
			UpdateRegistryTask task = new UpdateRegistryTask(cachePercentage);
			getTaskEngine().execute(task);
		} finally {
			unlock();
		}
	}
}

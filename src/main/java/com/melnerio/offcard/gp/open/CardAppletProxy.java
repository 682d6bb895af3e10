/*
 * Gives access to one applet on a card. Each public card operation first checks the proxy with
 * assertAlive and takes the _open lock. It then gets the channel into the state it needs through
 * the ensure* methods: selected, secured with a GP secure channel, or running an OTA or HTTP
 * session. Finally it builds a task and runs it on _open's task engine before unlocking. Channel
 * state is read from _open's channel. The applet implementation's key set cache records which kind
 * of session was used most recently, and ensureRecent and ensureSecured use that record to reopen
 * the same kind. The HTTP session tasks are loaded by reflection, so their classes are only needed
 * when those methods run.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.tasks.AuthenticateTask;
import com.melnerio.offcard.gp.tasks.CloseOtaSessionTask;
import com.melnerio.offcard.gp.tasks.ConnectCardTask;
import com.melnerio.offcard.gp.tasks.DisconnectCardTask;
import com.melnerio.offcard.gp.tasks.GetDataTask;
import com.melnerio.offcard.gp.tasks.ITask;
import com.melnerio.offcard.gp.tasks.Macro;
import com.melnerio.offcard.gp.tasks.OpenOtaSessionTask;
import com.melnerio.offcard.gp.tasks.OtaScriptTask;
import com.melnerio.offcard.gp.tasks.ResetCardTask;
import com.melnerio.offcard.gp.tasks.SelectAppletTask;
import com.melnerio.offcard.gp.tasks.SendApduTask;
import com.melnerio.offcard.gp.tasks.SendBytesTask;
import com.melnerio.offcard.gp.tasks.SetCardTypeTask;
import com.melnerio.offcard.gp.tasks.StoreDataTask;
import com.melnerio.offcard.gp.tasks.TaskCanceledException;
import com.melnerio.offcard.gp.tasks.TaskFile;
import com.melnerio.offcard.gp.tasks.UpdateDataTask;
import com.melnerio.offcard.gp.tasks.UpdateRegistryTask;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.XmlSaveException;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.w3c.dom.Element;

public class CardAppletProxy extends CardComponentProxy
{
  /**
   * Passed to every SelectAppletTask and stamped on the OTA and HTTP key sets. It is protected and
   * non-final, so a subclass may assign another component type.
   */
  protected ICardComponent.Type _appletType = ICardComponent.Type.Applet;

  
  /**
   * Loads a task file into a Macro and rejects it if any top-level task is one of the nine listed
   * types. A null or empty URI fails before any loading. A script with no tasks is returned as is.
   * Nested Macro tasks are themselves rejected, so only the top-level list has to be checked.
   */
  public static Macro loadPersonalizationScript(String scriptUri)
  {
    if ((scriptUri == null) || (scriptUri.length() == 0)) {
      throw new InvalidDataException("Personalization script URI not available");
    }
    Macro macro;
    try
    {
      TaskFile taskFile = new TaskFile(scriptUri);
      taskFile.load();
      macro = taskFile.getMacro();
    }
    catch (InvalidDataException invalidDataException)
    {
      throw invalidDataException;
    }
    catch (Exception exception)
    {
      throw new InvalidDataException("Failed to load personalization script " + scriptUri, exception);
    }
    // Each check throws on the first match, so the order of the checks only decides which message
    // is reported.
    ITask[] tasks = macro.getTasks();
    for (int i = 0; i < tasks.length; i++) {
      if ((tasks[i] instanceof CloseOtaSessionTask)) {
        throw new InvalidDataException("CloseOtaSessionTask not supported in personalization script");
      }
      if ((tasks[i] instanceof ConnectCardTask)) {
        throw new InvalidDataException("ConnectCardTask not supported in personalization script");
      }
      if ((tasks[i] instanceof DisconnectCardTask)) {
        throw new InvalidDataException("DisconnectCardTask not supported in personalization script");
      }
      if ((tasks[i] instanceof Macro)) {
        throw new InvalidDataException("Macro not supported in personalization script");
      }
      if ((tasks[i] instanceof OpenOtaSessionTask)) {
        throw new InvalidDataException("OpenOtaSessionTask not supported in personalization script");
      }
      if ((tasks[i] instanceof OtaScriptTask)) {
        throw new InvalidDataException("OtaScriptTask not supported in personalization script");
      }
      if ((tasks[i] instanceof ResetCardTask)) {
        throw new InvalidDataException("ResetCardTask not supported in personalization script");
      }
      if ((tasks[i] instanceof SelectAppletTask)) {
        throw new InvalidDataException("SelectAppletTask not supported in personalization script");
      }
      if ((tasks[i] instanceof SetCardTypeTask)) {
        throw new InvalidDataException("SetCardTypeTask not supported in personalization script");
      }
    }
    return macro;
  }
  



  protected CardAppletProxy(GpEnvironment environment, IGpApplet applet)
  {
    super(environment, applet);
  }
  
  /**
   * Selects the applet if needed, then runs authentication with the given strategy. It does this
   * under the lock, so no other operation can change the selection in between.
   */
  public void authenticate(IAuthenticationStrategy strategy)
    throws TerminalException
  {
    assertAlive();
    _open.lock();
    try
    {
      ensureSelected();
      AuthenticateTask authenticateTask = new AuthenticateTask(strategy);
      _open.getTaskEngine().execute(authenticateTask);
    }
    finally {
      _open.unlock();
    }
  }
  
  /**
   * Same as the strategy overload, but authenticates directly with an explicit key set and
   * security level.
   */
  public void authenticate(IGpSecureChannelKeySet keySet, GpSecureChannel.SecurityLevel securityLevel)
    throws TerminalException
  {
    assertAlive();
    _open.lock();
    try
    {
      ensureSelected();
      AuthenticateTask authenticateTask = new AuthenticateTask(keySet, securityLevel);
      _open.getTaskEngine().execute(authenticateTask);
    }
    finally {
      _open.unlock();
    }
  }
  
  /**
   * Closes the HTTP session and also clears the cache's recent-HTTP mark.
   */
  public void closeHttpSession()
  {
    closeHttpSession(true);
  }
  
  /**
   * clearRecent false keeps the recent-HTTP mark so a later ensureRecent or ensureSecured can
   * reopen the HTTP session. ensureSelected uses this form.
   */
  public void closeHttpSession(boolean clearRecent)
  {
    assertAlive();
    _open.lock();
    try
    {
      // The close task is created by reflection. execute sits inside the same try, so an exception
      // from the task itself is also reported as this IllegalArgumentException.
      try
      {
        Class taskClass = Class.forName("com.melnerio.offcard.httpota.tasks.CloseHttpSessionTask");
        Constructor constructor = taskClass.getConstructor(new Class[0]);
        ITask task = (ITask)constructor.newInstance(new Object[0]);
        _open.getTaskEngine().execute(task);
      }
      catch (Exception exception)
      {
        throw new IllegalArgumentException("gdoffcardhttpota module is missing", exception);
      }
      GpKeySetCache keySetCache = getCardAppletImplementation().getKeySetCache();
      if ((keySetCache.isRecentHttp()) && 
        (clearRecent)) {
        keySetCache.clearRecentHttp();
      }
    }
    finally
    {
      _open.unlock();
    }
  }
  
  /**
   * The close task is sent only when this proxy is the applet the component cache reports as
   * selected. The recent-OTA mark is cleared in either case, so ensureRecent will not reopen OTA
   * for this applet afterwards.
   */
  public void closeOtaSession()
    throws TerminalException
  {
    assertAlive();
    _open.lock();
    try
    {
      if (this == _open.getCardComponentCache().getSelectedCardApplet())
      {
        CloseOtaSessionTask closeOtaSessionTask = new CloseOtaSessionTask();
        _open.getTaskEngine().execute(closeOtaSessionTask);
      }
      GpKeySetCache keySetCache = getCardAppletImplementation().getKeySetCache();
      if (keySetCache.isRecentOta()) {
        keySetCache.clearRecentOta();
      }
    }
    finally {
      _open.unlock();
    }
  }
  


  /**
   * Selects the applet, then authenticates only when there is no channel state or the security
   * level is None. The strategy comes from _open for the Applets subset. It neither checks
   * assertAlive nor takes the lock itself.
   */
  public void ensureGpScp()
    throws TerminalException
  {
    ensureSelected();
    GpChannelState channelState = getChannelState();
    if ((channelState == null) || (channelState.getSecurityLevel() == GpSecureChannel.SecurityLevel.None))
    {
      IAuthenticationStrategy authenticationStrategy = _open.getAuthenticationStrategy(getCardComponentSubset());
      // Without a strategy there is no way to authenticate, so the operation is cancelled rather
      // than run unsecured.
      if (authenticationStrategy == null) {
        throw new TaskCanceledException("no authentication strategy set");
      }
      AuthenticateTask authenticateTask = new AuthenticateTask(authenticationStrategy);
      _open.getTaskEngine().execute(authenticateTask);
    }
  }
  




  /**
   * Opens an OTA session unless the channel already has this AID selected with a TAR. Reopening
   * needs the OTA key set and parameters stored in the key set cache; without them it fails with
   * "OTA channel not open".
   */
  public void ensureOta()
    throws TerminalException
  {
    GpChannelState channelState = getChannelState();
    if ((channelState == null) || (!channelState.isSelected(getAid())) || (!channelState.hasTar()))
    {
      GpKeySetCache keySetCache = getCardAppletImplementation().getKeySetCache();
      if (!keySetCache.hasOta()) {
        throw new TerminalException("OTA channel not open");
      }
      openOtaSession(keySetCache.getOtaKeySet(), keySetCache.getOtaParameters());
    }
  }
  




  /**
   * Returns whether the applet is now reached over OTA. Already selected: returns hasTar without
   * acting. Not selected with recent OTA: opens the session and returns true. Otherwise: plain
   * select and returns false.
   */
  public boolean ensureOtaSelected()
    throws TerminalException
  {
    GpChannelState channelState = getChannelState();
    if ((channelState != null) && (channelState.isSelected(getAid()))) {
      return channelState.hasTar();
    }
    GpKeySetCache keySetCache = getCardAppletImplementation().getKeySetCache();
    if (keySetCache.isRecentOta())
    {
      openOtaSession(keySetCache.getOtaKeySet(), keySetCache.getOtaParameters());
      return true;
    }
    select();
    return false;
  }
  



  /**
   * Restores the kind of session last used with this applet, checking the cache marks in priority
   * order HTTP, OTA, GP SCP, none. The first branch handles a channel that already has this AID
   * selected; the second handles one that does not.
   */
  public void ensureRecent()
    throws TerminalException
  {
    GpChannelState channelState = getChannelState();
    GpKeySetCache keySetCache = getCardAppletImplementation().getKeySetCache();
    if ((channelState != null) && (channelState.isSelected(getAid())))
    {
      // An open HTTP session already satisfies the recent-HTTP case, so nothing more is done.
      if (keySetCache.isRecentHttp())
      {
        if (isHttpSessionOpen()) {
          return;
        }
        openHttpSession(keySetCache.getHttpParameters());
      }
      else if (keySetCache.isRecentOta())
      {
        // A stale HTTP session is closed before switching to OTA. A TAR on the current selection
        // means OTA is already active.
        if (isHttpSessionOpen()) {
          closeHttpSession();
        }
        if (channelState.hasTar()) {
          return;
        }
        openOtaSession(keySetCache.getOtaKeySet(), keySetCache.getOtaParameters());
      }
      else if (keySetCache.isRecentGpScp())
      {
        if (isHttpSessionOpen()) {
          closeHttpSession();
        }
        // Any security level other than None counts as an existing secure channel and is kept.
        if (channelState.getSecurityLevel() != GpSecureChannel.SecurityLevel.None) {
          return;
        }
        IAuthenticationStrategy authenticationStrategy1 = _open.getAuthenticationStrategy(getCardComponentSubset());
        if (authenticationStrategy1 == null) {
          throw new TaskCanceledException("no authentication strategy set");
        }
        AuthenticateTask authenticateTask1 = new AuthenticateTask(authenticationStrategy1);
        _open.getTaskEngine().execute(authenticateTask1);
      }
      else
      {
        // No recent mark means plain access is wanted. If the applet is already selected without
        // TAR and unsecured, nothing is done. Otherwise reselecting drops the OTA or secured
        // state.
        if ((!channelState.hasTar()) && (channelState.getSecurityLevel() == GpSecureChannel.SecurityLevel.None)) {
          return;
        }
        if (isHttpSessionOpen()) {
          closeHttpSession();
        }
        select();
      }
    }
    else
    {
      if (keySetCache.isRecentHttp())
      {
        if (isHttpSessionOpen()) {
          return;
        }
        openHttpSession(keySetCache.getHttpParameters());
      }
      else if (keySetCache.isRecentOta())
      {
        if (isHttpSessionOpen()) {
          closeHttpSession();
        }
        openOtaSession(keySetCache.getOtaKeySet(), keySetCache.getOtaParameters());
      }
      else
      {
        if (isHttpSessionOpen()) {
          closeHttpSession();
        }
        // Not selected: a plain select comes first, then authentication follows only when GP SCP
        // was the last kind used.
        select();
        if (keySetCache.isRecentGpScp())
        {
          IAuthenticationStrategy authenticationStrategy2 = _open.getAuthenticationStrategy(getCardComponentSubset());
          if (authenticationStrategy2 == null) {
            throw new TaskCanceledException("no authentication strategy set");
          }
          AuthenticateTask authenticateTask2 = new AuthenticateTask(authenticationStrategy2);
          _open.getTaskEngine().execute(authenticateTask2);
        }
      }
    }
  }
  
  /**
   * Like ensureRecent, except that when neither HTTP nor OTA was recent it always secures with GP
   * SCP. The one exception is when the GP version property "Scp" is false.
   */
  public void ensureSecured()
    throws TerminalException
  {
    GpChannelState channelState = getChannelState();
    GpKeySetCache keySetCache = getCardAppletImplementation().getKeySetCache();
    if ((channelState != null) && (channelState.isSelected(getAid())))
    {
      if (keySetCache.isRecentHttp())
      {
        if (isHttpSessionOpen()) {
          return;
        }
        openHttpSession(keySetCache.getHttpParameters());
      }
      else if (keySetCache.isRecentOta())
      {
        if (isHttpSessionOpen()) {
          closeHttpSession();
        }
        if (channelState.hasTar()) {
          return;
        }
        openOtaSession(keySetCache.getOtaKeySet(), keySetCache.getOtaParameters());
      }
      else
      {
        if (isHttpSessionOpen()) {
          closeHttpSession();
        }
        // The property defaults to true, so a version without the "Scp" property is treated as
        // supporting the secure channel.
        if (!getGpVersion().getProperties().getBooleanProperty("Scp", true)) {
          return;
        }
        if (channelState.getSecurityLevel() != GpSecureChannel.SecurityLevel.None) {
          return;
        }
        IAuthenticationStrategy authenticationStrategy1 = _open.getAuthenticationStrategy(getCardComponentSubset());
        if (authenticationStrategy1 == null) {
          throw new TaskCanceledException("no authentication strategy set");
        }
        AuthenticateTask authenticateTask1 = new AuthenticateTask(authenticationStrategy1);
        _open.getTaskEngine().execute(authenticateTask1);
      }
    }
    else
    {
      if (keySetCache.isRecentHttp())
      {
        if (isHttpSessionOpen()) {
          return;
        }
        openHttpSession(keySetCache.getHttpParameters());
      }
      else if (keySetCache.isRecentOta())
      {
        if (isHttpSessionOpen()) {
          closeHttpSession();
        }
        openOtaSession(keySetCache.getOtaKeySet(), keySetCache.getOtaParameters());
      }
      else
      {
        if (isHttpSessionOpen()) {
          closeHttpSession();
        }
        select();
        if (getGpVersion().getProperties().getBooleanProperty("Scp", true))
        {
          IAuthenticationStrategy authenticationStrategy2 = _open.getAuthenticationStrategy(getCardComponentSubset());
          if (authenticationStrategy2 == null) {
            throw new TaskCanceledException("no authentication strategy set");
          }
          AuthenticateTask authenticateTask2 = new AuthenticateTask(authenticationStrategy2);
          _open.getTaskEngine().execute(authenticateTask2);
        }
      }
    }
  }
  
  /**
   * Reselects when there is no channel state, another AID is selected, or the selection carries a
   * TAR. A TAR marks an OTA session, which does not count as plain selection. An open HTTP session
   * is closed with clearRecent false so its recent mark survives.
   */
  public void ensureSelected()
    throws TerminalException
  {
    GpChannelState channelState = getChannelState();
    if ((channelState == null) || (!channelState.isSelected(getAid())) || (channelState.hasTar()))
    {
      if (isHttpSessionOpen()) {
        closeHttpSession(false);
      }
      select();
    }
  }
  
  /**
   * Adds one report entry per 3-byte record in child 80 of the first EA property value. For
   * example, a 6-byte value yields entries from offsets 0 and 3. Any exception while reading or
   * parsing is swallowed, so the report simply has no menu entries.
   */
  protected void generateAppletReport(Element element)
  {
    ICardComponentProperties properties = getProperties();
    try {
      Bytes[] menuData = (Bytes[])(Bytes[])properties.get(new Tag("EA"));
      if ((menuData != null) && (menuData.length > 0))
      {
        ConstructedTlv menuTlv = new ConstructedTlv("EA", menuData[0]);
        Bytes menuEntries = menuTlv.findChild("80", false).getValue();
        for (int i = 0; i < menuEntries.getLength(); i += 3) {
          generatePropertyReport(element, "ETSI menu pos/id/state", menuEntries.getMid(i, 3).toString());
        }
      }
    }
    catch (Exception exception) {}
  }
  


  /**
   * Builds the generic component report under an "Applet" element, then appends the
   * applet-specific menu entries.
   */
  @Override
  public Element generateReport(Element element)
    throws XmlSaveException
  {
    Element appletElement = generateComponentReport(element, "Applet");
    generateAppletReport(appletElement);
    return appletElement;
  }
  
  /**
   * Casts the shared _implementation to the applet interface that the cache and channel accessors
   * below rely on.
   */
  IGpApplet getCardAppletImplementation()
  {
    return (IGpApplet)_implementation;
  }
  
  @Override
  protected CardComponentSubset getCardComponentSubset() {
    return CardComponentSubset.Applets;
  }
  
  /**
   * Returns null when getting the channel or its state throws, or when the state is not a
   * GpChannelState. Every ensure* method treats null as "not selected".
   */
  protected GpChannelState getChannelState()
  {
    try {
      return (GpChannelState)_open.getChannel().getChannelState();
    }
    catch (Exception exception) {}
    return null;
  }
  



  /**
   * Uses ensureOtaSelected, so the GET DATA goes over OTA when OTA was recent and otherwise after
   * a plain select. The boolean result is ignored.
   */
  public Bytes getData(Tag tag)
    throws TerminalException
  {
    assertAlive();
    _open.lock();
    try {
      ensureOtaSelected();
      GetDataTask getDataTask = new GetDataTask(tag);
      _open.getTaskEngine().execute(getDataTask);
      return getDataTask.getData();
    }
    finally {
      _open.unlock();
    }
  }
  
  public Bytes getFci()
  {
    return getCardAppletImplementation().getFci();
  }
  
  public GpVersion getGpVersion()
  {
    return getCardAppletImplementation().getGpVersion();
  }
  
  public GpKeySetCache getKeySetCache()
  {
    return getCardAppletImplementation().getKeySetCache();
  }
  
  public IGpSecureChannelInfo getSecureChannelInfo()
  {
    return getCardAppletImplementation().getSecureChannelInfo();
  }
  
  public GpSecureChannel.SecurityLevel getSecurityLevel()
  {
    return getCardAppletImplementation().getSecurityLevel();
  }
  
  /**
   * Asks the task engine, so the answer is not tied to this applet's AID.
   */
  public boolean isHttpSessionOpen() {
    return _open.getTaskEngine().isHttpSessionOpen();
  }
  
  public boolean isOtaSessionOpen() {
    return _open.getTaskEngine().isOtaSessionOpen();
  }
  
  public boolean isSecurable() {
    return getCardAppletImplementation().isSecurable();
  }
  
  /**
   * Sets the AID and type on the key set returned by the parameters, then opens the session by
   * reflection. Task failures from execute propagate unchanged because execute is outside the try.
   * It takes no lock itself.
   */
  public void openHttpSession(IHttpParameters httpParameters)
    throws TerminalException
  {
    assertAlive();
    httpParameters.getOtaKeySet().setAid(getAid());
    httpParameters.getOtaKeySet().setType(_appletType);
    ITask task;
    try {
      Class taskClass = Class.forName("com.melnerio.offcard.httpota.tasks.OpenHttpSessionTask");
      Constructor constructor = taskClass.getConstructor(new Class[] { IHttpParameters.class });
      task = (ITask)constructor.newInstance(new Object[] { httpParameters });
    }
    catch (Exception exception) {
      throw new IllegalArgumentException("gdoffcardhttpota.jar is missing", exception);
    }
    _open.getTaskEngine().execute(task);
  }
  
  /**
   * Clones the key set before setting AID and type, so the caller's key set is left as it was.
   */
  public void openOtaSession(OtaKeySet otaKeySet, OtaParameters otaParameters)
    throws TerminalException
  {
    assertAlive();
    OtaKeySet keySetCopy = (OtaKeySet)otaKeySet.clone();
    keySetCopy.setAid(getAid());
    keySetCopy.setType(_appletType);
    OpenOtaSessionTask openOtaSessionTask = new OpenOtaSessionTask(keySetCopy, otaParameters);
    _open.getTaskEngine().execute(openOtaSessionTask);
  }
  
  /**
   * Runs a select for this AID and type and returns the FCI that the task received. It takes no
   * lock itself.
   */
  public Bytes select()
    throws TerminalException
  {
    assertAlive();
    SelectAppletTask selectAppletTask = new SelectAppletTask(getAid(), _appletType);
    _open.getTaskEngine().execute(selectAppletTask);
    return selectAppletTask.getFci();
  }
  




  /**
   * ensureRecent runs first, so raw bytes travel over whichever session kind was used last for
   * this applet.
   */
  public Bytes send(Bytes bytes)
    throws TerminalException
  {
    assertAlive();
    _open.lock();
    try
    {
      ensureRecent();
      SendBytesTask sendBytesTask = new SendBytesTask(bytes);
      _open.getTaskEngine().execute(sendBytesTask);
      return sendBytesTask.getResponse();
    }
    finally {
      _open.unlock();
    }
  }
  



  /**
   * Same flow as the byte overload but returns a parsed response APDU.
   */
  public ResponseApdu send(CommandApdu commandApdu)
    throws TerminalException
  {
    assertAlive();
    _open.lock();
    try {
      ensureRecent();
      SendApduTask sendApduTask = new SendApduTask(commandApdu);
      _open.getTaskEngine().execute(sendApduTask);
      return sendApduTask.getResponseApdu();
    }
    finally {
      _open.unlock();
    }
  }
  
  /**
   * Requires an OTA session, opening one from cached OTA keys if needed, and returns the script
   * response.
   */
  public Bytes sendOtaScript(String script) throws TerminalException {
    assertAlive();
    _open.lock();
    try {
      ensureOta();
      OtaScriptTask otaScriptTask = new OtaScriptTask(script);
      _open.getTaskEngine().execute(otaScriptTask);
      return otaScriptTask.getResponse();
    }
    finally {
      _open.unlock();
    }
  }
  
  /**
   * The script is loaded and validated before the lock, so an invalid script fails without
   * touching the card. Tasks then run in order after ensureOtaSelected, and a failing task stops
   * the rest.
   */
  public void sendPersonalizationScript(String scriptUri) throws TerminalException {
    assertAlive();
    Macro macro = loadPersonalizationScript(scriptUri);
    ITask[] tasks = macro.getTasks();
    _open.lock();
    try {
      ensureOtaSelected();
      for (int i = 0; i < tasks.length; i++) {
        _open.getTaskEngine().execute(tasks[i]);
      }
    }
    finally {
      _open.unlock();
    }
  }
  
  /**
   * ensureSecured runs first, so STORE DATA is sent over HTTP, OTA or a GP secure channel
   * according to the cache.
   */
  public void storeData(DataGrouping[] groupings, boolean lastBlock) throws TerminalException
  {
    assertAlive();
    _open.lock();
    try
    {
      ensureSecured();
      StoreDataTask storeDataTask = new StoreDataTask(groupings, lastBlock);
      _open.getTaskEngine().execute(storeDataTask);
    }
    finally
    {
      _open.unlock();
    }
  }
  
  /**
   * Sends a single TLV with UpdateDataTask after ensureSecured.
   */
  public void updateData(Tlv tlv) throws TerminalException
  {
    assertAlive();
    _open.lock();
    try
    {
      ensureSecured();
      UpdateDataTask updateDataTask = new UpdateDataTask(tlv);
      _open.getTaskEngine().execute(updateDataTask);
    }
    finally
    {
      _open.unlock();
    }
  }
  
  /**
   * Sends several TLVs in one UpdateDataTask after ensureSecured.
   */
  public void updateData(Tlv[] tlvs) throws TerminalException
  {
    assertAlive();
    _open.lock();
    try
    {
      ensureSecured();
      UpdateDataTask updateDataTask = new UpdateDataTask(tlvs);
      _open.getTaskEngine().execute(updateDataTask);
    }
    finally
    {
      _open.unlock();
    }
  }
  
  /**
   * Passes the map to UpdateRegistryTask after ensureSecured.
   */
  public void updateRegistry(Map map) throws TerminalException
  {
    assertAlive();
    _open.lock();
    try
    {
      ensureSecured();
      UpdateRegistryTask updateRegistryTask = new UpdateRegistryTask(map);
      _open.getTaskEngine().execute(updateRegistryTask);
    }
    finally
    {
      _open.unlock();
    }
  }
}

package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.util.CapFile;
import com.melnerio.offcard.gp.util.CapFileParser;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.gp.util.LoadFile;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

import java.util.HashMap;
import java.util.Map;

/**
 * The interface for accessing the context of the task execution engine.
 */
public interface ITaskEngine extends ITaskInvoker {

  /**
   * Accesses the card type.
   *
   * @return The card type
   */
  GpCardType getCardType();


  /**
   * Assigns the card type.
   *
   * @param aCardType The card type
   */
  void setCardType(GpCardType aCardType);


  /**
   * Accesses the keyRecord of the engine.
   *
   * @return The keyRecord of the engine
   */
  GpKeyRepository getKeyRepository();


  /**
   * Accesses the channel to the card.
   *
   * @return The channel to the card
   */
  IChannel getChannel();


  /**
   * Opens the logical OTA channel to connect to the card.
   *
   * @param aOtaKeySet    The key set used for the OTA session
   * @param aOtaParameter The OTA session parameters
   * @return              <code>true</code> if the OTA session was successfully opened
   * @throws TerminalException if the OTA session cannot be opened.
   */
  boolean openOtaSession(OtaKeySet aOtaKeySet, OtaParameters aOtaParameter) throws TerminalException;


  /**
   * Closes the OTA session to the card.
   */
  void closeOtaSession();


  /**
   * Reflects the state of the OTA session.
   *
   * @return <code>true</code> if the OTA session is opened.
   */
  boolean isOtaSessionOpen();


  /**
   * Opens an HTTP session.
   *
   * @param aHttpParameters the HTTP parameters
   * @return  <code>true</code> if the HTTP session was successfully opened
   * @throws com.melnerio.offcard.terminal.TerminalException if the HTTP session cannot be opened.
   */
  boolean openHttpSession(IHttpParameters aHttpParameters) throws TerminalException;


  /**
   * Closes the HTTP session used for the OTA session.
   */
  void closeHttpSession();


  /**
   * Reflects the state of the HTTP session.
   *
   * @return <code>true</code> if the HTTP session is opened
   */
  boolean isHttpSessionOpen();


  /**
   * Generates a report of the task engine.
   *
   * @param aExtension the extension
   * @return the generated report
   * @throws com.melnerio.offcard.terminal.TerminalException
   */
  String generateReport(String aExtension) throws TerminalException;


  /**
   * Generates a report of the task engine.
   *
   * @param aExtension the extension
   * @param aProviderName The provider
   * @return the generated report
   * @throws com.melnerio.offcard.terminal.TerminalException
   */
  String generateReport(String aExtension, String aProviderName) throws TerminalException;


  /**
   * Accesses the IssuerSecurityDomain, managed by the engine.
   *
   * @return The IssuerSecurityDomain, managed by the engine
   */
  IGpSecurityDomain getIssuerSecurityDomain();


  /**
   * Registers a new task listener where the specific implementation of the <code>ITaskListener</code> has
   * to register itself.
   *
   * @param aTaskListener The task listener
   */
  void addTaskListener(ITaskListener aTaskListener);


  /**
   * Unregisters a task listener from the task engine.
   *
   * @param aTaskListener The task listener
   */
  void removeTaskListener(ITaskListener aTaskListener);


  /**
   * Removes all registered <code>ITaskListener</code>.
   */
  void removeAllTaskListeners();


  /**
   * Disconnects and closes the connection to the card.
   *
   * @param aTerminalIdentifier The indentifier of a specific terminal, managed by the task engine
   * @throws com.melnerio.offcard.terminal.TerminalException if an error occurs during disconnecting
   */
  void disconnect(String aTerminalIdentifier) throws TerminalException;


  /**
   * Reconnect GpChannelState logical card channel to the specified card.
   *
   * @param aTerminal The card to connect to
   */
  void reconnect(IChannel aTerminal);


  /**
   * Resets the card by using the physical or logical power-off.
   *
   * @param aTerminalIdentifier the identifier of the terminal
   * @return the attributes of the card
   * @throws com.melnerio.offcard.terminal.TerminalException if a communication or connection error occurs
   */
  IResetInfo reset(String aTerminalIdentifier) throws TerminalException;


  /**
   * Sets the CAP file deserialization mode for the current execution.
   *
   * @param aNewContent The CAP file deserialization mode
   */
  void setCapDeserialization(CapContentDeserialization aNewContent);


  /**
   * Accesses the CAP file deserialization mode for the current execution.
   *
   * @return the CAP file deserialization mode
   */
  CapContentDeserialization getCapDeserialization();


  /**
   * Sets the OTA script deserialization mode for the current execution.
   *
   * @param aNewContent The OTA script deserialization mode
   */
  void setOtaScriptDeserialization(OtaScriptDeserialization aNewContent);


  /**
   * Accesses the OTA script deserialization mode for the current execution.
   *
   * @return the OTA script deserialization mode
   */
  OtaScriptDeserialization getOtaScriptDeserialization();


  /**
   * Accesses the task recorder.
   *
   * @return the recorder to apply
   */
  ITaskRecorder getRecorder();


  /**
   * Registers a new property to the engine.
   *
   * @param aName The property name
   * @param aData The property value
   */
  void setProperty(String aName, Object aData);


  /**
   * Accesses the registered property.
   *
   * @param aName The property name
   * @return the registered property
   */
  Object getProperty(String aName);


  /**
   * Sets the class used for APDU command in OTA script. This default class does not change for further scripts until a new class is set explicitly.
   *
   * @param aClassByte the new class byte to set
   */
  void setDefaultOtaClassByte(int aClassByte);


  /**
   * Registers the applet that is selected with default rules.
   *
   * @param aAid The applet aid that the engine selects by default
   */
  void updateDefaultSelected(Aid aAid);


  /**
   * Updates the state of the engine regarding to subset, AID, aid card component properties, applet type and applet
   * life cycle state.
   * <p>
   * For a package or an applet created with a load or install the properties are fully defined. By using it in such
   * cases the applet type can be defined properly.
   * <p>
   * For a GET STATUS the result returned is filtered against the ones already registered in the engine.
   *
   * @param aCardComponentProperties A structure of card properties against to update the engine
   * @param aSubset                  The scope of the GET STATUS, that was used to return the properties
   * @param aContextAid              The AID of the security domain for which the status was requested
   *                                 if the properties are the result of loading or installing an applet the argument of the execution is null!
   */
  void updateCardComponentProperties(ICardComponentProperties aCardComponentProperties, ICardComponent.IStatusSubset aSubset, Aid aContextAid);


  /**
   * Adds or replaces the <code>ICardComponentProperties</code> to the internal list of the execution engine.
   *
   * @param aCardComponentProperties The card component properties
   * @param aSubset                  The subset of the card component properties
   * @param aContextAid              The Aid of the security domain, for which it the properties were received
   */
  void updateCardComponentProperties(ICardComponentProperties[] aCardComponentProperties, ICardComponent.IStatusSubset aSubset, Aid aContextAid);


  /**
   * Updates the engine state only regarding to the card component properties.
   *
   * @param aCardProperties The card properties
   * @param aSubset         The scope filter for the card properties
   * @param aContextAid     The AID of the security domain context
   */
  void updateCardComponents(ICardComponentProperties[] aCardProperties, ICardComponent.IStatusSubset aSubset, Aid aContextAid);


  /**
   * Updates the internal states of the engine regarding the card component properties.
   *
   * @param aCardComponentProperties the card component properties
   * @param aSubset                  the subset of generated properties
   * @param aContextAid              the context security domain
   */
  void updateCardComponent(ICardComponentProperties aCardComponentProperties, ICardComponent.IStatusSubset aSubset, Aid aContextAid);


  /**
   * Registers an artifact with the LifeCycleState.
   *
   * @param aAid            The aid of the artifact
   * @param aLifeCycleState The new life cycle state
   */
  void updateLifeCycleState(Aid aAid, IGpLifeCycleState aLifeCycleState);


  /**
   * Unregisters cards component properties with the specified aids.
   *
   * @param aAids The aids of the components
   */
  void updateDeletedComponents(Bytes[] aAids);


  /**
   * Updates or sets the association between the security domain and the module delegated with the management right.
   *
   * @param aAid            the module AID
   * @param aSecurityDomain the security domain AID that has this module associated
   */
  void updateAssociatedSecurityDomain(Aid aAid, Aid aSecurityDomain);


  /**
   * Updates or sets applet properties.
   *
   * @param aAppletProperties the properties
   * @param aSubset           subset of the properties
   */
  void updateCardApplet(ICardComponentProperties aAppletProperties, ICardComponent.IStatusSubset aSubset);


  /**
   * Accesses the active IssuerSecurityDomain regarding to the GlobalPlatform state machine.
   *
   * @return The active IssuerSecurityDomain of the card or null if no IssuerSecurityDomain could be determined
   */
  IGpIssuerSecurityDomain getSelectedIssuerSecurityDomain();


  /**
   * Accesses the selected applet from the card state machine. If the applet is a security domain, <code>null</code> is returned.
   *
   * @return the active card component or <code>null</code> if no applet is selected or if the topmost context is from type security domain.
   */
  IGpApplet getSelectedCardApplet();


  /**
   * Accesses the active GpSecurityDomain regarding to the GlobalPlatform state machine.
   *
   * @return The active GpSecurityDomain from the card
   * @throws TaskEngineException
   */
  IGpSecurityDomain getSelectedSecurityDomain();


  /**
   * Reflects whether the SELECT command of the specified applet or security domain replies with the available APDU command set.
   *
   * @param aAid The AID of the applet to be selected
   * @param aState the state of the applet
   * @return the response of the SELECT command
   */
  Bytes select(Aid aAid, ICardComponent.Type aState) throws TerminalException;


  /**
   * Engine mode describing when a new CapFile is to be processed.
   * <p/>
   * Possible modes are:
   * <ul>
   * <li>Cache: No change of the CapFile content occurs, exception during load/install may occur</li>
   * <li>UriCache: The parser uses the specified URI and falls back to evaluate a cached version if the URI
   * evaluation fails</li>
   * <li>Uri: The parser has to load the CapFile using the specified URI in each case</li> </ul>
   */
  public abstract static class CapContentDeserialization {
    /**
     * This map is filled by the constructors, which run from the static block below. Its
     * declaration must stay above that block: static initializers run in textual order, so moving
     * it down would leave it null when the first mode registers itself.
     */
    private static Map _nameMap = new HashMap();

    /**
     * Use the cached content: no parsing takes place.
     */
    public static final CapContentDeserialization Cache;
    /**
     * Use an URI within the engine context. The content is cached.
     */
    public static final CapContentDeserialization UriCache;
    /**
     * Get the content from an uri within each usage.
     */
    public static final CapContentDeserialization Uri;

    /**
     * Accesses the mode of the engine.
     *
     * @param aTable The name of the mode
     * @return the deserialization type
     */
    public static CapContentDeserialization fromName(String aTable) {
      // A null, misspelled or differently cased name finds no entry and ends in
      // IllegalArgumentException. No default mode is returned.
      CapContentDeserialization retur = (CapContentDeserialization) _nameMap.get(aTable);

      if (retur == null) {
        throw new IllegalArgumentException("illegal name");
      }

      return retur;
    }


    static {
      Cache    = new CacheCapContentDeserialization();
      UriCache = new UriCacheCapContentDeserialization();
      Uri      = new UriCapContentDeserialization();
    }

    private String _name;

    /**
     * The constructor is private, so only the nested subclasses below can create modes. The set of
     * modes is fixed at these three instances, and identity comparison between modes is reliable.
     */
    private CapContentDeserialization(String aName) {
      _name = aName;
      _nameMap.put(aName, this);
    }


    public abstract ICapFile execute(ICapFile aCapFile);


    public String toString() {
      return _name;
    }

    private static class CacheCapContentDeserialization extends CapContentDeserialization {
      private CacheCapContentDeserialization() {
        super("Cache");
      }


      /**
       * Returns the given CAP file untouched, whether or not it has a file name.
       */
      public ICapFile execute(ICapFile aCap) {
        return aCap;
      }
    }

    private static class UriCacheCapContentDeserialization extends CapContentDeserialization {
      private UriCacheCapContentDeserialization() {
        super("UriCache");
      }


      public ICapFile execute(ICapFile aCap) {
        // A CAP file without a file name has no URI to reload from, so the cached object is
        // returned unchanged instead of failing.
        if (aCap.getFileName().length() == 0) {
          return aCap;
        }
        else {
          try {
            // The instanceof chain keeps the reloaded object the same kind as the cached one when
            // it is a LoadFile or a CapFileParser. Any other ICapFile is rebuilt as a plain
            // CapFile.
            if (aCap instanceof LoadFile) {
              return new LoadFile(aCap.getFileName());
            }
            else if (aCap instanceof CapFileParser) {
              return new CapFileParser(aCap.getFileName());
            }
            else {
              return new CapFile(aCap.getFileName());
            }
          }
          catch(Exception e) {
            // Any failure while re-reading the URI, whatever its type, falls back to the cached
            // content. This mode never throws for an unreadable URI.
            return aCap; // use cache if uri fails
          }
        }
      }
    }

    private static class UriCapContentDeserialization extends CapContentDeserialization {
      private UriCapContentDeserialization() {
        super("Uri");
      }


      public ICapFile execute(ICapFile aCap) {
        // Unlike UriCache there is no fallback. A missing file name is an error, because this mode
        // requires fresh content on every use.
        if (aCap.getFileName().length() == 0) {
          throw new InvalidDataException("CAP file URI not available");
        }
        else {
          try {
            if (aCap instanceof LoadFile) {
              return new LoadFile(aCap.getFileName());
            }
            else if (aCap instanceof CapFileParser) {
              return new CapFileParser(aCap.getFileName());
            }
            return new CapFile(aCap.getFileName());
          }
          catch(InvalidDataException id) {
            throw id;
          }
          catch(Exception e) {
            throw new InvalidDataException("Failed to resolve CAP file URI");
          }
        }
      }
    }
  }


  /**
   * Engine mode describing when a HTTP OTA script is to be processed.
   * <p>
   * Possible modes are:
   * <ul>
   * <li>Cache: No change of the OTA script content occurs, no exception during load/install may occur</li>
   * <li>UriCache: The parser uses the specified URI and falls back to evaluate a cached version if the URI
   *     evaluation fails</li>
   * <li>Uri: The parser has to load the OTA script using the specified URI in each case</li>
   * </ul>
   */
  public abstract static class OtaScriptDeserialization {
    /**
     * Same registration scheme as CapContentDeserialization. The declaration must precede the
     * static block, or the constructors would register into a null map.
     */
    private static Map _nameMap = new HashMap();

    /**
     * Use the cached content: no updating of the OTA script takes place.
     */
    public static final OtaScriptDeserialization Cache;
    /**
     * Use an URI within the engine context. The content is cached.
     */
    public static final OtaScriptDeserialization UriCache;
    /**
     * Get the content from an URI within each usage.
     */
    public static final OtaScriptDeserialization Uri;

    /**
     * Accesses the mode of the engine
     *
     * @param aTable The name of the mode
     * @return the OTA script deserialization type
     */
    public static OtaScriptDeserialization fromName(String aTable) {
      // Unknown or null names throw IllegalArgumentException rather than returning a default.
      OtaScriptDeserialization retur = (OtaScriptDeserialization) _nameMap.get(aTable);

      if (retur == null) {
        throw new IllegalArgumentException("illegal name");
      }

      return retur;
    }


    static {
      Cache    = new CacheOtaScriptDeserialization();
      UriCache = new UriCacheOtaScriptDeserialization();
      Uri      = new UriOtaScriptDeserialization();
    }

    private String _name;

    /**
     * Private, so the three instances created in the static block are the only modes that exist.
     */
    private OtaScriptDeserialization(String aName) {
      _name = aName;
      _nameMap.put(aName, this);
    }


    public abstract Macro updateMacro(Macro aTaskMacro, String aUri);


    public String toString() {
      return _name;
    }

    private static class CacheOtaScriptDeserialization extends OtaScriptDeserialization {
      private CacheOtaScriptDeserialization() {
        super("Cache");
      }


      /**
       * Returns the given macro untouched; the URI is ignored even when present.
       */
      public Macro updateMacro(Macro aTaskMacro, String aUri) {
        return aTaskMacro;
      }
    }

    private static class UriCacheOtaScriptDeserialization
      extends OtaScriptDeserialization {
      private UriCacheOtaScriptDeserialization() {
        super("UriCache");
      }


      public Macro updateMacro(Macro aTaskMacro, String aUri) {
        // Both null and an empty URI mean there is no script to reload, so the macro already held
        // is kept.
        if (aUri == null || aUri.length() == 0) {
          return aTaskMacro;
        }
        else {
          try {
            // Loads the task file afresh from the URI and returns its macro in place of the given
            // one.
            TaskFile aTaskFile = new TaskFile(aUri);

            aTaskFile.load();
            return aTaskFile.getMacro();
          }
          catch(Exception e) {
            // Any failure during loading keeps the given macro. This mode never throws for a bad
            // URI.
            return aTaskMacro; // use cache if uri fails
          }
        }
      }
    }

    private static class UriOtaScriptDeserialization extends OtaScriptDeserialization {
      private UriOtaScriptDeserialization() {
        super("Uri");
      }


      public Macro updateMacro(Macro aTaskMacro, String aUri) {
        // In this mode a null or empty URI is an error rather than a reason to keep the given
        // macro.
        if (aUri == null || aUri.length() == 0) {
          throw new InvalidDataException("OTA script URI not available");
        }
        else {
          try {
            TaskFile aTaskFile = new TaskFile(aUri);

            aTaskFile.load();
            return aTaskFile.getMacro();
          }
          catch(InvalidDataException id) {
            throw id;
          }
          catch(Exception e) {
            throw new InvalidDataException("Failed to resolve OTA script URI");
          }
        }
      }
    }
  }
}

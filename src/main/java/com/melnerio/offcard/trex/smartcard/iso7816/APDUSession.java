package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents an ISO 7816-4 Application Protocol Data Unit (APDU) session with a smart card.
 */
public abstract class APDUSession extends Session<APDUCommand, APDUResponse, ATR> {

  /** Reflective accessor for {@code ConfigSection.getClassLoader()}. */
  private static final Method CONFIG_SECTION_GET_CLASS_LOADER = Reflector.getAccessibleMethod( ConfigSection.class, "getClassLoader" );

  public static enum UnsupportedResetBehavior {
    IGNORE,     /* no action                                         */
    WARNING,    /* emit a warning in the log files as notification   */
    ERROR       /* throw an exception                                */
  }

  public static enum ResetMode {
    RESET_ONLY,
    RESET_PLUS_PPS,
    FULL_RESET
  };

  public static enum ResetType {
    COLD_RESET,
    WARM_RESET
  };

   
  /**
   * Both lists stay null until the first add. Every reader treats null as empty. The lists are
   * copy-on-write, so a transmit loop keeps its snapshot even if a handler adds or removes entries
   * meanwhile.
   */
  private CopyOnWriteArrayList<Transformer<PPS>> ppsTransformers  = null;
  private CopyOnWriteArrayList<AutoPPSHandler<APDUSession>> autoPPSHandlers = null;

 
  // defaults, overridable by configuration ///////////////////////////////////
  private ResetMode                defaultResetMode                = ResetMode.FULL_RESET;
  private ResetType                defaultResetType                = ResetType.COLD_RESET;
  /**
   * Clock is in kHz and voltage in mV. These, like the other defaults, may be replaced by
   * configuration in the constructor and are what the setters fall back to.
   */
  private int                      defaultClock                    = 3571;
  private int                      defaultVoltage                  = 5000;
  private ISO7816Protocol          defaultProtocol                 = ISO7816Protocol.T0;
  // derived from the configured protocol value:
  // 0 means no action
  // 1 means "ENFORCE"
  // 2 means "ENFORCE" together with "ALL"
  // -1 means "LEGACY"
  public  int                      tempEnforceLeByte               = 0;
  private int                      defaultDivider                  = 372;
  private UnsupportedResetBehavior defaultUnsupportedResetBehavior = UnsupportedResetBehavior.ERROR;
  
  // our parameters //////////////////////////////////////////////////////////
  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected ResetMode                resetMode;
  
  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected ResetType                resetType;
  
  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected int                      clock;
  
  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected int                      voltage;
  
  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected ISO7816Protocol          protocol;
  
  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected int                      divider;
  
  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected UnsupportedResetBehavior unsupportedResetBehavior;

  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected int                      coldResetDelay = 0;
  
  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected int                      manualATRWaitingTime = 0;
  
  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected int                      manualIWT = 0;
  
  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected int                      manualWWT = 0;
  
  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected int                      manualCWT = 0;
  
  @SuppressFBWarnings( value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense" )
  protected int                      manualBWT = 0;  
  
  /**
   * Returns the current reset mode.
   *
   * @return the current reset mode
   * @see #setResetMode
   * @see #setResetParameters
   */
  @NotLogged
  public synchronized ResetMode getResetMode() {
    return this.resetMode;
  }
  
  /**
   * Sets the reset mode to use on the next reset operation.
   *
   * @param resetMode the new reset mode, if <code>null</code> the default is used
   * @see #getResetMode
   * @see #setResetParameters
   */
  public synchronized void setResetMode( final ResetMode resetMode ) {
    // The fallback is the default as it stood after the constructor read the configuration.
    this.resetMode = resetMode != null ? resetMode : this.defaultResetMode;
  }

  /**
   * Returns the current reset type.
   *
   * @return the current reset type
   * @see #setResetType
   * @see #setResetParameters
   */
  @NotLogged
  public synchronized ResetType getResetType() {
    return this.resetType;
  }

  /**
   * Sets the reset type to use on the next reset operation.
   *
   * @param resetType the new reset type, if <code>null</code> the default is used
   * @see #getResetType
   * @see #setResetParameters
   */
  public synchronized void setResetType( final ResetType resetType ) {
    this.resetType = resetType != null ? resetType : this.defaultResetType;
  }
   
  /**
   * Returns the absolute card-side clock speed.
   *
   * @return the absolute card-side clock speed in kHZ
   * @see #setClock
   * @see #setResetParameters
   */
  @NotLogged
  public synchronized int getClock() {
    return this.clock;
  }

  /**
   * Sets the absolute card-side clock speed for future card operations.
   *
   * @param clock the new absolute card-side clock speed in kHZ, if negative the default is used
   * @see #getClock
   * @see #setResetParameters
   */
  public synchronized void setClock( @LogFormat ( postfix=" kHz" )final int clock ) {
    // Zero is accepted as a real value. Only negative arguments fall back to the default.
    this.clock = clock >= 0 ? clock : this.defaultClock;
  }
   
  /**
   * Returns the current voltage in mV.
   *
   * @return the voltage (in mV)
   * @see #setVoltage
   * @see #setResetParameters
   */
  @NotLogged
  public synchronized int getVoltage() {
    return voltage;
  }

  /**
   * Sets the voltage to use for future card operations.
   *
   * @param voltage the new voltage in millivolts, if negative the default is used
   * @see #getVoltage
   * @see #setResetParameters
   */
  public synchronized void setVoltage( @LogFormat ( postfix=" mV" )final int voltage ) {
    this.voltage = voltage >= 0 ? voltage : this.defaultVoltage;
  }
   
  /**
   * Returns the current ISO7816 protocol.
   *
   * @return the current ISO7816 protocol
   * @see #setProtocol
   * @see #setResetParameters
   */
  @NotLogged
  public synchronized ISO7816Protocol getProtocol() {
    return this.protocol;
  }

  /**
   * Sets the ISO7816 protocol for future card operations.
   *
   * @param protocol the new ISO7816 protocol, if <code>null</code> the default is used
   * @see #getProtocol
   * @see #setResetParameters
   */
  public synchronized void setProtocol( final ISO7816Protocol protocol ) {
    this.protocol = protocol != null ? protocol : this.defaultProtocol;
  }

  /**
   * Returns the current divider.
   * 
   * @return the divider value
   * @see #setDivider(int)
   * @see #setResetParameters(ResetMode, ResetType, int, int, ISO7816Protocol, int, UnsupportedResetBehavior)
   */
  @NotLogged
  public synchronized int getDivider() {
    return this.divider;
  }
  
  /**
   * Sets the divider to use on the next reset.
   * 
   * @param newDivider The new divider value; if negative the default value is used.
   * @see #getDivider()
   * @see #setResetParameters(ResetMode, ResetType, int, int, ISO7816Protocol, int, UnsupportedResetBehavior)
   */
  public synchronized void setDivider( final int newDivider) {
    this.divider = newDivider >= 0 ? newDivider : this.defaultDivider;
  } 
  
  /**
   * Returns the current behavior for unsupported reset operations.
   *
   * @return the current behavior for unsupported reset operations
   * @see #setUnsupportedResetBehavior(UnsupportedResetBehavior)
   * @see #setResetParameters
   */
  @NotLogged
  public synchronized UnsupportedResetBehavior getUnsupportedResetBehavior() {
    return this.unsupportedResetBehavior;
  }

  /**
   * Sets the behavior for unsupported reset operations. The default behavior is {@link UnsupportedResetBehavior#ERROR}
   * unless configured otherwise.
   *
   * @param coldResetUnsupportedBehavior the new behavior, if <code>null</code> the default behavior is used
   * @see #getUnsupportedResetBehavior()
   * @see #setResetParameters
   */
  public synchronized void setUnsupportedResetBehavior( final UnsupportedResetBehavior coldResetUnsupportedBehavior ) {
    this.unsupportedResetBehavior =
               coldResetUnsupportedBehavior != null ? coldResetUnsupportedBehavior : this.defaultUnsupportedResetBehavior;
  }
   
  /**
   * Sets the reset mode and parameters in a single, synchronized operation, if one does not wish to call the
   * individual setters one by one.
   *
   * @param resetMode the new reset mode, if <code>null</code> the default is used
   * @param resetType the new reset type, if <code>null</code> the default is used
   * @param clock the absolute card-side clock speed in kHZ, if negative the default is used
   * @param voltage the new voltage in millivolts, if negative the default is used
   * @param protocol the new ISO7816 protocol, if <code>null</code> the default is used
   * @param divider the new divider, if negative the default is used
   * @param unsupportedBehavior the new behavior to use for unsupported reset operations, if <code>null</code>
   *                           the default behavior is used
   * @see #getResetMode
   * @see #setResetMode
   * @see #getResetType
   * @see #setResetType
   * @see #getClock
   * @see #setClock
   * @see #getVoltage
   * @see #setVoltage
   * @see #getProtocol
   * @see #setProtocol
   * @see #getDivider
   * @see #setDivider
   * @see #getUnsupportedResetBehavior
   * @see #setUnsupportedResetBehavior
   */
  public synchronized void setResetParameters( final ResetMode                resetMode,
                                               final ResetType                resetType,
                                               @LogFormat ( postfix=" kHz" ) final int clock,
                                               @LogFormat ( postfix=" mV" ) final int voltage,
                                               final ISO7816Protocol          protocol,
                                               @LogFormat ( prefix="divider " ) final int divider,
                                               @LogFormat ( prefix="unsupported-reset-behavior " ) final UnsupportedResetBehavior unsupportedBehavior ) {
    this.resetMode                = resetMode != null ? resetMode : this.defaultResetMode;
    this.resetType                = resetType != null ? resetType : this.defaultResetType;
    this.clock                    = clock      >= 0   ? clock     : this.defaultClock;
    this.voltage                  = voltage    >= 0   ? voltage   : this.defaultVoltage;
    this.protocol                 = protocol   != null? protocol  : this.defaultProtocol;
    this.divider                  = divider    >= 0   ? divider   : this.defaultDivider;
    this.unsupportedResetBehavior = unsupportedBehavior != null  ? unsupportedBehavior    : this.defaultUnsupportedResetBehavior;
  }

  
  @Override
  protected abstract ATR connectRaw();

  /**
   * Resets the card in the reader.
   *
   * @return {@link ATR}
   */
  @Override
  protected abstract ATR resetRaw();

  /**
   * Sends a {@link APDUCommand} to the card and returns its {@link APDUResponse}.
   *
   * @param command
   *          to send
   * @return {@link APDUResponse} from the card
   * @throws IOException if the transmission fails
   */
  @Override
  protected abstract APDUResponse transmitRaw( APDUCommand command ) throws IOException;
  
  /**
   * {@inheritDoc}
   * Creates a copy of this APDUSession, including clones of all PPS transformers and auto PPS handlers.
   */
  @Override
  @NotLogged
  public synchronized APDUSession clone() throws CloneNotSupportedException {
    // super.clone copies the list references, so without the new lists below the clone and the
    // original would share one list.
    APDUSession clone = (APDUSession)super.clone();
    
    if( this.ppsTransformers != null ) {
      clone.ppsTransformers = new CopyOnWriteArrayList<>();
      // Cloning into a plain list and adding everything at once avoids a full array copy per
      // element that repeated writes to a CopyOnWriteArrayList would cost.
      ArrayList<Transformer<PPS>> list = new ArrayList<>( this.ppsTransformers );
      for( int i = 0; i < list.size(); i++ ) {
        Transformer<PPS> transformer = list.get( i );
        list.set( i, transformer.clone() );
      }
      clone.ppsTransformers.addAll( list );
    }
    
    if( this.autoPPSHandlers != null ) {
      clone.autoPPSHandlers = new CopyOnWriteArrayList<>();
      ArrayList<AutoPPSHandler<APDUSession>> list = new ArrayList<>( this.autoPPSHandlers );
      for( int i = 0; i < list.size(); i++ ) {
        AutoPPSHandler<APDUSession> handler = list.get( i );
        list.set( i, handler.clone() );
      }
      clone.autoPPSHandlers.addAll( list );
    }
    
    return clone;
  }

  
  /**
   * APDUSession constructor.
   * <p>
   * Installs a logical channel command transformer and reads the session defaults, auto PPS handlers and PPS
   * transformers from the configuration.
   * </p>
   * 
   * @param logicalChannel the logical channel passed to the {@link LogicalChannelTransformer}
   */
  protected APDUSession( @LogFormat ( prefix="logical_channel=" ) final int logicalChannel ) {
    super();
    // The logical channel transformer is installed before any configuration is read, so it comes
    // before anything added later.
    this.addCommandTransformer( new LogicalChannelTransformer( logicalChannel ) );

    //
    // Configuration sections are looked up per class, e.g.
    //   Session/APDUSession
    //   Session/<derived class>
    // ordered from APDUSession down to the most derived class, so that values
    // of more derived classes override those of their parents.
    //
    Class<?> cls = ClassUtil.getUnwrappedClass( this.getClass() );
    ArrayList<String> classNames = new ArrayList<>();
    final String sessionSimpleName = Session.class.getSimpleName();
    final Configuration configuration = getConfiguration();
    ConfigSection leaf = null;
    ArrayList<ConfigSection> configSections = new ArrayList<>();
    do {
      // Inserting at index 0 while walking up the superclass chain puts APDUSession first and the
      // most derived class last. The walk stops at APDUSession, so its own parents are never
      // looked up.
      classNames.add( 0, ClassUtil.getSimpleClassName( cls ) );
      if( cls == APDUSession.class ) {
        break;
      }
      cls = cls.getSuperclass();
    }
    while( true );
    
    for( String className: classNames ) {
      leaf = configuration.getSection( sessionSimpleName + '/' + className );
      configSections.add( leaf );
      // Auto PPS handlers are collected from every level, base class first. A handler equal to one
      // already added is ignored.
      addConfiguredAutoPPSHandlers( leaf, className );
    }

    // After the loop, leaf is the most derived class's section, so PPS transformers come only from
    // there. There is always at least one entry, so leaf is not null.
    addConfiguredPPSTransformers( leaf );
    
    for( ConfigSection configSection: configSections ) {
      // The current default is passed as the fallback, so a key missing in a derived section keeps
      // the value from its parent section.
      this.defaultResetMode            = configSection.getValue( "ResetMode", this.defaultResetMode );
      this.defaultResetType            = configSection.getValue( "ResetType", this.defaultResetType );
      this.defaultClock                = configSection.getValue( "Clock",     this.defaultClock     );
      this.defaultVoltage              = configSection.getValue( "Voltage",   this.defaultVoltage   );
      
      // the protocol value may carry an additional "ENFORCE" or "LEGACY" marker
      String protocol                   = configSection.getValue( "Protocol", this.defaultProtocol.name() );
      // The markers are matched case-insensitively, and ENFORCE takes precedence over LEGACY. A
      // section without either marker leaves tempEnforceLeByte as an earlier section set it.
      // Example: "T0_ENFORCE_ALL" gives tempEnforceLeByte 2 and protocol "T0".
      if ( protocol.toUpperCase().contains( "ENFORCE" ) ) {
        if ( protocol.toUpperCase().contains( "ALL") ) {
          this.tempEnforceLeByte = 2;
        } else {
          this.tempEnforceLeByte = 1;
        }
        // truncate to controlled grammar
        protocol = protocol.substring( 0, 2 );
      } else {
        if ( protocol.toUpperCase().contains( "LEGACY" ) ) {
          this.tempEnforceLeByte = -1;
          // Cutting to two characters assumes the protocol name comes first in the value. A value
          // shorter than two characters makes substring throw.
          protocol = protocol.substring( 0, 2 );
        }
      }  
      
      // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
      // Truncation keeps the original case, so "t0_legacy" becomes "t0" and fails here.
      this.defaultProtocol             = ISO7816Protocol.valueOf( protocol );
      
      this.defaultDivider              = configSection.getValue( "Divider",                  this.defaultDivider      );
      this.defaultUnsupportedResetBehavior = configSection.getValue( "UnsupportedResetBehavior", this.defaultUnsupportedResetBehavior );
      this.coldResetDelay              = configSection.getValue( "ColdResetDelay_ms",        this.coldResetDelay );
      this.manualATRWaitingTime        = configSection.getValue( "ManualATRWaitingTime_cyc", this.manualATRWaitingTime );
      this.manualIWT                   = configSection.getValue( "ManualIWT_etu",            this.manualIWT );
      this.manualWWT                   = configSection.getValue( "ManualWWT_T0_ms",          this.manualWWT );
      this.manualCWT                   = configSection.getValue( "ManualCWT_T1_etu",         this.manualCWT );
      this.manualBWT                   = configSection.getValue( "ManualBWT_T1_ms",          this.manualBWT );
      // Only a positive BWT overrides the packet timeout. This runs per section and before the
      // clamping below, so a negative value leaves timeoutPacket untouched.
      this.timeoutPacket               = this.manualBWT > 0                                 ? this.manualBWT : this.timeoutPacket;
    }
    
    
    // in our constructor the defaults serve as parameters
    this.setResetParameters( this.defaultResetMode, this.defaultResetType, this.defaultClock, this.defaultVoltage, this.defaultProtocol, this.defaultDivider, this.defaultUnsupportedResetBehavior );
    
    // Negative configured times are stored as 0. This runs after setResetParameters and after
    // timeoutPacket was set.
    if( this.coldResetDelay < 0 ) {
      this.coldResetDelay = 0;
    }
    if( this.manualATRWaitingTime < 0 ) {
      this.manualATRWaitingTime = 0;
    }
    if( this.manualIWT < 0 ) {
      this.manualIWT = 0;
    }
    if( this.manualWWT < 0 ) {
      this.manualWWT = 0;
    }
    if( this.manualCWT < 0 ) {
      this.manualCWT = 0;
    }
    if( this.manualBWT < 0 ) {
      this.manualBWT = 0;
    }
  }
  
  /**
   * Adds the specified PPS transformer to the end of list, even if it is already present.
   * 
   * @param transformer the transformer to add, <b>must not be</b> {@code null}
   */
  @Final
  @NotLogged
  public synchronized void addPPSTransformer( final Transformer<PPS> transformer ) {
    // throws NullPointerException if transformer is null
    transformer.getClass();
    if( this.ppsTransformers == null ) {
      this.ppsTransformers = new CopyOnWriteArrayList<>();
    }
    
    // Duplicates are kept. List order is the order in which transmit applies the transformers.
    this.ppsTransformers.add( transformer );
  }
  
  /**
   * Removes the specified PPS transformer, if present. The operation has no effect, other then wasting CPU cycles, if
   * the subject is not part of the list.
   * 
   * @param transformer the transformer to remove
   */
  @Final
  @NotLogged
  public synchronized void removePPSTransformer( final Transformer<PPS> transformer ) {
    if( this.ppsTransformers != null ) {
      // remove takes out only the first equal entry. Because addPPSTransformer allows duplicates,
      // other copies stay.
      this.ppsTransformers.remove( transformer );
    }
  }
  
  /**
   * Removes the PPS transformer of a specific class, or one of it subclasses, if present. The operation has no
   * effect, other then wasting CPU cycles, if the subject is not part of the list.
   * 
   * @param transformerClass the transformer class to remove; if {@code null}, all PPS transformers will be removed
   */
  @Final
  @NotLogged
  public synchronized void removePPSTransformers( final Class<? extends Transformer<PPS>> transformerClass ) {
    if( this.ppsTransformers != null ) {
      // Removing while iterating is allowed because the CopyOnWriteArrayList iterator walks a
      // snapshot. Every matching entry is removed, including duplicates.
      for( Transformer<PPS> transformer: this.ppsTransformers ) {
        if( transformerClass == null || transformerClass.isAssignableFrom( transformer.getClass() ) ) {
          this.ppsTransformers.remove( transformer );
        }
      }
    }
  }
  
  /**
   * Inserts the supplied PPS transformer immediately before the first PPS transformer whose type equals or subclasses the
   * specified class. If the specified class is
   * {@code null} the new transformer is inserted as first one.
   * 
   * @param transformer the transformer to insert
   * @param transformerClass the class of the transformer to insert before
   */
  @Final
  @NotLogged
  public synchronized void insertPPSTransformerBefore( final Transformer<PPS> transformer, final Class<? extends Transformer<PPS>> transformerClass ) {
    // throws NullPointerException if transformer is null
    transformer.getClass();
    if( this.ppsTransformers == null ) {
      // Without a list the transformer becomes the only entry, whatever class was given.
      addPPSTransformer( transformer );
    }
    else {
      int size = this.ppsTransformers.size();
      int index = 0;
      if( transformerClass != null ) {
        for( ; index < size;  index++ ) {
          Transformer<PPS> existingTransformer = this.ppsTransformers.get( index );
          if( transformerClass.isAssignableFrom( existingTransformer.getClass() ) ) {
            break;
          }
        }
      }
      // With a null class the index stays 0. With no match it equals size, so the transformer is
      // appended.
      this.ppsTransformers.add( index, transformer );
    }
  }
  
  /**
   * Inserts the supplied PPS transformer immediately after the first PPS transformer whose type equals or subclasses the
   * specified class. If the specified class is
   * {@code null} the new transformer is inserted as last one.
   * 
   * @param transformer the transformer to insert
   * @param transformerClass the class of the transformer to insert after
   */
  @Final
  @NotLogged
  public synchronized void insertPPSTransformerAfter( final Transformer<PPS> transformer, final Class<? extends Transformer<PPS>> transformerClass ) {
    // throws NullPointerException if transformer is null
    transformer.getClass();
    if( this.ppsTransformers == null || transformerClass == null ) {
      addPPSTransformer( transformer );
    }
    else {
      int size = this.ppsTransformers.size();
      int index = 0;
      for( ; index < size;  index++ ) {
        Transformer<PPS> existingTransformer = this.ppsTransformers.get( index );
        if( transformerClass.isAssignableFrom( existingTransformer.getClass() ) ) {
          break;
        }
      }
      // Example: in [A, B, C], a match on B at index 1 inserts at 2. With no match, index reaches
      // 3, then 4, and min(4, 3) appends at the end.
      index++;
      this.ppsTransformers.add( Math.min( index, size ), transformer );
    }
  }
  /**
   * Returns an iterator over the registered PPS transformers.
   * 
   * @return the iterator; never {@code null}.
   */
  @Final
  @NotLogged
  public synchronized Iterator<Transformer<PPS>> ppsTransformers() {
    // The returned iterator is a snapshot. Later changes do not show in it, and it does not
    // support remove.
    return this.ppsTransformers != null ? this.ppsTransformers.iterator() : new ArrayList<Transformer<PPS>>( 0 ).iterator();
  }
  
  /**
   * Returns the PPS transformer of the specified type or its subclasses.
   * 
   * @param transformerClass the type to look for, must not be {@code null}.
   * @return the transformer; maybe {@code null}
   * @throws NullPointerException if {@code transformerClass==null}
   */
  @SuppressWarnings( "unchecked" )
  @Final
  @NotLogged
  public synchronized <T extends Transformer<PPS>> T getPPSTransformer( final Class<T> transformerClass ) {
    T transformer = null;
    if( this.ppsTransformers != null ) {
      for( Transformer<PPS> aTransformer: this.ppsTransformers ) {
        // The first match in list order wins, even if later entries match too.
        if( transformerClass.isAssignableFrom( aTransformer.getClass() ) ) {
          transformer = (T)aTransformer;
          break;
        }
      }
    }
    return transformer;
  }

  /**
   * Adds the PPS transformers that match the section
   * @param configSection the configSection that defines PPS transformers
   */
  @SuppressWarnings( "unchecked" )
  private final void addConfiguredPPSTransformers( final ConfigSection configSection ) {
    // get the real section, possibly empty
    String reference = configSection.getValue( "PPSTransformers", Session.class.getSimpleName() + '/' + ClassUtil.getSimpleClassName( getClass() ) + "/PPSTransformers" );
    // The default reference uses the most derived class name. A "PPSTransformers" key in the
    // section can point to another section instead.
    ConfigSection sec = getConfiguration().getSection( reference );

    // try to resolve class reference as tests should be able to define their own transformer classes
    ClassLoader cls  = (ClassLoader) Reflector.invoke( CONFIG_SECTION_GET_CLASS_LOADER, sec );
    // The test's own class loader is the fallback, so classes defined by a test can be found.
    ClassLoader clt  = (ClassLoader) Reflector.invoke( CONFIG_SECTION_GET_CLASS_LOADER, getTestContext().getCurrentTest().getOrigin() );
    
    for( String typeName: sec ) {
      Class<? extends Transformer> transformerClass = null;
      
      // the object might be inactive
      if( !typeName.startsWith( "." ) ) {
        try {
          try {
            // The class loader of the configuration section is tried first. initialize=true runs
            // the class's static initializers on load.
            transformerClass = Class.forName( typeName, true, cls ).asSubclass( Transformer.class );
          }
          catch( ClassNotFoundException ex0 ) {
            transformerClass = Class.forName( typeName, true, clt ).asSubclass( Transformer.class );
          }
          
          // A non-public class is only reported. Instantiation is still attempted, and a failure
          // there is caught below.
          if( !Modifier.isPublic( transformerClass.getModifiers() ) ) {
            LogUtil.logError( "PPS transformer class " + typeName + " is not public (in " + sec + ')' );
          }
          Transformer<PPS> transformer = transformerClass.getConstructor().newInstance();
          // Listing the same class twice yields two instances, because addPPSTransformer keeps
          // duplicates.
          addPPSTransformer( transformer );
        }
        catch( ClassNotFoundException ex ) {
          LogUtil.logError( "PPS transformer class not found: " + typeName + " (neither in TRex framework nor in the .classpath of " +
                            sec + ')', ex );
        }
        catch( ClassCastException ex ) {
          LogUtil.logError( "PPS transformer class " + typeName + " does not implement interface " + Transformer.class.getName() +
                            " (in " + sec + ')', ex );
        }
        catch( NoSuchMethodException ex ) {
          // Only getConstructor throws this, and that happens after transformerClass is assigned,
          // so it is not null here.
          LogUtil.logError( "PPS transformer class " + typeName + " has no public default constructor " + transformerClass.getSimpleName() +
                            "() (in " + sec + ')', ex );
        }
        catch( InstantiationException ex ) {
          LogUtil.logError( "PPS transformer class " + typeName + " is abstract (in " + sec + ')', ex );
        }
        catch( IllegalAccessException ex ) {
          LogUtil.logError( "PPS transformer class " + typeName + " has no public default constructor " + transformerClass.getSimpleName() +
                            "() (in " + sec + ')', ex );
        }
        catch( InvocationTargetException ex ) {
            LogUtil.logError( "failed to create PPS transformer " + typeName + " (in " + sec + ')', ex.getCause() );
        }
      }
    }
  }

  /**
   * Adds the specified auto PPS handler to the end of list. It has no effect, and returns no error, if the subject
   * is already present.
   * 
   * @param handler the auto PPS handler to add; must not be {@code null}
   */
  @Final
  @NotLogged
  public synchronized void addAutoPPSHandler( final AutoPPSHandler<APDUSession> handler ) {
    // throws NullPointerException if handler is null
    handler.getClass();
    if( this.autoPPSHandlers == null ) {
      this.autoPPSHandlers = new CopyOnWriteArrayList<>();
    }
    
    // Duplicates are detected with equals, unlike PPS transformers, which may repeat.
    if( !this.autoPPSHandlers.contains( handler ) ) {
        this.autoPPSHandlers.add( handler );
    }
  }
  
  /**
   * Removes the specified auto PPS handler from list, if present. The operation has no
   * effect, other then wasting CPU cycles, if the subject is not part of the list.
   * 
   * @param handler the handler to remove
   */
  @Final
  @NotLogged
  public synchronized void removeAutoPPSHandler( final AutoPPSHandler<APDUSession> handler ) {
    if( this.autoPPSHandlers != null ) {
      this.autoPPSHandlers.remove( handler );
    }
  }
  
  /**
   * Removes the auto PPS handler of a specific class, or one of it subclasses, if present. The operation has no
   * effect, other then wasting CPU cycles, if the subject is not part of the list.
   * 
   * @param handlerClass the handler class to remove; if {@code null}, all auto PPS handlers are removed
   */
  @Final
  @NotLogged
  public synchronized void removeAutoPPSHandlers( final Class<? extends AutoPPSHandler<APDUSession>> handlerClass ) {
    if( this.autoPPSHandlers != null ) {
      // Safe removal during iteration because the iterator is a snapshot. All matching handlers
      // are removed.
      for( AutoPPSHandler<APDUSession> handler: this.autoPPSHandlers ) {
        if( handlerClass == null || handlerClass.isAssignableFrom( handler.getClass() ) ) {
          this.autoPPSHandlers.remove( handler );
        }
      }
    }
  }
  
  /**
   * Returns an iterator over the registered auto PPS handlers.
   * 
   * @return the iterator; never {@code null}.
   */
  @Final
  @NotLogged
  public synchronized Iterator<AutoPPSHandler<APDUSession>> autoPPSHandlers() {
    return this.autoPPSHandlers != null ? this.autoPPSHandlers.iterator() : new ArrayList<AutoPPSHandler<APDUSession>>( 0 ).iterator();
  }
  
  /**
   * Returns the auto PPS handler of the specified type or its subclasses.
   * 
   * @param handlerClass the type to look for, must not be {@code null}.
   * @return the handler; maybe {@code null}
   * @throws NullPointerException if {@code handlerClass==null}
   */
  @SuppressWarnings( "unchecked" )
  @Final
  @NotLogged
  public synchronized <H extends AutoPPSHandler<APDUSession>> H getAutoPPSHandler( final Class<H> handlerClass ) {
    H handler = null;
    if( this.autoPPSHandlers != null ) {
      for( AutoPPSHandler<APDUSession> aHandler: this.autoPPSHandlers ) {
        // The first match in list order wins.
        if( handlerClass.isAssignableFrom( aHandler.getClass() ) ) {
          handler = (H)aHandler;
          break;
        }
      }
    }
    return handler;
  }
  
  /**
   * Adds the auto PPS handlers that match the section
   * @param configSection the configSection that defines auto PPS handlers
   * @param className the class name currently searched, used as default base class name
   */
  @SuppressWarnings( "unchecked" )
  private final void addConfiguredAutoPPSHandlers( final ConfigSection configSection, final String className ) {
    // get the real section, possibly empty
    String reference = configSection.getValue( "AutoPPSHandlers", Session.class.getSimpleName() + '/' + className + "/AutoPPSHandlers" );
    ConfigSection sec = getConfiguration().getSection( reference );

    // try to resolve class reference as tests should be able to define their own handler classes
    ClassLoader cls  = (ClassLoader) Reflector.invoke( CONFIG_SECTION_GET_CLASS_LOADER, sec );
    // The test's own class loader is the fallback for handler classes defined by a test.
    ClassLoader clt  = (ClassLoader) Reflector.invoke( CONFIG_SECTION_GET_CLASS_LOADER, getTestContext().getCurrentTest().getOrigin() );
    
    for( String typeName: sec ) {
      Class<? extends AutoPPSHandler> handlerClass = null;
      
      // the object might be inactive
      if( !typeName.startsWith( "." ) ) {
        try {
          try {
            // The class loader of the configuration section is tried first, and the class is
            // initialized when loaded.
            handlerClass = Class.forName( typeName, true, cls ).asSubclass( AutoPPSHandler.class );
          }
          catch( ClassNotFoundException ex0 ) {
            handlerClass = Class.forName( typeName, true, clt ).asSubclass( AutoPPSHandler.class );
          }
          
          // A non-public class is only reported. Instantiation is still attempted.
          if( !Modifier.isPublic( handlerClass.getModifiers() ) ) {
            LogUtil.logError( "auto PPS handler class " + typeName + " is not public (in " + sec + ')' );
          }
          AutoPPSHandler<APDUSession> handler = handlerClass.getConstructor().newInstance();
          // A handler equal to one already registered, for example from a parent section, is
          // silently skipped.
          addAutoPPSHandler( handler );
        }
        catch( ClassNotFoundException ex ) {
          LogUtil.logError( "auto PPS handler class not found: " + typeName + " (neither in TRex framework nor in the .classpath of " +
                            sec + ')', ex );
        }
        catch( ClassCastException ex ) {
          LogUtil.logError( "auto PPS handler class " + typeName + " does not implement interface " + AutoPPSHandler.class.getName() +
                            " (in " + sec + ')', ex );
        }
        catch( NoSuchMethodException ex ) {
          // handlerClass is assigned before getConstructor can throw this, so it is not null here.
          LogUtil.logError( "auto PPS handler class " + typeName + " has no public default constructor " + handlerClass.getSimpleName() +
                            "() (in " + sec + ')', ex );
        }
        catch( InstantiationException ex ) {
          LogUtil.logError( "auto PPS handler class " + typeName + " is abstract (in " + sec + ')', ex );
        }
        catch( IllegalAccessException ex ) {
          LogUtil.logError( "auto PPS handler class " + typeName + " has no public default constructor " + handlerClass.getSimpleName() +
                            "() (in " + sec + ')', ex );
        }
        catch( InvocationTargetException ex ) {
            LogUtil.logError( "failed to create auto PPS handler " + typeName + " (in " + sec + ')', ex.getCause() );
        }
      }
    }
  }

  /**
   * Performs an ISO 7816 protocol and parameter selection (PPS) exchange with the card.
   *
   * A PPS negotiates the protocol and its parameters between the card and the <code>Session</code>, e.g. the
   * protocol type (T=0 or T=1).
   * 
   * @param pps the PPS to queue for transmission
   * @return the PPS from the smart card, if any
   * @throws IOException in case of I/O errors during transmission (thrown without being declared)
   */
  @Final
  public synchronized PPS transmit( PPS pps ) {
    // Everything in this body leaves through the catch at the end, so checked exceptions (the
    // IOException below, or one thrown by a handler) reach the caller unchanged even though the
    // method declares none.
    try {
      // check if the session is connected
      if( !isConnected() ) {
        throw new IOException( toString() + " is not connected" );
      }
      
      // apply PPS transformers if needed
      if( this.ppsTransformers != null ) {
        for( Transformer<PPS> transformer: this.ppsTransformers ) {
          // Once a transformer returns null, the remaining transformers are skipped and null is
          // passed on to transmitRaw.
          if( pps != null ) {
            LogUtil.logInvoke( transformer, "transform", pps );
            try {
              pps = transformer.transform( pps );
              LogUtil.logInvocationResult( transformer, "transform", pps );
            }
            catch( RuntimeException ex ) {
              LogUtil.logInvocationCaught( transformer, "transform", ex );
              // Transformer failures are logged and propagate at once. Auto PPS handlers never see
              // them.
              throw ex;
            }
            catch( Error err ) {
              LogUtil.logInvocationCaught( transformer, "transform", err );
              throw err;
            }
          }
        }
      }
      
      // perform PPS exchange
      PPS response = null;
      // Failures from transmitRaw are held instead of thrown so the auto PPS handlers get a chance
      // to recover. Errors are not caught here and bypass the handlers.
      IOException ioException = null;
      RuntimeException runtimeException = null;
      
      LogUtil.logSequenceNumber( this.physicalInterfaceID, "transmit" );
      try {
        response = transmitRaw( pps );
        if( response != null ) {
          LogUtil.logTiming( response.getTiming() );
        }
      }
      catch( IOException ex ) {
        ioException = ex;
      }
      catch( RuntimeException ex ) {
        runtimeException = ex;
      }
      
      //
      // If the exchange succeeded, every auto PPS handler may inspect and
      // replace the response.
      // Otherwise the auto PPS handlers are asked in turn to handle the
      // exception until one of them succeeds; a handler that throws replaces
      // the exception passed on to the next one. Nested exception handling
      // is prevented via inExceptionHandling.
      //
      if( this.autoPPSHandlers != null ) {
        Iterator<AutoPPSHandler<APDUSession>> iterator = this.autoPPSHandlers.iterator();
        if( ioException != null || runtimeException != null ) {
          // inExceptionHandling is set only while a handler runs. If that handler calls transmit
          // again and the nested exchange fails, the nested call skips all handlers and throws
          // straight back into the outer handler. The loop also ends as soon as one handler
          // returns normally.
          while( !this.inExceptionHandling && ( ioException != null || runtimeException != null ) && iterator.hasNext() ) {
            this.inExceptionHandling = true;
            AutoPPSHandler<APDUSession> handler = iterator.next();
            LogUtil.logInvoke( handler, "handleException", this, pps, ioException, runtimeException );
            try {
              // A normal return counts as recovery even if the response is null. Both pending
              // exceptions are cleared and no further handler is asked.
              response = handler.handleException( this, pps, ioException, runtimeException );
              LogUtil.logInvocationResult( handler, "handleException", response );
              ioException = null;
              runtimeException = null;
            }
            catch( IOException ex ) {
              LogUtil.logInvocationCaught( handler, "handleException", ex );
              // A handler that throws replaces the pending exception, so the next handler sees the
              // newest failure, not the one from transmitRaw.
              ioException = ex;
              runtimeException = null;
            }
            catch( RuntimeException ex ) {
              LogUtil.logInvocationCaught( handler, "handleException", ex );
              ioException = null;
              runtimeException = ex;
            }
            catch( Error err ) {
              LogUtil.logInvocationCaught( handler, "handleException", err );
              throw err;
            }
            finally {
              this.inExceptionHandling = false;
            }
          }
        }
        else {
          while( iterator.hasNext() ) {
            AutoPPSHandler<APDUSession> handler = iterator.next();
            LogUtil.logInvoke( handler, "handlePPS", this, pps, response );
            try {
              // Each handler receives the response left by the previous one, so the last handler
              // decides the result. The first one may get null if transmitRaw returned null.
              response = handler.handlePPS( this, pps, response );
              LogUtil.logInvocationResult( handler, "handlePPS", response );
            }
            catch( RuntimeException ex ) {
              LogUtil.logInvocationCaught( handler, "handlePPS", ex );
              throw ex;
            }
            catch( Error err ) {
              LogUtil.logInvocationCaught( handler, "handlePPS", err );
              throw err;
            }
            catch( Exception ex ) {
              // an IOException may reach here even if handlePPS does not declare it
              if( ex instanceof IOException ) {
                LogUtil.logInvocationCaught( handler, "handlePPS", (IOException) ex );
              }
              // Checked exceptions from handlePPS are rethrown here and leave the method through
              // the outer catch.
              throw ex;
            }
          }
        }
      }
      
      // If there are no handlers, or every handler threw, the last pending exception is rethrown
      // here. Any earlier ones are dropped.
      if( ioException != null ) {
        throw ioException;
      }
      if( runtimeException != null ) {
        throw runtimeException;
      }
      
      return response;
    }
    catch( Throwable thrown ) {
      // sneakyThrow never returns. The throw keyword is there only so the compiler sees this path
      // end.
      throw sneakyThrow( thrown );
    }
  }
  
  /**
   * Performs an ISO 7816 protocol and parameter selection (PPS) exchange with the card.
   *
   * @param pps to queue for transmission
   * @return the PPS from the smart card, if any
   * @throws IOException in case of I/O errors during transmission 
   */
  protected abstract PPS transmitRaw( PPS pps ) throws IOException;

  /**
   * Rethrows the given throwable without requiring it to be declared.
   */
  @SuppressWarnings( "unchecked" )
  private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T {
    // The cast is unchecked and erased, and T is inferred as RuntimeException at the call site. So
    // the original throwable object is thrown as it is, without wrapping.
    throw (T)thrown;
  }
}

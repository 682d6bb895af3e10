package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPDESKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPKeyComponent;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPRSAPublicKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.DAPGenerator;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.LoadFileCipher;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.LoadFileCipherWithICV;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.LoadFileHashGenerator;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.ReceiptVerifier;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.TokenGenerator;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.AbstractCommandPartTransmitter;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816CommandSet;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.trex.smartcard.javacard.JCApplicationManager;
import com.melnerio.offcard.xtrex.ats.ATS;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Support for the GlobalPlatform framework of smart card commands.
 * 
 */
public class GlobalPlatformCommandSet
extends ISO7816CommandSet
implements Configurable
{
    /**
     * Default value of the static ENC key.
     */
    public static final String DEFAULT_STATIC_ENC_KEY = "FA FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF";

    /**
     * Default value of the static MAC key.
     */
    public static final String DEFAULT_STATIC_MAC_KEY = "FF FB FF FF FF FF FF FF FF FF FF FF FF FF FF FF";

    /**
     * Default value of the static DEK key.
     */
    public static final String DEFAULT_STATIC_DEK_KEY = "FF FF FC FF FF FF FF FF FF FF FF FF FF FF FF FF";


    /**
     * The standard GlobalPlatform AID (A0 00 00 01 51 00 00 00); identifies the Card Manager.
     */
    public static final String DEFAULT_ISD_AID = "A0 00 00 01 51 00 00 00";

    /**
     * The default host challenge (8 x 0x00).
     */
    public static final byte[] DEFAULT_HOST_CHALLENGE = new byte[8];


    /**
     * Manage secure channel protocol usage and/or override default scp
     * implementation. Allow caching of secure channel protocols.
     */
    protected Map<Byte, SecureChannelProtocol> scpCache;

    /**
     * Key used to encrypt secure messages (confidentiality) exchanged with a
     * smart card. Protect secure communications between the cdm and the smart
     * card.
     */
    protected byte[] staticENCkey;

    /**
     * Key used to generate and verify cryptographic checksums (MACs) of
     * commands sent to a smart card. Protect secure communications between the cdm and the smart
     * card.
     */
    protected byte[] staticMACkey;

    /**
     * Key used to encrypt sensitive data (data encryption key) to be
     * sent to a smart card. Protect secure communications between the cdm and the smart
     * card.
     */
    protected byte[] staticDEKKey;

    /**
     * Determines ISD (ISD == Issuer Security Domain) to manage selection of an
     * Issuer Security Domain automatically.
     */
    protected AID issuerSecurityDomainAID;

    /**
     * Used internally to look up the class to use for a secure channel
     * protocol.
     */
    protected ConfigSection secureChannelProtocols;

    /**
     * Determines the required secure channel protocol (SCP) security level for
     * all commands transmitted later on. Provide configuration of the default (required) level
     * of security.
     */
    protected SecurityLevel defaultSecurityLevel;

    /**
     * Determines the type of host challenge to use to initialize a secure channel. Provide configuration of
     * the type of host challenge.
     */
    protected HostChallengeType hostChallengeType;

    /**
     * The host challenge value, relevant for FIXED and INCREMENTAL challenge
     * types and ignored for RANDOM.
     */
    protected byte[] hostChallengeValue;

    /**
     * Used to read this object's configuration data. Define how to read configuration values
     * related to this object.
     */
    protected ConfigSection commandSetConfiguration;

    /**
     * Name of configuration section we're reading from.
     */
    public final String configSectionName;


    /**
     * Constructor for a {@link GlobalPlatformCommandSet}.
     */
    @NotLogged
    public GlobalPlatformCommandSet()
    {
        scpCache = new HashMap<Byte, SecureChannelProtocol>();
        // Configuration is read from the section "CommandSet/GlobalPlatformCommandSet". The keys,
        // the ISD AID, the security level and the challenge settings stay null until configure or
        // their setters run.
        configSectionName = CommandSet.class.getSimpleName() + "/" + GlobalPlatformCommandSet.class.getSimpleName();
    }


    /**
     * Constructor for a {@link GlobalPlatformCommandSet} which uses a specific
     * configuration section suffix.
     * 
     * @param configSectionNameSuffix
     *            optional suffix to use for this command set's configuration
     *            section
     */
    @NotLogged
    public GlobalPlatformCommandSet(String configSectionNameSuffix)
    {
        scpCache = new HashMap<Byte, SecureChannelProtocol>();
        // The suffix becomes one more path level, e.g. "CommandSet/GlobalPlatformCommandSet/alt"
        // for "alt".
        configSectionName = CommandSet.class.getSimpleName() + "/" + GlobalPlatformCommandSet.class.getSimpleName() + "/" + configSectionNameSuffix;
    }


    /**
     * Returns a copy of the key used to encrypt secure messages (confidentiality) exchanged with a
     * smart card. This is used during the secure channel setup phase of transmitting sensitive
     * data to and from a smart card.
     * 
     * @return copy of static key
     */
    @NotLogged
    public byte[] getStaticENCkey()
    {
        // Returns a copy, so callers cannot change the stored key. The field is null until
        // configure or setStaticENCkey has run, and copying it then throws NullPointerException.
        return Arrays.copyOf(staticENCkey, staticENCkey.length);
    }


    /**
     * Specify the key used to encrypt secure messages (confidentiality) exchanged with a
     * smart card. This is used during the secure channel setup phase of transmitting sensitive
     * data to and from a smart card.
     * 
     * @param staticENCkey
     *            new value for static key; specify a 16 byte array (0x00..0xFF)
     *            or null to use the ATS value or the default
     */
    public void setStaticENCkey(@LogFormat(format = Form.HEX_2_DIGIT) byte[] staticENCkey)
    {
        // A null argument falls back to the ATS parameter and then to the built-in default. The
        // "0x:" prefix has Bytes read that string as hex. A given array is copied, so the caller
        // can reuse it without changing the key.
        this.staticENCkey = (staticENCkey != null) ? Arrays.copyOf(staticENCkey, staticENCkey.length) : new Bytes( "0x:" +
            ATS.getParameterWithDefault("SecureChannelEncryptionKey", DEFAULT_STATIC_ENC_KEY) ).toByteArray();
        // Cached protocol wrappers hold key copies made when they were built, so they are dropped
        // and rebuilt with the new key on next use.
        scpCache.clear();
    }


    /**
     * Returns a copy of the key used to generate and verify cryptographic checksums (MACs) of
     * commands sent to a smart card. This is used during the secure channel setup phase of transmitting sensitive
     * data to and from a smart card.
     * 
     * @return copy of static key
     */
    @NotLogged
    public byte[] getStaticMACkey()
    {
        // Returns a copy. The field is null until configure or the setter has run.
        return Arrays.copyOf(staticMACkey, staticMACkey.length);
    }


    /**
     * Specify the key used to generate and verify cryptographic checksums (MACs) of
     * commands sent to a smart card. This is used during the secure channel setup phase of transmitting sensitive
     * data to and from a smart card.
     * 
     * @param staticMACkey
     *            new value for static key; specify a 16 byte array (0x00..0xFF)
     *            or null to use the ATS value or the default
     */
    public void setStaticMACkey(@LogFormat(format = Form.HEX_2_DIGIT) byte[] staticMACkey)
    {
        // Same null fallback as the ENC key, using the ATS parameter SecureChannelMACKey.
        this.staticMACkey = (staticMACkey != null) ? Arrays.copyOf(staticMACkey, staticMACkey.length) : new Bytes( "0x:" +
            ATS.getParameterWithDefault("SecureChannelMACKey", DEFAULT_STATIC_MAC_KEY) ).toByteArray();
        scpCache.clear();
    }


    /**
     * Returns a copy of the key used to encrypt sensitive data to be
     * sent to a smart card.
     * 
     * @return copy of static key
     */
    @NotLogged
    public byte[] getStaticDEKkey()
    {
        // Returns a copy. The field is null until configure or the setter has run.
        return Arrays.copyOf(staticDEKKey, staticDEKKey.length);
    }


    /**
     * Specify the key used to encrypt sensitive data to be
     * sent to a smart card.
     * 
     * @param staticDEKKey
     *            new value for static key; specify a 16 byte array (0x00..0xFF)
     *            or null to use the ATS value or the default
     */
    public void setStaticDEKkey(@LogFormat(format = Form.HEX_2_DIGIT) byte[] staticDEKKey)
    {
        // Same null fallback, using the ATS parameter DataEncryptionKey.
        this.staticDEKKey = (staticDEKKey != null) ? Arrays.copyOf(staticDEKKey, staticDEKKey.length) : new Bytes( "0x:" +
        ATS.getParameterWithDefault("DataEncryptionKey", DEFAULT_STATIC_DEK_KEY) ).toByteArray();
        scpCache.clear();
    }


    /**
     * Gets the AID of the Issuer Security Domain that is used while the command set is activated.
     * 
     * @return AID used for security domain selection
     */
    @NotLogged
    public AID getIssuerSecurityDomainAID()
    {
        return issuerSecurityDomainAID;
    }


    /**
     * Specifies AID of the Issuer Security Domain that is used while this
     * command set is activated.
     * 
     * @param bytes
     *            raw bytes of the AID, or null to use the ATS value or the default
     * @see AID
     */
    public void setIssuerSecurityDomainAID(@LogFormat(format = Form.HEX_2_DIGIT) byte[] bytes)
    {
        try {
            issuerSecurityDomainAID = new AID( bytes != null ? bytes : new Bytes( "0x:" +
                ATS.getParameterWithDefault("AIDIssuerSecurityDomain", DEFAULT_ISD_AID) ).toByteArray() );

        } catch (IllegalArgumentException e) {
            // A bad AID supplied by the caller is rethrown. Only a bad value taken from the ATS
            // falls back to the default below.
            if (bytes != null) {
                throw e;
            }
            // invalid value in ATS: fall back to the standard ISD AID
            issuerSecurityDomainAID = new AID( DEFAULT_ISD_AID );
        }
    }


    /**
     * Specifies AID of the Issuer Security Domain that is used while this
     * command set is activated.
     * 
     * @param aidBytes
     *            bytes of the AID, or null to use the ATS value or the default
     * @see AID
     */
    public void setIssuerSecurityDomainAID(@LogFormat(format = Form.HEX_2_DIGIT) ByteSequence aidBytes)
    {
        try {
            issuerSecurityDomainAID = new AID( aidBytes != null ? aidBytes.toByteArray() : new Bytes( "0x:" +
            ATS.getParameterWithDefault("AIDIssuerSecurityDomain", DEFAULT_ISD_AID) ).toByteArray() );

        } catch (IllegalArgumentException e) {
            // A bad AID supplied by the caller is rethrown. Only a bad ATS value falls back to the
            // default.
            if (aidBytes != null) {
                throw e;
            }
            // invalid value in ATS: fall back to the standard ISD AID
            issuerSecurityDomainAID = new AID( DEFAULT_ISD_AID );
        }
    }


    /**
     * Specifies AID of the Issuer Security Domain that is used while this
     * command set is activated.
     * 
     * @param AID
     *            AID of the ISD, or null to use the configured value
     */
    public void setIssuerSecurityDomainAID(@LogFormat(format = Form.HEX_2_DIGIT) AID AID)
    {
        try {
            // Unlike the byte overloads, this one falls back to the command set's configuration,
            // not the ATS, and needs configure to have run when AID is null. Any rejected
            // configured value becomes DEFAULT_ISD_AID.
            issuerSecurityDomainAID = AID != null ? AID : new AID( commandSetConfiguration.getValue("IssuerSecurityDomainAID", DEFAULT_ISD_AID) );
        } catch (IllegalArgumentException e) {
            // invalid configured value: fall back to the standard ISD AID
            issuerSecurityDomainAID = new AID( DEFAULT_ISD_AID );
        }
    }


    /**
     * Gets the secure channel protocol with a specific ID.
     * 
     * @param id
     *            requested protocol
     * @return secure channel protocol wrapper (SCPW)
     * @throws IllegalArgumentException
     *             if no suitable protocol can be found or instantiated
     */
    public SecureChannelProtocol getSecureChannelProtocol(@LogFormat(prefix = "id=", format = Form.HEX_2_DIGIT) byte id)
    {
        // try to find required scp protocol within cache
        SecureChannelProtocol scpw = scpCache.get(Byte.valueOf( id ));
        // A cached wrapper is reused as is, including one set through setSecureChannelProtocol.
        // The static key setters empty this cache, because each wrapper holds copies of the keys
        // taken when it was built.
        if (scpw != null) {
            return scpw;
        }

        // search for associated SCP in configuration
        Class<?> scpClass = null;
        // IDs 0 to 3 have built-in classes, which the configuration can replace under a two-digit
        // hex key such as "02". Any other ID has no default and works only if configured.
        switch (id) {
            case 0:
                scpClass = secureChannelProtocols.getValue( StringUtil.toHexString( id, 2 ), NoSecureChannel.class, SecureChannelProtocol.class );
                break;
            case 1:
                scpClass = secureChannelProtocols.getValue( StringUtil.toHexString( id, 2 ), SCP01.class, SecureChannelProtocol.class );
                break;
            case 2:
                scpClass = secureChannelProtocols.getValue( StringUtil.toHexString( id, 2 ), SCP02.class, SecureChannelProtocol.class );
                break;
            case 3:
                scpClass = secureChannelProtocols.getValue( StringUtil.toHexString( id, 2 ), SCP03.class, SecureChannelProtocol.class );
                break;
            default:
                scpClass = secureChannelProtocols.getValue( StringUtil.toHexString( id, 2 ), (Class<? extends SecureChannelProtocol>) null, SecureChannelProtocol.class );
                break;
        }
        // Reached when neither a configured entry nor a built-in default gives a class.
        if (scpClass == null) {
            throw new IllegalArgumentException( "unknown secure channel protocol: " + StringUtil.toHexString( id, 2 ) );
        }

        // create scpw wrapper for selected scp
        if (!Modifier.isPublic( scpClass.getModifiers() )) {
            // Checked up front, so a non-public class fails with its own message rather than one
            // of the reflection errors below.
            throw new IllegalArgumentException( "secure channel protocol class " + scpClass.getName() + " is not public" );
        }
        try {
            // The wrapper constructor configures the protocol and calls init with the current
            // keys. The wrapper is cached only if everything here succeeds, so a failed ID is
            // tried again on the next call.
            scpCache.put( id, scpw = new SecureChannelProtocolWrapper( (SecureChannelProtocol) scpClass.getConstructor().newInstance(), id ) );

        } catch (NoSuchMethodException e) {
            // getConstructor() finds only public constructors, so a missing or non-public
            // no-argument constructor ends up here.
            throw new IllegalArgumentException( "secure channel protocol class " + scpClass.getName() + " has no public default constructor " +
                scpClass.getSimpleName() + "() (in " + secureChannelProtocols + ')', e );

        } catch (InstantiationException e) {
            throw new IllegalArgumentException( "secure channel protocol class " + scpClass.getName() + " is abstract (in " + secureChannelProtocols + ')', e );

        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException( "secure channel protocol class " + scpClass.getName() + " has no public default constructor " +
                scpClass.getSimpleName() + "() (in " + secureChannelProtocols + ')', e );

        } catch (InvocationTargetException e) {
            // The exception thrown by the protocol's constructor is attached as the cause, not the
            // reflection wrapper around it.
            throw new IllegalArgumentException( "failed to create secure channel protocol " + scpClass.getName() + " (in " + secureChannelProtocols + ')', e.getCause() );
        }

        return scpw;
    }


    /**
     * Specified the secure channel protocol with a specific ID.
     * 
     * @param id
     *            protocol id to be used
     * @param scp
     *            secure channel protocol for provided id, or null to remove it
     * @see SecureChannelProtocolWrapper
     */
    public void setSecureChannelProtocol(@LogFormat(prefix = "id=", format = Form.HEX_2_DIGIT) byte id, SecureChannelProtocol scp)
    {
        if (scp != null) {
            // The given protocol is wrapped at once, so it is configured and receives init with
            // the current static keys here. An entry set this way is also dropped when a static
            // key setter runs.
            scpCache.put( Byte.valueOf( id ), new SecureChannelProtocolWrapper( scp, id ) );
        } else {
            // After removal, the next getSecureChannelProtocol call builds this ID from
            // configuration again.
            scpCache.remove( Byte.valueOf( id ) );
        }
    }


    /**
     * Gets the default security level for secure channel protocols used to
     * transmit sensitive data.
     * 
     * @return default security level
     */
    @NotLogged
    public SecurityLevel getDefaultSecurityLevel()
    {
        return defaultSecurityLevel;
    }


    /**
     * Specifies the default security level for all APDU transmissions over
     * secure channel protocols.
     * 
     * @param defaultSecurityLevel
     *            new default value for secure channel security level
     */
    public void setDefaultSecurityLevel(SecurityLevel defaultSecurityLevel)
    {
        // A null argument reads DefaultSecurityLevel from configuration, defaulting to
        // AUTHENTICATED. That needs configure to have run.
        this.defaultSecurityLevel = ( defaultSecurityLevel != null ) ? defaultSecurityLevel : commandSetConfiguration.getValue( "DefaultSecurityLevel", SecurityLevel.AUTHENTICATED );
    }


    /**
     * Gets the host challenge type to use to initialize a secure channel.
     * 
     * @return host challenge type; one of RANDOM, FIXED or INCREMENTAL.
     */
    @NotLogged
    public HostChallengeType getHostChallengeType()
    {
        return hostChallengeType;
    }


    /**
     * Specifies the host challenge type to use to initialize a secure channel.
     * 
     * @param type
     *            new host challenge type
     */
    public void setHostChallengeType(HostChallengeType type)
    {
        // A null argument reads HostChallengeType from configuration, defaulting to INCREMENTAL.
        // That needs configure to have run.
        hostChallengeType = (type != null) ? type : commandSetConfiguration.getValue("HostChallengeType", HostChallengeType.INCREMENTAL);
    }


    /**
     * Gets the host challenge value, relevant for FIXED and INCREMENTAL
     * challenge types.
     * 
     * @return host challenge value
     */
    @NotLogged
    public byte[] getHostChallengeValue()
    {
        // Returns a copy. INCREMENTAL changes the stored value after each channel opened, so this
        // reflects the next challenge to be sent.
        return Arrays.copyOf(hostChallengeValue, hostChallengeValue.length);
    }


    /**
     * Specifies the host challenge value, relevant for FIXED and INCREMENTAL
     * challenge types.
     * 
     * @param value
     *            new value for host challenge
     */
    public void setHostChallengeValue(@LogFormat(format = Form.HEX_2_DIGIT) byte[] value)
    {
        // A null argument reads HostChallengeValue from configuration, defaulting to eight zero
        // bytes. No length check is made: any length is stored and later sent as the challenge by
        // FIXED and INCREMENTAL.
        hostChallengeValue = (value != null) ? Arrays.copyOf(value, value.length) : commandSetConfiguration.getValue( "HostChallengeValue", new byte[ 8 ] );
    }


    /**
     * Creates a data manager for card content management. This includes Java
     * Card and GlobalPlatform native functions.
     * 
     * @return data manager
     */
    public JCApplicationManager createApplicationManager()
    {
        return createApplicationManager( null );
    }


    /**
     * Creates a data manager for card content management. This includes Java
     * Card and GlobalPlatform native functions.
     * 
     * @param securityDomain
     *            AID of the security domain to manage
     * @return data manager
     */
    public JCApplicationManager createApplicationManager(@LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomain)
    {
        return createApplicationManager( null, null, null, null, securityDomain );
    }


    /**
     * Creates a data manager for card content management. This includes Java
     * Card and GlobalPlatform native functions.
     * 
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, LoadFileHashGenerator loadFileHashGen)
    {
        return createApplicationManager( tokenGenerator, loadFileHashGen, null );
    }


    /**
     * Creates a data manager for card content management. This includes Java
     * Card and GlobalPlatform native functions.
     * 
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, ReceiptVerifier receiptVerifier, LoadFileHashGenerator loadFileHashGen)
    {
        return createApplicationManager( tokenGenerator, receiptVerifier, loadFileHashGen, null, null );
    }


    /**
     * Creates a data manager for card content management. This includes Java
     * Card and GlobalPlatform native functions.
     * 
     */
    public JCApplicationManager createApplicationManager(LoadFileHashGenerator loadFileHashGen, DAPGenerator dapGen)
    {
        return createApplicationManager( null, loadFileHashGen, dapGen );
    }


    /**
     * Creates a data manager for card content management. This includes Java
     * Card and GlobalPlatform native functions.
     * 
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, LoadFileHashGenerator loadFileHashGen, DAPGenerator dapGen)
    {
        return createApplicationManager( tokenGenerator, loadFileHashGen, dapGen, null );
    }


    /**
     * Creates a data manager for card content management. This includes Java
     * Card and GlobalPlatform native functions.
     * 
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, LoadFileHashGenerator loadFileHashGen, DAPGenerator dapGen, LoadFileCipher loadFileCipher)
    {
        return createApplicationManager( tokenGenerator, loadFileHashGen, dapGen, loadFileCipher, null );
    }


    /**
     * Creates a data manager for card content management. This includes Java
     * Card and GlobalPlatform native functions.
     * 
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, ReceiptVerifier receiptVerifier, LoadFileHashGenerator loadFileHashGen, DAPGenerator dapGen,
        LoadFileCipher loadFileCipher)
    {
        return createApplicationManager( tokenGenerator, receiptVerifier, loadFileHashGen, dapGen, loadFileCipher, null );
    }


    /**
     * Creates a data manager for card content management. This includes Java
     * Card and GlobalPlatform native functions.
     * 
     * @param securityDomain
     *            AID of the security domain to manage
     * @return data manager
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, LoadFileHashGenerator loadFileHashGen, DAPGenerator dapGen,
        LoadFileCipher loadFileCipher, @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomain)
    {
        return createApplicationManager( tokenGenerator, null, loadFileHashGen, dapGen, loadFileCipher, securityDomain );
    }


    /**
     * Creates a data manager for card content management. This includes Java
     * Card and GlobalPlatform native functions.
     * 
     * @param securityDomain
     *            AID of the security domain to manage
     * @return data manager
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, ReceiptVerifier receiptVerifier, LoadFileHashGenerator loadFileHashGen,
        DAPGenerator dapGen, LoadFileCipher loadFileCipher, @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomain)
    {
        // Every overload ends here. Arguments left out are passed on as null to createDataManager.
        return createDataManager( JCApplicationManager.class, tokenGenerator, receiptVerifier, loadFileHashGen, dapGen, loadFileCipher, securityDomain );
    }


    @NotLogged
    @Override
    public void configure(ConfigSection objectSection, Configuration configuration)
    {
        // The base configuration runs first, so the MaximumBlockSize default at the end starts
        // from the block size it left.
        super.configure( objectSection, configuration );

        ConfigSection section = configuration.getSection( configSectionName );
        // Kept for the setters that fall back to configuration when given null. Those setters
        // throw NullPointerException if called with null before this line has run.
        commandSetConfiguration = section;

        // defaults come from the ATS; differing configured values take precedence

        byte[] tempENC = new Bytes( "0x:" + ATS.getParameterWithDefault("SecureChannelEncryptionKey", DEFAULT_STATIC_ENC_KEY) ).toByteArray();
        // The key defaults are read fresh from the ATS, not from the current fields, so values set
        // through setters before configure are replaced.
        byte[] tempMACkey = new Bytes( "0x:" +
        ATS.getParameterWithDefault("SecureChannelMACKey", GlobalPlatformCommandSet.DEFAULT_STATIC_MAC_KEY) ).toByteArray();
        byte[] tempDEKkey = new Bytes( "0x:" + ATS.getParameterWithDefault("DataEncryptionKey", GlobalPlatformCommandSet.DEFAULT_STATIC_DEK_KEY) ).toByteArray();

        // Each key is compared with its configured value, using the ATS value as the default, so
        // an absent entry never counts as a mismatch.
        boolean mismatch = !Arrays.equals( tempENC, section.getValue( "SecureChannelEncryptionKey", tempENC ) );
        mismatch |= !Arrays.equals( tempMACkey, section.getValue( "SecureChannelMACKey", tempMACkey ) );
        mismatch |= !Arrays.equals( tempDEKkey, section.getValue( "DataEncryptionKey", tempDEKkey ) );

        if (mismatch) {
            // When any key differs, all three are read from the section. Keys absent there keep
            // their ATS value through the default, so each key ends up as the configured value if
            // present, else the ATS value. Example: only SecureChannelMACKey configured and
            // different gives the configured MAC key, the ATS ENC and DEK keys, and one warning.
            tempENC = section.getValue( "SecureChannelEncryptionKey", tempENC );
            tempMACkey = section.getValue( "SecureChannelMACKey", tempMACkey );
            tempDEKkey = section.getValue( "DataEncryptionKey", tempDEKkey );

            // Only one warning is logged, however many keys differ.
            logWarning( "Conflicting values for SCP keys: ATS vs. " + section.getName() );

        }
        staticENCkey = tempENC;
        staticMACkey = tempMACkey;
        staticDEKKey = tempDEKkey;

        byte[] tempAID = new Bytes( "0x:" + ATS.getParameterWithDefault("AIDIssuerSecurityDomain", DEFAULT_ISD_AID) ).toByteArray();
        // Same rule for the ISD AID: a configured value that differs from the ATS value wins and
        // logs a warning.
        if (!Arrays.equals( tempAID, section.getValue( "IssuerSecurityDomainAID", tempAID ) )) {
            tempAID = section.getValue( "IssuerSecurityDomainAID", tempAID );
            logWarning( "Conflicting values for AID of ISD: ATS vs. " + section.getName() );
        }
        // An AID that the AID constructor rejects, whether from the ATS or the section, falls back
        // to DEFAULT_ISD_AID without a warning.
        try {
            issuerSecurityDomainAID = new AID( tempAID );

        } catch (IllegalArgumentException e) {
            // invalid value: fall back to the standard ISD AID
            issuerSecurityDomainAID = new AID( DEFAULT_ISD_AID );
        }

        // SecureChannelProtocols may name any section. By default it is this section's
        // "SecureChannelProtocols" child, e.g.
        // "CommandSet/GlobalPlatformCommandSet/SecureChannelProtocols".
        secureChannelProtocols = configuration.getSection( section.getValue( "SecureChannelProtocols", section.getName() + "/SecureChannelProtocols" ) );
        defaultSecurityLevel = section.getValue( "DefaultSecurityLevel", SecurityLevel.AUTHENTICATED );
        hostChallengeType = section.getValue( "HostChallengeType", HostChallengeType.INCREMENTAL );
        // This is the only value that INCREMENTAL changes later.
        hostChallengeValue = section.getValue( "HostChallengeValue", Arrays.copyOf( DEFAULT_HOST_CHALLENGE, DEFAULT_HOST_CHALLENGE.length ) );
        // Without a configured MaximumBlockSize, the block size in effect after the base
        // configuration is kept but capped at 239.
        setMaximumBlockSize( section.getValue( "MaximumBlockSize", Math.min( getMaximumBlockSize(), 239 ) ) );
    }


    /**
     * Performs a <code>DELETE</code> command.
     * 
     * @param P1
     *            0x80 more commands / 0x00 last command
     * @param P2
     *            bits of a {@link DeleteOptions} value
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length
     * @return response
     * @see #deleteChained(APDUSession, int, int, byte[], int)
     */
    public APDUResponse delete(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "DELETE [" );
        // 0x80 in P1 means more DELETE commands follow.
        if ((P1 & 0x80) == 0x80) {
            sb.append( "more commands" );
        } else {
            sb.append( "last command" );
        }
        // The byte cast lets P2 0x80 match case (byte) 0x80. Other P2 values add no text.
        switch ((byte) P2) {
            case 0x00:
                sb.append( ", object" );
                break;
            case (byte) 0x80:
                sb.append( ", object and related object" );
                break;
            case 0x40:
                sb.append( ", root Security Domain and all associated Applications" );
                break;
        }
        sb.append( "]" );

        // an Le of 0 is sent as 256 when the session enforces an Le byte
        return session.transmit( new APDUCommand( sb.toString(), 0x80, 0xE4, P1, P2, ((session.tempEnforceLeByte >= 2) && (LE == 0)) ? 256 : LE, CDATA ) );
    }


    /**
     * Initiates an <code>DELETE</code> command which can be chained internally
     * (procedure byte interoperability is not backed up).
     * 
     * @param P1
     *            0x80 more commands / 0x00 last command
     * @param P2
     *            bits of a {@link DeleteOptions} value
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length
     * @return response of final <code>DELETE</code> command
     * @see #delete(APDUSession, int, int, byte[], int)
     */
    public APDUResponse deleteChained(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        return transmitChained( session, CDATA, new AbstractCommandPartTransmitter( 0xE4, P1, P2, LE )
        {

            @Override
            public APDUResponse transmitPartial(APDUSession session, byte[] CDATA, boolean last)
            {
                // Every part but the last carries P1 with 0x80 set, meaning more commands follow.
                // The last part carries the P1 given to deleteChained. Parts before the last
                // always ask for 256. The last part asks for LE only while tempEnforceLeByte is 1
                // or less, otherwise for 256.
                return delete( session, last ? P1 : P1 | 0x80, P2, CDATA, ( last && ( session.tempEnforceLeByte <= 1 ) ) ? LE : 256 );
            }
        } );
    }


    /**
     * Performs a <code>EXTERNAL AUTHENTICATE</code> command.
     * 
     * @param P1
     *            security level: 0x00 authenticated / 0x01 MAC / 0x03
     *            encrypted and MAC
     * @param P2
     *            0x00
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length
     * @return response
     * @see #initializeUpdate(APDUSession, int, int, byte[], int)
     */
    public APDUResponse externalAuthenticate(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1,
        @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2, @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT)
        int LE)
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "EXTERNAL AUTHENTICATE [" );
        // The protocol ID appears in the description only on a secure channel session.
        if (session instanceof SecureChannelAPDUSession) {
            SecureChannelAPDUSession scSession = (SecureChannelAPDUSession) session;
            sb.append( "SCP" ).append( StringUtil.toHexString( scSession.getContext().getID(), 2 ) ).append( ", " );
        }
        // Other P1 values are logged in hex, not rejected.
        switch ((byte) P1) {
            case 0x00:
                sb.append( "AUTHENTICATED" );
                break;
            case 0x01:
                sb.append( "SIGNED (MAC)" );
                break;
            case 0x03:
                sb.append( "ENCRYPTED" );
                break;
            default:
                sb.append( "P1=" ).append( StringUtil.toHexString( P1, 2 ) );
                break;
        }
        sb.append( ']' );

        // LE passes through unchanged here, without the tempEnforceLeByte substitution used by
        // DELETE, INSTALL, LOAD and the others.
        return session.transmit( new APDUCommand( sb.toString(), 0x80, 0x82, P1, P2, LE, CDATA ) );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public APDUResponse getData(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        // Same Le rule as the other builders: with tempEnforceLeByte at 2 or more, an Le of 0 is
        // sent as 256. Any other Le passes through.
        return session.transmit( new APDUCommand( "GET DATA", 0x80, 0xCA, P1, P2, ( ( session.tempEnforceLeByte >= 2 ) && ( LE == 0 ) ) ? 256 : LE ) );
    }


    /**
     * Performs a <code>GET STATUS</code> command.
     * 
     * @param P1
     *            0x80 issuer security domain / 0x40 applications and security
     *            domains / 0x20 executable load files / 0x10 executable load
     *            files and modules
     * @param P2
     *            bit 1: 0 first or all occurrences / 1 next occurrence
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length
     * @return response
     * @see ApplicationStatus
     */
    public APDUResponse getStatus(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        String description = "GET STATUS [" + ( ( ( ( P2 & 1 ) == 0 ) ? "first/all" : "next" ) +
            ( ( ( P1 & 0x80 ) != 0x00 ) ? ", issuer security domain" : "" ) +
            ( ( ( P1 & 0x40 ) != 0x00 ) ? ", applications/security domains" : "" ) +
            ( ( ( P1 & 0x20 ) != 0x00 ) ? ", executable load files" : "" ) +
            ( ( ( P1 & 0x10 ) != 0x00 ) ? ", executable load files/modules" : "" ) ) + ']';

        // An Le of 0 becomes 256 when tempEnforceLeByte is 2 or more.
        return session.transmit( new APDUCommand( description, 0x80, 0xF2, P1, P2, (( session.tempEnforceLeByte >= 2 ) && ( LE == 0 )) ? 256 : LE, CDATA ) );
    }


    /**
     * Performs the first call of the Global Platform's mutual authentication
     * mechanism through the <code>INITIALIZE.UPDATE</code> command.
     * <p>
     * <b>Example: </b> initializeUpdate(session, (byte)0x00, (byte)0x00,
     * challenge, 0);
     * </p>
     * 
     * @param P1
     *            key version number, either 0x00 or targeted key version
     * @param P2
     *            key identifier
     * @param CDATA
     *            host challenge
     * @param LE
     *            expected response data length
     * @return response
     * @see #externalAuthenticate(APDUSession, int, int, byte[], int)
     */
    public APDUResponse initializeUpdate(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        // An Le of 0 becomes 256 when tempEnforceLeByte is 2 or more.
        return session.transmit( new APDUCommand( "INITIALIZE UPDATE", 0x80, 0x50, P1, P2,
            (( session.tempEnforceLeByte >= 2 ) && ( LE == 0 )) ? 256 : LE, CDATA ) );
    }


    /**
     * Performs an <code>INSTALL</code> command.
     * 
     * @param P1
     *            command request options
     * @param P2
     *            command occurrence
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length
     * @return response
     * @see #installChained(APDUSession, int, int, byte[], int)
     * @see #select(APDUSession, int, int, byte[], int)
     * @see #loadChained(APDUSession, int, byte[], int)
     * @see #putKeyChained(APDUSession, int, int, byte[], int)
     */
    public APDUResponse install(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "INSTALL [" );
        // 0x7F masks off the more-commands bit, so only the role bits pick the text. Combinations
        // not listed add no role text.
        switch (P1 & 0x7F) {
            case 0x02:
                sb.append( "for load, " );
                break;
            case 0x04:
                sb.append( "for install, " );
                break;
            case 0x08:
                sb.append( "for make selectable, " );
                break;
            case 0x0C:
                sb.append( "for install & make selectable, " );
                break;
            case 0x0E:
                sb.append( "for load, install & make selectable, " );
                break;
            case 0x10:
                sb.append( "for extradition, " );
                break;
            case 0x20:
                sb.append( "for personalization, " );
                break;
            case 0x40:
                sb.append( "for registry update, " );
                break;
        }
        if ((P1 & 0x80) == 0x80) {
            sb.append( "more commands" );
        } else {
            sb.append( "last command" );
        }
        sb.append( "]" );

        // An Le of 0 becomes 256 when tempEnforceLeByte is 2 or more.
        return session.transmit( new APDUCommand( sb.toString(), 0x80, 0xE6, P1, P2, ((session.tempEnforceLeByte >= 2) && (LE == 0)) ? 256 : LE, CDATA ) );
    }


    /**
     * Initiates an <code>INSTALL</code> command which can be chained internally
     * (procedure byte interoperability is not backed up).
     * <p>
     * <B>Please use this method only if this functionality is required by the
     * example case.</B> Otherwise the command might have to be recognized by
     * means of the CDATA field.
     * </p>
     * 
     * @param P1
     *            command request options
     * @param P2
     *            command occurrence
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length
     * @return response of final <code>INSTALL</code> command
     * @see #install(APDUSession, int, int, byte[], int)
     * @see #select(APDUSession, int, int, byte[], int)
     * @see #loadChained(APDUSession, int, byte[], int)
     * @see #putKeyChained(APDUSession, int, int, byte[], int)
     */
    public APDUResponse installChained(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        return transmitChained( session, CDATA, new AbstractCommandPartTransmitter( 0xE6, P1, P2, LE ) {

            @Override
            public APDUResponse transmitPartial(APDUSession session, byte[] dataPart, boolean lastPart)
            {
                // Same chaining rules as DELETE: 0x80 is added to P1 on every part but the last.
                // The last part asks for LE only while tempEnforceLeByte is 1 or less.
                return install( session, (lastPart) ? P1 : (P1 | 0x80), P2, dataPart,
                    ( lastPart && ( session.tempEnforceLeByte <= 1 ) ) ? LE : 256 );
            }
        } );
    }


    /**
     * Performs a <code>LOAD</code> command.
     * 
     * @param P1
     *            0x00 more blocks / 0x80 last block
     * @param P2
     *            number of the current block
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length
     * @return response
     * @see #loadChained(APDUSession, int, byte[], int)
     * @see #installChained(APDUSession, int, int, byte[], int)
     */
    public APDUResponse load(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        // P2 & 0xFF shows block numbers as 0..255, even when P2 arrives as a negative int from the
        // byte cast in loadChained.
        String description = "LOAD [block number " + (P2 & 0xFF) + ", " + (((P1 & 0x80) == 0x00) ? "more blocks" : "last block") + ']';

        // An Le of 0 becomes 256 when tempEnforceLeByte is 2 or more.
        return session.transmit( new APDUCommand( description, 0x80, 0xE8, P1, P2, ((session.tempEnforceLeByte >= 2) && (LE == 0)) ? 256 : LE, CDATA ) );
    }


    /**
     * Initiates a <code>LOAD</code> command which can be chained internally
     * determined by the data length given in <code>CDATA</code> (procedure byte
     * interoperability is not backed up).
     * <p>
     * <B>Please use this method only if this functionality is required by the
     * example case.</B> Otherwise the command might have to be recognized by
     * means of the CDATA field.
     * </p>
     * 
     * @param P1
     *            base P1; the last block bit (0x80) is set automatically
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length
     * @return response of final <code>LOAD</code> command
     * @see #load(APDUSession, int, int, byte[], int)
     * @see #installChained(APDUSession, int, int, byte[], int)
     */
    public APDUResponse loadChained(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA,
        @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        return transmitChained( session, CDATA, new AbstractCommandPartTransmitter( 0xE8, P1, 0, LE ) {

            private int blockNum;

            {
                // The counter lives in the anonymous transmitter, so each loadChained call numbers
                // its blocks from 0.
                blockNum = 0;
            }

            @Override
            public APDUResponse transmitPartial(APDUSession session, byte[] dataPart, boolean lastPart)
            {
                // LOAD marks the last block with 0x80, the opposite of DELETE, INSTALL and PUT
                // KEY, where 0x80 means more commands follow. Block numbers rise by one per part.
                // The byte cast keeps only the low eight bits, so part 256 is numbered 0 again and
                // parts 128 to 255 arrive as negative ints.
                return load( session, lastPart ? (P1 | 0x80) : P1, (byte) blockNum++, dataPart,
                    ( lastPart && ( session.tempEnforceLeByte <= 1 ) ) ? LE : 256 );
            }
        } );
    }


    /**
     * Performs a <code>PUT KEY</code> command.
     * 
     * @param P1
     *            bit 8: more commands; bits 1-7: key version number (0 = add)
     * @param P2
     *            bit 8: multiple keys; bits 1-7: key identifier
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length
     * @return response
     * @see #putKeyChained(APDUSession, int, int, byte[], int)
     */
    public APDUResponse putKey(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        // P1 low seven bits of 0 mean a key is added, otherwise the given version is replaced. P2
        // bit 0x80 means multiple keys.
        String description = "PUT KEY [" + ((((P1 & 0x80) == 0x00) ? "last command" : "more commands")
            + (((P1 & 0x7F) == 0x00) ? ", add " : ", replace ")
            + (((P2 & 0x80) == 0x00) ? "single key" : "multiple keys")) + ']';

        // An Le of 0 becomes 256 when tempEnforceLeByte is 2 or more.
        return session.transmit( new APDUCommand( description, 0x80, 0xD8, P1, P2,
            (( session.tempEnforceLeByte >= 2 ) && ( LE == 0 ) ) ? 256 : LE, CDATA ) );
    }


    /**
     * Initiates a <code>PUT KEY</code> command, which can be chained internally
     * if it's necessary (procedure byte interoperability is not backed up).
     * <p>
     * <B>Please use this method only if this functionality is required by the
     * example case.</B> Otherwise the command might have to be recognized by
     * means of the CDATA field.
     * </p>
     * 
     * @param P1
     *            bit 8: more commands; bits 1-7: key version number (0 = add)
     * @param P2
     *            bit 8: multiple keys; bits 1-7: key identifier
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length
     * @return response of final <code>PUT KEY</code> command
     * @see #putKey(APDUSession, int, int, byte[], int)
     */
    public APDUResponse putKeyChained(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        return transmitChained( session, CDATA, new AbstractCommandPartTransmitter( 0xD8, P1, P2, LE ) {

            @Override
            public APDUResponse transmitPartial(APDUSession session, byte[] dataPart, boolean lastPart)
            {
                // Same chaining rules as DELETE: 0x80 is added to P1 on every part but the last,
                // and 256 is requested until the last part.
                return putKey( session, lastPart ? P1 : P1 | 0x80, P2, dataPart,
                    ( lastPart && ( session.tempEnforceLeByte <= 1 )) ? LE : 256 );
            }
        } );
    }


    /**
     * Performs a <code>SET STATUS</code> command.
     * 
     * @param P1
     *            0x40 application / 0x80 issuer security domain
     * @param P2
     *            bits of an {@link ApplicationLifeCycleState} /
     *            {@link CardLifeCycleState}
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length
     * @return response
     * @see #setStatus(APDUSession, AID, ApplicationLifeCycleState)
     */
    public APDUResponse setStatus(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "SET STATUS" );
        // Only bits 0xC0 are examined. Any other combination gives no suffix.
        switch (P1 & 0xC0) {
            case 0x40:
                sb.append( " [application]" );
                break;
            case 0x80:
                sb.append( " [issuer security domain]" );
                break;
        }

        // LE passes through unchanged, without the tempEnforceLeByte substitution.
        return session.transmit( new APDUCommand( sb.toString(), 0x80, 0xF0, P1, P2, LE, CDATA ) );
    }


    /**
     * Performs a <code>STORE DATA</code> command.
     * <p>
     * <B>There exists currently no logical, non-chained implementation,
     * consider using {@link #storeDataChained(APDUSession, int, byte[], int)}
     * instead.</B>
     * <p>
     * 
     * @param P1
     *            0x80 last block / 0x00 more blocks, combined with encryption
     *            and format bits
     * @param P2
     *            number of the current block
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length
     * @return response
     * @see #storeDataChained(APDUSession, int, byte[], int)
     */
    public APDUResponse storeData(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        StringBuilder sb = new StringBuilder()
            .append( "STORE DATA [block number " ).append( P2 & 0xff ).append( ", " ).append( ( ( P1 & 0x80 ) == 0x00 ) ? "more blocks" : "last block" );
        // Bits 0x60 give the encryption type. 0x40 alone adds no text.
        switch (P1 & 0x60) {
            case 0x00:
                sb.append( ", non-encrypted data" );
                break;
            case 0x20:
                sb.append( ", application-encrypted data" );
                break;
            case 0x60:
                sb.append( ", encrypted data" );
                break;
        }
        // Bits 0x18 give the data format. Both bits set adds no text.
        switch (P1 & 0x18) {
            case 0x00:
                sb.append( ", any format" );
                break;
            case 0x08:
                sb.append( ", DGI format" );
                break;
            case 0x10:
                sb.append( ", BER-TLV format" );
                break;
        }
        sb.append( ']' );

        // LE passes through unchanged, without the tempEnforceLeByte substitution.
        return session.transmit( new APDUCommand( sb.toString(), 0x80, 0xE2, P1, P2, LE, CDATA ) );
    }


    /**
     * Initiates a <code>STORE DATA</code> command which can be chained
     * internally determined by the data length given in <code>CDATA</code>
     * (procedure byte interoperability is not backed up).
     * <p>
     * <b>Attention: </b> This call is different from
     * {@link #storeData(APDUSession, int, int, byte[], int)} regarding the need
     * of an input block number, which is counted automatically here.
     * </p>
     * <p>
     * For forced command chaining, please use
     * {@link #storeData(APDUSession, int, int, byte[], int)} directly.
     * </p>
     * 
     * @param P1
     *            encryption and format options; the last block bit (0x80) is
     *            set automatically on the final part
     * @param CDATA
     *            GlobalPlatform command-specific data
     * @param LE
     *            expected response data length of the final part
     * @return response of final <code>STORE DATA</code> command
     * @see #storeData(APDUSession, int, int, byte[], int)
     */
    public APDUResponse storeDataChained(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int P1,
        @LogFormat(prefix = "CDATA=", format = Form.HEX_2_DIGIT) byte[] CDATA, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int LE)
    {
        return transmitChained( session, CDATA, new AbstractCommandPartTransmitter( 0xE2, P1, 0, LE ) {

            // A fresh counter per storeDataChained call, so block numbers start at 0 each time.
            private int blockNum = 0;

            @Override
            public APDUResponse transmitPartial(APDUSession session, byte[] dataPart, boolean lastPart)
            {
                // Parts before the last ask for Le 0. The last part asks for LE regardless of
                // tempEnforceLeByte, unlike the other chained commands. The last part gets 0x80
                // added to P1.
                return storeData( session, lastPart ? (P1 | 0x80) : P1, (byte) blockNum++, dataPart, lastPart ? LE : 0 );
            }
        } );
    }


    /*
     ******************* GlobalPlatform security domain specific commands *****************
     *
     */

    /**
     * Perform a <code>DELETE</code> command for a provided AID.
     * <p>
     * Call {@link #delete(APDUSession, int, int, byte[], int)} to support all
     * {@link DeleteOptions}.
     * </p>
     * 
     * @param session
     *            APDU session used for command transmission
     * @param AID
     *            AID to delete
     * @return response
     * @see #delete(APDUSession, int, int, byte[], int)
     */
    public APDUResponse delete(APDUSession session, @LogFormat(prefix = "aid=", format = Form.HEX_2_DIGIT) AID AID)
    {
        return delete( session, AID, (TokenGenerator) null );
    }


    /**
     * Perform a <code>DELETE</code> command for a provided AID.
     * 
     * @param session
     *            APDU session used for command transmission
     * @param options
     *            delete 0 == object / 80 == object and related objects / 40 ==
     *            root Security Domain + all attached content
     * @param AID
     *            AID to delete
     * @return response
     * @see #delete(APDUSession, int, int, byte[], int)
     */
    public APDUResponse delete(APDUSession session, DeleteOptions options, @LogFormat(prefix = "aid=", format = Form.HEX_2_DIGIT) AID AID)
    {
        return delete( session, options, AID, (TokenGenerator) null );
    }


    /**
     * Perform a <code>DELETE</code> command for a provided AID.
     * 
     * @param session
     *            session to be used for command transmission
     * @param AID
     *            AID to delete
     * @param tokenGenerator
     *            token generator to be used for the delete token. If <code>null</code> the token is omitted.
     * @param optionalTLVs
     *            optional TLVs to be used for this operation.
     * @return response
     * @see #delete(APDUSession, int, int, byte[], int)
     */
    public APDUResponse delete(APDUSession session, @LogFormat(prefix = "aid=", format = Form.HEX_2_DIGIT) AID AID, TokenGenerator tokenGenerator, TLV... optionalTLVs)
    {
        return delete( session, DeleteOptions.DELETE_OBJECT, AID, tokenGenerator, optionalTLVs );
    }


    /**
     * Perform a <code>DELETE</code> command for a provided AID.
     *
     * @param session
     *            session to be used for command transmission
     * @param options
     *            {@link DeleteOptions}
     * @param AID
     *            AID to delete
     * @param tokenGenerator
     *            token generator to be used for the delete token. If <code>null</code> the token is omitted.
     * @param optionalTLVs
     *            optional TLVs to be used for this operation.
     * @return response
     * @see #delete(APDUSession, int, int, byte[], int)
     */
    public APDUResponse delete(APDUSession session, DeleteOptions options, @LogFormat(prefix = "aid=", format = Form.HEX_2_DIGIT) AID AID, TokenGenerator tokenGenerator, TLV... optionalTLVs)
    {
        // wrapper TLV; only its value is sent
        TLV aidTLV = new TLV( 0x4F, AID, TLV.Type.BER_TLV );
        TLV tlv = new TLV( 0x20, aidTLV );
        // Optional TLVs follow the 4F AID entry in the order given.
        for (TLV optionalTLV : optionalTLVs) {
            tlv = tlv.add( optionalTLV );
        }
        // The token is generated over the value built so far, so it must be added last. The
        // generator gets 0 as P1 and the delete option bits as P2, matching the command sent
        // below.
        if (tokenGenerator != null) {
            byte[] cardData = tlv.getValue();
            byte[] token = tokenGenerator.generateToken( 0, options.getBits(), cardData );
            tlv = tlv.add( new TLV( 0x9E, token, TLV.Type.BER_TLV ) );
        }

        // Only the value of the 0x20 wrapper goes out: the 4F AID, the optional TLVs, then the 9E
        // token if there is one.
        return deleteChained( session, 0x00, options.getBits(), tlv.getValue(), 256 );
    }



    /**
     * Options for the global platform delete command
     */
    public enum DeleteOptions {

        /**
         * delete only the specified object.
         */
        DELETE_OBJECT (0x00),
        /**
         * delete the specified object and all objects related to it.
         */
        DELETE_OBJECT_AND_RELATED_OBJECTS(0x80),
        /**
         * delete the root Security Domain and all application content associated
         * with it.
         */
        DELETE_ROOT_SECURITY_DOMAIN_AND_ALL_ASSOCIATED_CONTENT(0x40);

        protected int options;
        DeleteOptions(int options)
        {
            this.options = options;
        }

        /**
         * Get the binary representation of the specified options.
         * @return bits
         */
        public int getBits() {
            // These bits are sent as P2 of DELETE and are also given to the token generator as its
            // P2.
            return options;
        }
    }


    /**
     * Deletes all keys of the specific key set.
     * 
     * @param session to be used command transmission
     * @param keyVersion key set to be removed
     * @return response
     */
    public APDUResponse deleteKeySet(APDUSession session, int keyVersion)
    {
        // The data is D2 01 followed by the key version, one byte under tag D2. Only the low eight
        // bits of keyVersion are sent. Le is 0 when tempEnforceLeByte is negative, else 256.
        return deleteChained( session, 0x00, 0x00, new byte[]{ (byte) 0xD2, 0x01, (byte) keyVersion }, session.tempEnforceLeByte < 0 ? 0 : 256 );
    }


    /**
     * Deletes a certain key value of the specific key set.
     * 
     * @param session to be used command transmission
     * @param keyVersion the key version of the key to be deleted
     * @param keyIndex the key index of the key to be deleted
     * @return response
     */
    public APDUResponse deleteKey(APDUSession session, int keyVersion, int keyIndex)
    {
        // Adds D0 01 and the key index after the version entry. Version and index are each cut to
        // their low eight bits.
        return deleteChained( session, 0x00, 0x00, new byte[]{ (byte) 0xD2, 0x01, (byte) keyVersion, (byte) 0xD0, 0x01, (byte) keyIndex }, session.tempEnforceLeByte < 0 ? 0 : 256 );
    }


    /**
     * List statuses of applications/files contained in card content. This is a
     * Global Platform specific command.
     * 
     * @param P1
     *            0x80 issuer security domain / 0x40 applications and security
     *            domains / 0x20 executable load files / 0x10 executable load
     *            files and modules
     * @param P2
     *            response options
     * @param AID
     *            <b><code>0x4F C(AID)</code></b>; if null an empty AID is sent
     * @param indexTags
     *            sequence of tags to sent, results inside <code>0x5C</code>
     * @return response
     * @see #getStatusOfApplication(APDUSession, AID, int...)
     * @see #getStatusOfExecutableLoadFile(APDUSession, AID, int...)
     * @see #getStatusOfExecutableLoadFileAndExecutableModules(APDUSession, AID, int...)
     * @see ApplicationStatus
     */
    public APDUResponse getStatus(APDUSession session, int P1, int P2, AID AID, int... indexTags)
    {
        Bytes bytes = new Bytes();

        if (AID != null) {
            bytes.append( new TLV( 0x4F, AID.toByteArray() ) );

        } else {
            // With no AID, an empty 4F entry (4F 00) is still sent.
            bytes.append( (byte) 0x4F, (byte) 0x00 );
        }

        Bytes tl = new Bytes();
        for (int indexTag : indexTags) {
            // Each tag is encoded with an empty value, and then the trailing 00 length byte is
            // cut, leaving only the tag bytes. Example: tags 0x4F and 0xCC give 4F CC inside tag
            // 5C.
            tl.append( new TLV( indexTag, new byte[ 0 ] ).toByteArray() );

            // delete length field
            tl.remove( tl.getLength() - 1 );
        }
        // With no index tags, the 5C entry is left out entirely.
        if (tl.getLength() > 0) {
            bytes.append( new TLV( 0x5C, tl.toByteArray() ) );
        }

        return getStatus( session, P1, P2, bytes.toByteArray(), 256 );
    }


    /**
     * List statuses of OPEN (ISD*). This is a Global Platform specific command.
     * <p>
     * In comparison to {@link #getStatusOfApplication(APDUSession, AID, int...)}
     * and {@link #getStatusOfExecutableLoadFile(APDUSession, AID, int...)}, this
     * operation doesn't need a target AID.
     * </p>
     * 
     * @param session
     *            APDU session with card
     * @param indexTags
     *            sequence of tags to sent, to get <code>0x5C</code>
     *            response
     * @return response
     * @see #getStatusOfApplication(APDUSession, AID, int...)
     * @see #getStatusOfExecutableLoadFile(APDUSession, AID, int...)
     * @see #getStatusOfExecutableLoadFileAndExecutableModules(APDUSession, AID, int...)
     * @see ApplicationStatus
     */
    public APDUResponse getStatusOfOPEN(APDUSession session, int... indexTags)
    {
        // P1 0x80 targets the issuer security domain, so no AID is given and an empty 4F entry is
        // sent.
        return getStatus( session, 0x80, 0x02, null, indexTags );
    }


    /**
     * List statuses of application(s). This is a Global Platform
     * specific command.
     * 
     * @param appAID
     *            application AID
     * @param indexTags
     *            sequence of tags to sent, to get <code>0x5C</code>
     *            response
     * @return response
     * @see #getStatusOfExecutableLoadFile(APDUSession, AID, int...)
     * @see #getStatusOfExecutableLoadFileAndExecutableModules(APDUSession,
     *      AID, int...)
     * @see ApplicationStatus
     */
    public APDUResponse getStatusOfApplication(APDUSession session, AID appAID, int... indexTags)
    {
        return getStatus( session, 0x40, 0x02, appAID, indexTags );
    }


    /**
     * List statuses of executable load file(s). This is a Global Platform
     * specific command.
     * 
     * @param loadFileAID
     *            load file AID
     * @param indexTags
     *            sequence of tags to sent, to get <code>0x5C</code>
     *            response
     * @return response
     * @see #getStatusOfApplication(APDUSession, AID, int...)
     * @see #getStatusOfExecutableLoadFileAndExecutableModules(APDUSession,
     *      AID, int...)
     * @see ApplicationStatus
     */
    public APDUResponse getStatusOfExecutableLoadFile(APDUSession session, AID loadFileAID, int... indexTags)
    {
        return getStatus( session, 0x20, 0x02, loadFileAID, indexTags );
    }


    /**
     * List statuses of executable load file(s) and their modules. This is a Global Platform specific command.
     * 
     * @param loadFileAID
     *            load file AID
     * @param indexTags
     *            sequence of tags to sent, to get <code>0x5C</code>
     *            response
     * @return response
     * @see #getStatusOfApplication(APDUSession, AID, int...)
     * @see #getStatusOfExecutableLoadFile(APDUSession, AID, int...)
     * @see ApplicationStatus
     */
    public APDUResponse getStatusOfExecutableLoadFileAndExecutableModules(APDUSession session, AID loadFileAID, int... indexTags)
    {
        return getStatus( session, 0x10, 0x02, loadFileAID, indexTags );
    }


    /**
     * Invokes for installation of an executable load file in the card. This is
     * a GlobalPlatform specific command.
     * <p>
     * <i>No load parameter</i> or load file data block are transmitted with
     * this command.
     * </p>
     * 
     * @param packageAID
     *            AID of corresponding load file (code package)
     * @param AID
     *            AID of application class within the code package
     * @return response of the <code>INSTALL [for install and make selectable]</code>
     *         command
     * @see #installForInstall(APDUSession, AID, AID)
     * @see #installForInstall(APDUSession, AID, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters, ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters)
     */
    public APDUResponse installForInstallSelectable(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID packageAID,
        @LogFormat(prefix = "class_aid=", format = Form.HEX_2_DIGIT) AID AID)
    {
        // The class AID doubles as the instance AID, with default install parameters and no
        // privileges.
        return installForInstallSelectable( session, packageAID, AID, AID, (InstallParameters) null, ApplicationPrivilege.NO_PRIVILEGES );
    }


    /**
     * Invokes for installation of an executable load file in the card. This is
     * a GlobalPlatform specific command.
     * <p>
     * <i>No load parameter</i> or load file data block are transmitted with
     * this command.
     * </p>
     * 
     * @param packageAID
     *            AID of corresponding load file (code package)
     * @param AID
     *            AID of application class within the code package
     * @param instanceAID
     *            AID to use for application instantiation (may differ from
     *            application class AID)
     * @return response of the <code>INSTALL [for install and make selectable]</code>
     *         command
     * @see #installForInstall(APDUSession, AID, AID)
     * @see #installForInstall(APDUSession, AID, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters, ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters)
     */
    public APDUResponse installForInstallSelectable(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID packageAID,
        @LogFormat(prefix = "class_aid=", format = Form.HEX_2_DIGIT) AID AID, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID)
    {
        return installForInstallSelectable( session, packageAID, AID, instanceAID, (InstallParameters) null, ApplicationPrivilege.NO_PRIVILEGES );
    }


    /**
     * Invokes for installation of an executable load file in the card. This is
     * a GlobalPlatform specific command.
     * <p>
     * <i>No load parameter</i> or load file data block are transmitted with
     * this command.
     * </p>
     * 
     * @param packageAID
     *            AID of corresponding load file (code package)
     * @param AID
     *            AID of application class within the code package
     * @param instanceAID
     *            AID to use for application instantiation (may differ from
     *            application class AID)
     * @param installParameters
     * @return response of the <code>INSTALL [for install and make selectable]</code>
     *         command
     * @see #installForInstall(APDUSession, AID, AID)
     * @see #installForInstall(APDUSession, AID, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters, ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID)
     */
    public APDUResponse installForInstallSelectable(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID packageAID,
        @LogFormat(prefix = "class_aid=", format = Form.HEX_2_DIGIT) AID AID, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters installParameters)
    {
        return installForInstallSelectable( session, packageAID, AID, instanceAID, installParameters, ApplicationPrivilege.NO_PRIVILEGES );
    }


    /**
     * Invokes for installation of an executable load file in the card. This is
     * a GlobalPlatform specific command.
     * <p>
     * <i>No load parameter</i> or load file data block are transmitted with
     * this command.
     * </p>
     * 
     * @param packageAID
     *            AID of corresponding load file (code package)
     * @param AID
     *            AID of application class within the code package
     * @param instanceAID
     *            AID to use for application instantiation (may differ from
     *            application class AID)
     * @param applicationPrivileges
     *            required Java Card / Global Platform access rights
     * @return response of the <code>INSTALL [for install and make selectable]</code>
     *         command
     * @see #installForInstall(APDUSession, AID, AID)
     * @see #installForInstall(APDUSession, AID, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters, ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID)
     */
    public APDUResponse installForInstallSelectable(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID packageAID,
        @LogFormat(prefix = "class_aid=", format = Form.HEX_2_DIGIT) AID AID, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        return installForInstallSelectable( session, packageAID, AID, instanceAID, null, applicationPrivileges );
    }


    /**
     * Invokes for installation of an executable load file in the card. This is
     * a GlobalPlatform specific command.
     * <p>
     * <i>No load parameter</i> or load file data block are transmitted with
     * this command.
     * </p>
     * 
     * @param packageAID
     *            AID of corresponding load file (code package)
     * @param AID
     *            AID of application class within the code package
     * @param instanceAID
     *            AID to use for application instantiation (may differ from
     *            application class AID)
     * @param installParameters
     * @param applicationPrivileges
     *            required Java Card / Global Platform access rights
     * @return response of the <code>INSTALL [for install and make selectable]</code>
     *         command
     * @see #installForInstall(APDUSession, AID, AID)
     * @see #installForInstall(APDUSession, AID, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForInstallSelectable(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID packageAID,
        @LogFormat(prefix = "class_aid=", format = Form.HEX_2_DIGIT) AID AID, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        InstallParameters installParameters, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        return installForInstallSelectable( session, packageAID, AID, instanceAID, installParameters, null, applicationPrivileges );
    }


    /**
     * Invokes for installation of an executable load file in the card. This is
     * a GlobalPlatform specific command.
     * <p>
     * <i>No load parameter</i> or load file data block are transmitted with
     * this command.
     * </p>
     * 
     * @param packageAID
     *            AID of corresponding load file (code package)
     * @param AID
     *            AID of application class within the code package
     * @param instanceAID
     *            AID to use for application instantiation (may differ from
     *            application class AID)
     * @param installParameters
     * @param tokenGenerator
     *            token generator to be used for sensitive operation like calculation of load token
     * @param applicationPrivileges
     *            required Java Card / Global Platform access rights
     * @return response of the <code>INSTALL [for install and make selectable]</code>
     *         command
     * @see #installForInstall(APDUSession, AID, AID)
     * @see #installForInstall(APDUSession, AID, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      ApplicationPrivilege...)
     */

    public APDUResponse installForInstallSelectable(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID packageAID,
        @LogFormat(prefix = "class_aid=", format = Form.HEX_2_DIGIT) AID AID, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        InstallParameters installParameters, TokenGenerator tokenGenerator, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        // assemble 0C token from: packageAID|AID|instanceAID|privileges|installparms...
        byte[] packageAIDTLV = TLV.lvEncode( packageAID );
        byte[] AIDTLV = TLV.lvEncode( AID );
        byte[] instanceAIDTLV = TLV.lvEncode( instanceAID );
        byte[] privilegesTLV = TLV.lvEncode( ApplicationPrivilege.encode( applicationPrivileges ) );
        // Null install parameters become the roles INSTALL and MAKE_SELECTABLE.
        byte[] installTLV = TLV.lvEncode( (installParameters == null) ? new InstallParameters( InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE ) : installParameters );

        // Arrays.copyOf both sizes the buffer for all five fields and puts the package field at
        // offset 0. The other fields are copied in behind it, with i tracking the end of the data
        // written so far.
        byte[] combinedData = Arrays.copyOf( packageAIDTLV, packageAIDTLV.length + AIDTLV.length + instanceAIDTLV.length + privilegesTLV.length + installTLV.length );
        int i = packageAIDTLV.length;
        System.arraycopy( AIDTLV, 0, combinedData, i, AIDTLV.length );
        i += AIDTLV.length;
        System.arraycopy( instanceAIDTLV, 0, combinedData, i, instanceAIDTLV.length );
        i += instanceAIDTLV.length;
        System.arraycopy( privilegesTLV, 0, combinedData, i, privilegesTLV.length );
        i += privilegesTLV.length;
        System.arraycopy( installTLV, 0, combinedData, i, installTLV.length );
        i += installTLV.length;

        // The token is computed over exactly the bytes assembled so far, so it has to be generated
        // before its own field is appended. Its type argument 0x0C matches the P1 of the INSTALL
        // sent below.
        byte[] token = tokenGenerator == null ? null : tokenGenerator.generateToken( 0x0C, 0, combinedData );
        // With no generator the token is null, and its field is still appended in whatever form
        // TLV.lvEncode gives null.
        byte[] lvEncodedToken = lvEncodeWith80Exception( token );
        byte[] data = Arrays.copyOf( combinedData, combinedData.length + lvEncodedToken.length );
        // i equals combinedData.length here, so the token field lands directly after the install
        // parameters.
        System.arraycopy( lvEncodedToken, 0, data, i, lvEncodedToken.length );

        // transmit
        return installChained( session, 0x0C, 0x00, data, 256 );
    }


    /**
     * Perform <code>INSTALL [for load]</code> command with the content from
     * the provided AID as load file AID. No Security Domain is given.
     * 
     * @param loadFileAID
     *            AID of load file
     * @return response
     * @see #installForLoad(APDUSession, AID, AID, InstallParameters, byte[])
     * @see #installForLoad(APDUSession, AID, InstallParameters)
     * @see #installForLoad(APDUSession, AID, AID, InstallParameters)
     */
    public APDUResponse installForLoad(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID loadFileAID)
    {
        return installForLoad( session, loadFileAID, null, null );
    }


    /**
     * Perform <code>INSTALL [for load]</code> command with the content from
     * the provided AID as load file AID.
     * 
     * @param loadFileAID
     *            AID of load file
     * @param installParameters
     *            optional install parameters
     * @return response
     * @see #installForLoad(APDUSession, AID, AID, InstallParameters, byte[])
     * @see #installForLoad(APDUSession, AID, AID, InstallParameters)
     */
    public APDUResponse installForLoad(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID loadFileAID, InstallParameters installParameters)
    {
        return installForLoad( session, loadFileAID, null, installParameters );
    }


    /**
     * Perform <code>INSTALL [for load]</code> command with the content from
     * the provided AID as load file AID.
     * <p>
     * <b>securityDomainAID</b> points to the Security Domain that is used
     * as associated Security Domain, if it's <code>null</code> no AID is sent.
     * </p>
     * 
     * @param loadFileAID
     *            AID of load file
     * @param securityDomainAID
     *            AID of Security Domain to load to
     * @param installParameters
     *            optional install parameters
     * @return response
     * @see #installForLoad(APDUSession, AID, AID, InstallParameters, byte[])
     * @see #installForLoad(APDUSession, AID, InstallParameters)
     */
    public APDUResponse installForLoad(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID loadFileAID,
        @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomainAID, InstallParameters installParameters)
    {
        return installForLoad( session, loadFileAID, securityDomainAID, installParameters, null );
    }


    /**
     * Perform <code>INSTALL [for load]</code> command with the content from
     * the provided AID as load file AID.
     * <p>
     * <b>securityDomainAID</b> points to the Security Domain that is used
     * as associated Security Domain, if it's <code>null</code> no AID is sent.
     * </p>
     * 
     * @param loadFileAID
     *            AID of load file
     * @param securityDomainAID
     *            AID of Security Domain to load to
     * @param installParameters
     *            optional install parameters
     * @param dpa12
     *            load file data block hash
     * @return response
     * @see #installForLoad(APDUSession, AID, AID, InstallParameters, byte[], TokenGenerator)
     * @see #installForLoad(APDUSession, AID, InstallParameters)
     * @see #installForLoad(APDUSession, AID, AID, InstallParameters)
     */
    public APDUResponse installForLoad(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID loadFileAID,
        @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomainAID, InstallParameters installParameters, byte[] dpa12)
    {
        return installForLoad( session, loadFileAID, securityDomainAID, installParameters, dpa12, null );
    }


    /**
     * Perform <code>INSTALL [for load]</code> command with the content from
     * the provided AID as load file AID.
     * <p>
     * <b>securityDomainAID</b> points to the Security Domain that is used
     * as associated Security Domain, if it's <code>null</code> no AID is sent.
     * </p>
     * 
     * @param loadFileAID
     *            AID of load file
     * @param securityDomainAID
     *            AID of Security Domain to load to
     * @param installParameters
     *            optional install parameters
     * @param dpa12
     *            load file data block hash
     * @param tokenGenerator
     *            token generator to be used for sensitive operation like calculation of load token
     * @return response
     * @see #installForLoad(APDUSession, AID)
     * @see #installForLoad(APDUSession, AID, AID, InstallParameters, byte[])
     * @see #installForLoad(APDUSession, AID, InstallParameters)
     * @see #installForLoad(APDUSession, AID, AID, InstallParameters)
     */
    public APDUResponse installForLoad(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID loadFileAID,
        @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomainAID, InstallParameters installParameters, byte[] dpa12, TokenGenerator tokenGenerator)
    {
        // assemble 02 token from: packageAID|securityDomainAID|dpa12|installparms...
        byte[] packageAIDTLV = TLV.lvEncode( loadFileAID );
        byte[] securityDomainTLV = TLV.lvEncode( securityDomainAID );
        byte[] dpa12TLV = TLV.lvEncode( dpa12 );
        // Null install parameters become the LOAD role. A null security domain AID or dpa12 still
        // produces a field, in whatever form TLV.lvEncode gives null.
        byte[] installTLV = TLV.lvEncode( (installParameters == null) ? new InstallParameters( InstallRole.LOAD ) : installParameters );

        // The buffer holds the four fields in order: package, security domain, hash, install
        // parameters.
        byte[] combinedData = Arrays.copyOf( packageAIDTLV, packageAIDTLV.length + securityDomainTLV.length + dpa12TLV.length + installTLV.length );
        int i = packageAIDTLV.length;
        System.arraycopy( securityDomainTLV, 0, combinedData, i, securityDomainTLV.length );
        i += securityDomainTLV.length;
        System.arraycopy( dpa12TLV, 0, combinedData, i, dpa12TLV.length );
        i += dpa12TLV.length;
        System.arraycopy( installTLV, 0, combinedData, i, installTLV.length );
        i += installTLV.length;

        // The token covers the package, security domain, hash and install parameter fields. Its
        // type 0x02 matches the P1 sent below.
        byte[] token = tokenGenerator == null ? null : tokenGenerator.generateToken( 0x02, 0, combinedData );
        byte[] lvEncodedToken = lvEncodeWith80Exception( token );
        byte[] data = Arrays.copyOf( combinedData, combinedData.length + lvEncodedToken.length );
        // i is the end of combinedData, so the token field is the last field of the data.
        System.arraycopy( lvEncodedToken, 0, data, i, lvEncodedToken.length );

        // transmit
        return installChained( session, 0x02, 0x00, data, 256 );
    }


    /**
     * Perform <code>INSTALL [for extradition]</code> command for a single load
     * file or module (application) contained in another Security Domain.
     * 
     * @param securityDomainAID
     *            AID of current Security Domain
     * @param packageOrModuleAID
     *            AID of package (load file) or module (application) AID
     * @return response
     * @see #installForExtradition(APDUSession, AID, AID, InstallParameters)
     * @see #installForExtradition(APDUSession, AID, AID, InstallParameters,
     *      TokenGenerator)
     */
    public APDUResponse installForExtradition(APDUSession session, @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomainAID,
        @LogFormat(prefix = "package_or_instance_aid=", format = Form.HEX_2_DIGIT) AID packageOrModuleAID)
    {
        return installForExtradition( session, securityDomainAID, packageOrModuleAID, null );
    }


    /**
     * Perform <code>INSTALL [for extradition]</code> command for a single load
     * file or module (application) contained in another Security Domain.
     * 
     * @param securityDomainAID
     *            AID of current Security Domain
     * @param packageOrModuleAID
     *            AID of package (load file) or module (application) AID
     * @param installParameters
     *            optional install parameters
     * @return response
     * @see #installForExtradition(APDUSession, AID, AID)
     * @see #installForExtradition(APDUSession, AID, AID, InstallParameters,
     *      TokenGenerator)
     */
    public APDUResponse installForExtradition(APDUSession session, @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomainAID,
        @LogFormat(prefix = "package_or_instance_aid=", format = Form.HEX_2_DIGIT) AID packageOrModuleAID, InstallParameters installParameters)
    {
        return installForExtradition( session, securityDomainAID, packageOrModuleAID, installParameters, null );
    }


    /**
     * Perform <code>INSTALL [for extradition]</code> command for a single load
     * file or module (application) contained in another Security Domain.
     * 
     * @param securityDomainAID
     *            AID of current Security Domain
     * @param packageOrModuleAID
     *            AID of package (load file) or module (application) AID
     * @param installParameters
     *            optional install parameters
     * @param tokenGenerator
     *            token generator to be used for sensitive operation like calculation of load token
     * @return response
     * @see #installForExtradition(APDUSession, AID, AID)
     * @see #installForExtradition(APDUSession, AID, AID, InstallParameters)
     */
    public APDUResponse installForExtradition(APDUSession session,
        @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomainAID,
        @LogFormat(prefix = "package_or_instance_aid=", format = Form.HEX_2_DIGIT) AID packageOrModuleAID,
        InstallParameters installParameters, TokenGenerator tokenGenerator)
    {
        // assemble 10 token from: securityDomainAID|00|packageOrModuleAID|00|installParameters...
        byte[] securityDomainTLV = TLV.lvEncode( securityDomainAID );
        byte[] packageOrModuleTLV = TLV.lvEncode( packageOrModuleAID );
        // Null install parameters become the EXTRADITION role.
        byte[] installTLV = TLV.lvEncode( (installParameters == null) ? new InstallParameters( InstallRole.EXTRADITION ) : installParameters );

        // Arrays.copyOf pads with zero bytes. The two single bytes skipped below, after the
        // security domain field and after the package or module field, are therefore 00 without an
        // explicit write.
        byte[] combinedData = Arrays.copyOf( securityDomainTLV, securityDomainTLV.length + 1 + packageOrModuleTLV.length + 1 + installTLV.length );
        // The + 1 skips the first 00 byte.
        int i = securityDomainTLV.length + 1;
        System.arraycopy( packageOrModuleTLV, 0, combinedData, i, packageOrModuleTLV.length );
        // The + 1 skips the second 00 byte before the install parameters.
        i += packageOrModuleTLV.length + 1;
        System.arraycopy( installTLV, 0, combinedData, i, installTLV.length );
        i += installTLV.length;

        // The token covers both 00 bytes as well as the fields. Its type 0x10 matches the P1 sent
        // below.
        byte[] token = tokenGenerator == null ? null : tokenGenerator.generateToken( 0x10, 0, combinedData );
        byte[] lvEncodedToken = lvEncodeWith80Exception( token );
        byte[] data = Arrays.copyOf( combinedData, combinedData.length + lvEncodedToken.length );
        // The token field follows the install parameters at the end of combinedData.
        System.arraycopy( lvEncodedToken, 0, data, i, lvEncodedToken.length );

        // transmit
        return installChained( session, 0x10, 0x00, data, 256 );
    }


    /**
     * Perform <code>INSTALL [for registry update]</code> with install
     * parameters only. This is a Global Platform specific command.
     * 
     * @param installParameters
     *            optional install parameters
     * @return response
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, AID)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, InstallParameters installParameters)
    {
        // The array cast passes null as the privileges array itself. The full overload turns that
        // into a single 00 byte.
        return installForRegistryUpdate( session, null, null, installParameters, (ApplicationPrivilege[]) null );
    }


    /**
     * Perform <code>INSTALL [for registry update]</code> with application
     * privileges only. This is a Global Platform specific command.
     * 
     * @param applicationPrivileges
     *            required Java Card / Global Platform access rights
     * @return response
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, AID)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        return installForRegistryUpdate( session, null, null, null, applicationPrivileges );
    }


    /**
     * Use this call to change application privileges. A subset of
     * installation parameter (tag field 01) can be also set by this call. This
     * is a Global Platform specific command.
     * 
     * @param installParameters
     *            optional install parameters
     * @param applicationPrivileges
     *            required Java Card / Global Platform access rights
     * @return response
     * @see #installForRegistryUpdate(APDUSession, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, AID)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, InstallParameters installParameters, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        return installForRegistryUpdate( session, null, null, installParameters, applicationPrivileges );
    }


    /**
     * Use this call to change install parameters of an application. A subset of installation parameter (tag field 01) can be also set by
     * this call. This is a Global Platform specific command.
     * 
     * @param AID
     *            AID of application, that shall be modified
     * @param installParameters
     *            optional install parameters
     * @return response
     * @see #installForRegistryUpdate(APDUSession, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, AID)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID AID, InstallParameters installParameters)
    {
        return installForRegistryUpdate( session, null, AID, installParameters, (ApplicationPrivilege[]) null );
    }


    /**
     * Use this call to change application privileges. This
     * is a Global Platform specific command.
     * 
     * @param AID
     *            AID of application, that shall be modified
     * @param applicationPrivileges
     *            required Java Card / Global Platform access rights
     * @return response
     * @see #installForRegistryUpdate(APDUSession, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, AID)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID AID,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        return installForRegistryUpdate( session, null, AID, null, applicationPrivileges );
    }


    /**
     * Use this call to change application privileges. A subset of
     * installation parameter (tag field 01) can be also set by this call. This
     * is a Global Platform specific command.
     * 
     * @param AID
     *            AID of application, that shall be modified
     * @param installParameters
     *            optional install parameters
     * @param applicationPrivileges
     *            required Java Card / Global Platform access rights
     * @return response
     * @see #installForRegistryUpdate(APDUSession, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, AID)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID AID, InstallParameters installParameters,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        return installForRegistryUpdate( session, null, AID, installParameters, applicationPrivileges );
    }


    /**
     * Use this call to update the registry entry of an application. This is a Global Platform specific command.
     * 
     * @param securityDomainAID
     *            AID of Security Domain, where the application is stored
     * @param AID
     *            AID of application, that shall be modified
     * @return response
     * @see #installForRegistryUpdate(APDUSession, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomainAID,
        @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID AID)
    {
        return installForRegistryUpdate( session, securityDomainAID, AID, (InstallParameters) null, (ApplicationPrivilege[]) null );
    }


    /**
     * Use this call to update the registry entry of an application. A subset of installation
     * parameter (tag field 01) can be also set by this call. This is a Global
     * Platform specific command.
     * 
     * @param securityDomainAID
     *            AID of Security Domain, where the application is stored
     * @param AID
     *            AID of application, that shall be modified
     * @param installParameters
     *            optional install parameters
     * @return response
     * @see #installForRegistryUpdate(APDUSession, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomainAID,
        @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID AID, InstallParameters installParameters)
    {
        return installForRegistryUpdate( session, securityDomainAID, AID, installParameters, (ApplicationPrivilege[]) null );
    }


    /**
     * Use this call to change application privileges. This
     * is a Global Platform specific command.
     * 
     * @param securityDomainAID
     *            AID of Security Domain, where the application is stored
     * @param AID
     *            AID of application, that shall be modified
     * @param applicationPrivileges
     *            required Java Card / Global Platform access rights
     * @return response
     * @see #installForRegistryUpdate(APDUSession, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, AID)
     * @see #installForRegistryUpdate(APDUSession, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomainAID,
        @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID AID, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        return installForRegistryUpdate( session, securityDomainAID, AID, null, applicationPrivileges );
    }


    /**
     * Use this call to change application privileges. A subset of installation parameter (tag field 01) can be also set by
     * this call. This is a Global Platform specific command.
     * 
     * @param securityDomainAID
     *            AID of Security Domain, where the application is stored
     * @param AID
     *            AID of application, that shall be modified
     * @param installParameters
     *            optional install parameters
     * @param applicationPrivileges
     *            required Java Card / Global Platform access rights
     * @return response
     * @see #installForRegistryUpdate(APDUSession, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, AID)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomainAID,
        @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID AID, InstallParameters installParameters, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        return installForRegistryUpdate( session, securityDomainAID, AID, installParameters, null, applicationPrivileges );
    }


    /**
     * Use this call to change application privileges. A subset of installation parameter (tag field 01) can be also set by
     * this call. This is a Global Platform specific command.
     * 
     * @param securityDomainAID
     *            AID of Security Domain, where the application is stored
     * @param AID
     *            AID of application, that shall be modified
     * @param installParameters
     *            optional install parameters
     * @param tokenGenerator
     *            token generator to be used for sensitive operation like calculation of load token
     * @param applicationPrivileges
     *            required Java Card / Global Platform access rights
     * @return response
     * @see #installForRegistryUpdate(APDUSession, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, InstallParameters)
     * @see #installForRegistryUpdate(APDUSession, AID, ApplicationPrivilege...)
     * @see #installForRegistryUpdate(APDUSession, AID, AID)
     * @see #installForRegistryUpdate(APDUSession, AID, AID,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix = "security_domain_aid=", format = Form.HEX_2_DIGIT) AID securityDomainAID,
        @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID AID, InstallParameters installParameters,
        TokenGenerator tokenGenerator, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        //
        // assemble 40 token from:
        // securityDomainAID|00|AID|applicationPrivileges|installParameters
        //
        byte[] securityDomainTLV = TLV.lvEncode( securityDomainAID );
        byte[] AIDTLV = TLV.lvEncode( AID );
        // No privileges at all is sent as a single 00 byte, an empty length field, and
        // ApplicationPrivilege.encode is not called for it. The other INSTALL variants always call
        // encode.
        byte[] applicationPrivilegeTLV = (applicationPrivileges == null || applicationPrivileges.length == 0) ? new byte[]{ 0x00 } :
            TLV.lvEncode( ApplicationPrivilege.encode( applicationPrivileges ) );
        // Null install parameters become the REGISTRY_UPDATE role.
        byte[] installParameterTLV = TLV.lvEncode( installParameters == null ? new InstallParameters( InstallRole.REGISTRY_UPDATE ) : installParameters );

        // The buffer has one more byte than the fields need. Arrays.copyOf leaves it 00, and it
        // sits between the security domain field and the application AID field.
        byte[] combinedData = Arrays.copyOf( securityDomainTLV, securityDomainTLV.length + 1 + AIDTLV.length + applicationPrivilegeTLV.length + installParameterTLV.length );
        // The + 1 skips that 00 byte.
        int i = securityDomainTLV.length + 1;
        System.arraycopy( AIDTLV, 0, combinedData, i, AIDTLV.length );
        i += AIDTLV.length;
        System.arraycopy( applicationPrivilegeTLV, 0, combinedData, i, applicationPrivilegeTLV.length );
        i += applicationPrivilegeTLV.length;
        System.arraycopy( installParameterTLV, 0, combinedData, i, installParameterTLV.length );
        i += installParameterTLV.length;

        // The token covers the 00 byte and all fields. Its type 0x40 matches the P1 sent below.
        byte[] token = tokenGenerator == null ? null : tokenGenerator.generateToken( 0x40, 0, combinedData );
        byte[] lvEncodedToken = lvEncodeWith80Exception( token );
        byte[] data = Arrays.copyOf( combinedData, combinedData.length + lvEncodedToken.length );
        // The token field goes at the end, where i now points.
        System.arraycopy( lvEncodedToken, 0, data, i, lvEncodedToken.length );

        return installChained( session, 0x40, 0x00, data, 256 );
    }


    /**
     * Performs an <code>INSTALL [for personalisation]</code> command.
     * 
     * @param AID
     *            referred by this command
     * @return response
     */
    public APDUResponse installForPersonalization(APDUSession session, @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID AID)
    {
        byte[] aidTLV = TLV.lvEncode( AID );
        // The layout is two 00 bytes, the LV-encoded AID, then three 00 bytes, all left zero by
        // the new array. Example: a 6-byte aidTLV gives 2 + 6 + 3 = 11 bytes of CDATA.
        byte[] CDATA = new byte[2 + aidTLV.length + 3];
        System.arraycopy( aidTLV, 0, CDATA, 2, aidTLV.length );

        // Le is 1 when tempEnforceLeByte is negative and 256 otherwise. The SELECT and DELETE
        // helpers use 0 in that case.
        APDUResponse response = install( session, 0x20, 0x00, CDATA, (session.tempEnforceLeByte < 0) ? 1 : 256 );
        return response;
    }


    /**
     * Perform <code>INSTALL [for install]</code> command of each card content
     * seperately.
     * 
     * @param packageAID
     *            AID of load file
     * @param AID
     *            AID of application class, also used as instance AID
     * @return response
     * @see #installForInstall(APDUSession, AID, AID, AID)
     * @see #installForInstall(APDUSession, AID, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters, ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID)
     */
    public APDUResponse installForInstall(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID packageAID,
        @LogFormat(prefix = "class_aid=", format = Form.HEX_2_DIGIT) AID AID)
    {
        return installForInstall( session, packageAID, AID, AID, (InstallParameters) null, ApplicationPrivilege.NO_PRIVILEGES );
    }


    /**
     * Perform <code>INSTALL [for install]</code> command of each card content
     * seperately.
     * 
     * @param packageAID
     *            AID of load file
     * @param AID
     *            AID of application class
     * @param instanceAID
     *            AID of application instance
     * @return response
     * @see #installForInstall(APDUSession, AID, AID)
     * @see #installForInstall(APDUSession, AID, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters, ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID)
     */
    public APDUResponse installForInstall(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID packageAID,
        @LogFormat(prefix = "class_aid=", format = Form.HEX_2_DIGIT) AID AID, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID)
    {
        return installForInstall( session, packageAID, AID, instanceAID, (InstallParameters) null, ApplicationPrivilege.NO_PRIVILEGES );
    }


    /**
     * Perform <code>INSTALL [for install]</code> command of each card content
     * seperately.
     * 
     * @param packageAID
     *            AID of load file
     * @param AID
     *            AID of application class
     * @param instanceAID
     *            AID of application instance
     * @param installParameters
     *            optional install parameters
     * @return response
     * @see #installForInstall(APDUSession, AID, AID)
     * @see #installForInstall(APDUSession, AID, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters, ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID)
     */
    public APDUResponse installForInstall(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID packageAID,
        @LogFormat(prefix = "class_aid=", format = Form.HEX_2_DIGIT) AID AID, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters installParameters)
    {
        return installForInstall( session, packageAID, AID, instanceAID, installParameters, ApplicationPrivilege.NO_PRIVILEGES );
    }


    /**
     * Perform <code>INSTALL [for install]</code> command of each card content
     * seperately.
     * 
     * @param packageAID
     *            AID of load file
     * @param AID
     *            AID of application class
     * @param instanceAID
     *            AID of application instance
     * @param applicationPrivileges
     *            {@link ApplicationPrivilege} for creation of an application
     * @return response
     * @see #installForInstall(APDUSession, AID, AID)
     * @see #installForInstall(APDUSession, AID, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters, ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID)
     */
    public APDUResponse installForInstall(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID packageAID,
        @LogFormat(prefix = "class_aid=", format = Form.HEX_2_DIGIT) AID AID, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        return installForInstall( session, packageAID, AID, instanceAID, null, applicationPrivileges );
    }


    /**
     * Perform <code>INSTALL [for install]</code> command of each card content
     * seperately.
     * 
     * @param packageAID
     *            AID of load file
     * @param AID
     *            AID of application class
     * @param instanceAID
     *            AID of application instance
     * @param installParameters
     *            optional install parameters
     * @param applicationPrivileges
     *            {@link ApplicationPrivilege} for creation of an application
     * @return response
     * @see #installForInstall(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters, ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID)
     */
    public APDUResponse installForInstall(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID packageAID,
        @LogFormat(prefix = "class_aid=", format = Form.HEX_2_DIGIT) AID AID, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        InstallParameters installParameters, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        return installForInstall( session, packageAID, AID, instanceAID, installParameters, null, applicationPrivileges );
    }


    /**
     * Perform <code>INSTALL [for install]</code> command of each card content
     * seperately.
     * 
     * @param packageAID
     *            AID of load file
     * @param AID
     *            AID of application class
     * @param instanceAID
     *            AID of application instance
     * @param installParameters
     *            optional install parameters
     * @param tokenGenerator
     *            token generator to be used for sensitive operation like calculation of load token
     * @param applicationPrivileges
     *            {@link ApplicationPrivilege} for creation of an application
     * @return response
     * @see #installForInstall(APDUSession, AID, AID)
     * @see #installForInstall(APDUSession, AID, AID, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters, ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      ApplicationPrivilege...)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID,
     *      InstallParameters)
     * @see #installForInstallSelectable(APDUSession, AID, AID, AID)
     */
    public APDUResponse installForInstall(APDUSession session, @LogFormat(prefix = "package_aid=", format = Form.HEX_2_DIGIT) AID packageAID,
        @LogFormat(prefix = "class_aid=", format = Form.HEX_2_DIGIT) AID AID, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        InstallParameters installParameters, TokenGenerator tokenGenerator, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        // assemble 04 token from: packageAID|AID|instanceAID|privileges|installTLV...
        byte[] packageAIDTLV = TLV.lvEncode( packageAID );
        byte[] AIDTLV = TLV.lvEncode( AID );
        byte[] instanceAIDTLV = TLV.lvEncode( instanceAID );
        byte[] privilegesTLV = TLV.lvEncode( ApplicationPrivilege.encode( applicationPrivileges ) );
        // Null install parameters become the roles INSTALL and MAKE_SELECTABLE.
        byte[] installTLV = TLV.lvEncode( (installParameters == null) ? new InstallParameters( InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE ) : installParameters );

        // The fields are laid out as package, class, instance, privileges, then install
        // parameters. i tracks the end.
        byte[] combinedData = Arrays.copyOf( packageAIDTLV, packageAIDTLV.length + AIDTLV.length + instanceAIDTLV.length + privilegesTLV.length + installTLV.length );
        int i = packageAIDTLV.length;
        System.arraycopy( AIDTLV, 0, combinedData, i, AIDTLV.length );
        i += AIDTLV.length;
        System.arraycopy( instanceAIDTLV, 0, combinedData, i, instanceAIDTLV.length );
        i += instanceAIDTLV.length;
        System.arraycopy( privilegesTLV, 0, combinedData, i, privilegesTLV.length );
        i += privilegesTLV.length;
        System.arraycopy( installTLV, 0, combinedData, i, installTLV.length );
        i += installTLV.length;

        // The token covers the five fields. Its type 0x04 matches the P1 sent below.
        byte[] token = tokenGenerator == null ? null : tokenGenerator.generateToken( 0x04, 0, combinedData );
        byte[] lvEncodedToken = lvEncodeWith80Exception( token );
        byte[] data = Arrays.copyOf( combinedData, combinedData.length + lvEncodedToken.length );
        // The token field is appended at the end of the data.
        System.arraycopy( lvEncodedToken, 0, data, i, lvEncodedToken.length );

        // transmit
        return installChained( session, 0x04, 0x00, data, 256 );
    }


    /**
     * Perform <code>INSTALL [for make selectable]</code> command.
     * 
     * @param applicationAID
     *            AID of application to be made selectable
     * @return response
     * @see #installForMakeSelectable(APDUSession, AID, ApplicationPrivilege...)
     * @see #installForMakeSelectable(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForMakeSelectable(APDUSession, AID, InstallParameters)
     */
    public APDUResponse installForMakeSelectable(APDUSession session, @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID applicationAID)
    {
        return installForMakeSelectable( session, applicationAID, (InstallParameters) null, ApplicationPrivilege.NO_PRIVILEGES );
    }


    /**
     * Perform <code>INSTALL [for make selectable]</code> command and set new
     * install parameters.
     * 
     * @param applicationAID
     *            AID of application to be made selectable
     * @param installParameters
     *            install parameter to set
     * @return response
     * @see #installForMakeSelectable(APDUSession, AID)
     * @see #installForMakeSelectable(APDUSession, AID, ApplicationPrivilege...)
     * @see #installForMakeSelectable(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForMakeSelectable(APDUSession session, @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID applicationAID,
        InstallParameters installParameters)
    {
        return installForMakeSelectable( session, applicationAID, installParameters, ApplicationPrivilege.NO_PRIVILEGES );
    }


    /**
     * Perform <code>INSTALL [for make selectable]</code> command and set new
     * application privileges.
     * 
     * @param applicationAID
     *            AID of application to be made selectable
     * @param applicationPrivileges
     *            new application privileges to set
     * @return response
     * @see #installForMakeSelectable(APDUSession, AID)
     * @see #installForMakeSelectable(APDUSession, AID, InstallParameters)
     * @see #installForMakeSelectable(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     */
    public APDUResponse installForMakeSelectable(APDUSession session, @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID applicationAID,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        return installForMakeSelectable( session, applicationAID, null, applicationPrivileges );
    }


    /**
     * Perform <code>INSTALL [for make selectable]</code> command and set new
     * application privileges.
     * 
     * @param applicationAID
     *            AID of application to be made selectable
     * @param installParameters
     *            new installation parameters to set
     * @param applicationPrivileges
     *            new application privileges to set
     * @return response
     * @see #installForMakeSelectable(APDUSession, AID)
     * @see #installForMakeSelectable(APDUSession, AID, ApplicationPrivilege...)
     * @see #installForMakeSelectable(APDUSession, AID, InstallParameters)
     */
    public APDUResponse installForMakeSelectable(APDUSession session, @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID applicationAID,
        InstallParameters installParameters, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        return installForMakeSelectable( session, applicationAID, installParameters, null, applicationPrivileges );
    }


    /**
     * Perform <code>INSTALL [for make selectable]</code> command and set new
     * application privileges.
     * 
     * @param applicationAID
     *            AID of application to be made selectable
     * @param installParameters
     *            new installation parameters to set
     * @param tokenGenerator
     *            token generator to be used for sensitive operation like calculation of load token
     * @param applicationPrivileges
     *            new application privileges to set
     * @return response
     * @see #installForMakeSelectable(APDUSession, AID)
     * @see #installForMakeSelectable(APDUSession, AID, ApplicationPrivilege...)
     * @see #installForMakeSelectable(APDUSession, AID, InstallParameters,
     *      ApplicationPrivilege...)
     * @see #installForMakeSelectable(APDUSession, AID, InstallParameters)
     */
    public APDUResponse installForMakeSelectable(APDUSession session, @LogFormat(prefix = "application_aid=", format = Form.HEX_2_DIGIT) AID applicationAID,
        InstallParameters installParameters, TokenGenerator tokenGenerator, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... applicationPrivileges)
    {
        // assemble 08 token from: 00|00|AID|privileges|installParameters...
        byte[] AIDTLV = TLV.lvEncode( applicationAID );
        byte[] privilegesTLV = TLV.lvEncode( ApplicationPrivilege.encode( applicationPrivileges ) );
        // Null install parameters become the MAKE_SELECTABLE role.
        byte[] installTLV = TLV.lvEncode( (installParameters == null) ? new InstallParameters( InstallRole.MAKE_SELECTABLE ) : installParameters );

        // A new array is all zeros, so the first two bytes stay 00 and the AID field starts at
        // offset 2.
        byte[] combinedData = new byte[ (2 + AIDTLV.length + privilegesTLV.length + installTLV.length) ];
        int i = 2;
        System.arraycopy( AIDTLV, 0, combinedData, i, AIDTLV.length );
        i += AIDTLV.length;
        System.arraycopy( privilegesTLV, 0, combinedData, i, privilegesTLV.length );
        i += privilegesTLV.length;
        System.arraycopy( installTLV, 0, combinedData, i, installTLV.length );
        i += installTLV.length;

        // The token covers the two leading 00 bytes and all fields. Its type 0x08 matches the P1
        // sent below.
        byte[] token = tokenGenerator == null ? null : tokenGenerator.generateToken( 0x08, 0, combinedData );
        byte[] lvEncodedToken = lvEncodeWith80Exception( token );
        byte[] data = Arrays.copyOf( combinedData, combinedData.length + lvEncodedToken.length );
        // The token field is appended after the install parameters.
        System.arraycopy( lvEncodedToken, 0, data, i, lvEncodedToken.length );

        // transmit
        return installChained( session, 0x08, 0x00, data, 256 );
    }


    /**
     * Perform <code>LOAD</code> command with <code>loadFileData</code> as load
     * file data, without cipher and DAP.
     * 
     * @param loadFileData
     *            data of a complete load file
     * @return response
     */
    public APDUResponse load(APDUSession session, byte[] loadFileData)
    {
        return load( session, loadFileData, (LoadFileCipher) null );
    }


    /**
     * Perform <code>LOAD</code> command with <code>loadFileData</code> as load
     * file data, without DAP.
     * 
     * @param loadFileData
     *            data of a complete load file
     * @param loadFileCipher
     *            ciphering to be used
     * @return response
     */
    public APDUResponse load(APDUSession session, byte[] loadFileData, LoadFileCipher loadFileCipher)
    {
        return load( session, loadFileData, loadFileCipher, (byte[]) null );
    }


    /**
     * Perform <code>LOAD</code> command with <code>loadFileData</code> as load
     * file data. The content blocks will be splitted automatically to the size
     * of the maximum data length transmission to the smart card.
     * <p>
     * In case of preceding DAP authentication the {@link DAPGenerator}s must be
     * provided.
     * </p>
     * 
     * @param loadFileData
     *            data of a complete load file
     * @param dpa12
     *            load file data block hash
     * @param DAPGenerators
     *            optional DAP generators
     * @return response
     * @see #load(APDUSession, int, int, byte[], int)
     * @see #loadChained(APDUSession, int, byte[], int)
     * @see #installForLoad(APDUSession, AID)
     * @see #installForLoad(APDUSession, AID, AID, InstallParameters, byte[])
     * @see #installForLoad(APDUSession, AID, InstallParameters)
     * @see #installForInstall(APDUSession, AID, AID)
     * @see #installForInstallSelectable(APDUSession, AID, AID)
     */
    public APDUResponse load(APDUSession session, byte[] loadFileData, byte[] dpa12, DAPGenerator... DAPGenerators)
    {
        return load( session, loadFileData, (LoadFileCipher) null, dpa12, DAPGenerators );
    }


    /**
     * Perform <code>LOAD</code> command with <code>loadFileData</code> as load
     * file data. The content blocks will be splitted automatically to the size
     * of the maximum data length transmission to the smart card. In case of
     * preceding DAP authentication the {@link DAPGenerator}s must be provided.
     * 
     * @param loadFileData
     *            data of a complete load file
     * @param loadFileCipher
     *            ciphering to be used
     * @param loadFileHash
     *            load file data block hash, required if DAP generators are given
     * @param DAPGenerators
     *            optional DAP generators
     * @return response
     */
    public APDUResponse load(APDUSession session, byte[] loadFileData, LoadFileCipher loadFileCipher, byte[] loadFileHash, DAPGenerator... DAPGenerators)
    {
        // A null array, or a null first entry as left by passing a single null DAPGenerator, means
        // no DAP entries. Only the first element is checked.
        if (DAPGenerators == null || DAPGenerators.length > 0 && DAPGenerators[ 0 ] == null) {
            DAPGenerators = new DAPGenerator[ // there is one entry with null originating in the expanded null
                0 ];                                   // it is more defensive to skip performing any DAP here
        }
        // The assertion runs only with assertions enabled. Otherwise a null loadFileHash is handed
        // to each generateDAP call.
        assert DAPGenerators.length == 0 || loadFileHash != null : "DAP Generators require the loadFileHash to be non-null";

        Bytes allEntries = new Bytes();

        // DAP entry
        for (DAPGenerator dapGenerator : DAPGenerators) {
            // DAP entries go first, in the order of the generators, then the optional ICV, then
            // the load file data.
            allEntries.append( dapGenerator.generateDAP( loadFileHash ) );
        }

        // obtain load file but cipher it if required

        byte[] firstLoadFileDataEntry;
        if (loadFileCipher != null) {
            // cipher is used, so send the encrypted load file (tag D4)

            byte[] cipheredLoadFileData = loadFileCipher.cipherLoadFile( loadFileData );
            // The whole load file is ciphered in one call, and tag D4 takes the place of the plain
            // C4 entry.
            TLV loadFileTLV = new TLV( 0xD4, cipheredLoadFileData, TLV.Type.BER_TLV );
            firstLoadFileDataEntry = loadFileTLV.toByteArray();

            // if the LFC offers an ICV we send this, too

            if (loadFileCipher instanceof LoadFileCipherWithICV) {
                byte[] ICVBytes = ((LoadFileCipherWithICV) loadFileCipher).getICV();
                // An ICV is appended only when the cipher returns one. It is added before the D4
                // entry, so it precedes it in the data.
                if (ICVBytes != null) {
                    allEntries.append( new TLV( 0xD3, ICVBytes, TLV.Type.BER_TLV ) );
                }
            }
        } else {
            firstLoadFileDataEntry = new TLV( 0xC4, loadFileData, TLV.Type.BER_TLV ).toByteArray();
        }
        allEntries.append( firstLoadFileDataEntry );

        // P1 starts at 0x00. loadChained sets the last-block bit and numbers the blocks from 0.
        return loadChained( session, 0x00, allEntries.toByteArray(), 256 );
    }


    /**
     * Sets specified keys according to the Global Platform syntax.
     * 
     * @param oldKeyVersion
     *            0x00 for creation of a new key or a valid key version
     * @param newKeyVersion
     *            new GP key version number (0x01..0x7F)
     * @param keyID
     *            key identifier (keyID)
     * @param keyDataFields
     *            key data field
     * @return response
     * @see KeyDataField
     * @see #putKeyChained(APDUSession, int, int, byte[], int)
     * @see #putKey(APDUSession, int, int, byte[], int)
     */
    public APDUResponse putKey(APDUSession session, @LogFormat(prefix = "old_key_version=", format = Form.HEX_2_DIGIT) int oldKeyVersion,
        @LogFormat(prefix = "new_key_version=", format = Form.HEX_2_DIGIT) int newKeyVersion, @LogFormat(prefix = "key_id=", format = Form.HEX_2_DIGIT) int keyID, KeyDataField... keyDataFields)
    {
        // check inputs
        if ((keyID < 0) || (keyID > 0x7F)) {
            throw new IllegalArgumentException( "value " + keyID + "/0x" + Integer.toHexString( keyID ).toUpperCase()
                    + " is not a valid key id [0x00..0x7f]" );
        }
        if ((oldKeyVersion < 0) || (oldKeyVersion > 0x7F)) {
            throw new IllegalArgumentException( "value " + oldKeyVersion + "/0x" + Integer.toHexString( oldKeyVersion ).toUpperCase()
                    + " is not a valid (old) key version number [0x00..0x7f]" );
        }
        // 0 is refused as the new version, while 0 as the old version means a key is added.
        if ((newKeyVersion < 0x01) || (newKeyVersion > 0x7F)) {
            throw new IllegalArgumentException( "value " + newKeyVersion + "/0x" + Integer.toHexString( newKeyVersion ).toUpperCase()
                    + " is not a valid (new) key version number [0x01..0x7f]" );
        }
        // At least one key data field is required. An empty call throws before anything is sent.
        if ((keyDataFields == null) || (keyDataFields.length == 0)) {
            throw new IllegalArgumentException( "missing required key data" );
        }

        // prepare bytes for command transmission
        int P1 = oldKeyVersion;
        // P1 is the old key version, and P2 gets 0x80 when more than one key data field is sent.
        int P2 = keyID | ((keyDataFields.length > 1) ? 0x80 : 0x00);
        // The data starts with the new key version byte, followed by each key data field in the
        // order given.
        Bytes bytes = new Bytes( new byte[]{ (byte) newKeyVersion } );
        for (KeyDataField keyDataField : keyDataFields) {
            // Key data fields receive the session as a SecureChannelAPDUSession, or null when the
            // session is plain.
            SecureChannelAPDUSession scSession = (session instanceof SecureChannelAPDUSession) ? (SecureChannelAPDUSession) session : null;
            bytes.append( keyDataField.toByteArray( scSession ) );
        }
        return putKeyChained( session, P1, P2, bytes.toByteArray(), 256 );
    }


    /**
     * Select the first or only Global Platform content entry related to the
     * given AID. {@link GlobalPlatformCommandSet#selectNext(APDUSession, AID)} can be used
     * to select other occurrences.
     * 
     * @param session
     *            session with card
     * @param AID
     *            application - AID
     * @return response
     * @see #selectNext(APDUSession, AID)
     * @see #selectFirstOrOnlyOnLogicalChannel(APDUSession, AID, int)
     */
    public APDUResponse selectFirstOrOnly(APDUSession session, @LogFormat(prefix = "aid=", format = Form.HEX_2_DIGIT) AID AID)
    {
        // P1 0x04 selects by AID and P2 0x00 asks for the first or only occurrence. Le is 0 on
        // sessions with negative tempEnforceLeByte, else 256.
        return select( session, 0x04,
            0x00, AID.toByteArray(), session.tempEnforceLeByte < 0 ? 0 : 256 );
    }


    /**
     * Select the first or only Global Platform content entry related to the
     * given AID on a new session for the logical channel given by <code>logicalChannelNumber</code>.
     * This method is a convenience method for {@link #selectFirstOrOnly(APDUSession, AID)} that
     * also checks for success.
     * 
     * @param session
     *            initial session
     * @param loadFileAID
     *            AID to select
     * @param logicalChannelNumber
     *            logical channel to use
     * @return
     *          The new APDU Session.
     * @see #selectFirstOrOnly(APDUSession, AID)
     */
    public APDUSession selectFirstOrOnlyOnLogicalChannel(APDUSession session, @LogFormat(prefix = "aid=", format = Form.HEX_2_DIGIT) AID loadFileAID, int logicalChannelNumber)
    {
        APDUSession additionalAPDUSession = newLogicalChannelSession( session, logicalChannelNumber );
        // The select response goes through checkOK and is then discarded. Only the new channel
        // session is returned.
        selectFirstOrOnly( additionalAPDUSession, loadFileAID ).checkOK();
        return additionalAPDUSession;
    }


    /**
     * Select the next Global Platform content entry related to the given AID.
     * 
     * @param session
     *            session with card
     * @param AID
     *            application - AID
     * @return response
     * @see #selectFirstOrOnly(APDUSession, AID)
     */
    public APDUResponse selectNext(APDUSession session, @LogFormat(prefix = "aid=", format = Form.HEX_2_DIGIT) AID AID)
    {
        // P2 0x02 asks for the next occurrence of the same AID.
        return select( session, 0x04,
            0x02, AID.toByteArray(), session.tempEnforceLeByte < 0 ? 0 : 256 );
    }


    /**
     * Select the ISD (using
     * {@link #selectFirstOrOnly(APDUSession, AID)} internally).
     * 
     * @param session
     *            session with card
     * @return response
     */
    public APDUResponse selectIssuerSecurityDomain(APDUSession session)
    {
        // Uses the ISD AID from configure or the setters, which is null before either has run.
        return selectFirstOrOnly( session, issuerSecurityDomainAID );
    }


    /**
     * Perform <code>SET STATUS</code> command.
     * 
     * @param AID
     *            corresponding application AID
     * @param lifeCycleState
     * @return response
     * @see #setStatus(APDUSession, CardLifeCycleState)
     */
    public APDUResponse setStatus(APDUSession session, @LogFormat(prefix = "aid=", format = Form.HEX_2_DIGIT) AID AID, @LogFormat(prefix = "newState=") ApplicationLifeCycleState lifeCycleState)
    {
        // P1 0x40 targets an application identified by the AID in the data, with Le 0.
        return setStatus( session, 0x40, lifeCycleState.getBits(), AID.toByteArray(), 0 );
    }


    /**
     * Perform <code>SET STATUS</code> command on ISD (ISD*).
     * 
     * @param lifeCycleStatusISD
     *            life cycle state
     * @return response
     */
    public APDUResponse setStatus(APDUSession session, @LogFormat(prefix = "newState=") CardLifeCycleState lifeCycleStatusISD)
    {
        // P1 0x80 targets the issuer security domain and sends no data.
        return setStatus( session, 0x80, lifeCycleStatusISD.getBits(), null, 0 );
    }


    /**
     * Performs a <code>STORE DATA</code> command, using DGI <code>9F70</code>.
     * <p>
     * See also Global Platform specification and {@link CardLifeCycleState}.
     * </p>
     * 
     * @param newState
     *            life cycle state with DGI <code>9F70</code>
     * @return response
     * @see #storeData(APDUSession, TLV...)
     */
    public APDUResponse storeData(APDUSession session, @LogFormat(prefix = "newState=") CardLifeCycleState newState)
    {
        // The new state is sent as DGI 9F70 through storeData(TLV...), so P1 gets the DGI format
        // bits 0x08.
        return storeData( session, new TLV( 0x9F70, newState.toByteArray(), TLV.Type.DGI ) );
    }


    /**
     * Perform <code>STORE DATA</code> commands, using DGIs <code>8F01</code> (key values)
     * and <code>7F01</code> (key version, key index and check values). On a secure channel
     * session the key values are encrypted with
     * {@link SecureChannelAPDUSession#encryptSensitiveData(byte[])}, otherwise they are
     * sent in plain.
     * 
     * @param keyVersionNumber
     * @param keyIndex
     * @param ENC
     * @param MAC
     * @param DEK
     * @return response
     * @see #storeData(APDUSession, TLV...)
     */
    public APDUResponse storeData(APDUSession session, int keyVersionNumber, int keyIndex, GPDESKey ENC, GPDESKey MAC, GPDESKey DEK)
    {
        Bytes keyValueBytes = new Bytes();
        GPKey[] keys = new GPKey[]{ ENC, MAC, DEK };
        for (GPKey theKey : keys) {
            // Only the first component of each key is used, in ENC, MAC, DEK order. A null key
            // throws NullPointerException here.
            byte[] plainConponentData = theKey.getGPComponents()[ 0 ].getPlainComponentData();
            // On a secure channel, each key value is encrypted separately with
            // encryptSensitiveData. Otherwise the plain values go into DGI 8F01.
            if (session instanceof SecureChannelAPDUSession) {
                keyValueBytes.append( ((SecureChannelAPDUSession) session).encryptSensitiveData( plainConponentData ) );
            } else {
                keyValueBytes.append( plainConponentData );
            }
        }
        // The check value block is key version, key index, a fixed 0x80 byte, then the check
        // values of ENC, MAC and DEK, in the same order as the key values.
        Bytes checkValueBytes = new Bytes( new byte[]{ (byte) keyVersionNumber, (byte) keyIndex, (byte) 0x80 } );
        for (GPKey theKey : keys) {
            try {
                checkValueBytes.append( theKey.getKeyCheckValue() );
            } catch (Exception e) {
                // Any failure computing a check value is rethrown unchecked before any STORE DATA
                // is sent.
                throw new IllegalStateException( e );
            }
        }
        return storeData( session, new TLV( 0x8F01, keyValueBytes.toByteArray(), TLV.Type.DGI ),
            new TLV( 0x7F01, checkValueBytes.toByteArray(), TLV.Type.DGI ) );
    }


    /**
     * Performs a <code>STORE DATA</code> command storing an RSA public key, using
     * DGIs <code>9102</code> (modulus and exponent) and <code>0102</code>
     * (component identifiers and lengths).
     * 
     * @param publicKey
     *            RSA public key to store
     * @return response
     */
    public APDUResponse storeData(APDUSession session, GPRSAPublicKey publicKey)
    {
        GPKeyComponent[] components = publicKey.getGPComponents();
        Bytes mod_exp = new Bytes();
        // Component 0 is written first and component 1 second in both DGIs. The identifier and
        // length pairs in 0102 therefore follow the order of the data in 9102.
        mod_exp.append( components[ 0 ].getPlainComponentData() );
        mod_exp.append( components[ 1 ].getPlainComponentData() );

        // The 0102 data is 00 73, then an identifier and a single length byte for each component.
        Bytes componentInfo = new Bytes( new byte[]{ 0x00, 0x73 } );
        componentInfo.append( components[ 0 ].getComponentIdentifier(), (byte) components[ 0 ].getPlainComponentData().length );
        componentInfo.append( components[ 1 ].getComponentIdentifier(), (byte) components[ 1 ].getPlainComponentData().length );

        return storeData( session, new TLV( 0x9102, mod_exp.toByteArray(), TLV.Type.DGI ),
            new TLV( 0x0102, componentInfo.toByteArray(), TLV.Type.DGI ) );
    }


    /**
     * Perform a STORE DATA command with one or more provided entries of type
     * {@link TLV}.
     * 
     * @param entries
     *            {@link TLV}s, DGI-data or BER-TLVs
     * @return response
     * @see #storeData(APDUSession, CardLifeCycleState)
     * @see #storeData(APDUSession, int, int, GPDESKey, GPDESKey, GPDESKey)
     * @see #storeData(APDUSession, GPRSAPublicKey)
     */
    public APDUResponse storeData(APDUSession session, TLV... entries)
    {
        if (entries == null || entries.length < 1) {
            // No entries still sends STORE DATA through the chained path, with empty data, P1 0x00
            // and Le 0.
            return storeDataChained( session, 0x00, new byte[ 0 ], 0 );
        }
        // The format starts as that of the first entry, and any entry of another type turns it
        // into ANY_VALID. Example: a DGI entry followed by a BER-TLV entry gives P1 0x00, while
        // two DGI entries give 0x08.
        TLV.Type encoding = entries[ 0 ].is( TLV.Type.DGI ) ? TLV.Type.DGI : TLV.Type.BER_TLV;

        Bytes bytes = new Bytes();
        for (TLV entrie : entries) {
            bytes.append( entrie.toByteArray() );
            if (!entrie.is( encoding )) {
                encoding = TLV.Type.ANY_VALID;
            }
        }

        // P1 format bits: 0x08 DGI, 0x10 BER-TLV, 0x00 any
        int p1;
        switch (encoding) {
            case DGI:
                p1 = 0x08;
                break;
            case BER_TLV:
                p1 = 0x10;
                break;
            default:
                p1 = 0x00;
                break;
        }
        // storeDataChained adds the last-block bit and the block numbers.
        return storeDataChained( session, p1, bytes.toByteArray(), 0 );
    }


    /**
     * Open secure channel using default security level.
     * 
     * @param session
     *            APDU session, usually logical channel session or GlobalPlatform card content session returned by {@link #selectFirstOrOnly(APDUSession, AID)}
     * @return
     *             new secure channel APDU session
     * @throws IOException
     * @see #openSecureChannel(APDUSession, int, int, SecurityLevel)
     */
    public SecureChannelAPDUSession openSecureChannel(APDUSession session) throws IOException
    {
        // Key version 0 and key ID 0, at the configured default security level.
        return openSecureChannel( session, 0x00, 0x00, defaultSecurityLevel );
    }


    /**
     * Open secure channel using specific security level.
     *
     * @param session
     *            APDU session, usually logical channel session or GlobalPlatform card content session returned by {@link #selectFirstOrOnly(APDUSession, AID)}
     * @param level
     *            security level
     * @return new secure channel APDU session
     * @throws IOException
     * @see #openSecureChannel(APDUSession, int, int, SecurityLevel)
     */
    public SecureChannelAPDUSession openSecureChannel(APDUSession session, SecurityLevel level) throws IOException
    {
        return openSecureChannel( session, 0x00, 0x00, level );
    }


    /**
     * Establish secure channel and get back a specific ready-to-use
     * {@link SecureChannelAPDUSession}.
     * 
     * @param session
     * @param keyVersion
     * @param keyID
     * @param securityLevel
     * @return new secure channel APDU session
     * @throws IOException
     * @see SecureChannelAPDUSession
     * @see #initializeUpdate(APDUSession, int, int, byte[], int)
     * @see #externalAuthenticate(APDUSession, int, int, byte[], int)
     * @see #selectFirstOrOnly(APDUSession, AID)
     */
    public SecureChannelAPDUSession openSecureChannel(APDUSession session, @LogFormat(prefix = "key_version=", format = Form.HEX_2_DIGIT) int keyVersion,
        @LogFormat(prefix = "key_id=", format = Form.HEX_2_DIGIT) int keyID, SecurityLevel securityLevel) throws IOException
    {

        // establish secure channel session
        byte[] hostChallenge = new byte[ 8 ];
        try {
            APDUResponse initUpdRESP = null;
            SecureChannelProtocol scApdusSession;
            // NO_SECURITY sends no command at all. The challenge stays eight zero bytes, and the
            // protocol with ID 00 receives a null INITIALIZE UPDATE response.
            if (securityLevel == SecurityLevel.NO_SECURITY) {
                // no security: use the "no secure channel" protocol
                scApdusSession = getSecureChannelProtocol( (byte) 0x00 );
            } else {
                // The challenge type only matters when a real channel is opened. A null
                // hostChallengeType throws NullPointerException at this switch, which the catch
                // below turns into IllegalStateException. RANDOM fills the eight-byte array. FIXED
                // and INCREMENTAL replace it with a copy as long as hostChallengeValue, whatever
                // that length is.
                switch (hostChallengeType) {
                    case RANDOM: {
                        ATS.randomSeeded.nextBytes( hostChallenge );
                        break;
                    }
                    case FIXED:
                        hostChallenge = Arrays.copyOf( hostChallengeValue, hostChallengeValue.length );
                        break;
                    case INCREMENTAL: {
                        int i = hostChallengeValue.length;
                        hostChallenge = Arrays.copyOf( hostChallengeValue, hostChallengeValue.length );
                        // INCREMENTAL sends the value as it stands now and then adds one to the
                        // stored value, so each channel opened gets a new challenge without the
                        // caller setting it. The copy taken above is what goes to the card; the
                        // increment below changes only hostChallengeValue.
                        boolean carry = true;
                        // This is a big-endian add with carry. The last byte is incremented, and
                        // the carry moves one byte left only while a byte wraps to 00. Example: 00
                        // 00 00 00 00 00 00 FF becomes 00 00 00 00 00 00 01 00. All FF bytes wrap
                        // to all 00, because the carry leaves the loop once i drops below 0. An
                        // empty value leaves the loop at once and sends an empty challenge.
                        while (carry && --i >= 0) {
                            // The increment writes into the hostChallengeValue array itself, not a
                            // copy. Anything else holding that same array sees the new value.
                            carry = (++hostChallengeValue[ i ]) == 0;
                        }
                        break;
                    }
                    default:
                        // Reached only for a HostChallengeType constant that has no case here.
                        throw new IllegalStateException( "unknown host challenge type: " + hostChallengeType );
                }

                // before sending INITIALIZE UPDATE ensure it will be clear
                // text command
                // this is necessary because otherwise it would be handled by
                // already active secure channel session in case updating or
                // replacing keys
                if (session instanceof SecureChannelAPDUSession) {
                    // The clone is downgraded, not the caller's session, so the caller's session
                    // keeps its level. A secure channel session that is already plain is used as
                    // is.
                    if (((SecureChannelAPDUSession) session).getSecurityLevel() != SecurityLevel.NO_SECURITY) {
                        try {
                            session = session.clone();
                            ((SecureChannelAPDUSession) session).setSecurityLevel( SecurityLevel.NO_SECURITY );
                        } catch (CloneNotSupportedException ex) {
                            throw new IllegalStateException( ex );
                        }
                    }
                }

                // get card challenge as response on host challenge
                initUpdRESP = initializeUpdate( session, keyVersion, keyID, hostChallenge, (session.tempEnforceLeByte < 0) ? 0 : 256 );
                // Intercept a chained result
                if (initUpdRESP.getSW1() == 0x61) {
                    // SW1 61 means response bytes are waiting. GET RESPONSE fetches them with an
                    // Le taken from SW2, and its response replaces the first one.
                    initUpdRESP = getResponse( session, 0x00, 0x00, initUpdRESP.getSW2() & 0xFF );
                }

                // get secure channel protocol ID from response and let it setup
                // the context accordingly.
                scApdusSession = getSecureChannelProtocol( initUpdRESP.checkOK().checkDataFieldMinLength( 12 ).getDataByte( 11 ) );
            }
            // The protocol is chosen from byte 11 of the INITIALIZE UPDATE response data.
            // checkDataFieldMinLength(12) makes sure that byte exists. The challenge handed over
            // is the one actually sent, not the already incremented stored value.
            return scApdusSession.establishSecureChannel( session, hostChallenge, initUpdRESP, securityLevel );

        } catch (RuntimeException e) {
            // Runtime failures are rethrown as IllegalStateException. This includes an unknown
            // protocol ID from getSecureChannelProtocol and a failed clone. IOException passes
            // through unwrapped.
            throw new IllegalStateException( e );
        }
    }


    /**
     * Encode data in a byte array like {@link TLV#lvEncode(byte[])}. Data having a length of 0x80 bytes is encoded
     * with the single length byte 0x80 followed by the data.
     * @param data  input data; may be null
     * @return lv encoded data
     */
    static byte[] lvEncodeWith80Exception(byte[] data)
    {
        byte[] installTLV;
        // A value of exactly 128 bytes gets the single length byte 0x80 and then the data, 129
        // bytes in all. Every other length, and null, is handed to TLV.lvEncode.
        if (data != null && data.length == 128) {  // special case
            installTLV = new byte[data.length + 1];
            installTLV[0] = (byte) 0x80;
            System.arraycopy(data, 0, installTLV, 1, data.length);
        } else {
            installTLV = TLV.lvEncode(data);
        }
        return installTLV;
    }


    /**
     * Wrapper for secure channel protocols that are configured for the current secure channel protocols list. Ensures that
     * each time {@link #getSecureChannelProtocol(byte)} creates a new {@link SecureChannelProtocol} a call to
     * {@link SecureChannelProtocol#init(GlobalPlatformCommandSet, byte, byte[], byte[], byte[])} occurs.
     *
     */
    class SecureChannelProtocolWrapper implements SecureChannelProtocol
    {

        /**
         * The wrapped protocol. Its init has already run by the time the constructor returns.
         */
        SecureChannelProtocol scp;


        SecureChannelProtocolWrapper(SecureChannelProtocol scp, byte id)
        {
            this.scp = scp;
            try {
                // A configuration failure is only logged, so init below still runs with the keys.
                // The section name is "GlobalPlatform/" plus the protocol's simple class name.
                if (this.scp instanceof Configurable) {
                    Configuration cfg = getConfiguration();
                    ((Configurable) this.scp).configure( cfg.getSection( "GlobalPlatform/" +
                                ClassUtil.getSimpleClassName( this.scp.getClass() ) ), cfg );
                }
            } catch (Exception e) {
                LogUtil.logError( "failed to configure secure channel protocol " + this.scp.getClass().getName(), e );
            }
            // Each protocol gets its own copies of the three static keys, so later changes to the
            // command set's fields don't reach it. This is why the key setters empty scpCache.
            this.scp.init(
                GlobalPlatformCommandSet.this,
                id,
                Arrays.copyOf( staticENCkey, staticENCkey.length ),
                Arrays.copyOf( staticMACkey, staticMACkey.length ),
                Arrays.copyOf( staticDEKKey, staticDEKKey.length ) );
        }


        @Override
        public void init(GlobalPlatformCommandSet commandSet, byte scpID, byte[] StaticENCkey,
            byte[] StaticMACkey, byte[] StaticDEKkey)
        {
            // init was already called with this command set's keys in the constructor, so a second
            // call is refused.
            throw new UnsupportedOperationException( "secure channel protocol already initialized" );
        }


        @Override
        public byte getID()
        {
            return scp.getID();
        }


        @Override
        public SecureChannelAPDUSession establishSecureChannel(APDUSession rawApduSession,
            byte[] hostChallenge, APDUResponse initUpdateRESP, SecurityLevel securityLevel)
            throws IOException
        {
            return scp.establishSecureChannel( rawApduSession, hostChallenge, initUpdateRESP,
                securityLevel );
        }


        @Override
        public String toString()
        {
            return scp.toString();
        }
    }


    /**
     * Enumeration of supported host challenge types.
     */
public static enum HostChallengeType
{
    /**
     * RANDOM draws a new challenge each time, FIXED sends hostChallengeValue unchanged, and
     * INCREMENTAL sends it and then adds one to the stored value.
     */
    RANDOM, FIXED, INCREMENTAL;
}
}

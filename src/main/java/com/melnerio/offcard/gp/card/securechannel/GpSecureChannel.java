/*
 * Wraps a terminal channel so that commands sent after GlobalPlatform mutual authentication are
 * protected at the negotiated security level. The static create method picks the protocol subclass
 * by reflection. initializeAuthentication then sets up session keys from a key set, and
 * externalAuthenticate sends EXTERNAL AUTHENTICATE under C-MAC before it raises the level. After
 * that, send and sendSimple pass each command either straight to the wrapped channel or to the
 * subclass hooks internalSend and internalChainingSend. Subclasses share _level, _sessionKeys,
 * _icv and _implementationOption, and change the level only through their setSecurityLevel.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.gp.card.apdu.GpApduBuilder;
import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.card.components.GpApplet;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptor;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.util.ChannelDecorator;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ResponseApdu;

import java.lang.reflect.InvocationTargetException;

public abstract class GpSecureChannel extends ChannelDecorator implements IGpDataEncryptor {
	/**
	 * Fixed set of security levels, each a display name plus an integer encoding whose bits the
	 * uses... methods test. Code throughout compares these instances by identity.
	 */
	public static class SecurityLevel {
        public static final SecurityLevel Authenticated    = new SecurityLevel("Authenticated"   ,0x00);
        public static final SecurityLevel CEncCMac         = new SecurityLevel("CEncCMac"        ,0x03);
        public static final SecurityLevel CEncMac          = new SecurityLevel("CEncMac"         ,0x13);
        public static final SecurityLevel EncMac           = new SecurityLevel("EncMac"          ,0x33);
        public static final SecurityLevel CMac             = new SecurityLevel("CMac"            ,0x01);
        public static final SecurityLevel Mac			  = new SecurityLevel("Mac",0x11);
        public static final SecurityLevel None             = new SecurityLevel("None"            ,-1);

        private String _name;
        private int    _encoding;

        /**
         * Maps an encoding back to its shared constant by testing each one in turn. For example
         * 0x13 yields CEncMac, and any value outside the seven throws IllegalArgumentException.
         */
        public static SecurityLevel from(int encoding) {
        	if (None.getEncoded() == encoding)
        		return None;
            if (Authenticated.getEncoded() == encoding)
            	return Authenticated;
            if (CMac.getEncoded() == encoding)
                return CMac;
            if (CEncCMac.getEncoded() == encoding)
                return CEncCMac;
            if (Mac.getEncoded() == encoding)
                return Mac;
            if (CEncMac.getEncoded() == encoding)
                return CEncMac;
            if (EncMac.getEncoded() == encoding)
                return EncMac;
            throw new IllegalArgumentException("illegal security level encoding");
        }

        /**
         * Matches the exact, case-sensitive name; a null or unknown name matches nothing and
         * throws IllegalArgumentException.
         */
        public static SecurityLevel from(String name) {
        	if (None.toString().equals(name))
        		return None;
            if (Authenticated.toString().equals(name))
            	return Authenticated;
            if (CMac.toString().equals(name))
                return CMac;
            if (CEncCMac.toString().equals(name))
                return CEncCMac;
            if (Mac.toString().equals(name))
                return Mac;
            if (CEncMac.toString().equals(name))
                return CEncMac;
            if (EncMac.toString().equals(name))
                return EncMac;
            throw new IllegalArgumentException("illegal security level name");
        }

        private SecurityLevel(String name, int encoding) {
            _name     = name;
            _encoding = encoding;
        }

        public int getEncoded() {
            return _encoding;
        }

        @Override
        public String toString() {
            return _name;
        }

        public boolean usesREnc() {
            return usesPattern(GP_SL_MASK_REnc);
        }

        public boolean usesCEnc() {
            return usesPattern(GP_SL_MASK_CEnc);
        }

        public boolean usesRMac() {
            return usesPattern(GP_SL_MASK_RMac);
        }

        public boolean usesCMac() {
            return usesPattern(GP_SL_MASK_CMac);
        }

        /**
         * True only if every bit of the mask is set. For example CEncCMac 0x03 passes the C-ENC
         * mask 0x02 and the C-MAC mask 0x01 but fails R-MAC 0x10, while EncMac 0x33 passes all
         * four.
         */
        private boolean usesPattern(int pattern) {
            return (_encoding & pattern) == pattern;
        }
    }

	public abstract static class Protocol
	{
		public static final int Scp01 = 0x01;
		public static final int Scp02 = 0x02;
		public static final int Scp03 = 0x03;
	}

    /**
     * Chooses the protocol subclass. With an APDU builder, an Scp.Protocol property is appended to
     * this class's name, so "02" gives GpSecureChannel02; failing that, an Lcs.Version below
     * 2010000 selects SCP01 directly. Otherwise the suffix is the text form of the byte at offset
     * 11 of the secure channel data.
     */
    public static GpSecureChannel create(IChannel channel, Bytes secureChannelData, IGpApduBuilder apduBuilder)
    {
        if (null != apduBuilder)
        {
        	IProperties properties       = apduBuilder.getGpVersion().getProperties();

            if(properties.containsKey("Scp.Protocol"))
            {
	            String      protocol         = properties.getStringProperty("Scp.Protocol", "02");

	            String className = GpSecureChannel.class.getName() + protocol;
	            return create(className, channel, secureChannelData, apduBuilder);
            }
            else if (properties.getIntProperty("Lcs.Version", 2010100) < 2010000)
            {
                return new GpSecureChannel01(channel, secureChannelData, apduBuilder);
            }
        }

        // The length is checked only on this fallback path; the property-driven branches accept
        // shorter data.
        if(secureChannelData.getLength() < 37)
        	throw new IllegalArgumentException("secure channel data incomplete");

        String protocol = secureChannelData.getMid(11, 1).toString();

        String className = GpSecureChannel.class.getName() + protocol;
        return create(className, channel, secureChannelData, apduBuilder);
    }

	private static final int               GP_SL_MASK_REnc             = 0x20;
	private static final int               GP_SL_MASK_CEnc             = 0x002;
    private static final int               GP_SL_MASK_RMac             = 0x10;
    private static final int               GP_SL_MASK_CMac             = 0x01;
	protected IGpApduBuilder      _apduBuilder;

	/**
	 * the value of the data security indicator which is initially empty
	 */
	protected Bytes               _icv;
	/**
	 * Default option, which each protocol subclass constructor replaces through
	 * assignImplementationOption.
	 */
	protected int                 _implementationOption		= 0x15;
	protected SecurityLevel       _level             		= SecurityLevel.None;

	protected Bytes 			   _secureChannelData;

	/** session keys used during the secure channel session */
	protected GpSecureChannelSessionKeys _sessionKeys;

	/**
	 * Needs a public constructor taking (IChannel, Bytes, IGpApduBuilder). A runtime exception
	 * thrown by that constructor passes through unchanged, and a checked one becomes an
	 * IllegalArgumentException carrying its message. Any other failure, such as an unknown class
	 * name, becomes IllegalArgumentException "unsupported secure channel protocol data".
	 */
	private static GpSecureChannel create(String className, IChannel channel, Bytes secureChannelData, IGpApduBuilder apduBuilder )
    {
        try
		{
			return (GpSecureChannel)Class.forName(className).getConstructor(new Class[] {IChannel.class, Bytes.class, IGpApduBuilder.class}).newInstance(channel, secureChannelData, apduBuilder);
        }
        catch (InvocationTargetException e)
        {
        	Throwable t = e.getTargetException();
        	if(t instanceof RuntimeException)
        		throw(RuntimeException)t;
        	else
        		throw new IllegalArgumentException("invocation exception: " + t.getMessage());
        }
        catch (Exception e)
        {
        	throw new IllegalArgumentException("unsupported secure channel protocol data", e);
        }
    }

	/**
	 * Null secure channel data is rejected, and a null builder is replaced by a new GpApduBuilder,
	 * so _apduBuilder is never null after construction.
	 */
	protected GpSecureChannel(IChannel channel, Bytes secureChannelData, IGpApduBuilder apduBuilder)
    {
        super(channel);

        if (null == secureChannelData)
            throw new IllegalArgumentException("secure channel data is null");

        _secureChannelData = secureChannelData;
        _apduBuilder       = (apduBuilder != null? apduBuilder : new  GpApduBuilder());
    }

    protected abstract void assertSecurityLevel(SecurityLevel securityLevel);

    /**
     * The given option is kept unless the security domain management data names this same protocol
     * and reports an option whose bits 0x0e equal 4. A reported 0x15 gives 0x15 & 0x0e = 0x04 and
     * replaces the given value, while 0x0A gives 0x0A and is ignored. A reported -1 is skipped.
     */
    protected void assignImplementationOption(int option)
    {
    	_implementationOption = option;

        GpSecurityDomainManagementData sdmData = getApduBuilder().getSecurityDomainManagementData();

    	if(sdmData != null && sdmData.getSecureChannelProtocolIdentifier() == getProtocolIdentifier())
    	{
        	int sdmOption = sdmData.getSecureChannelProtocolImplementationOption();

        	if(sdmOption > -1)
        	{
        		int sdmIOVersion = sdmOption & 0x0e;

        		if(sdmIOVersion == 4)
        			_implementationOption = sdmOption;
        	}
        }
    }

    /**
     * Only lowers the level through the subclass hook; no command goes to the card.
     */
    public void close()
    {
        setSecurityLevel(SecurityLevel.None);
    }

	/**
	 * encrypts the data with an algorithm defined by the secure channel protocol
	 */
    @Override
    public Bytes encryptData(Bytes data)
    {
        // Needs the session keys set by initializeAuthentication.
        return _sessionKeys.encryptData(data);
    }

    abstract public Bytes decryptData(Bytes data);

    @Override
    public Bytes encryptData(String algorithm, Bytes data)
    {
        return _sessionKeys.encryptData(algorithm, data);
    }

    /**
     * Requires level None and established session keys. The subclass checks the requested level
     * before anything is sent.
     */
    public void externalAuthenticate(SecurityLevel securityLevel) throws TerminalException
    {
    	if (_level != SecurityLevel.None)
    		throw new IllegalStateException("secure channel already open");
    	if (_sessionKeys == null)
    		throw new IllegalStateException("secure channel key set not established");

    	assertSecurityLevel(securityLevel);

        try
        {
        	// Raising the level to C-MAC first lets send pass its not-open check and routes the
        	// command through internalSend, which MACs it with the session keys.
        	setSecurityLevel(SecurityLevel.CMac);

        	CommandApdu apdu = _apduBuilder.getExternalAuthenticateApdu(securityLevel, _sessionKeys.getHostCryptogram());

        	ResponseApdu resp = send(apdu);

            //------------ exception will be thrown in case of error: ---
        	resp.checkLengthAndStatus(0, 0x9000, "EXTERNAL AUTHENTICATE");
            //-----------------------------------------------------------

            setSecurityLevel(securityLevel);
        }
        catch (TerminalException e)
        {
        	// disable security
            setSecurityLevel(SecurityLevel.None);
            // A failed handshake leaves no chaining value, so a later attempt starts again from a
            // null ICV.
            _icv = null;
            throw e;
        }
    }

    public IGpApduBuilder getApduBuilder()
    {
    	return _apduBuilder;
    }

    /**
     *
     * @return the CommandApdu ready to be send to the card
     */
    public CommandApdu getCMacApdu(CommandApdu apdu)
    {
    	// Works on a clone, so the caller's APDU stays unchanged. Le is removed because the MAC
    	// input is built from header, Lc and data only, and Le is restored at the end.
    	CommandApdu embeddedApdu = (CommandApdu)apdu.clone();
    	embeddedApdu.unsetLe();

        // set CMAC bit in CLA. ISO channel info is cleared if present.
        embeddedApdu.setCla((embeddedApdu.getCla() | 0x04) & 0xFC);

        // The MAC input carries Lc = data length + 8, the length the card sees once the 8-byte MAC
        // is appended; for example 10 data bytes give lp = 18 (0x12). The CLA rewrite above turns
        // 0x81 into (0x85) & 0xFC = 0x84.
        int lp = embeddedApdu.getData().getLength() + 8; // room for the MAC
        Bytes embeddedApduBytes = embeddedApdu.toBytes();

        Bytes d;

        // Three ways to place the length: a header-only command gets lp appended as Lc (8 when
        // there is no data); a short command has its Lc byte at offset 4 overwritten; and an lp
        // above 0xFF rebuilds the bytes as header, a three-byte length field and the data.
        if(embeddedApduBytes.getLength() == 4)											// header only, no Lc
        	embeddedApduBytes.append(lp);
        else if(lp <= 0xFF)																// short Lc
        {
        	embeddedApduBytes.set(4,lp);
        }
        else	// extended Lc
        {
            Bytes hd = new Bytes(embeddedApduBytes, 0, 4);
        	// The data is taken as the last lp - 8 bytes, so the old length bytes between header
        	// and data are dropped.
        	Bytes tl = new Bytes(embeddedApduBytes, embeddedApduBytes.getLength()-(lp-8), lp-8);

            Bytes len3 = new Bytes((long) lp, 3);
            embeddedApduBytes = new Bytes(hd);
            embeddedApduBytes.append(len3);
            embeddedApduBytes.append(tl);
        }

        d = embeddedApduBytes;

        // The MAC is chained from the current _icv, which is null before the first protected
        // command.
        Bytes mac =	_sessionKeys.calculateCommandMac(d ,_icv);

        embeddedApdu.getData().append(mac);
        if (apdu.isLePresent())
          embeddedApdu.setLe(apdu.getLe());

        // The caller's logical channel is set back because the CLA rewrite cleared its low two
        // bits.
        embeddedApdu.setChannel(apdu.getChannel());
        return embeddedApdu;
    }

    @Override
    public String getDefaultDataEncryptionAlgorithm()
    {
        if (_sessionKeys == null)
            throw new IllegalStateException("secure channel key set not established");

        return _sessionKeys.getDefaultDataEncryptionAlgorithm();
    }

    /**
     * @return the implementationOption
     */
	public int getImplementationOption() {
		return _implementationOption;
	}

	public abstract int getProtocolIdentifier();

	/**
	 * @return the secureChannelData
	 */
	public Bytes getSecureChannelData() {
		return _secureChannelData;
	}

	public SecurityLevel getSecurityLevel()
	{
		return _level;
	}

	public abstract void initializeAuthentication(IGpSecureChannelKeySet keySet);

	/**
	 * @return the first key set that could be used to initialize authentication
	 */
	public IGpSecureChannelKeySet initializeAuthentication(IGpSecureChannelKeySet[] keySets)
	{
		// Tries the key sets in array order and returns the first one whose initialization throws
		// nothing. Exceptions from failed attempts are swallowed, and if every set fails,
		// InvalidDataException "No matching key" is thrown.
		if (_level != SecurityLevel.None)
			throw new IllegalStateException("secure channel already open");
		if (_sessionKeys != null)
			throw new IllegalStateException("secure channel key set already established");

		if (null == keySets || keySets.length == 0)
			throw new IllegalArgumentException("no authentication keys available");

		for(int i = 0;i < keySets.length;i++)
			try {
				// If a subclass throws before it assigns _sessionKeys, the field stays null, so
				// the next key set passes the already-established check.
				initializeAuthentication(keySets[i]);
				return keySets[i];
			} catch (Exception e) {
				//try with next key set
			}

		throw new InvalidDataException("No matching key");
	}

	protected abstract ResponseApdu internalSend(CommandApdu apdu)
			throws TerminalException;

	protected abstract ResponseApdu internalChainingSend(CommandApdu cmdApdu,
													 Bytes origData)
			throws TerminalException;

    /**
     * Raw bytes are wrapped into a CommandApdu only when protection applies; at Authenticated
     * without encapsulated SCP03 they go unchanged to the wrapped channel.
     */
    @Override
	public Bytes send(Bytes commandApduData) throws TerminalException {
		// bypass internal send(...) if authentication is complete and not encapsulated scp03
		boolean isEncapsulatedScp03 = GpApplet.isEncapsulatedScp03;

		if (_level == SecurityLevel.None)
    		throw new IllegalStateException("secure channel not open");

		if ( (_level == SecurityLevel.Authenticated) && (!isEncapsulatedScp03))
		{
			return _channel.send(commandApduData);
		}
		else
		{
			return internalSend(new CommandApdu(commandApduData)).toBytes();
		}
	}

	@Override
	public ResponseApdu send(CommandApdu apdu) throws TerminalException {
		// bypass internal send(...) if authentication is complete and not encapsulated scp03
		boolean isEncapsulatedScp03 = GpApplet.isEncapsulatedScp03;

		if (_level == SecurityLevel.None)
    		throw new IllegalStateException("secure channel not open");

		if ( (_level == SecurityLevel.Authenticated) && (!isEncapsulatedScp03))
		{
			// Same routing as the byte-array send: only Authenticated without the encapsulation
			// flag bypasses the protocol.
			return _channel.send(apdu);
		}
		else
		{
			return internalSend(apdu);
		}
	}

    @Override
    public CommandApdu appendMac(CommandApdu apdu) {
        // Returns a MAC-protected copy built by getCMacApdu without sending it.
        return getCMacApdu(apdu);
    }

    @Override
    public ResponseApdu sendSimple(CommandApdu apdu, Bytes origData) throws TerminalException{
        // bypass internal send(...) if authentication is complete
        if (_level == SecurityLevel.None)
            throw new IllegalStateException("secure channel not open");

    	// Unlike send, this ignores the encapsulated SCP03 flag. Authenticated always passes
    	// through, and any other open level goes to internalChainingSend with the caller's
    	// original data.
    	if (_level == SecurityLevel.Authenticated)
            return _channel.send(apdu);
        else
            return internalChainingSend(apdu, origData);
    }

	protected abstract void setSecurityLevel(SecurityLevel level);

    /**
     * Update key set in cache
     */
    public void update(GpKeySetCache keySetCache)
    {
        // Records level, protocol, option and the first 10 bytes of the secure channel data
        // together with the static and derived key sets. It dereferences _sessionKeys, so
        // initializeAuthentication must have run.
        GpSecureChannelInfo sci = new GpSecureChannelInfo(getSecurityLevel(), getProtocolIdentifier(),
                                                          getImplementationOption(), getSecureChannelData().getLeft(10));
        keySetCache.update(_sessionKeys.getKeySet(), _sessionKeys.getDerivedKeySet(), sci);
    }
}

/*
 * Runs GlobalPlatform card commands (GET DATA, PUT DATA, STORE DATA, SET STATUS, INITIALIZE
 * UPDATE, EXTERNAL AUTHENTICATE) for one applet AID and sends each through whichever transport is
 * active at that moment. The instance state is an OTA channel, an HTTP channel, an SCP secure
 * channel, an encapsulated SCP03 channel and a key set cache. Opening an OTA or HTTP session
 * closes the secure channel and the other session, and select closes all of them. A secure session
 * needs initializeUpdate, then initializeAuthentication, then externalAuthenticate, in that order.
 * Boolean properties of the GP version, such as "Cmd.StoreData", decide which commands may be
 * sent.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.card.ota.IOta;
import com.melnerio.offcard.gp.card.ota.IOtaChannel;
import com.melnerio.offcard.gp.card.ota.MockOtaChannelDecorator;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.card.ota.SimTlkParameters;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel03Encapsulated;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.gp.keysets.GpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.gp.util.GpResponseMessages;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.httpota.IHttpChannel;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.httpota.MockHttpChannelDecorator;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

public class GpApplet extends CardApplet implements IGpApplet {

    protected IOtaChannel _otaChannel;
    protected IHttpChannel _httpChannel;
    protected GpSecureChannel _secureChannel;
    /**
     * Set only by initSecureChannel; while non-null, getActiveChannel routes every command through
     * it ahead of all other channels.
     */
    protected GpSecureChannel _encapsulatedSecureChannel; // SCP03 over OTA

    /**
     * Records which SCP, OTA and HTTP key material has been used; it drives the initialUse
     * results, isSecurable and the fallback to the OTA DEK in assignDataEncryptionKeySet.
     */
    protected GpKeySetCache _keySetCache;
    protected IGpSecureChannelInfo _secureChannelInfo = new GpSecureChannelInfo();
    /**
     * Static, so every GpApplet instance shares it; getActiveChannel sets it to true each time it
     * returns the encapsulated channel.
     */
    public static boolean isEncapsulatedScp03 = false;
    
    public GpApplet(IChannel channel, Aid aid) {
        super(channel, aid);
        _keySetCache = new GpKeySetCache();
        // Without an underlying channel both decorators stay null, which isOtaSessionOpen and
        // isHttpSessionOpen check for.
        if (_channel != null) {
            // use the real decorators when available, mocks otherwise
            try {
                // Loaded by class name through reflection so this class builds without that
                // decorator present; any exception (class absent, no constructor taking IChannel,
                // constructor failure) leads to the mock decorator instead.
                _otaChannel = (IOtaChannel) Class.forName("com.melnerio.offcard.telco.otass.OtassChannelDecorator").getConstructor(new Class[]{IChannel.class}).newInstance(new Object[]{_channel});
            } catch (Exception ex) {
                _otaChannel = new MockOtaChannelDecorator(_channel);
            }

            try {
                // Same reflective lookup as for OTA, falling back to the mock HTTP decorator on
                // any exception.
                _httpChannel = (IHttpChannel) Class.forName("com.melnerio.offcard.httpota.HttpChannelDecorator").getConstructor(new Class[]{IChannel.class}).newInstance(new Object[]{_channel});
            } catch (Exception ex) {
                _httpChannel = new MockHttpChannelDecorator(_channel);
            }
        }
    }

    /**
     * Gives the PUT KEY and STORE DATA encoders the current secure channel (possibly null) and a
     * DEK key set. With no secure channel and no explicit key set, but a recent OTA key set in the
     * cache that holds a DEK value, that value is wrapped in a GpDataEncryptionKeySet so the
     * encoders get the OTA DEK instead of null. In every other case keySet is passed as given.
     */
    protected void assignDataEncryptionKeySet(IGpDataEncryptionKeySet keySet) {
        _apduBuilder.getPutKeyDataEncoder().setSecureChannel(_secureChannel);
        _apduBuilder.getStoreDataEncoder().setSecureChannel(_secureChannel);
        IGpDataEncryptionKeySet _keySet = keySet;
        if (_secureChannel == null && keySet == null && _keySetCache.isRecentOta() && _keySetCache.getOtaKeySet().getDataEncKeyValue() != null) {
            _keySet = new GpDataEncryptionKeySet(_keySetCache.getOtaKeySet().getDataEncKeyValue());
        }
        _apduBuilder.getPutKeyDataEncoder().setDataEncryptionKeySet(_keySet);
        _apduBuilder.getStoreDataEncoder().setDataEncryptionKeySet(_keySet);
    }

    public void closeHttpSession() {
        if (_httpChannel.isOpen()) {
            _httpChannel.closeSession();
        }
    }

    /**
     * Drops the encapsulated SCP03 channel as well, even when the OTA session itself was not open.
     */
    public void closeOtaSession() {
        if (_otaChannel.isOpen()) {
            _otaChannel.closeSession();
        }
        // SCP03 over OTA - Encapsulated
        closeEncapsulatedSCP03Channel();

    }
    
    // SCP03 over OTA - Encapsulated
    public void closeEncapsulatedSCP03Channel() {
    	
    	// Nulling after close makes getActiveChannel fall back to the secure, HTTP or OTA channel
    	// on the next send.
    	if (_encapsulatedSecureChannel != null) {
    		
    		_encapsulatedSecureChannel.close();
    		_encapsulatedSecureChannel = null;
    	}
    }    
    

    public void closeSecureChannel() {
        if (_secureChannel != null) {
            _secureChannel.close();
            _secureChannel = null;
        }
    }

    /**
     * Selects the applet, then compares the channel's current security level with the requested
     * one. At the same level no command is sent and the existing state is returned. Otherwise a
     * full handshake runs: INITIALIZE UPDATE with key identifier 0, key set choice, EXTERNAL
     * AUTHENTICATE, and the new state is stored on the channel. None is rejected because a
     * handshake cannot produce it.
     */
    public GpChannelState ensureSecured(int keyVersionNumber, GpKeyRepository keyRepository, GpSecureChannel.SecurityLevel securityLevel) throws TerminalException {
        if (securityLevel == GpSecureChannel.SecurityLevel.None) {
            throw new IllegalArgumentException("illegal security level");
        }
        GpChannelState channelState = ensureSelected();
        if (channelState.getSecurityLevel() != securityLevel) {
            int keyIdentifier = initializeUpdate(keyVersionNumber, 0);
            // The byte that initializeUpdate returns is used as the key identifier to pick
            // candidate key sets for this AID from the repository.
            initializeAuthentication(((IGpSecureChannelKeySet[]) keyRepository.getKeySets(IGpSecureChannelKeySet.class, getAid(), keyIdentifier)));
            externalAuthenticate(securityLevel);
            channelState = new GpChannelState(getAid(), securityLevel);
            _channel.setChannelState(channelState);
        }
        return channelState;
    }

    /**
     * On failure the half-built secure channel is closed, so getActiveChannel no longer routes
     * through it, and the exception is rethrown.
     */
    public void externalAuthenticate(GpSecureChannel.SecurityLevel securityLevel) throws TerminalException {
        try {
            getSecureChannel().externalAuthenticate(securityLevel);
        } catch (TerminalException ex) {
            closeSecureChannel();
            throw ex;
        }
        try {
            // Any exception from updating the cache with the authenticated channel's keys is
            // discarded, so the method returns normally once authentication itself has passed.
            getSecureChannel().update(_keySetCache);
        } catch (Exception ex) {
        }
    }

    /**
     * Checks channels in a fixed order: encapsulated SCP03, then secure channel, then an open HTTP
     * session, and last the OTA channel, which is returned even when its session is not open.
     */
    protected IChannel getActiveChannel() {
    	
		// SCP03 over OTA - Encapsulated
		if (_encapsulatedSecureChannel != null) {
			isEncapsulatedScp03 = true;
			return _encapsulatedSecureChannel;

		} else if (_secureChannel != null) {

			return _secureChannel;

		} else if (_httpChannel.isOpen()) {
			
			return _httpChannel;
		} else {

			return _otaChannel;
		}
    }

    /**
     * Requires status 9000, parses the response data as a single TLV and returns only its value. A
     * response whose outer tag differs from the requested tag is rejected even if the status was
     * fine.
     */
    public Bytes getData(Tag tag) throws TerminalException {
        CommandApdu command = _apduBuilder.getGetDataApdu(tag);
        ResponseApdu response = send(command);
        response.setResponseMessages(GpResponseMessages.GET_DATA);
        response.checkStatus(0x9000, "GET DATA");
        Tlv tlv = null;
        try {
            tlv = Tlv.create(response.getData());
        } catch (Exception ex) {
            // The parse failure is reported as a CardException without the original cause.
            throw new CardException("GET DATA returned invalid TLV structure");
        }
        if (!tag.equals(tlv.getTag())) {
            throw new CardException("GET DATA returned unexpected tag");
        }
        return tlv.getValue();
    }

    /**
     * Example: a caller expecting 10 bytes who receives 8 gets a CardException reading "8 instead
     * of 10 data bytes".
     */
    public Bytes getData(Tag tag, int length) throws TerminalException {
        Bytes data = getData(tag);
        if (data.getLength() != length) {
            throw new CardException("GET DATA expected data length check failed: " + data.getLength() + " instead of " + length + " data bytes");
        }
        return data;
    }

    public GpVersion getGpVersion() {
        return getApduBuilder().getGpVersion();
    }

    public IHttpChannel getHttpChannel() {
        return _httpChannel;
    }

    public GpKeySetCache getKeySetCache() {
        return _keySetCache;
    }

    public IOtaChannel getOtaChannel() {
        return _otaChannel;
    }

    /**
     * Throws instead of returning null, so callers in the handshake fail fast when
     * initializeUpdate has not run.
     */
    protected GpSecureChannel getSecureChannel() {
        if (_secureChannel == null) {
            throw new IllegalStateException("secure channel not initialized");
        }
        return _secureChannel;
    }

    public IGpSecureChannelInfo getSecureChannelInfo() {
        return _secureChannelInfo;
    }

    /**
     * Reports None when no secure channel exists, instead of throwing like getSecureChannel.
     */
    public GpSecureChannel.SecurityLevel getSecurityLevel() {
        if (_secureChannel == null) {
            return GpSecureChannel.SecurityLevel.None;
        }
        return _secureChannel.getSecurityLevel();
    }

    public void initializeAuthentication(IGpSecureChannelKeySet keySet) {
        getSecureChannel().initializeAuthentication(keySet);
    }

    public IGpSecureChannelKeySet initializeAuthentication(IGpSecureChannelKeySet[] keySets) {
        return getSecureChannel().initializeAuthentication(keySets);
    }

    public int initializeUpdate(int keyVersionNumber, int keyIdentifier) throws TerminalException {
        // A non-zero key identifier is only sent in P2 when the GP version enables
        // "Cmd.InitializeUpdate.P2Kid"; otherwise it is forced to 0.
        if ((keyIdentifier != 0) && !getGpVersion().getProperties().getBooleanProperty("Cmd.InitializeUpdate.P2Kid", false)) {
            keyIdentifier = 0;
        }
        // Closing the old session first means this INITIALIZE UPDATE is not wrapped by a previous
        // secure channel, because getActiveChannel would otherwise return it.
        closeSecureChannel();
        Bytes hostChallenge = Cryptography.getInstance().getRandom(8);
        CommandApdu command = _apduBuilder.getInitializeUpdateApdu(keyVersionNumber, keyIdentifier, hostChallenge);
        ResponseApdu response = send(command);
        response.setResponseMessages(GpResponseMessages.INITIALIZE_UPDATE);
        response.checkStatus(0x9000, "INITIALIZE UPDATE");
        // Fewer than 28 response bytes fails here, before any secure channel is built.
        response.checkMinLength(28, "INITIALIZE UPDATE");
        // The data is the card response, then the 8-byte host challenge, then the key version
        // number. For example, a 28-byte response gives 36 bytes plus the key version number.
        Bytes secureChannelData = new Bytes(0, response.getData().getLength() + hostChallenge.getLength());
        secureChannelData.append(response.getData());
        secureChannelData.append(hostChallenge);
        secureChannelData.append(keyVersionNumber);
        try {
            // The new channel is built over the OTA decorator, not over getActiveChannel; any
            // creation error becomes an InvalidDataException.
            _secureChannel = GpSecureChannel.create(getOtaChannel(), secureChannelData, getApduBuilder());
        } catch (Exception ex) {
            throw new InvalidDataException(ex);
        }

        // Returns the byte at offset 10, right after the ten bytes that
        // GpSecureChannelInfo.getKeyDivData exposes.
        return secureChannelData.get(10);
    }

    public boolean isHttpSessionOpen() {
        if (_httpChannel != null) {
            return _httpChannel.isOpen();
        }
        return false;
    }

    public boolean isOtaSessionOpen() {
        if (_otaChannel != null) {
            return _otaChannel.isOpen();
        }
        return false;
    }
    
    // SCP03 over OTA - Encapsulated
	public boolean isEncapsulatedSCP03SessionOpen() {
		if (_encapsulatedSecureChannel != null) {
			return true;
		}
		return false;
	}
	
    /**
     * If the GP version sets "Scp" to false, this returns true without checking keys. Otherwise it
     * needs cached SCP keys or a recent OTA or HTTP session.
     */
    public boolean isSecurable() {
        if (!getGpVersion().getProperties().getBooleanProperty("Scp", true)) {
            return true;
        }
        GpKeySetCache keySetCache = getKeySetCache();
        return ((keySetCache.hasGpScp()) || (keySetCache.isRecentOta()) || (keySetCache.isRecentHttp()));
    }

    /**
     * Returns true when the cache held no HTTP entry before this call. A failed open is wrapped in
     * a TerminalException and changes nothing else. After a successful open, the secure channel
     * and the OTA session (with any encapsulated channel) are closed before the cache is updated.
     */
    public boolean openHttpSession(IHttpParameters httpParameters) throws TerminalException {
        boolean initialUse = true;
        if (getKeySetCache().hasHttp()) {
            initialUse = false;
        }
        try {
            _httpChannel.openSession(httpParameters);
        } catch (Exception ex) {
            throw new TerminalException(ex);
        }
        closeSecureChannel();

        closeOtaSession();
        getKeySetCache().update(httpParameters);
        return initialUse;
    }

    public boolean openOtaSession(OtaKeySet otaKeySet, OtaParameters otaParameters) throws TerminalException {
        return openOtaSession(otaKeySet, otaParameters, null);
    }

    public boolean openOtaSession(OtaKeySet otaKeySet, OtaParameters otaParameters, SimTlkParameters simTlkParameters) throws TerminalException {
        boolean initialUse = true;
        if (getKeySetCache().hasOta()) {
            initialUse = false;
        }

        // Case 4 mode has to be set before the session opens; it comes from the "Ota.GetResponse"
        // property.
        _otaChannel.setCase4Mode(getGpVersion().getProperties().getBooleanProperty("Ota.GetResponse", false));

        // Exceptions from openSession propagate unchanged, leaving the secure channel, the cache
        // and the HTTP session as they were.
        _otaChannel.openSession(otaKeySet, otaParameters, simTlkParameters);

        closeSecureChannel();
        getKeySetCache().update(otaKeySet, otaParameters);      
        closeHttpSession();  
        return initialUse;
    }

    /**
     * Allowed only when "Cmd.PutData" is enabled; unlike the other commands, no response messages
     * are attached before the status check.
     */
    public void putData(Tlv tlv) throws TerminalException {
        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.PutData", false)) {
            throw new UnsupportedOperationException("PUT DATA not supported");
        }
        CommandApdu command = _apduBuilder.getPutDataApdu(tlv);
        ResponseApdu response = send(command);
        response.checkStatus(0x9000, "PUT DATA");
    }

    /**
     * Clears every session (OTA with encapsulated, HTTP, secure) before the parent select, so no
     * session state survives reselection.
     */
    public Bytes select() throws TerminalException {
        closeOtaSession();
        closeHttpSession();

        closeSecureChannel();
        return super.select();
    }
    
    /**
     * An active channel that implements IOta gets the whole batch in one call and its single
     * response is returned. Otherwise the commands go one by one and only the last response is
     * kept; earlier responses are not checked here. An empty array on that path returns null.
     */
    public Bytes send(Bytes[] apdus) throws TerminalException {
		Bytes response = null;
		if (getActiveChannel() instanceof IOta) {
			response = ((IOta) getActiveChannel()).send(apdus);
		} else {
			for (int i = 0; i < apdus.length; i++) {
				response = send(apdus[i]);
			}
		}
		return response;
	}
    
	/**
	 * Same routing as the Bytes[] overload; on the IOta path each command is serialized first and
	 * the combined reply is wrapped in one ResponseApdu.
	 */
	public ResponseApdu send(CommandApdu[] apdus) throws TerminalException {
		ResponseApdu response = null;
		if (getActiveChannel() instanceof IOta) {
			IOta otaChannel = (IOta) getActiveChannel();
			int size = apdus.length;
			Bytes[] apdusBytes = new Bytes[size];
			for (int i = 0; i < size; i++) {
				apdusBytes[i] = apdus[i].toBytes();
			}
			response = new ResponseApdu(otaChannel.send(apdusBytes));
		} else {
			for (int i = 0; i < apdus.length; i++) {
				response = send(apdus[i]);
			}
		}
		return response;
	}

    public void setStatus(IGpLifeCycleState appletLifeCycleState) throws TerminalException {
        // Only applet life cycle states are accepted; the command always targets this applet's own
        // AID.
        if (!(appletLifeCycleState instanceof IGpLifeCycleState.IAppletLifeCycleState)) {
            throw new IllegalArgumentException("illegal life cycle status");
        }
        CommandApdu command = _apduBuilder.getSetStatusApdu(appletLifeCycleState, getAid());
        ResponseApdu response = send(command);
        response.setResponseMessages(GpResponseMessages.SET_STATUS);
        response.checkStatus(0x9000, "SET STATUS");
        return;
    }

    public void storeData(Bytes blockData) throws TerminalException {
        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false)) {
            throw new UnsupportedOperationException("STORE DATA not supported");
        }
        // Refreshes the encoders' channel and DEK before the commands are built, since the built
        // commands depend on them.
        assignDataEncryptionKeySet(null);
        CommandApdu[] commands = _apduBuilder.getStoreDataApdus(blockData);
        // Each block is sent and checked on its own, so the first non-9000 status stops the
        // sequence with an exception.
        for (int i = 0; i < commands.length; i++) {
            ResponseApdu response = send(commands[i]);
            response.setResponseMessages(GpResponseMessages.STORE_DATA);
            response.checkStatus(0x9000, "STORE DATA");
        }

    }

    public void storeData(int dekVersionNumber, Bytes initVect, int maxBlockSize) throws TerminalException {
        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false)) {
            throw new UnsupportedOperationException("STORE DATA not supported");
        }
        assignDataEncryptionKeySet(null);
        CommandApdu[] commands = _apduBuilder.getStoreDataApdus(dekVersionNumber, initVect, maxBlockSize);
        // Sent as one batch through send(CommandApdu[]), so only the final response's status is
        // checked.
        ResponseApdu response = send(commands);
        response.setResponseMessages(GpResponseMessages.STORE_DATA);
        response.checkStatus(0x9000, "STORE DATA");
    }

    /**
     * Same per-command checking as the other overloads; lastGroup is passed to the builder
     * together with the blocks.
     */
    public void storeData(DataGrouping[] blocks, boolean lastGroup) throws TerminalException {
        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false)) {
            throw new UnsupportedOperationException("STORE DATA not supported");
        }
        assignDataEncryptionKeySet(null);
        CommandApdu[] commands = _apduBuilder.getStoreDataApdus(blocks, lastGroup);
        for (int i = 0; i < commands.length; i++) {
            ResponseApdu response = send(commands[i]);
            response.setResponseMessages(GpResponseMessages.STORE_DATA);
            response.checkStatus(0x9000, "STORE DATA");
        
        }
      
    }

    public void storeData(Tlv tlv) throws TerminalException {
        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false)) {
            throw new UnsupportedOperationException("STORE DATA not supported");
        }
        assignDataEncryptionKeySet(null);
        CommandApdu[] commands = _apduBuilder.getStoreDataApdus(tlv);
        for (int i = 0; i < commands.length; i++) {
            ResponseApdu response = send(commands[i]);
            response.setResponseMessages(GpResponseMessages.STORE_DATA);
            response.checkStatus(0x9000, "STORE DATA");
        }

    }

    public void storeData(Tlv[] tlvs) throws TerminalException {
        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false)) {
            throw new UnsupportedOperationException("STORE DATA not supported");
        }
        assignDataEncryptionKeySet(null);
        CommandApdu[] commands = _apduBuilder.getStoreDataApdus(tlvs);
        for (int i = 0; i < commands.length; i++) {
            ResponseApdu response = send(commands[i]);
            response.setResponseMessages(GpResponseMessages.STORE_DATA);
            response.checkStatus(0x9000, "STORE DATA");
        }

    }

    /**
     * STORE DATA is preferred when the GP version enables both commands; PUT DATA is used only
     * when STORE DATA is disabled.
     */
    public void updateData(Tlv tlv) throws TerminalException {
        if (getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false)) {
            storeData(tlv);
        } else if (getGpVersion().getProperties().getBooleanProperty("Cmd.PutData", false)) {
            putData(tlv);
        } else {
            throw new UnsupportedOperationException("PUT or STORE DATA not supported");
        }
    }

    public void updateData(Tlv[] tlvs) throws TerminalException {
        if (getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false)) {
            storeData(tlvs);
        } else if (getGpVersion().getProperties().getBooleanProperty("Cmd.PutData", false)) {
            // PUT DATA carries one TLV per command; a failing status throws and skips the TLVs
            // after it.
            for (int i = 0; i < tlvs.length; i++) {
                putData(tlvs[i]);
            }
        } else {
            throw new UnsupportedOperationException("PUT or STORE DATA not supported");
        }
    }
    
   

    	
	/**
	 * Installs the given channel, which then takes priority in getActiveChannel, and applies the
	 * "Ota.GetResponse" case 4 setting to it. Any exception is wrapped in an InvalidDataException.
	 */
	public void initSecureChannel(GpSecureChannel03Encapsulated encapsulatedChannel) {

		try {
			_encapsulatedSecureChannel = encapsulatedChannel;
			encapsulatedChannel.setCase4Mode(getGpVersion().getProperties().getBooleanProperty("Ota.GetResponse", false));
		} catch (Exception ex) {
			throw new InvalidDataException(ex);
		}
	}
    
    /**
     * Only clears the field; unlike closeEncapsulatedSCP03Channel it does not call close on the
     * channel.
     */
    public void closeEncapsulatedSecureChannel() {
    	
		_encapsulatedSecureChannel = null;    	
    }
 
     

    /**
     * A live view: every getter reads _secureChannel at call time, so the single instance held in
     * _secureChannelInfo follows channel changes. Without a channel the getters return -1, null or
     * None.
     */
    private class GpSecureChannelInfo implements IGpSecureChannelInfo {

        public int getImplementationOption() {
            if (_secureChannel == null) {
                return -1;
            }
            return _secureChannel.getImplementationOption();
        }

        public Bytes getKeyDivData() {
            if (_secureChannel == null) {
                return null;
            }
            // The first ten bytes of the secure channel data are the start of the INITIALIZE
            // UPDATE response stored by initializeUpdate.
            return _secureChannel.getSecureChannelData().getLeft(10);
        }

        public int getProtocolIdentifier() {
            if (_secureChannel == null) {
                return -1;
            }
            return _secureChannel.getProtocolIdentifier();
        }

        public GpSecureChannel.SecurityLevel getSecurityLevel() {
            if (_secureChannel == null) {
                return GpSecureChannel.SecurityLevel.None;
            }
            return _secureChannel.getSecurityLevel();
        }
      
    }
}

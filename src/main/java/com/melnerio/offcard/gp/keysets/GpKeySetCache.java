package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.util.Bytes;

/**
 * Caches the key sets and parameters from the last GP SCP, OTA and HTTP updates. It also records
 * which of the three was updated most recently.
 */
public class GpKeySetCache {

	private static final int RECENT_NONE = 0;		/** no update OTA and no update GP SCP */
	private static final int RECENT_SCP = 1;		/** last update was GP SCP */
	private static final int RECENT_OTA = 2;		/** last update was OTA */
	private static final int RECENT_HTTP = 3;		/** last update was HTTP */

	private IGpSecureChannelKeySet _keySet;
	private IGpSecureChannelKeySet _derivedKeySet;
	private IGpSecureChannelInfo _secureChannelInfo;
	private IGpDataEncryptionKeySet _staticDek;
	private OtaKeySet _otaKeySet;
	private OtaParameters _otaParameters;
	private IHttpParameters _httpParameters;
	private boolean _hasGpScp;
	private boolean _hasOta;
	private boolean _hasHttp;

	/**
	 * Always one of the RECENT_ constants.
	 */
	private int recent = RECENT_NONE;

    /**
     * Clears the entire entity: GP, OTA, and HTTP settings
     */
	public void clear() {
		// Order matters. Each clear resets its own flag before the next recomputes recent, so
		// after all three recent is RECENT_NONE.
		clearGp();
		clearOta();
		clearHttp();
	}
	
	/**
	 * Clears the GP settings
	 */
	public void clearGp() {
		_keySet = null;
		_derivedKeySet = null;
		_staticDek = null;
		_secureChannelInfo = null;
		_hasGpScp = false;
		clearRecentGpScp();
	}
	
	/**
	 * Clears the OTA settings
	 */
	public void clearOta() {
		_otaKeySet = null;
		_otaParameters = null;
		_hasOta = false;
		clearRecentOta();
	}
	
	/**
	 * Clears the HTTP settings
	 */
	public void clearHttp() {
		_httpParameters = null;
		_hasHttp = false;
		clearRecentHttp();
	}
	
	/**
	 * Clears the GlobalPlatform SCP state
	 */
	public void clearRecentGpScp() {
		// Reassigns recent whatever its current value. It falls back to OTA, then HTTP, then none.
		if (_hasOta) // update with OTA
			recent = RECENT_OTA;
		else if (_hasHttp) // update with HTTP
			recent = RECENT_HTTP;
		else
			recent = RECENT_NONE; // nothing
	}

	/**
	 * Clears the OTA state
	 */
	public void clearRecentOta() {
		// Falls back to SCP, then HTTP, then none, whatever recent was before.
		if (_hasGpScp) // last update with GP SCP
			recent = RECENT_SCP;
		else if (_hasHttp) // update with HTTP
			recent = RECENT_HTTP;
		else
			recent = RECENT_NONE; // nothing
	}
	
	/**
	 * Clears the HTTP state
	 */
	public void clearRecentHttp() {
		// Falls back to SCP, then OTA, then none, whatever recent was before.
		if (_hasGpScp) // last update with GP SCP
			recent = RECENT_SCP;
		else if (_hasOta) // update with OTA
			recent = RECENT_OTA;
		else
			recent = RECENT_NONE; // nothing
	}
	
	/**
	 * Clears the state of the most recent update.
	 */
	public void clearRecent() {
		recent = RECENT_NONE;
	}
	
	/**
	 * Returns the static data encryption key set.
	 */
	public IGpDataEncryptionKeySet getDataEncKeySet() {
		return _staticDek;
	}
	/**
	 * Returns null if the stored static data encryption key set is not a GpDataEncryptionKeySet.
	 */
	public GpDataEncryptionKeySet getDataEncryptionKeySet() {
		if (_staticDek instanceof GpDataEncryptionKeySet) {
			return (GpDataEncryptionKeySet) _staticDek;
		}
		return null;
	}

	public IGpSecureChannelKeySet getDerivedKeySet() {
		return _derivedKeySet;
	}
    
    /**
     * Returns the HTTP parameters.
     */
    public IHttpParameters getHttpParameters(){
    	return _httpParameters;
    }

	public IGpSecureChannelKeySet getKeySet() {
		return _keySet;
	}
    
	/**
	 * Returns -1 when no derived key set is cached.
	 */
	public int getKeySetVersion() {
		if( _derivedKeySet == null ) {
			return -1;
		}
		return _derivedKeySet.getKeySetVersion();
	}

	public OtaKeySet getOtaKeySet() {
		return _otaKeySet;
	}

	public OtaParameters getOtaParameters() {
		return _otaParameters;
	}

	public IGpSecureChannelInfo getSecureChannelInfo() {
		return _secureChannelInfo;
	}

	public boolean hasGpScp() {
		return _hasGpScp;
	}
    
	public boolean hasOta() {
		return _hasOta;
	}
    
    /**
     * Returns true if the card is available with HTTP.
     */
    public boolean hasHttp(){
        return _hasHttp;
    }
	
	public boolean isDefault() {
		if( _derivedKeySet == null ) {
			return false;
		}
		return _derivedKeySet.isDefault();
	}

	public boolean isRecentGpScp() {
		return recent == RECENT_SCP;
	}

	public boolean isRecentOta() {
		return recent == RECENT_OTA;
	}
	
	public boolean isRecentHttp() {
		return recent == RECENT_HTTP;
	}

	/**
	 * Sets no has-flag and leaves recent unchanged.
	 */
	public void update(IGpDataEncryptionKeySet keySet) {
		_staticDek = keySet;
	}

	public void update(IGpSecureChannelKeySet keySet, IGpSecureChannelKeySet derivedKeySet, IGpSecureChannelInfo secureChannelInfo) {
		this.update(keySet, derivedKeySet);
		_secureChannelInfo = secureChannelInfo;
		recent = RECENT_SCP;
	}

	/**
	 * Marks GP SCP as available but leaves recent unchanged. Only the three-argument overload
	 * makes SCP the most recent.
	 */
	public void update(IGpSecureChannelKeySet keySet, IGpSecureChannelKeySet derivedKeySet) {
		_keySet = keySet;
		_derivedKeySet = derivedKeySet;
		_hasGpScp = true;
	}

	public void update(OtaKeySet otaKeySet, OtaParameters otaParameters) {
		_otaKeySet = otaKeySet;
		_otaParameters = otaParameters;
		_hasOta = true;
		recent = RECENT_OTA;
	}
	
	/**
	 * Sets the new http parameters.
	 */
	public void update(IHttpParameters httpParameters){
		_httpParameters = httpParameters;
		_hasHttp = true;
		recent = RECENT_HTTP;
	}

    /**
     * Updates the values of the cached OTA key set.
     * 
     * @param keys Array of {cipher key, check key, data encryption key}; null entries are skipped
     */
    public void update(Bytes[] keys) {
        // Does nothing when no OTA key set is cached. Otherwise keys must have at least three
        // entries.
        if (_otaKeySet != null) {
            if (keys[0] != null) {
                _otaKeySet.setCipherKeyValue(keys[0]);
            }
            if (keys[1] != null) {
                _otaKeySet.setCheckKeyValue(keys[1]);
            }
            if (keys[2] != null) {
                _otaKeySet.setDataEncKeyValue(keys[2]);
            }
        }
    }
}

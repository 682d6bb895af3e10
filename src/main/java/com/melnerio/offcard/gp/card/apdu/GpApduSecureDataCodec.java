package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptor;

/**
 * <code>GpApduSecureDataCodec</code> is the base class for codec related to GlobalPlatform APDUs that may need data encryption.
 *
 */
public abstract class GpApduSecureDataCodec extends GpApduDataCodec
{
    /**
     * The secure channel
     */
    protected GpSecureChannel _secureChannel = null;
    /**
     * The data encryption key set
     */
    protected IGpDataEncryptionKeySet _dek = null;

    /**
     * Sets the secure channel
     *
     * @param secureChannel secure channel
     */
    public void setSecureChannel(GpSecureChannel secureChannel)
    {
        // Used for encryption only while no data encryption key set is given.
        _secureChannel = secureChannel;
    }
    
    /**
     * Sets the data encryption key set
     *
     * @param dek data encryption key
     */
    public void setDataEncryptionKeySet(IGpDataEncryptionKeySet dek)
    {
        _dek = dek;
    }
    
    /**
     * Returns the optimum data encryptor if provided.
     * That is the data encryption key set if provided or else the secure channel.
     * @return null indicates that no encryption has to be applied.
     */
    protected IGpDataEncryptor getDataEncryptor()
    {
        // A data encryption key set takes precedence over the secure channel. Null from both means
        // no encryption is applied.
        return _dek != null ? (IGpDataEncryptor)_dek : _secureChannel;
    }
}

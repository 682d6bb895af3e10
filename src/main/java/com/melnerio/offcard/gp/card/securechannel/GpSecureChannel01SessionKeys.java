/*
 * Supplies the SCP01 cryptography for the channel: session keys derived from the card and host
 * challenges, triple-DES command MACs chained through an ICV, command data and ICV encryption, and
 * encryption of data under the data encryption key. generateSessionKeys fills the two session key
 * fields that the MAC, command encryption and ICV methods read.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

class GpSecureChannel01SessionKeys extends GpSecureChannelSessionKeys {
    public GpSecureChannel01SessionKeys(IGpSecureChannelKeySet keySet, Bytes secureChannelData) {
        super(keySet, secureChannelData);
    }

    @Override
    public Bytes calculateCommandMac(Bytes d, Bytes icv) {
        // CBC MAC with ISO 9797-1 method 2 padding under the session C-MAC key, using the given
        // ICV as the initial vector.
        return Cryptography.getInstance().mac("DESede/CBC/ISO9797-1M2Padding", _sessionCMacKeyValue, icv, d);
    }

    @Override
    public Bytes encryptCommandData(Bytes data) {
        // A length byte goes in front of the data before encryption. For example 7 data bytes give
        // 8 bytes, which are enciphered unpadded, while 10 give 11, which are padded to 16.
        Bytes apduData = new Bytes(0, data.getLength() + 1);

        apduData.append(data.getLength());
        apduData.append(data);

        // length byte plus data already a multiple of the block size: no padding
        if( (apduData.getLength() & 0x07) == 0 )
        {
            return Cryptography.getInstance().encipher("DESede/CBC/NoPadding", _sessionCEncKeyValue, null, apduData);

        }
        else
        {
            return Cryptography.getInstance().encipher("DESede/CBC/ISO9797-1M2Padding", _sessionCEncKeyValue, null, apduData);
        }
    }

    @Override
    public Bytes encryptData(Bytes data) {
        return encryptData(getDefaultDataEncryptionAlgorithm(), data);
    }

    @Override
    public Bytes encryptData(String algorithm, Bytes data) {
        // Uses the derived key set's data encryption key rather than a session key; if that key is
        // absent, InvalidDataException is thrown.
        if (_derivedKeySet.getDataEncKeyValue() == null)
            throw new InvalidDataException("secure channel data encryption key not available");

        return Cryptography.getInstance().encipher(algorithm, _derivedKeySet.getDataEncKeyValue(), null, data);
    }

    @Override
    public Bytes encryptIcv(Bytes data) {
        // Enciphers a single block with the C-MAC session key in CBC mode without padding, so the
        // input must already fill whole 8-byte blocks.
        return Cryptography.getInstance().encipher("DESede/CBC/NoPadding", _sessionCMacKeyValue, null, data);
    }

    @Override
    protected void generateSessionKeys()
    {
        // The 16 derivation bytes are four-byte pieces taken alternately from the card and host
        // challenges, then enciphered in ECB mode separately under the static ENC and MAC keys.
        Bytes data = new Bytes(0, 16);

        data.append(_cardChallenge, 4, 4);
        data.append(_hostChallenge, 0, 4);
        data.append(_cardChallenge, 0, 4);
        data.append(_hostChallenge, 4, 4);

        _sessionCEncKeyValue = Cryptography.getInstance().encipher("DESede/ECB/NoPadding", _derivedKeySet.getScEncKeyValue(), null, data);
        _sessionCMacKeyValue  = Cryptography.getInstance().encipher("DESede/ECB/NoPadding", _derivedKeySet.getScMacKeyValue(), null, data);
    }

    @Override
    protected String getDefaultDataEncryptionAlgorithm() {
        return "DESede/ECB/ISO9797-1M1Padding";
    }
}

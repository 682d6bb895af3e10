/*
 * Holds the SCP03 session keys and does the key derivation, command encryption and response checks
 * for one secure channel session. The first constructor parses an INITIALIZE UPDATE response,
 * verifies the card cryptogram and computes the host cryptogram. The second constructor only
 * derives a key set from the given diversification data. Keys come from AES-CMAC counter-mode
 * derivation: the 3 argument form builds its input from the stored challenges, and the 4 argument
 * form uses a context the caller passes in. Data is enciphered in CBC mode with an IV made by
 * ECB-enciphering a counter block, and response MACs are checked with the R-MAC key.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

import java.io.ByteArrayOutputStream;

public class GpSecureChannel03SessionKeys extends GpSecureChannelSessionKeys {
	protected Bytes _sessionRMacKeyValue;

	public void set_sessionRMacKeyValue(Bytes rmackey ) {
		_sessionRMacKeyValue = rmackey;
	}

	public Bytes get_sessionRMacKeyValue() {
		return _sessionRMacKeyValue;
	}

	public GpSecureChannel03SessionKeys(
			IGpSecureChannelKeySet gpSecureChannelKeySet,
			Bytes initializeUpdateResponse) {
		super(gpSecureChannelKeySet);

		_keyDivData = initializeUpdateResponse.getMid(0, 10);
		_keySetVersion = initializeUpdateResponse.get(10);

		boolean pseudoRandomCardChallenge = false;
		if (((initializeUpdateResponse.get(12) & 0x10) == 0x10) && (initializeUpdateResponse.getLength() >= 39)) // i-parameter bit 0x10: response carries a 3 byte sequence counter
			pseudoRandomCardChallenge = true;

		_cardChallenge = initializeUpdateResponse.getMid(13, 8);
		_cardCryptogram = initializeUpdateResponse.getMid(21, 8);

		// Card challenge sits at 13 and cryptogram at 21. The host challenge starts at 29, or at
		// 32 when the flag above is set. The byte after it, 37 or 40, is read as the command's key
		// set version.
		int offset = 29;
		if (pseudoRandomCardChallenge)
			offset += 3;

		_hostChallenge = initializeUpdateResponse.getMid(offset, 8);
		offset += 8;

		_keySetVersionCmd = initializeUpdateResponse.get(offset);

		// The response's diversification data is tried first. The key set's static diversification
		// data is tried only if that check fails and the data exists; failing both throws
		// InvalidDataException.
		if (!calculateCardAuthenticationCryptogram(_keyDivData).equals(_cardCryptogram)) {
			if (_keySet.getStaticKeyDivData() == null || !calculateCardAuthenticationCryptogram(_keySet.getStaticKeyDivData()).equals(_cardCryptogram))
				throw new InvalidDataException("Failed to verify card cryptogram");
		}

		_hostCryptogram = calculateHostAuthenticationCryptogram(_sessionCMacKeyValue,
				_cardChallenge, _hostChallenge);
	}

	public GpSecureChannel03SessionKeys(IGpSecureChannelKeySet keySet,
			Bytes keyDivData, boolean dummy) {
		super(keySet);

		_keySet.derive(keyDivData);
		_derivedKeySet = _keySet.getDerivedKeySet();

		_derivedKeySet.setKeySetVersion(_keySetVersion);
		_derivedKeySet.setDefault(_keySetVersionCmd == 0);
	}

	@Override
	protected Bytes calculateCardAuthenticationCryptogram(Bytes keyDivData, Bytes hostChallenge,
			Bytes cardChallenge) {
		// The parameters are ignored: constant 0 and length 8 give one CMAC block over the stored
		// challenges, cut to 8 bytes.
		return kdfInCounterMode(_sessionCMacKeyValue, 0, 8);
	}

	@Override
	public Bytes calculateCommandMac(Bytes data, Bytes icv) {
		// The caller's icv receives the full 16-byte CMAC over icv followed by data, so the next
		// command MAC chains from it; only the first 8 bytes are returned.
		icv.assign(Cryptography.getInstance().mac("AESCMAC", _sessionCMacKeyValue, null, new Bytes(icv).append(data)));
		return icv.getLeft(8);
	}

	@Override
	protected Bytes calculateHostAuthenticationCryptogram(Bytes keyDivData, Bytes hostChallenge,
			Bytes cardChallenge) {
		return kdfInCounterMode(_sessionCMacKeyValue, 1, 8);
	}

	@Override
	public Bytes decryptResponseData(Bytes data, Bytes counter) {

		if (data.getLength() == 0)
			return data;

		// The IV is the counter block enciphered in ECB mode under the session encryption key.
		// Empty data has already returned unchanged, so no IV is made for it.
		Bytes iv = Cryptography.getInstance().encipher("AES/ECB/NoPadding", _sessionCEncKeyValue, null, counter);
		return Cryptography.getInstance().decipher("AES/CBC/ISO9797-1M2Padding", _sessionCEncKeyValue, iv, data);

	}

	@Override
	public Bytes encryptCommandData(Bytes data) {
		return encryptCommandData(data, null);
	}

	@Override
	public Bytes encryptCommandData(Bytes data, Bytes counter) {

		if (data.getLength() == 0)
			return data;

		Bytes iv = Cryptography.getInstance().encipher("AES/ECB/NoPadding", _sessionCEncKeyValue, null, counter);
		return Cryptography.getInstance().encipher("AES/CBC/ISO9797-1M2Padding", _sessionCEncKeyValue, iv, data);
	}

	@Override
	public Bytes encryptData(Bytes data) {
		return encryptData(getDefaultDataEncryptionAlgorithm(), data);
	}

	@Override
	public Bytes encryptData(String algorithm, Bytes data) {
		// Uses the derived key set's data encryption key, not a session key; without one it
		// throws.
		if (_derivedKeySet.getDataEncKeyValue() == null)
			throw new InvalidDataException("secure channel data encryption key not available");

		return Cryptography.getInstance().encipher(algorithm,_derivedKeySet.getDataEncKeyValue(), null, data);
	}

	@Override
	public Bytes encryptIcv(Bytes icv) {
		return null;
	}

	@Override
	protected void generateSessionKeys() {
		// Each key is derived from its static key with its own constant, and is as long in bytes
		// as that static key.
		_sessionCEncKeyValue = kdfInCounterMode(_derivedKeySet.getScEncKeyValue(), 0x04,_derivedKeySet.getScEncKeyValue().getLength());
		_sessionCMacKeyValue = kdfInCounterMode(_derivedKeySet.getScMacKeyValue(), 0x06,_derivedKeySet.getScMacKeyValue().getLength());
		_sessionRMacKeyValue = kdfInCounterMode(_derivedKeySet.getScMacKeyValue(), 0x07,_derivedKeySet.getScMacKeyValue().getLength());
	}

	// Overloaded method to derive the session keys from the given context
	protected void generateSessionKeys(Bytes lCardcHostSequence) {
	
		// Generate Session Keys byCombining LHost ||LCard
		_sessionCEncKeyValue = kdfInCounterMode(_derivedKeySet.getScEncKeyValue(), 0x04,128,lCardcHostSequence);
		// With 128 bits requested and one counter block, each session key is a single 16-byte CMAC
		// whatever the static key length.
		_sessionCMacKeyValue = kdfInCounterMode(_derivedKeySet.getScMacKeyValue(), 0x06,128,lCardcHostSequence);
		_sessionRMacKeyValue = kdfInCounterMode(_derivedKeySet.getScMacKeyValue(), 0x07,128,lCardcHostSequence);
		
		set_sessionRMacKeyValue(_sessionRMacKeyValue);
		set_sessionCEncKeyValue( _sessionCEncKeyValue);
	}
		
	@Override
	protected String getDefaultDataEncryptionAlgorithm() {
		return "AES/CBC/ISO9797-1M1Padding";
	}

	protected Bytes kdfInCounterMode(Bytes derivedKeySet, int Skey, int length) {
		// Bytes 0-10 are zero, the constant goes at 11 and 12 stays a zero separator. The bit
		// length fills 13-14, and byte 15 is the counter.
		Bytes data = new Bytes(13);

		data.set(11, Skey); 

		// Length arrives in bytes and is written as a 2-byte bit count: 8 gives 0x0040, 16 gives
		// 0x0080, 24 gives 0x00C0.
		data.append(new Bytes((long) (length << 3), 2));
		data.append(0);
		data.append(_hostChallenge);
		data.append(_cardChallenge);

		Bytes key = new Bytes(0, length);  
		// One 16-byte CMAC per counter value. For 24 bytes, (24+15)/16 gives 2 passes, and
		// setLength cuts the 32 bytes to 24.
		for (int i = 1; i <= (length + 15) / 16; i++) {
			data.set(15, i);
			key.append(Cryptography.getInstance().mac("AESCMAC",
					derivedKeySet, null, data));
		}
		key.setLength(length);
		return key;
	}
	
	/**
	 * Here length is taken as bits and written as is, the counter is fixed at 1, and the full
	 * 16-byte CMAC is returned uncut. Asking for 64 bits still yields 16 bytes. If the CMAC
	 * throws, the error is printed and null is returned.
	 */
	public Bytes kdfInCounterMode(Bytes kValue, int Skey, int length,Bytes lCardcHostSequence) {
		
		//11 zero bytes preceding the derivation constant
		byte[] bKDFData_I = new byte[11];
		byte[] bZero = new byte[1];
	
		byte[] byData=null;
		byte byLabel=(byte) Skey;
		
		Bytes bCMacValue = null;

		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
			
			outputStream.write(bKDFData_I );
			outputStream.write(byLabel);    
			outputStream.write(bZero);      //Separator 0x00
			
			outputStream.write((length & 0xff00) >> 8); 
			outputStream.write((length & 0xff)); 
			
			outputStream.write(1); //Counter

			outputStream.write(lCardcHostSequence.toByteArray());
			
			byData=outputStream.toByteArray();
			
		}
		catch(Exception exp) {
			System.out.println("Error occured while combining the fixed data"+exp);
		}
		
		try
		{			
			bCMacValue = Cryptography.getInstance().mac("AESCMAC", new Bytes(kValue), null, new Bytes(byData));
		}
		catch(Exception exp) {
			System.out.println("Error occured while calculateCMACUsingTempKey"+exp);
		}
		
		return bCMacValue;
	}

	@Override
	public Bytes verifyResponseMac(Bytes encodedResponse, Bytes icv) throws GpSecureChannelException {
		Bytes data = null, mac = null, sw = null;

		try
		{
			// Read as data, an 8-byte MAC, then the 2-byte status word. A 20-byte response gives
			// 10 data bytes, the MAC at 10-17 and the status at 18-19; a split that throws becomes
			// a GpSecureChannelException.
			int iDataLen = encodedResponse.getLength() - 10;

			data = encodedResponse.getLeft(iDataLen);
			mac = encodedResponse.getMid(iDataLen, 8);
			sw = encodedResponse.getRight(2);
		}
		catch(Exception e)
		{
			throw new GpSecureChannelException("no or incomplete response MAC", e);
		}
		Bytes rmac = new Bytes(icv).append(data).append(sw);
		
		// Calculate MAC over ICV, data and status word
		rmac = Cryptography.getInstance().mac("AESCMAC" , _sessionRMacKeyValue , null, rmac);

		// Only the first 8 CMAC bytes are compared, and the data returned holds neither MAC nor
		// status word.
		if (!mac.equals(rmac.getLeft(8) ))
			throw new GpSecureChannelException("response MAC verification failed");

		return data;
	}

	
}

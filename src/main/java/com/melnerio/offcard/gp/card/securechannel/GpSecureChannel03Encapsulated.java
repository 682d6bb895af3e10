package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.DerLength;
import com.melnerio.offcard.util.ResponseApdu;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * SCP03 Encapsulated (EXTERNAL AUTHENTICATE in the secure channel )
 */
public class GpSecureChannel03Encapsulated extends GpSecureChannel {

	/**
	 * Only _counter is read in the shown code. It starts at 1 and is reset to 1 whenever a checked
	 * response has a status other than 9000.
	 */
	private static final BigInteger COUNTER_INCREMENT = new BigInteger("1", 10);
	protected BigInteger _counter = new BigInteger("1", 10);
	protected IChannel _OTAchannel = null;
	protected static GpSecureChannelSessionKeys oldSession = null;
    protected static GpSecureChannelSessionKeys tempSession = null; 
	protected Bytes _secureChannelApdu = null;

	private Bytes _secureChannelCommand=null;
	public long  _sequenceCounter=0;
	private  volatile boolean _appendGetResponse; 
	private Aid _aid;

	public GpSecureChannel03Encapsulated(IChannel channel, Bytes initializeUpdateResponse, IGpApduBuilder apduBuilder,
			GpSecureChannel03SessionKeys sessionKeys, IChannel OTAKeyUpdateChannel, SecurityLevel securityLevel, Aid backedAid) {
		super(channel, initializeUpdateResponse,apduBuilder);
		
		_aid=backedAid;
		
		// The chaining value starts as 16 zero bytes, one AES block.
		// createExternalAuthenticateCommand replaces it with the full CMAC of the handshake.
		_icv = new Bytes(16);
		try {
			// Byte 12 of the INITIALIZE UPDATE response is the implementation option. A response
			// too short to hold it falls back to 0x55.
			_implementationOption = (initializeUpdateResponse.get(12));			
		} catch (Exception e) {
			_implementationOption = 0x55;
		}

		_sessionKeys = sessionKeys;
		_OTAchannel = OTAKeyUpdateChannel;
		
		_level = securityLevel;

        // The field initializer makes this always true here. The counter is the three bytes that
        // start five from the end: for a 32-byte response, offsets 27 to 29.
        if ( _sequenceCounter == 0 )
            _sequenceCounter = initializeUpdateResponse.getRight(5).getLeft(3).getLong( 0, 3 );
	}

	/**
	 * Throws an exception if the desired security level is not supported.
	 * 
	 * @param securityLevel
	 *            The desired security level.
	 */
	protected void assertSecurityLevel(SecurityLevel securityLevel) {
		
		// Levels without response protection are always accepted. The rest need the R-MAC bit
		// (0x20), and EncMac also needs the R-ENC bit (0x40), in the implementation option.
		if ( securityLevel == SecurityLevel.Authenticated )
            return;
        if ( securityLevel == SecurityLevel.CMac )
            return;
        if (securityLevel == SecurityLevel.CEncCMac)
            return;
		if ( securityLevel == SecurityLevel.Mac && ( _implementationOption & 0x20 ) == 0x20 ) // R-MAC
            return;
		if ( securityLevel == SecurityLevel.CEncMac && ( _implementationOption & 0x20 ) == 0x20 ) // R-MAC
            return;
		if ( securityLevel == SecurityLevel.EncMac && ( _implementationOption & 0x60 ) == 0x60 ) // R-ENC && R-MAC
            return;

		throw new IllegalArgumentException("Security level " + securityLevel + " not supported");	
	}

    /**
     * Widens the counter to one 16-byte block: excess leading bytes are dropped and short values
     * are zero-padded on the left. For responses the first byte becomes 0x80, so counter 1 gives
     * 80 00 .. 00 01.
     */
    protected Bytes getCounter( boolean response ) {

        Bytes counter = new Bytes(_counter,false);

        if ( counter.getLength() > 16 )
            counter.remove( 0, counter.getLength() - 16 );

        if ( counter.getLength() < 16 )
            counter.insert( 0, 16 - counter.getLength(), 0 );

        if ( response )
            counter.set( 0, 0x80 );

        return counter;
    }

	public int getProtocolIdentifier() {
		return 3;
	}

	public void setCase4Mode(boolean case4Mode) {
		_appendGetResponse=case4Mode; // when true, a GET RESPONSE is appended after a command that carries data
	}

	/**
	 * Each pass puts a fresh INITIALIZE UPDATE and EXTERNAL AUTHENTICATE in front of the protected
	 * command and sends the whole buffer in one call. Only responses with 9000 are collected. A
	 * GET STATUS is sent again with P2 03 for the next entries while the card answers 9000; any
	 * other command is sent once.
	 */
	@Override
	protected ResponseApdu internalSend(CommandApdu command)
			throws TerminalException {
		
		ResponseApdu unCodedresponse = null, collectedResponse=new ResponseApdu(), encodedResponse = new ResponseApdu();
		Bytes mRmac = null, mCEnc=null, mIcv = null ;
		
		boolean case4Mode = false;

		do {
			
			CommandApdu unCiphiaredCommand  = new CommandApdu(command);
			
			// Le is dropped from commands that carry data. An Le-only command sets case4Mode, and
			// its Le is kept only when the encoded security level is 0.
			if (unCiphiaredCommand.getData().getLength() > 0 && unCiphiaredCommand.isLePresent())
            {
				unCiphiaredCommand.unsetLe();
				command = new CommandApdu(unCiphiaredCommand.toBytes());
            }
			else if (unCiphiaredCommand.getData().getLength() == 0 && unCiphiaredCommand.isLePresent())   // handle Ne only command manually !!
			{
				case4Mode = true;
				if( _level.getEncoded() != 0 ) {
					unCiphiaredCommand.unsetLe();
					command = new CommandApdu(unCiphiaredCommand.toBytes());
				}
			}
			
			CommandApdu commandToSend = new CommandApdu(command);
			
			// Must run before encryption and MAC. Building the prefix raises the sequence counter
			// and derives the session keys that the steps below use.
			_secureChannelCommand= getSecureChannelCommand();
			
			if(_level.usesCEnc()) {
				if(command.getData().getLength()>0) {
					Bytes encryptedCommandData = _sessionKeys.encryptCommandData(command.getData(),getCounter(false));	
					// commandToSend is a copy of command here, so command keeps its plain data.
					commandToSend.getData().assign(encryptedCommandData);
				}
			}

			if(_level.usesCMac()) {
				commandToSend = getCMacApdu(commandToSend);
			}
			
			if(_OTAchannel!=null)
			{
				
				if(command.getData().getLength()>0) {
					// The protected command follows the prefix in the same buffer. When
					// setCase4Mode(true) was called, a GET RESPONSE follows it.
					_secureChannelCommand= _secureChannelCommand.append(commandToSend.toBytes());
					//For GET RESPONSE 
					if (_appendGetResponse)
					_secureChannelCommand =	_secureChannelCommand.append(new Bytes("00 C0 00 00 00")); 
				}else {
					_secureChannelCommand= _secureChannelCommand.append(commandToSend.toBytes()); 
				}
				
				Bytes externalAuthenticateResponse = _OTAchannel.send(_secureChannelCommand);
				unCodedresponse= new ResponseApdu(externalAuthenticateResponse);

				if(unCodedresponse.getStatusWord()==0x9000) {
					// Checked with this pass's keys: with R-MAC the last 8 data bytes are the MAC,
					// verified and cut off, so 18 bytes keep 10; with R-ENC the rest is decrypted.
					collectedResponse=collectedResponse.append(responseCheckSCP03(unCodedresponse));
				
					encodedResponse = unCodedresponse;
					
					//Backing up existing SessionKeys and ICV
					mRmac = ((GpSecureChannel03SessionKeys) _sessionKeys).get_sessionRMacKeyValue();
					mCEnc = _sessionKeys.get_sessionCEncKeyValue();
					mIcv = _icv;
				}

				 if ( !case4Mode )
                     command.setP2( 0x03 );
			}
		} 
		while (command.getIns() == IGpApduBuilder.Ins.GetStatus && command.getData().getLength() > 0 && unCodedresponse.getStatusWord() == 0x9000); 

		// On a non-9000 status, the keys and ICV saved after the last 9000 exchange are put back.
		// If no exchange succeeded, the card's answer is returned, checked with its own keys.
		if (unCodedresponse.getStatusWord() != 0x9000)
		{
			if (mIcv == null)
				return responseCheckSCP03(unCodedresponse);
			((GpSecureChannel03SessionKeys)_sessionKeys).set_sessionRMacKeyValue( mRmac);
			_sessionKeys.set_sessionCEncKeyValue( mCEnc );
			_icv = mIcv;
		}
		
		// The last 9000 response is checked once more with its keys. In case-4 mode that result is
		// returned; otherwise the collected data is returned.
		ResponseApdu checkedResponse = responseCheckSCP03(encodedResponse);	
		
        if (case4Mode)
			collectedResponse = checkedResponse;
		return collectedResponse;
	}

	@Override
	protected void setSecurityLevel(SecurityLevel securityLevel) {
		_level = securityLevel;

		// Space reserved in each command for secure messaging: 8 bytes for the C-MAC, or 0x18 (24)
		// with encryption, which also leaves room for up to 16 bytes of padding.
		if ( _level.usesCMac() ) {
			if( _level.usesCEnc() )
				_apduBuilder.setMaxSecureDataLength(0x18);
			else
				_apduBuilder.setMaxSecureDataLength(0x08);
		}
		else {
			_apduBuilder.setMaxSecureDataLength(0x00);
		}
	}
	

	/**
	 * Returns INITIALIZE UPDATE (P1 0x30) with a new random 8-byte host challenge, then four fixed
	 * bytes, then the EXTERNAL AUTHENTICATE built below.
	 */
	public Bytes getSecureChannelCommand() throws TerminalException {
		
		ByteArrayOutputStream out = null;
		DataOutputStream dataOut = null;
		
		_sequenceCounter++;

		//Take the low 3 bytes of the Sequence Counter
		out = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(out);
        
		try {
			// writeLong is big-endian, so getRight(3) keeps the low 24 bits: 0x0102030A gives 02
			// 03 0A. The value wraps after 0xFFFFFF.
			dataOut.writeLong(_sequenceCounter);
			dataOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Bytes bSeqCounter = new Bytes(out.toByteArray()).getRight(3);
		
		//Input PArameters
		Bytes hostChallenge = Cryptography.getInstance().getRandom(8);
		Bytes aidBytes = new Bytes(_aid.toByteArray());

		CommandApdu initializeUpdateCmd = _apduBuilder.getInitializeUpdateApdu(0x30, 0x00, hostChallenge);
		
		//Get extenal Authentication Command
		Bytes extenalAuthenticationCommand = createExternalAuthenticateCommand(hostChallenge, aidBytes, bSeqCounter);
		
		return initializeUpdateCmd.toBytes().append(new Bytes("C0 00 00 1C")).append(extenalAuthenticationCommand);
	}

	/**
	 * The card challenge is derived, not read: KDF label 0x02 over sequence counter || AID with
	 * the key set's ENC key, first 8 bytes. The result is 84 82 P1 P2, length, host cryptogram and
	 * an 8-byte MAC.
	 */
	public Bytes createExternalAuthenticateCommand(Bytes hostChallenge, Bytes aid, Bytes bSeqCounter) throws TerminalException {
		byte[] secretI = new byte[8], hostCryptogram = new byte[8], data = null;
		byte[] looffset = new byte[1];

		byte[] bData = new byte[16], mlastMsgPlString = null;
		try {

			//combine 3 bytes SeqCounter and Application Aid (i.e., SD Aid)
			byte[] bComb=Bytes.combineByteArrays(bSeqCounter.toByteArray(), aid.toByteArray());	
			Bytes byCombl= new Bytes(bComb);
		
			//Start the Combined value in Key Derivation Function
			Bytes bDerivedData = ((GpSecureChannel03SessionKeys) _sessionKeys).kdfInCounterMode(_sessionKeys.getKeySet().getScEncKeyValue(), 0x02, 64, byCombl);
			Bytes bFirstEightBytes = bDerivedData.getLeft(8); //this is the card challenge derived from sequence counter and AID
		
			byte[] mShost_cryptogram = null;

				byte[] zeroByte = new byte[1];

				//Combine host challenge and card challenge
				byte[] combineHostAndBseq=Bytes.combineByteArrays(hostChallenge.toByteArray(), bFirstEightBytes.toByteArray());
				// Order matters: session keys must be regenerated from this context before the
				// host cryptogram, because the cryptogram uses the new S-MAC key.
				Bytes lCardcHostSequence = new Bytes(combineHostAndBseq);
				
				//Generate Session keys using host challenge and card challenge
				((GpSecureChannel03SessionKeys) _sessionKeys).generateSessionKeys(lCardcHostSequence);
				
				//Generate Host Cryptogram to Derive Host Cryptogram 8 Bytes
				bDerivedData = ((GpSecureChannel03SessionKeys) _sessionKeys).kdfInCounterMode(((GpSecureChannel03SessionKeys) _sessionKeys)._sessionCMacKeyValue, 0x01, 64, lCardcHostSequence);
			    mShost_cryptogram=bDerivedData.toByteArray();	
				// The KDF returns one 16-byte CMAC block, and only its first 8 bytes form the host
				// cryptogram.
				System.arraycopy(mShost_cryptogram, 0,hostCryptogram, 0,hostCryptogram.length);
		
             // The 8-byte cryptogram plus the 8-byte MAC gives 16, coded as the single byte 0x10.
             byte[] lengthInBytes = DerLength.getDERCodedLength(8+hostCryptogram.length); //host cryptogram plus 8 bytes MAC
			
             System.out.println("Lcc (Length) Value for MAC Input : "+new Bytes(lengthInBytes));
             
		     // P1 is the encoded security level, with the one-byte zero array used for level 0. P2
		     // is always zero.
		     byte[] finalPlString = DerLength.combineByteArrays(DerLength.intToByteArray(0x84, true),DerLength.intToByteArray(0x82, true), 
		    		 (_level.getEncoded() == 0 ?  looffset : DerLength.intToByteArray(_level.getEncoded(), true)),zeroByte);

		     mlastMsgPlString = finalPlString;
			
		    //MAC input: 16 zero bytes chaining value, command header, length and host cryptogram
		    byte[] secPlString_II = DerLength.combineByteArrays(bData,finalPlString,lengthInBytes,hostCryptogram);
			
			// The full 16-byte CMAC stays in _icv as the chaining value for the next command MAC.
			// Only its first 8 bytes go into the command.
			Cryptography cryptography = Cryptography.getInstance();
			
			//Calculate Mac Value over GP Data
			_icv = cryptography.mac("AESCMAC", _sessionKeys._sessionCMacKeyValue, null,
					new Bytes(secPlString_II));

			//Take the first 8Bytes as MAC Value
			System.arraycopy(_icv.toByteArray(), 0, secretI, 0, 8);
			
			//Combine all the input parameters
			byte[] pl = DerLength.combineByteArrays(mlastMsgPlString,lengthInBytes , hostCryptogram, secretI);	
			data = pl;
			System.out.println("lExternalAuthenticateCommand with MAC : "+new Bytes(data));
			
		
		} catch (Exception e) {
			// Only the message is kept, and the original exception is not attached as a cause.
			throw new TerminalException(
					"Exception occured in createExternalAuthenticateCommand:"
							+ e.getMessage());
		}
		return new Bytes(data);
	}
	
	
	
	public void initializeAuthentication(IGpSecureChannelKeySet keySet) {
	}

	@Override
	public Bytes decryptData(Bytes bytes) {
		return null;
	}

	protected ResponseApdu internalChainingSend(CommandApdu command, Bytes nextCommandData)
	{
		return null;
	}
	
	/**
	 * Responses without data pass unchecked. Otherwise the whole response, status word included,
	 * is passed on, matching the data || MAC || SW split in verifyResponseMac.
	 */
	protected ResponseApdu getVerifiedResponse(ResponseApdu response) throws GpSecureChannelException
    {
        if ( response.getData().getLength() == 0 )
            return response;

        Bytes verifiedData = _sessionKeys.verifyResponseMac(response.toBytes(), _icv);
        
        return new ResponseApdu( verifiedData, response.getStatusWord() );
    }
	
	private ResponseApdu responseCheckSCP03(ResponseApdu response) throws GpSecureChannelException
	{
		try
		{	
			// The MAC is verified before decryption. Decryption uses the response counter block.
			if (_level.usesRMac())
				 response = getVerifiedResponse(response);
			
			if (_level.usesREnc())
				if (response.getData().getLength() > 0)
				{
					Bytes plainResult = _sessionKeys.decryptResponseData(response.getData(), getCounter( true ));
					response.getData().assign(plainResult);
				}
		}
		finally
		{
			// Runs even when MAC verification throws.
			if (response.getStatusWord() != 0x9000)
                	_counter = new BigInteger("1", 10);
		}
		return response;
	}

	public void close() {
		// Level None also sets the maximum secure data length to 0.
		setSecurityLevel(SecurityLevel.None);
	}

}

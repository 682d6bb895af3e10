package com.melnerio.offcard.gp;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.GpCardTypeRegistry;
import com.melnerio.offcard.gp.card.components.ICardApplet;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentFactory;
import com.melnerio.offcard.gp.card.components.ICardPackage;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.GpCardRecognitionData;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

import java.util.HashMap;
import java.util.Map;

/** 
 * Centralized service class providing access to all GlobalPlatform related functionality.
 * Provides remote access to all deployed on-card components and exerts their management functionalities. 
 * 
 * <p>The card types which can be handled are registered in the class {@link GpCardTypeRegistry}.</p>
 * 
 * <p>Prior to any remote access to a GlobalPlatform card the type of card must be determined.
 * This can be done by calling {@link GpService#autodetect()}.
 * This method can only identify card/ISD types which are registered in {@link GpCardTypeRegistry}.<br>
 * The default card type is {@link com.melnerio.offcard.gp.card.GpCardType#GlobalPlatform211}.  
 * </p>
 */
public class GpService 
{
	/**
	 * Used until autodetect or setCardType picks another type.
	 */
	protected GpCardType					_cardType = GpCardType.GlobalPlatform211;
	protected IChannel 						_channel;
	protected IGpIssuerSecurityDomain 		_issuerSecurityDomain;
	protected GpKeyRepository 				_keyRepository = new GpKeyRepository();
	/**
	 * Maps Aid to security domain, so lookups depend on Aid equality and hash.
	 */
	protected Map							_securityDomainCache = new HashMap();
	protected GpSecureChannel.SecurityLevel	_securityLevel = GpSecureChannel.SecurityLevel.CMac;		

	
	/** 
	 * Standard GlobalPlatform service.<br>
	 * @param channel
	 * The communication channel to use. 
	 */
	public GpService(IChannel channel)
	{
		// Every operation goes through this channel.
		if (channel == null)
			throw new NullPointerException("channel must not be null");
		
		_channel = channel;
	}
	

	/** 
	 * Tries to identify and determine the type of card used as well as the AID of the ISD to be selected.
	 * Can only identify card types registered in {@link GpCardTypeRegistry}.<br>
	 * 
	 * <p>The algorithm tries the following steps until a card could be identified and is selectable:<br>
	 * 1. The card type can be determined right away. The ISD is then selected with the null AID,
	 *    the default AID of the card type ({@link GpCardType#getDefaultAid()}) or the AID read from the card;
	 *    the order depends on the property "Cmd.Select.Isd" of the GP version.<br>
	 * 2. Otherwise the ISD is selected with the null AID, each registered default AID and the AID read from the card,
	 *    and the card type is determined after each successful selection.<br>
	 * 3. The card is reset, the card type is determined and the AID read from the card is used.<br>
	 * If all attempts fail, the previous ISD AID is restored.
	 * </p>
	 * 
	 * @return 
	 * 		true 	if successful 
	 * 		false 	otherwise
	 */
	public boolean autodetect()
	{
		// Saved so a failed detection leaves the ISD AID as it was.
		Aid oldAid = getIssuerSecurityDomainAid();

		// Try 1: 
		//	  Card is unreset and card is known
		if (autodetectCardType(false) > 0)
		{
			// "Cmd.Select.Isd", default true, puts the null AID first. When false, the card type's
			// default AID comes first and the null AID last.
			if (getIssuerSecurityDomainInstance().getGpVersion().getProperties().getBooleanProperty("Cmd.Select.Isd", true))
			{
				if (autodetectAid(null)) // null-AID is the default ISD-AID of a card
					return true;

				if (autodetectAid(getCardType().getDefaultAid()))
					return true;  
				
				if (autodetectGetAid()) 
					return true;	
			}
			else
			{
				if (autodetectAid(getCardType().getDefaultAid()))
					return true;  

				if (autodetectGetAid()) 
					return true;	
				
				if (autodetectAid(null)) // null-AID is the default ISD-AID of a card
					return true;				
			}
		}
		else
		{
			// Try 2:
			//	  there's a deployed ISD with a valid cardtype 
			if (autodetectAid(null)) // null-AID is the default ISD-AID of a card
			{
				// autodetectCardType gives +1 when a registered type was set, 0 when the card
				// answered with an unregistered type, and -1 when the read failed. 0 ends
				// detection with false at once; -1 goes on to the next candidate.
				int idcardtype = autodetectCardType(true);
				if (idcardtype > 0)
					return true;
				else if (idcardtype == 0)
					return false;    			
			}

			// Try 3: 
			//	  lets try all default AIDs
			Aid[] defaultAids = GpCardTypeRegistry.getInstance().getDefaultAids();
			// Only AIDs registered in GpCardTypeRegistry are tried, in registry order.
			for (int i = 0; i < defaultAids.length; ++i)
			{
				if (autodetectAid(defaultAids[i]))
				{
					int idcardtype = autodetectCardType(true);
					if (idcardtype > 0)
						return true;
					else if (idcardtype == 0)
						return false;    			
				}
			} 


			// Try 4: 
			//	  Lets try the card AID for this ISD
			if (autodetectGetAid())
			{
				int idcardtype = autodetectCardType(true);
				if (idcardtype > 0)
					return true;
				else if (idcardtype == 0)
					return false;    			
			}			
		}

		// A reset that fails with TerminalException falls through to restoring the old AID. After
		// a reset the type is read without restoring, since the AID comes from tag 4F next.
		try
		{
			// Try 5: 
			//	  all others failed... lets reset the card
			getChannel().reset("Reset");
			// Maybe the card is already known
			int idcardtype = autodetectCardType(false);

			// Try 6:   
			//	  use the card AID read from the card
			if (autodetectGetAid())
			{
				// The type read before the lookup counts only if the AID from the card could be
				// selected.
				if (idcardtype > 0) 
					return true;
				else if (idcardtype == 0)
					return false;    			
			}
		}
		catch (TerminalException e)
		{
		}

		// Restore last AID
		setIssuerSecurityDomainAid(oldAid);

		return false;		
	}

	
	/**
	 * Sets the AID on the ISD instance even when select fails. Only TerminalException counts as
	 * failure; other exceptions propagate.
	 */
	private boolean autodetectAid(Aid aid) 
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		isd.setAid(aid); 
	
		try 
		{ 
			isd.select(); 
			return true; 
		} 
		catch (TerminalException e) {}		

		return false;
	}
	
	
	private int autodetectCardType(boolean restoreAid) 
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance(); // It is always only 1 instance

		// The AID is read before setCardType, which discards the ISD instance when the type
		// changes. Restoring then writes the AID into the new instance.
		Aid aid = isd.getAid();
		try
		{
			GpCardProductionLifeCycleData card = isd.getCardProductionLifeCycleData();
			// Production data with no registered type yields 0, which is kept apart from a failed
			// read.
			GpCardType cardType = GpCardTypeRegistry.getInstance().getCardType(card);
			if (cardType == null)
				return 0;    			
			
			setCardType(cardType);

			return +1;
		}
		catch (Exception e) {}
		finally
		{
			// The finally block runs on every path, so with restoreAid the AID is restored also
			// when returning +1 or 0.
			if (restoreAid)
				setIssuerSecurityDomainAid(aid);
		}
		
		return -1;
	}
	
	
	private boolean autodetectGetAid()
	{
		try
		{
			// Tag 4F is read from the ISD currently selected. An empty value or any exception
			// gives false.
			Bytes aid = getIssuerSecurityDomainInstance().getData(new Tag("4F"));

			if (!aid.isEmpty())
				if (autodetectAid(new Aid(aid)))
					return true;
		}
		catch (Exception e) {}

		return false;
	}

	
	/** 
	 * Deletes one or several CardComponents from the card.
	 * A Secure Channel with the configured security level is established for this operation.
	 * 
	 * @param aid
	 * 		Specifies the AID of CardComponent to be deleted.<br>
	 * 		May be the AID of ExecutableLoadFile or ExecutableModule to delete all Applications associated with this Package.<br>
	 * 		May be one of the ELF-AIDs of Objects to delete all Objects associated with this ELF-AID.<br>
	 *      May be the AID of ExecutableLoadFile and ExecutableModule to delete all Applications 
	 * 		and all its associated Packages.<br>
	 * 		May be the AID of Applications to delete all associated Applications.<br>
	 * 		May be the AID of the ISD to self destruction (see Note)<br>
	 * 
	 * <p><strong>Note:</strong> May destroy the whole card content because ISD gets deleted as well!</p>
	 * 
	 * @param force 	If set to true, the delete operation is performed even if the specific card component is referenced.
	 * @see 			GpChannelState
	 */
	public void delete(Bytes aid, boolean force) throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		
		// ensureSecured returns the channel state from before the call. The finally block puts it
		// back even when the command fails, so the state set up here is not left behind.
		GpChannelState oldSecurityLevel = ensureSecured(isd);

		try
		{
			isd.delete(aid, force);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}

	
	/** 
	 * Deletes one or several CardComponents from the card.
	 * A Secure Channel with the configured security level is established for this operation.
	 * <p><strong>Note:</strong> May destroy the whole card content because ISD gets deleted as well!</p>
	 * 
	 * @param aid
	 * 		Specifies the AID of CardComponent to be deleted.<br>
	 * 		May be the AID of ExecutableLoadFile or ExecutableModule to delete all Applications associated with this Package.<br>
	 * 		May be one of the ELF-AIDs of Objects to delete all Objects associated with this ELF-AID.<br>
	 *      May be the AID of ExecutableLoadFile and ExecutableModule to delete all Applications 
	 * 		and all its associated Packages.<br>
	 * 		May be the AID of Applications to delete all associated Applications.<br>
	 * 		May be the AID of the ISD to self destruction (see Note)
	 * @param force 
	 * 		If set to true, the delete operation is performed even if the specific card component is referenced.
	 * @see 
	 * 		GpChannelState
	 */	
	public void deleteCardComponent(Bytes aid, boolean force)  throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		
		GpChannelState oldSecurityLevel = ensureSecured(isd);

		try
		{
			isd.deleteCardComponent(aid, force);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}

	
	/**
	 * Deletes one or several CardComponents from the card.
	 * A Secure Channel with the configured security level is established for this operation.
	 * <p><strong>Note:</strong> May destroy the whole card content because ISD gets deleted as well!</p>
	 * 
	 * @param aidList
	 * 		Specifies the AID of CardComponent to be deleted.<br>
	 * 		has the same rules as the method deleteCardComponent(aid, force).
	 * @param force
	 * 		If set to true, the delete operation is performed even if the specific card component is referenced.
	 * @see 
	 * 		GpChannelState
	 */
	public void deleteCardComponent(Bytes[] aidList, boolean force)  throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		// The whole list is sent after a single secure channel setup.
		GpChannelState oldSecurityLevel = ensureSecured(isd);

		try
		{
			isd.deleteCardComponent(aidList, force);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}
	
	
	/**
	 * Deletes cryptographic keys from the card.<br>
	 * Please, appropriate care must be taken because the KeyRepository of this GpService object 
	 * does not get updated when deleting a key here. 
	 * 
	 * @param keyVersion
	 * 		Specifies the version of key to be deleted. 
	 * @param keyId
	 * 		Specifies the ID of key to be deleted. 
	 */
	public void deleteKey(int keyVersion, int keyId)  throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		GpChannelState oldSecurityLevel = ensureSecured(isd);

		try
		{
			isd.deleteKey(keyVersion, keyId);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}
	

	// Ensures that the secure channel has the correct status for current security level
	protected GpChannelState ensureSecured(IGpApplet securityDomain)  throws TerminalException
	{
		return securityDomain.ensureSecured(0, _keyRepository, _securityLevel);
	}
		
	
	/**
	 * Extradites CardComponent from delegated SecurityDomain.
	 * 
	 * @param protocolData
	 * 		The text values managed in protocolData are depending on the current card.<br>
	 * 		Note: Some protocolData values are mandatory for a successful extradite operation.
	 */
	public void extradite(Map protocolData)  throws TerminalException
	{
		// A missing entry gives null, which selects the ISD. An entry of another type throws
		// ClassCastException.
		Aid securityDomainAidStr = (Aid) protocolData.get("Delegated Management Security Domain AID");
		
		IGpSecurityDomain securityDomain = getSecurityDomainInstance(securityDomainAidStr);

		GpChannelState oldSecurityLevel = ensureSecured(securityDomain);

		try
		{
			securityDomain.extradite(protocolData);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}
	
	
	/** 
	 * Gets the Applets of this card.
	 * 
	 * @return
	 * 		A list which contains information about each Applet.
	 */
	public ICardApplet[] getApplets()  throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		GpChannelState oldSecurityLevel = ensureSecured(isd);

		try
		{
			return isd.getApplets();
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}
	

	/**
	 * Gets the life cycle data from production.
	 * 
	 * @return
	 * 		A container for CardProductionLifeCycleData providing all values gathered from production.
	 */
	public GpCardProductionLifeCycleData getCardProductionLifeCycleData()  throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		// Read-only queries only ensure selection; no secure channel is opened.
		GpChannelState oldSecurityLevel = isd.ensureSelected();

		try
		{
			return isd.getCardProductionLifeCycleData();
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}
	

	/**
	 * Gets the Card Recognition Data from production.
	 * 
	 * @return
	 * 		A container for Card Recognition Data providing all values gathered from production.
	 */
	public GpCardRecognitionData getCardRecognitionData()  throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		GpChannelState oldSecurityLevel = isd.ensureSelected();

		try
		{
			return isd.getCardRecognitionData();
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}

	
	/** 
	 * Gets the type of card/ISD note bound to this ISD object.
	 * @return
	 * 		The GpCardType which is currently active.
	 */
	public GpCardType getCardType()
	{
		return _cardType;
	}
	

	/** 
	 * Gets the smart card to which this GpService is connected.
	 * @return
	 * 		The channel to the card.
	 */
	public  IChannel 	getChannel()
	{
		return _channel;
	}
	
	
	/**
	 * Gets the Securitydomain's additional data from the card.
	 * 
	 * @param tag
	 * 		TLV-tag which identifies the data object in the registry. The tag values are system depending.
	 * @return
	 * 		A buffer containing the response data.
	 */
	public Bytes getData(Tag tag)  throws TerminalException
	{
		// Always addresses the ISD, whatever security domains are cached.
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		GpChannelState oldSecurityLevel = isd.ensureSelected();

		try
		{
			return isd.getData(tag);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}	

	
	/**
	 * Gets the application's additional data from the card.
	 * 
	 * @param aid
	 * 		The AID of the security domain or null, if you want to get the data of the ISD.
	 * @param tag
	 * 		TLV-tag which identifies the data object in the registry. The tag values are system depending.
	 * @return
	 * 		A buffer containing the response data.
	 */
	public Bytes getData(Aid aid, Tag tag)  throws TerminalException
	{
		// A null or empty aid, or the ISD's own AID, addresses the ISD.
		IGpSecurityDomain sd = getSecurityDomainInstance(aid);
		GpChannelState oldSecurityLevel = sd.ensureSelected();

		try
		{
			return sd.getData(tag);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}
	

	/**
	 * Gets information about the available memory space on the card.
	 * 
	 * @param memoryResource
	 * 		Specifies which memory resource shall be read from the card.
	 * @return
	 * 		Total free memory of memoryResource <br>
	 * 		The return value contains the amount of total free memory that is ready to be used for further CardComponent deployment
	 */
	public int getFreeSpace(IGpIssuerSecurityDomain.MemoryResource memoryResource)  throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		GpChannelState oldSecurityLevel = isd.ensureSelected();

		try
		{
			return isd.getFreeSpace(memoryResource);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}
	
		
	/**
	 * Gets the AID of the ISD to use for communication with the card. 
	 * This is a convenient abbreviation for {@link GpService#getIssuerSecurityDomain()}.{@link IGpIssuerSecurityDomain#getAid()}.
	 */
	public Aid getIssuerSecurityDomainAid()
	{
		return getIssuerSecurityDomainInstance().getAid();
	}
	
	
	/** 
	 * Gets the interface to the ISD.
	 * @return
	 * 		The IGpIssuerSecurityDomain which is currently active.
	 */
	public IGpIssuerSecurityDomain getIssuerSecurityDomain()
	{
		return getIssuerSecurityDomainInstance();
	}
	

	/**
	 * Gets the instance of the ISD to use for communication with the card.
	 * If no current instance exists, a new instance will be created.
	 * The instance will be retrieved from the cardFactory of the current cardType.
	 */
	protected IGpIssuerSecurityDomain getIssuerSecurityDomainInstance()
	{
		// Created on first use from the current card type's factory. setCardType clears it so the
		// next call uses the new factory, and an AID set on the discarded instance is not carried
		// over.
		if (_issuerSecurityDomain == null)
		{
			ICardComponentFactory cf = _cardType.getCardComponentFactory();
			_issuerSecurityDomain = (IGpIssuerSecurityDomain)cf.create(ICardComponent.Type.IssuerSecurityDomain, getChannel(), null);				
			_issuerSecurityDomain.setCardComponentFactory(cf);
		}
			
		return _issuerSecurityDomain;
	}

	
	/** 
	 * Gets the KeyRepository for this object.
	 * 
	 * @return
	 * 		the KeyRepository for this object.
	 */
	public GpKeyRepository getKeyRepository()
	{
		return _keyRepository;
	}
	
	
	/**
	 * Gets the installed packages on the Card. 
	 * 
	 * @return
	 * 		A list which contains information about each package.
	 */
	public ICardPackage[] getPackages()  throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		
		GpChannelState oldSecurityLevel = ensureSecured(isd);
		try
		{
			return isd.getPackages();
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}


	/**
	 * Gets the instance of the SD to use for communication with the card.
	 * If aid is null, empty or the AID of the ISD, the associated ISD is used.
	 * Other instances are created once per AID and cached.
	 */
	protected IGpSecurityDomain getSecurityDomainInstance(Aid aid)
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();

		// Compared with the ISD's current AID, so changing that AID changes which AIDs map to the
		// ISD.
		if (aid == null || aid.isEmpty() || aid.equals(isd.getAid()))
			return isd;

		// One instance per AID, kept until the card type changes.
		IGpSecurityDomain securityDomain = (IGpSecurityDomain)_securityDomainCache.get(aid);
		if (securityDomain == null)
		{
			ICardComponentFactory cf = _cardType.getCardComponentFactory();
			securityDomain = (IGpSecurityDomain)cf.create(ICardComponent.Type.SecurityDomain, getChannel(), aid);
			securityDomain.setCardComponentFactory(cf);
			_securityDomainCache.put(aid, securityDomain);
		}

		return securityDomain;
	}
	

	/**
	 * Gets the SecurityDomains of this card.
	 * 
	 * @return
	 * 		A list which contains information about each SecurityDomain.
	 */
	public IGpSecurityDomain[] getSecurityDomains()  throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		GpChannelState oldSecurityLevel = ensureSecured(isd);

		try
		{
			return isd.getSecurityDomains();
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}
	
	
	/**
	 * Installs an executable Application and adds the 
	 * Application Life Cycle State and the Application Privileges to the registry.
	 * 
	 * @param protocolData
	 * 		The text values managed in protocolData are depending on the current card.<br>
	 * 		Note: Some protocolData values are mandatory for a successful install operation.
	 * @param forLoad
	 * 		True means that install for load will be performed, false means for install 
	 */
	public void install(Map protocolData, boolean forLoad)  throws TerminalException
	{
		// Same map key as load, makeSelectable and extradite.
		Aid securityDomainAidStr = (Aid) protocolData.get("Delegated Management Security Domain AID");
		
		IGpSecurityDomain sd = getSecurityDomainInstance(securityDomainAidStr);

		GpChannelState oldSecurityLevel = ensureSecured(sd);

		try
		{
			sd.install(protocolData, forLoad);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}		
	}
	
	
	/**
	 * Loads an executable load file to the card.
	 * A Secure Channel with the configured security level is established for this operation.
	 * 
	 * @param protocolData
	 * 		The text values managed in protocolData are depending on the current card.<br>
	 * 		Note: Some protocolData values are mandatory for a successful load operation.
	 */
	public void load(Map protocolData)  throws TerminalException
	{
		Aid securityDomainAidStr = (Aid) protocolData.get("Delegated Management Security Domain AID");
		
		IGpSecurityDomain sd = getSecurityDomainInstance(securityDomainAidStr);

		GpChannelState oldSecurityLevel = ensureSecured(sd);

		try
		{
			sd.load(protocolData);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}		
	}


	/** 
	 * Sets the status of the collected card objects to SELECTABLE and updates any associated privileges.<br>
	 * 
	 * @param protocolData
	 * 		The text values managed in protocolData are depending on the current card.<br>
	 * 		Note: Some protocolData values are mandatory for a successful makeSelectable operation.
	 */
	public void makeSelectable(Map protocolData)  throws TerminalException
	{
		Aid securityDomainAidStr = (Aid) protocolData.get("Delegated Management Security Domain AID");
		
		IGpSecurityDomain sd = getSecurityDomainInstance(securityDomainAidStr);

		GpChannelState oldSecurityLevel = ensureSecured(sd);

		try
		{
			sd.makeSelectable(protocolData);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}		
	}
	
	
	/**
	 * Loads an SDs additional data to the card.
	 * 
	 * @param tlv
	 * 		TLV-tag and data which identifies the data object in the registry. The tag values are system depending. 
	 */
	public void putData(Tlv tlv)  throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		
		GpChannelState oldSecurityLevel = ensureSecured(isd);
	
		try
		{
			isd.putData(tlv);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}	
	}

	
	/**
	 * Loads an SDs additional data to the card.
	 * 
	 * @param aid
	 * 		The AID of the security domain or null, if you want to use the ISD.
	 * @param tlv
	 * 		TLV-tag and data which identifies the data object in the registry. The tag values are system depending. 
	 */
	public void putData(Aid aid, Tlv tlv)  throws TerminalException
	{
		// Same null rule as getData(Aid, Tag); a null aid addresses the ISD.
		IGpSecurityDomain sd = getSecurityDomainInstance(aid);
		
		GpChannelState oldSecurityLevel = ensureSecured(sd);
	
		try
		{
			sd.putData(tlv);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}	
	}

	
	/**
	 * Puts cryptographic keys to the card, to be used with the Security Domain
	 * identified by the AID of the key set.<br>
	 * A Secure Channel with the configured security level is established for this operation.
	 * 
	 * @param keyVersion
	 * 		The key version to use.
	 * @param keySet
	 * 		The keys to store.
	 */
	public void putKey(int keyVersion, IGpKeySet keySet)  throws TerminalException
	{
		// The target domain comes from the key set's AID, and a null AID addresses the ISD.
		IGpSecurityDomain sd = getSecurityDomainInstance(keySet.getAid());

		GpChannelState oldSecurityLevel = ensureSecured(sd);

		try
		{
			sd.putKey(keyVersion, keySet);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}

	
	/**
	 * Sets the type of card/ISD note bound to this ISD object.
	 * @param cardType
	 * 		One CardType of the CardType Registry. See {@link GpCardTypeRegistry} for further details.
	 * <p> If the CardType changes, the cached security domains, the ISD instance and the ChannelState are reset.</p>
	 */
	public void setCardType(GpCardType cardType) 
	{ 
		// With the same type, instances, cache and channel state are all kept.
		if (_cardType.equals(cardType))
			return;
		
		_cardType = cardType; 
		// The cached domains and the ISD were built by the old type's factory, so they are
		// dropped.
		_securityDomainCache.clear();
		_issuerSecurityDomain = null;
		_channel.setChannelState(null); // Select needed!
	}
	

	/**
	 * Sets the AID of the ISD to use for communication with the card. 
	 * This is a convenient abbreviation for {@link GpService#getIssuerSecurityDomain()}.{@link IGpIssuerSecurityDomain#setAid(Aid)}.
	 * <p>This does <strong>not</strong> invoke any communication to the card.</p>
	 * 
	 * @param aid
	 * 		The AID for the ISD. 
	 * @see 				GpService#autodetect()
	 */
	public void setIssuerSecurityDomainAid(Aid aid)
	{
		getIssuerSecurityDomainInstance().setAid(aid);
	}

	
	/** 
	 * Sets the Security Level bound to this ISD object.
	 * @param securityLevel
	 * 		The requested SecurityLevel; must not be null or None.
	 */
	public void setSecurityLevel(GpSecureChannel.SecurityLevel securityLevel)
	{
		if (securityLevel == null)
			throw new IllegalArgumentException("No security level specified");
		
		// ensureSecured always passes this level, so None is rejected here. The default is CMac.
		if (securityLevel == GpSecureChannel.SecurityLevel.None)
			throw new IllegalArgumentException("Security level "+securityLevel+" not allowed");
		
		_securityLevel = securityLevel;
	}

	
	/**
	 * Changes the life cycle state through the ISD under a secure channel.
	 */
	public void setStatus(IGpLifeCycleState inState) throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		
		GpChannelState oldSecurityLevel = ensureSecured(isd);
	
		try
		{
			isd.setStatus(inState);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}	
	}
	

	/** 
	 * Sets additional data.
	 * 
	 * @param tlv
	 * 		TLV-tag which identifies the data object in the registry. The tag values are system depending.<br>
	 */
	public void updateData(Tlv tlv)  throws TerminalException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
		
		GpChannelState oldSecurityLevel = ensureSecured(isd);
	
		try
		{
			isd.updateData(tlv);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}	
	}

	
	/** 
	 * Sets additional data.
	 * 
	 * @param aid
	 * 		The AID of the security domain or null, if you want to use the ISD.
	 * @param tlv
	 * 		TLV-tag which identifies the data object in the registry. The tag values are system depending.<br>
	 */
	public void updateData(Aid aid, Tlv tlv)  throws TerminalException
	{
		IGpSecurityDomain sd = getSecurityDomainInstance(aid);
		
		GpChannelState oldSecurityLevel = ensureSecured(sd);
	
		try
		{
			sd.updateData(tlv);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}	
	}

	
	/** 
	 * Updates (or overrides) the registry information that is associated with a card component.
	 * The card component can be a Package, an Application or an Object. <br>
	 * 
	 * @param protocolData
	 * 		The text values managed in protocolData are depending on the current card.
	 * 		The security domain used is taken from the entry "Associated Security Domain AID".
	 */
	public void updateRegistry(Map protocolData)  throws TerminalException
	{
		// Reads "Associated Security Domain AID", not the delegated management key used by install
		// and load.
		Aid securityDomainAidStr = (Aid) protocolData.get("Associated Security Domain AID");
		IGpSecurityDomain sd = getSecurityDomainInstance(securityDomainAidStr);

		GpChannelState oldSecurityLevel = ensureSecured(sd);
		
		try
		{
			sd.updateRegistry(protocolData);
		}
		finally
		{
			_channel.setChannelState(oldSecurityLevel);
		}
	}
}

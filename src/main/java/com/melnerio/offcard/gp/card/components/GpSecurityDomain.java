/*
 * Drives GlobalPlatform card content management from the host side. Each operation asks the
 * inherited _apduBuilder for one or more command APDUs, sends them in order through the inherited
 * send, attaches the matching response-message table and requires status 9000. Boolean properties
 * of getGpVersion() decide which command variants may be used, and some operations throw before
 * anything is sent when a property is off. GET STATUS data is gathered across continuation
 * responses, including over the OTA channel, and then parsed by an iterator into component
 * properties. getCardComponents turns those properties into controllers through the component
 * factory, and key deletion and PUT KEY keep the shared _keySetCache in line with what the card
 * now holds.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.apdu.IGetStatusResponseIterator;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel03;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannelException;
import com.melnerio.offcard.gp.keysets.GpKeyInformation;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpResponseMessages;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Card component controller for GlobalPlatform security domains.
 */
public class GpSecurityDomain extends GpApplet implements IGpSecurityDomain {
  
  /**
   * {@link ICardComponentFactory} to be used for the creation of {@link ICardComponent}'s.
   */
  protected ICardComponentFactory _cardComponentFactory = null;
  
  /**
   * Constructs a new {@link GpSecurityDomain} object based on supplied properties.
   * 
   * @param channel the {@link IChannel}
   * @param aid the {@link Aid}
   */
  public GpSecurityDomain(IChannel channel, Aid aid) {
    // Channel, AID and the APDU builder belong to GpApplet; the component factory is left null
    // here and resolved on first use in getCardComponentFactory.
    super(channel, aid);
  }
  
  /**
   * {@inheritDoc}
   */
  public void delete(Bytes token, boolean related) throws TerminalException {
    // A related deletion is refused before any APDU goes out unless the card profile allows it.
    // With P1 chaining the builder may split the command, and each part must return 9000, so a
    // failure in a later part throws after earlier parts were already accepted.
    if (related && !getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Related", false)) throw new IllegalArgumentException("deletion of related objects not supported");
    boolean p1Chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.P1Chaining", false);
    CommandApdu[] apdus = _apduBuilder.getDeleteApdu(p1Chaining, token, related);
    for (int i = 0; i < apdus.length; i++) {
      ResponseApdu response = send(apdus[i]);
      response.setResponseMessages(GpResponseMessages.DELETE);
      response.checkStatus(0x9000, "DELETE");
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void deleteCardComponent(Bytes aid, boolean related) throws TerminalException {
    // Same gate and send loop as delete(Bytes, boolean), but the builder encodes the argument as a
    // component AID instead of a raw token.
    if (related && !getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Related", false)) throw new IllegalArgumentException("deletion of related objects not supported");
    boolean p1Chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.P1Chaining", false);
    CommandApdu[] apdus = _apduBuilder.getDeleteCardComponentApdu(p1Chaining, aid, related);
    for (int i = 0; i < apdus.length; i++) {
      ResponseApdu response = send(apdus[i]);
      response.setResponseMessages(GpResponseMessages.DELETE);
      response.checkStatus(0x9000, "DELETE");
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void deleteCardComponent(Bytes aid, boolean related, Map params) throws TerminalException {
    // Like the two-argument overload, with params passed on to the builder so it can add them to
    // the DELETE data.
    if (related && !getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Related", false)) throw new IllegalArgumentException("deletion of related objects not supported");
    boolean p1Chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.P1Chaining", false);
    CommandApdu[] apdus = _apduBuilder.getDeleteCardComponentApdu(p1Chaining, aid, related, params);
    for (int i = 0; i < apdus.length; i++) {
      ResponseApdu response = send(apdus[i]);
      response.setResponseMessages(GpResponseMessages.DELETE);
      response.checkStatus(0x9000, "DELETE");
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void deleteCardComponent(Bytes[] aids, boolean related) throws TerminalException {
    if (related && !getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Related", false)) throw new IllegalArgumentException("deletion of related objects not supported");
    boolean p1Chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.P1Chaining", false);
    // Without multi-AID DELETE support, AIDs are deleted one by one in repeated passes. Example:
    // aids A, B, C where B fails while C is present; pass one removes A and C, so the size drops
    // from 3 to 1 and a second pass runs, in which B succeeds and the list empties. A pass that
    // removes nothing ends the loop. An empty array breaks out at once without error.
    if (!getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Multiple", false)) {
      ArrayList remainingAids = new ArrayList(Arrays.asList(aids));
      int len;
      // Holds the most recent failure; it is non-null whenever AIDs remain, since each remaining
      // AID failed in the last pass.
      TerminalException afterburner = null;
      do {
        len = remainingAids.size();
        Iterator it = remainingAids.iterator();
        while (it.hasNext()) {
          try {
            deleteCardComponent((Bytes)it.next(), related);
            it.remove();
          }
          catch (TerminalException e) {
            afterburner = e;
          }
        }
        // Stops as soon as every AID is gone, so no empty extra pass runs.
        if (remainingAids.size() <= 0) break;
      } while (len != remainingAids.size());
      // The last caught failure is wrapped, so the caller sees one cause even when several AIDs
      // could not be deleted.
      if (remainingAids.size() > 0) throw new TerminalException(afterburner);
    }
    else {
      // The card accepts several AIDs in one command, so a single builder call covers the whole
      // array, optionally split by P1 chaining.
      CommandApdu[] apdus = _apduBuilder.getDeleteCardComponentApdu(p1Chaining, aids, related);
      for (int i = 0; i < apdus.length; i++) {
        ResponseApdu response = send(apdus[i]);
        response.setResponseMessages(GpResponseMessages.DELETE);
        response.checkStatus(0x9000, "DELETE");
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void deleteCardComponent(Bytes[] aids, boolean related, Map params) throws TerminalException {
    // Same retry scheme as deleteCardComponent(Bytes[], boolean), passing params to each
    // single-AID deletion.
    if (related && !getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Related", false)) throw new IllegalArgumentException("deletion of related objects not supported");
    boolean p1Chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.P1Chaining", false);
    if (!getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Multiple", false)) {
      ArrayList remainingAids = new ArrayList(Arrays.asList(aids));
      int len;
      TerminalException afterburner = null;
      do {
        len = remainingAids.size();
        Iterator it = remainingAids.iterator();
        while (it.hasNext()) {
          try {
            // Calls the three-argument single-AID overload, which repeats the related-deletion
            // check and sends its own APDUs.
            deleteCardComponent((Bytes)it.next(), related, params);
            it.remove();
          }
          catch (TerminalException e) {
            afterburner = e;
          }
        }
        if (remainingAids.size() <= 0) break;
      } while (len != remainingAids.size());
      if (remainingAids.size() > 0) throw new TerminalException(afterburner);
    }
    else {
      CommandApdu[] apdus = _apduBuilder.getDeleteCardComponentApdu(p1Chaining, aids, related, params);
      for (int i = 0; i < apdus.length; i++) {
        ResponseApdu response = send(apdus[i]);
        response.setResponseMessages(GpResponseMessages.DELETE);
        response.checkStatus(0x9000, "DELETE");
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void deleteKey(int keySetVersion, int keyIndex) throws TerminalException {
    // Key deletion must be enabled in the profile, and key set version zero is refused unless
    // Cmd.Delete.Key.AllVersions is set; both checks run before anything is sent.
    boolean p1Chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.P1Chaining", false);
    if (!getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Key", false)) throw new UnsupportedOperationException("key deletion not supported");
    if (keySetVersion == 0 && !getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Key.AllVersions", false)) throw new IllegalArgumentException("key set version must not be zero");
    CommandApdu[] apdus = _apduBuilder.getDeleteKeyApdu(p1Chaining, keySetVersion, keyIndex);
    for (int i = 0; i < apdus.length; i++) {
      ResponseApdu response = send(apdus[i]);
      response.setResponseMessages(GpResponseMessages.DELETE);
      response.checkStatus(0x9000, "DELETE");
    }
    // If the deleted version is the one the cache holds, the cache's GP entries are cleared so
    // that version's cached keys are no longer used.
    if (keySetVersion == _keySetCache.getKeySetVersion()) _keySetCache.clearGp();
  }
  
  /**
   * {@inheritDoc}
   */
  public void extradite(Map params) throws TerminalException {
    // Extradition is refused outright when the profile lacks the P1 extradition variant of
    // INSTALL.
    if (!getGpVersion().getProperties().getBooleanProperty("Cmd.Install.P1Extradition", false)) throw new UnsupportedOperationException("extradition not supported");
    CommandApdu[] apdus = _apduBuilder.getInstallForExtraditionApdu(params, true);
    for (int i = 0; i < apdus.length; i++) {
      ResponseApdu response = send(apdus[i]);
      response.setResponseMessages(GpResponseMessages.INSTALL);
      response.checkStatus(0x9000, "INSTALL (for extradition)");
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public ICardApplet[] getApplets() throws TerminalException {
    // Components come from getCardComponents with the applet subset; the result array is typed
    // CardApplet to match what the factory produces.
    ArrayList applets = getCardComponents(ICardComponent.Subset.Applets);
    return (CardApplet[])applets.toArray(new CardApplet[applets.size()]);
  }
  
  /**
   * {@inheritDoc}
   */
  public ICardComponentFactory getCardComponentFactory() {
    // Lazily falls back to the shared CardComponentFactory instance unless setCardComponentFactory
    // supplied one first.
    if (_cardComponentFactory == null) _cardComponentFactory = CardComponentFactory.getInstance();
    return _cardComponentFactory;
  }
  
  /**
   * {@inheritDoc}
   */
  public ICardComponentProperties[] getCardComponentProperties(ICardComponent.IStatusSubset subset) throws TerminalException {
    ArrayList cardComponentProperties = new ArrayList();
    // Uses the default criterion, a tag 4F TLV with zero length, and collects every parsed entry
    // before returning.
    IGetStatusResponseIterator it = getStatus(subset);
    try {
      while (it.hasNext()) cardComponentProperties.add(it.next());
    }
    catch (Exception e) {
      // Any exception raised while the iterator parses entries is reported as a CardException, so
      // callers see one error type.
      throw new CardException("Invalid GET STATUS response", e);
    }
    return (ICardComponentProperties[])cardComponentProperties.toArray(new ICardComponentProperties[cardComponentProperties.size()]);
  }
  
  /**
   * {@inheritDoc}
   */
  public ICardComponentProperties[] getCardComponentProperties(Bytes token, ICardComponent.IStatusSubset subset) throws TerminalException {
    ArrayList cardComponentProperties = new ArrayList();
    // The caller's token is placed after the empty tag 4F criterion in the GET STATUS data.
    IGetStatusResponseIterator it = getStatus(subset, new Bytes("4F 00").append(token));
    try {
      while (it.hasNext()) cardComponentProperties.add(it.next());
    }
    catch (Exception e) {
      throw new CardException("Invalid GET STATUS response", e);
    }
    return (ICardComponentProperties[])cardComponentProperties.toArray(new ICardComponentProperties[cardComponentProperties.size()]);
  }
  
  /**
   * {@inheritDoc}
   */
  public ICardComponentProperties getCardComponentProperties(ICardComponent.IStatusSubset subset, Bytes aid) throws TerminalException {
    // Searches for one AID by using it as the tag 4F criterion and returns only the first parsed
    // entry; any exception from next() becomes a CardException.
    IGetStatusResponseIterator it = getStatus(subset, Tlv.create("4F", aid).toBytes());
    try {
      return it.next();
    }
    catch (Exception e) {
      throw new CardException("Invalid GET STATUS response", e);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public ICardComponentProperties getCardComponentProperties(Bytes token, ICardComponent.IStatusSubset subset, Bytes aid) throws TerminalException {
    // Builds the AID criterion first and then adds the token after it, in the same order as the
    // token-only overload.
    Bytes tmp = Tlv.create("4F", aid).toBytes();
    tmp.append(token);
    IGetStatusResponseIterator it = getStatus(subset, tmp);
    try {
      return it.next();
    }
    catch (Exception e) {
      throw new CardException("Invalid GET STATUS response", e);
    }
  }
  
  /**
   * Gets card component controller objects for all card components of a subset.
   * 
   * @param subset the {@link com.melnerio.offcard.gp.card.components.ICardComponent.IStatusSubset}
   * @return the list of card component controller objects
   * @throws TerminalException if an error occurs
   */
  protected ArrayList getCardComponents(ICardComponent.IStatusSubset subset) throws TerminalException {
    // Each GET STATUS entry becomes a controller. The type comes from the subset, except that an
    // entry whose privileges mark it as a security domain gets the SecurityDomain type. Each
    // controller shares this object's channel and receives the parsed properties directly, so it
    // needs no further query.
    ArrayList cardComponents = new ArrayList();
    IGetStatusResponseIterator it = getStatus(subset);
    while (it.hasNext()) {
      ICardComponentProperties cardComponentProperties = it.next();
      ICardComponent.Type componentType = subset.getType();
      GpPrivileges privileges = cardComponentProperties.getPrivileges();
      if (privileges != null) {
        if (privileges.isSecurityDomain()) componentType = ICardComponent.Type.SecurityDomain;
      }
      ICardComponent cardComponent = getCardComponentFactory().create(componentType,
                                                                      getChannel(), cardComponentProperties.getComponentAid());
      cardComponent.setProperties(cardComponentProperties);
      cardComponents.add(cardComponent);
    }
    return cardComponents;
  }
  
  /**
   * {@inheritDoc}
   */
  public GpCardProductionLifeCycleData getCardProductionLifeCycleData() throws TerminalException {
    // GET DATA on tag 9F 7F is passed 42 as given; any failure while parsing the returned bytes
    // becomes a CardException.
    Bytes data = getData(new Tag("9F 7F"), 42);
    try {
      return new GpCardProductionLifeCycleData(data);
    }
    catch (Exception e) {
      throw new CardException("card production life cycle data is invalid", e);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public GpKeyInformation getKeyInformation() throws TerminalException {
    // Part 0 is always read. With P1 chaining, parts 1 to 15 are appended in order, and the first
    // failing part silently ends the loop while keeping what was gathered. Example: parts 0 and 1
    // answer and part 2 fails, so parsing gets part 0 followed by part 1.
    Bytes keyInfo = getKeyInformationData(0);
    if (getGpVersion().getProperties().getBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", false)) {
      try {
        for (int i = 1; i < 16; i++) keyInfo.append(getKeyInformationData(i));
      }
      catch (Exception ignored) {}
    }
    try {
      return new GpKeyInformation(keyInfo);
    }
    catch (Exception e) {
      throw new CardException("key information data is invalid", e);
    }
  }
  
  /**
   * Reads one key information part with GET DATA tag E0, putting the part number into P1. The
   * response is first parsed as a TLV. A CardException raised there, such as a wrong tag, is
   * rethrown unchanged, while any other parse failure falls back to reading a one-byte length by
   * hand.
   */
  private Bytes getKeyInformationData(int p1) throws TerminalException {
    if (p1 < 0 || p1 > 15) throw new IllegalArgumentException("illegal key info subset number");
    Tag tag = new Tag("E0");
    CommandApdu apdu = _apduBuilder.getGetDataApdu(tag);
    apdu.setP1(p1);
    ResponseApdu response = send(apdu);
    response.setResponseMessages(GpResponseMessages.GET_DATA);
    response.checkStatus(0x9000, "GET DATA");
    try {
      Tlv tlv = Tlv.create(response.getData());
      if (!tag.equals(tlv.getTag())) throw new CardException("GET DATA returned unexpected tag");
      return tlv.getValue();
    }
    catch (CardException e) {
      throw e;
    }
    catch (Exception ignored) {
      // In the fallback, byte 0 must be E0 and byte 1 plus 2 must equal the total length. Example:
      // E0 03 a b c is 5 bytes, 3 + 2 = 5, so the 3 value bytes from offset 2 are returned. Only
      // the single-byte length form passes this check.
      if (response.getData().isEmpty()) throw new CardException("GET DATA returned no data");
      if (response.getData().get(0) != 0xE0) throw new CardException("GET DATA returned unexpected tag");
      if (response.getData().get(1) + 2 != response.getData().getLength()) throw new CardException("GET DATA returned invalid TLV structure");
      return response.getData().getMid(2, -1);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public GpSecurityDomainManagementData getManagementData() throws TerminalException {
    // Empty tag 66 data is rejected. The parsed result is handed to the APDU builder only after
    // parsing succeeds, so later commands are built with the new management data.
    Bytes data = getData(new Tag("66"));
    if (data.isEmpty()) throw new CardException("security domain management data is empty");
    try {
      GpSecurityDomainManagementData managementData = new GpSecurityDomainManagementData(data);
      getApduBuilder().setSecurityDomainManagementData(managementData);
      return managementData;
    }
    catch (Exception e) {
      throw new CardException("security domain management data is invalid", e);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public ICardPackage[] getPackages() throws TerminalException {
    // Asks for packages with their applet classes; getStatus may narrow this to plain packages
    // when the profile lacks that P1 value.
    ArrayList packages = getCardComponents(ICardComponent.Subset.PackagesAppletClasses);
    return (CardPackage[])packages.toArray(new CardPackage[packages.size()]);
  }
  
  /**
   * Gets the raw GET STATUS response data, collecting all subsequent responses.
   * 
   * @param p1 the first parameter byte, indicating the subset
   * @param p2 the second parameter byte, indicating the response format
   * @param token the token
   * @return the raw response data
   * @throws TerminalException if an error occurs
   */
  protected Bytes getStatus(int p1, int p2, Bytes token) throws TerminalException {
    // Collects all GET STATUS data into one byte string. A null or empty reply gives empty data
    // without any status check. Otherwise one of three paths runs, depending on whether an
    // encapsulated SCP03 session is open, whether the OTA channel is open and whether the card
    // answers 6310.
    Bytes status;
    Bytes getStatusResponse = send(_apduBuilder.getGetStatusApdu(p1, p2, token).toBytes());
    if (getStatusResponse == null || getStatusResponse.isEmpty()) {
      status = new Bytes();
    } else {
      ResponseApdu response = new ResponseApdu(getStatusResponse);
      if (isEncapsulatedSCP03SessionOpen()) {
        // In an encapsulated SCP03 session, P2 bit 0 is set for the follow-up command, which is
        // resent while the combined response reports 6310.
        CommandApdu nextApdu = _apduBuilder.getGetStatusApdu(p1, p2 | 0x1, token);
        while (response.getStatusWord() == 0x6310) response.append(new ResponseApdu(send(nextApdu.toBytes())));
        response.checkStatus(new int[] {0x9000, 0x6A88}, "GET STATUS");
        status = response.getData();
      } else {
        response.setResponseMessages(GpResponseMessages.GET_STATUS);
        int p2Flags = p2;
        // Over an open OTA channel, on profiles that do not signal more data with 6310, the
        // follow-up command is repeated while it returns 9000, and each 9000 reply is appended.
        if (getOtaChannel().isOpen() && !getGpVersion().getProperties().getBooleanProperty("Ota.Ram.GetStatus.Sw6310", false)) {
          if (response.getStatusWord() == 0x9000) {
            p2Flags = p2 | 1;
            CommandApdu apdu = _apduBuilder.getGetStatusApdu(p1, p2Flags, token);
            for (ResponseApdu nextResponse = send(apdu); nextResponse.getStatusWord() == 0x9000; nextResponse = send(apdu))
              response.append(nextResponse); 
          } 
        } 
        // On 6310 the follow-up command with P2 bit 0 set is repeated until the combined response
        // no longer reports 6310.
        if (response.getStatusWord() == 0x6310) {
          p2Flags = p2 | 0x1;
          CommandApdu apdu = _apduBuilder.getGetStatusApdu(p1, p2Flags, token);
          // Decided once from the first reply: if that 6310 reply carried no data, every round
          // first fetches the pending data with GET RESPONSE over the OTA channel before sending
          // the next GET STATUS.
          boolean inOtaToken = response.getData().isEmpty();
          do {
            if (inOtaToken) {
              // GET RESPONSE over the OTA channel
              ResponseApdu nextResponse = getOtaChannel().send(new CommandApdu(0x00,0xC0, 0x00, 0x00, 0x00));
              // The OTA reply is appended as received unless the Scp property is true and the
              // channel's security level, compared by name ignoring case, is Mac, CEncMac or
              // EncMac; in those cases RemoveMac strips the MAC first.
              if ((!getGpVersion().getProperties().getBooleanProperty("Scp", true)) || (! (getSecureChannel().getSecurityLevel().toString().equalsIgnoreCase("Mac") || getSecureChannel().getSecurityLevel().toString().equalsIgnoreCase("CEncMac") || getSecureChannel().getSecurityLevel().toString().equalsIgnoreCase("EncMac")))) {
                response.append(nextResponse);
              } else {
                response.append(RemoveMac(nextResponse.toBytes()));
              }                            
            } 
            Bytes Response = send(apdu.toBytes());
            ResponseApdu nextResponse = new ResponseApdu(Response);
            response.append(nextResponse);
          } while (response.getStatusWord() == 0x6310);
        } 
        // 6A88 is accepted next to 9000, so a search that finds no matching entry returns its data
        // instead of throwing.
        response.checkStatus(new int[] {0x9000, 0x6A88}, "GET STATUS");
        status = response.getData();
      } 
    } 
    return status;
  }
  
  /**
   * Strips the 8-byte MAC preceding the status word and decrypts the data if the security level is EncMac.
   * An SCP03 secure channel first verifies the MAC with its R-MAC key and the chaining value of the
   * GET STATUS command; SCP02 has no response MAC check here, so there the MAC is only stripped.
   */
  private ResponseApdu RemoveMac(Bytes OTAResponsWithMac) throws GpSecureChannelException {
	  
	  // The reply is taken as data, then an 8-byte MAC, then a 2-byte status word.
	  Bytes decrypt = null;
	  Bytes checksum = null;
	  Bytes data_without_checksum = null;
	  // Example: a 30-byte reply gives macDataSize 20, so data is bytes 0–19, the MAC bytes 20–27
	  // and the status bytes 28–29.
	  int macDataSize = OTAResponsWithMac.getLength()-10;
	  data_without_checksum=OTAResponsWithMac.getLeft(macDataSize);
	  
	  checksum=OTAResponsWithMac.getMid(macDataSize, 8);
	  // For SCP03 the data is replaced by what getVerifiedResponse returns for the whole reply,
	  // MAC included.
	  if (getSecureChannel() instanceof GpSecureChannel03)
		  data_without_checksum=((GpSecureChannel03) getSecureChannel()).getVerifiedResponse(new ResponseApdu(OTAResponsWithMac)).getData();
	  
	  // The status word is kept apart so it can be appended again after any decryption.
	  Bytes lastEntry=OTAResponsWithMac.getRight(2); 
	  // Only the EncMac level decrypts; the Mac and CEncMac levels keep the data as it is after
	  // MAC removal.
	  if((getSecureChannel().getSecurityLevel().toString().equalsIgnoreCase("EncMac")))
		   decrypt=getSecureChannel().decryptData(data_without_checksum);
	  else
		   decrypt=data_without_checksum;
	  // Rebuilds a response of data plus the original status word, so the caller's status loop
	  // still sees that status.
	  decrypt=decrypt.append(lastEntry);
	  return new ResponseApdu(decrypt);
	
	
}

/**
   * Gets an iterator over the card component properties returned by GET STATUS.
   * 
   * @param subset the {@link com.melnerio.offcard.gp.card.components.ICardComponent.IStatusSubset}
   * @return the GET STATUS response iterator
   * @throws TerminalException if an error occurs
   */
  protected IGetStatusResponseIterator getStatus(ICardComponent.IStatusSubset subset) throws TerminalException {
    // Default criterion is the zero-length tag 4F TLV.
    return getStatus(subset, new Bytes("4F 00"));
  }
  
  /**
   * Gets an iterator over the card component properties returned by GET STATUS.
   * 
   * @param subset the {@link com.melnerio.offcard.gp.card.components.ICardComponent.IStatusSubset}
   * @param token the token
   * @return the GET STATUS response iterator
   * @throws TerminalException if an error occurs
   */
  protected IGetStatusResponseIterator getStatus(ICardComponent.IStatusSubset subset, Bytes token) throws TerminalException {
    // When the profile lacks the packages-with-applet-classes P1 value, plain packages are
    // requested. The iterator is then initialised with the substituted subset, so it parses the
    // entries actually returned.
    ICardComponent.IStatusSubset statusSubset = subset;
    if (subset == ICardComponent.Subset.PackagesAppletClasses &&
      !getGpVersion().getProperties().getBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", false))
      statusSubset = ICardComponent.Subset.Packages; 
    IGetStatusResponseIterator iterator = _apduBuilder.getGetStatusResponseIterator();
    // The iterator supplies its own response format as P2, so the raw data and the parser always
    // agree on the format.
    iterator.init(getStatus(statusSubset.getEncoded(), iterator.getFormat(), token), statusSubset);
    return iterator;
  }
  
  /**
   * {@inheritDoc}
   */
  public void install(Map params, boolean makeSelectable) throws TerminalException {
    // Every APDU the builder returns for INSTALL (for install) must return 9000, checked in order.
    CommandApdu[] apdus = _apduBuilder.getInstallForInstallApdus(params, makeSelectable);
    for (int i = 0; i < apdus.length; i++) {
      ResponseApdu response = send(apdus[i]);
      response.setResponseMessages(GpResponseMessages.INSTALL);
      response.checkStatus(0x9000, "INSTALL (for install)");
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void installAliasAID(Map params, boolean makeSelectable) throws TerminalException {
    // Same send-and-check loop, with APDUs from the builder's alias-AID variant of INSTALL.
    CommandApdu[] apdus = _apduBuilder.getInstallForInstallAliasApdus(params, makeSelectable);
    for (int i = 0; i < apdus.length; i++) {
      ResponseApdu response = send(apdus[i]);
      response.setResponseMessages(GpResponseMessages.INSTALL);
      response.checkStatus(0x9000, "INSTALL (for install)");
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void load(Map params) throws TerminalException {
    // The builder works on a copy, so entries it adds or changes stay out of the caller's map.
    HashMap params1 = new HashMap();
    params1.putAll(params);
    CommandApdu[] apdus = _apduBuilder.getInstallForLoadApdu(params1, true);
    for (int i = 0; i < apdus.length; i++) {
      ResponseApdu response = send(apdus[i]);
      response.setResponseMessages(GpResponseMessages.INSTALL);
      response.checkStatus(0x9000, "INSTALL (for load)");
    } 
    // LOAD blocks are built from loadFileData in the copy, only after every INSTALL (for load)
    // APDU returned 9000.
    apdus = _apduBuilder.getLoadApdus((Bytes)params1.get("loadFileData"));
    for (int i = 0; i < apdus.length; i++) {
      ResponseApdu response = send(apdus[i]);
      response.setResponseMessages(GpResponseMessages.LOAD);
      // The label counts blocks from 1, e.g. "LOAD (2. of 5)" for the second of five, so a failure
      // names the failing block.
      response.checkStatus(0x9000, "LOAD (" + (i + 1) + ". of " + apdus.length + ")");
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void makeSelectable(Map params) throws TerminalException {
    // Every APDU for INSTALL (for make selectable) must return 9000.
    CommandApdu[] apdus = _apduBuilder.getInstallForMakeSelectableApdu(params, true);
    for (int i = 0; i < apdus.length; i++) {
      ResponseApdu response = send(apdus[i]);
      response.setResponseMessages(GpResponseMessages.INSTALL);
      response.checkStatus(0x9000, "INSTALL (for make selectable)");
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void personalize(Map params) throws TerminalException {
    // Personalization is refused before anything is sent when the profile lacks that INSTALL
    // variant.
    if (!getGpVersion().getProperties().getBooleanProperty("Cmd.Install.P1Personalization", false)) throw new UnsupportedOperationException("personalization not supported");
    CommandApdu[] apdus = _apduBuilder.getInstallForPersonalizationApdu(params, true);
    for (int i = 0; i < apdus.length; i++) {
      ResponseApdu response = send(apdus[i]);
      response.setResponseMessages(GpResponseMessages.INSTALL);
      response.checkStatus(0x9000, "INSTALL (for personalization)");
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void putKey(int keySetVersion, IGpKeySet keySet) throws TerminalException {
    // Delegates with no data encryption key set, so no encryption key set is assigned and the
    // encKeySet cache update below is skipped.
    putKey(keySetVersion, keySet, null);
  }
  
  /**
   * {@inheritDoc}
   */
  public void putKey(int keySetVersion, IGpKeySet keySet, IGpDataEncryptionKeySet encKeySet) throws TerminalException {
    // The data encryption key set is assigned before the builder produces the PUT KEY APDUs.
    assignDataEncryptionKeySet(encKeySet);
    CommandApdu[] apdus = _apduBuilder.getPutKeyApdus(keySetVersion, keySet);
    // Raw key information is fetched before anything is written so isValidKeySet can compare the
    // new key with existing ones.
    Bytes keyInfo = send(new Bytes("80 CA 00 E0"));
    String errMsg = "Illegal key identifier, for secure channel keyset legal key identifiers are 01, 02, 03.";
    int keyIdentifier = keySet.getKeyIndex();
    int currentKeySetVersion = keySet.getKeySetVersion();
    // key identifiers are only checked for secure channel key set versions
    if ((currentKeySetVersion >= 32 && currentKeySetVersion <= 47) || (currentKeySetVersion >= 0 && currentKeySetVersion <= 15)) {
      if (!_apduBuilder.isMultipleKey()) {
        if (keyIdentifier > 3)
          throw new IllegalArgumentException(errMsg); 
        isValidKeySet(keySet, keyInfo, apdus);
      } else if (keyIdentifier > 1) {
        throw new IllegalArgumentException(errMsg);
      } 
    }
    Bytes keyVersion = new Bytes(getGpVersion().getProperties().getStringProperty("Ota.Kv.Set", ""));
    // OTA shortcut: with the OTA channel open, a single PUT KEY APDU and a recent OTA key set in
    // the cache, replacement parts are derived using the Ota.Kv.Set version. If parts exist, the
    // method returns early and skips the chaining path and the cache updates below.
    if (getOtaChannel().isOpen() && apdus.length == 1 && getKeySetCache().isRecentOta()) {
      Bytes[] parts = OtaKeySet.getReplacementKeys(keySet, getKeySetCache().getOtaKeySet(), keyVersion);
      if (parts != null) {
        // Either the OTA channel sends the command together with the three parts, or the command
        // is sent normally and the cache is updated with the parts afterwards.
        if (getGpVersion().getProperties().getBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", false)) {
          getOtaChannel().send(apdus[0].toBytes(), parts[0], parts[1], parts[2]);
        } else {
          send(apdus[0]);
          getKeySetCache().update(parts);
        } 
        return;
      } 
    } 
    // P1 chaining above the Authenticated level: all but the last APDU go out through sendSimple
    // with no MAC. The last one carries the final 8 bytes of a MAC computed over a one-chain form
    // of the whole command. With a single APDU the loop is skipped and i stays 0.
    if (getGpVersion().getProperties().getBooleanProperty("Cmd.PutKey.P1Chaining", false) && !getSecureChannel().getSecurityLevel().equals(GpSecureChannel.SecurityLevel.Authenticated)) {
      int i;
      for (i = 0; i < apdus.length - 1; i++) {
        ResponseApdu response = sendSimple(apdus[i], null);
        response.setResponseMessages(GpResponseMessages.PUT_KEY);
        response.checkStatus(0x9000, "PUT KEY");
      } 
      CommandApdu apduOneChainTemp = appendMac(_apduBuilder.getPutKeyApduOneChain(keySetVersion, keySet));
      Bytes mac = apduOneChainTemp.getData().getRight(8);
      ResponseApdu response = sendSimple(apdus[i], mac);
      response.setResponseMessages(GpResponseMessages.PUT_KEY);
      response.checkStatus(0x9000, "PUT KEY");
    } else {
      for (int i = 0; i < apdus.length; i++) {
        ResponseApdu response = send(apdus[i]);
        response.setResponseMessages(GpResponseMessages.PUT_KEY);
        response.checkStatus(0x9000, "PUT KEY");
      } 
    } 
    // The data encryption key set is cached only when a secure channel object exists.
    if (_secureChannel != null && encKeySet != null) _keySetCache.update(encKeySet); 
    // If the written version is the cached one and the key set is a secure channel key set, the
    // cache takes it and its derived keys; other key set types end in the ignored
    // ClassCastException, so the cache is left unchanged.
    if (keySetVersion == _keySetCache.getKeySetVersion())
      try {
        IGpSecureChannelKeySet scKeySet = (IGpSecureChannelKeySet)keySet;
        _keySetCache.update(scKeySet, scKeySet.getDerivedKeySet());
      }
      catch (ClassCastException ignored) {} 
  }
  
  /**
   * Trims keyInfo with truncate(2, length - 4) and reads it as 6-byte records, with identifier,
   * type, length and check value at record offsets 2 to 5. The new key's type, length and check
   * value are the first three data bytes of the first PUT KEY APDU.
   */
  private void isValidKeySet(IGpKeySet keySet, Bytes keyInfo, CommandApdu[] apdus) {
    String errMsg1 = "Key type mismatch, for secure channel keyset, key type should be same for all key IDs (i.e. 01, 02 and 03)";
    String errMsg2 = "Key length mismatch, for secure channel keyset, key length should be same for all key IDs (i.e. 01, 02 and 03)";
    String errMsg3 = "Key type and key length mismatch, for secure channel keyset, key type and key length should be same for all key IDs (i.e. 01, 02 and 03)";
    keyInfo.truncate(2, keyInfo.getLength() - 4);
    int noOfkeys = (keyInfo.getLength()) / 6;
    int[] checkLength = new int[3];
    int[] checkCheckValue = new int[3];
    int[] keyIdentifer = new int[3];
    int keyIdentifierLoc = 2;
    int keyTypeLoc = keyIdentifierLoc + 1;
    int keyLenLoc = keyTypeLoc + 1;
    int keyChkValLoc = keyLenLoc + 1;
    int keyType = apdus[0].getData().get(0);
    int keyLen = apdus[0].getData().get(1);
    int keyCheck = apdus[0].getData().get(2);
    int keyIndex = keySet.getKeyIndex();
    int j = 0;
    // Gathers up to three records whose type equals the new key's type; the scan stops once three
    // are found.
    for (int i = 0; i < noOfkeys; i++) {
      if (keyType == keyInfo.get((i * 6) + keyTypeLoc)) {
        keyIdentifer[j] = keyInfo.get((i * 6) + keyIdentifierLoc);
        checkLength[j] = keyInfo.get((i * 6) + keyLenLoc);
        checkCheckValue[j] = keyInfo.get((i * 6) + keyChkValLoc);
        j++;
      } 
      if (j == 3)
        break; 
    } 
    // No check runs when zero or three records match. Otherwise a key index not among the matched
    // identifiers must agree with the first match. If both length and check value differ, errMsg3
    // is thrown; if only length differs, errMsg1; otherwise errMsg2.
    if (j != 0 && j != 3)
    {
		// Example: identifiers 1 and 2 match with length 16, and the new key has index 3 and
		// length 32 with an equal check value, so errMsg1 is thrown.
		if (j == 2) {
		  if (keyIndex != keyIdentifer[0] && keyIndex != keyIdentifer[1]) {
			if (keyLen != checkLength[0] || keyCheck != checkCheckValue[0]) {
			  if (keyLen != checkLength[0] && keyCheck != checkCheckValue[0])
				throw new IllegalArgumentException(errMsg3); 
			  if (keyLen != checkLength[0])
				throw new IllegalArgumentException(errMsg1); 
			  throw new IllegalArgumentException(errMsg2);
			} 
		  } 
		} else if (keyIndex != keyIdentifer[0]) {
		  if (keyLen != checkLength[0] || keyCheck != checkCheckValue[0]) {
			if (keyLen != checkLength[0] && keyCheck != checkCheckValue[0])
			  throw new IllegalArgumentException(errMsg3); 
			if (keyLen != checkLength[0])
			  throw new IllegalArgumentException(errMsg1); 
			throw new IllegalArgumentException(errMsg2);
		  } 
		} 
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void setCardComponentFactory(ICardComponentFactory cardComponentFactory) {
    // Replaces the factory used by every later getCardComponents call.
    _cardComponentFactory = cardComponentFactory;
  }
  
  /**
   * {@inheritDoc}
   */
  public void setProperties(ICardComponentProperties properties) {
    // Stores properties, for example those that getCardComponents obtains from GET STATUS.
    _properties = properties;
  }
  
  /**
   * {@inheritDoc}
   */
  public void setStatus(IGpLifeCycleState state) throws TerminalException {
    // This domain's own status accepts only security domain life cycle states and targets
    // getAid().
    if (!(state instanceof IGpLifeCycleState.ISecurityDomainLifeCycleState)) throw new IllegalArgumentException("illegal life cycle status");
    ResponseApdu response = send(_apduBuilder.getSetStatusApdu(state, getAid()));
    response.setResponseMessages(GpResponseMessages.SET_STATUS);
    response.checkStatus(0x9000, "SET STATUS");
  }
  
  /**
   * {@inheritDoc}
   */
  public void setStatus(IGpLifeCycleState state, Bytes aid) throws TerminalException {
    // The other-AID form accepts only applet life cycle states.
    if (!(state instanceof IGpLifeCycleState.IAppletLifeCycleState)) throw new IllegalArgumentException("illegal life cycle status");
    ResponseApdu response = send(_apduBuilder.getSetStatusApdu(state, aid));
    response.setResponseMessages(GpResponseMessages.SET_STATUS);
    response.checkStatus(0x9000, "SET STATUS");
  }
  
  /**
   * {@inheritDoc}
   */
  public void updateRegistry(Map params) throws TerminalException {
    // Registry update is refused before anything is sent when the profile lacks that INSTALL
    // variant.
    if (!getGpVersion().getProperties().getBooleanProperty("Cmd.Install.P1RegistryUpdate", false)) throw new UnsupportedOperationException("registry update not supported");
    CommandApdu[] apdus = _apduBuilder.getInstallForRegistryUpdateApdu(params, true);
    for (int i = 0; i < apdus.length; i++) {
      ResponseApdu response = send(apdus[i]);
      response.setResponseMessages(GpResponseMessages.INSTALL);
      response.checkStatus(0x9000, "INSTALL (for registry update)");
    }
  }
}

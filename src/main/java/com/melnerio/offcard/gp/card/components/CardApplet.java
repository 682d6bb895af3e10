package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.apdu.GpApduBuilder;
import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.util.GpResponseMessages;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.PrimitiveTlv;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Common base class for all card applet components.
 * 
 */
public class CardApplet extends CardComponent implements ICardApplet {
  /** SW to accept as valid response to the SELECT APDU. */
  final static int[] SelectResponseSw = {
      0x6283, // Selected, but invalidated
      0x9000, // Normal processing
  };

  protected IGpApduBuilder _apduBuilder = new GpApduBuilder();
  protected IChannel _channel;
  protected Bytes _fci;
  protected boolean _isInvalidated = false;
  protected Bytes _plcData;

  public CardApplet(IChannel channel, Aid aid) {
    super(aid);
    _channel = channel;
  }

  /**
   * Assign values from the given the parsed FCI response data object to this object.
   */
  protected void assignFileControlInfo(FileControlInfoData parsed) {
    // Only an empty AID is filled from the response; an AID set by the caller, which may be a
    // prefix, is kept as it is.
    if (_aid.isEmpty()) _aid.assign(parsed.getAid());

    // Extract Global Platform specific elements, overrides defaults
    GpSecurityDomainManagementData smd = parsed.getSecurityDomainManagementData();
    // Management data from the card replaces the builder's defaults; without a 73 object the
    // builder keeps what it had.
    if (smd != null) getApduBuilder().setSecurityDomainManagementData(smd);

    // Extract Global Platform specific elements
    Bytes plc = parsed.getProductionLifeCycleData();
    // Earlier production life cycle data is kept when this FCI carries none.
    if (plc != null) _plcData = plc;

    // Extract Global Platform specific elements
    final int maxDataLength = parsed.getMaxDataLength();
    // Only 0x20 to 0xff is taken. The default -1 (no 9F 65 tag) or a value such as 0x100 leaves
    // the builder's limit unchanged.
    if (maxDataLength >= 0x20 && maxDataLength <= 0xff)
      getApduBuilder().setMaxDataLength(maxDataLength);

    // Unlike the fields above, this is always overwritten, and becomes null when the response had
    // no data.
    _fci = parsed.getFci();
  }

  /**
   * The overrides are laid over the builder's current version, so settings made by a subclass
   * constructor survive unless a key here replaces them.
   */
  public void configure(IProperties props) {
    // Clone current os properties and then override with 
    // values from the given properties
    IProperties osProps = (IProperties)_apduBuilder.getGpVersion().getProperties().clone();
    String[] keys = props.getKeys();
    for (int i = 0; i < keys.length; i++)
      osProps.setStringProperty(keys[i], props.getProperty(keys[i], ""));
    
    GpVersion version = new GpVersion(osProps);
    _apduBuilder.setVersion(version);
  }

  public GpChannelState ensureSelected() throws TerminalException {
    GpChannelState chst = null;
    // The channel instance may be shared between different elements.
    // Avoid unnecessary selection by checking channel current state:
    try {
      // A missing state or a state of another type (the cast fails) both count as nothing
      // selected, which forces a SELECT.
      chst = (GpChannelState)_channel.getChannelState();
    } catch (Exception e) { /* No current state */ }

    if (chst == null || !chst.isSelected(getAid())) {
      // Applet not active - select it
      select();
      // Storing a fresh state on the shared channel lets other components skip their SELECT. It
      // also replaces whatever state the channel held before.
      chst = new GpChannelState(getAid());
      _channel.setChannelState(chst);
    }
    return chst;
  }

  /**
   * Get instance of active channel for sending commands.
   * (May override this implementation in order to return a special
   * subchannel instance used for managing the components content.)
   */
  protected IChannel getActiveChannel() {
    return _channel;
  }

  public IGpApduBuilder getApduBuilder() {
    return _apduBuilder;
  }

  public IChannel getChannel() {
    return _channel;
  }

  public Bytes getFci() {
    return _fci;
  }

  public boolean isInvalidated() {
    return _isInvalidated;
  }

  public Bytes select() throws TerminalException {
    // Select component by name. Use SELECT NEXT if the aid is assigned
    // as it may be a prefix for multiple components.
    final int maxSelectNext = 256;
    // The first pass (i == 0) is a plain SELECT; later passes are SELECT NEXT. The cap stops an
    // endless loop on a card that keeps answering.
    for (int i=0; i<maxSelectNext; i++) {
      final boolean selectNext = (i != 0);
      CommandApdu cmd = _apduBuilder.getSelectApdu(_aid, selectNext);
      ResponseApdu response = send(cmd); 
      response.setResponseMessages(GpResponseMessages.SELECT);
      response.checkStatus(SelectResponseSw, "SELECT");
      FileControlInfoData parsed = new FileControlInfoData(response.getData());
      // A response is accepted when there is no AID to match, when the FCI names no AID, or when
      // the AIDs match exactly. Anything else is another component sharing the prefix, so the next
      // one is tried.
      if (_aid.isEmpty() ||
          parsed.getAid() == null ||
           _aid.equals(parsed.getAid())) {
        assignFileControlInfo(parsed);
        // This reflects only the latest accepted SELECT.
        _isInvalidated = (response.getStatusWord() == 0x6283);
        return _fci;
      }
    }
    // Reached only after 256 responses that all named another AID.
    throw new CardException("SELECT NEXT stopped after " + maxSelectNext + " commands");
  }

  public Bytes send(Bytes cmd) throws TerminalException {
    return getActiveChannel().send(cmd);
  }

  public ResponseApdu send(CommandApdu cmd) throws TerminalException {
    return getActiveChannel().send(cmd);
  }

  public CommandApdu appendMac(CommandApdu cmd) {
    return getActiveChannel().appendMac(cmd);
  }

  public ResponseApdu sendSimple(CommandApdu cmd, Bytes preferredSw) throws TerminalException {
    return getActiveChannel().sendSimple(cmd, preferredSw);
  }
	
  public void setProperties(ICardComponentProperties props) {
    _properties = props;
    if (props != null && props.getGpVersion() != null)
      getApduBuilder().setVersion(props.getGpVersion());
  }

  /**
   * Parser for the data in the response to the SELECT command.
   * Contains all data extracted from the FCI object.
   */
  static class FileControlInfoData {
    private Aid _aid = null;
    private Bytes _fci = null;
    private GpSecurityDomainManagementData _managementData = null;
    private int _maxDataLength = -1;
    private Bytes _plcData = null;

    /**
     * Construct using the provided FCI data.
     */
    public FileControlInfoData(Bytes fci) {
      // For null or empty input every getter returns null, or -1.
      if (fci == null) return;
      if (fci.isEmpty()) return;
      // The raw bytes are kept even if parsing fails later or the outer tag is not 6F.
      _fci = fci;
      try {
        // If this fails, the fallback below tries to recover only the AID.
        Tlv fciTlv = Tlv.create(fci);
        // Only an FCI Template (tag 6F) is parsed
        if (!fciTlv.getTag().equals(new Tag("6F"))) return; 
        
        // Extract AID
        Tlv aidTlv = fciTlv.findChild("84", false);
        // An empty 84 leaves the AID null, which select() treats as a match.
        if (aidTlv != null && !aidTlv.getValue().isEmpty())
          _aid = new Aid(aidTlv.getValue());
        
        Tlv proprietaryData = fciTlv.findChild("A5", false);
        if (proprietaryData != null) {
          // A5 exists
          // Extract GP management data
          Tlv gpTlv = proprietaryData.findChild("73", false);
          if (gpTlv != null) {
            try {
              // A malformed 73 object leaves the management data null without stopping the rest of
              // the parse.
              _managementData = new GpSecurityDomainManagementData(gpTlv);
            } catch (Exception ex) { /* Not a GP data object */ }
          }

          // Extract additional ISO data
          // 6F 6E a5 32
          //        73 0d
          //              06 04 2b 0c 06 03
          //              02 0d
          //              60 2e
          //              81 01 01
          //        93 20
          //              00 00 00 00 00 00 00 01
          //              00 00 00 00 00 00 00 1c
          Tlv plcTlv = proprietaryData.findChild("9F 6E", false);
          if (plcTlv != null) _plcData = plcTlv.getValue();
          Tlv maxSizeCmdTlv = proprietaryData.findChild("9F 65", false);
          // No range check is made here; assignFileControlInfo discards values outside 0x20 to
          // 0xff.
          if (maxSizeCmdTlv != null) _maxDataLength = maxSizeCmdTlv.getValue().toInt();
        }
      } catch (Exception e) { 
        /* Not a tlv formatted data */
        try {
          // In the fallback the outer object is read as primitive, and its value is then split
          // into children by hand.
          Tlv fciTlv = new PrimitiveTlv(fci, false);
          // Parse the children one by one and only look for the AID
          if (!fciTlv.getTag().equals(new Tag("6F"))) return; 
          // Extract AID
          Bytes children = fciTlv.getValue();
          List childList = new ArrayList();
          try {
            // The offset is passed in a one-element array. The loop ends only if each PrimitiveTlv
            // moves it forward or throws.
            int[] iOffset = {0};
            while (iOffset[0] < children.getLength())
              childList.add(new PrimitiveTlv(children, iOffset, false));
          } catch (Exception ex2) {}
          Iterator childIter = childList.iterator();
          while (childIter.hasNext()) {
            Tlv child = (Tlv)childIter.next();
            // When several non-empty 84 children exist, the last one wins.
            if (child.getTag().equals(new Tag("84")) && !child.getValue().isEmpty())
              _aid = new Aid(child.getValue());
          }
        } catch (Exception e2) {}
      }
    }

    public Aid getAid() {
      return _aid;
    }

    public Bytes getFci() {
      return _fci;
    }

    public int getMaxDataLength() {
      return _maxDataLength;
    }

    public Bytes getProductionLifeCycleData() {
      return _plcData;
    }

    public GpSecurityDomainManagementData getSecurityDomainManagementData() {
      return _managementData;
    }
  }
}

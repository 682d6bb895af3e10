/*
 * Routes on/off, deactivation, command and event calls to one shared SWP channel to a virtual card
 * opened through the IfdsimConnector singleton. The two-argument constructor opens or reuses the
 * named card and activates it. The one-argument constructor only reuses the channel already
 * stored, so one two-argument construction must come first.
 */
package com.melnerio.offcard.terminal.swp;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.swp.lite.SwpChannel;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

public class SwpChannelSimple {

/**
 * Static, so every SwpChannelSimple shares one channel: the one opened last by the
 * two-argument constructor.
 */
static SwpChannel _channel;

public SwpChannelSimple(String lp, String external) {
  super();
  // Opening a name already opened reuses the card index the connector remembers instead of
  // creating another card.
  _channel = new SwpChannel(IfdsimConnector.getInstance().openSwpCard(lp));
  _channel.activateSwpCard();
  if (!external.equals("")) {
    _channel.mode(true);
  }
}

public SwpChannelSimple(String external) {
  super();
  // Any non-empty external value switches mode on, whatever its text; an empty string leaves the
  // mode unchanged.
  if (!external.equals("")) {
    _channel.mode(true);
  }
}

public void swp_icc_On() {
  _channel.activateSwpCard();

}
public void swp_icc_Off() {
  _channel.nfcFieldOff();  
}

public void iso_icc_On() {

}
public void iso_icc_Off() {

}

public void hciDeactivate() {
  _channel.hciDeactivate();
}

public Bytes sendSwpCommand(Bytes command) throws TerminalException {
  return _channel.send(command);

}
public ResponseApdu sendSwpCommand(CommandApdu command) throws TerminalException {
  return _channel.send(command);

}
public Bytes sendIsoCommand(Bytes command) {
  return null;

}
public ResponseApdu sendIsoCommand(CommandApdu command) throws TerminalException {
  return _channel.sendIsoCommand(command);
}

public String getHciMessage() {
  return  _channel.waitForEvent();
}

public SwpChannel getChannel() {
  return _channel;
}
}

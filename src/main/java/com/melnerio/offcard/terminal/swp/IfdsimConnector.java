package com.melnerio.offcard.terminal.swp;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.ConnectFailedException;
import com.melnerio.ifdsim.api.Ifdsim;
import com.melnerio.ifdsim.api.IfdsimInstance;
import com.melnerio.ifdsim.api.IfdsimJournalInstance;
import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.ifdsim.api.SwpCard;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides an easy way to start and stop access with {@link Ifdsim Ifdsim} process
 * from command line interface.
 */
public class IfdsimConnector {
/**
 * One connector per JVM, created lazily by getInstance and shared by every caller.
 */
private static IfdsimConnector _connectorInstance = null;
private IfdsimInstance        _instance;
private IfdsimJournalInstance _log;
long _pid;
private SwpCard _swpCard;
private Iso7816Card _isoCard;

public boolean _hidden = false;
// card name -> index of the virtual card
private Map<String, Integer> vCards;

private IfdsimConnector(){
  super();
  this._instance = null;
  this._pid = 0;
  this.vCards = new HashMap<String, Integer>();
  this._log = new IfdsimJournalInstance(this._instance);

}

public static IfdsimConnector getInstance(){
  if (_connectorInstance == null) {
    _connectorInstance = new IfdsimConnector();}
    return _connectorInstance;
}

public SwpCard openSwpCard(String cardName) {
  // The IFDSIM process is started and connected only on the first open, or after stopProcess has
  // cleared the instance. The connect result is not checked here, so a failed connect is not
  // retried on later opens.
  if (_instance == null)
  {
    this._instance = new IfdsimInstance();
    this.startHiddenProcessAndConnect(this._hidden);
  }
  // An old version only triggers a warning; the card is still opened.
  if (this.checkVersion()== false) {
    System.out.println("Your IFDSIM version is out-of-date.");
    System.out.println("It is not guaranteed that it will work with future functions.");
  }

  // Cards are cached by name, so reopening a name returns the existing card by its stored index.
  // SWP and ISO opens share this map, and an empty name is cached under the key "". A null name
  // throws NullPointerException at the equals call.
  if(vCards.containsKey(cardName) == false) {
    if (cardName.equals("")) {
      this._swpCard = this.createSwpVirtualCard();
    }else {
      this._swpCard = this.createSwpVirtualCard(cardName);
    }
    vCards.put(cardName, _swpCard.getIndex());
  }else {
    this._swpCard = _instance.getSwpVirtualCard(this.vCards.get(cardName));
  }


  return _swpCard;
}

public Iso7816Card openIsoCard(String cardName) {
  if (_instance == null)
  {
    this._instance = new IfdsimInstance();
    this.startHiddenProcessAndConnect(this._hidden);
  }
  if (this.checkVersion()== false) {
    System.out.println("Your IFDSIM version is out-of-date.");
    System.out.println("It is not guaranteed that it will work with future functions.");
  }

  if(vCards.containsKey(cardName) == false) {
    if (cardName.equals("")) {
      // An empty name creates the ISO card with the address "VOP".
      this._isoCard = this.createIsoVirtualCard("VOP");
    }else {
      this._isoCard = this.createIsoVirtualCard(cardName);
    }
    vCards.put(cardName, _isoCard.getIndex());
  }else {
    this._isoCard = _instance.get7816VirtualCard(this.vCards.get(cardName));
  }


  return _isoCard;
}
/**
 * @return IFDSIM version.
 */
public Ifdsim.Version getVersion() {
  return this._instance.getVersion();
}

// IFDSIM 5.2 or newer is required
public boolean checkVersion() {
  // The major version decides first, then the minor. For example, 5.2 and 6.0 pass, but 5.1 fails.
  // This needs a live instance.
  if (this.getVersion().major > 5 || (this.getVersion().major == 5 && this.getVersion().minor >= 2)){
    return true;
  }
  return false;
}
/**
 * Starts {@link Ifdsim Ifdsim} process.
 * @param args - arguments for new process.
 * @param hidden - hides {@link Ifdsim Ifdsim} process.
 * @return process identifier.
 */
public long startHiddenProcess(String args, boolean hidden) {
  if ( hidden ) {
    // The hide flags are appended to any caller arguments.
    args = args + "/Minimized /HideMainWindow";
  }
  this._pid = this._instance.startProcess(args);
  return this._pid;
}

/**
 * Starts {@link Ifdsim Ifdsim} process and connects to it.
 * @param hidden - hides {@link Ifdsim Ifdsim} process.
 * @return process identifier, or -1 if the connection failed.
 */
public long startHiddenProcessAndConnect(boolean hidden) {
  this._pid = this.startHiddenProcess("", hidden);
  try {
    this._instance.connectProcess(this._pid);}
  catch (ConnectFailedException e) {
    System.out.println(e.getMessage());
    // On failure _pid still holds the started process id, so stopProcess can still stop it.
    return -1L;
  }
  return this._pid;
}
/**
 * Checks existence of connection between instance of IFDSIM.dll loaded into calling process and instance loaded by other process.
 * @param instanceId - instance id.
 * @return boolean - true if instance is connected with another.
 */
public boolean isInstanceConnectedWithAnother(int instanceId) {
  return this._instance.isInstanceConnectedWithAnother(instanceId);
}

/**
 * Checks existence of connection to process with given id
 * in order to verify if Ifdsim.dll from this and specified
 * process communicate with each other.
 * @param processId - process
 * @return true if the process is connected with another.
 */
public boolean isProcessConnectedWithAnother(long processId) {
  return this._instance.isProcessConnectedWithAnother(processId);
}

/**
 * Stops the {@link Ifdsim Ifdsim} process and
 * drops the IFDSIM instance.
 */
public void stopProcess() {
  // A _pid of 0 means no process was started. Clearing the instance makes the next open start a
  // fresh process.
  if (this._pid != 0)
    this._instance.stopProcess(this._pid);
  this._pid = 0;
  this._instance = null;
  this.vCards.clear();
}

/**
 * Disconnects from {@link Ifdsim Ifdsim} process.
 */
public void disconnect() {
  this._instance.disconnect();
}

/**
 * Gets the identifier of process that instance of IFDSIM.dll with given instance id was loaded
 * @param id - id of instance.
 * @return instance process' ID.
 */
public long getInstanceProcessId(int id) {
  return this._instance.getInstanceProcessId(id);
}

/**
 * Creates virtual SWP card.
 * @return SwpCard.
 */
public SwpCard createSwpVirtualCard() {
  return this._instance.getSwpVirtualCard(this._instance.createCard(5, "", "localhost::TERM_SWP_CEM", "SwpCard"));
}

/**
 * Creates virtual SWP card (with predefined card name).
 * @param address ID of virtual terminal
 * @return SwpCard
 */
public SwpCard createSwpVirtualCard(String address) {
  return this._instance.getSwpVirtualCard(this._instance.createCard(address));
}

/**
 * Creates virtual ISO card (with predefined card name).
 * @param address ID of virtual terminal
 * @return Iso7816Card
 */
public Iso7816Card createIsoVirtualCard(String address) {
  return this._instance.get7816VirtualCard(this._instance.createCard(address));
}

/**
 * Deletes virtual card.
 * @param card virtual card object (SwpCard or Iso7816Card).
 */
public void deleteCard(Card card) {
  // This removes only the first name mapped to this index. The map is updated before IFDSIM
  // deletes the card.
  vCards.values().remove((Integer)card.getIndex());
  this._instance.deleteCard(card);
}

/**
 * Deletes all virtual cards.
 */
public void deleteAllCards() {
  vCards.clear();
  this._instance.deleteAllVirtualCards();
}
public long getProcessID() {
  return this._pid;
}

public void startJournal() {
  // The journal is bound to the live instance (it starts unbound, and stopProcess drops the instance).
  if (_log.getIfdsimInstance() != _instance) {
    _log = new IfdsimJournalInstance(_instance);
  }
  _log.startRecording();
}

public void stopJournal(String path) {
  _log.stopRecording();
  // A null or empty path only stops recording, without saving.
  if (path != null && !path.equals("")){
    _log.saveAsText(path);
  }
}

public void addComment(String comment) {
  _log.addComment(comment);
}

}

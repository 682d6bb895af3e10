package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.ifdsim.api.HexFormatter;
import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.ifdsim.api.SwpCardSettings;
import com.melnerio.ifdsim.api.SwpService;
import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.Channel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.ifdsim.IfdsimChannel;
import com.melnerio.offcard.terminal.lite.ApduEventGeneratorSenderDecorator;
import com.melnerio.offcard.terminal.lite.IApduListener;
import com.melnerio.offcard.terminal.swp.IfdsimConnector;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;
import lombok.SneakyThrows;

/**
 * This class provides the Channel interface for communication with the IFDSIM.
 * 
 * <p>This class provides methods to send HCI messages and APDUs to the IFDSIM.
 * It also supports communication with an additional ISO card.</p>
 * 
 */
public class SwpChannel extends Channel {
	
	/**
	 * One connector instance is shared by all SwpChannel objects.
	 */
	static IfdsimConnector _connector = IfdsimConnector.getInstance();
	ApduEventGeneratorSenderDecorator _apduEventGeneratorSender;
	SwpCard _swpCard;
	SwpService[] _service;
	SCData _message = new SCData();
	Iso7816Card _isoCard;
	IfdsimChannel _ifdsimChannel;
	
	/** Timeout in ms for waiting for an HCI message; each receive attempt
	 *  waits half of this value. */
	int _timeout = 2000;
	
	boolean _iso = false;
	
	/**
	 * If USERPROFILE is not set, string concatenation makes this path start with "null".
	 */
	static String _path = System.getenv("USERPROFILE") + "\\Desktop\\terminal.txt";
	
	/**
     * This field contains the terminal name.
     */
    public String terminal;
    
    /**
     * This boolean field controls the graphical display of the Terminal application.
     * <p>
     * Example: SwpChannel._hidden = true;
     * </p>
     */
    public static boolean _hidden = false;
    
	/**
     * Expand the abstract class Channel by extending the class.
     * Initialize an _apduEventGeneratorSender object and the array of SwpService objects. 
     * 
     * @param card the virtual SWP card
     * @throws NullPointerException  if card is null.
     */
	public SwpChannel(SwpCard card) {
		if(card == null) throw new NullPointerException("card must not be null");
		this._swpCard = card;
		this._apduEventGeneratorSender = new ApduEventGeneratorSenderDecorator(null, this._currentSender);
		// Ten slots: index 0 holds the connectivity service, and indexes 1 to 9 are filled in
		// order by registerService.
		this._service = new SwpService[10];
	}
	
	/**
     * Add a Listener (Observer) to get all send commands.
     * 
     * @param l
     *            Listener to be added.
     */
    public void addApduListener(IApduListener l) {
        this._apduEventGeneratorSender.getGenerator().addListener(l);
    }
    
    /**
     * Get the Reset information for the communication.
     * 
     * @return the {@link IResetInfo} instance representing the reset information
     *         for this channel
     */
	public IResetInfo getResetInfo() {
		// The ATR is read from the card on each call and wrapped in a new Atr object.
		return new Atr(new Bytes(_swpCard.getATR().toShortArray()));
	}
	
	/**
     * Activates the virtual SWP card.
     */
	public void activateSwpCard() {
		_swpCard.activate();
	}
	
	
	/**
     * Closes the channel.
     * 
     * <p>I.e. channel to IFDSIM is disconnected.</p>
     */
	public static void closeChannel() {
		// The connector is static and shared by all channels, so this closes IFDSIM access for
		// every instance; the disconnect happens before the process is stopped.
		_connector.disconnect();
		_connector.stopProcess();
	}

	/**
     * Switching off a SWP card. 
     * 
     * If the SWP card is activated the NFC field is switched off,
     * otherwise the HCI layer of the card is deactivated.
     * 
     */
	public void swpOff() {
		// Only one of the two actions runs: an activated card gets the field switched off, any
		// other card gets an HCI deactivation.
		if(_swpCard.isActivated()) {
			nfcFieldOff();
		} else {
			_swpCard.hciDeactivation();
		}
	}
	
	/**
     * Switching off the NFC field.
     *
     * Deactivates the SWP card in IFDSIM.
     * 
     */
	public void nfcFieldOff() {
		_swpCard.deactivate();
	}

	/**
     * Creates a virtual SWP card.
     * 
     * Creates a new virtual card and connects to the IFDSIM.
     */
	public void createSwpCard() {
		_swpCard = _connector.createSwpVirtualCard();
	}

	/**
	 * Sets the SwpChannel operation mode.
	 * 
	 * <p>
	 * Call of mode(true). Enables the sending of APDUs to an additional empty ISO
	 * card. Call of mode(false) disables the sending of APDUs to the additional
	 * ISO card.
	 * </p>
	 */
	public void mode(boolean iso) {
		_iso = iso;
		// The additional ISO card (address "VOP") is opened on the first enabling, with its channel.
		if (_iso && _isoCard == null) {
			_isoCard = _connector.openIsoCard("VOP");
			_ifdsimChannel = new IfdsimChannel(_isoCard);
		}
		// The ISO card is activated only when ISO mode is being enabled and the card is not
		// already active; disabling the mode leaves the card as it is.
		if(_iso && !_isoCard.isActivated()) {
			_isoCard.activate();
		}
	}
	
	/**
     * Deletes a virtual SWP card.
     * 
     * It removes SWP card and UICC connection.
     */
	public void deleteSwpCard() {
		_connector.deleteCard(_swpCard);
	}
	
	/**
	 * Enable or disable low power mode in the settings of the SWP card.
	 * @param lowPowerActivation true to enable low power mode, false to disable
	 */
	public void lowPowerMode(boolean lowPowerActivation){
		// The settings are read, changed and written back with setSettings, so every other setting
		// keeps its current value.
		SwpCardSettings settings = _swpCard.getSettings();
		settings.lowPowerActivation = lowPowerActivation;
		_swpCard.setSettings(settings);
	}

	
	/**
	 * <p>
	 * Sends a command APDU to the ISO communication test driver connected to the
	 * IFDSIM. Sending APDUs to the ISO card is only possible is the operation mode
	 * "ISO" was set.
	 * </p>
	 * 
	 * @param command CommandApdu to be sent
	 * 
	 * @throws TerminalException In the case of wrong operation mode.
	 * 
	 * @return ResponseApdu RAPDU
	 */
	public ResponseApdu sendIsoCommand(CommandApdu command) throws TerminalException {
		if (_iso) {
			return _ifdsimChannel.send(command);
		} else {
			throw new TerminalException("Sending failed, direct ISO-communication not allowed.");
		}
	}


	/**
	 * <p>
	 * Add a Listener (Observer) to get all send ISO commands.
	 * </p>
	 * 
	 * @param l Listener to be added.
	 */
	public void addApduListenerISO(IApduListener l) {
		_ifdsimChannel.addApduListener(l);
	}
	
	/**
     * @return Gets the t0Handling value.
     */
	public boolean getT0Handling() {
		return _ifdsimChannel.getT0Handling();
	}
	
	/**
	 * @param t0Handling
	 * Sets the t0Handling value.
	 */
	public void setT0Handling(boolean t0Handling) {
		_ifdsimChannel.setT0Handling(t0Handling);
	}

	/**
	 * Switches off the HCI layer of the SWP card.
	 */
	public void hciDeactivate() {
		_swpCard.hciDeactivation();
	}
	
	
	/**
	 * Registers connectivity service and saves the service in array _service[0].
	 * @return SwpService connectivity service
	 */
	public SwpService registerConnectivityService() {
		// Always writes slot 0, so a second call replaces the reference kept from the first.
		_service[0] = _swpCard.registerService(0, "41");
		return _service[0];
	}
	
	/**
	 * Registers pipe with the given name.
	 * @param pipeId ID of pipe
	 * @param name name of pipe
	 * @return SwpService pipe
	 */
	public SwpService registerService(int pipeId, String name) {
		int i = 1;
		// The search starts at 1 because slot 0 is kept for the connectivity service from
		// registerConnectivityService.
		while (i < _service.length && _service[i] != null) {
			i++;
		}
		_service[i] = _swpCard.registerService(pipeId, name);
		return _service[i];
	}
	
	
	/**
     * @return String which represents the HCI message in _message.
     */
	public String getHciMessage() {
		return _message.toString(new HexFormatter(0, 256, 0));
	}
	
	/**
	 * Signalizes whether the HCI message in _message starts with the given prefix.
	 * @param prefix prefix for HCI message
	 * @return true, if the HCI message in _message starts with the given prefix, false otherwise
	 */
	protected boolean checkHciMessage(String prefix) {
		boolean check = false;
		// This uses the plain toString of _message, not the HexFormatter used by getHciMessage, so
		// the prefix must match that default format.
		if (_message.toString().startsWith(prefix)) check = true;
		return check;
	}

	
	/**
     * Process the special operation reset. An ISO card
     * Reset is not supported
     *
     * @throws TerminalException
     * if the reset could not be executed
     * @throws IllegalArgumentException
     * if the <code>parameter</code> is an unknown value
     * 
     * @param parameter
     *            type of initialization (Leave, Unpower, Reset).
     */
	@SneakyThrows
	protected void internalReset(String parameter) {
		if ("Leave".equals(parameter)) {
			; // do nothing
		} else if ("Reset".equals(parameter)) {
			try {
				_swpCard.reset();
			} catch (Exception e) {
				throw new TerminalException(e);
			}
		} else if ("Unpower".equals(parameter)) {
			try {
				// Deactivate must come before activate so that the card goes through a full power
				// cycle rather than a single reset.
				_swpCard.deactivate();
				_swpCard.activate();
			} catch (Exception e) {
				throw new TerminalException(e);
			}
		} else {
			// Any value other than "Leave", "Reset" or "Unpower" is rejected, including null.
			throw new IllegalArgumentException("unknown initialization");
		}
	}
	
	
	/**
     * Send one command APDU to the IFDSIM and wait for one HCI message or a timeout.
     * 
     * @throws TerminalException
     *             TerminalException
     * @param inBytes
     *            the input bytes
     * @return the bytes
     */
	@SneakyThrows
	protected Bytes internalSend(Bytes inBytes) {
			try {
				SCData inSCData = new SCData(inBytes.toShortArray());
				SCData outSCData = _swpCard.send(inSCData);
				Bytes outBytes = new Bytes(outSCData.toShortArray());
				
				// waiting for the HCI event message
				if ((_timeout != 0) && (_service[0] != null)) {
					// The response is returned whether or not an event arrived; the received event
					// only lands in _message.
					if (!(waitForEvent(_service[0], _message) == 2)) {
						System.out.println("Event received.");
					}
				}
				return outBytes;
			} catch (Exception e) {
				// Every failure, including one from waitForEvent, is rethrown as
				// TerminalException; @SneakyThrows lets this checked exception pass without a
				// throws clause.
				throw new TerminalException(e);
			}
	}

	
	
	/**
     * Remove all Listeners (Observers).
     */
    public void removeAllApduListeners() {
		_apduEventGeneratorSender.getGenerator().removeAllListeners();
	}
    
    /**
     * Remove a Listener (Observer) by specifying the object instance of the Listener.
     * 
     * @param l
     *            Listener to be removed.
     */
    public void removeApduListener(IApduListener l) {
    	_apduEventGeneratorSender.getGenerator().removeListener(l);
    }
	
	/**
	 * @param timeout
	 * Sets the _timeout value.
     */
	public void setTimeout(int timeout) {
		_timeout = timeout;
	}

	
	private static final int CONFIGURATION_TIMEOUT_FACTOR = 2;

	/**
	 * Waits for an HCI message.
	 * @param service HCI pipe
	 * @param data received HCI message
     * @return the received result code (0 to 127) in case of success; 2 in case of timeout or failure
     */
	protected int waitForEvent(SwpService service, SCData data) {
		int answer = -1;
		int count = -1;
		do {
			// With the default _timeout of 2000 this makes up to three attempts of 1000 ms each,
			// because count starts at -1 and a retry happens only while the result is the timeout
			// code -100.
			answer = service.receiveHciMessage(data, _timeout / CONFIGURATION_TIMEOUT_FACTOR);
			count++;
		} while((answer == -100) && count < CONFIGURATION_TIMEOUT_FACTOR);
		
		// Timeouts and any result outside 0 to 127 are both mapped to 2, so callers cannot tell a
		// received result code of 2 apart from a timeout or failure.
		if (answer == -100) {
			System.out.println("Time out for receiving HCI message.");
			answer = 2;
		} else if (answer < 0 || answer > 127) {
			System.out.println("Failed to receive HCI message.");
			answer = 2;
		}
		return answer;
	}
	
	
	/**
	 * Waits for an HCI message.
     * @return an HCI message in case of success or "null" in case of failure or timeout
     */
	public String waitForEvent() {
		String hciMessage;
		// When getHciMessage already gives a non-null value, the current _message is returned
		// without waiting; only otherwise does this wait on the connectivity pipe in _service[0].
		if (getHciMessage() != null){
			hciMessage = getHciMessage();
		} else {
			if (waitForEvent(_service[0], _message) == 2) {
				hciMessage = null;
			} else {
				hciMessage = getHciMessage();
			}
		}
		return hciMessage;
	}
	
	/**
	 * Waits for an HCI message.
	 * @param service HCI pipe
     * @return an HCI message in case of success or "null" in case of failure or timeout
     */
	public String waitForEvent(SwpService service) {
		String hciMessage;
		if (waitForEvent(service, _message) == 2) {
			hciMessage = null;
		} else {
			hciMessage = getHciMessage();
		}
		return hciMessage;
	}
	
	/**
     * Start tracing (process journal).
     */
	public void startLogging() {
		_connector.startJournal();
	}
	
	/**
     * Stop tracing and store information into the given file.
     * 
     * @param id
     *            name of file
     */
	public void stopLogging(String id) {
		_connector.stopJournal(id);
	}
	
	/**
     * Stop tracing (process journal).
     */
	public void stopLogging() {
		_connector.stopJournal("");
	}
	
	/**
	 * Sends a comment to the process journal.
	 * By the given string a comment is added to the process journal. May be usefull if a discription is necessary.
	 * @param comment which is send to process journal
	 */
	public void addComment(String comment) {
		_connector.addComment(comment);
	}
	
	/**
     * Modify the path and filename for the logging data within the process journal.
     * Default path is "System.getenv("USERPROFILE") + "\\Desktop\\terminal.txt"
     */
	public static void modifyPath(String path) {
		// The path is static, so a change applies to every instance.
		_path = path;
	}
}

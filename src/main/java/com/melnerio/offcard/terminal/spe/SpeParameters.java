/*
 * Holds the settings shared by PIN verify and modify requests: the command template that the PIN
 * block completes, its PIN format, digit limits, two timeouts, a validation-condition bit mask, an
 * optional event listener and optional display messages. The constructor fixes the defaults, and
 * setters replace any value afterwards; command and format pass through Util.assertParameter both
 * on construction and on each set.
 */
package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;

/**
 * Common properties of SpeParameters for PIN processing.
 */
public abstract class SpeParameters
{

	/**
	 * Stays null until setMessageParameters is called, since the constructor never assigns it.
	 */
	protected SpeMessageParameters _msgParams;

	/**
     * Bit values describing why a SPE enter phase was validated.
     */
    public abstract class SpeValidationCondition
    {
        /**
         * Denotes, that the maximum length was reached.
         */
        public static final int MaxSizeReached             = 0x00000001;

        /**
         * Denotes that the validation key was pressed.
         */
        public static final int ValidationKeyPressed       = 0x00000002;

        /**
         * Denotes that a timeout occured.
         */
        public static final int TimeoutOccured             = 0x00000004;

    }
    protected Bytes _command;
    protected int _keyTimeout;
    protected int _maxDigits;
    protected int _minDigits;
    /**
     * Optional; null unless setSpeEventListener is called.
     */
    protected ISpeEventListener _speEventListener;
	protected int _speTimeout;
    /**
     * Bit mask of SpeValidationCondition values, which are distinct powers of two, so
     * MaxSizeReached combined with ValidationKeyPressed gives 0x3 with both bits set.
     */
    protected int _validationCondition;
    protected ISpePinFormat _format; 

    protected SpeParameters(Bytes command, ISpePinFormat format, int minPinDigitCount, int maxPinDigitCount) {

        Util.assertParameter(command);
        Util.assertParameter(format);
        
        _command = command;
        _format = format;

        _minDigits = minPinDigitCount;
        _maxDigits = maxPinDigitCount;
        // Default of 15 for each key press and 15 for the whole operation; each can be changed by
        // its own setter.
        _keyTimeout = 15;
        _speTimeout = 15;
        // Default mask has only the 0x2 bit set.
        _validationCondition = SpeValidationCondition.ValidationKeyPressed;
    }

    /**
     * Returns the apdu command bytes to be
     * completed with the PIN block. 
     */
    public Bytes getCommand() {
        return _command;
    }
    
    /**
     * A replacement command gets the same Util.assertParameter check as the constructor applies.
     */
    public void setCommand(Bytes command) {
        Util.assertParameter(command);
        _command = command;
    }

    public ISpePinFormat getFormat() {
        return _format;
    }

    /**
     * A replacement format gets the same Util.assertParameter check as the constructor applies.
     */
    public void setFormat(ISpePinFormat formatParameters) {
        Util.assertParameter(formatParameters);
        _format = formatParameters;
    }

    public int getKeyTimeout() {
        return _keyTimeout;
    }
	
    /**
     * Time waiting for every key press.
     */
    public void setKeyTimeout(int timeoutNextKey) {
        _keyTimeout = timeoutNextKey;
    }

	public int getMaxDigits() {
        return _maxDigits;
    }

	public void setMaxDigits(int maxPinDigitCount) {
        _maxDigits = maxPinDigitCount;
    }

    public SpeMessageParameters getMessageParameters() {
        return _msgParams;
    }

    /**
     * Accepts null, which returns the object to the state a fresh instance starts in.
     */
    public void setMessageParameters(SpeMessageParameters value) {
        _msgParams = value;
    }

	public int getMinDigits() {
        return _minDigits;
    }

	public void setMinDigits(int minPinDigitCount) {
        _minDigits = minPinDigitCount;
    }

    public ISpeEventListener getSpeEventListener() {
        return _speEventListener;
    }

    public void setSpeEventListener(ISpeEventListener eventListener) {
        _speEventListener = eventListener;
    }

    public int getSpeTimeout() {
        return _speTimeout;
    }

    /**
     * Total time for the entire SPE operation.
     */
    public void setSpeTimeout(int timeoutTotal) {
        _speTimeout = timeoutTotal;
    }

    public int getValidationCondition() {
        return _validationCondition;
    }

    /**
     * Takes the whole mask, replacing the previous bits rather than adding to them.
     */
    public void setValidationCondition(int valCondition) {
        _validationCondition = valCondition;
    }
}

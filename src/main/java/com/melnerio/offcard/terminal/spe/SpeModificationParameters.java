package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.util.Bytes;

/**
 * Parameters for the SPE operation PIN modify.
 */

public class SpeModificationParameters
    extends SpeParameters
{
    /**
     * Both flags are set to true by the constructor and can be changed through the setters.
     */
    protected boolean _confirmNew;
    protected int _insertionPositionOld;
    protected int _insertionPositionNew;
    protected boolean _requestOld;

    /**
     * Intializes a new instance of SpeModificationParameters.
     * 
     * @param commandTemplate apdu command bytes to be completed with the PIN blocks
     * @param insertionPositionOld position to be filled with the old PIN block
     * @param insertionPositionNew position to be filled with the new PIN block
     * @param formatParameters the PIN format parameters
     * @param minPinDigitCount minimum number of digits to be entered
     * @param maxPinDigitCount maximum number of digits to be entered
     */
    public SpeModificationParameters(
        Bytes commandTemplate, 
        int insertionPositionOld, 
        int insertionPositionNew, 
        ISpePinFormat formatParameters, 
        int minPinDigitCount, 
        int maxPinDigitCount) {
        
        // The template and format go through the base-class parameter checks.
        super(commandTemplate, formatParameters, minPinDigitCount, maxPinDigitCount);

        // These are positions in the command APDU. They are stored without any check against the
        // template length or against each other.
        _insertionPositionOld = insertionPositionOld;
        _insertionPositionNew = insertionPositionNew;
        
        // By default the new PIN is confirmed and the old PIN is requested as well.
        _confirmNew = true;
        _requestOld = true;
    }

    /**
     * Specifies the position in the command Apdu where the old PIN block is to be located. 
     */
    public int getInsertionPositionOld() {
        return _insertionPositionOld;
    }

    /**
     * No range check is made here or in setInsertionPositionNew.
     */
    public void setInsertionPositionOld(int insertionPositionOld) {
        _insertionPositionOld = insertionPositionOld;
    }
    
    /**
     * Specifies the position in the command Apdu where the new PIN block is to be located.
     */
    public int getInsertionPositionNew() {
        return _insertionPositionNew;
    }

    public void setInsertionPositionNew(int insertionPositionNew) {
        _insertionPositionNew = insertionPositionNew;
    }

    /**
     * Whether the new PIN is to be confirmed.<br>
     * Default is true.
     */
    public boolean getConfirmNew() {
        return _confirmNew;
    }

    public void setConfirmNew(boolean confirmNew) {
        _confirmNew = confirmNew;
    }

    /**
     * Whether the old PIN is to be requested as well.<br>
     * Default is true.
     */
    public boolean getRequestOld() {
        return _requestOld;
    }

    public void setRequestOld(boolean value) {
        _requestOld = value;
    }

}

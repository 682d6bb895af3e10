package com.melnerio.offcard.terminal.spe;

/**
 * Describes the set of display messages and its according language to be used.
 */
public class SpeMessageParameters
{
    /**
     * This is 0 when the no-argument constructor is used.
     */
    private int _languageId;

    /**
     * Never null: every constructor and setter replaces null with an empty array.
     */
    private int[] _messageIndexes;

    /**
     * Initializes a new instance of a SpeMessageParameters with an empty array
     * of messages.
     */
    public SpeMessageParameters()
    {
    	_messageIndexes = new int[0];
    }
    
    /**
     * Initializes a new instance of a SpeMessageParameters.
     * 
     * @param languageId displayed messages language
     * 
     * @param messageIndexes indexes of the messages to be displayed for the
     * actual SPE operation; null is stored as an empty array.
     */
    public SpeMessageParameters(int languageId, int[] messageIndexes)
    {
        _languageId = languageId;
        // The array is kept as given, not copied, so later writes by the caller show up here.
        _messageIndexes = messageIndexes != null ? messageIndexes : new int[0]; 
    }
    
    /**
     * Gets the actual defined language id.
     */
    public int getLanguageId() {
        return _languageId;
    }

    /**
     * Gets the message indexes of the display messages to be used
     * by the SPE.<br>
     */
    public int[] getMessageIndexes() {
        // Returns the stored array itself, so changes made by the caller alter this instance.
        return _messageIndexes;
    }

    /**
     * Defines the language the display messages to be displayed in.
     * 
     * @param languageId parameter as an index of the defined
     * language.
     */
    public void setLanguageId(int languageId) {
        _languageId = languageId;
    }

    /**
     * Sets the message indexes that define the display texts.<br>
     * 
     * @param messageIndexes 
     *      Defines the message indexes to be used; null is stored as an
     *      empty array.
     */
    public void setMessageIndexes(int[] messageIndexes) {
        _messageIndexes = messageIndexes != null ? messageIndexes : new int[0];
    }

}

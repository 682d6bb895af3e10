package com.melnerio.offcard.util;

import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;

/**
 * Response APDU class. Defines the response APDU.
 */
public class ResponseApdu implements Cloneable
{          
    /**
     * This may stay null. Failure messages then show only the status word.
     */
    protected IResponseMessages responseMessages;
    /**
     * Creates a checked response APDU object from byte array.
     * 
     * @param bytes The byte array which represents the response.
     * 
     * @return The response APDU object.
     */
    public static ResponseApdu createChecked(Bytes bytes) throws TerminalException
    {
        // A null or too-short input, and any other construction error, is reported as
        // TerminalException.
        try
        {
            return new ResponseApdu(bytes);
        }
        catch (Exception e)
        {
            throw new TerminalException(e);
        }        
    }

    /**
     * Create empty response APDU. Data has length 0 bytes and status is assumed
     * to be "0x9000".
     */
    public ResponseApdu()
    {
        _data = new Bytes();
        _status = 0x9000;
    }

    /**
     * Create a response APDU object from a byte array.
     * 
     * @param bytes Byte array of response.
     */
    public ResponseApdu(Bytes bytes)
    {
        _data = new Bytes();

        // At least SW1 and SW2 must be present. Null input and inputs of 0 or 1 bytes are
        // rejected.
        if ((bytes == null) || (bytes.getLength() < 2))
        {
            throw new IllegalArgumentException("Invalid response length.");
        }

        // With exactly two bytes, the data stays empty.
        if (bytes.getLength() > 2)
        {
            _data.assign(bytes, 0, bytes.getLength() - 2);
        }

        // SW1 is the high byte and SW2 the low byte. For example, trailing 90 00 gives status
        // 0x9000.
        _status = (bytes.get(bytes.getLength() - 2) << 8) | (bytes.get(bytes.getLength() - 1));
    }

    /**
     * Create a response APDU object from a byte array and a status.
     * 
     * @param data Byte array of response data.
     * @param status Status value of response.
     */
    public ResponseApdu(Bytes data, int status)
    {
        _data = new Bytes();

        // The status must fit in two bytes, from 0 to 0xFFFF.
        if ((status < 0) || (status > 0xFFFF))
        {
            throw new IllegalArgumentException("Invalid status.");
        }

        // The data is assigned into this object's own Bytes instance rather than keeping the
        // caller's reference.
        _data.assign(data);
        _status = status;
    }

    /**
     * Appends data from another response to own data.
     * 
     * @param response Response to be appended.
     * 
     * @return Reference to this ResponseApdu object.
     */
    public ResponseApdu append(ResponseApdu response)
    {
        // Data is concatenated, and the status is replaced by the appended response's status. For
        // example, appending a response with 90 00 leaves status 0x9000.
        _data.append(response.getData());
        _status = response.getStatusWord();
        return this;
    }

    /**
     * Checks for defined length of response data.
     * 
     * @param expectedLength Expected length of response data.
     * @param title Prefix for title of an occuring exception.
     * 
     * @throws CardException when check failed
     */
    public void checkLength(int expectedLength, String title) throws com.melnerio.offcard.terminal.CardException
    {
        String header = "" + Util.assign(title, "", false, true);
        if (_data.getLength() != expectedLength)
        {
            throw new com.melnerio.offcard.terminal.CardException(header + "response length check failed: " + _data.getLength()
                    + " instead of " + expectedLength + " response DATA bytes");
        }

    }

    /**
     * Checks for defined length of response data and defined response status. A
     * "response check failed" exception is thrown, if check fails.
     * 
     * @param expectedLength Expected length of response data.
     * @param expectedStatus Expected status value of response.
     * @param title Prefix for title of an occuring exception.
     * 
     * @throws CardException when check failed
     */
    public void checkLengthAndStatus(int expectedLength, int expectedStatus, String title) throws com.melnerio.offcard.terminal.CardException
    {
        // Status is checked before length, so a wrong status word is reported even when the length
        // is also wrong.
        checkStatus(expectedStatus, title);
        checkLength(expectedLength, title);
    }

    /**
     * Checks for a minimum length of response data.
     * 
     * @param minLength Min. length value of response data.
     * @param title Prefix for title of an occuring exception.
     * 
     * @throws CardException when check failed
     */
    public void checkMinLength(int minLength, String title) throws com.melnerio.offcard.terminal.CardException
    {
        String header = "" + Util.assign(title, "", false, true);
        if (_data.getLength() < minLength)
        {
            throw new com.melnerio.offcard.terminal.CardException(header + "response length check failed: " + _data.getLength()
                    + " instead of at least" + minLength + " response DATA bytes");
        }

    }

    /**
     * Checks for a expected status value. On failure, a formatted message will
     * be thrown at an exception.
     * 
     * @param expectedStatus Expected status value.
     * @param title Prefix for the exception title.
     * 
     * @throws CardException when check failed
     */
    public void checkStatus(int expectedStatus, String title) throws com.melnerio.offcard.terminal.CardException
    {
        String header = "" + Util.assign(title, "", false, true);
        if (_status != expectedStatus)
        {
            String s = header + "response check failed with SW " + getStatusHexString();
            // A description is appended only when a message source is set and knows this status.
            if(responseMessages != null && responseMessages.getResponseMessage(_status) != null)
            {
                s+= " : "+ responseMessages.getResponseMessage(_status);
            }
            
            throw new com.melnerio.offcard.terminal.CardException(s, _status);
        }
    }

    /**
     * Checks for a expected status value. On failure, a formatted message will
     * be thrown at an exception.
     * 
     * @param expectedStatus Array with expected status values.
     * @param title Prefix for the exception title.
     * 
     * @throws CardException when check failed
     */
    public void checkStatus(int[] expectedStatus, String title) throws com.melnerio.offcard.terminal.CardException
    {
        int i;

        for (i = 0; i < expectedStatus.length; i++)
        {
            if (expectedStatus[i] == _status)
            {
                break;
            }
        }

        // When no entry matched, the loop leaves i equal to the array length. An empty array
        // therefore always fails.
        if (i >= expectedStatus.length)
        {
            String header = "" + Util.assign(title, "", false, true);
            
            String s =  header + "response check failed with SW " + getStatusHexString();
            
            if (responseMessages != null && responseMessages.getResponseMessage(_status) != null)
            {
                s+= " : "+ responseMessages.getResponseMessage(_status);
            }
            
            throw new com.melnerio.offcard.terminal.CardException(s, _status);
        }
    }

    /**
     * Checks for a expected status value. On failure, a formatted message will
     * be thrown at an exception. Only the masked part of the expected status
     * is relevant. For an expected status 0x6280 and a mask of 0xFF00, a status
     * of 0x6287 is valid, because only the higher byte of the status is
     * relevant, while a status of 0x6387 generates an exception.
     * 
     * @param expectedStatus Expected status value.
     * @param relevantBytes Byte mask to define which part of the expected
     *            status value is relevant and which is not relevant. Relevant
     *            value is represented by 0xFF, not relevant byte by 0x00, e.g.
     *            to check the lower byte, the relevantBytes value may have the
     *            value 0x00FF and so on.
     * @param title Prefix for the exception title.
     * 
     * @throws CardException when check failed
     */
    public void checkStatus(int expectedStatus, int relevantBytes, String title) throws com.melnerio.offcard.terminal.CardException
    {
        String header = "" + Util.assign(title, "", false, true);
        // Only masked bits are compared. For example, mask 0xFF00 with expected 0x9000 accepts
        // 0x90AB. A mask of 0 accepts every status.
        if ((_status & relevantBytes) != (expectedStatus & relevantBytes))
        {
            String s = header + "response check failed with SW " + getStatusHexString();
            if(responseMessages != null && responseMessages.getResponseMessage(_status) != null)
            {
                s+= " : "+ responseMessages.getResponseMessage(_status);
            }
            
            throw new com.melnerio.offcard.terminal.CardException(s,_status);
        }
    }

    /**
     * Convenience method to find out if the reference using the <b>obj</b> or
     * not.
     * 
     * @param obj Reference of an object.
     * 
     * @return Return true if the <b>obj</b> is equal with this object or false
     *         otherwise.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof ResponseApdu))
        {
            return false;
        }

        ResponseApdu response = (ResponseApdu) obj;

        // responseMessages is not part of equality.
        if (_status != response._status)
        {
            return false;
        }

        if (!_data.equals(response._data))
        {
            return false;
        }

        return true;
    }

    /**
     * Create a deep copy of the current response APDU object.
     * 
     * @return Returns the copied response APDU object.
     */
    @Override
    public Object clone()
    {
        ResponseApdu newAPDU = null;

        try
        {
            newAPDU = (ResponseApdu) super.clone();
            // Data is cloned so that the copy's data is independent. responseMessages stays
            // shared.
            newAPDU._data = (Bytes) _data.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException("internal error while cloning a ResponseApdu");
        }

        return newAPDU;
    }

    /**
     * Returns the hash code value for this response APDU. The hash code is used
     * by the methods like java.util.Collection.
     * 
     * @return Returns the hash code value for this response APDU.
     * 
     * @brief Returns the hash code value for this response APDU.
     */
    @Override
    public int hashCode()
    {
        int result = 17;
        result = 37 * result + _data.hashCode();
        // The hash uses the same fields as equals.
        result = 37 * result + _status;
        return result;
    }

    /**
     * Get the response data.
     * 
     * @return Response data.
     */
    public Bytes getData()
    {
        // The internal Bytes is returned, not a copy. Changes made through it alter this response.
        return _data;
    }

    /**
     * Returns the first byte of status code (high byte).
     * 
     * @return Returns first byte of status code (high byte).
     */
    public int getStatusByte1()
    {
        // The status is shifted unsigned and masked, so the result is always within 0 to 255.
        return (_status >>> 8) & 0xff;
    }

    /**
     * Returns the second byte of status code (low byte).
     * 
     * @return Returns second byte of status code (low byte).
     */
    public int getStatusByte2()
    {
        return _status & 0xff;
    }

    /**
     * Gets the status of the response as hex string.
     * 
     * @return The hex string representation of the status.
     */
    public String getStatusHexString()
    {
        // Both status bytes are placed in one Bytes so they print together as a single hex string.
        Bytes b = new Bytes(2);
        b.set(0, getStatusByte1());
        b.set(1, getStatusByte2());

        return b.toString();
    }

    /**
     * Returns the composite status code (two bytes, status byte1 and status
     * byte2).
     * 
     * @return Returns composite status.
     */
    public int getStatusWord()
    {
        return _status;
    }
    
    /**
     * Sets the response messages.
     * 
     * @param resMsgs Messages used to describe failed status words
     */
    public void setResponseMessages(IResponseMessages resMsgs)
    {
        responseMessages = resMsgs;
    }

    /**
     * Returns the Bytes object representation of this response APDU.
     * 
     * @return Returns byte representation of this response APDU.
     */
    public Bytes toBytes()
    {
        Bytes bytes = new Bytes(0, _data.getLength() + 2);
        // The result is the data followed by SW1 and then SW2, the same layout that the Bytes
        // constructor parses.
        bytes.append(_data);
        bytes.append(getStatusByte1());
        bytes.append(getStatusByte2());
        return bytes;
    }

    /**
     * Gets the string representation of this response APDU. Format of the
     * string: The bytes of the APDU data followed by the status bytes.
     * 
     * @return Returns the string representation of this response APDU.
     */
    @Override
    public String toString()
    {
        return toBytes().toString();
    }

    
    /** Response data. */
    protected Bytes _data;

    /** Response status. */
    protected int _status;
}

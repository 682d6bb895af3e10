package com.melnerio.offcard.trex.core.data;

/**
 * This interface is used in the TRex tool to exchange generic contents in the form of a byte array.
 */
public interface ByteSequence {
    
    /**
     * Returns the bytes contained in this sequence as byte array.
     * 
     * @return the raw bytes
     */
    public byte[] toByteArray();
    
    /**
     * Returns the number of bytes contained in this sequence.
     * 
     * @return number of bytes in the underlying byte array
     */
    public int getLength();
    
}

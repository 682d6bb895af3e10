package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;

/**
Interface for secret keys.

@see Key
*/
public interface ISecretKey extends IKey, Cloneable
{

    /**
    @see Object#clone()
    */
    public Object clone();

    /**
    Retrieves the secret part of the key.

    @return Secret key value.
    */
    Bytes getValue();
}

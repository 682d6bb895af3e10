package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;

/**
Interface representation of public RSA parts of an asymmetric key pair.
<p>
Implementations of this interface must also implement {@link IRsaKey}
and {@link IPublicKey}.

@see Key
@see RsaPublicKey
*/
public interface IRsaPublicKey extends IPublicKey, IRsaKey
{

    /**
    Retrieves the public exponent.

    @return Public exponent.
    */
    Bytes getPublicExponent();
}

package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;

/**
Interface representation of private RSA parts of an asymmetric key pair.
<p>
Implementations of this interface must also implement {@link IRsaKey}
and {@link IPrivateKey}.

@see Key
@see RsaPrivateKey
*/
public interface IRsaPrivateKey extends IPrivateKey, IRsaKey
{

    /**
    Retrieves the private exponent.

    @return Private exponent.
    */
    Bytes getPrivateExponent();
}

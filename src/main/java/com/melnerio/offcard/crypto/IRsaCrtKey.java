package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;

/**
Interface representation of an asymmetric key pair using the RSA algorithm,
with additional Chinese Remainder Theorem (CRT) components allowing
increased performance.
<p>
Implementations of this interface must also implement {@link IKeyPair}.

@see Key
@see RsaCrtKey
*/
public interface IRsaCrtKey extends IRsaKeyPair
{

    /**
    Retrieves the "inverse q mod p" CRT coefficient.

    @return CRT coefficient.
    */
    Bytes getInverseP();

    /**
    Retrieves the "inverse p mod q" CRT coefficient.

    @return CRT coefficient.
    */
    Bytes getInverseQ();

    /**
    Retrieves the first prime exponent (CRT exponent).

    @return Prime exponent.
    */
    Bytes getPrimeExponentP();

    /**
    Retrieves the second prime exponent (CRT exponent).

    @return Prime exponent.
    */
    Bytes getPrimeExponentQ();

    /**
    Retrieves the first prime number.

    @return Prime number.
    */
    Bytes getPrimeP();

    /**
    Retrieves the second prime number.

    @return Prime number.
    */
    Bytes getPrimeQ();
}

package com.melnerio.offcard.crypto;

/**
Interface representation of an asymmetric key pair using the RSA algorithm.
<p>
Implementations of this interface must also implement {@link IKeyPair}.

@see Key
@see RsaKeyPair
*/
public interface IRsaKeyPair extends IKeyPair, IRsaPrivateKey, IRsaPublicKey
{

    /**
    Retrieves the private key of this asymmetric key pair.
    <p>
    The returned object is either an instance of the implementing class
    or a new instance with the same data as this object.

    @return Private key instance. The class of the returned object implements
    the {@link IRsaPrivateKey} interface.
    */
    IRsaPrivateKey getRsaPrivateKey();

    /**
    Retrieves the public key of this asymmetric key pair.
    <p>
    The returned object is either an instance of the implementing class
    or a new instance with the same data as this object.

    @return Public key instance. The class of the returned object implements
    the {@link IRsaPublicKey} interface.
    */
    IRsaPublicKey getRsaPublicKey();
}

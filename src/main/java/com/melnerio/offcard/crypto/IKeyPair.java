package com.melnerio.offcard.crypto;

/**
Interface representation of an asymmetric key pair.
<p>
Instances of classes implementing this interface provide access to
a private and a public key instance.

@see Key
*/
public interface IKeyPair extends IPrivateKey, IPublicKey
{

    /**
    Retrieves the private key of this asymmetric key pair.
    <p>
    The returned object is either an instance of the implementing class
    or a new instance with the same data as this object.

    @return Private key instance. The class of the returned object implements
    the {@link IPrivateKey} interface.
    */
    IPrivateKey getPrivateKey();

    /**
    Retrieves the public key of this asymmetric key pair.
    <p>
    The returned object is either an instance of the implementing class
    or a new instance with the same data as this object.

    @return Public key instance. The class of the returned object implements
    the {@link IPublicKey} interface.
    */
    IPublicKey getPublicKey();
}

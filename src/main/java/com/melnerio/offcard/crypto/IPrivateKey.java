package com.melnerio.offcard.crypto;

/**
Interface for the private part of all asymmetric key pairs.
*/
public interface IPrivateKey extends IKey
{

    /**
    Retrieves any of the keys private key components based on the interface
    of the classes used as key specification for algorithms of
    the {@link java.security} package.

    @param classname Key specification class name
    (No exist-check is done).

    @return Key specification object.
    */
    Object getKeySpec(String classname);
}

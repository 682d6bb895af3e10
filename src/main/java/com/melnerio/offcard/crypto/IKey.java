package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.IXmlNsSerializable;

import java.io.Serializable;

/**
Interface for any kind of encryption keys.
<p>
A key consists of a key type, an array of key components
((name value) pairs) and optionally a name.

<h4>Specific key interfaces</h4>
<p>
Using specific key types is in many ways preferable to using
generic types. In case of expected misuse, they generate exceptions
and under normal conditions they improve the readability of source code.
<p>
Instances of {@link GenericKey} can be converted into specific key
instances using {@link GenericKey#toSpecificKey()}.
Specific keys derived from {@link Key} can be converted into a
{@link GenericKey} using {@link Key#toGenericKey()}.

<h4>Serialization</h4>
Key instances can be serialized in an XML configuration
file by their <code>loadXml</code> and <code>saveXml</code> methods.

@see GenericKey
*/
public interface IKey extends IXmlNsSerializable, Serializable
{

    /**
    Returns the cryptography algorithm this key is created for.

    @return Same as the first part of {@link #getKeyType()}.
    */
    String getAlgorithm();

    /**
    Returns the literal for the variant of the algorithm
    choosen for this instance.

    @return Key type literal.
    */
    String getKeyType();

    /**
    Gets the name of this key instance.
    Key names can be used to identify a key.

    @return Key name.
    */
    String getName();

    /**
    Returns a human-readable description of this instance like
    <pre>
    AES key
    Name: key name
    </pre>
    It cannot be used for creating key instances again.

    @return Human readable textual data description.
    */
    String toString();
}

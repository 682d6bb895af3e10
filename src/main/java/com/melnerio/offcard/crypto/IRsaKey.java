package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;

/**
Interface representation of RSA parts of an asymmetric key pair,
holding a modulus as a part of the asymmetric key.
<p>
Implementations of this interface must also implement {@link IKey}.

@see Key
*/
public interface IRsaKey extends IKey, Cloneable
{

    /**
    @see Object#clone()
    */
    public Object clone();

    /**
    Retrieves the modulus.

    @return Modulus.
    */
    Bytes getModulus();

    /**
    Creates source code for this type of key instances. Can be used
    to generate configuration files including keys given "as is"
    in source code.

    @param context Context to generate source code in
    (supplies formatter, programming language and indentation)
    @return Source code snippet representing this key.
    */
    String toSourceCode(ICodeGenerationContext context);
}

// Stand-in for the obfuscated ASN.1 DERNull (org.a.a.ay): a thin facade over Bouncy Castle 1.78.1.
package org.a.a;

import org.bouncycastle.asn1.DERNull;

public final class ay {
    /** DERNull.INSTANCE */
    public static final DERNull a = DERNull.INSTANCE;
}

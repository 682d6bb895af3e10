// Stand-in for the obfuscated NIST object identifiers (org.a.a.i.b_2): a thin facade over Bouncy Castle 1.78.1.
package org.a.a.i;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

public final class b_2 {
    /** id_sha256 */
    public static final ASN1ObjectIdentifier c = NISTObjectIdentifiers.id_sha256;
}

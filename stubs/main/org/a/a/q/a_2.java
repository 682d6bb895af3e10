// Stand-in for the obfuscated X.509 AlgorithmIdentifier (org.a.a.q.a_2): a thin facade over Bouncy Castle 1.78.1.
package org.a.a.q;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class a_2 {
    final AlgorithmIdentifier algorithm;

    public a_2(ASN1ObjectIdentifier oid, ASN1Encodable parameters) {
        this.algorithm = new AlgorithmIdentifier(oid, parameters);
    }
}

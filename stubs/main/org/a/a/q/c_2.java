// Stand-in for the obfuscated X.509 DigestInfo (org.a.a.q.c_2): a thin facade over Bouncy Castle 1.78.1.
package org.a.a.q;

import java.io.IOException;

import org.bouncycastle.asn1.x509.DigestInfo;

public class c_2 {
    private final DigestInfo digestInfo;

    public c_2(a_2 algorithm, byte[] digest) {
        this.digestInfo = new DigestInfo(algorithm.algorithm, digest);
    }

    /** getEncoded(encoding) */
    public byte[] a(String encoding) throws IOException {
        return digestInfo.getEncoded(encoding);
    }
}

// Stand-in for the obfuscated X509CertificateHolder (org.a.b.d): a thin facade over Bouncy Castle 1.78.1.
package org.a.b;

import java.io.IOException;

import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentVerifierProvider;

public class d {
    private final X509CertificateHolder holder;

    public d(byte[] encoded) throws IOException {
        this.holder = new X509CertificateHolder(encoded);
    }

    /** isSignatureValid */
    public boolean a(ContentVerifierProvider verifierProvider) throws CertException {
        return holder.isSignatureValid(verifierProvider);
    }
}

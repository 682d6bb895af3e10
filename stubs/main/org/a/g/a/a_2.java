// Stand-in for the obfuscated JcaContentVerifierProviderBuilder (org.a.g.a.a_2): a thin facade over Bouncy Castle 1.78.1.
package org.a.g.a;

import java.security.PublicKey;

import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class a_2 {
    private final JcaContentVerifierProviderBuilder builder = new JcaContentVerifierProviderBuilder();

    /** build(publicKey) */
    public ContentVerifierProvider a(PublicKey publicKey) throws OperatorCreationException {
        return builder.build(publicKey);
    }
}

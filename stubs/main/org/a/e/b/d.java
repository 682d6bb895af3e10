// Stand-in for the obfuscated ECPublicKeySpec (org.a.e.b.d): a thin facade over Bouncy Castle 1.78.1.
package org.a.e.b;

import org.a.f.a.f;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

public class d extends ECPublicKeySpec {

    public d(f q, c_2 spec) {
        super(q.point, spec);
    }
}

// Stand-in for the obfuscated EC5Util (org.a.d.a.a.a.a_2): convertPoint over Bouncy Castle 1.78.1 (no compression form there).
package org.a.d.a.a.a;

import java.security.spec.ECPoint;

import org.a.f.a.f;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.math.ec.ECCurve;

public final class a_2 {
    /** convertPoint(curve, point, withCompression) */
    public static f a(ECCurve curve, ECPoint point, boolean withCompression) {
        return new f(EC5Util.convertPoint(curve, point));
    }
}

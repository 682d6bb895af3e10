// Stand-in for the obfuscated EC point (org.a.f.a.f): a thin facade over Bouncy Castle 1.78.1's math.ec.ECPoint.
package org.a.f.a;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

public class f {
    public final ECPoint point;

    public f(ECPoint point) {
        this.point = point;
    }

    /** getAffineXCoord */
    public a_2 e() {
        return new a_2(point.getAffineXCoord());
    }

    /** getAffineYCoord */
    public a_2 f() {
        return new a_2(point.getAffineYCoord());
    }

    /** a field element */
    public static class a_2 {
        private final ECFieldElement element;

        a_2(ECFieldElement element) {
            this.element = element;
        }

        /** toBigInteger */
        public BigInteger a() {
            return element.toBigInteger();
        }
    }
}

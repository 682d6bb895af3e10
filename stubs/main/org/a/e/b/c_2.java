// Stand-in for the obfuscated ECNamedCurveParameterSpec (org.a.e.b.c_2): a thin facade over Bouncy Castle 1.78.1.
package org.a.e.b;

import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECCurve;

public class c_2 extends ECNamedCurveParameterSpec {

    public c_2(ECNamedCurveParameterSpec spec) {
        super(spec.getName(), spec.getCurve(), spec.getG(), spec.getN(), spec.getH(), spec.getSeed());
    }

    /** getCurve */
    public ECCurve a() {
        return getCurve();
    }
}

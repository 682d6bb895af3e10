// Stand-in for the obfuscated ECNamedCurveTable (org.a.e.a_2): a thin facade over Bouncy Castle 1.78.1.
package org.a.e;

import org.a.e.b.c_2;
import org.bouncycastle.jce.ECNamedCurveTable;

public final class a_2 {
    /** getParameterSpec */
    public static c_2 a(String name) {
        return new c_2(ECNamedCurveTable.getParameterSpec(name));
    }
}

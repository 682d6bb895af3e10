// Stand-in for the obfuscated jce ECPublicKey interface (org.a.e.a.a_2): getQ as a Bouncy Castle 1.78.1 point facade.
package org.a.e.a;

import org.a.f.a.f;

public interface a_2 {
    /** getQ */
    f a();
}

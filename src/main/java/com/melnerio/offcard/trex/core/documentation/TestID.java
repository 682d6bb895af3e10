package com.melnerio.offcard.trex.core.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines anchor-channel's {@link TestElement} identification.
 * <p>
 * Used to define a test element ID.
 * <pre>
 * [...]
 * 
 * &#64;TestID ("Offcard.TestBC.0120.SendValidADPU.012")
 * &#64;TestShortID ("T-#BC_12")
 * &#64;TestName ("Send valid APDU 012")
 * public class AC_Offcard_TestBC_0120_SendValidADPU_012 extends TestCase
 * {
 *   [...]
 * }
 * </pre>
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TestID
{
	/**
	 * Gets anchor-channel's {@link TestElement} ID.
	 * 
	 * @return Not <code>null</code>.
	 */
	public String value();
}

package com.melnerio.offcard.trex.core.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines anchor-channel's {@link TestElement} references.
 * <p>
 * If applied on a test element class a {@link #value()} can be defined as anchor-channel's {@link TestElement} reference.
 * This reference must be a ID of a test element that has another code base and/or where the 'real' implementation of this
 * test element is placed and documented. This 'real' test element handles often the same requirement shortly described in this
 * test element documentation and often has the same name and properties but is for example implemented for another
 * technology layer or project. The value may not be <code>null</code>.  
 * <p>
 * This annotation has no effect to the behavior of the anchor-channel. 
 * <pre>
 * [...]
 * 
 * &#64;References("AC_Offcard_TestBC_0120_SendValidADPU_007")
 * &#64;TestID("AC_Offcard_TestBC_0120_SendValidADPU_012")
 * &#64;TestShortID("T-#BC_12")
 * &#64;TestName("Send valid APDU 012")
 * public class AC_Offcard_TestBC_0120_SendValidADPU_012 extends TestCase
 * {
 *      [...]
 * }
 * </pre>
 * 
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface References
{
	/**
	 * Gets the anchor-channel's {@link TestElement} references.
	 * 
	 * @return Not <code>null</code>.
	 */
	String[] value();
}

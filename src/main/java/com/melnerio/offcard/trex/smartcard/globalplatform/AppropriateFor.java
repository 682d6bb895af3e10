package com.melnerio.offcard.trex.smartcard.globalplatform;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation flags card object element description fields as appropriate for particular card content
 * providers (personalizers).
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AppropriateFor {
    /**
     * @return which categories of card content providers the element is appropriate for.
     */
    InstallRole[] value();
}

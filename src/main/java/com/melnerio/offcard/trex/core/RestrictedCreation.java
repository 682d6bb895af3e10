package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.util.HashMap;
import java.util.Map;

/**
 * Common base for all classes which may only be instantiated internally.
 * 
 * <p>
 * If a subclass of this base class is not instantiated by a <strong>factory method</strong>, a
 * {@link UnsupportedOperationException} will be thrown. The factory method named in the exception message can be registered by
 * calling {@link #setCreatingFactoryMethod(Class, String)}.
 * </p>
 */
public abstract class RestrictedCreation {

    /** Creation is only permitted while this token is set. */
    private static volatile Class<?> creationToken = null;

    /** Factory methods to use for creation of subclasses, if directly configured. */
    private static Map<Class<?>, String> creatingFactoryMethods = new HashMap<Class<?>, String>();

    /**
     * Restricted constructor.
     * 
     * @throws UnsupportedOperationException if the object is not created by a factory method.
     */
    protected RestrictedCreation() {

        synchronized (TRex.class) {
            // Construction is allowed only while creationToken is non-null; the check runs under
            // the TRex.class lock.
            if (RestrictedCreation.creationToken == null) {
                Class<?> clazz = getClass();
                String creatingMethod = null;
                // Anonymous subclasses are reported and looked up under their enclosing class.
                while (clazz.isAnonymousClass()) {
                    clazz = clazz.getEnclosingClass();
                }
                // The nearest class below RestrictedCreation with a registered factory method
                // names it in the message; otherwise a generic text is used.
                for (Class<?> i = clazz; creatingMethod == null && i != RestrictedCreation.class;) {
                    if ((creatingMethod = creatingFactoryMethods.get(i)) == null) {
                        i = i.getSuperclass();
                    }
                }
                if (creatingMethod == null) {
                    creatingMethod = "a factory method";
                }
                throw new UnsupportedOperationException(
                    ClassUtil.getSimpleClassName(clazz) + " must be created using " + creatingMethod);
            }
        }
    }

    /**
     * Get the {@link TestContext} of the current test run.
     * 
     * @return context object of the current test run.
     */
    @Final
    @NotLogged
    protected TestContext getTestContext() {
        return TRex.getCurrentTestRun().getContext();
    }

    /**
     * Get the configuration of the current test run.
     * 
     * @return currently applicable configuration.
     */
    @NotLogged
    protected Configuration getConfiguration() {
        return TRex.getCurrentTestRun().getConfiguration();
    }

    /**
     * Define the default factory method to use for creation of instances of a given type.
     * 
     * @param clazz class to create by a factory method.
     * @param factoryMethod name of the factory method.
     */
    public static void setCreatingFactoryMethod(Class<?> clazz, String factoryMethod) {
        // Null arguments are ignored; registering a class again replaces its method name.
        if (clazz != null && factoryMethod != null) {
            RestrictedCreation.creatingFactoryMethods.put(clazz, factoryMethod);
        }
    }
}

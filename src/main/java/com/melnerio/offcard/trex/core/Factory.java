package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Factory class to acquire instances of configurable types.
 * 
 * <p>
 * Use <code>some.Type t = Factory.getInstance(some.Type.class)</code> to get an instance of {@code some.Type}.<br />
 * If an alias is given, the implementing class is looked up in the configuration section named after the type's simple name, or
 * after the simple name of one of its super classes. If the created instance is a {@link Configurable}, it is configured from the
 * matching configuration section.
 * </p>
 * 
 * <p>
 * {@code Factory.getInstance} will use a cached instance, if the class is annotated with either {@link Reusable} or
 * {@link Immutable}, instead of creating a new one.
 * </p>
 */
public final class Factory {

    /** Suffix for configuration sections defining factory aliases. */
    private static final String ALIAS_SECTION_POSTFIX = "/Aliases";

    /** Origin of the current test, used to detect a change of the test set. */
    private static ConfigSection currentTestSet;

    /** Cache for reusable and/or immutable class instances. */
    private static Map<String, Object> instanceCache = new HashMap<String, Object>();

    /** Closeable instances created by this factory. */
    private static Set<Closeable> openCloseables = null;

    /** Avoid instantiation. */
    @SuppressWarnings({
        "DUI_UNINSTANTIABLE_UTILITY_CLASS", "CD_CIRCULAR_DEPENDENCY", "UPM_UNCALLED_PRIVATE_METHOD"
    })
    private Factory() {
        // Also blocks creation through reflection, which the private modifier alone does not.
        throw new UnsupportedOperationException();
    }

    /**
     * Get a instance of the given {@code type} using constructor arguments {@code args}.
     * 
     * <p>
     * This is synonymous with {@link #getInstance(String, Class, Object...) getInstance(null, type, args)}.
     * </p>
     * 
     * @param <O> declared {@code type} of the desired object.
     * @param type class object of the desired object.
     * @param args optional set of arguments used to invoke the class's constructor.
     * @return an instance of {@code type}.
     */
    public static final <O> O getInstance(Class<O> type, Object... args) {
        return getInstance(null, type, args);
    }

    /**
     * Get a instance of the given {@code type} using constructor arguments {@code args}.
     * 
     * <p>
     * If {@code alias} is {@code null} the factory will create an object of {@code type} itself. Otherwise the factory will look up
     * the class name associated to the alias in the configuration section defined by the simple name of {@code type} or of one of its
     * super classes, then create a new object of that class using reflection. The resulting class must be public and a subtype of
     * {@code type}, and must not be an annotation, anonymous, array, enum, interface or primitive type.
     * </p>
     * 
     * <p>
     * If the class has been annotated with either {@link Reusable} or {@link Immutable} and an instance has already been created
     * within the current test set using the same arguments, this instance will be returned instead of creating a new one.
     * </p>
     * 
     * <p>
     * Created {@link Closeable} instances are registered for closing by {@link #closeCloseables()}.
     * </p>
     * 
     * @param <O> declared {@code type} of the desired object.
     * @param alias alias to configuration entry denoting the desired object's class, or {@code null}.
     * @param type class object of the desired object.
     * @param args optional set of arguments used to invoke the class's constructor.
     * @return an instance of {@code type}.
     */
    @SuppressWarnings("unchecked")
    public static final synchronized <O> O getInstance(String alias, Class<O> type, Object... args) {
        {
            final ArrayList<Object> logArgs = new ArrayList<Object>();
            if (alias != null) {
                logArgs.add(alias);
            }
            logArgs.add(type);
            for (final Object arg : args) {
                logArgs.add(arg);
            }
            LogUtil.logInvoke(Factory.class, "getInstance", logArgs.toArray());
        }
        try {
            String className = null;
            ConfigSection config = null;
            O instance = null;
            String implementorName = null;
            // clear factory cache for new test set
            if (Factory.currentTestSet != TRex.getCurrentTestRun().getContext().getCurrentTest().getOrigin()) {
                // A different origin object means a new test set: cached Closeable instances are
                // closed first, ignoring failures so the rest still get closed, then the cache is
                // emptied. Origins are compared by identity.
                for (final Object value : instanceCache.values()) {
                    if (value instanceof Closeable) {
                        try {
                            ((Closeable) value).close();
                        } catch (Exception exception) {
                            // ignore exceptions
                        }
                    }
                }
                instanceCache.clear();
                Factory.currentTestSet = TRex.getCurrentTestRun().getContext().getCurrentTest().getOrigin();
            }

            type.isInterface();

            if (alias != null) {
                // use configured implementor
                className = null;
                final StringBuilder log = new StringBuilder();
                // search configuration for matching type
                for (Class<? super O> loop = type; className == null;) {
                    // implementorName keeps the name of the section where the alias was found; it
                    // also forms the configuration section name used further below.
                    implementorName = loop.getSimpleName();
                    config = TRex.getCurrentTestRun().getConfiguration().getSection(implementorName);
                    // collect searched sections for the error message
                    log.append(log.length() > 0 ? ", [" : "[").append(implementorName).append(']');
                    className = config.getValue(alias, (String) null);
                    if (className == null) {
                        // try some super class
                        loop = loop.getSuperclass();
                        if (loop == null) {
                            // super classes exhausted
                            LogUtil.logError("no match of class " + ClassUtil.getSimpleClassName(type) + " for type '" + alias
                                + "' found in any of the configuration sections " + log.toString());
                        }
                    }
                }

                // The class is loaded and initialized through the loader of the matching section;
                // asSubclass raises ClassCastException for a class that is not a subtype of type.
                try {
                    // load the configured class
                    type = (Class<O>) Class.forName(className, true, config.getClassLoader()).asSubclass(type);
                    // check if alias class is public
                    if (!Modifier.isPublic(type.getModifiers())) {
                        LogUtil.logError("class " + className + " for type '" + alias + "' is not public (from " + config + ")");
                    }
                } catch (final ClassNotFoundException ex) {
                    LogUtil.logError(
                        "class not found: " + className + " (for type '" + alias + "' from " + config + ")");
                } catch (final ClassCastException ex) {
                    LogUtil.logError("class " + className + " is not of type " + ClassUtil.getSimpleClassName(type)
                        + " (for type '" + alias + "' from " + config + ")");
                }
            }

            // discard unsuitable types
            if (type.isAnnotation()) {
                LogUtil.logError("cannot create an instance of annotation type " + ClassUtil.getSimpleClassName(type));
            }
            if (type.isAnonymousClass()) {
                LogUtil.logError("cannot create an instance of anonymous type " + ClassUtil.getSimpleClassName(type));
            }
            if (type.isArray()) {
                LogUtil.logError("cannot create an instance of array type " + ClassUtil.getSimpleClassName(type));
            }
            if (type.isEnum()) {
                LogUtil.logError("cannot create an instance of enum type " + ClassUtil.getSimpleClassName(type));
            }
            if (type.isInterface()) {
                LogUtil.logError("cannot create an instance of interface type " + ClassUtil.getSimpleClassName(type));
            }
            if (type.isPrimitive()) {
                LogUtil.logError("cannot create an instance of primitive type " + ClassUtil.getSimpleClassName(type));
            }

            // The cache key joins class name, alias and the toString() of each argument, e.g.
            // class a.B, alias "x" and arguments 7 and null give "a.B|x(7){null}". Arguments with
            // equal toString() texts therefore share one cached instance.
            final StringBuilder cacheName = new StringBuilder(type.getName());
            if (alias != null) {
                cacheName.append('|').append(alias);
            }
            for (final Object arg : args) {
                if (arg != null) {
                    cacheName.append('(').append(arg.toString()).append(')');
                } else {
                    cacheName.append("{null}");
                }
            }
            // From here on className holds the cache key, not a class name.
            className = cacheName.toString();
            // remove closed instances from cache
            for (final Iterator<Map.Entry<String, Object>> i = instanceCache.entrySet().iterator(); i.hasNext();) {
                final Object value = i.next().getValue();
                if (value instanceof Closeable) {
                    if (((Closeable) value).isClosed()) {
                        i.remove();
                    }
                }
            }

            // get reusable and/or immutable instance from cache, or create a new instance
            if (type.isAnnotationPresent(Reusable.class) || type.isAnnotationPresent(Immutable.class)) {
                // Only Reusable or Immutable types consult the cache; all other types always get a
                // new instance.
                instance = type.cast(instanceCache.get(className));
            }

            if (instance == null) {
                try {
                    instance = LogWrapper.newInstance(type, args);
                } catch (final NoSuchMethodException ex) {
                    // The message lists the argument types, e.g. arguments "a" and null give
                    // "(String,null)"; with no arguments it stays "()".
                    final StringBuilder constructorName = new StringBuilder("(");
                    for (final Object arg : args) {
                        constructorName.append(arg != null ? ClassUtil.getSimpleClassName(arg.getClass()) : "null").append(',');
                    }
                    // chop appended ','
                    if (constructorName.length() > 1) {
                        constructorName.setLength(constructorName.length() - 1);
                    }
                    constructorName.append(')');
                    LogUtil.logError("class " + ClassUtil.getSimpleClassName(type) + " has no public constructor "
                        + ClassUtil.getSimpleClassName(type) + constructorName.toString());
                } catch (final InstantiationException ex) {
                    LogUtil.logError("class " + ClassUtil.getSimpleClassName(type) + " is abstract");
                } catch (final IllegalAccessException ex) {
                    final StringBuilder constructorName = new StringBuilder("(");
                    for (final Object arg : args) {
                        constructorName.append(arg != null ? ClassUtil.getSimpleClassName(arg.getClass()) : "null").append(',');
                    }
                    // chop appended ','
                    if (constructorName.length() > 1) {
                        constructorName.setLength(constructorName.length() - 1);
                    }
                    constructorName.append(')');
                    LogUtil.logError("class " + ClassUtil.getSimpleClassName(type) + ": failed to access public constructor "
                        + ClassUtil.getSimpleClassName(type) + constructorName.toString());
                } catch (final InvocationTargetException ex) {
                    // Runtime exceptions thrown by the constructor are passed on unwrapped;
                    // checked exceptions and errors are reported together with their cause.
                    if (ex.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) ex.getCause();
                    }
                    LogUtil.logError("class " + ClassUtil.getSimpleClassName(type) + ": failed to create instance with "
                        + ex.getCause().getClass().getSimpleName() + ": " + ex.getCause().getMessage(), ex.getCause());
                } catch (final IOException ex) {
                    LogUtil.logError("failed to wrap class " + ClassUtil.getSimpleClassName(type));
                }
                // housekeeping
                if (openCloseables != null) {
                    for (final Iterator<Closeable> i = openCloseables.iterator(); i.hasNext();) {
                        if (i.next().isClosed()) {
                            i.remove();
                        }
                    }
                }

                // register instance for closing
                if (instance instanceof Closeable) {
                    // Only newly created instances are registered; an instance taken from the
                    // cache was registered when it was created. The LinkedHashSet keeps creation
                    // order for closeCloseables() and holds each object once.
                    if (openCloseables == null) {
                        openCloseables = new LinkedHashSet<Closeable>();
                    }
                    openCloseables.add((Closeable) instance);
                }

                // load configurable parameters from configuration system, if supported
                if (instance instanceof Configurable) {
                    final Configuration configuration = TRex.getCurrentTestRun().getConfiguration();
                    // With an alias the section is the one where the alias matched plus the alias,
                    // e.g. alias "pcsc" found in [Reader] gives [Reader/pcsc]; without an alias it
                    // is the type's simple name.
                    final String sectionName = alias != null ? implementorName + "/" + alias : type.getSimpleName();
                    try {
                        ((Configurable) instance).configure(configuration.getSection(sectionName), configuration);
                    } catch (final Exception exception) {
                        LogUtil.logError("failed to configure class " + ClassUtil.getSimpleClassName(type)
                            + " from configuration section [" + sectionName + ']', exception);
                    }
                }

                // cache reusable and/or immutable types
                if (type.isAnnotationPresent(Reusable.class) || type.isAnnotationPresent(Immutable.class)) {
                    // Caching happens after configure(), so a cached instance is handed out
                    // already configured and is not configured again.
                    instanceCache.put(className, instance);
                }
            }

            LogUtil.logInvocationResult(Factory.class, "getInstance", instance);
            return instance;
        } catch (final RuntimeException e) {
            LogUtil.logInvocationCaught(Factory.class, "getInstance", e);
            throw e;
        } catch (final Error e) {
            LogUtil.logInvocationCaught(Factory.class, "getInstance", e);
            throw e;
        }
    }

    /**
     * Get a instance of the given {@code type} using constructor arguments {@code args}.
     * 
     * <p>
     * The {@code alias} is looked up in the configuration section named by the {@code type}'s
     * {@linkplain Class#getSimpleName() simple name} suffixed by '{@value #ALIAS_SECTION_POSTFIX}'. The value found there is passed as
     * alias to {@link #getInstance(String, Class, Object...)}.
     * </p>
     * 
     * @param <O> declared {@code type} of the desired object.
     * @param alias alias to look up in the alias section.
     * @param type class object of the desired object.
     * @param args optional set of arguments used to invoke the class's constructor.
     * @return an instance of {@code type}.
     */
    public static final <O> O getInstanceByAlias(String alias, Class<O> type, Object... args) {
        {
            final ArrayList<Object> logArgs = new ArrayList<Object>();
            logArgs.add(alias);
            logArgs.add(type);
            for (final Object arg : args) {
                logArgs.add(arg);
            }
            LogUtil.logInvoke(Factory.class, "getInstanceByAlias", logArgs.toArray());
        }
        try {
            final Configuration configuration = TRex.getCurrentTestRun().getConfiguration();
            // The value found in [<SimpleName>/Aliases] is itself an alias, not a class name: e.g.
            // type Reader with alias "default" reads [Reader/Aliases], and a value "pcsc" there is
            // then looked up as key in [Reader] or a super class section.
            final String sectionName = type.getSimpleName() + Factory.ALIAS_SECTION_POSTFIX;
            String className = configuration.getSection(sectionName).getValue(alias);
            if (className == null) {
                LogUtil
                    .logError("factory alias '" + alias + "' not defined in configuration section [" + sectionName + ']');
            }

            // Locking happens inside getInstance; this method itself is not synchronized.
            final O instance = getInstance(className, type, args);

            LogUtil.logInvocationResult(Factory.class, "getInstanceByAlias", instance);
            return instance;
        } catch (final RuntimeException e) {
            LogUtil.logInvocationCaught(Factory.class, "getInstanceByAlias", e);
            throw e;
        } catch (final Error e) {
            LogUtil.logInvocationCaught(Factory.class, "getInstanceByAlias", e);
            throw e;
        }
    }

    /**
     * Invoke {@link Closeable#close()} on all resources held by this factory which are not yet closed.
     */
    static final synchronized void closeCloseables() {
        if (openCloseables != null) {
            // Every Throwable is swallowed so one failing close() does not stop the others.
            for (final Closeable closeable : openCloseables) {
                try {
                    if (!closeable.isClosed()) {
                        closeable.close();
                    }
                } catch (final Throwable throwable) {
                    // continue closing
                }
            }
            // The set is discarded; instances created later start a new set. Closed instances
            // still held in the cache are pruned by the isClosed() check in getInstance.
            openCloseables = null;
        }
    }
}

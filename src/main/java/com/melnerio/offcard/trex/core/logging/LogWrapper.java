/*
 * Builds, caches and instantiates logging subclasses of ordinary classes. For a wrapped class it
 * collects the public and protected constructors and the overridable instance methods, then
 * generates Java source for a final subclass whose overrides log each call, its result and any
 * thrown exception through LogUtil before delegating to super. That source is compiled in memory,
 * and the bytes are stored on disk behind a checksum of the analysed signatures. newInstance is
 * the entry point: it creates a LogWrapper (whose constructor validates and analyses), calls
 * wrapClass once, caches the resulting class per wrapped class, and then picks and invokes a
 * wrapper constructor while the RestrictedCreation token is set. wrapClass reuses stored bytes
 * only when their checksum prefix equals the current one, and it clears the analysis maps when
 * done, so each LogWrapper object serves a single wrapClass call.
 */
package com.melnerio.offcard.trex.core.logging;

import com.melnerio.offcard.trex.core.Loggable;
import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Listener;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Generating and wrapping "runtime" classes.
 */
public final class LogWrapper
{
    /**
     * Format version of the wrapper generation. It is part of the signature, so changing it forces a (re-)compilation.
     */
    private static final String WRAP_FORMAT_VERSION = "10";

    /**
     * Prefix of generated wrapper classes.
     */
    static final String WRAPPER_PREFIX = "$Wrapper$"; //$NON-NLS-1$

    /**
     * Wrapper class directory, in the user's home, as classes are defined from the files it holds.
     */
    static final File WRAPPER_CLASS_DIR =
        new File(System.getProperty("user.home", "."), //$NON-NLS-1$ //$NON-NLS-2$
            '.'+TRex.class.getSimpleName().toLowerCase()).getAbsoluteFile();

    /**
     * Wrapper class file extension.
     */
    static final String WRAPPER_CLASS_EXT = ".trx.wrp"; //$NON-NLS-1$

    /**
     * LogUtil class name.
     */
    private static String LOG_UTIL_CLASS = LogUtil.class.getName();

    /**
     * Signatures of java.lang.Object methods.
     */
    private static final SortedSet<String> OBJECT_METHOD_SIGNATURES;
    /**
     * Runs before the static blocks that read OBJECT_METHOD_SIGNATURES, since static initializers
     * execute in textual order; the Enum block below subtracts this set from its own.
     */
    static
    {
        SortedSet<String> methods = new TreeSet<String>();

        for(Method m : Object.class.getDeclaredMethods())
        {
            // getSimpleSignature returns null for static, private and package-private methods, so
            // only public and protected instance methods of Object are kept, keyed like "boolean
            // equals(java.lang.Object)".
            String s = getSimpleSignature(m);
            if (s!=null)
            {
                methods.add(s);
            }
        }

        // Read-only, so the shared set cannot change after class initialisation; the constructor
        // iterates it to strip Object methods from each wrapped class.
        OBJECT_METHOD_SIGNATURES = Collections.unmodifiableSortedSet(methods);
    }

    /**
     * Signature of java.lang.Object's {@link Object#toString()} method.
     */
    private static final String OBJECT_TO_STRING;
    static
    {
        try
        {
            // toString is the one Object method the wrapper still overrides; its key,
            // "java.lang.String toString()", is compared against map keys in the constructor and
            // in toSourceCode.
            OBJECT_TO_STRING = getSimpleSignature(Object.class.getMethod("toString")); //$NON-NLS-1$
        }
        catch (NoSuchMethodException e)
        {
            // Object always declares a public toString, so this path only turns the checked
            // exception into an unchecked one, which a static initializer may throw.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signatures of java.lang.Enum methods not included by *_METHOD_SIGNATURES.
     */
    private static final SortedSet<String> ENUM_METHOD_SIGNATURES;
    /**
     * Collects only what Enum adds beyond Object: signatures Enum redeclares from Object, such as
     * toString, are dropped by the loop below, so the two sets stay disjoint.
     */
    static
    {
        SortedSet<String> methods = new TreeSet<String>();

        for(Method m : Enum.class.getDeclaredMethods())
        {
            String s = getSimpleSignature(m);
            if (s!=null)
            {
                methods.add(s);
            }
        }

        for(String s : OBJECT_METHOD_SIGNATURES)
        {
            if (methods.contains(s))
            {
                methods.remove(s);
            }
        }

        ENUM_METHOD_SIGNATURES = Collections.unmodifiableSortedSet(methods);
    }
    /**
     * Signatures of com.melnerio.offcard.trex.core.Loggable methods.
     */
    private static final SortedSet<String> LOGGABLE_METHOD_SIGNATURES;
    /**
     * Loggable's own public and protected instance methods; wrapped Loggable classes never get
     * logging overrides for these.
     */
    static
    {
        SortedSet<String> methods = new TreeSet<String>();

        for(Method m : Loggable.class.getDeclaredMethods())
        {
            String s = getSimpleSignature(m);
            if (s!=null)
            {
                methods.add(s);
            }
        }

        LOGGABLE_METHOD_SIGNATURES = Collections.unmodifiableSortedSet(methods);
    }

    /**
     * NotLogged annotation name.
     */
    private static final String NOT_LOGGED_NAME = NotLogged.class.getName();

    /**
     * NotLogged annotation short name.
     */
    private static final String NOT_LOGGED_SHORT_NAME = NotLogged.class.getSimpleName();

    /**
     * LogFormat annotation name.
     */
    private static final String LOG_FORMAT_NAME = LogFormat.class.getName();

    /**
     * Reflector class name.
     */
    private static String REFLECTOR_CLASS = Reflector.class.getName();

    /**
     * RestrictedCreation.creationToken field.
     */
    static final Field CREATION_TOKEN = Reflector.getAccessibleField(RestrictedCreation.class, "creationToken"); //$NON-NLS-1$

    /**
     * Cache of generated wrapper classes.
     */
    private static HashMap<Class<?>,Class<?>> wrapperClasses = new HashMap<Class<?>,Class<?>>();

    /**
     * Wrapped class.
     */
    private Class<?> clazz;

    /**
     * Constructors of wrapped class.
     */
    private TreeMap<String,Constructor<?>> constructors = new TreeMap<String,Constructor<?>>();

    /**
     * Instance methods of wrapped class.
     */
    private TreeMap<String,Method> methods = new TreeMap<String,Method>();

    /**
     * The clone() method, if it can be overridden.
     */
    private Method clone = null;

    /**
     * Private constructor.
     */
    private LogWrapper(Class<?> wrappedClass)
    {
        // Each failed check below is reported through LogUtil.logError. Together they cover the
        // cases in which a generated subclass could not be declared or compiled: arrays,
        // primitives, final, abstract and interface types, non-static classes that have an
        // enclosing class, and classes whose superclass carries @Final.
        int modifiers = wrappedClass.getModifiers();

        final Class<?> superClass = wrappedClass.getSuperclass();
        final Class<?> enclosingClass = wrappedClass.getEnclosingClass();

        if (wrappedClass.isArray())
        {
            LogUtil.logError("cannot wrap array class "+LogUtil.toString(wrappedClass)); //$NON-NLS-1$
        }

        if (wrappedClass.isPrimitive())
        {
            LogUtil.logError("cannot wrap primitive type "+wrappedClass.getName()); //$NON-NLS-1$
        }

        if (Modifier.isFinal(modifiers))
        {
            LogUtil.logError("cannot wrap final class "+wrappedClass.getName()); //$NON-NLS-1$
        }

        if (Modifier.isAbstract(modifiers))
        {
            LogUtil.logError("cannot wrap abstract class "+wrappedClass.getName()); //$NON-NLS-1$
        }

        if (Modifier.isInterface(modifiers))
        {
            LogUtil.logError("cannot wrap interface "+wrappedClass.getName()); //$NON-NLS-1$
        }

        if (enclosingClass!=null && !Modifier.isStatic(modifiers))
        {
            LogUtil.logError("cannot wrap non-static inner class "+wrappedClass.getName()); //$NON-NLS-1$
        }

        // @Final on the superclass forbids subclassing it further, and the generated wrapper would
        // be one more subclass of it.
        if (superClass!=null && superClass.isAnnotationPresent(Final.class))
        {
            LogUtil.logError("cannot wrap class "+wrappedClass.getName()+", its super class "+superClass.getName()+ //$NON-NLS-1$ //$NON-NLS-2$
                " is @Final"); //$NON-NLS-1$
        }

        // From here on clazz is the class that toSignature, getClassName and toSourceCode
        // describe.
        clazz = wrappedClass;

        //-- Analyze constructors.

        for(Constructor<?> c : wrappedClass.getDeclaredConstructors())
        {
            // Only public and protected constructors get a key; all others yield null and are left
            // out, because the subclass could not call them through super(...). Keys look like
            // "com.a.Foo(int,java.lang.String)", and the TreeMap keeps them sorted, which keeps
            // both the generated source and the checksum stable.
            String s = getSimpleSignature(c);
            if (s!=null)
            {
                constructors.put(s, c);
            }
        }

        // With no collected constructor, the wrapper would have nothing to delegate to.
        if (constructors.size()<1)
        {
            LogUtil.logError("cannot wrap class with neither a public nor a protected constructor ("+wrappedClass.getName()+')'); //$NON-NLS-1$
        }

        //-- Analyze instance methods. Start with the wrapped class, so overriding methods take precedence.

        for(Class<?> c = wrappedClass; c!=null; c=c.getSuperclass())
        {
            // Walking from the wrapped class up to Object means the first method stored for a key
            // is the most derived one; a later hit with the same key is an ancestor method that
            // has been overridden.
            for(Method m : c.getDeclaredMethods())
            {
                //-- Add public and protected instance methods.

                String s = getSimpleSignature(m);
                if (s!=null)
                {
                    Method m2 = methods.get(s);
                    if (m2==null)
                    {
                        methods.put(s,m);
                    }
                    else
                    //-- An overriding method has already been found in a subclass.
                    {
                        //-- Do not allow overriding of @Final methods.

                        if (m.isAnnotationPresent(Final.class))
                        {
                            // An ancestor method marked @Final must not be overridden by the
                            // wrapped class; here m2 is the overriding method found earlier, and m
                            // is the @Final one.
                            LogUtil.logError("cannot wrap class "+wrappedClass.getName()+ //$NON-NLS-1$
                                ", method "+ //$NON-NLS-1$
                                ClassUtil.getSimpleClassName(m2.getDeclaringClass())+'.'+
                                m2.getName()+
                                "() overrides @Final method "+ //$NON-NLS-1$
                                ClassUtil.getSimpleClassName(m.getDeclaringClass())+'.'+
                                m.getName()+
                                "()"); //$NON-NLS-1$
                        }
                    }
                }
            }
        }

        //-- Special handling for Cloneable.

        if (Cloneable.class.isAssignableFrom(wrappedClass))
        {
            // Only the nearest declaration of clone() counts. The loop stops at the first public
            // or protected one, while classes without a declaration throw NoSuchMethodException
            // and are skipped.
            for(Class<?> c=wrappedClass; c!=null; c=c.getSuperclass())
            {
                try
                {
                    Method m = c.getDeclaredMethod("clone"); //$NON-NLS-1$
                    int cloneModifiers = m.getModifiers();

                    if (Modifier.isProtected(cloneModifiers) || Modifier.isPublic(cloneModifiers))
                    {
                        // clone() is taken out of the regular method map because toSourceCode
                        // emits it separately, giving the copy its own instance number.
                        methods.remove(getSimpleSignature(m));

                        if (Modifier.isFinal(cloneModifiers))
                        {
                            LogUtil.logError("cannot wrap class "+wrappedClass.getName()+ //$NON-NLS-1$
                                " with a final instance method ("+ //$NON-NLS-1$
                                ClassUtil.getSimpleClassName(m.getDeclaringClass())+'.'+
                                m.getName()+
                                "())"); //$NON-NLS-1$
                        }
                        else
                        {
                            // Stored only when overridable. toSourceCode then leaves
                            // wrap$instance$number non-final, so the generated clone() can
                            // renumber the copy.
                            clone = m;
                        }

                        break;
                    }
                }
                catch(NoSuchMethodException e)
                {
                    //-- Ignore, continue with the super class.
                }
            }
        }

        //-- Remove special java.lang.Object methods (other than public String toString()).

        for(String s : OBJECT_METHOD_SIGNATURES)
        {
            // toString() stays in the map so toSourceCode can override it to append the instance
            // number, unless the inherited toString() is final and cannot be overridden.
            if (OBJECT_TO_STRING.equals(s)) //-- toString() is allowed to be overridden!
            {
                if (Modifier.isFinal(methods.get(s).getModifiers()))
                {
                    methods.remove(s);
                }
            }
            else
            if (methods.containsKey(s))
            {
                methods.remove(s);
            }
        }

        //-- Remove special java.lang.Enum methods.

        if (Enum.class.isAssignableFrom(wrappedClass))
        {
            // Enum methods such as name() or ordinal() are never given logging overrides.
            for(String s : ENUM_METHOD_SIGNATURES)
            {
                if (methods.containsKey(s))
                {
                    methods.remove(s);
                }
            }
        }

        //-- Remove special Loggable methods.

        if (Loggable.class.isAssignableFrom(wrappedClass))
        {
            for(String s : LOGGABLE_METHOD_SIGNATURES)
            {
                if (methods.containsKey(s))
                {
                    methods.remove(s);
                }
            }
        }

        //-- Remove compareTo methods of Comparable.

        if (Comparable.class.isAssignableFrom(wrappedClass))
        {
            // Iterates over a copy of the keys because entries are removed during the loop. Any
            // one-parameter compareTo with a reference parameter and an int return is dropped, so
            // both compareTo(Object) and a typed compareTo(Foo) stay unwrapped.
            for(String s : new ArrayList<String>(methods.keySet()))
            {
                Method m = methods.get(s);
                if (m!=null && "compareTo".equals(m.getName()) && m.getParameterTypes().length==1 && Object.class.isAssignableFrom(m.getParameterTypes()[0])) //$NON-NLS-1$
                {
                    if (m.getReturnType()==int.class)
                    {
                        methods.remove(s);
                    }
                }
            }
        }

        //-- Check remaining instance methods for abstract/final modifiers.

        for(Method m : methods.values())
        {
            // Bridge methods are skipped here and again in toSourceCode; the checks that follow
            // cover only the methods that will get an override.
            if (m.isBridge()) //-- Ignore bridge methods (e.g. auto-added by compilers for generic methods).
            {
                continue;
            }

            int methodModifiers = m.getModifiers();
            // The override would call super, and an abstract method has no implementation to call.
            if (Modifier.isAbstract(methodModifiers))
            {
                LogUtil.logError("cannot wrap class "+wrappedClass.getName()+ //$NON-NLS-1$
                    " with an abstract method ("+ //$NON-NLS-1$
                    ClassUtil.getSimpleClassName(m.getDeclaringClass())+'.'+
                    m.getName()+
                    "())"); //$NON-NLS-1$
            }

            // A final method cannot be overridden, so the generated subclass would not compile.
            if (Modifier.isFinal(methodModifiers))
            {
                LogUtil.logError("cannot wrap class "+wrappedClass.getName()+ //$NON-NLS-1$
                    " with a final instance method ("+ //$NON-NLS-1$
                    ClassUtil.getSimpleClassName(m.getDeclaringClass())+'.'+
                    m.getName()+
                    "())"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Instantiate a class wrapper object.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <O> O newInstance(Class<O> clazz, Object ...args) throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
    {
        // Static and synchronized: the wrapperClasses cache and the creation token are shared by
        // all callers, so generation and creation run one at a time.
        Class<?> wrapperClass = wrapperClasses.get(clazz);
        Class<?>[] parameterTypes = new Class[args!=null?args.length:0];

        Constructor<?> constructor = null;

        LogFormat[] logFormat = null;

        if (wrapperClass==null)
        {
            // The first use of a class analyses it and generates the wrapper; later calls reuse
            // the cached wrapper class. If the constructor or wrapClass throws, nothing is cached.
            wrapperClasses.put(clazz, wrapperClass = new LogWrapper(clazz).wrapClass());
        }

        //-- Get the correct constructor. Continue trying to avoid problems with overloaded constructors.

        for(int i=0; i<parameterTypes.length; i++)
        {
            // A null argument leaves its type null; the matching loop then accepts any
            // non-primitive parameter in that position.
            if (args[i]!=null)
            {
                parameterTypes[i] = args[i].getClass();
            }
        }

        // Scans the wrapper's public constructors for one whose parameters accept the runtime
        // argument types, including unboxing and widening via isAssignableType. For example, args
        // (Integer 5) match a constructor (long) as well as one taking (Object); the second match
        // resets constructor to null and ends the scan.
        for(Constructor<?> ctor : wrapperClass.getConstructors())
        {
            boolean ok = true;
            Class<?>[] ctorParameterTypes = ctor.getParameterTypes();

            if (ctorParameterTypes.length==parameterTypes.length)
            {
                for(int i=0; i<ctorParameterTypes.length; i++)
                {
                    if (parameterTypes[i]!=null)
                    {
                        ok &= isAssignableType(ctorParameterTypes[i], parameterTypes[i]);
                    }
                    else
                    {
                        ok &= !ctorParameterTypes[i].isPrimitive();
                    }
                }

                if (ok)
                {
                    if (constructor!=null)
                    //-- We already found a suitable constructor -> ambiguity!
                    {
                        constructor = null; //-- Fall back to an exact match of the argument types.
                        break;
                    }

                    constructor = ctor;
                }
            }
        }

        if (constructor==null)
        //-- Throws a NoSuchMethodException if there is no exactly matching constructor.
        {
            // In that example this looks up a constructor declared with exactly (Integer), the
            // runtime classes of the arguments.
            constructor = wrapperClass.getConstructor(parameterTypes);
        }

        //-- Log invocation of wrapped class constructor.

        Object wrapper = null;

        // The generated constructors carry @NotLogged when the wrapped class or the constructor
        // has it, so this reads the annotation from the wrapper constructor.
        boolean log = !constructor.isAnnotationPresent(NotLogged.class);

        if (log)
        {
            // The generated constructor only calls super, so the constructor call is logged here.
            // A LogFormat on any parameter selects the format-aware overload.
            if (hasLogFormat(constructor))
            {
                logFormat = Reflector.getLogFormat(constructor);
                LogUtil.logInvoke(clazz, "<init>", logFormat, args); //$NON-NLS-1$
            }
            else
            {
                LogUtil.logInvoke(clazz, "<init>", args); //$NON-NLS-1$
            }
        }

        try
        {
            //-- Set RestrictedCreation.creationToken.
            Reflector.setField(CREATION_TOKEN, null, clazz);

            // The token names the wrapped class while the constructor runs, and the finally clears
            // it even when the constructor throws, so no later creation sees a stale token. It is
            // set with no target object.
            try
            {
                //-- Create new wrapper instance.
                wrapper = clazz.cast(constructor.newInstance(args));
            }
            finally
            {
                //-- Erase token again.
                Reflector.setField(CREATION_TOKEN, null, null);
            }

            //-- Log immediately after object has been created.
            if (log)
            {
                // logFormat is non-null only when the call was logged with a format, so result
                // logging uses the same overload as the invocation log.
                if (logFormat!=null)
                {
                    // The result is shown as a WrapperRepresentation, which prints only "#" and
                    // the new instance's number rather than calling the object's toString.
                    LogUtil.logInvocationResult(clazz, "<init>", logFormat, new Object[] { new WrapperRepresentation(wrapperClass,wrapper) }); //$NON-NLS-1$
                }
                else
                {
                    LogUtil.logInvocationResult(clazz, "<init>", new WrapperRepresentation(wrapperClass,wrapper)); //$NON-NLS-1$
                }
            }
        }
        catch(InvocationTargetException e)
        {
            // Only exceptions thrown by the constructor body are logged; they are rethrown as the
            // InvocationTargetException, so callers see the reflective failure unchanged.
            if (log)
            {
                LogUtil.logInvocationCaught(clazz, "<init>", e.getCause()); //$NON-NLS-1$
            }

            throw e;
        }

        return (O)wrapper;
    }

    /**
     * Wrap a class.
     */
    @SuppressFBWarnings(value={"RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", "DE_MIGHT_IGNORE", "DM_DEFAULT_ENCODING"}, justification = "file deletion & failed directroy creation is only a problem of file creation later fails too (which causes an error); do not bother users with exceptions when closing streams; platform default character encoding is OK")
    private Class<?> wrapClass() throws IOException
    {
        if (clazz.getSimpleName().startsWith(WRAPPER_PREFIX))
        //-- Return generated wrapper class (don't wrap a wrapper class).
        {
            return clazz;
        }

        Package pkg = clazz.getPackage();
        // For a packaged class, the package becomes a directory path (com.a becomes com/a where
        // the separator is '/'), and className is the binary name without the package, so a nested
        // com.a.Outer$Inner yields "Outer$Inner".
        String classPrefix = pkg!=null?pkg.getName().replace('.', File.separatorChar):""; //$NON-NLS-1$
        String className = (classPrefix.length()>0)?clazz.getName().substring(classPrefix.length()+1):clazz.getName();

        // Example: com.a.Foo is stored as <user.home>/.trex/com/a/$Wrapper$Foo.trx.wrp, with the
        // generated source beside it as $Wrapper$Foo.java.
        File wrapperClassFile = new File(new File(WRAPPER_CLASS_DIR, classPrefix), WRAPPER_PREFIX+className+WRAPPER_CLASS_EXT);
        File wrapperCompileFile = new File(new File(WRAPPER_CLASS_DIR, classPrefix), WRAPPER_PREFIX+className+".java"); //$NON-NLS-1$
        byte[] classBytes = null;
        // Computed before the cache is read because it depends on the analysis maps, which the
        // finally block at the end clears.
        byte[] checksum = getChecksum();

        if (wrapperClassFile.exists())
        {
            // Reads the whole file in 64 KiB chunks into a buffer presized to the file length.
            byte[] buffer = new byte[0x10000];
            FileInputStream fis = null;
            ByteArrayOutputStream baos = null;

            try
            {
                fis = new FileInputStream(wrapperClassFile);
                baos = new ByteArrayOutputStream((int)wrapperClassFile.length());

                int i;

                while((i=fis.read(buffer))>=0)
                {
                    baos.write(buffer, 0, i);
                }

                classBytes = baos.toByteArray();

                // Stored layout: two bytes holding the big-endian checksum length, then the
                // checksum, then the class bytes. With MD5 the file starts 0x00 0x10, followed by
                // 16 digest bytes, with the class bytes from offset 18. A short file, a different
                // length or different digest bytes means the signature changed, so the cached file
                // is discarded.
                if (classBytes.length<2+checksum.length ||
                    checksum.length!=(((classBytes[0]&255)<<8)|(classBytes[1]&255)) ||
                    !Arrays.equals(checksum,Arrays.copyOfRange(classBytes,2,2+checksum.length)))
                {
                    classBytes = null;
                    // Closed before deleting; nulling fis keeps the finally block from closing it
                    // a second time.
                    fis.close();
                    fis = null;

                    wrapperClassFile.delete(); //-- No use causing an IOException here.
                    wrapperCompileFile.delete();
                }
            }
            finally
            {
                try
                {
                    if (baos!=null)
                    {
                        baos.close();
                    }
                }
                catch (IOException e)
                {
                    //-- Ignore.
                }

                try
                {
                    if (fis!=null)
                    {
                        fis.close();
                    }
                }
                catch (IOException e)
                {
                    //-- Ignore.
                }
            }

        }

        if (classBytes==null)
        {
            if (!wrapperClassFile.getParentFile().isDirectory())
            {
                wrapperClassFile.getParentFile().mkdirs(); //-- No use causing an IOException here, later creating the streams should cause them to occur.
            }

            // Generation reads constructors, methods and clone, so it must run before the finally
            // below releases them.
            String source = toSourceCode();

            PrintStream ps = null;
            try
            {
                // The source is written next to the wrapper file; the compilation below works from
                // the in-memory string, not from this file.
                ps = new PrintStream(wrapperCompileFile);
                ps.print(source);
            }
            finally
            {
                if (ps!=null)
                {
                    ps.close();
                }
            }

            // Compiles with debug information and without warnings against the wrapped class's
            // class path, returning the class bytes.
            byte[] compileBytes = MemoryCompiler.compile(source, "-g", "-nowarn", "-classpath", ClassUtil.getClassPath(clazz)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

            //-- Write the bytes to disk, preceded by a checksum, which ensures the source code has not changed.

            FileOutputStream fos = null;

            // Builds the same layout the read path checks: length prefix, checksum, class bytes.
            classBytes = new byte[2+checksum.length+compileBytes.length];

            classBytes[0] = (byte)(checksum.length>>8); //-- Big-endian.
            // For a 16-byte MD5 digest, the two prefix bytes are 0x00 and 0x10.
            classBytes[1] = (byte)(checksum.length);
            System.arraycopy(checksum, 0, classBytes, 2, checksum.length);
            System.arraycopy(compileBytes, 0, classBytes, 2+checksum.length, compileBytes.length);

            try
            {
                fos = new FileOutputStream(wrapperClassFile);
                fos.write(classBytes);
            }
            finally
            {
                if (fos!=null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch(IOException e)
                    {
                        //-- Ignore.
                    }
                }
            }
        }

        try
        {
            String wrapperClassName = getClassName();

            try
            {
                // Tries the wrapped class's loader first, which finds a wrapper already defined in
                // it; Class.forName also initialises the class it returns.
                return Class.forName(wrapperClassName, true, clazz.getClassLoader());
            }
            catch(ClassNotFoundException x)
            //-- Ignore. Try to load class (default or private class loader, if available).
            {
                // Offset of the class bytes after the prefix: it starts at 2, adds the high length
                // byte shifted left by 8, then ORs in the low byte. For MD5 that is 2, then 2|16 =
                // 18.
                int classCheckSumLength = 2;
                classCheckSumLength += (classBytes[0]&255)<<8;
                classCheckSumLength |= classBytes[1]&255;

                // ClassUtil supplies a loader that defines the class from the stored bytes,
                // starting at that offset.
                return ClassUtil.getClassLoader(clazz.getClassLoader()).loadClass(wrapperClassName, classBytes, classCheckSumLength);
            }
        }
        finally
        {
           //-- Release the analysis data, it is no longer needed.

           constructors = null;
           // After this the object cannot serve another wrapClass or toSignature call; newInstance
           // creates a new LogWrapper for each wrapped class it has not yet cached.
           methods = null;
           clone = null;
        }
    }

    /**
     * Get a signature representation of the wrapped class, used for the checksum.
     */
    private String toSignature()
    {
        // Starting with the format version and the running Java version makes the checksum change
        // when either changes, which forces regeneration.
        StringBuilder sb = new StringBuilder(WRAP_FORMAT_VERSION);
        sb.append(System.getProperty("java.version")); //$NON-NLS-1$

        // Class-level @NotLogged changes the generated code, so it is part of the signature.
        if (clazz.isAnnotationPresent(NotLogged.class))
        {
            sb.append('@').append(NOT_LOGGED_SHORT_NAME).append(' ');
        }

        sb.append(clazz.getName()).append("\n{\n"); //$NON-NLS-1$

        //-- Append constructors.

        for(Constructor<?> m : constructors.values())
        {
            // getSignature adds @NotLogged, LogFormat annotations and checked exceptions to each
            // entry, so changing any of them also changes the checksum; the TreeMaps supply a
            // stable order.
            sb.append(getSignature(m)).append('\n');
        }

        //-- Append instance methods.

        for(Method m : methods.values())
        {
            // Every stored method is public or protected and non-static, so getSignature returns a
            // string for each of them here.
            sb.append(getSignature(m)).append('\n');
        }

        //-- Append clone method.

        if (clone!=null)
        {
            // clone() was removed from methods and is appended separately, so it still affects the
            // checksum.
            sb.append(getSignature(clone)).append('\n');
        }

        //-- Append end.

        sb.append('}');

        return sb.toString();
    }

    /**
     * Get signature check sum.
     */
    @SuppressFBWarnings(value="DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
    private byte[] getChecksum()
    {
        byte[] signature, checksum;

        // Uses the platform default charset, so the same signature on the same platform yields the
        // same bytes for the comparison against the cached file.
        signature = toSignature().getBytes();

        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
            // An MD5 digest is 16 bytes, which fits the two-byte length prefix that wrapClass
            // writes.
            checksum = md5.digest(signature);
        }
        catch (NoSuchAlgorithmException e)
        {
            //-- This error should only occur if the algorithm is not supported by running JVM.
            //-- Fall back to a CRC32 based check sum.

            CRC32 crc32 = new CRC32();
            crc32.update(signature);
            long l = crc32.getValue();
            // The fallback checksum is the CRC value as hexadecimal text; the length prefix
            // records however many characters that takes.
            checksum = Long.toHexString(0==Long.numberOfLeadingZeros(l)?l:-l).getBytes();
        }

        return checksum;
    }

    /**
     * Get class name of generated wrapper class.
     */
    private String getClassName()
    {
        StringBuilder sb = new StringBuilder();

        String packageName = clazz.getPackage()!=null?clazz.getPackage().getName():""; //$NON-NLS-1$
        String className = clazz.getName();
        // Takes everything after the last dot, so nested classes keep their '$': com.a.Outer$Inner
        // gives "com.a.$Wrapper$Outer$Inner", matching the class that toSourceCode declares.
        className = className.lastIndexOf('.')>=0?className.substring(className.lastIndexOf('.')+1):className;

        // Default-package classes get no package part: Foo gives "$Wrapper$Foo".
        if (packageName!=null && packageName.length()>0)
        {
            sb.append(packageName).append('.');
        }

        sb.append(WRAPPER_PREFIX).append(className);

        return sb.toString();
    }

    /**
     * Generate source code for wrapper class.
     */
    private String toSourceCode()
    {
        // Builds the whole wrapper class as one string, in this order: package, optional class
        // @NotLogged, declaration with the instance counter, constructors, logged method
        // overrides, toString and clone.
        StringBuilder sb = new StringBuilder(0x10000);

        String packageName = clazz.getPackage()!=null?clazz.getPackage().getName():""; //$NON-NLS-1$
        String className = clazz.getName();
        boolean notLogged = clazz.isAnnotationPresent(NotLogged.class);
        className = className.lastIndexOf('.')>=0?className.substring(className.lastIndexOf('.')+1):className;

        //-- Resolve type variables in super classes.

        Map<Class<?>,Map<String,Class<?>>> typeAssignments = new HashMap<Class<?>,Map<String,Class<?>>>();

        Class<?>[] superClass = null;

        // Walks up the superclass chain, resolving each class's type variables to the classes its
        // subclass passed. Example: for Foo extends Base<String>, the Foo pass records superClass
        // = [String], and the Base<T> pass maps T to String in typeAssignments, so Base methods
        // declared with T are emitted with java.lang.String.
        for(Class<?> clazzOrSuperclass = clazz; clazzOrSuperclass!=null; clazzOrSuperclass=clazzOrSuperclass.getSuperclass())
        {
            TypeVariable<?>[] typeVariables = clazzOrSuperclass.getTypeParameters();
            Map<String,Class<?>> m = null;
            Type type = clazzOrSuperclass.getGenericSuperclass();

            if (typeVariables.length>0)
            {
                m = new HashMap<String,Class<?>>();

                for(int i=0; i<typeVariables.length; i++)
                {
                    // superClass still holds the arguments from the previous, more derived class,
                    // and position i of those arguments binds the i-th type variable. For the
                    // wrapped class itself superClass is null, so its own variables stay unbound
                    // and fall back to their erased types.
                    if (typeVariables[i]!=null && superClass!=null && i<superClass.length)
                    {
                        m.put(typeVariables[i].getName(), superClass[i]);
                    }
                }

                typeAssignments.put(clazzOrSuperclass, m);
            }

            if (type instanceof ParameterizedType)
            {
                Type[] typeArguments = ((ParameterizedType)type).getActualTypeArguments();

                superClass = new Class[typeArguments.length];

                for(int i=0; i<typeArguments.length; i++)
                {
                    if (typeArguments[i] instanceof Class<?>)
                    {
                        superClass[i] = (Class<?>)typeArguments[i];
                    }
                    else
                    if (typeArguments[i] instanceof TypeVariable<?>)
                    {
                        // An argument that is a type variable of the current class is replaced by
                        // what that variable was bound to, carrying bindings up through chains
                        // such as Mid<T> extends Base<T>; m is non-null because the current class
                        // declares the variable.
                        superClass[i] = m.get(((TypeVariable<?>)typeArguments[i]).getName());
                    }
                    else
                    if (typeArguments[i] instanceof ParameterizedType)
                    //-- Ignore dynamic assignements, such as "Base<Derived<T>>". Assume "Derived".
                    {
                        superClass[i] = (Class<?>)((ParameterizedType)typeArguments[i]).getRawType();
                    }
                    else
                    {
                        // With assertions disabled the slot stays null; that null binding is later
                        // looked up as missing, so those parameters use their erased types.
                        assert false : "cannot handle parameter type argument "+typeArguments[i]; //$NON-NLS-1$
                    }
                }
            }
        }

        // Listener subclasses get an extra sequence-number log in their receiveRaw overrides.
        boolean isListener = Listener.class.isAssignableFrom(clazz);

        //-- Generate source code.

        if (packageName!=null && packageName.length()>0)
        {
            sb.append("package ").append(packageName).append(";\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (notLogged)
        {
            sb.append('@').append(NOT_LOGGED_NAME).append('\n');
        }

        // The superclass name uses '.' in place of '$', so a nested class is written in source
        // form as com.a.Outer.Inner.
        sb.append("public final class ").append(WRAPPER_PREFIX).append(className).append(" extends ").append(clazz.getName().replace('$', '.')).append("\n{\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        sb.append("  private static int wrap$instance$counter=0;\n\n"); //$NON-NLS-1$
        // The instance initializer runs in every generated constructor once super(...) returns,
        // numbering instances 1, 2, 3 per wrapper class under a lock on the class. The field is
        // final unless a clone override exists, because that override assigns a fresh number to
        // the copy.
        sb.append("  private ").append(clone==null?"final ":"").append("int wrap$instance$number;\n").append("  {\n").append("    synchronized(getClass())\n").append("    {\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        sb.append("      wrap$instance$number=++wrap$instance$counter;\n"); //$NON-NLS-1$
        sb.append("    }\n").append("  }\n"); //$NON-NLS-1$ //$NON-NLS-2$

        // Each collected constructor becomes a public wrapper constructor with parameters p1..pn
        // that it passes to super, so a protected constructor is widened to public.
        for(Constructor<?> c : constructors.values())
        {
            Class<?> ctorClass = c.getDeclaringClass();

            Type[] types = c.getGenericParameterTypes();
            Class<?>[] signatureTypes = c.getParameterTypes();
            Annotation[][] annotations = c.getParameterAnnotations();

            assert types.length==signatureTypes.length : ClassUtil.getSimpleClassName(ctorClass)+'.'+c.getName()+"(): number of constructor parameter types "+LogUtil.toString(signatureTypes)+" differs from number of generic constructor parameter types "+LogUtil.toString(types); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            sb.append('\n');

            // @NotLogged on the class or on the constructor is copied onto the wrapper
            // constructor, where newInstance reads it.
            if (notLogged || c.isAnnotationPresent(NotLogged.class))
            {
                sb.append("  @").append(NOT_LOGGED_NAME).append('\n'); //$NON-NLS-1$
            }

            sb.append("  public ").append(WRAPPER_PREFIX).append(className).append('('); //$NON-NLS-1$ //$NON-NLS-2$

            // i numbers parameters from 1 while j indexes from 0, and LogFormat parameter
            // annotations are copied onto the wrapper. Example: (int, T) with T bound to String
            // emits "int p1,java.lang.String p2".
            for(int i=1,j=0; j<signatureTypes.length; j++)
            {
                for(int k=0; k<annotations[j].length; k++)
                {
                    if (annotations[j][k] instanceof LogFormat)
                    {
                        sb.append(LogUtil.annotationToString(annotations[j][k], true)).append(' ');
                    }
                }

                Class<?> assignedSignatureType = null;

                if (typeAssignments.containsKey(ctorClass) && types[j] instanceof TypeVariable<?>)
                {
                    assignedSignatureType = typeAssignments.get(ctorClass).get(((TypeVariable<?>)types[j]).getName());
                }
                if (assignedSignatureType==null)
                {
                    assignedSignatureType = signatureTypes[j];
                }

                sb.append(getSignature(assignedSignatureType)).append(" p").append(i++).append(','); //$NON-NLS-1$
            }
            // Removes the trailing comma; with no parameters the last character is '(' and nothing
            // is removed.
            if (sb.charAt(sb.length()-1)==',')
            {
                sb.deleteCharAt(sb.length()-1);
            }
            sb.append(')');

            // Only checked exceptions are declared, sorted and without duplicates; null means no
            // throws clause is written.
            String exceptions = getSignature(c.getExceptionTypes());

            if (exceptions!=null)
            {
                sb.append(" throws ").append(exceptions); //$NON-NLS-1$
            }
            sb.append("\n  {\n"); //$NON-NLS-1$

            sb.append("    super("); //$NON-NLS-1$

            for(int i=1; i<signatureTypes.length+1; i++)
            {
               sb.append('p').append(i).append(',');
            }

            if (sb.charAt(sb.length()-1)==',')
            {
                sb.deleteCharAt(sb.length()-1);
            }

            sb.append(");\n"); //$NON-NLS-1$

            sb.append("  }\n"); //$NON-NLS-1$
        }

        // Counts the methods that use a LogFormat; each gets its own static field
        // wrap$log$format$N. The index advances only in the result-logging call below, so the
        // field declaration, the lookup and both log calls of one method share the same N.
        int logFormatIndex = 0;

        for(String signature : methods.keySet())
        {
            if (!OBJECT_TO_STRING.equals(signature)) //-- toString() is allowed to be overridden.
            {
                Method method = methods.get(signature);

                if (method.isBridge()) //-- Ignore bridge methods (e.g. auto-added by compilers for generic methods).
                {
                    continue;
                }
                Class<?> methodClass = method.getDeclaringClass();

                Type[] types = method.getGenericParameterTypes();
                Class<?>[] signatureTypes = method.getParameterTypes();
                Annotation[][] annotations = method.getParameterAnnotations();

                assert types.length==signatureTypes.length : ClassUtil.getSimpleClassName(methodClass)+'.'+method.getName()+"(): number of method parameter types "+LogUtil.toString(signatureTypes)+" differs from number of generic method parameter types "+LogUtil.toString(types); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                // Class-level @NotLogged switches logging off for every method; a method-level one
                // switches it off for that method only.
                boolean methodLogged = !notLogged && !method.isAnnotationPresent(NotLogged.class);
                boolean methodLogFormat = methodLogged && hasLogFormat(method);

                sb.append('\n');

                if (methodLogged)
                {
                    if (methodLogFormat)
                    {
                        sb.append("  private static ").append(LOG_FORMAT_NAME).append("[] wrap$log$format$").
                        append(logFormatIndex).append(";\n");
                    }

                    sb.append("  @Override "); //$NON-NLS-1$
                }
                else
                {
                    // A method that is not logged is emitted as a line comment holding only its
                    // header, then skipped below, so the wrapper does not override it and calls go
                    // straight to the inherited implementation.
                    sb.append("  // @").append(NOT_LOGGED_SHORT_NAME).append(' '); //$NON-NLS-1$
                }

                // A method-level LogFormat is copied onto the override, so it can be read from the
                // wrapper class.
                if (method.isAnnotationPresent(LogFormat.class))
                {
                    sb.append(LogUtil.annotationToString(method.getAnnotation(LogFormat.class), true)).append(' ');
                }

                // Keeps the method's visibility: public stays public and protected stays
                // protected.
                sb.append(Modifier.isPublic(method.getModifiers())?"public ":"protected "); //$NON-NLS-1$ //$NON-NLS-2$

                Class<?> assignedReturnType = null;

                // A return type that is a bound type variable of the declaring class is emitted as
                // the bound class; otherwise the erased return type is used.
                if (typeAssignments.containsKey(methodClass))
                {
                    Type returnType = method.getGenericReturnType();

                    if (returnType instanceof TypeVariable<?>)
                    {
                        assignedReturnType = typeAssignments.get(methodClass).get(((TypeVariable<?>)returnType).getName());
                    }
                }
                if (assignedReturnType==null)
                {
                    assignedReturnType = method.getReturnType();
                }

                sb.append(getSignature(assignedReturnType)).append(' ');

                boolean hasReturnType = assignedReturnType!=void.class;

                sb.append(method.getName()).append('(');

                for(int i=1,j=0; j<signatureTypes.length; j++)
                {
                    for(int k=0; k<annotations[j].length; k++)
                    {
                        if (annotations[j][k] instanceof LogFormat)
                        {
                            sb.append(LogUtil.annotationToString(annotations[j][k], true)).append(' ');
                        }
                    }

                    Class<?> assignedSignatureType = null;

                    if (typeAssignments.containsKey(methodClass) && types[j] instanceof TypeVariable<?>)
                    {
                        assignedSignatureType = typeAssignments.get(methodClass).get(((TypeVariable<?>)types[j]).getName());
                    }
                    if (assignedSignatureType==null)
                    {
                        assignedSignatureType = signatureTypes[j];
                    }

                    sb.append(getSignature(assignedSignatureType)).append(" p").append(i++).append(','); //$NON-NLS-1$
                }
                if (sb.charAt(sb.length()-1)==',')
                {
                    sb.deleteCharAt(sb.length()-1);
                }
                sb.append(')');

                // Ends the commented-out header line and moves on to the next method.
                if (!methodLogged)
                {
                    sb.append('\n');
                    continue;
                }

                Class<?>[] exceptions = method.getExceptionTypes();

                // Only checked exceptions appear in the throws clause, since unchecked ones need
                // none.
                String s = getSignature(exceptions);
                if (s!=null)
                {
                    sb.append(" throws ").append(s); //$NON-NLS-1$
                }

                sb.append("\n  {\n"); //$NON-NLS-1$

                //-- Get LogFormat.

                if (methodLogFormat)
                {
                    // Emits a lazy lookup: the first call fills the static field from
                    // Reflector.getLogFormat with the method name and parameter classes, and later
                    // calls reuse it. For foo(int[],String) the call is
                    // Reflector.getLogFormat(getClass(),"foo",int[].class,java.lang.String.class).
                    sb.append("    if (wrap$log$format$").append(logFormatIndex).append("==null)\n").append("      wrap$log$format$").append(logFormatIndex).append('=').append(REFLECTOR_CLASS).append(".getLogFormat(getClass(),\"").append(method.getName()).append('"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    for(Class<?> c : signatureTypes)
                    {
                        sb.append(',').append(getClassStatement(c));
                    }
                    sb.append(");\n"); //$NON-NLS-1$
                }

                //-- Log sequence number of data units received by listeners.

                if (isListener && "receiveRaw".equals(method.getName()) && signatureTypes.length>0 && DataUnit.class.isAssignableFrom(signatureTypes[0])) //$NON-NLS-1$
                {
                    // The generated call reads a field named physicalInterfaceID, so the wrapped
                    // Listener must make such a field visible to its subclass for the source to
                    // compile.
                    sb.append("    ").append(LOG_UTIL_CLASS).append(".logSequenceNumber(physicalInterfaceID, \"receive\");\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }

                //-- Invoke LogUtil.logInvoke(Object,String,Object...)

                sb.append("    ").append(LOG_UTIL_CLASS).append(".logInvoke(this,\"").append(method.getName()).append("\","); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                if (methodLogFormat)
                {
                    sb.append("wrap$log$format$").append(logFormatIndex).append(',');
                }

                for(int i=1; i<signatureTypes.length+1; i++)
                {
                   sb.append('p').append(i).append(',');
                }

                // The text so far always ends with a comma (after the method name, the format
                // field or the last parameter), so the last character can be dropped
                // unconditionally.
                sb.deleteCharAt(sb.length()-1);
                sb.append(");\n"); //$NON-NLS-1$

                //-- Invoke super.<...>

                sb.append("    try\n").append("    {\n").append("      "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                // Non-void results are held in r so they can be logged before being returned; void
                // methods log only that the call completed.
                if (hasReturnType)
                {
                    sb.append(getSignature(assignedReturnType)).append(" r="); //$NON-NLS-1$
                }

                // Delegates to the inherited implementation with the same parameter names p1..pn.
                sb.append("super.").append(method.getName()).append('('); //$NON-NLS-1$

                for(int i=1; i<signatureTypes.length+1; i++)
                {
                   sb.append('p').append(i).append(',');
                }

                if (sb.charAt(sb.length()-1)==',')
                {
                    sb.deleteCharAt(sb.length()-1);
                }

                sb.append(");\n"); //$NON-NLS-1$

                //-- Log invocation result.

                sb.append("      ").append(LOG_UTIL_CLASS).append(".logInvocationResult(this,\"").append(method.getName()).append('"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                // logFormatIndex++ here finishes this method's use of the index.
                if (methodLogFormat)
                {
                    sb.append(',').append("wrap$log$format$").append(logFormatIndex++); //$NON-NLS-1$
                }

                if (hasReturnType)
                {
                    sb.append(",r"); //$NON-NLS-1$
                }
                else
                if (methodLogFormat)
                {
                    // A void method with a format still passes a result argument, cast to Object[]
                    // so the null is typed.
                    sb.append(",(Object[])null"); //$NON-NLS-1$
                }

                sb.append(");\n"); //$NON-NLS-1$

                if (hasReturnType)
                {
                    sb.append("      return r;\n"); //$NON-NLS-1$
                }
                sb.append("    }\n"); //$NON-NLS-1$

                //-- Re-throw Exceptions.

                int exceptionIndex=1;

                // One catch per class from getExceptionsToCatch, each logging and rethrowing.
                // Subclasses of a listed class are dropped there, so the generated catches never
                // shadow each other; Errors get a last catch of their own.
                for(Class<?> c : getExceptionsToCatch(exceptions))
                {
                    sb.append("    catch(").append(c.getName().replace('$', '.')).append(" x").append(exceptionIndex).append(")\n").append("    {\n").append("      ").append(LOG_UTIL_CLASS).append(".logInvocationCaught(this,\"").append(method.getName()).append("\",x").append(exceptionIndex).append(");\n").append("      throw x").append(exceptionIndex).append(";\n").append("    }\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    exceptionIndex++;
                }

                //-- Throw Errors.

                sb.append("    catch(Error e)\n").append("    {\n").append("      ").append(LOG_UTIL_CLASS).append(".logInvocationCaught(this,\"").append(method.getName()).append("\",e);\n").append("      throw e;\n").append("    }\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                sb.append("  }\n"); //$NON-NLS-1$
            }
        }

        // toString is in the map unless the inherited one is final. It is overridden without
        // logging, only to append the instance number.
        if (methods.containsKey(OBJECT_TO_STRING))
        //-- Override toString() to append the instance number.
        {
            Method m = methods.get(OBJECT_TO_STRING);

            sb.append("\n  @Override public java.lang.String toString()\n  {\n"); //$NON-NLS-1$

            // When only Object's toString is inherited, the result is the simple class name plus
            // the number, such as "Foo#3"; otherwise "#3" is appended to the wrapped class's own
            // text.
            if (m.getDeclaringClass()==Object.class)
            {
                sb.append("    return \"").append(ClassUtil.getSimpleClassName(clazz)).append("#\"+wrap$instance$number;\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else
            {
                sb.append("    return super.toString()+'#'+wrap$instance$number;\n"); //$NON-NLS-1$
            }

            sb.append("  }\n"); //$NON-NLS-1$
        }

        // The clone override is built like a logged method but without parameters or a LogFormat.
        // The copy is renumbered because super.clone() copies the original's wrap$instance$number.
        if (clone!=null)
        {
            boolean methodLogged = !notLogged && !clone.isAnnotationPresent(NotLogged.class);
            sb.append('\n');

            // Unlike other methods, a clone that is not logged is still overridden, because the
            // copy must be renumbered; it is marked @NotLogged instead.
            if (!methodLogged)
            {
                sb.append("  @").append(NOT_LOGGED_NAME).append('\n'); //$NON-NLS-1$
            }

            sb.append("  @Override "); //$NON-NLS-1$
            sb.append(Modifier.isPublic(clone.getModifiers())?"public ":"protected "); //$NON-NLS-1$ //$NON-NLS-2$
            // The return type is copied as declared, so a covariant clone() keeps its narrower
            // type.
            sb.append(getSignature(clone.getReturnType())).append(' ');
            sb.append("clone()"); //$NON-NLS-1$

            Class<?>[] exceptions = clone.getExceptionTypes();

            String s = getSignature(exceptions);
            if (s!=null)
            {
                sb.append(" throws ").append(s); //$NON-NLS-1$
            }

            sb.append("\n  {\n"); //$NON-NLS-1$

            // Indent for the body lines: deeper when the body sits inside the try block of a
            // logged clone.
            String sb2 = "    "; //$NON-NLS-1$

            if (methodLogged)
            {
                sb.append("    ").append(LOG_UTIL_CLASS).append(".logInvoke(this,\"").append(clone.getName()).append("\");\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                sb.append("    try\n    {\n"); //$NON-NLS-1$
                sb2 = "      "; //$NON-NLS-1$
            }

            //-- Clone and assign a new instance number to the copy.

            sb.append(sb2).append(getSignature(clone.getReturnType())).append(" r=super.clone();\n"); //$NON-NLS-1$
            // Renumbers the copy under the same class lock the instance initializer uses, so
            // numbers stay unique across constructed and cloned instances.
            sb.append(sb2).append("synchronized(getClass())\n").append(sb2).append("{\n").append(sb2).append("  (("); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            sb.append(WRAPPER_PREFIX).append(className).append(")r).wrap$instance$number=++wrap$instance$counter;\n").append(sb2).append("}\n"); //$NON-NLS-1$ //$NON-NLS-2$
            if (methodLogged)
            {
                sb.append(sb2).append(LOG_UTIL_CLASS).append(".logInvocationResult(this,\"").append(clone.getName()).append("\",r);\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            sb.append(sb2).append("return r;\n"); //$NON-NLS-1$

            if (methodLogged)
            {
                sb.append("    }\n");

                int exceptionIndex=1;

                for(Class<?> c : getExceptionsToCatch(exceptions))
                {
                    sb.append("    catch(").append(c.getName().replace('$', '.')).append(" x").append(exceptionIndex).append(")\n").append("    {\n").append("      ").append(LOG_UTIL_CLASS).append(".logInvocationCaught(this,\"").append(clone.getName()).append("\",x").append(exceptionIndex).append(");\n").append("      throw x").append(exceptionIndex).append(";\n").append("    }\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    exceptionIndex++;
                }
                sb.append("    catch(Error e)\n").append("    {\n").append("      ").append(LOG_UTIL_CLASS).append(".logInvocationCaught(this,\"").append(clone.getName()).append("\",e);\n").append("      throw e;\n").append("    }\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            sb.append("  }\n"); //$NON-NLS-1$
        }

        //-- Append end of wrapper class.

        sb.append('}');

        return sb.toString();
    }

    /**
     * Get declaration statement of the constructor.
     */
    private static String getSignature(Constructor<?> constructor)
    {
        // Returns null for private and package-private constructors. Unlike getSimpleSignature,
        // the text carries @NotLogged, parameter LogFormat annotations and checked exceptions,
        // since it feeds the checksum.
        String ret = null;
        int modifiers = constructor.getModifiers();

        if (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers))
        {
            StringBuilder sb = new StringBuilder();
            Annotation[][] annotations = constructor.getParameterAnnotations();
            int index = 0;

            if (constructor.isAnnotationPresent(NotLogged.class))
            {
                sb.append("@NotLogged "); //$NON-NLS-1$
            }

            sb.append(constructor.getName()).append('(');

            for(Class<?> parameter : constructor.getParameterTypes())
            {
                // index walks getParameterAnnotations in step with getParameterTypes.
                for(int i=0; i<annotations[index].length; i++)
                {
                    if (annotations[index][i] instanceof LogFormat)
                    {
                        sb.append(LogUtil.annotationToString(annotations[index][i], true)).append(' ');
                    }
                }

                sb.append(getSignature(parameter)).append(',');
                index++;
            }
            if (sb.charAt(sb.length()-1)==',')
            {
                sb.deleteCharAt(sb.length()-1);
            }
            sb.append(')');

            String s = getSignature(constructor.getExceptionTypes());
            if (s!=null)
            {
                sb.append(" throws ").append(s); //$NON-NLS-1$
            }

            ret = sb.toString();
        }

        return ret;
    }

    /**
     * Get simple signature of a constructor.
     */
    private static String getSimpleSignature(Constructor<?> constructor)
    {
        // The annotation-free key used in the constructors map, such as
        // "com.a.Foo(int,java.lang.String[])"; null for constructors that are neither public nor
        // protected.
        String ret = null;
        int modifiers = constructor.getModifiers();

        if (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers))
        {
            StringBuilder sb = new StringBuilder(constructor.getName()).append('(');

            Class<?>[] parameterTypes = constructor.getParameterTypes();
            for(Class<?> parameterType : parameterTypes)
            {
                sb.append(getSignature(parameterType)).append(',');
            }

            if (sb.charAt(sb.length()-1)==',')
            {
                sb.deleteCharAt(sb.length()-1);
            }

            sb.append(')');

            ret = sb.toString();
        }

        return ret;
    }

    /**
     * Check whether a constructor has an associated {@link LogFormat} annotation.
     */
    private static boolean hasLogFormat(Constructor<?> constructor)
    {
        // Only parameter annotations count for constructors. The inner loop stops at the first
        // LogFormat, and once ret is true its condition fails at once for every further parameter,
        // so the result stays true.
        boolean ret=false;
        Annotation[][] annotations = constructor.getParameterAnnotations();

        for(int i=0; i<annotations.length; i++)
        {
            for(int j=0; j<annotations[i].length && !(ret |= (annotations[i][j] instanceof LogFormat)); j++)
            {
            }
        }

        return ret;
    }

    /**
     * Get method signature including {@link NotLogged} and {@link LogFormat} annotations.
     */
    private static String getSignature(Method method)
    {
        // Full form for the checksum: annotations, visibility, return type, name, parameters with
        // their LogFormat annotations, and checked exceptions. Returns null for static, private
        // and package-private methods.
        String ret = null;
        int modifiers = method.getModifiers();

        if (!Modifier.isStatic(modifiers) && (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)))
        {
            StringBuilder sb = new StringBuilder();
            Annotation[][] annotations = method.getParameterAnnotations();
            int index = 0;

            if (method.isAnnotationPresent(NotLogged.class))
            {
                sb.append("@NotLogged "); //$NON-NLS-1$
            }
            if (method.isAnnotationPresent(LogFormat.class))
            {
                sb.append(LogUtil.annotationToString(method.getAnnotation(LogFormat.class), true)).append(' ');
            }

            sb.append(Modifier.isPublic(modifiers)?"public ":"protected "); //$NON-NLS-1$
            sb.append(getSignature(method.getReturnType())).append(' ');
            sb.append(method.getName()).append('(');

            for(Class<?> parameter : method.getParameterTypes())
            {
                for(int i=0; i<annotations[index].length; i++)
                {
                    if (annotations[index][i] instanceof LogFormat)
                    {
                        sb.append(LogUtil.annotationToString(annotations[index][i], true)).append(' ');
                    }
                }
                sb.append(getSignature(parameter)).append(',');
                index++;
            }
            if (sb.charAt(sb.length()-1)==',')
            {
                sb.deleteCharAt(sb.length()-1);
            }
            sb.append(')');

            String s = getSignature(method.getExceptionTypes());
            if (s!=null)
            {
                sb.append(" throws ").append(s); //$NON-NLS-1$
            }

            ret = sb.toString();
        }

        return ret;
    }

    /**
     * Get simple method signature w/o exceptions or annotations.
     */
    private static String getSimpleSignature(Method method)
    {
        // Key for the method maps and signature sets: return type, name and parameter types only,
        // such as "java.lang.String toString()". Static methods and ones neither public nor
        // protected yield null, which keeps them out of every map.
        String ret = null;
        int modifiers = method.getModifiers();

        if (!Modifier.isStatic(modifiers) && (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)))
        {
            StringBuilder sb = new StringBuilder(getSignature(method.getReturnType())).append(' ');
            sb.append(method.getName()).append('(');

            Class<?>[] parameterTypes = method.getParameterTypes();
            for(Class<?> parameterType : parameterTypes)
            {
                sb.append(getSignature(parameterType)).append(',');
            }

            if (sb.charAt(sb.length()-1)==',')
            {
                sb.deleteCharAt(sb.length()-1);
            }

            sb.append(')');

            ret = sb.toString();
        }

        return ret;
    }

    /**
     * Check whether a method has an associated {@link LogFormat} annotation.
     */
    private static boolean hasLogFormat(Method method)
    {
        // A LogFormat on the method itself or on any of its parameters makes the result true.
        boolean ret=method.isAnnotationPresent(LogFormat.class);
        Annotation[][] annotations = method.getParameterAnnotations();

        for(int i=0; i<annotations.length; i++)
        {
            for(int j=0; j<annotations[i].length && !(ret |= (annotations[i][j] instanceof LogFormat)); j++)
            {
            }
        }

        return ret;
    }

    /**
     * Get (compactified) signature of a class.
     */
    private static String getSignature(Class<?> clazz)
    {
        // Recurses through array components and replaces '$', so nested types are written in
        // source form: com.a.Outer$Inner[][] gives "com.a.Outer.Inner[][]".
        if (clazz.isArray())
        {
            return getSignature(clazz.getComponentType())+"[]"; //$NON-NLS-1$
        }

        return clazz.getName().replace('$', '.');
    }

    /**
     * Get comma-separated list of exceptions thrown in a method.
     * Ignore RuntimeExceptions. And ignore multiplicity.
     */
    private static String getSignature(Class<?>[] classes)
    {
        String ret = null;
        TreeSet<String> exceptions = new TreeSet<String>();

        for(Class<?> c : classes)
        {
            // Keeps checked exceptions only, and the TreeSet sorts them and drops duplicates:
            // (java.lang.InterruptedException, java.io.IOException,
            // java.lang.IllegalStateException) gives
            // "java.io.IOException,java.lang.InterruptedException".
            if (Exception.class.isAssignableFrom(c) && !RuntimeException.class.isAssignableFrom(c))
            {
                exceptions.add(c.getName().replace('$', '.'));
            }
        }

        if (exceptions.size()>0)
        {
            StringBuilder sb = new StringBuilder();
            for(String s : exceptions)
            {
                sb.append(s).append(',');
            }
            sb.deleteCharAt(sb.length()-1);
            ret = sb.toString();
        }

        // Returns null rather than an empty string when nothing is left, so callers can skip the
        // throws clause.
        return ret;
    }

    /**
     * Get a list of classes to be caught and re-thrown by method wrapper.
     */
    private static Class<?>[] getExceptionsToCatch(Class<?>[] exceptions)
    {
        ArrayList<Class<?>> catchList;

        // Copies the declared exceptions into a mutable list; RuntimeException is added next so
        // unchecked exceptions are logged too.
        catchList = new ArrayList<Class<?>>(Arrays.asList(exceptions));

        //-- Always catch RuntimeExceptions.

        if (!catchList.contains(RuntimeException.class))
        {
            catchList.add(RuntimeException.class);
        }

        //-- Only catch Exceptions (de-queue e.g. Errors).

        for(int i=0; i<catchList.size(); i++)
        {
            // Drops classes that are not Exceptions, such as declared Errors, which the generated
            // code catches separately. The index steps back after each removal so the shifted next
            // entry is not skipped.
            if (!Exception.class.isAssignableFrom(catchList.get(i)))
            {
                catchList.remove(i--);
            }
        }

        //-- Remove exceptions already covered by a super class in the list.

        for(Class<?> catchClass : catchList.toArray(new Class<?>[catchList.size()]))
        {
            // The outer loop runs over a snapshot, so removals do not disturb it. A class is
            // removed when another entry is its superclass or interface, because a catch for a
            // subclass placed after its superclass would not compile. [IOException,
            // FileNotFoundException, RuntimeException] leaves [IOException, RuntimeException], and
            // a declared Exception also removes RuntimeException.
            for(int i=0,j; i<catchList.size(); i++)
            {
                Class<?> c = catchList.get(i);

                if (c==catchClass)
                {
                    continue;
                }

                if (c.isAssignableFrom(catchClass))
                {
                    // When indexOf finds the removed entry at a position from 1 up to i-1, the
                    // later entries shift left, so i steps back to keep pointing at the current
                    // entry.
                    if ((j=catchList.indexOf(catchClass)) > 0 && j < i)
                    {
                        i--;
                    }

                    catchList.remove(catchClass);
                }
             }
        }

        return catchList.toArray(new Class<?>[catchList.size()]);
    }

    /**
     * Check whether two classes are assignable from each other (also auto-boxing/widening).
     */
    private static boolean isAssignableType(Class<?> destinationClass, Class<?> sourceClass)
    {
        // Plain reference assignability first, which also covers equal classes.
        if (destinationClass.isAssignableFrom(sourceClass))
        {
            return true;
        }

        // Runtime argument types are always wrapper classes, so a primitive parameter is matched
        // by unboxing plus the widenings listed below. For example, int accepts Integer, Short and
        // Byte, long also accepts Long, and double accepts Double and Float; any other pair
        // returns false.
        if (destinationClass.isPrimitive())
        {
            if (destinationClass==boolean.class && sourceClass==Boolean.class)
            {
                return true;
            }

            if (destinationClass==char.class && sourceClass==Character.class)
            {
                return true;
            }

            if (destinationClass==byte.class && sourceClass==Byte.class)
            {
                return true;
            }

            if (destinationClass==short.class && (sourceClass==Short.class || sourceClass==Byte.class))
            {
                return true;
            }

            if (destinationClass==int.class && (sourceClass==Integer.class || sourceClass==Short.class || sourceClass==Byte.class))
            {
                return true;
            }

            if (destinationClass==long.class && (sourceClass==Long.class || sourceClass==Integer.class || sourceClass==Short.class || sourceClass==Byte.class))
            {
                return true;
            }

            if (destinationClass==float.class && sourceClass==Float.class)
            {
                return true;
            }

            if (destinationClass==double.class && (sourceClass==Double.class || sourceClass==Float.class))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Generate class statement.
     */
    private static String getClassStatement(Class<?> c)
    {
        StringBuilder array = new StringBuilder();
        // Strips array levels and re-adds them as brackets: String[][] gives
        // "java.lang.String[][].class", and int gives "int.class".
        while(c.isArray())
        {
            c = c.getComponentType();
            array.append("[]"); //$NON-NLS-1$
        }

        array.insert(0,c.getName().replace('$', '.'));
        return array.append(".class").toString(); //$NON-NLS-1$
    }

    /**
     * Wrapper object representation.
     */
    static final class WrapperRepresentation
    {
        /**
         * Instance number memory.
         */
        private String instanceNumber;

        /**
         * Constructor.
         */
        WrapperRepresentation(Class<?> wrapperClass, Object wrapperObject)
        {
            // Reads, by reflection, the wrap$instance$number field that toSourceCode declares in
            // every wrapper class.
            Field wrapInstanceNumber = Reflector.getAccessibleField(wrapperClass, "wrap$instance$number"); //$NON-NLS-1$

            // Built once, such as "#4" for the fourth instance, and returned by toString without
            // touching the wrapped object's own toString.
            instanceNumber = "#"+Reflector.getField(wrapInstanceNumber, wrapperObject); //$NON-NLS-1$
        }

        /**
         * {@inheritDoc}
         */
        @Override public String toString()
        {
            return instanceNumber;
        }
    }
}

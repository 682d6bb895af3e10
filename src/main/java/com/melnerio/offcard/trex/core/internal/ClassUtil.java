package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.xtrex.util.tupel.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper functions for class utilities. Only for internal usage.
 */
public final class ClassUtil {
  /** Class name, which is used when it could not be determined a correct class name.  */
  public static final String UNKNOWN_CLASS_NAME = "<Unknown>";
  /** Method name, which is used when it could not be determined a correct method name. */
  public static final String UNKNOWN_METHOD_NAME = "<unknown>";

  /**
   * Read reflectively while ClassUtil initializes. If LogWrapper lacks this field, initializing
   * ClassUtil itself fails. Wrapper classes are recognized only by this prefix on their simple
   * name.
   */
  private static final String WRAPPER_PREFIX = (String) Reflector.getField(Reflector.getAccessibleField(LogWrapper.class, "WRAPPER_PREFIX"), null);
  /**
   * Resolved once, here. A missing method makes ClassUtil fail to initialize instead of failing at
   * the later call.
   */
  private static final Method CONFIG_SECTION_GET_CLASS_LOADER = Reflector.getAccessibleMethod(ConfigSection.class, "getClassLoader");
  private static final Method CONFIG_SECTION_GET_CLASS_PATH = Reflector.getAccessibleMethod(ConfigSection.class, "getClassPath", ClassLoader.class);

  /**
   * Caches isImmutable results and is guarded by synchronizing on the map itself. String is seeded
   * as immutable and seeded again whenever the cache is cleared.
   */
  private static final Map<Class<?>, Boolean> IMMUTABLE_CLASSES = new HashMap<Class<?>, Boolean>();

  /**
   * <p>
   * This {@link ClassLoader} gives access to the defined class at runtime. With this class loader an
   * own class path with own dependencies could be constructed. All loaded classes are stored as long as this
   * class loader exists. That's why this class loader should be used as less as needed, otherwise a 
   * {@link java.lang.OutOfMemoryError} could occur.
   * </p><p>
   * Furthermore the defined classes are not saved on the hard drive, which means, every new {@link MemoryClassLoader}
   * class loads them again. 
   * </p><p>
   * Useful is this class loader for updating a dependency of an already loaded and running program instead of stopping it.
   * </p>
   */
  public static final class MemoryClassLoader extends ClassLoader {
    /**
     * Maps a class name to the hash of its byte code and the defined class, so each name is
     * defined at most once per loader.
     */
    private final Map<String, Pair<Integer, Class<?>>> existingClasses = new HashMap<String, Pair<Integer, Class<?>>>();

    /**
     * Constructor with the parent {@code classLoader}.
     * @param classLoader The parent class loader where all dependencies of the new class loader will be taken.
     */
    MemoryClassLoader(final ClassLoader classLoader) {
      // A null parent means the system class loader, so getClassLoader(null) still yields a
      // working loader.
      super(classLoader == null ? ClassLoader.getSystemClassLoader() : classLoader);
    }

    /**
     * Loads a new class by giving the byte code of it.
     * @param className The unique name of the class to load.
     * @param clazz The class byte code of the class.
     * @param offset The offset, where the class starts.
     * @return The loaded class.
     */
    public synchronized Class<?> loadClass(final String className, final byte[] clazz, final int offset) {
      final Pair<Integer, Class<?>> existing = existingClasses.get(className);
      // Only the bytes from offset to the end are hashed, the same range given to defineClass. Two
      // definitions are judged equal by Arrays.hashCode alone.
      final int classHash = Arrays.hashCode(Arrays.copyOfRange(clazz, offset, clazz.length));
      if (existing != null) { // class has been already loaded?
        if (existing.element1.intValue() != classHash) { // reject it, if the class bytecodes differ from the existing one 
          throw new IncompatibleClassChangeError("attempted duplicate class definition with different implementation for name : \"" + className + '"');
        }

        // Same name and same hash: the earlier class is returned, because defineClass would refuse
        // a second definition of the name.
        return existing.element2;
      }

      final int pos = className.lastIndexOf('.'); // package of the class
      if (pos >= 0) {
        final String pack = className.substring(0, pos);
        // Check if package already loaded.
        if (getPackage(pack) == null) {
          // getPackage also searches parent loaders, so a package known there is not defined
          // again. definePackage throws if the package already exists.
          definePackage(pack, null, null, null, null, null, null, null);
        }
      }

      // The length counts from offset, e.g. a 100-byte array with offset 10 defines 90 bytes.
      final Class<?> newClass = defineClass(className, clazz, offset, clazz.length - offset);
      // Stored only after defineClass succeeded, so a rejected definition leaves no entry behind.
      existingClasses.put(className, new Pair<Integer, Class<?>>(classHash, newClass));
      return newClass;
    }
  }

  /**
   * Keyed by base loader, where null is a valid key. The memory loader is held softly so it can be
   * collected under memory pressure; cleared references are queued in loaderQueue.
   */
  private static final Map<ClassLoader, SoftReference<MemoryClassLoader>> loaderCache = Collections.synchronizedMap(new HashMap<ClassLoader, SoftReference<MemoryClassLoader>>());
  private static final ReferenceQueue<MemoryClassLoader> loaderQueue = new ReferenceQueue<MemoryClassLoader>();

  /**
   * Kept in most-recently-used order: get moves a hit to the end, and the eldest entry, the one
   * fetched least recently, is dropped.
   */
  private static final Map<String, Class<?>> classCache = Collections.synchronizedMap(new LinkedHashMap<String, Class<?>>() {
    static final long serialVersionUID = 1496678500027689089L;

    /** {@inheritDoc} */
    @Override
    protected boolean removeEldestEntry(final Map.Entry<String, Class<?>> entry) {
      // Checked after every put, so the map never holds more than 64 classes.
      return size() > 64;
    }

    /**
     * {@inheritDoc}
     * Overridden, so the classes which will be get from the map will be reinserted, this makes the map accessing dynamic. 
     */
    @Override
    public Class<?> get(final Object key) {
      final Class<?> clazz = super.get(key);
      if (clazz != null) {
        // Removing and putting again moves the entry to the tail of the insertion order, which
        // makes eviction hit the entry fetched least recently.
        put((String) key, remove(key));
      }
      return clazz;
    }
  });

  static {
    // Seed entry; isImmutable puts it back after every clear.
    IMMUTABLE_CLASSES.put(String.class, Boolean.TRUE);
  }

  /** This class is not instantiable. */
  private ClassUtil() {
    throw new UnsupportedOperationException();
  }

  /**
   * Class structure of a caller.
   */
  public static final class Caller {
    /** Class which contains the caller code. */
    public final Class<?> clazz;
    /** The method name containing the caller code, never null. */
    public final String methodName;

    public Caller(final Class<?> clazz, final String methodName) {
      this.clazz = clazz;
      this.methodName = methodName;
    }
  }

  /**
   * Finds the first external used class and its method name. If the given class is used in the class chain
   * which has called. If {@code searchFromEnd} is true the algorithm searches from the given class first occurrence 
   * till the entry point of the program, otherwise from the entry point till the first occurrence of the
   * given class.
   * @param clazz The class to search for.
   * @param searchFromEnd true: searches a class beginning from the end of the class chain, false: beginning from the start.
   * @return The found caller class and method or a default structure: 
   *         <ul>
   *         <li>clazz: {@code Object.class}</li>
   *         <li>methodName: {@link ClassUtil#UNKNOWN_METHOD_NAME}</li>
   *         </ul>
   * @see #getCallerClassAndMethod(Class, String, boolean)
   */
  public static Caller getCallerClassAndMethod(final Class<?> clazz, final boolean searchFromEnd) {
    // Contains java.lang.Object and all superclasses, so frames of any inherited class count as
    // part of the given class.
    final List<String> classHierarchy = getUnwrappedClassHierarchyNames(clazz);

    String className = ClassUtil.UNKNOWN_CLASS_NAME;
    String method = ClassUtil.UNKNOWN_METHOD_NAME;

    // Index 0 is this method and the last index is the entry point of the thread.
    final StackTraceElement[] trace = new Throwable().getStackTrace();
    try {
      if (searchFromEnd) {
        for (int i = trace.length - 1; i >= 0; --i) { // go to the first occurrence of the given classes
          if (classHierarchy.contains(ClassUtil.getClassName(trace[i].getClassName()))) {
            // Walking from the entry point inward, className and method still hold the frame just
            // before the match, i.e. the caller. If the very first frame checked matches, they are
            // still the unknown names and the result has Object.class.
            return new Caller(getClass(className), method);
          }

          className = ClassUtil.getClassName(trace[i].getClassName());
          method = trace[i].getMethodName();
        }
      } else {
        final int len = trace.length;

        // Find first occurrence of the given class in the call chain from its beginning.
        int i = 0;
        while (i < len && !classHierarchy.contains(ClassUtil.getClassName(trace[i].getClassName()))) {
          ++i;
        }

        // Now find the first class after it which is not part of the given class hierarchy.
        while (i < len) {
          className = ClassUtil.getClassName(trace[i].getClassName());
          if (!classHierarchy.contains(className)) { // class found which has called the given class
            // getClass may throw ClassNotFoundException; the default caller is then returned.
            return new Caller(getClass(className), trace[i].getMethodName());
          }

          ++i;
        }
      }
    } catch (ClassNotFoundException e) {
    }

    // Reached when nothing matches, when the trace ends inside the hierarchy, or when the caller
    // class cannot be loaded.
    return new Caller(Object.class, ClassUtil.UNKNOWN_METHOD_NAME);
  }

  /**
   * Finds the first external used class and its method name. If the given class is used in the class chain
   * which has called. If {@code searchFromEnd} is true the algorithm searches from the given class first occurrence 
   * till the entry point of the program, otherwise from the entry point till the first occurrence of the
   * given class.
   * @param clazz The class to search for.
   * @param methodName The method name to search for.
   * @param searchFromEnd true: searches a class beginning from the end of the class chain, false: beginning from the start.
   * @return The found caller class and method or a default structure: 
   *         <ul>
   *         <li>clazz: {@code Object.class}</li>
   *         <li>methodName: {@link ClassUtil#UNKNOWN_METHOD_NAME}</li>
   *         </ul>
   * @see #getCallerClassAndMethod(Class, boolean)
   */
  public static Caller getCallerClassAndMethod(final Class<?> clazz, final String methodName, final boolean searchFromEnd) {
    final List<String> classHierarchy = getUnwrappedClassHierarchyNames(clazz);

    String className = ClassUtil.UNKNOWN_CLASS_NAME;
    String method = ClassUtil.UNKNOWN_METHOD_NAME;

    final StackTraceElement[] trace = new Throwable().getStackTrace();
    try {
      if (searchFromEnd) {
        for (int i = trace.length - 1; i >= 0; --i) { // go to the first occurrence of the given classes
          // A frame counts only if both its class and its method name match. methodName must not
          // be null, since equals is called on it.
          if (classHierarchy.contains(ClassUtil.getClassName(trace[i].getClassName())) && methodName.equals(trace[i].getMethodName())) {
            return new Caller(getClass(className), method);
          }

          className = ClassUtil.getClassName(trace[i].getClassName());
          method = trace[i].getMethodName();
        }
      } else {
        final int len = trace.length;

        // Find first occurrence of the given class in the call chain from its beginning.
        int i = 0;
        while (i < len && !classHierarchy.contains(ClassUtil.getClassName(trace[i].getClassName()))) {
          ++i;
        }

        // ...till we are not in the method.
        while (i < len && classHierarchy.contains(ClassUtil.getClassName(trace[i].getClassName())) && !methodName.equals(trace[i].getMethodName())) {
          ++i;
        }

        // Now find the first occurrence of an other class or method as the given one in the call chain.
        while (i < len) {
          className = ClassUtil.getClassName(trace[i].getClassName());
          // Stops at the first frame that is outside the hierarchy or in another method, even
          // another method of the same class.
          if (!classHierarchy.contains(className) || !methodName.equals(trace[i].getMethodName())) { // class found which has called the given class
            return new Caller(getClass(className), trace[i].getMethodName());
          }

          ++i;
        }
      }
    } catch (ClassNotFoundException e) {
    }

    return new Caller(Object.class, ClassUtil.UNKNOWN_METHOD_NAME);
  }

  /**
   * Generates a list containing all names of the class and all super classes except wrapper classes.
   * @param clazz The class, from which the superclasses should be determined.
   * @return List of all superclass names, empty if {@code clazz} is null.
   */
  private static List<String> getUnwrappedClassHierarchyNames(Class<?> clazz) {
    final List<String> classNames = new ArrayList<String>();

    while (clazz != null) {
      // Wrapper classes are left out of the list, but the walk still continues into their
      // superclasses.
      if (!clazz.getSimpleName().startsWith(WRAPPER_PREFIX)) { // Is not a wrapper class?
        classNames.add(clazz.getName());
      }
      clazz = clazz.getSuperclass();
    }

    return classNames;
  }

  /**
   * Forms a class name from a given string.
   * @param className The class name.
   * @return The correct formed class name.
   */
  private static String getClassName(final String className) {
    // Every occurrence of the prefix is removed. With prefix W, "a.b.WFoo" becomes "a.b.Foo",
    // which lets stack trace names match the unwrapped hierarchy names.
    return className.replace(ClassUtil.WRAPPER_PREFIX, "");
  }

  /**
   * Gets a wrapped class's class name. If a wrapper class was specified then the super class will be searched
   * till the real class was found.
   * @param clazz The class, from which the name should be get.
   * @return The unwrapped class name.
   */
  public static String getClassName(Class<?> clazz) {
    // clazz must not be null. Wrappers are skipped by stepping to their superclass until a
    // non-wrapper is reached.
    do {
      final String className = clazz.getSimpleName();

      if (className.startsWith(WRAPPER_PREFIX)) { // If it's a wrapper go to the super class.
        clazz = clazz.getSuperclass();
      } else { // It isn't a wrapper, so return the class name.
        final Package pak = clazz.getPackage();
        if (pak != null && "java.lang".equals(pak.getName())) { // class is package java.lang?
          try { // Try to get primitive class object for replacing the wrapper class.
            final Field typeField = clazz.getField("TYPE"); // Every primitive type has an field named TYPE, which is a public static final Class<?> object.
            final int typeFieldModifier = typeField.getModifiers();
            if (typeField.getType() == Class.class && Modifier.isPublic(typeFieldModifier) && Modifier.isStatic(typeFieldModifier) && Modifier.isFinal(typeFieldModifier)) { // Is it a primitive?
              // Integer yields "int" and Void yields "void". Other java.lang classes fall through
              // to their full name.
              return ((Class<?>) typeField.get(null)).getName(); // Get the primitive class object from the field.
            }
          } catch (final NoSuchFieldException e) {
          } catch (final IllegalAccessException e) {
          }
        }
        return clazz.getName(); // Return normal class name.
      }
    } while (true);
  }

  /**
   * Gets a wrapped class's simple class name. If a wrapper class was specified then the super class will be searched
   * till the real class was found.
   * @param clazz The class, from which the simple name should be get.
   * @return The unwrapped simple class name.
   */
  public static String getSimpleClassName(Class<?> clazz) {
    String className;
    do {
      className = clazz.getSimpleName();

      if (className.startsWith(WRAPPER_PREFIX)) { // If it's a wrapper go to the super class.
        clazz = clazz.getSuperclass();
      } else { // It isn't a wrapper, so break with the class object.
        final Package pak = clazz.getPackage();
        if (pak != null && "java.lang".equals(pak.getName())) { // class is package java.lang?
          try { // Try to get primitive class object for replacing the wrapper class.
            final Field typeField = clazz.getField("TYPE"); // Every primitive type has an field named TYPE, which is a public static final Class<?> object.
            final int typeFieldModifier = typeField.getModifiers();
            if (typeField.getType() == Class.class && Modifier.isPublic(typeFieldModifier) && Modifier.isStatic(typeFieldModifier) && Modifier.isFinal(typeFieldModifier)) { // Is it a primitive?
              // Primitive names such as "int" return early, so they never get an enclosing class
              // prefix.
              return ((Class<?>) typeField.get(null)).getName(); // Get the primitive class object from the field.
            }
          } catch (final NoSuchFieldException e) {
          } catch (final IllegalAccessException e) {
          }
        }
        break;
      }
    } while (true);

    // Member classes are prefixed with their enclosing class recursively, e.g. "Outer.Inner.Leaf".
    // Local and anonymous classes are not prefixed.
    if (clazz.isMemberClass()) {
      String enclosingClassName = getSimpleClassName(clazz.getEnclosingClass());
      return enclosingClassName + '.' + className;
    } else {
      return className;
    }
  }

  /**
   * Returns the real class, without the TREx wrapper.
   * @param clazz The wrapped class.
   * @return The unwrapped class.
   */
  public static Class<?> getUnwrappedClass(final Class<?> clazz) {
    // Null in, null out.
    if (clazz == null) {
      return clazz;
    }

    Class<?> tmpClazz = clazz;
    do {
      final String currentClassName = tmpClazz.getSimpleName();
      if (currentClassName.startsWith(WRAPPER_PREFIX)) {
        tmpClazz = tmpClazz.getSuperclass();
      } else {
        break;
      }
    } while (true);

    return tmpClazz;
  }

  /**
   * Search for a class by its name. The search context is the current class path and if the TRex report logging is used
   * the class path of the current running test.
   * @param className The name of the class to search.
   * @return The found class.
   * @throws ClassNotFoundException If no class was found.
   * @see #getClassPath(Class)
   */
  public static Class<?> getClass(final String className) throws ClassNotFoundException {
    Class<?> clazz = classCache.get(className);

    if (clazz == null) {
      // The unknown placeholder resolves to Object.class and is cached like any other name.
      if (ClassUtil.UNKNOWN_CLASS_NAME.equals(className)) {
        clazz = Object.class;
      } else {
        try {
          // The plain lookup, using the loader of ClassUtil, is always tried first.
          clazz = Class.forName(className);
        } catch (final ClassNotFoundException e) {
          try {
            // Fallback: the class loader of the current test's origin is used as base for a cached
            // MemoryClassLoader.
            clazz = Class.forName(className, true, ClassUtil.getClassLoader((ClassLoader) Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, TRex.getCurrentTestRun().getContext().getCurrentTest().getOrigin())));
          } catch (final ClassNotFoundException e2) {
            // Any failure of the fallback, including a runtime failure when no test run is active,
            // rethrows the ClassNotFoundException from the plain lookup.
            throw e;
          } catch (final RuntimeException e2) {
            throw e;
          }
        }

        // Only successful lookups are cached.
        classCache.put(className, clazz);
      }
    }

    return clazz;
  }

  /**
   * Returns the class loader for use in {@link Class#forName(String, boolean, ClassLoader)}. The returned
   * {@link MemoryClassLoader} is cached per base class loader as long as it is not garbage collected.
   * @param baseLoader Class loader where all dependencies of other classes will be taken, if null the system class loader will be used.
   * @return class loader which can access all classes of the base loader and can define further classes.
   */
  public static MemoryClassLoader getClassLoader(final ClassLoader baseLoader) {
    ClassLoader loader = baseLoader;
    MemoryClassLoader classLoader;
    
    // A single lock covers purging, lookup and insertion, so two threads cannot create separate
    // loaders for the same base.
    synchronized (loaderCache) {
      // Delete all cached elements which reference to an already garbage collected object.
      SoftReference<? extends MemoryClassLoader> loaderRef;
      // Purges entries whose loader was collected. Removal by value works because a SoftReference
      // is equal only to itself.
      while ((loaderRef = (SoftReference<MemoryClassLoader>) loaderQueue.poll()) != null) {
        loaderCache.values().remove(loaderRef);
      }

      // Find the already initialized cached class loader.
      if ((loaderRef = loaderCache.get(loader)) == null || (classLoader = loaderRef.get()) == null) {// = No entry found or garbage collector has collected the referenced class loader?
        // Created inside a privileged block because constructing a class loader needs that
        // permission under a security manager.
        classLoader = AccessController.doPrivileged(
            new PrivilegedAction<MemoryClassLoader>() {
            @Override
            public MemoryClassLoader run() {
              return new MemoryClassLoader(loader);
            }
          }
        );
        // Registered with loaderQueue so the entry is purged on a later call once its loader has
        // been collected.
        loaderCache.put(loader, new SoftReference<MemoryClassLoader>(classLoader, loaderQueue));
      }

    }
    // From here on the caller holds the loader strongly, so it cannot be collected while in use.
    return classLoader;
  }

  /**
   * Returns the class path of a test class.
   * @param clazz The test class from which the classpath should be taken.
   * @return The class path containing all paths for all user classes and classes of a tested product.
   */
  public static String getClassPath(final Class<?> clazz) {
    final String systemClassPath = System.getProperty("java.class.path");

    String classPath = "";
    if (systemClassPath != null && systemClassPath.length() > 0) {
      // Entries are joined with the platform's path separator.
      classPath = systemClassPath + File.pathSeparator;
    }

    if (clazz != null) { // If class was passed then add the class path of the test origin.
      // The (Object) cast makes null the receiver of the static call and passes the loader as the
      // single argument, not as the varargs array.
      classPath += Reflector.invoke(CONFIG_SECTION_GET_CLASS_PATH, (Object) null, clazz.getClassLoader());
    }

    // A trailing separator is stripped, e.g. "a.jar" with no class gives "a.jar", not "a.jar:".
    if (classPath.endsWith(File.pathSeparator)) {
      classPath = classPath.substring(0, classPath.length() - 1);
    }
    return classPath;
  }

  /**
   * Clones a serializable object using its {@code writeObject} and {@code readObject} methods.
   * @param obj The object which must be of the type {@link Serializable}.
   * @param <T> The {@code obj} object type.
   * @return The cloned object
   * @see java.io.ObjectOutputStream#writeObject(Object)
   * @see java.io.ObjectInputStream#readObject()
   * @see java.io.Serializable
   */
  @SuppressFBWarnings(
      value = "DE_MIGHT_IGNORE",
      justification = "do not bother users with exceptions when closing streams")
  public static <T extends Serializable> T clone(final T obj) {
    ObjectOutputStream out = null;
    ObjectInputStream in = null;

    try {
      // 2048 is only the initial buffer size; the buffer grows as needed.
      final ByteArrayOutputStream byteOut = new ByteArrayOutputStream(2048);
      out = new ObjectOutputStream(byteOut);
      // The whole object graph reachable from obj is copied. Any non-serializable object in it
      // makes writeObject throw, which ends up as IllegalStateException.
      out.writeObject(obj); // write object to the byte out stream
      // Flushed before toByteArray so that all buffered data is in byteOut.
      out.flush();

      final ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
      in = new ObjectInputStream(byteIn);

      @SuppressWarnings("unchecked")
      final T objClone = (T) in.readObject();
      return objClone;
    } catch (IOException ioe) {
      // Both checked failures become IllegalStateException, which keeps the signature free of
      // checked exceptions.
      throw new IllegalStateException(ioe);
    } catch (ClassNotFoundException cnfe) {
      throw new IllegalStateException(cnfe); // occurs at the call of the in stream
    } finally {
      try {
        // Failures while closing are ignored, because the result or the first exception is already
        // decided.
        if (out != null) {
          out.close();
        }
      } catch (IOException ioe) { }
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException ioe) { }
    }
  }

  /**
   * Checks whether a class is immutable or not. The class is immutable if:
   * <ul>
   * <li>The class is marked by the {@link Immutable} annotation, or</li>
   * <li>its superclass is immutable and every declared field is static, or final and either of a primitive
   * type or of a final, non-array, immutable type.</li>
   * </ul>
   * A {@code null} class counts as immutable.
   * <p>
   * The underlying algorithm is using a map for cached classes which will be cleared when it exceeds 64 classes.
   * @param clazz the class which should be tested to immutable or not.
   * @return true: the class is immutable, false otherwise.
   * @see Immutable
   */
  public static boolean isImmutable(final Class<?> clazz) {
    // A null class counts as immutable.
    if (clazz == null) {
      return true; // No unmodifiable class only modifies null.
    } else {
      // The lock is reentrant, so recursive calls for the superclass and field types take it again
      // without blocking.
      synchronized (IMMUTABLE_CLASSES) {
        final Boolean immutable = IMMUTABLE_CLASSES.get(clazz);
        if (immutable != null) {
          return immutable.booleanValue();
        } else { // unknown class
          // Provisional entry, so classes that refer to themselves or to each other end the recursion.
          IMMUTABLE_CLASSES.put(clazz, Boolean.TRUE);
          boolean isImmutable;
          if (clazz.isAnnotationPresent(Immutable.class)) { // Assumes that an immutable annotated class is correct annotated.
            isImmutable = true;
          } else {
            // Analyzes a class for immutable. The super class is analyzed recursively,
            // so in this class analyze only the self defined fields. 
            isImmutable = isImmutable(clazz.getSuperclass());
            // Every declared field must be static, or final and either primitive or of a final,
            // non-array, immutable type. One failing field makes the class mutable: a class whose
            // only field is a final String is immutable, one with a final int[] is not. Object has
            // no superclass and no fields, which ends the recursion with true.
            for (final Field field : clazz.getDeclaredFields()) {
              isImmutable &= (Modifier.isStatic(field.getModifiers())
                           || (Modifier.isFinal(field.getModifiers()) 
                       && (field.getType().isPrimitive()
                        || (!field.getType().isArray() && Modifier.isFinal(field.getType().getModifiers()) && isImmutable(field.getType()))
                          ))
                        );
            }
          }

          // Add result to the map.
          if (IMMUTABLE_CLASSES.size() > 64) {
            IMMUTABLE_CLASSES.clear(); // Keep the cache small, only the String entry is restored.
            IMMUTABLE_CLASSES.put(String.class, Boolean.TRUE);
          }
          // Both true and false results are cached. The cache is cleared once it holds more than
          // 64 entries, so it never exceeds 65.
          IMMUTABLE_CLASSES.put(clazz, isImmutable);
          return isImmutable;
        }
      }
    }
  }
}

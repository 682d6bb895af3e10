package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.logging.LogFormat;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class for reflection actions. Simplifies internal reflection usages by preventing
 * all possible reflection inherent checked exceptions.
 */
public final class Reflector {

  /** This class is not instantiable. */
  private Reflector() {
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the declared constructor with desired parameters. The constructor
   * will be accessible afterwards.
   * @param clazz The class from which the constructor should be get.
   * @param parameterTypes The parameters of the constructor.
   * @return The desired constructor.
   * @param <T> The type of the class which declared the constructor.
   */
  public static final <T extends Object> Constructor<T> getAccessibleConstructor(final Class<T> clazz, final Class<?>... parameterTypes) {
    try {
      // Finds declared constructors of any visibility, but never inherited ones.
      final Constructor<T> constructor = clazz.getDeclaredConstructor(parameterTypes);
      constructor.setAccessible(true);
      return constructor;
    } catch (NoSuchMethodException e) {
      // A missing constructor is reported unchecked, with the original exception as cause.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Creates a new instance which constructor is specified. If any invocation target exception is thrown then 
   * the throwable cause exception will be processed. The following exceptions will be handled: 
   * <ul>
   * <li>{@link RuntimeException}: re-throws the wrapped exception</li>
   * <li>{@link Error}: re-throws the wrapped exception</li>
   * </ul>
   * All other checked exception will be wrapped in an illegal state exception.
   * @param constructor The constructor which will be invoked.
   * @param parameters The parameters for the constructor. Can be null for parameterless constructors.
   * @param <T> The type of the class which declared the constructor.
   * @return The instance of the class of where the constructor was declared.
   */
  public static final <T extends Object> T invoke(final Constructor<T> constructor, final Object... parameters) {
    T object = null;

    try {
      // The parameters must match the constructor's types; a mismatch throws
      // IllegalArgumentException unchanged.
      object = constructor.newInstance(parameters);
    } catch (InstantiationException e) {
      throw new IllegalStateException(e);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      final Throwable cause = e.getCause();
      // Unwrapping lets callers see what the constructor itself threw instead of
      // InvocationTargetException.
      if (cause instanceof RuntimeException) { // rethrow RuntimeExceptions unwrapped
        throw (RuntimeException) cause;
      } else if (cause instanceof Error) { // rethrow Errors unwrapped
        throw (Error) cause;
      }

      // Only checked causes reach this point. They stay inside the InvocationTargetException,
      // which becomes the cause.
      throw new IllegalStateException(e);
    }

    return object;
  }

  /**
   * Gets the declared method with desired parameters. The method
   * will be accessible afterwards.
   * @param clazz The class from which the method should be get.
   * @param methodName The name of the method.
   * @param parameterTypes The parameters of the method.
   * @return The desired method.
   */
  public static final Method getAccessibleMethod(final Class<?> clazz, final String methodName, final Class<?>... parameterTypes) {
    try {
      // Looks only at methods declared in clazz itself, not in its superclasses.
      final Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
      method.setAccessible(true);
      return method;
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Invokes a specific method. If any invocation target exception is thrown then 
   * the throwable cause exception will be processed. The following exceptions will be handled: 
   * <ul>
   * <li>{@link RuntimeException}: re-throws the wrapped exception</li>
   * <li>{@link Error}: re-throws the wrapped exception</li>
   * </ul>
   * All other checked exception will be wrapped in an illegal state exception.
   * @param method The method which will be invoked.
   * @param obj The object which should be passed to the method when it's invoked.
   * @param parameters The parameters for the method. Can be null for parameterless methods.
   * @return The object which the method has returned.
   */
  public static final Object invoke(final Method method, final Object obj, final Object... parameters) {
    try {
      // obj is ignored for static methods, so null may be passed there.
      return method.invoke(obj, parameters);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      final Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) { // rethrow RuntimeExceptions unwrapped
        throw (RuntimeException) cause;
      } else if (cause instanceof Error) { // rethrow Errors unwrapped
        throw (Error) cause;
      }
      // Only checked causes reach this point; they stay wrapped as cause of the
      // IllegalStateException.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Gets field by its name.
   * @param clazz The class where the field is defined.
   * @param name The name of the field.
   * @return The respective field.
   */
  public static final Field getAccessibleField(final Class<?> clazz, final String name) {
    try {
      // Only fields declared in clazz itself are found; an inherited field ends in
      // IllegalStateException.
      final Field field = clazz.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    } catch (NoSuchFieldException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Gets the value of the field for object instance.
   * @param field The respective field.
   * @param obj The instance where the field belongs to, or null for static fields.
   * @return The value of the field for this instance 
   */
  public static final Object getField(final Field field, final Object obj) {
    try {
      return field.get(obj);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Sets a new value to the field of an object instance.
   * @param field The field where the value will be set.
   * @param obj The instance where the field belongs to, or null for static fields.
   * @param value The value which will now be assigned to the field.
   */
  public static final void setField(final Field field, final Object obj, final Object value) {
    try {
      // Setting a static final field fails even after setAccessible, and that surfaces as
      // IllegalStateException.
      field.set(obj, value);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Gets a log format for constructor parameters. If no format is applied to an parameter then the default 
   * conversion and formatting is used.
   * @param clazz The class where the constructor is declared.
   * @param parameterTypes The constructor's parameters types.
   * @return All log formats (array length is the number of parameters plus 1, index 0 is always null,
   *         index i + 1 belongs to parameter i), or null if the constructor is not declared.
   */
  public static final LogFormat[] getLogFormat(final Class<?> clazz, final Class<?>... parameterTypes) {
    LogFormat[] logFormats = null;
    try {
      Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
      logFormats = getLogFormat(constructor);
    } catch (NoSuchMethodException e) {
    }
    // Null, not an empty array, when no such constructor is declared.
    return logFormats;
  }

  /**
   * Gets a log format for constructor parameters. If no format is applied to an parameter then the default 
   * conversion and formatting is used.
   * @param constructor The constructor whose parameters are inspected.
   * @return All log formats (array length is the number of parameters plus 1, index 0 is always null,
   *         index i + 1 belongs to parameter i).
   */
  public static final LogFormat[] getLogFormat(final Constructor<?> constructor) {
    final Annotation[][] annotations = constructor.getParameterAnnotations();
    // Slot 0 is reserved so that indexes line up with the method variant. A constructor never
    // fills it, e.g. two parameters give length 3 with slot 0 null.
    final LogFormat[] logFormats = new LogFormat[annotations.length + 1];
    for (int i = 0; i < annotations.length; i++) {
      for (int j = 0; j < annotations[i].length; j++) {
        if (annotations[i][j] instanceof LogFormat) {
          // Parameters without a LogFormat keep a null slot, which means default formatting.
          logFormats[i + 1] = (LogFormat) annotations[i][j];
        }
      }
    }
    return logFormats;
  }

  /**
   * Gets a log format for method parameters. If no format is applied to an parameter then the default 
   * conversion and formatting is used.
   * @param clazz The class where the method is declared.
   * @param methodName The name of the method which sets the parameters.
   * @param parameterTypes The method's parameters types.
   * @return All log formats (array length is the number of parameters plus 1, index 0 belongs to the method,
   *         index i + 1 to parameter i), or null if the method is not declared.
   */
  public static final LogFormat[] getLogFormat(final Class<?> clazz, final String methodName, final Class<?>... parameterTypes) {
    LogFormat[] logFormats = null;
    try {
      Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
      logFormats = getLogFormat(method);
    } catch (NoSuchMethodException e) {
    }
    // Null, not an empty array, when no such method is declared.
    return logFormats;
  }

  /**
   * Gets a log format for method parameters. If no format is applied to an parameter or to the 
   * method then the default conversion and formatting is used.
   * @param method The method which sets the parameters.
   * @return All log formats (array length is the number of parameters plus 1, index 0 belongs to the method,
   *         index i + 1 to parameter i, entries without format are null).
   */
  public static final LogFormat[] getLogFormat(final Method method) {
    final Annotation[][] annotations = method.getParameterAnnotations();
    final LogFormat[] logFormats = new LogFormat[annotations.length + 1];
    // Slot 0 holds the method's own LogFormat and may be null.
    logFormats[0] = method.getAnnotation(LogFormat.class);
    for (int i = 0; i < annotations.length; i++) {
      for (int j = 0; j < annotations[i].length; j++) {
        if (annotations[i][j] instanceof LogFormat) {
          logFormats[i + 1] = (LogFormat) annotations[i][j];
        }
      }
    }
    return logFormats;
  }
}

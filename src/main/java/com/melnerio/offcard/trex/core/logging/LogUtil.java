/*
 * Provides static logging and formatting helpers for test code. logError, logWarning, logInfo and
 * logDebug pass through log, which asks ClassUtil for the calling class and method and writes to
 * TRexLogger.LOGGER; errors and warnings also change the test state through updateState. logInvoke
 * and logInvocationResult build argument and result text with appendFormatted, guided by LogFormat
 * entries and Form values, and logInvocationCaught trims the throwable's stack trace with
 * filterStackTrace before logging it. Several static fields hold state that all callers share:
 * setConfiguration sets stackTraceFilterMode, setContext sets context, and getConfigurable fills
 * CONFIGURED_FORMS lazily from the current test run's configuration. toString and
 * annotationToString render values in a source-like syntax.
 */
package com.melnerio.offcard.trex.core.logging;

import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * offers a TRex logging facility.
 *
 */
public final class LogUtil {

  /**
   * Class names whose stack frames filterStackTrace always drops in the internal-removing modes.
   * Entries ending in '$' match any nested or anonymous class, because filterStackTrace compares
   * them with the class name cut after its first '$'.
   */
  private static final Set<String>     FILTER_FULLY;
  /**
   * Class names whose frames are kept only when the frame's method name belongs to a public or
   * protected method somewhere in the class's superclass chain.
   */
  private static final Set<String>     FILTER_PARTIALLY;
  /**
   * Cache from a runtime class name (or the key "null") to the Form read from configuration.
   * Entries are added once and never removed here, so a configuration change after the first
   * lookup of a name is not picked up.
   */
  private static final Map<String,Form> CONFIGURED_FORMS = new HashMap<String,Form>();
  /**
   * Handle to TestElementAnchor.updateState(TestState), resolved once at class initialisation
   * through Reflector so that updateState can call it on the current test element.
   */
  private static final Method          TEST_ELEMENT_ANCHOR_UPDATE_STATE;
  /**
   * {@link #logError} name.
   */
  private static final String          METHOD_LOG_ERROR  = "logError";

  static {
    // Built as mutable sets and wrapped as unmodifiable at the end of the block, so the final
    // fields cannot be changed later.
    Set<String> fullyFiltered = new HashSet<String>();
    Set<String> partiallyFiltered = new HashSet<String>();

    // A trailing '$' marks a prefix for nested and anonymous classes; the outer class itself is
    // listed without '$' in the partial set below.
    fullyFiltered.add("com.melnerio.test.trex.BufferingHandler");
    fullyFiltered.add("com.melnerio.test.trex.TestCaseAnchor$");
    fullyFiltered.add(TestElementAnchor.class.getName() + "$");
    fullyFiltered.add(TRex.class.getName() + "$");
    fullyFiltered.add("com.melnerio.test.trex.TestScenarioAnchor$");
    fullyFiltered.add("com.melnerio.test.trex.TestPreparationAnchor$");
    // LogUtil's own frames and those of its nested classes are removed, so logged traces start at
    // the caller of the logging API.
    fullyFiltered.add(LogUtil.class.getName());
    fullyFiltered.add(LogUtil.class.getName() + "$");
    fullyFiltered.add(LogWrapper.class.getName());

    // The same anchor classes without the '$' suffix: their public or protected methods stay
    // visible, and other methods are hidden.
    partiallyFiltered.add("com.melnerio.test.trex.TestScenarioAnchor");
    partiallyFiltered.add("com.melnerio.test.trex.TestPreparationAnchor");
    partiallyFiltered.add("com.melnerio.test.trex.TestCaseAnchor");
    partiallyFiltered.add(TestElementAnchor.class.getName());
    partiallyFiltered.add(TRex.class.getName());
    
    FILTER_FULLY = Collections.unmodifiableSet(fullyFiltered);
    FILTER_PARTIALLY = Collections.unmodifiableSet(partiallyFiltered);

    // Resolved in the static block so the lookup cost is paid once, not on every warning or error.
    TEST_ELEMENT_ANCHOR_UPDATE_STATE = Reflector.getAccessibleMethod(TestElementAnchor.class, "updateState", TestState.class);
  }

  /**
   * Starts as REMOVE_WRAPPERS_AND_INTERNALS and stays so until setConfiguration is called; it is
   * shared by all threads and callers.
   */
  private static StackTraceFilterMode stackTraceFilterMode = StackTraceFilterMode.REMOVE_WRAPPERS_AND_INTERNALS;
  /**
   * Null until setContext is called; updateState then falls back to the startup state of the
   * current test run.
   */
  private static TestContext context = null;

  /**
   * Throws so that the class cannot be instantiated, even through reflection.
   */
  private LogUtil() {
    throw new UnsupportedOperationException();
  }

  static void setConfiguration(Configuration config) {
    // A null config restores the default mode. Otherwise the value stored under the key
    // "StackTraceFilterMode" in the "Logging" section is used, with the same default when that key
    // is absent.
    LogUtil.stackTraceFilterMode = config != null ? config.getSection("Logging").getValue(StackTraceFilterMode.class.getSimpleName(), StackTraceFilterMode.REMOVE_WRAPPERS_AND_INTERNALS) : StackTraceFilterMode.REMOVE_WRAPPERS_AND_INTERNALS;
  }

  /**
   * Returns the Form configured for a class name, reading the "Logging/Form" section only on the
   * first request for that name. That first read needs a current test run. Form.valueOf throws
   * IllegalArgumentException when the configured text names no Form constant.
   */
  static Form getConfigurable(String name) {
    Form form = CONFIGURED_FORMS.get(name);
  
    if (form == null) {
      // Missing keys default to the name of Form.DEFAULT, so unconfigured types render through
      // plain toString.
      form = Form.valueOf(TRex.getCurrentTestRun().getConfiguration().getSection("Logging/Form").getValue(name, Form.DEFAULT.toString()));

      // Caches the parsed Form, so later calls with the same name skip both the configuration
      // lookup and valueOf.
      CONFIGURED_FORMS.put(name, form);
    }

    return form;
  }

  static void setContext(TestContext context) {
    // Stored globally and read by updateState; the most recent call wins for every caller.
    LogUtil.context = context;
  }

  /**
   * Logs an error that causes the test to break with an <tt>AssertionError</tt>.
   * @param message error message
   * @throws AssertionError the thrown error
   */
  public static final void logError(String message) {
    // Delegates with no cause, so the thrown AssertionError carries only the message.
    logError(message, null);
  }

  /**
   * Logs an error that causes the test to break with an <tt>AssertionError</tt>.
   * @param message error message
   * @param cause the optional throwable causing the error - may be an error. The error will be rethrown
   * @throws AssertionError the thrown error
   */
  public static final void logError(String message, Throwable cause) {
    // Logs first, so the message is recorded even though this method normally leaves by throwing.
    log(METHOD_LOG_ERROR, LogEvent.ERROR, message, cause);

    // Marks the current test, or the run's startup state, as FAILED_INTERNAL before anything is
    // thrown.
    updateState(TestState.FAILED_INTERNAL);

    try {
      // A cause that is an Error is rethrown unchanged. If that Error is an AssertionError it also
      // enters the catch below and has its leading logError frames trimmed.
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      else {
        // Throws only when assertions are enabled for this class. With assertions disabled the try
        // block completes, and logError returns normally after logging and updating the state.
        assert(false) : message;
      }
    }
    catch (AssertionError ex) {
      // The check cause != ex avoids calling initCause with the exception itself, which Throwable
      // rejects with IllegalArgumentException; that case arises when the cause was a rethrown
      // AssertionError.
      if (cause != null && cause != ex) {
        ex.initCause(cause);
      }

      // remove the leading logError frames from the stack trace
      StackTraceElement[] stackTrace = ex.getStackTrace();
      // Counts the leading frames to drop from the AssertionError's stack trace.
      int index = 0;

      // Trimming happens only when the top frame is LogUtil.logError. An AssertionError rethrown
      // from elsewhere keeps its own stack trace untouched.
      if (stackTrace.length > 0
          && LogUtil.class.getName().equals(stackTrace[index].getClassName())
          && METHOD_LOG_ERROR.equals(stackTrace[index].getMethodName())) {
        // Skips every consecutive logError frame, which covers the one-argument overload calling
        // the two-argument one. For example, frames [logError(2 args), logError(1 arg),
        // MyTest.run, ...] give index 2, so the copy starts at MyTest.run.
        while (stackTrace.length > index && METHOD_LOG_ERROR.equals(stackTrace[index].getMethodName())) {
          index++;
        }
      
        // The new array has length minus index entries, so at least one frame is removed here.
        StackTraceElement[] copy = new StackTraceElement[stackTrace.length - index];

        for (int i = 0; i < copy.length; i++) {
          copy[i] = stackTrace[index + i];
        }

        ex.setStackTrace(copy);
      }
      
      // Rethrows the same AssertionError object, now carrying its cause and the trimmed trace.
      throw ex;
    }
  }

  /**
   * Logs a warning.
   * @param message warning message
   */
  public static final void logWarning(String message) {
    // Logs the warning, then moves the test state towards PASSED_WARNING; the logging happens even
    // when there is no test or run whose state can be updated.
    log("logWarning", LogEvent.WARNING, message, null);
    updateState(TestState.PASSED_WARNING);
  }

  /**
   * Logs an informational message.
   * @param message info message
   */
  public static final void logInfo(String message) {
    // Info messages leave the test state unchanged.
    log("logInfo", LogEvent.INFO, message, null);
  }

  /**
   * Logs a debug message.
   * @param message debug message
   */
  public static final void logDebug(String message) {
    // Debug messages leave the test state unchanged, like info messages.
    log("logDebug", LogEvent.DEBUG, message, null);
  }

  /**
   * Shared by the four level methods. methodName names the public entry point, so ClassUtil can
   * find the frame that called it and report that class and method as the log source.
   */
  private static void log(String methodName, LogEvent event, String message, Throwable cause) {
    ClassUtil.Caller callerClassAndMethod = ClassUtil.getCallerClassAndMethod(LogUtil.class, methodName, false);

    // The logger receives the caller's class and method name rather than LogUtil's own frame.
    TRexLogger.LOGGER.logp(event, callerClassAndMethod.clazz, callerClassAndMethod.methodName, message, cause);
  }

  /**
   * Logs the fact that the method <code>method</code> of object <code>object</code> is invoked.
   * @param object calling object, may be <code>null</code>
   * @param method the named method
   * @param params parameters of the method
   */
  public static final void logInvoke(Object object, String method, Object... params) {
    // Builds "(p1,p2,...)" by formatting each parameter with Form.CONFIGURABLE, so the form is
    // chosen per runtime class from configuration. For example, ("x", 5) with default forms
    // becomes ("x",5), with the string quoted.
    StringBuilder paramString = new StringBuilder("(");

    for (Object param : params) {
      appendFormatted(paramString, param, "", Form.CONFIGURABLE, null, "");

      // A comma follows every parameter; the last one is removed below.
      paramString.append(',');
    }

    if (params.length > 0) {
      // Only runs when a comma was actually appended, so zero parameters give "()" and not "(".
      paramString.deleteCharAt(paramString.length() - 1);
    }

    paramString.append(')');

    // No LogFormat array applies here, so null is passed; the raw parameters are passed as well so
    // the logger can keep them.
    TRexLogger.LOGGER.entering(object, method, paramString.toString(), null, (Object[]) params);
  }

  /**
   * Logs the fact that the method <code>method</code> of object <code>object</code> is invoked.
   * @param object calling object, may be <code>null</code>
   * @param method the named method
   * @param format the format of the parameters of the method
   * @param params parameters of the method
   */
  public static final void logInvoke(Object object, String method, LogFormat[] format, Object... params) {
    // A null format array means no annotation data, so the CONFIGURABLE variant is used.
    if (format == null) {
      logInvoke(object, method, params);
    }
    else {
      StringBuilder paramString = new StringBuilder("(");
      // Starts at 1 because format[0] describes the return value, which logInvocationResult reads.
      // Parameter i therefore uses format[i + 1]: for two parameters, format {ret, a, b} applies a
      // to the first and b to the second.
      int formatIndex = 1;

      for (Object param : params) {
        try {
          // Missing or null entries, for example a format array shorter than the parameter list,
          // fall back to the configurable form.
          if (format.length > formatIndex && format[formatIndex] != null) {
            appendFormatted(paramString, param, format[formatIndex].prefix(), format[formatIndex].format(), format[formatIndex].parameter(), format[formatIndex].postfix());
          }
          else {
            appendFormatted(paramString, param, "", Form.CONFIGURABLE, null, "");
          }

          paramString.append(',');

          formatIndex++;
        }
        catch (Throwable ex) {
          // The class name for the error text comes from the object; a null object, as for static
          // methods, is shown as "<Unknown>".
          String className = object != null ? ClassUtil.getClassName(object.getClass()) : "<Unknown>";

          logError(className + '.' + method + "(), @" + LogFormat.class.getSimpleName() + ": " + ex.getMessage(), ex);
        }
      }

      // Same trailing-comma removal as in the unformatted overload.
      if (params.length > 0) {
        paramString.deleteCharAt(paramString.length() - 1);
      }

      paramString.append(')');

      // Unlike the unformatted overload, the LogFormat array is handed to the logger together with
      // the parameters.
      TRexLogger.LOGGER.entering(object, method, paramString.toString(), format, params);
    }
  }

  /**
   * Logs the fact that the method <code>method</code> of object <code>object</code> returned normally
   * with return value <code>result</code>.
   * @param object calling object, may be <code>null</code>
   * @param method the named method
   * @param result the return value of the method
   */
  public static final void logInvocationResult(Object object, String method, Object... result) {
    // A null result array leaves the text empty. A single-element array is unwrapped so the value
    // is formatted as itself: {42} gives "42" and {1, 2} gives "[1,2]" with default forms.
    StringBuilder paramString = new StringBuilder();

    if (result != null) {
      // A zero-length array is not skipped here and is formatted as an empty array, which gives
      // "[]" under the default form.
      appendFormatted(paramString, result.length == 1 ? result[0] : result, "", Form.CONFIGURABLE, null, "");
    }

    // Passes the raw result array next to the rendered text; no LogFormat array applies, so null
    // is passed.
    TRexLogger.LOGGER.exiting(object, method, paramString.toString(), null, (Object[]) result);
  }

  /**
   * Logs the fact that the method <code>method</code> of object <code>object</code> returned normally
   * with return value <code>result</code>.
   * @param object calling object, may be <code>null</code>
   * @param method the named method
   * @param format the format of the return value
   * @param result the return value of the method
   */
  public static final void logInvocationResult(Object object, String method, LogFormat[] format, Object... result) {
    // A null format array delegates to the overload that uses only configured forms.
    if (format == null) {
      logInvocationResult(object, method, result);
    }
    else {
      StringBuilder paramString = new StringBuilder();

      // Unlike the unformatted overload, an empty result array is skipped, so the rendered text
      // stays empty.
      if (result != null && result.length > 0) {
        try {
          // Index 0 of the LogFormat array describes the return value; a missing or null entry
          // falls back to the configurable form.
          if (format.length == 0 || format[0] == null) {
            appendFormatted(paramString, result.length == 1 ? result[0] : result, "", Form.CONFIGURABLE, null, "");
          }
          else {
            appendFormatted(paramString, result.length == 1 ? result[0] : result, format[0].prefix(), format[0].format(), format[0].parameter(), format[0].postfix());
          }
        }
        catch (Throwable ex) {
          String className = object != null ? ClassUtil.getClassName(object.getClass()) : "<Unknown>";

          logError(className + '.' + method + "(), @" + LogFormat.class.getSimpleName() + ": " + ex.getMessage(), ex);
        }
      }

      // The logger receives the format array as well, so it can interpret the raw results the same
      // way.
      TRexLogger.LOGGER.exiting(object, method, paramString.toString(), format, result);
    }
  }

  /**
   * Logs the fact that the method <code>method</code> of object <code>object</code> finished abruptly
   * with the throwable <code>throwable</code>.
   * @param object calling object, may be <code>null</code>
   * @param method the named method
   * @param throwable the thrown throwable that caused the abrupt finish
   */
  public static final void logInvocationCaught(Object object, String method, Throwable throwable) {
    // Changes the throwable itself, and recursively its causes, so anyone who rethrows it later
    // sees the filtered trace as well.
    filterStackTrace(throwable);

    TRexLogger.LOGGER.throwing(object, method, throwable);
  }

  /**
   * Reports a Timing at the caller's location; timing must not be null, because its toString
   * supplies the message.
   */
  public static final void logTiming(Timing timing) {
    // Passes true as the last argument, as logSequenceNumber does, unlike log; ClassUtil defines
    // what that flag changes in the caller search.
    ClassUtil.Caller callerClassAndMethod = ClassUtil.getCallerClassAndMethod(LogUtil.class, "logTiming", true);

    TRexLogger.LOGGER.elapsedTime(callerClassAndMethod.clazz, callerClassAndMethod.methodName, timing.toString(), timing);
  }

  /**
   * Logs a sequence number and a position text, attributed to the method that called this one.
   */
  public static final void logSequenceNumber(int sequenceNumber, String position) {
    ClassUtil.Caller callerClassAndMethod = ClassUtil.getCallerClassAndMethod(LogUtil.class, "logSequenceNumber", true);

    TRexLogger.LOGGER.sequenceNumber(callerClassAndMethod.clazz, callerClassAndMethod.methodName, sequenceNumber, position);
  }

  /**
   * Renders a value in a Java-literal-like form: null becomes <null>, strings are double-quoted
   * with escapes, characters single-quoted, arrays and collections become "[a,b]", and classes
   * look like class literals.
   */
  public static String toString(Object object) {
    String result;

    if (object == null) {
      result = "<null>";
    }
    else if (object instanceof String) {
      StringBuilder string = new StringBuilder("\"");

      // Each character goes through toString(char), so a tab inside "a<TAB>b" comes out as the two
      // characters backslash and t.
      for (char current : ((String) object).toCharArray()) {
        string.append(toString(current));
      }

      result = string.append('"').toString();
    }
    else if (object instanceof Annotation) {
      // Annotations are rendered with simple class names.
      result = annotationToString((Annotation) object, false);
    }
    else if (object.getClass().isArray()) {
      StringBuilder elements = new StringBuilder("[");

      // Character[] elements are quoted one by one like char literals, matching the char[] branch.
      if (object instanceof Character[]) {
        for (Character current : (Character[]) object) {
          elements.append('\'').append(toString(current.charValue())).append("',");
        }
      }
      else if (object instanceof Object[]) {
        // Elements recurse through this method, so nested arrays render as nested brackets: new
        // int[][]{{1},{2}} gives "[[1],[2]]".
        for (Object current : (Object[]) object) {
          elements.append(toString(current)).append(',');
        }
      }
      else if (object instanceof boolean[]) {
        for (boolean current : (boolean[]) object) {
          elements.append(Boolean.toString(current)).append(',');
        }
      }
      else if (object instanceof byte[]) {
        for (byte current : (byte[]) object) {
          elements.append(Byte.toString(current)).append(',');
        }
      }
      else if (object instanceof char[]) {
        for (char current : (char[]) object) {
          elements.append('\'').append(toString(current)).append("',");
        }
      }
      else if (object instanceof short[]) {
        for (short current : (short[]) object) {
          elements.append(Short.toString(current)).append(',');
        }
      }
      else if (object instanceof int[]) {
        for (int current : (int[]) object) {
          elements.append(Integer.toString(current)).append(',');
        }
      }
      else if (object instanceof long[]) {
        for (long current : (long[]) object) {
          elements.append(Long.toString(current)).append(',');
        }
      }
      else if (object instanceof float[]) {
        for (float current : (float[]) object) {
          elements.append(Float.toString(current)).append(',');
        }
      }
      else if (object instanceof double[]) {
        for (double current : (double[]) object) {
          elements.append(Double.toString(current)).append(',');
        }
      }

      // Removes the comma after the last element. For an empty array the last character is '[', so
      // the result is "[]".
      if (elements.charAt(elements.length() - 1) == ',') {
        elements.deleteCharAt(elements.length() - 1);
      }

      result = elements.append(']').toString();
    }
    else if (object instanceof Class<?>) {
      // Array classes recurse on the component type. The two replace calls below turn the
      // intermediate text into "Foo[]" for arrays, "Foo.class" for plain classes, and leave
      // primitives such as "int" bare.
      Class<?> classObject = (Class<?>) object;
      String className;

      if (classObject.isArray()) {
        className = toString(classObject.getComponentType()) + "[]";
      }
      else {
        className = ClassUtil.getSimpleClassName(classObject);
      }

      if (!classObject.isPrimitive()) {
        className += ".class";
      }

      // Trace for String[].class: the component gives "String.class", adding "[]" gives
      // "String.class[]", adding ".class" gives "String.class[].class", the first replace gives
      // "String[].class" and the second gives "String[]".
      result = className.replace(".class[]", "[]").replace("[].class", "[]");
    }
    else if (object instanceof Character) {
      // Single-quotes the escaped character, for example '\n' for a newline.
      result = '\'' + toString(((Character) object).charValue()) + '\'';
    }
    else if (object instanceof Collection) {
      // Collections are copied to an array and rendered like Object[], in iteration order.
      result = toString(((Collection<?>) object).toArray());
    }
    else {
      // Any other type uses its own toString.
      result = object.toString();
    }

    return result;
  }

  /**
   * Formats one value as a LogFormat describes it. The prefix and postfix are used only when
   * verbose is true. A null logFormat means Form.DEFAULT with no parameters.
   */
  public static String toString(Object object, LogFormat logFormat, boolean verbose) {
    StringBuilder paramString = new StringBuilder();
    String prefix = logFormat != null && verbose ? logFormat.prefix() : "";
    Form form = logFormat != null ? logFormat.format() : Form.DEFAULT;
    LogParam[] parameters = logFormat != null ? logFormat.parameter() : null;
    String postfix = logFormat != null && verbose ? logFormat.postfix() : "";

    // ignore exceptions caused by malformed log format specifications
    try {
      appendFormatted(paramString, object, prefix, form, parameters, postfix);
    }
    catch (RuntimeException exception) {
      // Any RuntimeException, for example a form that does not fit the value's type, drops the
      // partial output and returns the plain toString rendering. Errors are not caught.
      return toString(object);
    }

    return paramString.toString();
  }

  /**
   * Converts an integer to a hex string.
   * @param value integer to be converted to hex string
   * @param digits number of hex digits
   * @return the hex string
   * @deprecated use {@link StringUtil#toHexString(int, int)}
   */
  @Deprecated
  public static String toHexString(int value, int digits) {
    // Still used inside this class: toString(char) calls it (a char widens to int), and so do the
    // HEX branches of appendFormatted.
    return StringUtil.toHexString(value, digits);
  }

  /**
   * Converts a long to a hex string.
   * @param value long to be converted to hex string
   * @param digits number of hex digits
   * @return the hex string
   * @deprecated use {@link StringUtil#toHexString(long,int)}
   */
  @Deprecated
  public static String toHexString(long value, int digits) {
    // Used by appendFormatted for Long and other Number values only through the Number overload;
    // this overload is a plain delegation.
    return StringUtil.toHexString(value, digits);
  }

  /**
   * Converts a number to a hex string.
   * @param value number to be converted to hex string
   * @param digits number of hex digits
   * @return the hex string
   * @deprecated use {@link StringUtil#toHexString(Number,int)}
   */
  @Deprecated
  public static String toHexString(Number value, int digits) {
    // Picked by the HEX branch of appendFormatted for any Number value, including Character values
    // after they are masked to an int.
    return StringUtil.toHexString(value, digits);
  }

  /**
   * Converts an integer array to a hex string.
   * @param values integer array to be converted to hex string
   * @param digits number of hex digits for each number
   * @return the hex string
   * @deprecated use {@link StringUtil#toHexString(int[],int)}
   */
  @Deprecated
  public static String toHexString(int[] values, int digits) {
    // Receives char[] and Character[] values from appendFormatted after they are widened to int
    // arrays.
    return StringUtil.toHexString(values, digits);
  }

  /**
   * Converts a short array to a hex string.
   * @param values short array to be converted to hex string
   * @param digits number of hex digits for each number
   * @return the hex string
   * @deprecated use {@link StringUtil#toHexString(short[],int)}
   */
  @Deprecated
  public static String toHexString(short[] values, int digits) {
    return StringUtil.toHexString(values, digits);
  }

  /**
   * Converts a byte array to a hex string.
   * @param values byte array to be converted to a hex string
   * @param digits number of hex digits for each number
   * @return the hex string
   * @deprecated use {@link StringUtil#toHexString(byte[], int)}
   */
  @Deprecated
  public static String toHexString(byte[] values, int digits) {
    return StringUtil.toHexString(values, digits);
  }

  /**
   * Converts a long array to a hex string.
   * @param values long array to be converted to a hex string
   * @param digits number of hex digits for each number
   * @return the hex string
   * @deprecated use {@link StringUtil#toHexString(long[],int)}
   */
  @Deprecated
  public static String toHexString(long[] values, int digits) {
    return StringUtil.toHexString(values, digits);
  }

  /**
   * Converts a number array to a hex string.
   * @param values number array to be converted to hex string
   * @param digits number of hex digits for each number
   * @return the hex string
   * @deprecated use {@link StringUtil#toHexString(Number[],int)}
   */
  @Deprecated
  public static String toHexString(Number[] values, int digits) {
    return StringUtil.toHexString(values, digits);
  }

  /**
   * Converts a byte sequence to a hex string.
   * @param values byte sequence to be converted to a hex string
   * @param digits number of hex digits for each number
   * @return the hex string
   * @deprecated use {@link StringUtil#toHexString(byte[], int)}
   */
  @Deprecated
  public static String toHexString(ByteSequence values, int digits) {
    // Converts the sequence to a byte array first, so values must not be null.
    return StringUtil.toHexString(values.toByteArray(), digits);
  }

  private static String toString(char character) {
    String string = Character.toString(character);

    switch (character) {
      case 0x8:
        string = "\\b";
        break;
      case 0x9:
        string = "\\t";
        break;
      case 0xA:
        string = "\\n";
        break;
      case 0xC:
        string = "\\f";
        break;
      case 0xD:
        string = "\\r";
        break;
      case '"':
        // The double quote is escaped even when the character is shown inside single quotes, and
        // the single quote is escaped even inside strings.
        string = "\\\"";
        break;
      case '\'':
        string = "\\'";
        break;
      case '\\':
        string = "\\\\";
        break;
      default:
        if (!Character.isLetterOrDigit(character) && ((character < ' ') || (character > 0x7F && character < 0xA0) || (character > 0xFF))) {
          // Four hex digits cover every char value, since a char is at most 0xFFFF.
          string = "\\u" + toHexString(character, 4);
        }

        break;
    }

    return string;
  }

  static String annotationToString(Annotation annotation, boolean showQualifiedClassName) {
    StringBuilder paramString = new StringBuilder("@");
    Class<? extends Annotation> clazz = annotation.annotationType();
    // Offset in paramString where "value=" begins. 0 means it was not seen, because '@' and '('
    // always come before any element.
    int valueElement = 0;
    // Counts the non-default elements written out; the value shortcut applies only when this is 1.
    int elementCount = 0;

    paramString.append(showQualifiedClassName ? clazz.getName() : ClassUtil.getSimpleClassName(clazz)).append('(');

    // Each declared method of an annotation type is one element accessor. The output follows the
    // order of getDeclaredMethods, which the platform does not specify.
    for (Method method : clazz.getDeclaredMethods()) {
      if (!method.isAccessible()) {
        // Makes the accessor callable by reflection, so invoke also works for annotation types
        // that are not public.
        method.setAccessible(true);
      }

      Object element;

      try {
        // Calls the accessor with no arguments to get the element's value. Reflection failures are
        // wrapped in IllegalStateException.
        element = method.invoke(annotation);
      }
      catch (IllegalAccessException ex) {
        throw new IllegalStateException(ex);
      }
      catch (InvocationTargetException ex) {
        throw new IllegalStateException(ex);
      }

      // Null when the element declares no default. In that case the comparisons below yield false
      // and the element is always printed.
      Object defaultElement = method.getDefaultValue();
      boolean isDefaultValue;

      // Arrays are compared by content, since equals on arrays compares only identity.
      if (element.getClass().isArray()) {
        if (element instanceof boolean[]) {
          isDefaultValue = Arrays.equals((boolean[]) element, (boolean[]) defaultElement);
        }
        else if (element instanceof byte[]) {
          isDefaultValue = Arrays.equals((byte[]) element, (byte[]) defaultElement);
        }
        else if (element instanceof char[]) {
          isDefaultValue = Arrays.equals((char[]) element, (char[]) defaultElement);
        }
        else if (element instanceof short[]) {
          isDefaultValue = Arrays.equals((short[]) element, (short[]) defaultElement);
        }
        else if (element instanceof int[]) {
          isDefaultValue = Arrays.equals((int[]) element, (int[]) defaultElement);
        }
        else if (element instanceof long[]) {
          isDefaultValue = Arrays.equals((long[]) element, (long[]) defaultElement);
        }
        else if (element instanceof float[]) {
          isDefaultValue = Arrays.equals((float[]) element, (float[]) defaultElement);
        }
        else if (element instanceof double[]) {
          isDefaultValue = Arrays.equals((double[]) element, (double[]) defaultElement);
        }
        else {
          // String, Class, enum and annotation arrays are all Object[] and are compared element by
          // element.
          isDefaultValue = Arrays.equals((Object[]) element, (Object[]) defaultElement);
        }
      }
      else {
        // Non-array elements are boxed primitives, strings, classes, enums or annotations, all of
        // which define equals by value.
        isDefaultValue = element.equals(defaultElement);
      }

      if (!isDefaultValue) {
        String elementName = method.getName();

        if ("value".equals(elementName)) {
          // Records where "value=" is about to be written, so it can be deleted if value turns out
          // to be the only element shown.
          valueElement = paramString.length();
        }

        paramString.append(elementName).append('=');

        if (element instanceof Character) {
          // char elements are quoted and escaped like char literals.
          paramString.append('\'').append(toString(((Character) element).charValue())).append('\'');
        }
        else if (element instanceof String) {
          // Strings are double-quoted and escaped through toString(Object).
          paramString.append(toString(element));
        }
        else if (element instanceof Class<?>) {
          // Strips the array dimensions first, so the name is taken from the base type and one
          // "[]" is added per dimension: int[][] gives "int[][].class". Unlike toString(Object),
          // ".class" is kept after array types.
          Class<?> annotationClass = ((Class<?>) element);
          int arrayDimensions = 0;

          while (annotationClass.isArray()) {
            annotationClass = annotationClass.getComponentType();

            arrayDimensions++;
          }

          paramString.append(showQualifiedClassName ? annotationClass.getName() : ClassUtil.getSimpleClassName(annotationClass));

          for (int i = 0; i < arrayDimensions; i++) {
            paramString.append("[]");
          }

          paramString.append(".class");
        }
        else if (element instanceof Enum<?>) {
          // With qualified names, enum constants are prefixed by their declaring class, for
          // example "pkg.Mode.ON"; otherwise only "ON" is written.
          if (showQualifiedClassName) {
            paramString.append(((Enum<?>) element).getDeclaringClass().getName()).append('.');
          }

          paramString.append(((Enum<?>) element).name());
        }
        else if (element instanceof Annotation) {
          // Nested annotations recurse with the same naming choice.
          paramString.append(annotationToString((Annotation) element, showQualifiedClassName));
        }
        else if (element.getClass().isArray()) {
          if (element instanceof boolean[]) {
            // Matches annotation source syntax: exactly one element is written bare, anything else
            // gets braces. So {5} gives "5", {1,2} gives "{1,2}" and {} gives "{}". The same rule
            // holds for every array branch below.
            boolean multipleElements = ((boolean[]) element).length != 1;

            if (multipleElements) {
              paramString.append('{');
            }

            for (boolean current : (boolean[]) element) {
              paramString.append(Boolean.toString(current)).append(',');
            }

            // The last comma is removed only when at least one element was written, so an empty
            // array keeps its '{'.
            if (((boolean[]) element).length > 0) {
              paramString.deleteCharAt(paramString.length() - 1);
            }

            if (multipleElements) {
              paramString.append('}');
            }
          }
          else if (element instanceof byte[]) {
            boolean multipleElements = ((byte[]) element).length != 1;

            if (multipleElements) {
              paramString.append('{');
            }

            for (byte current : (byte[]) element) {
              paramString.append(Byte.toString(current)).append(',');
            }

            if (((byte[]) element).length > 0) {
              paramString.deleteCharAt(paramString.length() - 1);
            }

            if (multipleElements) {
              paramString.append('}');
            }
          }
          else if (element instanceof char[]) {
            boolean multipleElements = ((char[]) element).length != 1;

            if (multipleElements) {
              paramString.append('{');
            }

            for (char current : (char[]) element) {
              // Each char element is written as a quoted, escaped literal followed by a comma.
              paramString.append('\'').append(toString(current)).append("',");
            }

            if (((char[]) element).length > 0) {
              paramString.deleteCharAt(paramString.length() - 1);
            }

            if (multipleElements) {
              paramString.append('}');
            }
          }
          else if (element instanceof short[]) {
            boolean multipleElements = ((short[]) element).length != 1;

            if (multipleElements) {
              paramString.append('{');
            }

            for (short current : (short[]) element) {
              paramString.append(Short.toString(current)).append(',');
            }

            if (((short[]) element).length > 0) {
              paramString.deleteCharAt(paramString.length() - 1);
            }

            if (multipleElements) {
              paramString.append('}');
            }
          }
          else if (element instanceof int[]) {
            boolean multipleElements = ((int[]) element).length != 1;

            if (multipleElements) {
              paramString.append('{');
            }

            for (int current : (int[]) element) {
              paramString.append(Integer.toString(current)).append(',');
            }

            if (((int[]) element).length > 0) {
              paramString.deleteCharAt(paramString.length() - 1);
            }

            if (multipleElements) {
              paramString.append('}');
            }
          }
          else if (element instanceof long[]) {
            boolean multipleElements = ((long[]) element).length != 1;

            if (multipleElements) {
              paramString.append('{');
            }

            for (long current : (long[]) element) {
              paramString.append(Long.toString(current)).append(',');
            }

            if (((long[]) element).length > 0) {
              paramString.deleteCharAt(paramString.length() - 1);
            }

            if (multipleElements) {
              paramString.append('}');
            }
          }
          else if (element instanceof float[]) {
            boolean multipleElements = ((float[]) element).length != 1;

            if (multipleElements) {
              paramString.append('{');
            }

            for (float current : (float[]) element) {
              paramString.append(Float.toString(current)).append(',');
            }

            if (((float[]) element).length > 0) {
              paramString.deleteCharAt(paramString.length() - 1);
            }

            if (multipleElements) {
              paramString.append('}');
            }
          }
          else if (element instanceof double[]) {
            boolean multipleElements = ((double[]) element).length != 1;

            if (multipleElements) {
              paramString.append('{');
            }

            for (double current : (double[]) element) {
              paramString.append(Double.toString(current)).append(',');
            }

            if (((double[]) element).length > 0) {
              paramString.deleteCharAt(paramString.length() - 1);
            }

            if (multipleElements) {
              paramString.append('}');
            }
          }
          else if (element instanceof String[]) {
            boolean multipleElements = ((String[]) element).length != 1;

            if (multipleElements) {
              paramString.append('{');
            }

            for (String current : (String[]) element) {
              // String elements are quoted and escaped like single String elements.
              paramString.append(toString(current)).append(',');
            }

            if (((String[]) element).length > 0) {
              paramString.deleteCharAt(paramString.length() - 1);
            }

            if (multipleElements) {
              paramString.append('}');
            }
          }
          else if (element instanceof Class<?>[]) {
            boolean multipleElements = ((Class<?>[]) element).length != 1;

            if (multipleElements) {
              paramString.append('{');
            }

            // Each Class element loses its array dimensions in the same way as a single Class
            // element, then gets ".class" and a separating comma.
            for (Class<?> current : (Class<?>[]) element) {
              Class<?> annotationClass = current;
              int arrayDimensions = 0;

              while (annotationClass.isArray()) {
                annotationClass = annotationClass.getComponentType();

                arrayDimensions++;
              }

              paramString.append(showQualifiedClassName ? annotationClass.getName() : ClassUtil.getSimpleClassName(annotationClass));

              for (int i = 0; i < arrayDimensions; i++) {
                paramString.append("[]");
              }

              paramString.append(".class,");
            }

            if (((Class<?>[]) element).length > 0) {
              paramString.deleteCharAt(paramString.length() - 1);
            }

            if (multipleElements) {
              paramString.append('}');
            }
          }
          else if (element instanceof Enum<?>[]) {
            boolean multipleElements = ((Enum<?>[]) element).length != 1;

            if (multipleElements) {
              paramString.append('{');
            }

            // Enum array elements follow the same qualified or simple naming as a single enum
            // element.
            for (Enum<?> current : (Enum<?>[]) element) {
              if (showQualifiedClassName) {
                paramString.append(current.getDeclaringClass().getName()).append('.');
              }

              paramString.append(current.name()).append(',');
            }

            if (((Enum<?>[]) element).length > 0) {
              paramString.deleteCharAt(paramString.length() - 1);
            }

            if (multipleElements) {
              paramString.append('}');
            }
          }
          else if (element instanceof Annotation[]) {
            boolean multipleElements = ((Annotation[]) element).length != 1;

            if (multipleElements) {
              paramString.append('{');
            }

            for (Annotation current : (Annotation[]) element) {
              // Nested annotation array elements recurse, then a separating comma is added.
              paramString.append(annotationToString(current, showQualifiedClassName)).append(',');
            }

            if (((Annotation[]) element).length > 0) {
              paramString.deleteCharAt(paramString.length() - 1);
            }

            if (multipleElements) {
              paramString.append('}');
            }
          }
          else {
            // Annotation elements can only hold the array types handled above, so any other array
            // type ends formatting with an exception.
            throw new IllegalStateException("unknown annotation element type " + element.getClass().getName());
          }
        }
        else {
          // Covers boxed primitives through their own toString, so a long 5 prints as "5", with no
          // type suffix.
          paramString.append(element.toString());
        }

        // A comma follows every element shown; the last one is removed after the loop.
        paramString.append(',');

        elementCount++;
      }
    }

    // Applies the value shortcut only when value was the single element shown: "@Foo(value=3,"
    // becomes "@Foo(3,". If the single element has another name, valueElement is 0 and nothing is
    // deleted.
    if (elementCount == 1 && valueElement > 0) {
      paramString.delete(valueElement, valueElement + "value=".length());
    }

    // A final '(' means no element was written.
    boolean isAnnotationWithElements = paramString.charAt(paramString.length() - 1) != '(';

    // Removes either the trailing comma or, with no elements, the '(' itself. So "@Foo(" becomes
    // "@Foo", while "@Foo(a=1," becomes "@Foo(a=1" and gets its ')' below.
    paramString.deleteCharAt(paramString.length() - 1);

    if (isAnnotationWithElements) {
      paramString.append(')');
    }

    return paramString.toString();
  }

  /**
   * Loads the class named in a stack frame and checks it. Any failure, including a class that
   * cannot be loaded, returns true, so the frame is kept and not hidden.
   */
  private static boolean hasPublicOrProtectedMethod(String className, String methodName) {
    boolean result;

    try {
      result = hasPublicOrProtectedMethod(ClassUtil.getClass(className), methodName);
    }
    catch (Throwable exception) {
      // class cannot be inspected - keep the stack trace element
      result = true;
    }

    return result;
  }

  /**
   * Returns true if any declared method with that name, among all overloads, is public or
   * protected in the class or one of its superclasses; interfaces are not searched. Frames of
   * constructors and static initialisers report names such as <init>, which getDeclaredMethods
   * never returns, so they yield false.
   */
  private static boolean hasPublicOrProtectedMethod(Class<?> clazz, String methodName) {
    boolean result = false;
    Class<?> superClass = clazz.getSuperclass();

    for (Method method : clazz.getDeclaredMethods()) {
      if (method.getName().equals(methodName)) {
        int modifiers = method.getModifiers();

        // |= lets any single public or protected overload decide, whatever the order of the
        // declared methods.
        result |= Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers);
      }
    }

    if (!result && superClass != null) {
      // Checks the superclass only when nothing matched here, so the search ends at the first
      // class that matches.
      result = hasPublicOrProtectedMethod(superClass, methodName);
    }

    return result;
  }

  /**
   * Replaces the stack trace of throwable and of every cause in its chain according to
   * stackTraceFilterMode. A null throwable and FULL_STACK_TRACE leave everything untouched.
   * NO_STACK_TRACE leaves an empty trace.
   */
  private static void filterStackTrace(Throwable throwable) {
    if (throwable != null && stackTraceFilterMode != StackTraceFilterMode.FULL_STACK_TRACE) {
      // Stays empty in NO_STACK_TRACE mode, so setStackTrace below clears the trace completely.
      List<StackTraceElement> filteredStackTrace = new ArrayList<StackTraceElement>();

      if (stackTraceFilterMode != StackTraceFilterMode.NO_STACK_TRACE) {
        for (StackTraceElement element : throwable.getStackTrace()) {
          String completeClassName = element.getClassName();
          // Text after the last '.', for example "$Wrapper$Foo" for "a.b.$Wrapper$Foo"; names
          // without a package are used whole.
          String simpleClassName = completeClassName.indexOf('.') >= 0 ? completeClassName.substring(completeClassName.lastIndexOf('.') + 1) : completeClassName;
          // Text up to and including the first '$', for example "pkg.Outer$" for "pkg.Outer$1", so
          // it matches the '$' entries of FILTER_FULLY. A name without '$' is used unchanged and
          // can match the partial set.
          String outerClassName = completeClassName.indexOf('$') >= 0 ? completeClassName.substring(0, completeClassName.indexOf('$') + 1) : completeClassName;

          if (simpleClassName.startsWith("$Wrapper$")) {
            // Wrapper frames are dropped in both REMOVE_WRAPPERS modes. In REMOVE_INTERNALS_ONLY
            // they are kept without further checks.
            if (stackTraceFilterMode == StackTraceFilterMode.REMOVE_WRAPPERS_AND_INTERNALS || stackTraceFilterMode == StackTraceFilterMode.REMOVE_WRAPPERS_ONLY) {
              // do not include this stack trace element
            }
            else {
              filteredStackTrace.add(element);
            }
          }
          else if (stackTraceFilterMode == StackTraceFilterMode.REMOVE_WRAPPERS_AND_INTERNALS || stackTraceFilterMode == StackTraceFilterMode.REMOVE_INTERNALS_ONLY) {
            // The full set is tested first, so an anchor's nested classes are always hidden, even
            // when the outer class also appears in the partial set.
            if (FILTER_FULLY.contains(completeClassName) || FILTER_FULLY.contains(outerClassName)) {
              // do not include this stack trace element because it is a TRex anchor
            }
            else if (FILTER_PARTIALLY.contains(completeClassName) || FILTER_PARTIALLY.contains(outerClassName)) {
              // only include this stack trace element if it is not an internal (non public) method
              if (hasPublicOrProtectedMethod(completeClassName, element.getMethodName())) {
                filteredStackTrace.add(element);
              }
            }
            else {
              filteredStackTrace.add(element);
            }
          }
          else {
            filteredStackTrace.add(element);
          }
        }
      }

      // Frames keep their original order; only the dropped ones are missing.
      throwable.setStackTrace(filteredStackTrace.toArray(new StackTraceElement[filteredStackTrace.size()]));

      // Filters the cause chain the same way. Throwable.getCause returns null for a throwable that
      // is its own cause, which ends the recursion.
      filterStackTrace(throwable.getCause());
    }
  }

  /**
   * Applies a state to the current test element when a context with a current test exists.
   * Otherwise it applies it to the running TRex's startup state. With neither present the state
   * change is dropped.
   */
  private static void updateState(TestState state) {
    if (context != null && context.getCurrentTest() != null) {
      // Calls the anchor's updateState through reflection, so the anchor decides how the new state
      // combines with the old one.
      Reflector.invoke(TEST_ELEMENT_ANCHOR_UPDATE_STATE, context.getCurrentTest(), state);
    }
    else {
      TRex tRex = TRex.getCurrentTestRun();

      if (tRex != null) {
        // The field is looked up on every call, unlike the updateState method, which is cached in
        // the static block.
        Field startupState = Reflector.getAccessibleField(TRex.class, "startupState");
        // Reads the current startup state, asks it for transitionTo(state) and stores the returned
        // value, so the combination rule comes from TestState.
        Reflector.setField(startupState, tRex, ((TestState) Reflector.getField(startupState, tRex)).transitionTo(state));
      }
    }
  }

  /**
   * appends an object to a {@link StringBuilder}, formatted according to the given {@link Form}.
   * @param builder the {@link StringBuilder} to whose content the object is appended
   * @param object the object to be appended
   * @param prefix the prefix to be appended to the output
   * @param format the output format
   * @param parameters the parameters to be used for formatting
   * @param postfix the postfix to be appended to the output
   */
  private static void appendFormatted(StringBuilder builder, Object object, String prefix, Form format, LogParam[] parameters, String postfix) {
    // Resolves CONFIGURABLE to the form configured for the runtime class name, for example
    // "java.lang.Integer", or for the key "null". Every later branch therefore sees a concrete
    // form.
    if (format == Form.CONFIGURABLE) {
      if (object != null) {
        format = getConfigurable(object.getClass().getName());
      }
      else {
        format = getConfigurable("null");
      }
    }

    // The prefix and postfix surround the output in every case, including a null value.
    builder.append(prefix);

    // VAR_ARGS is excluded because a null var-args array is treated there as zero arguments, not
    // printed as <null>.
    if (object == null && format != Form.VAR_ARGS) {
      // handle special case where we don't like to use any sophisticated approach
      builder.append(toString(object));
    }
    else {
      // Every branch below may assume a non-null object, except VAR_ARGS, which checks for null
      // itself.
      switch (format) {
        case CLASS_CONSTANT:
          // Arrays become "[a, b]" with ", " between elements. Each element goes through
          // CLASS_CONSTANT again with the same parameters, and primitive elements are boxed by the
          // recursive call.
          if (object.getClass().isArray()) {
            builder.append('[');

            if (object.getClass().getComponentType().isPrimitive()) {
              if (object instanceof boolean[]) {
                for (boolean value : (boolean[]) object) {
                  appendFormatted(builder, value, "", format, parameters, "");
  
                  builder.append(", ");
                }
              }

              else if (object instanceof byte[]) {
                for (byte value : (byte[]) object) {
                  appendFormatted(builder, value, "", format, parameters, "");
  
                  builder.append(", ");
                }
              }

              else if (object instanceof short[]) {
                for (short value : (short[]) object) {
                  appendFormatted(builder, value, "", format, parameters, "");
  
                  builder.append(", ");
                }
              }

              else if (object instanceof int[]) {
                for (int value : (int[]) object) {
                  appendFormatted(builder, value, "", format, parameters, "");
  
                  builder.append(", ");
                }
              }

              else if (object instanceof long[]) {
                for (long value : (long[]) object) {
                  appendFormatted(builder, value, "", format, parameters, "");
  
                  builder.append(", ");
                }
              }

              else if (object instanceof char[]) {
                for (char value : (char[]) object) {
                  appendFormatted(builder, value, "", format, parameters, "");
  
                  builder.append(", ");
                }
              }

              else if (object instanceof float[]) {
                for (float value : (float[]) object) {
                  appendFormatted(builder, value, "", format, parameters, "");
  
                  builder.append(", ");
                }
              }

              else if (object instanceof double[]) {
                for (double value : (double[]) object) {
                  appendFormatted(builder, value, "", format, parameters, "");
  
                  builder.append(", ");
                }
              }
              else {
                throw new IllegalArgumentException("cannot apply " + format + " to type " + toString(object.getClass()));
              }
            }
            else {
              for (Object value : (Object[]) object) {
                appendFormatted(builder, value, "", format, parameters, "");

                builder.append(", ");
              }
            }

            // Removes the two-character ", " separator after the last element. An empty array
            // still ends with '[', giving "[]".
            if (builder.charAt(builder.length() - 1) != '[') {
              builder.delete(builder.length() - 2, builder.length());
            }

            builder.append(']');
          }
          else {
            // Non-array values are matched against constants. parameters[0].clazz() lists the
            // classes to search, and its text() gives a required name prefix [0] and postfix [1].
            // parameters[1].text() gives the prefix and postfix used when no constant matches.
            // Without parameters the search list is empty and the fallback always applies.
            Class<?>[] searchClasses = new Class<?>[]{};
            String requiredPrefix = "";
            String requiredPostfix = "";
            Form searchClassFormat = Form.DEFAULT;
            String prioritizedPrefix = "";
            String prioritizedPostfix = "";
            String constantName = null;

            if (parameters != null && parameters.length > 0) {
              searchClasses = parameters[0].clazz();
              requiredPrefix = parameters[0].text() != null && parameters[0].text().length > 0 ? parameters[0].text()[0] : "";
              requiredPostfix = parameters[0].text() != null && parameters[0].text().length > 1 ? parameters[0].text()[1] : "";

              if (parameters.length > 1) {
                searchClassFormat = parameters[1].form() != null && parameters[1].form().length > 0 ? parameters[1].form()[0] : Form.DEFAULT;
                prioritizedPrefix = parameters[1].text() != null && parameters[1].text().length > 0 ? parameters[1].text()[0] : "";
                prioritizedPostfix = parameters[1].text() != null && parameters[1].text().length > 1 ? parameters[1].text()[1] : "";
              }
            }

            for (Class<?> searchClass : searchClasses) {
              // getFields returns public fields, including inherited ones. Only static final
              // fields whose names fit the prefix and postfix are compared.
              for (Field field : searchClass.getFields()) {
                try {
                  int modifiers = field.getModifiers();
                  String fieldName = field.getName();

                  // Once a name is found, the remaining fields are skipped, so the first match in
                  // search-class and field order wins.
                  if (constantName != null) {
                    continue;
                  }

                  // The comparison uses equals on boxed values, so types must match. An Integer 3
                  // matches a static final int FOO_A = 3, but a Long 3 does not, because
                  // Integer.equals(Long) is false.
                  if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && fieldName.startsWith(requiredPrefix) && fieldName.endsWith(requiredPostfix) && object.equals(field.get(null))) {
                    constantName = fieldName;
                  }
                }
                catch (IllegalAccessException exception) {
                  // ignore this field
                }
              }
            }

            if (constantName != null) {
              // the first matching constant was found
              builder.append(constantName);
            }
            else {
              // no matching constant found -> fallback
              appendFormatted(builder, object, prioritizedPrefix, Form.DEFAULT, new LogParam[]{}, prioritizedPostfix);
            }
          }

          break;
        case DEFAULT:
          // Same rendering as toString(Object).
          builder.append(toString(object));
          break;
        case BOOL:
          // Defaults to "false" and "true". parameters[0].text() can replace them: index 0 for
          // false, index 1 for true.
          String boolFalse = Boolean.FALSE.toString();
          String boolTrue = Boolean.TRUE.toString();
          String[] boolTexts;

          // The assignment inside the condition reads text() once and keeps it for the checks
          // below.
          if (parameters != null && parameters.length > 0 && (boolTexts = parameters[0].text()) != null) {
            if (boolTexts.length > 0) {
              boolFalse = boolTexts[0];
            }

            if (boolTexts.length > 1) {
              boolTrue = boolTexts[1];
            }
          }

          if (object instanceof Boolean) {
            // With texts {"off","on"}, true prints "on" and Boolean.FALSE prints "off".
            builder.append((Boolean.TRUE.equals(object)) ? boolTrue : boolFalse);
          }
          else if (object instanceof boolean[]) {
            // Primitive arrays become "[on,off]" for {true,false} under the same texts; the last
            // comma is removed and an empty array gives "[]".
            builder.append('[');

            for (boolean current : (boolean[]) object) {
              builder.append((current) ? boolTrue : boolFalse).append(',');
            }

            if (builder.charAt(builder.length() - 1) == ',') {
              builder.deleteCharAt(builder.length() - 1);
            }

            builder.append(']');
          }
          else if (object instanceof Boolean[]) {
            builder.append('[');

            for (Boolean current : (Boolean[]) object) {
              // Each element is unboxed to choose its text.
              builder.append((current) ? boolTrue : boolFalse).append(',');
            }

            if (builder.charAt(builder.length() - 1) == ',') {
              builder.deleteCharAt(builder.length() - 1);
            }

            builder.append(']');
          }
          else {
            // Values other than Boolean, boolean[] and Boolean[] cannot be rendered as BOOL.
            throw new IllegalArgumentException("cannot apply " + format + " to type " + toString(object.getClass()));
          }

          break;
        case CHAR:
          if (object instanceof Number) {
            // The int value is cast to char, which keeps its low 16 bits: 0x10041 becomes 0x41,
            // 'A'.
            builder.append('\'').append(toString((char) ((Number) object).intValue())).append("',");
          }
          else if (object instanceof byte[]) {
            // Each byte is masked to 0..255 before the cast, so negative bytes map to 0x80..0xFF
            // and not to large char values.
            char[] converted = new char[((byte[]) object).length];

            for (int i = 0; i < ((byte[]) object).length; i++) {
              converted[i] = (char) (((byte[]) object)[i] & 0xFF);
            }

            // Rendered through toString(Object) as a char array, so byte[]{72, 105} gives
            // "['H','i']".
            builder.append(toString(converted));
          }
          else if (object instanceof short[]) {
            char[] converted = new char[((short[]) object).length];

            for (int i = 0; i < ((short[]) object).length; i++) {
              // short, int, long and Number elements are cast directly to char, keeping their low
              // 16 bits.
              converted[i] = (char) ((short[]) object)[i];
            }

            builder.append(toString(converted));
          }
          else if (object instanceof int[]) {
            char[] converted = new char[((int[]) object).length];

            for (int i = 0; i < ((int[]) object).length; i++) {
              converted[i] = (char) ((int[]) object)[i];
            }

            builder.append(toString(converted));
          }
          else if (object instanceof long[]) {
            char[] converted = new char[((long[]) object).length];

            for (int i = 0; i < ((long[]) object).length; i++) {
              converted[i] = (char) ((long[]) object)[i];
            }

            builder.append(toString(converted));
          }
          else if (object instanceof Number[]) {
            char[] converted = new char[((Number[]) object).length];

            for (int i = 0; i < ((Number[]) object).length; i++) {
              converted[i] = (char) ((Number[]) object)[i].intValue();
            }

            builder.append(toString(converted));
          }
          else if (object instanceof Character || object instanceof char[] || object instanceof Character[]) {
            // Values that are already characters need no conversion and use the normal quoted
            // rendering.
            builder.append(toString(object));
          }
          else if (object instanceof ByteSequence) {
            // Byte sequences are converted exactly like byte[], with the same 0..255 masking.
            byte[] bytes = ((ByteSequence) object).toByteArray();
            char[] converted = new char[bytes.length];

            for (int i = 0; i < bytes.length; i++) {
              converted[i] = (char) (bytes[i] & 0xFF);
            }

            builder.append(toString(converted));
          }
          else {
            // Other types have no character interpretation and are rejected.
            throw new IllegalArgumentException("cannot apply " + format + " to type " + toString(object.getClass()));
          }

          break;
        case HEX:
          /* $FALL-THROUGH$ */
        case HEX_2_DIGIT:
          /* $FALL-THROUGH$ */
        case HEX_4_DIGIT:
          /* $FALL-THROUGH$ */
        case HEX_8_DIGIT:
          /* $FALL-THROUGH$ */
        case HEX_16_DIGIT:
          // The fall-through in the nested switch adds up the digit count: HEX_16_DIGIT gives
          // 8+4+2+2=16, HEX_8_DIGIT gives 4+2+2=8, HEX_4_DIGIT gives 4 and HEX_2_DIGIT gives 2.
          // Plain HEX matches no label and passes 0, whose meaning StringUtil defines.
          int hexDigits = 0;

          switch (format) {
            case HEX_16_DIGIT:
              hexDigits += 8;
            case HEX_8_DIGIT:
              hexDigits += 4;
            case HEX_4_DIGIT:
              hexDigits += 2;
            case HEX_2_DIGIT:
              hexDigits += 2;
          }

          if (object instanceof Number) {
            builder.append(toHexString((Number) object, hexDigits));
          }
          else if (object instanceof Character) {
            // The Character is unboxed and masked to 0..65535, so the int overload gets a
            // non-negative value.
            builder.append(toHexString(((Character) object) & 0x0000FFFF, hexDigits));
          }
          else if (object instanceof byte[]) {
            // Arrays go to the StringUtil overload for their element type, which formats each
            // element with the same digit count.
            builder.append(toHexString((byte[]) object, hexDigits));
          }
          else if (object instanceof short[]) {
            builder.append(toHexString((short[]) object, hexDigits));
          }
          else if (object instanceof int[]) {
            builder.append(toHexString((int[]) object, hexDigits));
          }
          else if (object instanceof long[]) {
            builder.append(toHexString((long[]) object, hexDigits));
          }
          else if (object instanceof char[]) {
            // char elements are widened to int so the int[] overload can format them.
            int[] values = new int[((char[]) object).length];

            for (int i = 0; i < ((char[]) object).length; i++) {
              values[i] = ((char[]) object)[i] & 0x0000FFFF;
            }

            builder.append(toHexString(values, hexDigits));
          }
          else if (object instanceof Character[]) {
            int[] values = new int[((Character[]) object).length];

            for (int i = 0; i < ((Character[]) object).length; i++) {
              // Character elements are unboxed and widened the same way as char elements.
              values[i] = ((Character[]) object)[i] & 0x0000FFFF;
            }

            builder.append(toHexString(values, hexDigits));
          }
          else if (object instanceof Number[]) {
            builder.append(toHexString((Number[]) object, hexDigits));
          }
          else if (object instanceof ByteSequence) {
            // Goes through the ByteSequence overload, which formats its byte array.
            builder.append(toHexString((ByteSequence) object, hexDigits));
          }
          else {
            // Values with no numeric meaning cannot be shown in hex.
            throw new IllegalArgumentException("cannot apply " + format + " to type " + toString(object.getClass()));
          }

          break;
        case VAR_ARGS:
          // Formats a var-args array as separate arguments, without the surrounding brackets.
          // parameters[0].form()[0] can choose the form for the elements; otherwise DEFAULT is
          // used.
          Form varArgsFormat = null;
          int length;

          if (object == null) {
            // A null array counts as zero arguments, like an empty one.
            length = 0;
          }
          else if (object instanceof boolean[]) {
            length = ((boolean[]) object).length;
          }
          else if (object instanceof byte[]) {
            length = ((byte[]) object).length;
          }
          else if (object instanceof short[]) {
            length = ((short[]) object).length;
          }
          else if (object instanceof int[]) {
            length = ((int[]) object).length;
          }
          else if (object instanceof long[]) {
            length = ((long[]) object).length;
          }
          else if (object instanceof char[]) {
            length = ((char[]) object).length;
          }
          else if (object instanceof float[]) {
            length = ((float[]) object).length;
          }
          else if (object instanceof double[]) {
            length = ((double[]) object).length;
          }
          else if (object instanceof Object[]) {
            length = ((Object[]) object).length;
          }
          else {
            // Only arrays can be var-args; any other value is rejected.
            throw new IllegalArgumentException("cannot apply " + format + " to type " + toString(object.getClass()));
          }

          if (length != 0) {
            if (parameters != null && parameters.length > 0
                && parameters[0].form() != null && parameters[0].form().length > 0) {
              varArgsFormat = parameters[0].form()[0];
            }

            // Remembers where the nested output starts, so its first character can be removed
            // afterwards.
            int originalLength = builder.length();

            // The two deletions below assume the nested form wraps its output in one leading and
            // one trailing character, as DEFAULT and CLASS_CONSTANT do for arrays. For example,
            // int[]{1,2} under DEFAULT gives "[1,2]", which becomes "1,2".
            appendFormatted(builder, object, "", (varArgsFormat != null) ? varArgsFormat : Form.DEFAULT, null, "");

            // strip the surrounding brackets of the formatted array
            builder.deleteCharAt(originalLength);

            builder.deleteCharAt(builder.length() - 1);
          }
          else if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ',') {
            builder.deleteCharAt(builder.length() - 1);
          }

          break;
        case CLASS_NAME:
          // Prints the runtime class name as ClassUtil formats it, not the value itself.
          builder.append(ClassUtil.getClassName(object.getClass()));
          break;
        case SIMPLE_CLASS_NAME:
          // Prints the runtime class's simple name as ClassUtil formats it.
          builder.append(ClassUtil.getSimpleClassName(object.getClass()));
          break;
        default:
          // Reached by any Form constant without a case above, including CONFIGURABLE if the
          // configuration maps a type back to it.
          throw new IllegalStateException("unknown format " + format);
      }
    }

    // Appended after every form, even when the value was null.
    builder.append(postfix);
  }

  /**
   * Modes for filterStackTrace, read by name from the "Logging" section in setConfiguration. Each
   * mode controls which frames of a logged throwable are kept.
   */
  enum StackTraceFilterMode {
    /**
     * Leaves every stack trace unchanged.
     */
    FULL_STACK_TRACE,
    /**
     * Drops only frames of classes whose simple name starts with "$Wrapper$".
     */
    REMOVE_WRAPPERS_ONLY,
    /**
     * Drops only frames of the anchor and internal classes listed in FILTER_FULLY and
     * FILTER_PARTIALLY.
     */
    REMOVE_INTERNALS_ONLY,
    /**
     * The default: drops wrapper frames and internal frames together.
     */
    REMOVE_WRAPPERS_AND_INTERNALS,
    /**
     * Replaces every stack trace in the cause chain with an empty one.
     */
    NO_STACK_TRACE,
    ;
  }
}

package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * This class can be used to trace the flow of a program by writing the call stacks of each thread into log files.
 */
@SuppressFBWarnings(
        value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE",
        justification = "file deletion & failed directroy creation is only a problem of file creation "
                + "later fails too (which causes an error)")
public final class Profiler {
  /**
   * Taken from LogWrapper's WRAPPER_CLASS_DIR when Profiler initializes.
   */
  private static final File LOG_DIR = new File((File) Reflector.getField(Reflector.getAccessibleField(LogWrapper.class, "WRAPPER_CLASS_DIR"), null), "-Profiler-");

  static {
    if (!LOG_DIR.exists()) {
      LOG_DIR.mkdirs();
    } else { // delete old log files
      // Only plain files are deleted, so each run starts without old traces; subdirectories stay.
      for (final File file : LOG_DIR.listFiles()) {
        if (file.isFile()) {
          file.delete();
        }
      }
    }

    // logFiles is declared below and is still null while this block runs; only the hook reads it,
    // at shutdown. The hook takes the same lock as trace(), so no writer is closed in the middle
    // of a write.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        synchronized (Profiler.class) {
          for (final PrintWriter logFile : logFiles.values()) {
            logFile.close(); // flush already done by trace()
          }
        }
      }
    });
  }
  private static int threadNumber = 0;
  private static final HashMap<String, PrintWriter> logFiles = new HashMap<String, PrintWriter>();

  /** This class is not instantiable. */
  private Profiler() {
    // utility class
    throw new UnsupportedOperationException();
  }

  /**
   * Synchronized trace method to the current method. If this method is invoked more than once per thread
   * then all traces are written to the same log file. The log files can be found in the
   * '-Profiler-' directory of the wrapper class directory as 'Profiler%NUMBER%.txt'
   */
  @SuppressFBWarnings(
      value = "DM_DEFAULT_ENCODING",
      justification = "platform default character encoding is OK")
  public static final synchronized void trace() {
    try {
      final Thread thread = Thread.currentThread();
      // The key is thread name, id and identity hash as 8 hex digits, so a renamed thread gets a
      // new file.
      final String threadName = thread.getName() + " (" + thread.getId() + '~' + StringUtil.toHexString(System.identityHashCode(thread), 8) + ')';
      PrintWriter profileLogWriter = logFiles.get(threadName);
      if (profileLogWriter == null) {
        try {
          // The number is taken before opening the file, so a failed open uses up a number and the
          // next call tries again.
          final int number = ++threadNumber;
          // Padded to three digits: 7 gives "Profiler007.txt" and 1234 gives "Profiler1234.txt".
          profileLogWriter = new PrintWriter(new File(LOG_DIR, "Profiler" + (number / 100) + (number % 100 / 10) + (number % 10) + ".txt"));
          profileLogWriter.println();
          profileLogWriter.println(threadName);
          profileLogWriter.println();
          logFiles.put(threadName, profileLogWriter);
        } catch (FileNotFoundException e) {
        }
      }

      if (profileLogWriter != null) {
        profileLogWriter.println(invocationStackToString());
        profileLogWriter.flush();
      }
    } catch (RuntimeException e) {
      // Profiler is not so important, so fail silently
    }
  }

  /**
   * Returns a string of all previous method calls.
   * @return all previous calls where the current method will be called by
   */
  private static final String invocationStackToString() {
    final StringBuilder invocationStackLine = new StringBuilder();

    final Throwable ex = new Throwable();
    final StackTraceElement[] inv = ex.getStackTrace();

    if (inv != null && inv.length > 2) {
      for (int i = 2; i < inv.length; ++i) { // the first invocations belong to the Profiler class, so skip the first two elements
        // Frames are appended without a separator, e.g. "A.java:10(run)B.java:5(main)". An unknown
        // file or method, or a line number below 1, shows "?".
        invocationStackLine.append(inv[i].getFileName() != null ? inv[i].getFileName() : "?").append(':').append(inv[i].getLineNumber() > 0 ? (Object) inv[i].getLineNumber() : "?").
                append('(').append(inv[i].getMethodName() != null ? inv[i].getMethodName() : "?").append(')');
      }
    }

    return invocationStackLine.toString();
  }
}

package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.logging.LogEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A simple output stream logging any input data.
 * 
 * <p>
 * The output is transferred to the logger in text lines.
 * </p>
 */
final class LogOutputStream extends OutputStream {

    /** Default size of the internal buffer. */
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    /** Internal buffer. */
    private byte[] buffer;

    /** Size of the valid data in the internal buffer. */
    private int count;

    /** Context whose current test is marked as failed on error output. */
    private TestContext context;

    /** If {@code true}, log entries will have {@link LogEvent#ERROR} level. */
    private boolean logAsError;

    /** Class to be logged as caller, or {@code null} to detect it dynamically. */
    private Class<?> callerClass;

    /** Method to be logged as caller. */
    private String callerMethod;

    /**
     * Create a log output stream.
     * 
     * @param context {@link TestContext} of the tests to be logged for.
     * @param logAsError If {@code true} log entries will have {@link LogEvent#ERROR} level, otherwise {@link LogEvent#INFO} level.
     * @throws NullPointerException on invalid {@code null} argument.
     */
    LogOutputStream(TestContext context, boolean logAsError) {
        // Checked here because the context is only used when an error line is logged, possibly
        // long after construction.
        if (context == null) {
            throw new NullPointerException();
        }
        this.context = context;
        this.logAsError = logAsError;
        this.buffer = new byte[DEFAULT_BUFFER_SIZE];
        this.count = 0;
        this.callerClass = null;
        this.callerMethod = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void write(int b) {
        byte byteValue = (byte) b;
        // count is advanced before the capacity check; doubling always suffices because only one
        // byte is added.
        int pos = count++;
        int oldCapacity = buffer.length;
        if (this.count > oldCapacity) {
            buffer = Arrays.copyOf(buffer, oldCapacity << 1 /* mul 2 */);
        }
        buffer[pos] = byteValue;
        // A newline ends the line; its index is passed so the logged text excludes it.
        if (byteValue == '\n') {
            logBuffer(pos);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * <p>This implementation overrides {@link OutputStream#write(byte[], int, int)}, which implements {@code len} consecutive
     * invocations of {@link #write(int)}.</p>
     */
    @Override
    public synchronized void write(byte[] b, int off, int len) {
        // off must be a valid index even when len is 0; off + len < 0 catches int overflow.
        if (off < 0 || off >= b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }
        int firstNewLine = count;
        int oldCapacity = buffer.length;
        count += len;
        if (this.count > oldCapacity) {
            // A single write can need more than twice the capacity, hence the max().
            buffer = Arrays.copyOf(buffer, Math.max(oldCapacity << 1 /* mul 2 */, this.count));
        }
        System.arraycopy(b, off, buffer, firstNewLine, len);
        // Only the new bytes are scanned, up to the first newline; logBuffer logs any further
        // complete lines itself.
        for (int p = firstNewLine - 1; ++p < count;) {
            if (buffer[p] == '\n') {
                logBuffer(p);
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * <p>This implementation just appends a {@code \n} line terminator if unterminated data is pending.
     * </p>
     */
    @Override
    public void close() {
        // Flushes a pending partial line; nothing is released, so the stream stays usable.
        if (this.count > 0) {
            write('\n');
        }
    }

    /**
     * Set the class and method to be logged as caller for log statements by this output stream.
     * 
     * @param callerClass class to be logged as caller for log statements; may be {@code null} to use dynamic detection.
     * @param callerMethod method name to be logged as caller for log statements.
     */
    void setCallerClassAndMethod(Class<?> callerClass, String callerMethod) {
        // A fixed caller class needs a method name; both null selects detection from the stack.
        if (callerMethod == null && callerClass != null) {
            throw new NullPointerException();
        }
        this.callerClass = callerClass;
        this.callerMethod = callerMethod;
    }

    /**
     * Pass the bytes in {@link #buffer} up to the given newline position to the logger, then log any further complete lines.
     * 
     * @param pos the position of a newline character to log (exclusive).
     */
    @SuppressFBWarnings(
        value = "DM_DEFAULT_ENCODING",
        justification = "platform default character encoding is OK")
    private void logBuffer(int pos) {
        // Example: count 10 with a newline at 4 logs bytes 0 to 3, moves bytes 5 to 9 to the start
        // of a new buffer and sets count to 5. The new buffer is never shorter than
        // DEFAULT_BUFFER_SIZE.
        final String logText = new String(this.buffer, 0, pos++);
        int next = -1;
        // update the buffer
        this.buffer = Arrays.copyOfRange(this.buffer, pos, Math.max(this.count, pos + DEFAULT_BUFFER_SIZE));
        this.count -= pos;
        try {
            // Blank lines are removed from the buffer but not logged.
            if (logText.length() > 0 && logText.trim().length() > 0) {
                Class<?> clazz = callerClass;
                String method = callerMethod;
                if (clazz == null) {
                    // detect caller class
                    final ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(PrintStream.class, true);
                    clazz = caller.clazz;
                    method = caller.methodName;
                }

                TRexLogger.LOGGER.logp(this.logAsError ? LogEvent.ERROR : LogEvent.INFO, clazz, method, logText);

                if (this.logAsError) {
                    // mark the current test as failed
                    final TestElementAnchor currentElement = this.context.getCurrentTest();
                    // Error output marks the current test as failed even when assertions are
                    // disabled.
                    if (this.context.getCurrentTest() != null) {
                        currentElement.updateState(TestState.FAILED_INTERNAL);
                    }
                    try {
                        // raise an assertion error if assertions are enabled
                        assert false : logText;
                    } catch (AssertionError e) {
                        // keep only the stack frames of the callers outside PrintStream
                        String logClassName = PrintStream.class.getName();
                        StackTraceElement[] stackTrace = e.getStackTrace();
                        ArrayList<StackTraceElement> stackTraceList = new ArrayList<StackTraceElement>();
                        // Walks from the outermost frame inward and stops at the first PrintStream
                        // frame, so the kept frames are those of the code that printed.
                        for (int i = stackTrace.length - 1; i >= 0; --i) {
                            if (logClassName.equals(stackTrace[i].getClassName())) {
                                break;
                            }
                            stackTraceList.add(0, stackTrace[i]);
                        }
                        e.setStackTrace(stackTraceList.toArray(new StackTraceElement[stackTraceList.size()]));
                        throw e;
                    }
                }
            }
        } catch (Throwable e) {
            // log the next complete line before passing the failure on
            while (++next < this.count) {
                if (this.buffer[next] == '\n') {
                    logBuffer(next);
                    break;
                }
            }
            throw e;
        }
        // log the next complete line, if any
        while (++next < this.count) {
            if (this.buffer[next] == '\n') {
                logBuffer(next);
                break;
            }
        }
    }
}

package com.melnerio.offcard.trex.core.logging;

import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.internal.Reflector;

import java.util.HashSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * The base class for all T-Rex log handlers.
 */
public abstract class TRexHandler extends Handler {

	/**
	 * Read by reflection from a static field of TestElementAnchor. It is the same set object, so
	 * reads lock on the set itself.
	 */
	private static final HashSet<?> TEST_ELEMENT_ANCHOR_EXECUTION_THREADS =
		    (HashSet<?>)Reflector.getField(Reflector.getAccessibleField(TestElementAnchor.class, "executionThreads"), null);

	protected TRexHandler() {
		super();
	}

	protected final TestContext getTestContext() {
		return TRex.getCurrentTestRun().getContext();
	}

	protected final Configuration getConfiguration() {
		return TRex.getCurrentTestRun().getConfiguration();
	}

	/**
	 * Publish a <tt>LogRecord</tt>. Records that are not yet a
	 * <tt>TRexLogRecord</tt> are wrapped into one; <tt>null</tt> records
	 * are ignored.
	 *
	 * @param  record  description of the log event.
	 */
	@Override
	public final void publish(LogRecord record) {
		if (record != null) {
			// Records that are already TRexLogRecord pass unchanged and keep their T-Rex
			// attributes; all others are wrapped with event UNKNOWN.
			publish(record instanceof TRexLogRecord? (TRexLogRecord)record: new TRexLogRecord(record));
		}
	}

	/**
	 * Publish a <tt>TRexLogRecord</tt>.
	 *
	 * @param  record  description of the log event.
	 */
	public abstract void publish(TRexLogRecord record);

	/**
	 * True only when the calling thread is in the anchor's set of execution threads.
	 */
	public final boolean inMainThread() {
		synchronized (TEST_ELEMENT_ANCHOR_EXECUTION_THREADS) {
			return TEST_ELEMENT_ANCHOR_EXECUTION_THREADS.contains(Thread.currentThread());
		}
	}

}

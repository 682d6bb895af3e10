/*
 * Records, for each thread, the chain of monitors it holds, and writes each new chain to that
 * thread's own text file in a directory that is emptied when the class loads. lock pushes the
 * monitor's name onto the thread's chain and logs the chain, with the calling stack, only the
 * first time that exact text appears. unlock pops the name when it is on top of the chain, and
 * otherwise logs the mismatch. All shared maps and the counter are guarded by the class lock,
 * which the shutdown hook also takes before it closes the writers.
 */
package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class is a helper for logging all synchronization statements of the test framework.
 */
@SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "file deletion & failed directroy creation is only a problem of file creation later fails too (which causes an error)")
public final class SyncLog {

	/**
	 * The parent directory is read by reflection from the static WRAPPER_CLASS_DIR field of
	 * LogWrapper.
	 */
	private static final File LOG_DIR = new File((File) Reflector.getField(Reflector.getAccessibleField(LogWrapper.class, "WRAPPER_CLASS_DIR"), null), "-SyncLog-");
	private static int threadNumber;
	private static final HashMap<String, PrintWriter> logFiles;
	private static HashMap<String, ArrayDeque<String>> lockChains;
	private static HashMap<String, HashSet<String>> lockSequences;

	static {
		if (!SyncLog.LOG_DIR.exists()) {
			SyncLog.LOG_DIR.mkdirs();
		}
		else {
			// Only plain files are deleted, so subdirectories from an earlier run stay.
			for (File file : SyncLog.LOG_DIR.listFiles()) {
				if (file.isFile()) {
					file.delete(); // NOSONAR
				}
			}
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				synchronized(SyncLog.class) {
					// After shutdown the maps are null, so any later lock or unlock call throws
					// inside its try block and the exception is swallowed.
					lockChains = null;
					lockSequences = null;
					for (final PrintWriter writer : logFiles.values()) {
						writer.close();
					}
				}
			}
		});
		SyncLog.threadNumber = 0;
		logFiles = new HashMap<>();
		SyncLog.lockChains = new HashMap<>();
		SyncLog.lockSequences = new HashMap<>();
	}

	private SyncLog() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Is used to add a lock event to call sequences.
	 * @param target The monitor to be locked.
	 */
	@SuppressFBWarnings(value = {"DE_MIGHT_IGNORE", "DM_DEFAULT_ENCODING"}, justification = "do not bother users with nearly impossible exception; platform default character encoding is OK")
	public static final synchronized void lock(Object target) {
		try {
			// A Class gives "Name.class"; any other object gives its simple class name plus its
			// identity hash as 8 hex digits, so separate instances of one class get distinct
			// names.
			final String targetName = target instanceof Class ? ((Class<?>)target).getSimpleName() + ".class" : (target.getClass().getSimpleName() + '~' + StringUtil.toHexString(System.identityHashCode(target), 8));
			final Thread thread = Thread.currentThread();
			// The thread id and identity hash are part of the key, so two threads with the same
			// name keep separate chains and files.
			final String threadName = thread.getName() + " (" + thread.getId() + '~' + StringUtil.toHexString(System.identityHashCode(thread), 8) + ')';
			PrintWriter logFile = logFiles.get(threadName);
			ArrayDeque<String> chain = SyncLog.lockChains.get(threadName);
			HashSet<String> sequence = SyncLog.lockSequences.get(threadName);
			if (logFile == null) {
				try {
					final int threadNumber = ++SyncLog.threadNumber;
					SyncLog.lockChains.put(threadName, chain = new ArrayDeque<>());
					SyncLog.lockSequences.put(threadName, sequence = new HashSet<>());
					// The counter is zero-padded to three digits, so thread 7 writes
					// SyncLog007.txt; thread 1234 gives "12"+"3"+"4", which is SyncLog1234.txt.
					logFile = new PrintWriter(new File(SyncLog.LOG_DIR, "SyncLog" + threadNumber/100 + threadNumber%100/10 + threadNumber%10 + ".txt"));
					logFile.println();
					logFile.println(threadName);
					logFile.println();
					logFiles.put(threadName, logFile);
				}
				catch (final FileNotFoundException ex) {
					// ignore exception
				}
			}
			chain.push(targetName);
			final String stringChain = chainToString(chain);
			// The text includes the stack frames, so the same chain reached from different call
			// sites is logged once per site.
			if (sequence.add(stringChain) && logFile != null) {
				logFile.println(stringChain);
			}
			if (logFile != null) {
				logFile.flush();
			}
		}
		catch (final RuntimeException ex) { // NOPMD
			// do not abort execution by an exception in logging
		}
	}

	/**
	 * Is used to add an unlock event to call sequences.
	 * @param target The monitor to be unlocked.
	 */
	public static final synchronized void unlock(Object target) {
		try {
			final String targetName = target instanceof Class ? ((Class<?>)target).getSimpleName() + ".class" : (target.getClass().getSimpleName() + '~' + StringUtil.toHexString(System.identityHashCode(target), 8));
			final Thread thread = Thread.currentThread();
			final String threadName = thread.getName() + " (" + thread.getId() + '~' + StringUtil.toHexString(System.identityHashCode(thread), 8) + ')';
			final ArrayDeque<String> chain = SyncLog.lockChains.get(threadName);
			// An unlock of an object that is not on top leaves the chain unchanged. A thread with
			// no chain fails with a NullPointerException, which the catch below swallows.
			if (targetName.equals(chain.peek())) {
				chain.pop();
			}
			else {
				final PrintWriter logFile = logFiles.get(threadName);
				logFile.println(chainToString(chain) + "  <-  " + targetName);
				logFile.flush();
			}
		}
		catch (final RuntimeException ex) { // NOPMD
			// do not abort execution by an exception in logging
		}
	}

	private static final String chainToString(ArrayDeque<String> chain) {
		// The iterator walks from the oldest lock to the newest. An empty chain makes next()
		// throw, and the callers swallow that.
		final Iterator<String> iterator = chain.descendingIterator();
		String name = iterator.next();
		final StringBuilder builder = new StringBuilder(name);
		final HashSet<String> visited = new HashSet<>();
		final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		visited.add(name);
		while (iterator.hasNext()) {
			// Reentrant locks are printed once, so the pushes A, B, A render as "A->B".
			if (visited.add(name = iterator.next())) {
				builder.append("->").append(name);
			}
		}
		if (stackTrace != null && stackTrace.length > 2) {
			builder.append("        ");
			// Index 2 skips the frames of this method and of lock or unlock. Each remaining frame
			// is appended as file:line(method), with "?" for any missing part.
			for (int index = 2; index < stackTrace.length; index++) {
				builder.append(stackTrace[index].getFileName() != null ? stackTrace[index].getFileName() : "?")
				       .append(':').append(stackTrace[index].getLineNumber() > 0 ? stackTrace[index].getLineNumber() : "?")
				       .append('(').append(stackTrace[index].getMethodName() != null ? stackTrace[index].getMethodName() : "?").append(')');
			}
		}
		return builder.toString();
	}
}

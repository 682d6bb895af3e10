package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.internal.ClassUtil;

import java.util.concurrent.TimeUnit;

/**
 * Timing represents logic to measure the time needed to complete an operation.
 * <p>
 * A <i>Timing</i> instance indicates whether its time measurement can be
 * considered precise ({@link #isPrecise()}) or not.
 * <p>
 * The operation starts by invoking {@link #start()} and ends by invoking
 * {@link #stop()}. Times are measured with {@link System#nanoTime()}.
 */
public class Timing implements Comparable<Timing> {

	/**
	 * Value to consider as <em>invalid or not set</em> in the context of
	 * {@link Timing}s.
	 */
	public static final long NOT_SET = -1L;

	/**
	 * Constant key name to look up logging {@link TimeUnit} in configuration.
	 */
	private static final String LOG_TIME_UNIT = "LogTimeUnit";

	/**
	 * Logging TimeUnit taken from the "Logging" configuration section, or
	 * {@code null} to log in each instance's own time unit.
	 */
	private static TimeUnit logTimeUnit = TimeUnit.MILLISECONDS;

	protected volatile long totalTimeNanos;
	protected final TimeUnit timeUnit;
	protected volatile boolean preciseTiming;
	private volatile long startTime;
	private volatile long stopTime;

	static {
		// Runs once at class load; without an active test run the RuntimeException is swallowed
		// and milliseconds stay the logging unit.
		try {
			ConfigSection logSection = TRex.getCurrentTestRun().getConfiguration().getSection("Logging");
			logTimeUnit = // "DEFAULT" keyword maps to null
					"DEFAULT".equals(logSection.getValue(LOG_TIME_UNIT, "")) ? null
							: logSection.getValue(LOG_TIME_UNIT, TimeUnit.MILLISECONDS);
		} catch (RuntimeException re) {
			// no configuration
		}
	}

	/**
	 * Creates a new instance with default {@link TimeUnit} of
	 * {@link TimeUnit#MILLISECONDS} and offering imprecise timing.
	 */
	public Timing() {
		this(TimeUnit.MILLISECONDS);
	}

	/**
	 * Creates an imprecise instance with the given {@link TimeUnit}
	 *
	 * @param unit
	 *            the time unit to use.
	 * 
	 * @see #Timing(long, TimeUnit, boolean)
	 */
	public Timing(TimeUnit unit) {

		this(NOT_SET, unit, false);
	}

	/**
	 * Creates a new instance with the given {@link TimeUnit}. If a total time
	 * is given, the instance is considered stopped at the current system time
	 * and started that amount of time in the past. If no total time is given
	 * ({@code totalTime == NOT_SET}), neither start nor stop time is set.
	 * 
	 * @param totalTime
	 *            the amount of time to consider elapsed, or {@link #NOT_SET}
	 *            if no total time is set.
	 * @param unit
	 *            the {@link TimeUnit} of {@code totalTime} and of this instance.
	 * @param isPrecise
	 *            whether this Timing instance is to be considered precise.
	 */
	public Timing(long totalTime, TimeUnit unit, boolean isPrecise) {

		if (unit == null)
			throw new NullPointerException();

		// Any negative totalTime, not just NOT_SET, means not set. E.g. 5 ms becomes 5,000,000 ns.
		totalTimeNanos = totalTime >= 0L ? TimeUnit.NANOSECONDS.convert(totalTime, unit) : NOT_SET;

		// detect too large values at construction time
		if (totalTime >= 0L && totalTimeNanos < 0L) {
			totalTimeNanos = Long.MAX_VALUE;
		}

		timeUnit = unit;
		preciseTiming = isPrecise;
		if (totalTime >= 0L) {
			stopTime = System.nanoTime();
			startTime = stopTime - totalTimeNanos;
			// When nanoTime is smaller than the total, the start would go negative, which the
			// class reads as not set; the window is moved to [0, total] so both stay non-negative
			// and their difference is still the total.
			if (startTime < 0L) {
				startTime = 0L;
				stopTime = totalTimeNanos;
			}
		} else {
			// Both unset, so start() is allowed and stop() throws until start() has run.
			startTime = stopTime = NOT_SET;
		}
	}

	/**
	 * Returns whether timing is to be considered precise or not.
	 * 
	 * @return {@code true} if timing instances should be considered precise,
	 *         {@code false} otherwise.
	 */
	public final boolean isPrecise() {

		return preciseTiming;
	}

	/**
	 * Returns the total time in terms of this instance's defined {@link TimeUnit}.
	 * 
	 * @return the total time of this instance, or {@link #NOT_SET} if not yet
	 *         defined.
	 */
	public long getTotalTime() {

		return getTotalTimeAs(timeUnit);
	}

	/**
	 * Returns the total time in terms of the given {@link TimeUnit}.
	 * 
	 * @param desiredTimeUnit
	 *            the {@link TimeUnit} to represent time as.
	 * 
	 * @return the total time of this instance, or {@link #NOT_SET} if not yet
	 *         defined.
	 */
	public long getTotalTimeAs(TimeUnit desiredTimeUnit) {

		return totalTimeNanos >= 0L ? convertTimeRounded(totalTimeNanos, TimeUnit.NANOSECONDS, desiredTimeUnit)
				: NOT_SET;
	}

	public final TimeUnit getTimeUnit() {
		return timeUnit;
	}

	/**
	 * Returns the configured logging time unit, or this instance's time unit
	 * if none is configured.
	 */
	public final TimeUnit getLogTimeUnit() {
		return logTimeUnit != null ? logTimeUnit : timeUnit;
	}

	/**
	 * Compares the total times in nanoseconds.
	 */
	@Override
	public int compareTo(Timing o) {

		long thisTime = this.getTotalTimeAs(TimeUnit.NANOSECONDS);
		long thatTime = o.getTotalTimeAs(TimeUnit.NANOSECONDS);
		// Compares instead of subtracting so large values cannot overflow; NOT_SET (-1) sorts
		// before every set timing.
		return thisTime == thatTime ? 0 : (thisTime < thatTime ? -1 : +1);
	}

	/**
	 * Two {@link Timing timing} objects are considered {@link #equals(Object)} if they are of the
	 * same class and their time measurements are of the same length. Note this neglects precision
	 * or other intrinsic differences of this instance with the given one.
	 */
	@Override
	public boolean equals(Object obj) {

		return obj != null && this.getClass() == obj.getClass()
				&& getTotalTimeAs(TimeUnit.NANOSECONDS) == ((Timing) obj).getTotalTimeAs(TimeUnit.NANOSECONDS);
	}

	@Override
	public final int hashCode() {

		long nanos = getTotalTimeAs(TimeUnit.NANOSECONDS);
		// Depends only on total nanoseconds, like equals, so equal timings hash alike.
		return((int)(nanos >> 32)) ^ (int) nanos;
	}

	@Override
	public String toString() {

		StringBuilder buffer = new StringBuilder("elapsed time");
		if (totalTimeNanos >= 0L) {
			buffer.append(" (").append(preciseTiming ? "precise" : "imprecise").append(") [")
					.append(logTimeUnitToString()).append("]: ");
			// Zero-pads to five digits, e.g. 42 becomes "00042".
			buffer.append(String.format("%1$05d",
					convertTimeRounded(totalTimeNanos, TimeUnit.NANOSECONDS, getLogTimeUnit())));
		} else {
			buffer.append(": n/a");
		}
		return buffer.toString();
	}

	/**
	 * Sets the start time and thus defines beginning of the time measurement.
	 */
	public synchronized void start() {
		// Only a stop time blocks a restart: start() may be called repeatedly before stop(), each
		// call overwriting the start. Instances built with a total time already have a stop time
		// and reject start().
		if (stopTime < 0L) // not yet stopped
			startTime = System.nanoTime();
		else
			throw new IllegalStateException("timer cannot be started again once it has been stopped");
	}

	/**
	 * Sets the stop time and thus defines the end of the time measurement and
	 * calculates & sets this instance's {@link #totalTimeNanos}.
	 */
	public synchronized void stop() {
		if (startTime >= 0L) {
			if (stopTime > 0L)
				throw new IllegalStateException("timer has already been stopped");
			else {
				stopTime = System.nanoTime();
				totalTimeNanos = stopTime - startTime;
				// A measured interval is always imprecise, whatever the constructor flag was.
				preciseTiming = false;
				// detect very large time values
				if (totalTimeNanos < 0L) {
					totalTimeNanos = Long.MAX_VALUE;
				}
			}
		} else
			throw new IllegalStateException("timer has not been started before stopping");
	}

	/**
	 * Constructs and returns a new {@link Timing} instance that spans from the
	 * earliest start to the latest stop of this instance and the other. The
	 * {@link TimeUnit} of this instance is kept; the result is only precise if
	 * both instances are precise.
	 * <p>
	 * The resulting instance has a total time only if both instances were
	 * stopped before the call to this method.
	 *
	 * @param second
	 *            The other timing object to be aggregated with this one.
	 * 
	 * @return the new aggregated instance.
	 * 
	 * @throws UnsupportedOperationException
	 *             if this instance is of a subclass of {@link Timing}.
	 * @throws IllegalArgumentException
	 *             if the given object is of a subclass of {@link Timing}.
	 */
	public Timing merge(Timing second) {
		// Each instance's start, stop and precision are read under its own monitor, one after
		// the other, so the two monitors are never held together.
		long secondStart, secondStop;
		boolean secondPrecise;
		synchronized (second) {
			secondStart = second.startTime;
			secondStop = second.stopTime;
			secondPrecise = second.preciseTiming;
		}
		synchronized (this) {

			if (this.getClass() == Timing.class) { // must not call merge on derived classes
				if (second.getClass() == Timing.class) {
					Timing mergeTiming = new Timing(timeUnit);
					// A start of NOT_SET (-1) wins the min, so fall back to the max, which is the
					// one start that is set. E.g. starts 100 and 250, stops 400 and 300 give start
					// 100, stop 400 and total 300 ns.
					long newStart = Math.min(startTime, secondStart);
					long newEnd = Math.min(stopTime, secondStop); // = -1L if either stopTime is -1L
					mergeTiming.startTime = newStart >= 0L ? newStart : Math.max(startTime, secondStart);
					mergeTiming.stopTime = Math.max(stopTime, secondStop);
					if (newEnd >= 0L) {
						mergeTiming.totalTimeNanos = mergeTiming.stopTime - mergeTiming.startTime;
						// detect too large values by negativity
						if (mergeTiming.totalTimeNanos < 0L) {
							mergeTiming.totalTimeNanos = Long.MAX_VALUE;
						}
					} else {
						mergeTiming.stopTime = mergeTiming.totalTimeNanos = NOT_SET;
					}

					// if either one is imprecise, result is imprecise as well
					mergeTiming.preciseTiming = this.preciseTiming & secondPrecise;

					return mergeTiming;
				} else
					throw new IllegalArgumentException(
							"cannot merge with timing of type " + ClassUtil.getSimpleClassName(second.getClass()));
			} else
				throw new UnsupportedOperationException(
						"cannot merge timing of type " + ClassUtil.getSimpleClassName(this.getClass()));
		}
	}

	/**
	 * Returns the standard abbreviation for the {@link #getLogTimeUnit() logging time unit} of this instance.
	 * 
	 * @return the abbreviation for this Timing instance.
	 */
	protected final String logTimeUnitToString() {

		return timeUnitToString(getLogTimeUnit());
	}

	/**
	 * Converts a given {@link TimeUnit} into a standard abbreviation.
	 * 
	 * @param timeUnit
	 *            a {@link TimeUnit}.
	 * 
	 * @return the abbreviation for a {@link TimeUnit}.
	 */
	public static final String timeUnitToString(TimeUnit timeUnit) {

		switch (timeUnit) {

		case NANOSECONDS: return "ns";
		case MICROSECONDS: return "micros";
		case MILLISECONDS: return "ms";
		case SECONDS: return "s";
		case MINUTES: return "min";
		case HOURS: return "h";
		case DAYS: return "d";
		default: return timeUnit.toString();
		}
	}

	/**
	 * Converts a duration between time units, rounding to the nearest value
	 * when converting to a coarser unit.
	 */
	public static final long convertTimeRounded(long sourceDuration, TimeUnit from, TimeUnit to) {

		// Relies on TimeUnit's declaration order from NANOSECONDS to DAYS, so a higher ordinal is
		// a coarser unit.
		if (to.ordinal() > from.ordinal()) {
			// add half of the target unit, expressed in the next finer unit, before truncating
			TimeUnit correctionUnit = TimeUnit.values()[to.ordinal() - 1];
			// Rounds by adding half a target unit in the next finer unit, e.g. 1,500,000 ns to ms:
			// 1500 µs + 500 = 2000 µs, giving 2 ms; 1,499,999 ns truncates to 1499 µs, giving 1
			// ms. Any negative sum is treated as overflow and becomes Long.MAX_VALUE.
			long anticutdown = correctionUnit.convert(sourceDuration, from)
					+ correctionUnit.convert(1L, to) / 2;
			// detect overflow
			if (anticutdown < 0L)
				anticutdown = Long.MAX_VALUE;
			return to.convert(anticutdown, correctionUnit);
		} else {
			return to.convert(sourceDuration, from);
		}
	}
}

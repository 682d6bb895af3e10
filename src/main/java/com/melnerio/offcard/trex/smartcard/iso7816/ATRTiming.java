package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static java.util.concurrent.TimeUnit.NANOSECONDS;

/**
 * <p>Class representing the result of the ATR transmission time measurement.</p>
 * 
 * <p>This subclass of the abstract generic {@link Timing} class is designed to get and work with an 
 * <tt>ATR</tt> transmission result&apos;s time.</p>
 * 
 * <p>Because the <tt>ATR</tt>&apos;s transmission time only makes sense if measuring different reset 
 * types, this subclass of <tt>Timing</tt> has an additional container for an object of the 
 * {@link APDUSession.ResetType} enum and behaves differently to its superclass in these cases:</p>
 * 
 * <ul>
 * <li>{@link ATRTiming#equals(Object)} requires {@link Timing#equals(Object)} to be true and in 
 * addition the reset type of this and the other object to be the same</li>
 * <li>the inherited {@link Timing#stop()} method is not supported; the overloaded method accepting a 
 * <tt>ResetType</tt> argument has to be used instead</li>
 * <li>merging requires both timings to have the same reset type</li>
 * </ul>
 * 
 * @see Timing
 * @see APDUSession.ResetType
 * 
 */
public class ATRTiming extends Timing {
	
	/**
	 * These are reflective handles to Timing's startTime and stopTime fields, used by merge to
	 * read and write both ends of the span.
	 */
	private static final Field TIMING_START_TIME = Reflector.getAccessibleField(Timing.class, "startTime");
	private static final Field TIMING_STOP_TIME = Reflector.getAccessibleField(Timing.class, "stopTime");

	/**
	 * The reset type stays null until stop(ResetType) is called or a constructor receives a
	 * non-negative total.
	 */
	protected APDUSession.ResetType resetType;

	/**
	 * <p>Creates a new <tt>ATRTiming</tt> object with time unit {@link TimeUnit#MILLISECONDS}, leaving 
	 * total time, accuracy and reset type not set.</p>
	 */
	public ATRTiming() {
	
		this(TimeUnit.MILLISECONDS);
		
	}

	/**
	 * <p>Creates a new <tt>ATRTiming</tt> object with the specified time unit ({@link TimeUnit}), 
	 * leaving total time, accuracy and reset type not set.</p>
	 *
	 * @param	timeUnit			The unit of time to convert and print to
	 */
	public ATRTiming(TimeUnit timeUnit) {
	
		// An unset total (-1) is the only case in which a null reset type is accepted.
		this(-1, timeUnit, false, null);
		
	}
	
	/**
	 * <p>Creates a new <tt>ATRTiming</tt> object with the specified measurement time, time unit ({@link 
	 * TimeUnit}), accuracy flag and reset type.</p>
	 *
	 * @param	totalTime			The measured time
	 * @param	timeUnit			The unit of time
	 * @param	preciseTiming	Specifies whether the time might be reliable or not
	 * @param	resetType			Switches between cold and warm reset time
	 * @throws	NullPointerException	if {@code totalTime >= 0} but {@code resetType} is {@code null}
	 */
	public ATRTiming(long totalTime, TimeUnit timeUnit, boolean preciseTiming, APDUSession.ResetType resetType) {
	
		super(totalTime, timeUnit, preciseTiming);
		
		// A known total needs a reset type, because toString, equals and merge all interpret the
		// time through it.
		if (totalTime >= 0 && resetType == null)
			throw new NullPointerException("need a reset type");
			
		this.resetType = resetType;
		
	}
	
  /**
   * <p>Returns the reset type of this timing.</p>
	 *
	 * @return	the reset type (may be {@code null})
	 */
	public APDUSession.ResetType getResetType() {
	
		return resetType;
		
	}
	
	/**
	 * <p>Two <tt>ATRTiming</tt> objects are equal if they are equal as <tt>Timing</tt> objects and have 
	 * the same reset type.</p>
	 *
	 * @param	o				{@code Object} to compare with
	 * @return	the result of the comparison
	 */
	public boolean equals(Object o) {
	
		// The cast below assumes that super.equals has already returned false for any object that
		// is not an ATRTiming.
		if (!super.equals(o))
			return false;
			
		// This is an enum identity comparison, so two null reset types count as equal.
		return getResetType() == ((ATRTiming)o).getResetType();
		
	}
	
	/**
	 * <p>Returns the current timing value formatted for log export, using the log time unit.</p>
	 *
	 * <p>The time is zero-padded to 5 digits.</p>
	 *
	 * @return	The timing value
	 */
	public String toString() {
	
		StringBuilder toStringBuilder = new StringBuilder("ATR transmission time");
		
		if (totalTimeNanos >= 0) {
		
			// Any reset type other than COLD_RESET is printed as "warm".
			toStringBuilder.append(" (").append((resetType == APDUSession.ResetType.COLD_RESET) ? "cold" : "warm").append(", ")
				.append(preciseTiming ? "precise" : "imprecise").append(") [")
				.append(logTimeUnitToString()).append("]: ")
				.append(String.format("%1$05d", convertTimeRounded(totalTimeNanos, NANOSECONDS, getLogTimeUnit())));
				
		} else {
		
			toStringBuilder.append(": n/a");
			
		}
		
		return toStringBuilder.toString();
		
	}
	
	/**
	 * <p>It is not possible to stop this timer without specifying a reset type.</p>
	 * 
	 * @see Timing#stop()
	 */
	@Override
	public final void stop() {
		
		// The method is final so that no subclass can stop the timing while leaving the reset type
		// unset.
		throw new UnsupportedOperationException("cannot stop ATR timing without reset type");
		
	}
	
	/**
	 * <p>Combines this instance&apos;s time value with the specified one to a single value spanning from 
	 * the earliest known start time to the latest stop time. The result of this method is an 
	 * <tt>ATRTiming</tt> object with the same time unit and reset type as this instance, which is precise 
	 * only if both timings are precise.</p>
	 * 
	 * <p>Both <tt>ATRTiming</tt> instances must have the same reset type, otherwise {@link 
	 * IllegalArgumentException} is thrown.</p>
	 * 
	 * @param	timing	The <tt>ATRTiming</tt> object to merge with
	 * @return	The combined timing value
	 * @throws	IllegalArgumentException	if {@code timing} is no <tt>ATRTiming</tt> or has a different 
	 *   reset type
	 * @see Timing#merge(Timing)
	 */
	public ATRTiming merge(Timing timing) {
	
		if (!(timing instanceof ATRTiming))
			throw new IllegalArgumentException("cannot merge with timing of type " + ClassUtil.getSimpleClassName(timing.getClass()));
      
    long startNanos, stopNanos, totalNanos;
    // Each timing's reset type and start/stop pair are read under its own lock, one lock at a
    // time, so two threads merging a into b and b into a cannot deadlock.
    APDUSession.ResetType thisResetType;
    long thisStartNanos, thisStopNanos;
    synchronized (this) {
      thisResetType = resetType;
      thisStartNanos = (Long) Reflector.getField(TIMING_START_TIME, this);
      thisStopNanos  = (Long) Reflector.getField(TIMING_STOP_TIME, this);
    }
    synchronized (timing) {
      // A null reset type merges only with another null.
      if (thisResetType != ((ATRTiming)timing).resetType)
        throw new IllegalArgumentException("cannot merge ATR timings with different reset types");

		long timingStartNanos = (Long)Reflector.getField(TIMING_START_TIME, timing);
		long timingStopNanos   = (Long)Reflector.getField(TIMING_STOP_TIME, timing);

      startNanos = Math.min(thisStartNanos, timingStartNanos);
      long minStopNanos = Math.min(thisStopNanos, timingStopNanos);
      // If either start is negative (unset), the later start is used, so the earliest known start
      // wins.
      if (startNanos < 0)
        startNanos = Math.max(thisStartNanos, timingStartNanos);
      stopNanos = Math.max(thisStopNanos, timingStopNanos);

      if (minStopNanos >= 0) {

        totalNanos = stopNanos - startNanos;
        if (totalNanos < 0)  // special case if integer overflow occurs
          totalNanos = Long.MAX_VALUE;

      } else {

        totalNanos = stopNanos = -1;

      }
    }

		// Unlike APDUTiming, this conversion truncates rather than rounds, so 1_999_999 ns becomes
		// 1 ms. The result is precise only if both inputs are precise.
		ATRTiming mergedTiming = new ATRTiming((totalNanos < 0) ? -1 : timeUnit.convert(totalNanos, NANOSECONDS), timeUnit, preciseTiming & ((ATRTiming)timing).preciseTiming, thisResetType);

    Reflector.setField(TIMING_START_TIME, mergedTiming, startNanos);
    Reflector.setField(TIMING_STOP_TIME, mergedTiming, stopNanos);

		return mergedTiming;
		
	}
	
	/**
	 * <p>Stops the <tt>ATRTiming</tt> to set the ATR transmission time and the reset type.</p>
	 *
	 * @param	resetType	The reset type
	 * @throws	NullPointerException	if the reset type is {@code null}
	 */
	public synchronized void stop(APDUSession.ResetType resetType) {
	
		// The null check comes before super.stop, so a null argument leaves the timing running.
		if (resetType == null)
			throw new NullPointerException();
			
		super.stop();
		// The reset type is set only after super.stop has fixed the total, which keeps a known
		// total paired with a reset type.
		this.resetType = resetType;
		
	}

}

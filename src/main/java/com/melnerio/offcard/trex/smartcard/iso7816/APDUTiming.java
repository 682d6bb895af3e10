package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static java.util.concurrent.TimeUnit.NANOSECONDS;

/**
 * <p>Class representing the result of <tt>APDU</tt> transmission time measurement</p>
 * 
 * <p>This subclass of the abstract generic {@link Timing} class is designed to get and work with an 
 * <tt>APDU</tt> transmission result&apos;s time. Besides the total time it optionally holds the 
 * command transmission time, the card&apos;s processing time and the response transmission time. If 
 * any of these is set via the constructor, the total time is their sum, and {@link #toString()} 
 * additionally prints out &quot;C: &lt;command time&gt;, P: &lt;processing time&gt;, R: &lt;response 
 * time&gt;&quot;.</p>
 * 
 * @see Timing
 * 
 */
public class APDUTiming extends Timing {
	
	/**
	 * These are reflective handles to Timing's startTime and stopTime fields, resolved once per
	 * class. They must match the field names in Timing, because the constructors and merge write
	 * those fields directly.
	 */
	private static final Field TIMING_START_TIME = Reflector.getAccessibleField(Timing.class, "startTime");
	private static final Field TIMING_STOP_TIME = Reflector.getAccessibleField(Timing.class, "stopTime");
	
	/**
	 * All three partial times are kept in nanoseconds, and -1 marks a part as unknown.
	 */
	protected long commandTimeNanos, processingTimeNanos, responseTimeNanos;

	/**
	 * <p>Creates a new <tt>APDUTiming</tt> object with time unit {@link TimeUnit#MILLISECONDS}, 
	 * leaving timing inaccurate and total time not set.</p>
	 */
	public APDUTiming() {
	
		this(TimeUnit.MILLISECONDS);
		
	}

	/**
	 * <p>Creates a new <tt>APDUTiming</tt> object with the specified time unit ({@link TimeUnit}), 
	 * leaving timing inaccurate and total time not set.</p>
	 *
	 * @param	timeUnit			The unit of time to convert and print to
	 */
	public APDUTiming(TimeUnit timeUnit) {
	
		// A total of -1 leaves the timing unset, and toString then prints "n/a".
		this(-1, timeUnit, false);
		
	}
	
	/**
	 * <p>Creates an <tt>APDUTiming</tt> object with the specified measurement time, time unit (
	 * {@link TimeUnit}) and accuracy flag. The total time is taken as processing time, command and 
	 * response time are left unknown.</p>
	 *
	 * @param	totalTime			The measured time
	 * @param	timeUnit			The unit of time
	 * @param	preciseTiming	Specifies whether the time might be reliable or not
	 */
	public APDUTiming(long totalTime, TimeUnit timeUnit, boolean preciseTiming) {
	
		super(totalTime, timeUnit, preciseTiming);
		
		// A single measured value is attributed entirely to processing time, so command and
		// response times stay -1.
		processingTimeNanos = totalTimeNanos;
		responseTimeNanos = commandTimeNanos = -1;
		
	}
	
	/**
	 * <p>Creates an <tt>APDUTiming</tt> object with the specified command send time, Smart Card 
	 * processing time and response receive time, given in the specified time unit, and an accuracy 
	 * flag. Negative values mark the respective time as unknown. The total time is the sum of the known 
	 * times.</p>
	 *
	 * @param	commandTime			time measured when sending a command APDU
	 * @param	processingTime	time measured when the card is processing the command
	 * @param	responseTime		time measured when receiving the response APDU
	 * @param	timeUnit				The unit of the given times
	 * @param	preciseTiming		Specifies whether the time might be reliable or not
	 * */ 
	public APDUTiming(long commandTime, long processingTime, long responseTime, TimeUnit timeUnit, boolean preciseTiming) {
	
		// Passing -1 keeps the superclass from setting a total, because the total is derived from
		// the parts below.
		super(-1, timeUnit, preciseTiming);
		
		// A negative input becomes -1 (unknown). A known value is converted to nanoseconds, so 3
		// ms becomes 3_000_000 ns, and a negative conversion result is clamped to Long.MAX_VALUE.
		this.commandTimeNanos = (commandTime >= 0) ? NANOSECONDS.convert(commandTime, timeUnit) : -1;
		if (commandTime >= 0 && commandTimeNanos < 0)
			commandTimeNanos = Long.MAX_VALUE;
			
		this.processingTimeNanos = (processingTime >= 0) ? NANOSECONDS.convert(processingTime, timeUnit) : -1;
		if (processingTime >= 0 && processingTimeNanos < 0)
			processingTimeNanos = Long.MAX_VALUE;
			
		this.responseTimeNanos = (responseTime >= 0) ? NANOSECONDS.convert(responseTime, timeUnit) : -1;
		if (responseTime >= 0 && responseTimeNanos < 0)
			responseTimeNanos = Long.MAX_VALUE;

		// The total must be computed before the start and stop fields are set, because both are
		// derived from totalTimeNanos.
		updateTotalTime();
		
		// update the timing's start and stop time values
		if (totalTimeNanos >= 0) {
		
			// This creates a start/stop span ending now, so merge has real endpoints. For example,
			// a total of 5_000_000 ns with nanoTime 1_000_000_000 gives start 995_000_000.
			long stopTime = System.nanoTime();
			long startTime = stopTime - totalTimeNanos;
			
			// special handling if the start time would become negative
			if (startTime < 0) {
			
				// merge treats a negative start as unset, so the span is moved to start at 0 while
				// keeping its length.
				startTime = 0;
				stopTime = totalTimeNanos;
				
			}
			
      Reflector.setField(TIMING_START_TIME, this, startTime);
      Reflector.setField(TIMING_STOP_TIME, this, stopTime);
			
		}
		
	}

  /**
   * <p>Returns the command transmission time in this timing object&apos;s time unit.</p>
	 *
	 * @return	the command transmission time or {@code -1} if unknown
	 * @see #getCommandTimeAs(TimeUnit)
	 * @see #getProcessingTime()
	 * @see #getResponseTime()
	 * */
	public long getCommandTime() {
	
		return getCommandTimeAs(timeUnit);
		
	}
	
  /**
   * <p>Returns the command transmission time in the given {@link TimeUnit}.</p>
	 *
	 * @param	timeUnit	the unit of time to convert to
	 * @return	The command transmission time or {@code -1} if unknown
	 * @see	#getCommandTime()
	 * @see	#getProcessingTimeAs(TimeUnit)
	 * @see	#getResponseTimeAs(TimeUnit)
	 * */
	public synchronized long getCommandTimeAs(TimeUnit timeUnit) {
	
		// -1 passes through unchanged, and only known times are converted and rounded into the
		// requested unit.
		return (commandTimeNanos >= 0) ? convertTimeRounded(commandTimeNanos, NANOSECONDS, timeUnit) : -1;
		
	}

  /**
   * <p>Returns the processing time in this timing object&apos;s time unit.</p>
	 *
   * <p>The processing time is the time the card spent computing after getting the command
   * <tt>APDU</tt> and before answering it.</p>
	 *
	 * @return	the processing time or {@code -1} if unknown
	 * @see	#getProcessingTimeAs(TimeUnit)
	 * @see	#getCommandTime()
	 * @see	#getResponseTime()
	 * */
	public long getProcessingTime() {
	
  	return getProcessingTimeAs(timeUnit);
		
	}
	
  /**
   * <p>Returns the processing time in the given {@link TimeUnit}.</p>
	 *
   * <p>The processing time is the time the card spent computing after getting the command
   * <tt>APDU</tt> and before answering it.</p>
	 *
	 * @param	timeUnit	the unit of time to convert to
	 * @return	The processing time or {@code -1} if unknown
	 * @see	#getProcessingTime()
	 * @see	#getCommandTimeAs(TimeUnit)
	 * @see	#getResponseTimeAs(TimeUnit)
	 * */
	public synchronized long getProcessingTimeAs(TimeUnit timeUnit) {
	
		return (processingTimeNanos >= 0) ? convertTimeRounded(processingTimeNanos, NANOSECONDS, timeUnit) : -1;
		
	}
	
  /**
   * <p>Returns the response transmission time in this timing object&apos;s time unit.</p>
	 *
	 * @return	the response transmission time in this timing object's time unit or {@code 
	 *   -1} if unknown
	 * @see	#getResponseTimeAs(TimeUnit)
	 * @see	#getProcessingTime()
	 * @see	#getCommandTime()
	 * */
	public long getResponseTime() {
	
		return getResponseTimeAs(timeUnit);
		
	}
	
  /**
   * <p>Returns the response transmission time in the given {@link TimeUnit}.</p>
	 *
	 * @param	timeUnit	the unit of time to convert to
	 * @return	The response transmission time or {@code -1} if unknown
	 * @see	#getResponseTime()
	 * @see	#getProcessingTimeAs(TimeUnit)
	 * @see	#getCommandTimeAs(TimeUnit)
	 * */
	public synchronized long getResponseTimeAs(TimeUnit timeUnit) {
	
		return (responseTimeNanos >= 0) ? convertTimeRounded(responseTimeNanos, NANOSECONDS, timeUnit) : -1;
		
	}
	
	/**
	 * <p>Two <tt>APDUTiming</tt> objects are equal if their total, command, processing and response 
	 * times, compared in nanoseconds, are equal.</p>
	 * 
	 * @param	o				The object to compare
	 * @return	The result of the comparison
	 */
	public boolean equals(Object o) {
	
		boolean equals = (o instanceof APDUTiming);
		
		if (equals) {
		
			APDUTiming timingToCompare = (APDUTiming)o;
			
			// All comparisons are done in nanoseconds, so unknown parts (-1) must match exactly.
			// Time unit and precision are not compared.
			equals = (getTotalTimeAs(NANOSECONDS) == timingToCompare.getTotalTimeAs(NANOSECONDS))
				&& (getCommandTimeAs(NANOSECONDS) == timingToCompare.getCommandTimeAs(NANOSECONDS))
				&& (getProcessingTimeAs(NANOSECONDS) == timingToCompare.getProcessingTimeAs(NANOSECONDS))
				&& (getResponseTimeAs(NANOSECONDS) == timingToCompare.getResponseTimeAs(NANOSECONDS));
			
		}
		
		return equals;
		
	}
	
	/**
	 * <p>Returns the current timing value formatted for log export, using the log time unit.</p>
	 *
	 * <p>The times are zero-padded to 5 digits.</p>
	 *
	 * @return	The timing value
	 * @see java.lang.Object
	 */
	public String toString() {
	
		StringBuilder toStringBuilder = new StringBuilder("elapsed APDU time");
		
		if (totalTimeNanos != -1) {
		
			TimeUnit timeUnit = getLogTimeUnit();
			
			toStringBuilder.append(" (").append(preciseTiming ? "precise" : "imprecise").append(")")
				.append(" [").append(logTimeUnitToString()).append("]: ")
				.append(String.format("%1$05d", convertTimeRounded(totalTimeNanos, NANOSECONDS, timeUnit)));
			
			// The C/P/R breakdown is printed only if it adds information. That means a command or
			// response part is known, or processing is known and either differs from the total or
			// is precise. Example: "elapsed APDU time (precise) [<unit>]: 00012 (C: 00002, P:
			// 00008, R: -)".
			if (commandTimeNanos >= 0 || responseTimeNanos >= 0
					|| (processingTimeNanos >= 0 && (preciseTiming || processingTimeNanos != totalTimeNanos))) {
			
				toStringBuilder.append(" (C: ").append((commandTimeNanos >= 0) ? String.format("%1$05d", convertTimeRounded(commandTimeNanos, NANOSECONDS, timeUnit)) : '-')
				.append(", P: ").append((processingTimeNanos >= 0) ? String.format("%1$05d", convertTimeRounded(processingTimeNanos, NANOSECONDS, timeUnit)) : '-')
				.append(", R: ").append((responseTimeNanos >= 0) ? String.format("%1$05d", convertTimeRounded(responseTimeNanos, NANOSECONDS, timeUnit)) : '-')
				.append(")");
				
			}
			
		} else {
		
			toStringBuilder.append(": n/a");
			
		}
		
		return toStringBuilder.toString();
		
	}
	
	/**
	 * <p>Stops this timing. The measured total time is taken as processing time, command and response 
	 * time become unknown.</p>
	 * 
	 * @see Timing#stop()
	 */
	@Override
	public synchronized void stop() {
	
		super.stop();
		// This reattributes the measured total as processing time, as the single-value constructor
		// does, and discards any earlier partial times.
		processingTimeNanos = totalTimeNanos;
		responseTimeNanos = commandTimeNanos = -1;
		
	}
	
	/**
	 * <p>Combines this instance's time value with the specified one to a single value spanning from the 
	 * earliest known start time to the latest stop time. The result of this method is an imprecise 
	 * <tt>APDUTiming</tt> object with the same time unit as this instance.</p>
	 * 
	 * @param	timing	The <tt>APDUTiming</tt> object to merge with
	 * @return	The combined timing value
	 * @throws	IllegalArgumentException	if {@code timing} is no <tt>APDUTiming</tt>
	 * @see Timing#merge(Timing)
	 */
	public APDUTiming merge(Timing timing) {
	
		// A null argument fails here with a NullPointerException from getClass().
		if (!(timing instanceof APDUTiming))
			throw new IllegalArgumentException("cannot merge with timing of type " + ClassUtil.getSimpleClassName(timing.getClass()));
      
    long startNanos, stopNanos, totalNanos;
    // Each start/stop pair is read under its own timing's lock, taking one lock at a time, so
    // that both pairs are read consistently.
    long thisStartNanos, thisStopNanos;
    synchronized (this) {
      thisStartNanos = (Long) Reflector.getField(TIMING_START_TIME, this);
      thisStopNanos  = (Long) Reflector.getField(TIMING_STOP_TIME, this);
    }
    synchronized (timing) {

      long timingStartNanos = (Long)Reflector.getField(TIMING_START_TIME, timing);
      long timingStopNanos   = (Long)Reflector.getField(TIMING_STOP_TIME, timing);

      // The merged start is the earliest non-negative start. If either start is negative (unset),
      // the larger one is used, so starts of 100 and -1 give 100.
      startNanos = Math.min(thisStartNanos, timingStartNanos);
      long minStopNanos = Math.min(thisStopNanos, timingStopNanos);
      if (startNanos < 0)
        startNanos = Math.max(thisStartNanos, timingStartNanos);
      stopNanos = Math.max(thisStopNanos, timingStopNanos);

      // If either stop is negative, meaning that timing was not stopped, the merged total and stop
      // are both -1.
      if (minStopNanos >= 0) {

        totalNanos = stopNanos - startNanos;
        if (totalNanos < 0)  // special case if integer overflow occurs
          totalNanos = Long.MAX_VALUE;

      } else {

        totalNanos = stopNanos = -1;

      }
    }
		
		// The result uses this timing's unit and is always imprecise. Its total becomes processing
		// time, and the partial times of both inputs are dropped.
		APDUTiming mergedTiming = new APDUTiming((totalNanos >= 0) ? convertTimeRounded(totalNanos, NANOSECONDS, timeUnit) : -1, timeUnit, false);
      
    // The merged span is written after construction, replacing whatever the constructor produced.
    Reflector.setField(TIMING_START_TIME, mergedTiming, startNanos);
    Reflector.setField(TIMING_STOP_TIME, mergedTiming, stopNanos);
      
		return mergedTiming;
		
	}
	
	// total time is the sum of the known partial times, or -1 if none is known
	protected synchronized final void updateTotalTime() {
		
		if (commandTimeNanos >= 0 || processingTimeNanos >= 0 || responseTimeNanos >= 0) {
		
			totalTimeNanos = (commandTimeNanos >= 0) ? commandTimeNanos : 0;
			
			if (processingTimeNanos >= 0) {
			
				totalTimeNanos += processingTimeNanos;
				// Both addends are non-negative, so a negative sum can only come from overflow,
				// and the total saturates at Long.MAX_VALUE. For example, C=2 ms, P unknown and
				// R=3 ms gives 5 ms.
				if (totalTimeNanos < 0)  // special case if integer overflow occurs
					totalTimeNanos = Long.MAX_VALUE;
					
			}
			
			if (responseTimeNanos >= 0) {
			
				totalTimeNanos += responseTimeNanos;
				if (totalTimeNanos < 0)  // special case if integer overflow occurs
					totalTimeNanos = Long.MAX_VALUE;
					
			}
			
		} else {
		
			totalTimeNanos = -1;
			
		}
		
	}
	
}

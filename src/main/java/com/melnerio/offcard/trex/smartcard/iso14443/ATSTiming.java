package com.melnerio.offcard.trex.smartcard.iso14443;

import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * A subclass of Timing which prints the timing in a format suitable for ATS transmissions.
 * 
 */
public class ATSTiming extends Timing
{
//******************************************************************************
//                                    FIELDS
//******************************************************************************

    /** Field <code>startTime</code> of the class Timing */
    private static final Field TIMING_START_TIME = Reflector.getAccessibleField(Timing.class, "startTime");
    /** Field <code>stopTime</code> of the class Timing */
    private static final Field TIMING_STOP_TIME = Reflector.getAccessibleField(Timing.class, "stopTime");

//******************************************************************************
//                                  CONSTRUCTORS
//******************************************************************************

    /**
     * Creates and initializes a new <code>ATSTiming</code> object with the default
     * time unit of {@link java.util.concurrent.TimeUnit#MILLISECONDS MILLISECONDS}.
     */
    public ATSTiming()
    {
        this(TimeUnit.MILLISECONDS);
    }

    /**
     * Creates and initializes a new <code>ATSTiming</code> object.
     * 
     * @param timeUnit the time unit used by this <code>ATSTiming</code>; must not be {@code null}
     */
    public ATSTiming(TimeUnit timeUnit)
    {
        // A total time of -1 marks the timing as not measured; toString prints it as n/a.
        this(-1, timeUnit, false);
    }

    /**
     * Creates and initializes a new <code>ATSTiming</code> object.
     * 
     * @param totalTime the duration measured by this <code>ATSTiming</code> in the given <code>timeUnit</code>
     * @param timeUnit the time unit used by this <code>ATSTiming</code>; must not be {@code null}
     * @param preciseTiming the (im)precision of this <code>Timing</code>
     */
    public ATSTiming(long totalTime, TimeUnit timeUnit, boolean preciseTiming)
    {
        super(totalTime, timeUnit, preciseTiming);
    }

//******************************************************************************
//                                   METHODS
//******************************************************************************

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("ATS transmission time");
        // A negative total means not measured. The value is zero-padded to five digits, e.g. 42
        // becomes "00042".
        if (this.totalTimeNanos >= 0)
        {
            sb.append(" (").append(this.preciseTiming ? "precise" : "imprecise")
                .append(") [").append((logTimeUnitToString())).append("]: ")
                .append(String.format("%1$05d", convertTimeRounded(this.totalTimeNanos, TimeUnit.NANOSECONDS, getLogTimeUnit())));
        }
        else
        {
            sb.append(": n/a");
        }
        return sb.toString();
    }

    /**
     * Merges this timing and the specified timing into a timing that spans from the earlier
     * start time to the later stop time of both timings.
     * <p>
     * The resulting timing is precise only if both timings are precise.
     * If either timing is not yet stopped, the resulting timing is <i>n/a</i>.
     * <p>
     * The unit of the resulting Timing object will always be the same as this timing object.
     * 
     * @param otherTiming the other Timing
     * @return the newly created resulting Timing
     * @throws IllegalArgumentException when the other timing is not of type {@code ATSTiming}
     */
    @Override
    public ATSTiming merge(Timing otherTiming)
    {
        // check if otherTiming is correct object type
        if (!(otherTiming instanceof ATSTiming))
        {
            throw new IllegalArgumentException("cannot merge with timing of type " +
                                                        ClassUtil.getSimpleClassName(otherTiming.getClass()));
        }
        
        // lock the other timing to stop it from changing concurrently
        ATSTiming other = (ATSTiming)otherTiming;
        ATSTiming timing;
        // Each timing's monitor is held in turn, never both at once, so each start and stop pair
        // is consistent while it is read.
        // Start and stop are read reflectively from the base class's fields; a negative value
        // is treated as unset.
        long thisStartTime;
        long thisStopTime;
        synchronized (this)
        {
            thisStartTime = (Long)Reflector.getField(TIMING_START_TIME, this);
            thisStopTime = (Long)Reflector.getField(TIMING_STOP_TIME, this);
        }
        synchronized (otherTiming)
        {
            long otherStartTime = (Long)Reflector.getField(TIMING_START_TIME, other);
            long otherStopTime = (Long)Reflector.getField(TIMING_STOP_TIME, other);
            
            long totalTime;
            long startTime = Math.min(thisStartTime, otherStartTime);
            long minStopTime = Math.min(thisStopTime, otherStopTime);
            // The minimum picks the earlier start. If that is negative, one start is unset, so the
            // other is used. If both are unset, the value stays negative.
            if (startTime < 0)
            {
                // if one start time is n/a, use non-n/a value as start time
                startTime = Math.max(thisStartTime, otherStartTime);
            }
            long stopTime = Math.max(thisStopTime, otherStopTime);
            // Both timings are stopped only if the smaller stop time is non-negative.
            if (minStopTime >= 0)
            {
                // both timings are stopped
                totalTime = stopTime - startTime;
                // A negative difference can only come from long overflow, so it is clamped to the
                // maximum.
                if (totalTime < 0)
                {
                    // totalTime overflowed, set it to maximum
                    totalTime = Long.MAX_VALUE;
                }
            }
            else
            {
                // either timing is unstopped or both are; either way, this makes the resulting timing unstopped
                totalTime = -1;
                stopTime = -1;
            }
            
            // The total is converted into this timing's unit. The result is precise only if both
            // inputs are.
            timing = new ATSTiming(totalTime < 0 ? -1 : this.timeUnit.convert(totalTime, TimeUnit.NANOSECONDS), this.timeUnit,
                                   this.preciseTiming & other.preciseTiming);
            // Start and stop are written directly so the merged object reports the combined span
            // rather than one derived from the total.
            Reflector.setField(TIMING_START_TIME, timing, startTime);
            Reflector.setField(TIMING_STOP_TIME, timing, stopTime);
        }
        return timing;
    }
}

/*
 * Holds the timing of one PPS exchange. stop takes the wall-clock time, then replaces the total
 * with the card's reported working time when that is positive, and marks it precise. toString
 * formats the total for logs. merge combines two PPS timings by reading and writing Timing's
 * private startTime and stopTime through reflection.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.CommandTimings;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

class IFDSIMISO7816PPSTiming extends Timing {
    /**
     * Both fields are resolved once, when the class loads, and are reused for every merge.
     */
    private static final Field TIMING_START_TIME = Reflector.getAccessibleField(Timing.class, "startTime");
    private static final Field TIMING_STOP_TIME = Reflector.getAccessibleField(Timing.class, "stopTime");

    @Override
    public String toString() {
        StringBuilder builder;

        builder = new StringBuilder("elapsed PPS time");
        // A negative total is shown as n/a; otherwise the total is zero-padded to five digits in
        // the log unit, so 42 prints as 00042.
        if (totalTimeNanos >= 0) {
            builder.append(" (").append(preciseTiming ? "precise" : "imprecise").append(") [")
                .append(logTimeUnitToString()).append("]: ").append(String.format("%1$05d", convertTimeRounded(
                    totalTimeNanos, TimeUnit.NANOSECONDS, getLogTimeUnit())));
        } else {
            builder.append(": n/a");
        }

        return builder.toString();
    }

    @Override
    public IFDSIMISO7816PPSTiming merge(Timing other) {
        // Only another PPS timing can be merged; any other Timing subclass raises
        // IllegalArgumentException.
        if (!(other instanceof IFDSIMISO7816PPSTiming)) {
            throw new IllegalArgumentException("cannot merge with timing of type " +
                ClassUtil.getSimpleClassName(other.getClass()));
        }

        long thisStartTime, thisStopTime, otherStartTime, otherStopTime, startTime, earliestStopTime, stopTime;
        long totalTime;
        IFDSIMISO7816PPSTiming merged;

        // Each timing is locked while its start and stop are read, so they form one pair; one lock
        // is held at a time, so two threads merging a into b and b into a cannot deadlock.
        synchronized (this) {
            thisStartTime = (Long) Reflector.getField(TIMING_START_TIME, this);
            thisStopTime = (Long) Reflector.getField(TIMING_STOP_TIME, this);
        }
        synchronized (other) {
            otherStartTime = (Long) Reflector.getField(TIMING_START_TIME, other);
            otherStopTime = (Long) Reflector.getField(TIMING_STOP_TIME, other);
            // A negative start counts as unset. Example: starts 100 and -1 give min -1, so the
            // fallback max gives 100. Stops 500 and 300 give an earliest stop of 300, which is
            // non-negative, so stop is 500 and total is 400. If either stop is negative, stop and
            // total become -1. A start after the stop gives Long.MAX_VALUE.
            startTime = Math.min(thisStartTime, otherStartTime);
            earliestStopTime = Math.min(thisStopTime, otherStopTime);
            startTime = startTime >= 0 ? startTime : Math.max(thisStartTime, otherStartTime);
            stopTime = Math.max(thisStopTime, otherStopTime);
            if (earliestStopTime >= 0) {
                totalTime = stopTime - startTime;
                if (totalTime < 0) {
                    totalTime = Long.MAX_VALUE;
                }
            } else {
                stopTime = -1;
                totalTime = -1;
            }

            merged = new IFDSIMISO7816PPSTiming();
            // The total is derived from start and stop only, so a card-reported total in either
            // input is not carried into the result.
            merged.totalTimeNanos = totalTime;
            Reflector.setField(TIMING_START_TIME, merged, startTime);
            Reflector.setField(TIMING_STOP_TIME, merged, stopTime);
        }

        return merged;
    }

    synchronized void stop(CommandTimings timing) {
        super.stop();

        // For example, a workingTime of 800 µs sets the total to 800,000 ns; with zero or less,
        // the wall-clock total from super.stop stays.
        if (timing.workingTime > 0) {
            this.preciseTiming = true;
            this.totalTimeNanos = TimeUnit.NANOSECONDS.convert(timing.workingTime, TimeUnit.MICROSECONDS);
        }
    }
}

package com.melnerio.offcard.util;

/**
 * Used to measure elapsed time.
 */
public class Stopwatch
{
    /**
     * Creates a new stopwatch.
     */
    public Stopwatch()
    {

    }

    /**
     * Resets the stopwatch.
     * 
     * @return Reference to this stopwatch.
     */
    public Stopwatch reset()
    {
        // A start time of -1 is the marker for "never started", which getElapsedTime reports as 0.
        _startTime = -1;
        _stopTime = -1;
        _running = false;

        return this;
    }

    /**
     * Starts the stopwatch.
     * 
     * @return Reference to this stopwatch.
     */
    public Stopwatch start()
    {
        // Calling start again restarts from now. The previous stop time is ignored while the
        // stopwatch runs.
        _startTime = System.currentTimeMillis();
        _running = true;

        return this;
    }

    /**
     * Stops the stopwatch
     * 
     * @return Reference to this stopwatch.
     */
    public Stopwatch stop()
    {
        // Stopping without a prior start still gives 0 elapsed time, because the start time
        // remains -1.
        _stopTime = System.currentTimeMillis();
        _running = false;

        return this;
    }

    /**
     * Gets the elapsed time in milliseconds. If the stopwatch is running, this
     * is the time since it was last started; if it is stopped, it is the time
     * between the last start and stop. Returns 0 if it was never started.
     * 
     * @return The elapsed time in milliseconds.
     */
    public long getElapsedTime()
    {
        long time = 0;
        // Not started at all, so no time elapsed
        if (_startTime == -1)
        {
            return 0;
        }

        if (_running)
        {
            // Elapsed time is measured against the wall clock, read again on each call.
            time = System.currentTimeMillis() - _startTime;
        }
        else
        {
            time = _stopTime - _startTime;
        }

        return time;
    }

    /** The time the stopwatch was started. */
    private long _startTime = -1;

    /** The time the stopwatch was stopped. */
    private long _stopTime = -1;

    /** Determines, if the stopwatch is currently running. */
    private boolean _running = false;
}

package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.TRexLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Class <code>BufferingHandler</code> keeps all {@link java.util.logging.LogRecord}s in memory until
 * they are replayed by calling the {@link #replay(Logger)} method. The handler keeps about 6000 log
 * records. If more are published, the handler drops log records in the middle of the buffer.
 * <p>
 * In this case, the handler adds one additional <code>LogRecord</code> containing the information that
 * logging-information was skipped.
 */

final class BufferingHandler extends Handler
{
    private List<LogRecord> buffer = new ArrayList<LogRecord>(128);

    @Override
    public void publish(LogRecord record)
    {
        // Locks on the shared logger so that publishing and replaying never interleave on the
        // buffer.
        synchronized(TRexLogger.LOGGER)
        {
            if (record != null)
                this.buffer.add(record);

            // prevent memory overflow
            if (this.buffer.size() > 6000)
            {
                // Holds the buffer at 6000 records. At 6001 it removes two, then inserts one
                // marker at index 3000 (6001 - 2 + 1 = 6000). The oldest and newest records are
                // kept.
                this.buffer.remove(3000);
                this.buffer.remove(3001);
                this.buffer.add(3000,
                    new LogRecord(Level.SEVERE, "... logging info dropped ..."));
            }
        }
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
        this.buffer = null;
    }

    /**
     * Writes all buffered logging information in the given <code>Logger</code>.
     *
     * @param logger
     * the <code>Logger</code> to write the logging information to.
     */
    void replay(Logger logger)
    {
        synchronized(TRexLogger.LOGGER)
        {
            // Detached first so that records logged during replay are not published back into the
            // list being iterated.
            logger.removeHandler(this);
            for (LogRecord logRecord : this.buffer)
                logger.log(logRecord);
            this.buffer.clear();
        }
    }
}

package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.NotLogged;

/**
 * Base class for data managers that belong to a command set.
 *
 * <p>A data manager instance is created by the special method
 * {@link CommandSet#createDataManager() CommandSet.createDataManager()}.</p>
 *
 * <h4>Logging in a Data Manager</h4>
 * The methods <code>logXY(data)</code> are the preferred way for actions
 * performed by the test system itself. Also if a the test system wants to log
 * some data (independed of a test result), these methods should be used:
 *
 * <pre><blockquote>
 *   logInfo("Changing session flag NEW to OLD");
 *   ...
 *   logDebug("ERROR STATUS: " + Integer.toHexString(errorCode));
 *   ...
 *   logError("...tidy up data, otherwise test cannot continue");
 * </blockquote></pre>
 *
 */
public abstract class DataManager<CS extends CommandSet> extends RestrictedCreation implements Loggable
{

    private static final String METHOD_LOG_ERROR = "logError";
    private CS                  commandSet;

    static
    {
        // Names CommandSet.createDataManager() as the factory through which DataManager instances
        // are created.
        RestrictedCreation.setCreatingFactoryMethod(DataManager.class, CommandSet.class.getSimpleName() + ".createDataManager()");
    }

    protected DataManager()
    {
    }

    final void setCommandSet(CommandSet commandSet)
    {
        assert commandSet != null : "command set may not be null";
        // This is an unchecked cast, so the command set's type is not verified here.
        this.commandSet = (CS) commandSet;
    }

    /**
     * Gets the specific command set for this data manager implementation.
     *
     * @return the command set instance that creates and uses this data manager
     *         (always non-null)
     */
    @Final
    @NotLogged
    public CS getCommandSet()
    {
        return commandSet;
    }

    /** {@inheritDoc} */
    @Override
    public final void logError(String message)
    {
        // Fetched before logging; with no current test, only the log entry is written.
        TestElementAnchor testContext = getTestContext().getCurrentTest();
        log(METHOD_LOG_ERROR, LogEvent.ERROR, message);

        if (testContext != null)
        {
            testContext.updateState(TestState.FAILED_INTERNAL);
        }

        /*
         * debug support for easy stack access
         */
        try
        {
            // Throws only when assertions are enabled; otherwise logError returns normally after
            // logging and marking the test.
            assert false : message;
        }
        catch (AssertionError ex)
        {
            // remove this method from the stack
            StackTraceElement[] st = ex.getStackTrace();
            // Strips logError's own frame so the trace starts at the caller. Because logError is
            // final, its frame's class is always DataManager. For example, 5 frames become 4.
            if (st.length > 0 && DataManager.class.getName().equals(st[0].getClassName()) && METHOD_LOG_ERROR.equals(st[0].getMethodName()))
            {
                StackTraceElement[] st2 = new StackTraceElement[st.length - 1];

                for (int i = 0; i < st2.length; i++)
                {
                    st2[i] = st[i + 1];
                }

                ex.setStackTrace(st2);
            }
            throw ex;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void logWarning(String message)
    {
        TestElementAnchor testContext = getTestContext().getCurrentTest();
        log("logWarning", LogEvent.WARNING, message);

        if (testContext != null)
        {
            testContext.updateState(TestState.PASSED_WARNING);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void logInfo(String message)
    {
        log("logInfo", LogEvent.INFO, message);
    }

    /** {@inheritDoc} */
    @Override
    public final void logDebug(String message)
    {
        log("logDebug", LogEvent.DEBUG, message);
    }

    private void log(String logMethodName, LogEvent severity, String message)
    {
        // Logs under the class and method that ClassUtil reports as the caller of the named log
        // method, not under DataManager.
        ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(getClass(), logMethodName, false);
        TRexLogger.LOGGER.logp(severity, caller.clazz, caller.methodName, message);
    }
}

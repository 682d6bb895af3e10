package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * <code>CommandSet</code> is the base class for any command set. All command sets have to extend this
 * class. Command sets are used as encapsulation mechanism for commands related to one logical unit
 * under test.
 * <p>
 * <code>CommandSet</code> instances are only constructed by the system. Thus there is no public
 * constructor available for classes extending <code>CommandSet</code>. However, objects of this type
 * can be created on demand by calling <code>createCommandSet()</code> in {@link TestContext}.
 * <p>
 * Example of a <code>CommandSet</code> implementation for a typical card application:
 * <pre><code> public class DemoCommandSet extends CommandSet
 * {
 *     private Transport mTransport;
 *
 *     public void setTransport(Transport transport)
 *     {
 *          mTransport = transport;
 *     }
 *
 *     public Transport getTransport()
 *     {
 *          return this.mTransport;
 *     }
 * }</code></pre>
 */

public abstract class CommandSet
    extends RestrictedCreation
    implements Loggable
{
    //###############################
    // internal fields and members
    //###############################

    private static final String METHOD_LOG_ERROR = "logError";

    static
    {
        // Registers the factory name for CommandSet with RestrictedCreation, built here as
        // "TestContext.createCommandSet()".
        RestrictedCreation.setCreatingFactoryMethod(CommandSet.class,
            TestContext.class.getSimpleName() + ".createCommandSet()");
    }

    /**
     * CommandSets should only be created via the createCommandSet() factory method present
     * in the {@link TestContext} class.
     */
    protected CommandSet()
    {
    }

    /**
     * Returns the <code>TestContext</code> of the current test run.
     *
     * @return
     * the accordant test context of the current test run.
     */
    protected @Final @NotLogged @Deprecated TestContext getContext()
    {
        return TRex.getCurrentTestRun().getContext();
    }

    /**
     * Creates a new data manager of the given class.<br>
     * The created data manager is configured using the current test context's configuration.
     *
     * @param <DM>
     * class of the data manager to be returned.
     * @param managerClass
     * the data manager class object.
     * @param args
     * optional arguments for the given data manager class' constructor.
     * @return
     * a freshly created data manager of the given data manager class.
     */
    @Final
    protected <DM extends DataManager<? extends CommandSet>>
    DM createDataManager(Class<DM> managerClass,
        @LogFormat(format=Form.VAR_ARGS) Object... args)
    {
        DM manager = null;
        TestContext testContext = this.getTestContext();
        try
        {
            manager = LogWrapper.newInstance(managerClass, args);
        }
        catch (Exception exception)
        {
            TRexLogger.LOGGER.logp(LogEvent.ERROR, this.getClass(),
                    "createDataManager", "failed to create data manager "
                    + managerClass.getName(), exception);
            if (testContext.getCurrentTest() != null)
                testContext.getCurrentTest().updateState(TestState.
                        FAILED_INTERNAL);
            // The failure is logged, the test is marked FAILED_INTERNAL and an assertion error
            // stops execution, whether or not assertions are enabled.
            throw new AssertionError(exception);
        }

        // configure the data manager if possible
        try
        {
            // Only managers implementing Configurable are configured. Their section path is
            // "DataManager/" plus the simple class name, e.g. "DataManager/MyManager".
            if (manager instanceof Configurable)
            {
                Configuration configuration = testContext.getConfiguration();
                ((Configurable)manager).configure(configuration.getSection(
                        DataManager.class.getSimpleName() + "/"
                        + ClassUtil.getSimpleClassName(managerClass)),
                        configuration);
            }
        }
        catch (Exception exception)
        {
            TRexLogger.LOGGER.logp(LogEvent.ERROR, this.getClass(),
                    "createDataManager", "failed to configure data manager "
                    + managerClass.getName(), exception);
            if (testContext.getCurrentTest() != null)
                testContext.getCurrentTest().updateState(TestState.FAILED_INTERNAL);
            assert false : exception;
        }

        // check if command set type argument matches the command set that created the data manager
        Type superType = managerClass.getGenericSuperclass();
        // Climbs past non-generic superclasses to the first parameterized one. For example,
        // MyManager extends BaseManager extends DataManager<MyCommandSet> ends at
        // DataManager<MyCommandSet>. Reaching past Object yields null, which fails the check
        // below.
        while (superType instanceof Class<?>)
            superType = ((Class<?>)superType).getGenericSuperclass();
        if (superType instanceof ParameterizedType == false)
        {
            assert false : "cannot handle generic super class ("
                + superType + "), it is not parameterized";
        }
        else
        {
            ParameterizedType parameterizedSuperType =
                (ParameterizedType)superType;
            // The first parameterized superclass must be DataManager itself, so an intermediate
            // generic class such as BaseManager<T> is not accepted.
            if (parameterizedSuperType.getRawType() != DataManager.class)
            {
                assert false : "cannot handle super class ("
                    + parameterizedSuperType.getRawType()
                    + "), it should be " + DataManager.class;
            }
            else
            {
                Type[] cmdTypes =
                    parameterizedSuperType.getActualTypeArguments();
                // The command set is attached only when the single type argument is this command
                // set's class or one of its supertypes.
                if (cmdTypes.length == 1 && cmdTypes[0] instanceof Class<?>
                    && ((Class<?>)cmdTypes[0]).isAssignableFrom(this.getClass()))
                {
                    manager.setCommandSet(this);
                }
                else if (cmdTypes.length != 1)
                {
                    assert false : "cannot handle type arguments " + LogUtil.toString(
                            cmdTypes);
                }
                else
                {
                    assert false : "command set type must be "
                        + ClassUtil.getClassName(this.getClass()) + " but is "
                        + cmdTypes[0];
                }
            }
        }

        return manager;
    }

    @Override
    public final void logError(String message)
    {
        TestElementAnchor currentTest =
            this.getTestContext().getCurrentTest();

        // trigger error logging
        this.log(METHOD_LOG_ERROR, LogEvent.ERROR, message);

        // mark state as failed
        if (currentTest != null)
        {
            currentTest.updateState(TestState.FAILED_INTERNAL);
        }

        // With assertions disabled nothing is thrown, and logError returns normally after logging
        // and marking the test.
        try
        {
            assert false : message; // throws an assertion error if assertions are enabled
        }
        catch (AssertionError error)
        {
            // modify stack trace: remove this method from the trace so that the caller
            // that reported the error is on top
            StackTraceElement[] trace = error.getStackTrace();

            // Drops only the top frame, and only when it is this method, so the caller that
            // reported the error appears first in the trace.
            if (trace.length > 0 && CommandSet.class.getName().equals(trace[0].getClassName()) &&
                METHOD_LOG_ERROR.equals(trace[0].getMethodName()))
            {
                // Copies every frame but the first, e.g. a trace of 5 frames becomes 4.
                StackTraceElement[] newTrace = new StackTraceElement[trace.length - 1];

                for (int i = 0; i < newTrace.length; ++i)
                {
                    newTrace[i] = trace[i+1];
                }

                error.setStackTrace(newTrace);
            }
            throw error;
        }
    }

    @Override
    public final void logWarning(String message)
    {
        TestElementAnchor currentTest =
            this.getTestContext().getCurrentTest();

        // trigger warning logging
        this.log("logWarning", LogEvent.WARNING, message);

        // mark state as warning
        if (currentTest != null)
        {
            // A warning sets PASSED_WARNING, whereas logError sets FAILED_INTERNAL.
            currentTest.updateState(TestState.PASSED_WARNING);
        }
    }

    @Override
    public final void logInfo(String message)
    {
        // trigger info logging
        this.log("logInfo", LogEvent.INFO, message);
    }

    @Override
    public final void logDebug(String message)
    {
        // trigger debug logging
        this.log("logDebug", LogEvent.DEBUG, message);
    }

    /**
     * Logs the given message in the test log with the given log event level.
     *
     * @param methodName
     * name of the method to derive the logging class from.
     * @param event
     * the type of log event which triggered this call.
     * @param message
     * the message to be logged.
     */
    private void log(String methodName, LogEvent event, String message)
    {
        // The method name is used to locate the caller. It must match the public logging method
        // actually invoked, so renaming logInfo, logError and the others requires updating these
        // strings and METHOD_LOG_ERROR.
        ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(
                this.getClass(), methodName, false);
        TRexLogger.LOGGER.logp(event, caller.clazz, caller.methodName, message);
    }
}

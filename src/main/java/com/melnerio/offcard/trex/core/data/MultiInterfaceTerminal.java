/*
 * Base for terminals that cannot create a session themselves: their own session types are fixed to
 * DataUnit, NoResponse and Object, and createSession always throws. Subclasses build
 * single-interface terminals through the two createSingleInterfaceTerminal helpers instead, either
 * from a given class or from an implementation class named in the Terminal configuration section.
 * In both cases Factory receives this terminal and a line-name suffix. Both helpers log the call
 * and its result, and log any RuntimeException or Error before rethrowing it.
 */
package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A terminal implementation that does not know the data type it talks with and therefore cannot create a {@link Session}
 */
public abstract class MultiInterfaceTerminal<TS extends Session<TC, TR, TI>,
                                             TC extends DataUnit,
                                             TR extends Response<TR, ?>,
                                             TI>
                      extends Terminal<Session<DataUnit, NoResponse, Object>,
                                       DataUnit,
                                       NoResponse,
                                       Object,
                                       TS,
                                       TC,
                                       TR,
                                       TI> {
	/**
	 * Used to get the class loader of the Terminal section, so implementation classes named there
	 * can be loaded.
	 */
	private static final Method CONFIG_SECTION_GET_CLASS_LOADER =
	                Reflector.getAccessibleMethod(ConfigSection.class, "getClassLoader");

	protected MultiInterfaceTerminal(final String physicalLineName) {
		super(physicalLineName);
	}

	@Override
	@Final
	public Session<DataUnit, NoResponse, Object> createSession(TestContext testContext) {
		// Always throws, since this terminal has no data type of its own to open a session with.
		throw new UnsupportedOperationException("cannot create target session for "
		                + ClassUtil.getSimpleClassName(getClass()));
	}

	public static MultiInterfaceTerminal<?, ?, ?, ?> getInstance(final String physicalLineName) {
		// Delegates lookup by physical line name to Terminal, passing MultiInterfaceTerminal as
		// the expected class.
		return Terminal.getInstance(physicalLineName, MultiInterfaceTerminal.class);
	}

	public static MultiInterfaceTerminal<?, ?, ?, ?> getInstanceByAlias(final String physicalLineNameAlias) {
		return Terminal.getInstanceByAlias(physicalLineNameAlias, MultiInterfaceTerminal.class);
	}

	/**
	 * Creates the given class directly through Factory; no configuration is read and no
	 * configure() call is made.
	 */
	protected static final <T extends Terminal<?, ?, ?, ?, ?, ?, ?, ?>> T createSingleInterfaceTerminal(
	                final MultiInterfaceTerminal<?, ?, ?, ?> multiInterfaceTerminal,
	                final Class<T> singleInterfaceTerminalClass,
	                final String physicalLineNameSuffix) {
		LogUtil.logInvoke(MultiInterfaceTerminal.class, "createSingleInterfaceTerminal",
		                singleInterfaceTerminalClass, multiInterfaceTerminal, physicalLineNameSuffix);

		try {
			final T terminal =
			                Factory.getInstance(singleInterfaceTerminalClass, multiInterfaceTerminal, physicalLineNameSuffix);

			LogUtil.logInvocationResult(MultiInterfaceTerminal.class, "createSingleInterfaceTerminal", terminal);

			return terminal;
		}
		catch (final RuntimeException runtimeExc) {
			LogUtil.logInvocationCaught(MultiInterfaceTerminal.class, "createSingleInterfaceTerminal", runtimeExc);
			throw runtimeExc;
		}
		catch (final Error error) {
			LogUtil.logInvocationCaught(MultiInterfaceTerminal.class, "createSingleInterfaceTerminal", error);
			throw error;
		}
	}

	/**
	 * The value under terminalClassKey in section Terminal names the implementation class, loaded
	 * with that section's class loader and checked to be a subtype of
	 * singleInterfaceTerminalClass. After Factory creates it, a Configurable result is configured
	 * from section Terminal/<terminalClassKey>; e.g. key X reads Terminal's value X and configures
	 * from Terminal/X.
	 */
	protected static final <T extends Terminal<?, ?, ?, ?, ?, ?, ?, ?>> T createSingleInterfaceTerminal(
	                final MultiInterfaceTerminal<?, ?, ?, ?> multiInterfaceTerminal,
	                final Class<T> singleInterfaceTerminalClass,
	                final String terminalClassKey,
	                final String physicalLineNameSuffix) {
		LogUtil.logInvoke(MultiInterfaceTerminal.class, "createSingleInterfaceTerminal",
		                singleInterfaceTerminalClass, multiInterfaceTerminal, terminalClassKey, physicalLineNameSuffix);

		try {
			Class<? extends T> terminalImplementationClass = null;

			final ConfigSection terminalConfig =
			                TRex.getCurrentTestRun().getConfiguration().getSection(Terminal.class.getSimpleName());
			final String terminalImplementationClassName = terminalConfig.getValue(terminalClassKey, (String) null);

			final ClassLoader cfgClassLoader =
			                (ClassLoader) Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, terminalConfig);

			// A missing entry is logged here rather than thrown.
			if (terminalImplementationClassName == null) {
				LogUtil.logError("no match of class " + ClassUtil.getSimpleClassName(singleInterfaceTerminalClass)
				                + " for type '" + terminalClassKey + "' found in "
				                + terminalConfig);
			}

			try {
				terminalImplementationClass =
				                Class.forName(terminalImplementationClassName, true,
				                                cfgClassLoader).asSubclass(singleInterfaceTerminalClass);

				// A non-public class is only reported and is still passed to Factory.
				if (!Modifier.isPublic(terminalImplementationClass.getModifiers())) {
					LogUtil.logError("class " + terminalImplementationClassName + " for type '" + terminalClassKey
					                + "' is not public" + " (from " + terminalConfig + ')');
				}
			}
			catch (final ClassNotFoundException runtimeExc) {

				// Lookup failures are logged instead of thrown.
				LogUtil.logError("class not found: " + terminalImplementationClassName
				                + " (for type '" + terminalClassKey + "' from " + terminalConfig + ')');
			}
			catch (final ClassCastException runtimeExc) {
				LogUtil.logError("class " + terminalImplementationClassName + " is not of type "
				                + ClassUtil.getSimpleClassName(singleInterfaceTerminalClass)
				                + " (for type '" + terminalClassKey + "' from " + terminalConfig + ')');
			}

			final T result = Factory.getInstance(terminalImplementationClass, multiInterfaceTerminal, physicalLineNameSuffix);

			// Exceptions from configure() are logged, and the terminal is returned regardless.
			if (result instanceof final Configurable configurableResult) {
				final Configuration config = TRex.getCurrentTestRun().getConfiguration();
				final ConfigSection configSection =
				                config.getSection(Terminal.class.getSimpleName() + '/' + terminalClassKey);

				try {
					configurableResult.configure(configSection, config);
				}
				catch (final Exception configurationException) {
					LogUtil.logError("failed to configure class " + ClassUtil.getSimpleClassName(terminalImplementationClass)
					                + " from " + configSection, configurationException);
				}
			}

			LogUtil.logInvocationResult(MultiInterfaceTerminal.class, "createSingleInterfaceTerminal", result);

			return result;
		}
		catch (final RuntimeException runtimeExc) {
			LogUtil.logInvocationCaught(MultiInterfaceTerminal.class, "createSingleInterfaceTerminal", runtimeExc);
			throw runtimeExc;
		}
		catch (final Error error) {
			LogUtil.logInvocationCaught(MultiInterfaceTerminal.class, "createSingleInterfaceTerminal", error);
			throw error;
		}
	}
}

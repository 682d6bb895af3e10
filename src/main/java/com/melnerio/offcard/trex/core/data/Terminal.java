package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.Closeable;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;

/**
 * A factory for {@link Session}s of specific subtypes. An implementation may
 * distinguish different instances by a subtype string passed to
 * {@link #Terminal(String)}.
 * <p>
 * <i>Terminal</i>s are meant to be obtained by invoking the static
 * {@link #getInstance(String, Class)} or
 * {@link #getInstanceByAlias(String, Class)} methods.
 * 
 * @param <S> the {@link Session} type created for this terminal.
 * @param <C> the {@link DataUnit} type supported by the {@link Terminal}.
 * @param <R> the {@link Response} type sent by this terminal.
 * @param <I> the internal {@link Response} representation.
 * @param <TS> the {@link Session} type createable by the terminal itself.
 * @param <TC> the {@link DataUnit} type supported by the {@link Terminal}'s own sessions.
 * @param <TR> the {@link Response} type sent by this terminal's own sessions.
 * @param <TI> the internal {@link Response} representation in the terminal's own sessions.
 */
public abstract class Terminal<S extends Session<C, R, I>, C extends DataUnit, R extends Response<R, ?>, I, 
		TS extends Session<TC, TR, TI>, TC extends DataUnit, TR extends Response<TR, ?>, TI> 
		extends RestrictedCreation implements Closeable {

	/**
	 * Used both for the lookup and in the error message for an undefined alias.
	 */
	private static final String ALIAS_SECTION_NAME = "Terminal/Aliases";

	/**
	 * Adapter-specific string to qualify another instance of this adapter.
	 */
	private String subType;

	/**
	 * Flag which indicates whether this instance is closed or not. By default
	 * this flag is initialised to {@code false} and can only be set to
	 * {@code true} by the method {@link #close()}.
	 */
	private boolean closed = false;

	static {
		//
		// allow for terminals to be created solely from getInstance()
		//
		setCreatingFactoryMethod(Terminal.class, Terminal.class.getSimpleName()+".getInstance()");
	}

	/**
	 * Creates a new instance, setting the optional parameter which can be
	 * used by implementations to distinguish different instances.
	 * 
	 * @param subType
	 *            the subtype of this Terminal instance.
	 */
	protected Terminal(String subType) {

		// Null when the id passed to getInstance had no slash.
		this.subType = subType;
	}

	/**
	 * Returns this instance's {@link #Terminal(String) subtype}.
	 * 
	 * @return the subtype string.
	 */
	@NotLogged
	public String getSubType() {

		return subType;
	}

	/**
	 * Returns the version info of the wrapped Smart Card terminal.
	 * 
	 * @return the terminal version string.
	 */
	public abstract String getTerminalVersion();

	/**
	 * Marks this <i>Terminal</i> as closed.
	 */
	@Override
	public void close() {

		// by default do nothing but setting the closed flag

		closed = true;
	}

	/**
	 * This method indicates whether the {@link #close()} method was invoked for
	 * this instance. Defaults to {@code false} after instantiation.
	 * 
	 * @return {@code true} if the {@link #close()} method was invoked,
	 *         {@code false} otherwise.
	 */
	@Override
	@NotLogged
	public boolean isClosed() {

		return closed;
	}

	/**
	 * Creates a new {@link Session} instance which is specific for the
	 * {@link Terminal} to which it is bound.
	 * 
	 * @param testCtx the TestCase context.
	 * 
	 * @return the new {@link Session} instance.
	 */
	public abstract S createSession(TestContext testCtx);

	/**
	 * Creates a new terminal-specific {@link Session} instance, as opposed to
	 * the sessions created by {@link #createSession(TestContext)}.
	 * 
	 * @param testCtx the TestCase context.
	 * 
	 * @return the new {@link Session} instance. Can be null if the terminal does not support its own sessions.
	 */
	public TS createTerminalSession(TestContext testCtx) {
		// Subclasses that support their own sessions override this; the default supports none.
		return null;
	}

	@Override
	public String toString() {

		StringBuilder buffer = new StringBuilder(ClassUtil.getSimpleClassName(getClass()));
		// A null subtype omits the brackets, e.g. "Foo" instead of "Foo[bar]".
		if (this.subType != null) {
			buffer.append('[').append(this.subType).append(']');
		}
		return buffer.toString();
	}

	//
	// static factory methods
	//

	/**
	 * Factory method for {@link Terminal} instances.
	 * 
	 * @param id
	 *            the id identifying the implementation to use. Consists
	 *            of the implementation class' name and optionally the name of
	 *            the subtype. In order to distinguish between the class name
	 *            and the subtype, these two parts of the id must be separated
	 *            by a forward slash ('/'). If it is missing altogether, the
	 *            subtype is {@code null}.
	 * @param superType
	 *            the desired supertype of the instance to be created;
	 *            {@code null} is permitted. If the created instance does not
	 *            conform to the given supertype, a {@link ClassCastException}
	 *            will be thrown.
	 * 
	 * @return the new {@link Terminal} instance or an instance of a subtype of it.
	 * 
	 * @see Factory#getInstance(String, Class, String)
	 */
	public static final <T extends Terminal<?, ?, ?, ?, ?, ?, ?, ?>> T getInstance(String id, Class<T> superType) {

		LogUtil.logInvoke(Terminal.class, "getInstance", id, superType);
		try {
			T ret = null;

			// The limit of 2 splits only at the first slash, so "Foo/a/b" gives class "Foo" and
			// subtype "a/b"; without a slash the array has one element and the subtype stays null.
			String[] tmp = id.split("/", 2);
			String className = tmp[0];
			String adapterTypeSpec = tmp.length > 1 ? tmp[1] : null;

			// Factory always gets a non-null bound, falling back to Terminal.class when no
			// superType is given.
			Terminal<?, ?, ?, ?, ?, ?, ?, ?> adapter = 
					Factory.getInstance(className, (Class<? extends Terminal<?, ?, ?, ?, ?, ?, ?, ?>>) (superType != null ? superType : Terminal.class), adapterTypeSpec);

			// Only a non-null superType is checked here, throwing ClassCastException on mismatch;
			// without it the cast is unchecked and a wrong type surfaces later at the caller.
			ret = superType != null ? superType.cast(adapter) : (T) adapter;

			LogUtil.logInvocationResult(Terminal.class, "getInstance", ret);
			return ret;
		} catch (RuntimeException runtimeException) {
			// Throwables are logged and rethrown unchanged, so callers see the original exception
			// type.
			LogUtil.logInvocationCaught(Terminal.class, "getInstance", runtimeException);
			throw runtimeException;
		} catch (Error error) {
			LogUtil.logInvocationCaught(Terminal.class, "getInstance", error);
			throw error;
		}
	}

	/**
	 * Factory method for {@link Terminal} instances, looking up the id in the
	 * configuration section {@code Terminal/Aliases} of the current test run.
	 * <p>
	 * Note: This method requires the surrounding test run to be present
	 * and active on the current thread.
	 *
	 * @param alias
	 *            the alias identifying the implementation to use. If no id
	 *            is associated with that alias, an error is logged. The
	 *            associated id has the format described in
	 *            {@link #getInstance(String, Class)}.
	 * @param superType
	 *            the desired supertype of the instance to be created;
	 *            {@code null} is permitted. If the created instance does not
	 *            conform to the given supertype, a {@link ClassCastException}
	 *            will be thrown.
	 * 
	 * @return the new {@link Terminal} instance or an instance of a subtype of it.
	 * 
	 * @throws NullPointerException
	 *             if the result of the alias lookup is {@code null}.
	 * 
	 * @see Factory#getInstance(String, Class, String)
	 */
	public static final <T extends Terminal<?, ?, ?, ?, ?, ?, ?, ?>> T getInstanceByAlias(String alias,
			Class<T> superType) {

		LogUtil.logInvoke(Terminal.class, "getInstanceByAlias", alias, superType);
		try {
			Terminal<?, ?, ?, ?, ?, ?, ?, ?> adapter = null;

			// Fails with a runtime exception when no test run is current on this thread; that
			// failure is logged and rethrown like any other.
			ConfigSection aliases = TRex.getCurrentTestRun().getConfiguration().getSection(ALIAS_SECTION_NAME);

			String id = aliases.getValue(alias);

			// A missing alias is only logged, not returned early: a null id then fails in
			// getInstance at id.split with the NullPointerException documented above, which is
			// logged there and here.
			if (id == null) {
				LogUtil.logError("terminal alias '" + alias + "' not defined in configuration section ["
						+ ALIAS_SECTION_NAME + ']');
			}

			adapter = getInstance(id, superType);

			LogUtil.logInvocationResult(Terminal.class, "getInstanceByAlias", adapter);
			return (T) adapter;
		} catch (RuntimeException runtimeException) {
			LogUtil.logInvocationCaught(Terminal.class, "getInstanceByAlias", runtimeException);
			throw runtimeException;
		} catch (Error error) {
			LogUtil.logInvocationCaught(Terminal.class, "getInstanceByAlias", error);
			throw error;
		}
	}
}

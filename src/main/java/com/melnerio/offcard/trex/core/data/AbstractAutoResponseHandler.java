package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.CardMuteException;

import java.io.IOException;

/**
 * {@link AutoResponseHandler} implementation that returns all provided responses without modifications.
 *
 * @param <S> the session type
 * @param <C> the DataUnit type for transmit commands
 * @param <R> the DataUnit type resulting from transmit commands
 * @param <I> type of additional information that the session state contains
 */
@SuppressWarnings("javadoc")
public abstract class AbstractAutoResponseHandler<S extends Session<C, R, I>, C extends DataUnit, R extends Response<R, ?>, I> implements AutoResponseHandlerXX<S, C, R, I>
	{
	/**
	 * Subclasses start from pass-through behaviour and override only the callbacks they need.
	 */
	protected AbstractAutoResponseHandler()
		{
		/* intentionally empty */
		}

	// -------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns the {@link TestContext} of the current test run.
	 * @return the TestContext object
	 */
	protected final TestContext getTestContext()
		{
		// Looked up on each call from the current test run, not captured when the handler is
		// created.
		return TRex.getCurrentTestRun().getContext();
		}

	// -------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns the {@link Configuration} of the current test run.
	 * @return the Configuration object
	 */
	protected final Configuration getConfiguration()
		{
		return TRex.getCurrentTestRun().getConfiguration();
		}

	@Override
	public I handleConnect(final S session, final I  info)
		{
		return info;
		}

	@Override
	public void handleDisconnect(@SuppressWarnings("unused") final S session)
		{
		/* intentionally empty */
		}

	@Override
	public I handleReset(@SuppressWarnings("unused") final S session, final I  info)
		{
		return info;
		}

	@SuppressWarnings("deprecation")
	@Deprecated
	@Override
	public R handleResponse(@SuppressWarnings("unused") final S session, final C command,  final R  response)
		{
		return response;
		}

	@SuppressWarnings("deprecation")
	@Deprecated
	@Override
	public R handleResponse(final S session, final C correctedCommand, final C originalCommand,  final R  response)
		{
		// Forwards the original command, not the corrected one, to the deprecated three-argument
		// form.
		return handleResponse(session, originalCommand, response);
		}

	@SuppressWarnings("deprecation")
	@Override
	public R handleResponse(final S session, final C correctedCommand,final C originalCommand,  final R  originalResponse, final R correctedResponse) throws CardMuteException
		{
		// A null original response is replaced by the corrected one, so the older override still
		// receives a response when only the corrected one exists.
		return handleResponse(session, correctedCommand, originalCommand, originalResponse != null ? originalResponse : correctedResponse);
		}

	/**
	 * @deprecated override {@link AutoResponseHandlerX#handleException(Session, Action, DataUnit, DataUnit, IOException, RuntimeException)} instead
	 */
	@SuppressWarnings("unused")
	@Deprecated
	@Override
	public Object handleException(final S session, final Action action, final C command, final IOException ioException, final RuntimeException runtimeException)
		{
		// The IOException takes precedence when both are given, and either is rethrown unwrapped.
		if(ioException != null)
			throw sneakyThrow(ioException);
		else
			throw runtimeException;
		}

	@Override
	public Object handleException(final S session, final Action action, final C originalCommand, final C correctedCommand, final IOException ioException, final RuntimeException runtimeException)
		{
		// Forwards the corrected command to the deprecated form; note the parameter order is
		// original first, corrected second.
		return handleException(session, action, correctedCommand, ioException, runtimeException);
		}

	@SuppressWarnings("unchecked")
	@Override
	public AutoResponseHandler<S, C, R,  I> clone()
		{
		try
			{
			// Immutable handlers are shared rather than copied. Others get a shallow field copy
			// from Object.clone, which this Cloneable type supports, so the catch only wraps an
			// unexpected failure.
			return ClassUtil.isImmutable(this.getClass()) ? this : (AutoResponseHandler<S, C, R,  I>) super.clone();
			}
		catch(CloneNotSupportedException cnse)
			{
			throw new IllegalStateException(cnse);
			}
		}

	@Override
	public boolean equals(final Object object)
		{
		// Distinct instances are equal only when they share a class and that class is immutable; a
		// mutable handler equals only itself.
		return object != null && (this == object || (getClass() == object.getClass() && ClassUtil.isImmutable(this.getClass())));
		}

	@Override
	public final int hashCode()
		{
		// Hashing by class alone stays consistent with equals, since equal handlers always share a
		// class.
		return getClass().hashCode();
		}

	@Override
	public String toString()
		{
		return this.getClass().getSimpleName();
		}

	/**
	 * Throws the given throwable without the compiler requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
		{
		// T is inferred as an unchecked type at the call site, so a checked exception passes
		// without being declared. The RuntimeException return type only lets callers write "throw
		// sneakyThrow(...)"; it never returns.
		throw (T) thrown;
		}
	}

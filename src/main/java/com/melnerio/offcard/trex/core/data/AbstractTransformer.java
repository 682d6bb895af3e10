package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.internal.ClassUtil;

/**
 * {@link Transformer} implementation that returns all provided commands or responses without modifications.
 *
 * @param <D> DataUnit type to be transformed (can be C or R for commands and responses, respectively)
 */
@SuppressWarnings("javadoc")
public abstract class AbstractTransformer<D extends DataUnit> implements Transformer<D>
	{
	protected AbstractTransformer()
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
		// Looked up on each call from the current test run, not captured when the transformer is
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

	@SuppressWarnings("unchecked")
	@Override
	public Transformer<D> clone()
		{
		try
			{
			// Immutable transformers are shared rather than copied; others get a shallow field
			// copy, and the catch only wraps an unexpected failure.
			return ClassUtil.isImmutable(this.getClass()) ? this : (Transformer<D>) super.clone();
			}
		catch(CloneNotSupportedException cnse)
			{
			throw new IllegalStateException(cnse);
			}
		}

	@Override
	public String toString()
		{
		return this.getClass().getSimpleName();
		}
	}

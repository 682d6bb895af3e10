package com.melnerio.offcard.trex.core.data;

/**
 * This interface declares methods for implementing different encoding/decoding
 * schemes. It provides a {@link #transform(DataUnit)} method that performs a
 * transformation on a given <code>D</code> and returns the transformed
 * <code>D</code>.
 * 
 * @param <D>
 *            the type of object this Transformer can transform.
 */
public interface Transformer<D extends DataUnit> extends Cloneable {

	/**
	 * Transforms the given <i>Data Unit</i> instance.
	 * 
	 * @param source
	 *            the source object to transform.
	 * 
	 * @return the transformed object.
	 */
	public D transform(D source);

	/**
	 * Explicitly overrides {@link Object#clone()}.
	 * <p>
	 * Creates a new instance of the same type and with the same parameters as
	 * this instance, properly typed without the need for casts.
	 * 
	 * @return the clone of this instance.
	 */
	public Transformer<D> clone();
}

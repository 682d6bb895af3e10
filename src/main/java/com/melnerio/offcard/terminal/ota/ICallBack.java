package com.melnerio.offcard.terminal.ota;

import com.melnerio.offcard.util.Bytes;

/**
 * Interface for ICallBack caches.
 */
public interface ICallBack {
	
	/**
	 * Add Bytes.
	 * @param bytes
	 * 			Bytes to add.
	 * @return
	 * 			true on success; otherwise false.
	 */
	public boolean add(Bytes bytes);
	
	/**
	 * Remove bytes.
	 * @return
	 * 			Bytes, or null on error.
	 */
	public Bytes remove();
	
	/**
	 * Get all stored Bytes as array of Bytes.
	 * @return
	 * 			Array of bytes or zero length array.
	 */
	public Bytes[] toArray();

	/**
	 * Clear ICallBack cache.
	 */
	public void clear();
	
	/**
	 * Get array and clear cache in a synchronized context.
	 * @return
	 * 			Array of bytes or zero length array.
	 */
	public Bytes[] toArrayAndClear();
}

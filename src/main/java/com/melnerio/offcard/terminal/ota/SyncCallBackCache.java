package com.melnerio.offcard.terminal.ota;

import com.melnerio.offcard.util.Bytes;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * FIFO buffer of Bytes; add, remove, toArray, clear and toArrayAndClear lock on this instance.
 */
public class SyncCallBackCache implements ICallBack {

	LinkedList cache;
	
	public SyncCallBackCache() {
		this.cache=new LinkedList();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.ota.ICallBack#add(com.melnerio.offcard.util.Bytes)
	 */
	public synchronized boolean add(Bytes bytes) {
		return cache.add(bytes);
	}
	
	/* (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.ota.ICallBack#remove()
	 */
	public synchronized Bytes remove() {
		// An empty list makes removeFirst throw; that is swallowed, so null means the cache is
		// empty.
		Bytes retVal=null;
		try {
			retVal = (Bytes) cache.removeFirst();
		} catch (NoSuchElementException nsee) {
		}		
		return retVal;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.ota.ICallBack#toArrayAndClear()
	 */
	public synchronized Bytes[] toArrayAndClear() {
		// Both steps run under one lock, so no add lands between the copy and the clear and gets
		// lost.
		Bytes[] retVal=toArray();
		clear();
		return retVal;
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.ota.ICallBack#toArray()
	 */
	public synchronized Bytes[] toArray() {
		return (Bytes[]) cache.toArray(new Bytes[0]);
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.ota.ICallBack#clear()
	 */
	public synchronized void clear() {
		cache.clear();
	}

}

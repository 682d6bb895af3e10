package com.melnerio.offcard.trex.core.data;

/**
 * Marker interface for objects that process one specific kind of {@link InsertToken}.
 *
 */
public interface Inserter<T> {
}

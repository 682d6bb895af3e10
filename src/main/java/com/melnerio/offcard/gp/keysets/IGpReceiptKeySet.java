package com.melnerio.offcard.gp.keysets;

/**
 * GPSoft interface for GlobalPlatform Receipt key sets and derivation key sets.
 * 
 */
public interface IGpReceiptKeySet extends IGpKeySet {
}

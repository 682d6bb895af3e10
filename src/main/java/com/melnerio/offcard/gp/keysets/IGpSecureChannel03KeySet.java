package com.melnerio.offcard.gp.keysets;

/**
 * GPSoft interface for GlobalPlatform secure channel protocol 03 master key sets
 * and derivation static key sets.
 * 
 */
public interface IGpSecureChannel03KeySet extends IGpSecureChannelKeySet {

}

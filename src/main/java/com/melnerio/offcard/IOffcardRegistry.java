package com.melnerio.offcard;

/**
 * Common marker type for OFFCARD registries.
 */
public interface IOffcardRegistry 
{
}

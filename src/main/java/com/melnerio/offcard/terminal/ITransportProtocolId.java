package com.melnerio.offcard.terminal;

/**
 * Base interface for specifying a card connection transportation protocol identifier. 
 * Possible implementations are e.g. for ISO multi-protocol cards:
 * <ul>
 * <li>T=0</li>
 * <li>T=1</li>
 * </ul>
 */
public interface ITransportProtocolId
{
}

package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.Immutable;

/**
 * Immutable auto PPS handler that accepts the negotiated PPS only if it is valid and
 * corresponds with the proposed PPS.
 */
@Immutable
public final class SuccessfulPPSExchangeHandler extends AbstractAutoPPSHandler<APDUSession> {

  /**
   * Asserts that the negotiated PPS is valid and corresponds with the proposed PPS, and returns it.
   * Throws an AssertionError if the negotiated PPS has been rated as invalid or if its
   * protocol, divider, SPU usage or PPS3 byte differ from the proposed PPS.
   */
  @Override
  public PPS handlePPS(final APDUSession channel, final PPS pps, final PPS negotiated) {
    // Returns the negotiated PPS. Mismatches raise AssertionError only when assertions are
    // enabled.
    return negotiated.checkOK(pps);
  }
}

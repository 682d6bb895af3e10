/*
 * Offers the same load and delete entry points as the HTTP-based command set, but each throws
 * IllegalStateException immediately without using the session or the TLV.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.net.http.HTTPClientSession;
import com.melnerio.offcard.trex.net.http.HTTPResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

public class GPNetworkRAMCommandSet extends JC3CommandSet {

  public GPNetworkRAMCommandSet() {
  }

  /**
  * This method is not yet supported!
  */
  public HTTPResponse load(HTTPClientSession session, TLV data) {
    throw new IllegalStateException("load command not implemented");
  }

  /**
  * This method is not yet supported!
  */
  public HTTPResponse delete(HTTPClientSession session, TLV data) {
    throw new IllegalStateException("delete command not implemented");
  }
}

/*
 * Declares the two content management requests a JC3 card manager sends over HTTP: loading a
 * module and deleting one. Each takes an open session and a TLV request body and returns the HTTP
 * response; subclasses supply how they are sent. The nested enum fixes the numeric file type for
 * each kind of module.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.net.http.HTTPClientSession;
import com.melnerio.offcard.trex.net.http.HTTPResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

/**
 * Command set used by the {@link JC3ApplicationManager}: sends GlobalPlatform content management
 * requests (load, install, delete) over an HTTP session.
 */
public abstract class JC3CommandSet extends CommandSet {

  /**
   * The kinds of JC3 application modules, as sent in the file type field (tag 0x80) of a LOAD
   * request.
   */
  public enum JC3FileType {
    CLASSIC_APP(1),
    EXTENDED_APP(2),
    WEB_APP(3);

    /**
     * The number getValue returns for the LOAD request; it is sent as is, so changing it changes
     * what the card receives.
     */
    private final int value;

    JC3FileType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  public abstract HTTPResponse load(HTTPClientSession session, TLV data);

  public abstract HTTPResponse delete(HTTPClientSession session, TLV data);
}

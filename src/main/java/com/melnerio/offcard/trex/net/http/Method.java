package com.melnerio.offcard.trex.net.http;

/*
 * %CATEGORY "HTTP"
 * <code><b>HTTP Methods</b></code>
 * Enum representing the HTTP methods
 * <p>
 */
public enum Method {
  // ************************************************************************************** TYPES AND DEFINITIONS
  OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE, CONNECT, EXTENSION_METHOD {
    @Override
    public String toString() {
      // Only EXTENSION_METHOD overrides toString; the others print their constant name, which
      // matches the method token, e.g. GET.
      return "<extension-method>";
    }
  };
}

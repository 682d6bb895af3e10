/*
 * Lists standard HTTP header field names with their exact wire spelling and sorts each one into
 * general, request, response or entity headers. Each constant overrides exactly one of the four
 * category predicates to return true, and the base versions return false, so every constant
 * belongs to one group only. toString yields the exact spelling used to look headers up by name.
 * valueOfIgnoreCase maps a raw header name back to a constant and falls back to the extension
 * constant for any name not listed.
 */
package com.melnerio.offcard.trex.net.http;

/*
 * %CATEGORY "HTTP"
 * <code><b>HTTP Header Field Names</b></code>
 * Class representing HTTP Header Field Names with method to match from String
 * to class of field definitions
 * <p>
 */
public enum HeaderFieldName {
  // ************************************************************************************** TYPES AND DEFINITIONS
  // general headers
  CACHE_CONTROL("Cache-Control") {
    // General headers can appear in both requests and responses; these constants answer true only
    // from isGeneral.
    @Override
    public boolean isGeneral() {
      return true;
    }
  },
  CONNECTION("Connection") {
    @Override
    public boolean isGeneral() {
      return true;
    }
  },
  DATE("Date") {
    @Override
    public boolean isGeneral() {
      return true;
    }
  },
  PRAGMA("Pragma") {
    @Override
    public boolean isGeneral() {
      return true;
    }
  },
  TRAILER("Trailer") {
    @Override
    public boolean isGeneral() {
      return true;
    }
  },
  TRANSFER_ENCODING("Transfer-Encoding") {
    @Override
    public boolean isGeneral() {
      return true;
    }
  },
  UPGRADE("Upgrade") {
    @Override
    public boolean isGeneral() {
      return true;
    }
  },
  VIA("Via") {
    @Override
    public boolean isGeneral() {
      return true;
    }
  },
  WARNING("Warning") {
    @Override
    public boolean isGeneral() {
      return true;
    }
  },

  // client request header fields
  ACCEPT("Accept") {
    // Request-only fields: isRequest is true and the other three predicates stay false.
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  ACCEPT_CHARSET("Accept-Charset") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  ACCEPT_ENCODING("Accept-Encoding") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  ACCEPT_LANGUAGE("Accept-Language") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  AUTHORIZATION("Authorization") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  EXPECT("Expect") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  FROM("From") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  HOST("Host") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  IF_MATCH("If-Match") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  IF_MODIFIED_SINCE("If-Modified-Since") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  IF_NONE_MATCH("If-None-Match") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  IF_RANGE("If-Range") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  IF_UNMODIFIED_SINCE("If-Unmodified-Since") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  MAX_FORWARDS("Max-Forwards") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  PROXY_AUTHORIZATION("Proxy-Authorization") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  RANGE("Range") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  REFERER("Referer") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  TE("TE") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },
  USER_AGENT("User-Agent") {
    @Override
    public boolean isRequest() {
      return true;
    }
  },

  // server response header fields
  ACCEPT_RANGES("Accept-Ranges") {
    // Response-only fields, marked through isResponse.
    @Override
    public boolean isResponse() {
      return true;
    }
  },
  AGE("Age") {
    @Override
    public boolean isResponse() {
      return true;
    }
  },
  ETAG("ETag") {
    @Override
    public boolean isResponse() {
      return true;
    }
  },
  LOCATION("Location") {
    @Override
    public boolean isResponse() {
      return true;
    }
  },
  PROXY_AUTHENTICATE("Proxy-Authenticate") {
    @Override
    public boolean isResponse() {
      return true;
    }
  },
  RETRY_AFTER("Retry-After") {
    @Override
    public boolean isResponse() {
      return true;
    }
  },
  SERVER("Server") {
    @Override
    public boolean isResponse() {
      return true;
    }
  },
  VARY("Vary") {
    @Override
    public boolean isResponse() {
      return true;
    }
  },
  WWW_AUTHENTICATE("WWW-Authenticate") {
    @Override
    public boolean isResponse() {
      return true;
    }
  },

  // entity header fields
  ALLOW("Allow") {
    // Entity fields describe the message body and answer true from isEntity.
    @Override
    public boolean isEntity() {
      return true;
    }
  },
  CONTENT_ENCODING("Content-Encoding") {
    @Override
    public boolean isEntity() {
      return true;
    }
  },
  CONTENT_LANGUAGE("Content-Language") {
    @Override
    public boolean isEntity() {
      return true;
    }
  },
  CONTENT_LENGTH("Content-Length") {
    @Override
    public boolean isEntity() {
      return true;
    }
  },
  CONTENT_LOCATION("Content-Location") {
    @Override
    public boolean isEntity() {
      return true;
    }
  },
  CONTENT_MD5("Content-MD5") {
    @Override
    public boolean isEntity() {
      return true;
    }
  },
  CONTENT_RANGE("Content-Range") {
    @Override
    public boolean isEntity() {
      return true;
    }
  },
  CONTENT_TYPE("Content-Type") {
    @Override
    public boolean isEntity() {
      return true;
    }
  },
  EXPIRES("Expires") {
    @Override
    public boolean isEntity() {
      return true;
    }
  },
  LAST_MODIFIED("Last-Modified") {
    @Override
    public boolean isEntity() {
      return true;
    }
  },

  // extension header
  EXTENSION_HEADER_FIELD_NAME("<extension-header-field-name>") {
    // The catch-all constant is grouped with entity headers, so
    // valueOfIgnoreCase("X-Custom").isEntity() returns true.
    @Override
    public boolean isEntity() {
      return true;
    }
  },

  /**
   * The semicolon ends the constant list; the field and methods below are shared by every
   * constant.
   */
  ;

  // ************************************************************************************** PRIVATE FIELDS
  private String exactName;

  // ************************************************************************************** PRIVATE CONSTRUCTOR
  HeaderFieldName(String name) {
    // Stores the exact wire spelling, including case, such as ETag or WWW-Authenticate.
    exactName = name;
  }

  // ************************************************************************************** PUBLIC METHODS
  @Override
  public String toString() {
    // Returns the wire spelling rather than the constant name, so CONTENT_TYPE prints as
    // Content-Type; HTTPResponse.checkHeader relies on this to look headers up.
    return exactName;
  }

  public static HeaderFieldName valueOfIgnoreCase(String name) {
    // Scans the constants in declaration order without regard to case, so content-type and
    // CONTENT-TYPE both give CONTENT_TYPE.
    for (HeaderFieldName m : HeaderFieldName.values())
      if (m.exactName.equalsIgnoreCase(name))
        return m;
    // Any unmatched name yields the extension constant instead of an exception, unlike the
    // built-in valueOf. This includes null, because equalsIgnoreCase(null) is false.
    return EXTENSION_HEADER_FIELD_NAME;
  }

  /**
   * The four predicates all default to false here; each constant's body overrides only the one for
   * its group.
   */
  public boolean isGeneral() {
    return false;
  }

  public boolean isRequest() {
    return false;
  }

  public boolean isResponse() {
    return false;
  }

  public boolean isEntity() {
    return false;
  }
}

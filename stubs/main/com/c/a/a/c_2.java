// Stand-in for the obfuscated async HTTP client's response handler (com.c.a.a.c_2): onSuccess/onFailure callbacks.
package com.c.a.a;

import org.apache.http.Header;

public abstract class c_2 {
    /** onSuccess */
    public abstract void a(int statusCode, Header[] headers, byte[] responseBody);

    /** onFailure */
    public abstract void a(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}

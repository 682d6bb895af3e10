/*
 * Adds two strings, rc and q, to the response code and message; they are stored and returned as
 * given.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ResponsePrelogin extends ResponseHeader {
    private String rc;
    private String q;

    public String getRc() {
        return rc;
    }

    public void setRc(String rc) {
        this.rc = rc;
    }

    public String getQ() {
        return q;
    }

    public void setQ(String q) {
        this.q = q;
    }
}

/*
 * Server reply to a key sign-up SMS request, adding the plain string fields q and rc to the
 * ResponseHeader fields.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

/**
 * description：密钥申请短信服务器响应对象
 *
 */

public class ResponseScSignup extends ResponseHeader{
    private String q;
    private String rc;

    public String getQ() {
        return q;
    }

    public void setQ(String q) {
        this.q = q;
    }

    public String getRc() {
        return rc;
    }

    public void setRc(String rc) {
        this.rc = rc;
    }
}

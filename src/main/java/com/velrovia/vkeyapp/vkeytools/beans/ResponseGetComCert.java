/*
 * Carries a certificate string and an sn string on top of the response code and message, filled
 * only through the setters.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ResponseGetComCert extends ResponseHeader {
    private String cert;
    private String sn;

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}

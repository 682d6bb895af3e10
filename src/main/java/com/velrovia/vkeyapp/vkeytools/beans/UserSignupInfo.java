/*
 * Adds sign-up fields to those inherited from UserInfo: a certificate and its serial number as
 * strings, plus the fields Ksess, d and q, each held and returned unchanged.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

/**
 * description：用户申请密钥所需要的信息
 *
 */

public class UserSignupInfo extends UserInfo {

    private String Ksess;
    private String d;

    public String getKsess() {
        return Ksess;
    }

    public void setKsess(String ksess) {
        // The field name is capitalized while the parameter's is not, so this assignment reaches
        // the field without needing this.
        Ksess = ksess;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    private String cert;//申请证书
    private String sn;//申请证书序列号

    private String q;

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

    public String getQ() {
        return q;
    }

    public void setQ(String q) {
        this.q = q;
    }
}

/*
 * Carries token, wrapkey, private key and certificate strings plus an int restore status alongside
 * the response code and message. There is no parsing constructor, so only the setters fill them.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ResponseJWTData extends ResponseHeader {
    /**
     * 令牌
     */
    private String token;
    private String wrapkey;
    /**
     * 私钥
     */
    private String privkey;
    /**
     * 证书信息
     */
    private String cert;
    /**
     * Vkey数据恢复状态
     */
    private int restoreVkeyStatus;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getWrapkey() {
        return wrapkey;
    }

    public void setWrapkey(String wrapkey) {
        this.wrapkey = wrapkey;
    }

    public String getPrivkey() {
        return privkey;
    }

    public void setPrivkey(String privkey) {
        this.privkey = privkey;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    /**
     * 获取数据恢复状态
     *
     * @return Vkey数据恢复状态
     */
    public int getRestoreVkeyStatus() {
        return restoreVkeyStatus;
    }

    public void setRestoreVkeyStatus(int restoreVkeyStatus) {
        this.restoreVkeyStatus = restoreVkeyStatus;
    }


}

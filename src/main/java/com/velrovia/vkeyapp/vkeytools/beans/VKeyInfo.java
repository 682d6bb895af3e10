/*
 * Carries a car key application in the field names the server exchanges, and turns itself into
 * JSON with Gson. It is either built empty and filled through setters, or built from a
 * VKeyCertInfo record; VKeyCertInfo's constructor reads it back, so the two classes map each
 * other's fields.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.google.gson.Gson;

/**
 * description：车钥匙申请信息（与服务器交互的字段名即属性名）
 */
public class VKeyInfo {
    private String certId;
    private String keyType;
    private String vin;
    private String authType;
    private String limitType;
    private String limitCounts;
    private String timeStart;
    private String timeStop;
    private String signerId;
    private String userToken;
    private String phone;

    public VKeyInfo() {
    }

    /**
     * Sends the record's reqId as certId and its token as userToken; signerId is not set and stays
     * null, and a null record throws NullPointerException.
     */
    public VKeyInfo(VKeyCertInfo certInfo) {
        this.certId = certInfo.getReqId();
        this.keyType = certInfo.getKeyType();
        this.vin = certInfo.getVin();
        this.authType = certInfo.getAuthType();
        this.limitType = certInfo.getLimitType();
        this.limitCounts = certInfo.getLimitCounts();
        this.timeStart = certInfo.getTimeStart();
        this.timeStop = certInfo.getTimeStop();
        this.phone = certInfo.getPhone();
        this.userToken = certInfo.getToken();
    }

    /**
     * Gson serializes the fields under their declared names, so renaming a field changes the JSON
     * key; with a default Gson, null fields are left out of the output. A new Gson is created on
     * each call.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getLimitType() {
        return limitType;
    }

    public void setLimitType(String limitType) {
        this.limitType = limitType;
    }

    public String getLimitCounts() {
        return limitCounts;
    }

    public void setLimitCounts(String limitCounts) {
        this.limitCounts = limitCounts;
    }

    public String getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(String timeStart) {
        this.timeStart = timeStart;
    }

    public String getTimeStop() {
        return timeStop;
    }

    public void setTimeStop(String timeStop) {
        this.timeStop = timeStop;
    }

    public String getSignerId() {
        return signerId;
    }

    public void setSignerId(String signerId) {
        this.signerId = signerId;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}

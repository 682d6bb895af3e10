/*
 * Describes one request record as listed in ResponseReqHistory: the user, a validity window, key
 * and limit settings, counters, a license and serial number, and created, approved and revoked
 * times. It only stores and returns values; nothing here checks that notBefore precedes notAfter
 * or that counts stay within limits.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import java.util.Date;

public class ReqHistory {
    private String userName;
    /**
     * Dates are held by reference: the getters return the stored object itself, so changing a
     * returned Date also changes this record.
     */
    private Date notBefore;
    private Date notAfter;
    /**
     * Numeric settings default to 0 until set, so an unset value cannot be told apart from a real
     * 0.
     */
    private int keyType;
    private int limitType;
    private int limitCounts;
    /**
     * Held as an int here, while NotifyCertItem keeps its notify state as a String, so comparing
     * the two needs a conversion.
     */
    private int notifyState;
    private String license;
    private int reqRecordId;
    private int operateCounts;
    private int authType;
    private String serialNumber;
    /**
     * These three dates stay null until their setters run, so a record without an approval or
     * revocation time reads back null.
     */
    private Date createdat;
    private Date approvedat;
    private Date revokedat;

    public Date getCreatedat() {
        return createdat;
    }

    public void setCreatedat(Date createdat) {
        this.createdat = createdat;
    }

    public Date getApprovedat() {
        return approvedat;
    }

    public void setApprovedat(Date approvedat) {
        this.approvedat = approvedat;
    }

    public Date getRevokedat() {
        return revokedat;
    }

    public void setRevokedat(Date revokedat) {
        this.revokedat = revokedat;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public int getLimitType() {
        return limitType;
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }

    public int getLimitCounts() {
        return limitCounts;
    }

    public void setLimitCounts(int limitCounts) {
        this.limitCounts = limitCounts;
    }

    public int getNotifyState() {
        return notifyState;
    }

    public void setNotifyState(int notifyState) {
        this.notifyState = notifyState;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public int getReqRecordId() {
        return reqRecordId;
    }

    public void setReqRecordId(int reqRecordId) {
        this.reqRecordId = reqRecordId;
    }

    public int getOperateCounts() {
        return operateCounts;
    }

    public void setOperateCounts(int operateCounts) {
        this.operateCounts = operateCounts;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}

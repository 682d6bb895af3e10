/*
 * Holds one locally stored car key certificate record as plain mutable fields: request and
 * certificate identifiers, vehicle and owner data, usage limits, validity times, a lifecycle code,
 * a U2F trigger counter, key material and service, write and indicate UUIDs. Three constructors
 * fill it: empty, from a request id and validation type, or from a VKeyInfo. VKeyInfo's own
 * constructor maps a record back the other way. Three predicates derive decisions from the stored
 * lifecycle, U2F count and validation type, and equality rests only on id, reqId and serialNumber.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.velrovia.vkeyapp.vkeytools.types.LocalVkeyLifeCycle;
import com.velrovia.vkeyapp.vkeytools.utils.InternalConst;

import java.util.Date;
import java.util.Objects;

/**
 * description：本地车钥匙证书实体类（数据库表，id为主键）
 */
public class VKeyCertInfo {
    //U2F触发的最大次数
    private static final int MAX_U2F_TRIGGER_COUNTS = 3;

    /**
     * Compared in equals and hashCode together with reqId and serialNumber; a record not yet given
     * an id keeps the default 0.
     */
    private int id;
    /**
     * Set by the two-argument constructor; VKeyInfo(VKeyCertInfo) sends this value as its certId,
     * not the certId field below.
     */
    private String reqId;
    /**
     * Filled from VKeyInfo.getCertId by the VKeyInfo constructor.
     */
    private String certId;
    /**
     * Third field of equality; toString prints it.
     */
    private String serialNumber;
    private String keyType;
    private int keyVersion;
    private String carId;
    private String vin;
    private String name;
    private String carlicense;
    private String phone;
    private String pin;
    /**
     * Filled from VKeyInfo.getSignerId; VKeyInfo(VKeyCertInfo) does not copy it back, so the
     * outgoing signerId stays null.
     */
    private String personId;
    private String authType;
    private String limitType;
    /**
     * Kept as text as received from VKeyInfo, while usedCounts below is an int, so comparing the
     * two needs a parse.
     */
    private String limitCounts;
    private int usedCounts;
    /**
     * Start and stop of the allowed period as strings from VKeyInfo; they are separate from the
     * Date fields notBefore and notAfter, which no constructor sets.
     */
    private String timeStart;
    private String timeStop;
    private Date notBefore;
    private Date notAfter;
    /**
     * Integer code compared against LocalVkeyLifeCycle values in isAllowBuildSecureChannel; no
     * constructor sets it, so a new record holds 0.
     */
    private int lifeCycle;
    /**
     * Compared with InternalConst.VKEY_VALID_SMS by isSmsValidType; only the two-argument
     * constructor or the setter fills it.
     */
    private String validType;
    /**
     * Checked against MAX_U2F_TRIGGER_COUNTS; nothing in this class increments it, so callers
     * write the new count through the setter.
     */
    private int u2fTriggerCounts;
    private String certificate;
    private String publicKey;
    private String keyCom;
    private String keyComDeriveData;
    private String rkIndex;
    /**
     * Filled from VKeyInfo.getUserToken and sent back as userToken by VKeyInfo(VKeyCertInfo).
     */
    private String token;
    private String mac;
    /**
     * The service, write and indicate UUIDs are stored as strings, and no constructor sets them.
     */
    private String serviceUUID;
    private String writeUUID;
    private String indicateUUID;
    /**
     * Stays false until a caller sets it.
     */
    private boolean secureChannelOk;
    /**
     * A plain String despite sharing its name with the VKeyInfo class; no constructor fills it.
     */
    private String vKeyInfo;

    public VKeyCertInfo() {
    }

    /**
     * Leaves every field except reqId and validType at its default, including id 0 and lifeCycle
     * 0.
     */
    public VKeyCertInfo(String reqId, String validType) {
        this.reqId = reqId;
        this.validType = validType;
    }

    /**
     * Copies eleven VKeyInfo fields, renaming signerId to personId and userToken to token; id,
     * reqId, lifeCycle and key material stay at their defaults. A null argument throws
     * NullPointerException at the first getter call.
     */
    public VKeyCertInfo(VKeyInfo vKeyInfo) {
        this.certId = vKeyInfo.getCertId();
        this.keyType = vKeyInfo.getKeyType();
        this.vin = vKeyInfo.getVin();
        this.authType = vKeyInfo.getAuthType();
        this.limitType = vKeyInfo.getLimitType();
        this.limitCounts = vKeyInfo.getLimitCounts();
        this.timeStart = vKeyInfo.getTimeStart();
        this.timeStop = vKeyInfo.getTimeStop();
        this.phone = vKeyInfo.getPhone();
        this.personId = vKeyInfo.getSignerId();
        this.token = vKeyInfo.getUserToken();
    }

    /**
     * 只有U2F冻结或已激活的钥匙可以建立安全通道
     */
    public boolean isAllowBuildSecureChannel() {
        // Any lifecycle code other than these three gives false.
        return lifeCycle == LocalVkeyLifeCycle.U2F.getValue() || lifeCycle == LocalVkeyLifeCycle.U2F_UNSYNC.getValue()
                || lifeCycle == LocalVkeyLifeCycle.AVAIL.getValue();
    }

    /**
     * Reaching the limit already counts as exceeded: with the limit 3, counts 0 to 2 give false
     * and 3 or more give true.
     */
    public boolean isExceedU2FTimes() {
        return u2fTriggerCounts >= MAX_U2F_TRIGGER_COUNTS;
    }

    public boolean isSmsValidType() {
        // String.equals compares by content, so an equal string from any source matches.
        return InternalConst.VKEY_VALID_SMS.equals(validType);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCarlicense() {
        return carlicense;
    }

    public void setCarlicense(String carlicense) {
        this.carlicense = carlicense;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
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

    public int getUsedCounts() {
        return usedCounts;
    }

    public void setUsedCounts(int usedCounts) {
        this.usedCounts = usedCounts;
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

    public int getLifeCycle() {
        return lifeCycle;
    }

    public void setLifeCycle(int lifeCycle) {
        this.lifeCycle = lifeCycle;
    }

    public String getValidType() {
        return validType;
    }

    public void setValidType(String validType) {
        this.validType = validType;
    }

    public int getU2fTriggerCounts() {
        return u2fTriggerCounts;
    }

    public void setU2fTriggerCounts(int u2fTriggerCounts) {
        this.u2fTriggerCounts = u2fTriggerCounts;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getKeyCom() {
        return keyCom;
    }

    public void setKeyCom(String keyCom) {
        this.keyCom = keyCom;
    }

    public String getKeyComDeriveData() {
        return keyComDeriveData;
    }

    public void setKeyComDeriveData(String keyComDeriveData) {
        this.keyComDeriveData = keyComDeriveData;
    }

    public String getRkIndex() {
        return rkIndex;
    }

    public void setRkIndex(String rkIndex) {
        this.rkIndex = rkIndex;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getWriteUUID() {
        return writeUUID;
    }

    public void setWriteUUID(String writeUUID) {
        this.writeUUID = writeUUID;
    }

    public String getIndicateUUID() {
        return indicateUUID;
    }

    public void setIndicateUUID(String indicateUUID) {
        this.indicateUUID = indicateUUID;
    }

    public boolean isSecureChannelOk() {
        return secureChannelOk;
    }

    public void setSecureChannelOk(boolean secureChannelOk) {
        this.secureChannelOk = secureChannelOk;
    }

    public String getvKeyInfo() {
        return vKeyInfo;
    }

    public void setvKeyInfo(String vKeyInfo) {
        this.vKeyInfo = vKeyInfo;
    }

    @Override
    public boolean equals(Object o) {
        // Records are equal when id, reqId and serialNumber match, whatever their other fields
        // hold; because instanceof is used, subclass instances can compare equal too.
        if (this == o) return true;
        if (!(o instanceof VKeyCertInfo)) return false;
        VKeyCertInfo that = (VKeyCertInfo) o;
        return id == that.id && Objects.equals(reqId, that.reqId) && Objects.equals(serialNumber, that.serialNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so changing id, reqId or serialNumber while the
        // record sits in a hash-based collection makes it unfindable there.
        return Objects.hash(id, reqId, serialNumber);
    }

    @Override
    public String toString() {
        // Prints only identifying, limit and lifecycle fields; pin, token, certificate, publicKey,
        // keyCom and the other key fields are left out of the text.
        return "VKeyCertInfo{id=" + id + ", reqId='" + reqId + "', serialNumber='" + serialNumber + "', keyType='" + keyType
                + "', carId='" + carId + "', lifeCycle=" + lifeCycle + ", timeStart='" + timeStart + "', timeStop='" + timeStop
                + "', limitType='" + limitType + "', limitCounts='" + limitCounts + "', usedCounts=" + usedCounts
                + ", validType='" + validType + "'}";
    }
}

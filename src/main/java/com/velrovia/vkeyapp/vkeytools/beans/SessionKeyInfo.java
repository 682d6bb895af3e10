/*
 * Stores the values of one session: numeric ids and counters, the challenges exchanged with the
 * car, three session keys, a visit id and the car public key. Key material and challenges are kept
 * as strings, while ids and counters are ints. Each accessor only stores or returns its field, and
 * nothing is derived or validated. Keeping all of these values from one and the same session is up
 * to the caller.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

/**
 * description：会话密钥base64的信息
 *
 */

public class SessionKeyInfo {

    private int id;//密钥ID
    /**
     * Reads 0 until set; an int has no unset state, so 0 cannot be told apart from a real counter
     * value.
     */
    private int sessionCounter;//当前会话密钥序列号


    private String visitId;//此次会话中的访问ID
    private String carChallenge;//车辆返回挑战数
    private String appChallenge;//应用该次会话生成的挑战数

    private String sessionMacKey;//此次会话密钥中的mac密钥
    private String sessionEncKey;//此次会话密钥中的加密密钥
    private String sessionKekKey;//此次会话密钥中的密钥加密密钥

    /**
     * Unlike sessionCounter, this counter is held as a string, so comparing or incrementing it
     * needs parsing by the caller.
     */
    private String atc;//此次会话次数计数器

    private int localKeyId;//当前会话验证所用的本地密钥ID
    private String carPublicKey;//车辆公钥


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public int getSessionCounter() {
        return sessionCounter;
    }

    public void setSessionCounter(int sessionCounter) {
        this.sessionCounter = sessionCounter;
    }

    public String getCarChallenge() {
        return carChallenge;
    }

    public void setCarChallenge(String carChallenge) {
        this.carChallenge = carChallenge;
    }

    public String getAppChallenge() {
        return appChallenge;
    }

    public void setAppChallenge(String appChallenge) {
        this.appChallenge = appChallenge;
    }

    public String getSessionMacKey() {
        return sessionMacKey;
    }

    public void setSessionMacKey(String sessionMacKey) {
        this.sessionMacKey = sessionMacKey;
    }

    public String getSessionEncKey() {
        return sessionEncKey;
    }

    public void setSessionEncKey(String sessionEncKey) {
        this.sessionEncKey = sessionEncKey;
    }

    public String getSessionKekKey() {
        return sessionKekKey;
    }

    public void setSessionKekKey(String sessionKekKey) {
        this.sessionKekKey = sessionKekKey;
    }

    public String getAtc() {
        return atc;
    }

    public String getCarPublicKey() {
        return carPublicKey;
    }

    public void setCarPublicKey(String carPublicKey) {
        this.carPublicKey = carPublicKey;
    }

    public int getLocalKeyId() {
        return localKeyId;
    }

    public void setLocalKeyId(int localKeyId) {
        this.localKeyId = localKeyId;
    }

    public void setAtc(String atc) {
        this.atc = atc;
    }
}

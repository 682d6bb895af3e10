/*
 * Pairs a request id with key info held as one raw string, plus an int id; ResponseGetNotifySign
 * carries an array of these.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

/**
 * 表示一个审批项的实体类
 */
public class NeedApproveItem {
    private int id;
    private String vKeyInfo;
    private String reqId;

    /**
     * Leaves id at its default 0; only the request id and the key info text are set.
     */
    public NeedApproveItem(String reqId, String vKeyInfo) {
        this.reqId = reqId;
        this.vKeyInfo = vKeyInfo;
    }

    public NeedApproveItem() {
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getvKeyInfo() {
        return vKeyInfo;
    }

    public void setvKeyInfo(String vKeyInfo) {
        this.vKeyInfo = vKeyInfo;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }
}

/*
 * An approval item whose id is a String and whose key info is a VKeyInfo object, the shape Gson
 * fills in ResponseGetNotifySignFinal.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

/**
 * 表示一个审批项的实体类
 */
public class ResponseNeedApproveItem {
    private String id;
    private VKeyInfo vKeyInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public VKeyInfo getvKeyInfo() {
        return vKeyInfo;
    }

    public void setvKeyInfo(VKeyInfo vKeyInfo) {
        this.vKeyInfo = vKeyInfo;
    }
}

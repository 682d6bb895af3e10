/*
 * Holds an array of NeedApproveItem, whose key info is a raw string; the accessors use the name
 * needApprove.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ResponseGetNotifySign extends ResponseHeader {
    private NeedApproveItem[] needApproveItems;

    public NeedApproveItem[] getNeedApprove() {
        return needApproveItems;
    }

    public void setNeedApprove(NeedApproveItem[] needApproveItems) {
        this.needApproveItems = needApproveItems;
    }
}

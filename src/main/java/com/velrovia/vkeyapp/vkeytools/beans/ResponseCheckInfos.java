/*
 * Holds three string id arrays, for downloads, approvals and revocations, next to the response
 * code and message; arrays are stored and returned by reference.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;

import java.util.Arrays;

public class ResponseCheckInfos extends ResponseHeader {

    private String[] downloadIds;
    private String[] approveIds;
    private String[] revokeIds;

    public String[] getDownloadIds() {
        return downloadIds;
    }

    public void setDownloadIds(String[] downloadIds) {
        this.downloadIds = downloadIds;
    }

    public String[] getApproveIds() {
        return approveIds;
    }

    public void setApproveIds(String[] approveIds) {
        this.approveIds = approveIds;
    }

    public String[] getRevokeIds() {
        return revokeIds;
    }

    public void setRevokeIds(String[] revokeIds) {
        this.revokeIds = revokeIds;
    }

    @Override
    public String toString() {
        // Each array prints through Arrays.asList, and one that CheckNull treats as null prints as
        // []; e.g. downloadIds {a, b} with the others null gives downloadIds=[a,
        // b],approveIds=[],revokeIds=[]. Code and msg are not included.
        return "downloadIds=" + (CheckNull.arrayIsNull(downloadIds) ? "[]" : Arrays.asList(downloadIds).toString())
                + "," + "approveIds=" + (CheckNull.arrayIsNull(approveIds) ? "[]" : Arrays.asList(approveIds).toString())
                + "," + "revokeIds=" + (CheckNull.arrayIsNull(revokeIds) ? "[]" : Arrays.asList(revokeIds).toString());
    }
}

/*
 * Holds an array of ReqHistory records next to the response code and message.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ResponseReqHistory extends ResponseHeader {
    private ReqHistory[] records;

    public ReqHistory[] getRecords() {
        return records;
    }

    public void setRecords(ReqHistory[] records) {
        this.records = records;
    }
}

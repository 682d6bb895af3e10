/*
 * Holds an array of OperateHistory records next to the response code and message.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ResponseOperateHistory extends ResponseHeader {
    private OperateHistory[] records;

    public OperateHistory[] getRecords() {
        return records;
    }

    public void setRecords(OperateHistory[] records) {
        this.records = records;
    }
}

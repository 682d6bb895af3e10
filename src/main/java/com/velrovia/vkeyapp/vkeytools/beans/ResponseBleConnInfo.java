/*
 * Adds a MAC string and service, write and indicate UUID strings to the response code and message.
 * There is no parsing constructor, so only the setters fill these fields, and nothing checks their
 * format.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ResponseBleConnInfo extends ResponseHeader {
    private String mac;
    private String serviceUUID;
    private String writeUUID;
    private String indicateUUID;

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
}

/*
 * Holds an array of NotifyCertItem entries and an array of DenyInfo entries with the response
 * header; ResponseGetNotifyCertFinal keeps the same two fields as lists.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ResponseGetNotifyCert extends ResponseHeader {
    private NotifyCertItem[] certIds;
    private DenyInfo[] denyCerts;

    public DenyInfo[] getDenyCerts() {
        return denyCerts;
    }

    public void setDenyCerts(DenyInfo[] denyCerts) {
        this.denyCerts = denyCerts;
    }

    public NotifyCertItem[] getCertIds() {
        return certIds;
    }

    public void setCertIds(NotifyCertItem[] certIds) {
        this.certIds = certIds;
    }
}

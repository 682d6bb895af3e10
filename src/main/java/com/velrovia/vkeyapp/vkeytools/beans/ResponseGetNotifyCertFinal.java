/*
 * Same content as ResponseGetNotifyCert, a NotifyCertItem collection and a DenyInfo collection
 * under the same field names, but held as Lists; the getters return the stored lists themselves.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import java.util.List;

public class ResponseGetNotifyCertFinal extends ResponseHeader {
    private List<NotifyCertItem> certIds;
    private List<DenyInfo> denyCerts;

    public List<DenyInfo> getDenyCerts() {
        return denyCerts;
    }

    public void setDenyCerts(List<DenyInfo> denyCerts) {
        this.denyCerts = denyCerts;
    }

    public List<NotifyCertItem> getCertIds() {
        return certIds;
    }

    public void setCertIds(List<NotifyCertItem> certIds) {
        this.certIds = certIds;
    }
}

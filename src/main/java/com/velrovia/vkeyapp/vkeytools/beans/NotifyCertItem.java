/*
 * Holds an item's id and notify state, both as strings, for the certIds collections of the
 * notify-cert responses.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class NotifyCertItem {
    private String id;
    private String notifyState;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNotifyState() {
        return notifyState;
    }

    public void setNotifyState(String notifyState) {
        this.notifyState = notifyState;
    }
}

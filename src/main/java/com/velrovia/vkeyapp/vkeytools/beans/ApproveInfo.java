/*
 * Holds five approval settings as plain strings: an auth type, a limit type and count, and a start
 * and stop time. Values are stored exactly as set and read back unchanged, with no parsing or
 * checks.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ApproveInfo {
    private String authType;
    private String limitType;
    /**
     * Kept as a String, unlike the int limitCounts in ReqHistory, so any numeric use needs its own
     * parsing.
     */
    private String limitCounts;
    private String timeStart;
    private String timeStop;

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getLimitType() {
        return limitType;
    }

    public void setLimitType(String limitType) {
        this.limitType = limitType;
    }

    public String getLimitCounts() {
        return limitCounts;
    }

    public void setLimitCounts(String limitCounts) {
        this.limitCounts = limitCounts;
    }

    public String getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(String timeStart) {
        this.timeStart = timeStart;
    }

    public String getTimeStop() {
        return timeStop;
    }

    public void setTimeStop(String timeStop) {
        this.timeStop = timeStop;
    }
}

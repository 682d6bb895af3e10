/*
 * Adds challenge, sessionToken and atc strings to the response code and message. Without a parsing
 * constructor, each stays null until its setter runs, and no format is checked.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ResponseReqValidChallenge extends ResponseHeader {
    private String challenge;
    private String sessionToken;
    private String atc;

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getAtc() {
        return atc;
    }

    public void setAtc(String atc) {
        this.atc = atc;
    }
}

/*
 * Server reply to challenge verification, holding sessionToken, challenge and atc as strings
 * beside the ResponseHeader fields. Each accessor stores or returns its field unchanged.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class VerifyChallengeResponse  extends ResponseHeader {
    private String sessionToken;
    private String challenge;
    private String atc;


    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getAtc() {
        return atc;
    }

    public void setAtc(String atc) {
        this.atc = atc;
    }


    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}

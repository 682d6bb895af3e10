/*
 * Server reply to certificate verification, carrying the carChallenge, visitid and carCert strings
 * beside the ResponseHeader fields. Nothing is parsed or checked here.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class VerifyCertResponse extends ResponseHeader {
    private String carChallenge;
    private String visitid;

    private String carCert;

    public String getCarChallenge() {
        return carChallenge;
    }

    public void setCarChallenge(String carChallenge) {
        this.carChallenge = carChallenge;
    }

    public String getVisitid() {
        return visitid;
    }

    public String getCarCert() {
        return carCert;
    }

    public void setCarCert(String carCert) {
        this.carCert = carCert;
    }

    public void setVisitid(String visitid) {
        this.visitid = visitid;
    }
}

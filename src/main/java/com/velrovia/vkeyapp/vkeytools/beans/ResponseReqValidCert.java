/*
 * Adds three strings, carCert, carChallenge and visitid, to the response code and message. It has
 * no parsing constructor, so each stays null until its setter runs.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ResponseReqValidCert extends ResponseHeader {
    private String carCert;
    private String carChallenge;
    private String visitid;

    public String getCarCert() {
        return carCert;
    }

    public void setCarCert(String carCert) {
        this.carCert = carCert;
    }

    public String getCarChallenge() {
        return carChallenge;
    }

    public void setCarChallenge(String carChallenge) {
        this.carChallenge = carChallenge;
    }

    public String getVisitid() {
        return visitid;
    }

    public void setVisitid(String visitid) {
        this.visitid = visitid;
    }
}

/*
 * Server reply holding an SMS verification code string alongside the ResponseHeader fields.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

/**
 * description：短信验证码
 *
 */

public class ResponseSmsCode extends ResponseHeader {
    String smscode;

    public  ResponseSmsCode(){

    }

    public String getSmscode() {
        return smscode;
    }

    public void setSmscode(String smscode) {
        this.smscode = smscode;
    }
}

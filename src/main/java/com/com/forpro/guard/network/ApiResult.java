/*
 * Carries one request outcome from NetExecutable to its callback: an internal code, the raw body
 * bytes, and the HTTP status when the server answered with a failure status.
 */
package com.com.forpro.guard.network;

public class ApiResult {
    int code;
    byte[] body;
    int httpCode;
    public ApiResult(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }
    public ApiResult(int code,String body) {
        this(code,body.getBytes());
    }
    public void setCode(int code) {
        this.code = code;
    }
    public byte[] getBody() {
        return body;
    }
    public void setBody(byte[] body) {
        this.body = body;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    /**
     * Only internal code 100 counts as success; every other code, including 101 from
     * createUnknownError, is an error.
     */
    public boolean isSuccess(){
        return this.code==100;
    }
    public static ApiResult createUnknownError() {
        return new ApiResult(101,"net response unknown error");
    }
}

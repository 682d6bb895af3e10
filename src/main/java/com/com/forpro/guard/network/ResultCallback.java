package com.com.forpro.guard.network;

/**
 * Receives a request's final code and message; NetExecutable calls it on success too, passing the
 * success code and the response body.
 */
public interface ResultCallback {
    void onError(int code,String errInfo);
}

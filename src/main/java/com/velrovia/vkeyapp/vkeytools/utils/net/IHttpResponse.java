/*
 * Receives HttpTools results: success, an unsuccessful HTTP status, or an error with its
 * Throwable.
 */
package com.velrovia.vkeyapp.vkeytools.utils.net;

public interface IHttpResponse {

  void onSuccess(int code, Header[] headers, String responseMsg);

  void onFail(int code, Header[] headers, String responseMsg);

  void onError(int code, Header[] headers, String responseMsg, Throwable error);
}

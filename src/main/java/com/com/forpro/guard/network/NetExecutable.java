/*
 * Sends one JSON request through OkHttp and checks the response body against a SHA-256 signature
 * header. submit hashes the request body and hands the URL, hex hash and body to the task base
 * class. process then runs the request with at most one retry and returns an ApiResult whose
 * internal code records what happened. onResult turns that code into a business code and always
 * calls the callback, on success as well, so setCallback must precede submit. handleResponse and
 * verifyBody fill the same ApiResult in place.
 */
package com.com.forpro.guard.network;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.app.core.task.base.BaseTask;
import com.app.core.task.job.TaskStatus;
import com.com.forpro.guard.tools.ByteArrayUtils;
import com.com.forpro.guard.tools.Crypto;
import com.velrovia.vkeyapp.vkeytools.utils.BusinessConst;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class NetExecutable extends BaseTask<String,String,ApiResult> {
    private static final String TAG = NetExecutable.class.getSimpleName();
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Declared volatile so that a callback set before submit is visible where onResult reads it.
     */
    private volatile ResultCallback callback;
    public void setCallback(ResultCallback callback){
        this.callback=callback;
    }
    @Override
    public void onResult(ApiResult result) {
        // A null result becomes the generic error 101, which falls to the default branch of
        // handleResult.
        if(CheckNull.objectIsNull(result)){
            result = ApiResult.createUnknownError();
        }
        handleResult(result);
    }

    // maps the internal result code to the code reported to the callback
    private void handleResult(ApiResult result) {
       // error starts as the success code, so codes 150 and 160 keep it. errMsg is first the body
       // plus the internal-code suffix, and cases that assign errMsg = data drop that suffix
       // again; 103, for example, reports only the timeout text.
       int error=Integer.parseInt(BusinessConst.DEFAULT_SUCCEED);
        String errMsg =null;
        String data =new String(result.body);
        if(!result.isSuccess()){
            errMsg= data;
            errMsg=errMsg+",internal code = "+result.code;
            switch (result.code){
                case 102:{
                    // jwt token missing
                    error=Integer.parseInt(BusinessConst.DCK_REQUEST_PARAMS_INVALID_PARAMETER);
                    errMsg = data;
                    break;
                }
                case 103:{
                    // connect/write/read timeout
                    error=Integer.parseInt(BusinessConst.BASE_NET_TIMEOUT_EXCEPTION);
                    errMsg = data;
                    break;
                }
                case 105:{
                    // connection info missing
                    error=Integer.parseInt(BusinessConst.BASE_NET_CYWALL_CONNINFO_NULL);
                    errMsg = data;
                    break;
                }
                case 106:{
                    // failed to connect
                    error=Integer.parseInt(BusinessConst.BASE_NET_FAILED_TO_CONNECT);
                    errMsg = data;
                    break;
                }
                case 107:{
                    // unexpected end of stream
                    error=Integer.parseInt(BusinessConst.BASE_NET_UNEXPECTED_END_STREAM);
                    errMsg = data;
                    break;
                }
                case 110:{
                    error=Integer.parseInt(BusinessConst.BASE_NET_HTTP_RESPONSE_IS_NULL);
                    errMsg=errMsg+" , response is null";
                    break;
                }
                case 120:{
                    error=Integer.parseInt(BusinessConst.BASE_NET_HTTP_RESPONSE_FAIL);
                    errMsg=errMsg+" , server response code = "+result.getHttpCode();
                    break;
                }
                case 130:{
                    error=Integer.parseInt(BusinessConst.BASE_NET_HTTP_RESPONSE_BODY_IS_NULL);
                    errMsg=errMsg+" , response body is empty";
                    break;
                }
                case 131:{
                    // response signature verification failed
                    error=Integer.parseInt(BusinessConst.BASE_NET_HTTP_RESPONSE_SIGNATURE_FAIL);
                    break;
                }
                case 140:{
                    error=Integer.parseInt(BusinessConst.BASE_NET_HTTP_RESPONSE_BODY_READ_EXCEPTION);
                    errMsg=errMsg+" , response body is exception";
                    break;
                }
                case 150:
                case 160:{
                    // reported with code 0
                    break;
                }
                default:{
                    // Unlisted codes, such as 104 from process and 101 from createUnknownError,
                    // map to the unknown execute error and keep the internal-code suffix.
                    error= Integer.parseInt(BusinessConst.BASE_NET_UNKNOWN_EXECUTE_ERROR);
                }
            }
        }else{
            // On success the response body itself becomes the message, delivered through the same
            // onError method that reports failures.
            errMsg = data;
            error= Integer.parseInt(BusinessConst.DEFAULT_SUCCEED);
        }
        callback.onError(error,errMsg);
    }
    @Override
    public ApiResult process(String... params) {
        // retryCount rises only on the generic Throwable path; a timeout or any received response
        // leaves the loop at once.
        int retryCount=0;
        ApiResult result=null;
        for(;;){
            LogUtils.i(TAG,"NetExecutable doInBackground start loop,current retry count = "+retryCount, true);
            try {
                // Each attempt starts from a fresh result, so a failed first attempt cannot carry
                // its code or body into the retry.
                result=ApiResult.createUnknownError();
                String targetUrl = getTarget();
                // The order matches submit: params[0] is the hex SHA-256 of the body, sent as the
                // signature header, and params[1] is the body itself.
                String bodySHA256 =params[0];
                String reqBody=params[1];

                LogUtils.i(TAG,"http request body :signature = "+bodySHA256, true);
                LogUtils.i(TAG,"http request body :requestContent = "+reqBody, true);
                OkHttpClient client=SecureHttpClient.getInstance().buildClient();
                Request.Builder builder=new Request.Builder().url(targetUrl);
                builder.addHeader("Connection","close").addHeader("Content-Type","application/json").addHeader("Cache-Control","no-cache").addHeader("signature",bodySHA256);
                //添加token
                if(!(targetUrl.endsWith("/registerSdk")||targetUrl.endsWith("/reqRevokeBat"))){
                    String token=HttpTaskManager.getInstance().getJwtToken();
                    if(CheckNull.stringIsNull(token)){
                        result.setCode(102);
                        result.setBody("jwt token invalid".getBytes());
                        return result;
                    }
                    builder.addHeader("token",token);
                }
                // With an empty body no post is set, so OkHttp sends a GET carrying only the
                // headers.
                if(!CheckNull.stringIsNull(reqBody)){
                    builder.post(RequestBody.create(JSON_MEDIA_TYPE,reqBody));
                }
                Response response=client.newCall( builder.build() ).execute();
                // Code 110 is returned straight from inside the try, skipping the retry logic and
                // the end-of-process log.
                if(CheckNull.objectIsNull(response)){
                    result.setCode(110);
                    result.setBody("net response is null".getBytes());
                    return result;
                }
                handleResponse(result,response);
                break;
            }catch (SocketTimeoutException e){
                e.printStackTrace();
                String err ="net connect|write|read timeout :"+e.getMessage();
                LogUtils.e(TAG,err);
                // Timeouts are never retried; the result is rebuilt as 103 carrying the exception
                // text.
                result= new ApiResult(103,err);
                break;
            }catch (Throwable e) {
                e.printStackTrace();
                String err ="net task execute fail:"+e.getMessage();
                LogUtils.e(TAG,err);
                result= ApiResult.createUnknownError();
                result.setBody(err.getBytes());
                // The cause is recognized only from substrings of the exception message; any
                // message without them becomes 104.
                if(err.contains("connInfo == null")){
                    result.setCode(105);
                }else if(err.contains("Failed to connect to")){
                    result.setCode(106);
                }else if(err.contains("unexpected end of stream")){
                    result.setCode(107);
                }else{
                    result.setCode(104);
                }

                // retry once
                if(++retryCount<=1){
                    continue;
                }
                break;
            }
        }
        LogUtils.i(TAG,"NetExecutable doInBackground end:return final result", true);
        return result;
    }
    private void handleResponse(ApiResult result,Response response){
        // Any HTTP status outside 200–299 becomes code 120, and the status is kept in httpCode for
        // the message built in handleResult.
        if(!response.isSuccessful()){
            result.setCode(120);
            String err ="net response error: "+"response status code="+response.code()+" , net response message="+response.message();
            result.setBody(err.getBytes());
            result.setHttpCode(response.code());
            return;
        }
        String serverSignature=response.header("signature");
        ResponseBody body=response.body();
        verifyBody(result, serverSignature, body);
    }

    /**
     * Reads the whole body into memory once, because a ResponseBody can be consumed only once,
     * then hashes those same bytes for the comparison.
     */
    private void verifyBody(ApiResult result, String serverSignature, ResponseBody body) {
        if(CheckNull.objectIsNull(body)){
            result.setCode(130);
            String err ="net response body is null";
            result.setBody(err.getBytes());
            return;
        }
        try {
            byte[] bodyData = body.bytes();
            byte[] bodyDataSha256 = Crypto.getInstance().sha256(bodyData);
            LogUtils.i(TAG,"http response body server signature = "+serverSignature, true);
            LogUtils.i(TAG,"http response body local signature = "+ByteArrayUtils.bytesToHexString(bodyDataSha256), true);
            LogUtils.i(TAG,"http response body = "+new String(bodyData), true);
            // Without a signature header the body is accepted as success with no comparison; the
            // hash check runs only when the server sends one.
            if(CheckNull.stringIsNull(serverSignature)){
                LogUtils.i(TAG,"服务端返回响应头中没有signature则直接返回响应体", true);
                result.setBody(bodyData);
                result.setCode(100);
                return;
            }
            LogUtils.i(TAG,"服务端返回的响应头中有signature则先比对signature：1>signature相同则返回响应体；2>signature不同则返回验签失败", true);
            // The comparison is on hex text and ignores case, so the letter case of the header's
            // hex does not matter.
            if(!ByteArrayUtils.bytesToHexString(bodyDataSha256).equalsIgnoreCase(serverSignature)){
                String err ="http response verify fail,calculate sha256 hexString is not equals signature in response header";
                result.setBody(err.getBytes());
                result.setCode(131);
                LogUtils.e(TAG,err);
                return;
            }else{
                result.setBody(bodyData);
                result.setCode(100);
            }
        }catch(IOException e){
            e.printStackTrace();
            String err ="net response body read exception:"+e.getMessage();
            // A read failure is caught here, so it never reaches the retry path in process and
            // ends as code 140.
            result.setCode(140);
            result.setBody(err.getBytes());
        }
    }

    /**
     * Hashes the body string's bytes and passes the hex digest ahead of the body, the order
     * process reads them in; the URL becomes the task target that process gets from getTarget.
     */
    public TaskStatus submit(String url,String reqBodyData){
        byte[] bodyBytes=reqBodyData.getBytes();
        byte[] sha256=Crypto.getInstance().sha256(bodyBytes);
        return executeWithTarget(url,ByteArrayUtils.bytesToHexString(sha256),reqBodyData);
    }
}

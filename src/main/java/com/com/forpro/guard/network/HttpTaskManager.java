/*
 * Serves as the entry point for network requests. A lazily created singleton holds the base URL
 * and JWT, joins each relative path onto the base URL, and hands the request to a fresh
 * NetExecutable. setBaseUrl must be called before addTask, otherwise buildUrl throws and the
 * caller gets error 2000. NetExecutable reads the token back through getJwtToken when it builds
 * headers. Failures found while queueing are reported here through the callback, while the network
 * outcome arrives later from NetExecutable.handleResult.
 */
package com.com.forpro.guard.network;

import com.app.core.task.job.TaskStatus;
import com.velrovia.vkeyapp.vkeytools.impl.CywallSecureStorage;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import org.json.JSONObject;

public class HttpTaskManager {
    private static final String TAG = HttpTaskManager.class.getSimpleName();
    /**
     * The holder class defers creating the singleton until getInstance is first called, relying on
     * JVM class initialization to run it once.
     */
    private static final class InstanceHolder {
        private static final HttpTaskManager instance = new HttpTaskManager();
    }
    public static HttpTaskManager getInstance() {
        return InstanceHolder.instance;
    }
    private HttpTaskManager(){

    }
    String baseUrl;
    String jwtToken;
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;

    }

    /**
     * When CheckNull reports the cached token as null, it is read from secure storage under the
     * key jwtToken, so after setJwtToken(null) the next call reloads it.
     */
    public String getJwtToken() {
        if(CheckNull.stringIsNull(jwtToken)){
            jwtToken= CywallSecureStorage.getInstance().read("jwtToken");
        }
        return jwtToken;
    }

    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    /**
     * Concatenates without adding a separator, so a base ending in /api plus /login gives
     * .../api/login; the slash must come from one of the two parts.
     */
    private String buildUrl(String url){
        if(CheckNull.stringIsNull(url)){
            throw new NullPointerException("relative url can't be null");
        }
        if(CheckNull.stringIsNull(baseUrl)){
            throw new NullPointerException("base url can't be null");
        }
        return new StringBuilder().append(baseUrl).append(url).toString();

    }
    public void addTask(String relativeUrl, String reqBodyData, ResultCallback callback){
        try{
            String targetUrl=buildUrl(relativeUrl);
            // Parsing as a JSON object rejects non-object input early, which the catch below
            // reports as error 2000, and the body is re-serialized, so submit hashes and sends the
            // re-serialized text rather than the caller's original string.
            JSONObject reqBody=new JSONObject(reqBodyData);
            NetExecutable task=new NetExecutable();
            task.setCallback(callback);
            TaskStatus status=task.submit(targetUrl,reqBody.toString());
            // Running, blocked and rejected statuses are only logged, like success; only the null,
            // done, closed and unknown statuses reach the callback here, all with code 5101.
            switch (status){
                case SUCCEEDED:{
                    String successInfo="add task succeed: target = "+targetUrl+" ,params = "+reqBody.toString();
                    LogUtils.i(TAG,successInfo,true);
                    break;
                }
                case TASK_IS_RUNNING:{
                    String successInfo="add task succeed_isRunning: target = "+targetUrl+" ,params = "+reqBody.toString();
                    LogUtils.i(TAG,successInfo,true);
                    break;
                }
                case TASK_EQUAL_VALUE_RUNNING:{
                    String successInfo="add task succeed_valueRunning: target = "+targetUrl+" ,params = "+reqBody.toString();
                    LogUtils.i(TAG,successInfo,true);
                    break;
                }
                case TASK_IN_BLOCK:{
                    String successInfo="add task succeed_inBlock: target = "+targetUrl+" ,params = "+reqBody.toString();
                    LogUtils.i(TAG,successInfo,true);
                    break;
                }
                case TASK_IN_REJECT:{
                    String successInfo="add task succeed_inReject: target = "+targetUrl+" ,params = "+reqBody.toString();
                    LogUtils.i(TAG,successInfo,true);
                    break;
                }
                case TASK_IS_NULL:{
                    String failInfo="add task fail:task is null";
                    callback.onError(Integer.parseInt("5101"), failInfo);
                    LogUtils.i(TAG,"add task fail:"+failInfo,true);
                    break;
                }
                case TASK_HAVE_DONE:{
                    String failInfo="add task fail:task have done";
                    callback.onError(Integer.parseInt("5101"), failInfo);
                    LogUtils.i(TAG,"add task fail:"+failInfo,true);
                    break;
                }
                case TASK_CLOSED:{
                    String failInfo="add task fail: task queue closed";
                    callback.onError(Integer.parseInt("5101"), failInfo);
                    LogUtils.i(TAG,"add task fail:"+failInfo,true);
                    break;
                }
                default:{
                    String failInfo="add task fail:unknown error";
                    callback.onError(Integer.parseInt("5101"), failInfo);
                    LogUtils.i(TAG,"add task fail:"+failInfo,true);
                }
            }
        }catch (Exception e){
            // Any exception, including the null URL checks in buildUrl and JSON parse errors, is
            // reported once as code 2000 with its message, or "unknown error" when the message is
            // empty.
            e.printStackTrace();
            String err =CheckNull.stringIsNull(e.getMessage())?"unknown error":e.getMessage();
            callback.onError(Integer.parseInt("2000"), err);
            LogUtils.e(TAG,err, e);
        }
    }
}

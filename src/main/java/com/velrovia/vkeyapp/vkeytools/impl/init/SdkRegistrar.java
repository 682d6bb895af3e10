/*
 * Registers the SDK with the server by posting the user token, cywall id, app id and a public key
 * field to /registerSdk, then turns the reply into a ResponseJWTData handed to the caller's
 * RemoteCallback. Required inputs are checked up front and rejected with NullPointerException.
 * After that, every outcome, whether transport failure, unparsable body or missing field, reaches
 * the callback as a filled bean rather than an exception.
 */
package com.velrovia.vkeyapp.vkeytools.impl.init;

import com.com.forpro.guard.network.HttpTaskManager;
import com.com.forpro.guard.network.ResultCallback;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseJWTData;
import com.velrovia.vkeyapp.vkeytools.interfaces.RemoteCallback;
import com.velrovia.vkeyapp.vkeytools.utils.BusinessConst;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkRegistrar {

    private static final String TAG=SdkRegistrar.class.getSimpleName();

    private SdkRegistrar(){

    }
    public static SdkRegistrar getInstance() {
       return  SdkRegistrarHolder.INSTANCE;
    }

    /**
     * do sdk register
     */
    public synchronized void register(final String cywallId, final String userToken, String appId, final RemoteCallback<ResponseJWTData> remoteCallback) throws JSONException {
        // Synchronization covers only validation and queuing the task; the reply is handled in the
        // callback, whose timing is set by HttpTaskManager. appId is not checked and may be empty.
        if (CheckNull.stringIsNull(cywallId)){
            throw new NullPointerException(TAG+" cywallId can't be null");
        }
        if (CheckNull.stringIsNull(userToken)){
            throw new NullPointerException(TAG+" userToken can't be null");
        }
        if (CheckNull.objectIsNull(remoteCallback)){
            throw new NullPointerException(TAG+" remoteCallback can't be null");
        }
        JSONObject payload= new JSONObject();
        payload.put("token",userToken);
        payload.put("cywallid",cywallId);
        //pubkey is a fixed placeholder value
        payload.put("pubkey","111");
        payload.put("appId",appId);
        //send request
        HttpTaskManager.getInstance().addTask("/registerSdk", payload.toString(), new ResultCallback() {
            @Override
            public void onError(int code, String content) {
                LogUtils.i(TAG,"register dck the server response : code = "+code,true);
                ResponseJWTData jwtData=new ResponseJWTData();
                //network request failed
                if (0!=code){
                    jwtData.setCode(String.valueOf(code));
                    jwtData.setMsg(content);
                    remoteCallback.onResponse(jwtData);
                    return;
                }
                //network is valid
                JSONObject jsonObject;
                try {
                    jsonObject=new JSONObject(content);
                } catch (JSONException e) {
                    jwtData.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
                    jwtData.setMsg(content);
                    remoteCallback.onResponse(jwtData);
                    return;
                }
                // code, msg, token, wrapkey, privkey and cert are required. If any is missing,
                // getString throws, the code is replaced by the parse-exception constant and msg
                // by the raw content, while fields already set stay in the bean. For example, a
                // reply lacking cert still carries its token.
                try {
                    jwtData.setCode(jsonObject.getString("code"));
                    jwtData.setMsg(jsonObject.getString("msg"));
                    jwtData.setToken(jsonObject.getString("token"));
                    jwtData.setWrapkey(jsonObject.getString("wrapkey"));
                    jwtData.setPrivkey(jsonObject.getString("privkey"));
                    jwtData.setCert(jsonObject.getString("cert"));
                    // restoreVkeyStatus is optional and defaults to 0 when absent.
                    jwtData.setRestoreVkeyStatus(jsonObject.optInt("restoreVkeyStatus",0));
                    remoteCallback.onResponse(jwtData);
                } catch (JSONException e) {
                    jwtData.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
                    jwtData.setMsg(content);
                    remoteCallback.onResponse(jwtData);
                }
            }
        });
    }


    private static class SdkRegistrarHolder {
        private static final SdkRegistrar INSTANCE = new SdkRegistrar();
    }
}

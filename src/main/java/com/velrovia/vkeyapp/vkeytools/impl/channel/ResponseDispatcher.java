/*
 * Turns raw server bytes into JSON and routes them to a ResponseCallback. parseResponse rejects
 * null input, input that is not JSON, and JSON without a "code" field, calling onError and
 * returning null. dispatch then reads "code" as an int. The duplicate-login code triggers
 * handleDuplicateLogin, which stops cached tasks, wipes local keys and secure storage, and
 * notifies both the caller and the BLE side through the SDK that the LinkInterface holds. Every
 * other code goes to onResult unchanged.
 */
package com.velrovia.vkeyapp.vkeytools.impl.channel;

import androidx.annotation.Nullable;

import com.app.cache.task.CacheTaskManager;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.U2fMsg;
import com.velrovia.vkeyapp.vkeytools.impl.CywallSecureStorage;
import com.velrovia.vkeyapp.vkeytools.interfaces.GdBleManipulateInterface;
import com.velrovia.vkeyapp.vkeytools.interfaces.LinkInterface;
import com.velrovia.vkeyapp.vkeytools.types.SdkNotifType;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.InternalConst;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 响应分发器
 **/
public final class ResponseDispatcher {
    private final static String TAG = ResponseDispatcher.class.getSimpleName();
    /**
     * Used only by handleDuplicateLogin to reach the SDK's local key manager and BLE interface.
     */
    private LinkInterface mLinkInterface;

    public ResponseDispatcher(LinkInterface linkInterface){
        this.mLinkInterface = linkInterface;
    }

    private <T extends ResponseHeader> JSONObject parseResponse(byte[] serverResponse, ResponseCallback responseCallback) {
        JSONObject jsonObject;
        if (CheckNull.byteArrayIsNull(serverResponse)) {
            responseCallback.onError(new NullPointerException("the server response is null"));
            return null;
        }
        // Decodes the bytes with the platform default charset.
        String responseStr = new String(serverResponse);
        try {
            jsonObject = new JSONObject(responseStr);
        } catch (JSONException jsonException) {
            responseCallback.onError(jsonException);
            return null;
        }
        // optString returns an empty string for a missing key, so a missing "code" and an empty
        // "code" are both rejected here.
        String codeString = jsonObject.optString("code");
        if (CheckNull.stringIsNull(codeString)) {
            responseCallback.onError(new JSONException("response json format error: json don't have ‘code’node "));
            return null;
        }
        return jsonObject;
    }

    public <T extends ResponseHeader> void dispatch(@Nullable String tag, byte[] responseByte, ResponseCallback responseCallback) {
        JSONObject jsonObject = parseResponse(responseByte, responseCallback);
        if (CheckNull.objectIsNull(jsonObject)) return;
        LogUtils.i(TAG, jsonObject.toString(), true);
        // code stays 0 only if getString throws. A "code" that is not an integer makes parseInt
        // throw NumberFormatException out of dispatch, because it is not caught.
        int code = 0;
        try {
            code = Integer.parseInt(jsonObject.getString("code"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (code) {
            case InternalConst.USER_ID_NOT_MATCHE_CYWALLID://用户已在其他设备登录
                handleDuplicateLogin(jsonObject, responseCallback);
                break;
            default:
                // Every non-duplicate response, success or error, reports responseCode 0 and
                // false. Callers must read the real code from the JSON.
                responseCallback.onResult(0, false, jsonObject);
                break;
        }


    }

    private void handleDuplicateLogin(JSONObject responseJson, ResponseCallback responseCallback) {
        try {
            //从重复登录通知开始，告知client需要重新登陆
            CacheTaskManager.initExecutor().setRunning(false);
            mLinkInterface.getGdVkeySdkInterface().getLocalKeyMngInst().clearAll();
            CywallSecureStorage.getInstance().delete();
            //发送消息给设备，用户id和cywallId不匹配
            GdBleManipulateInterface gdBleManipulateInterface = mLinkInterface.getGdVkeySdkInterface().getGdBleManipulateInterface();
            if (null == gdBleManipulateInterface) {
                responseCallback.onError(new RuntimeException("the server response code is 10103，but you maybe not register GdBleManipulateInterface"));
            } else {
                String str = "您的账号已在另一台设备登陆";
                LogUtils.i(TAG, str, true);
                // The caller hears the result before the device is notified. A msgFromSdk failure
                // is only logged and does not reach the callback.
                responseCallback.onResult(InternalConst.USER_ID_NOT_MATCHE_CYWALLID, true, responseJson);
                U2fMsg u2fMsg = new U2fMsg(SdkNotifType.USERID_NOT_MATCHED_CYWALLID.getValueString(), str);
                try {
                    gdBleManipulateInterface.msgFromSdk(u2fMsg.toJson());
                } catch (Exception e) {
                    LogUtils.e(TAG, "mGdBleManipulateInterface.msgFromSdk error:" + e.getMessage(), e);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            responseCallback.onError(e);
        }
    }

    /**
     * responseCode is nonzero, and isDuplicateLogin true, only on the duplicate-login path.
     */
    public interface ResponseCallback {
        void onResult(int responseCode, boolean isDuplicateLogin, JSONObject jsonObject);

        void onError(Exception e);
    }
}

/*
 * Turns the server reply that lists shared key ids into a String array, alongside the
 * ResponseHeader fields. The JSON constructor requires a "sharedIds" array and copies it element
 * by element, and the accessors expose that array.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * description：查询分享的key Ids response bean
 */
public class ResponseSharedKeyIds extends ResponseHeader {
    private String[] sharedIds;

    public ResponseSharedKeyIds() {
    }

    public ResponseSharedKeyIds(JSONObject jsonObject) {
         super(jsonObject);
         JSONArray sharedIdsJsonArray = jsonObject.optJSONArray("sharedIds");
            // A missing node is fatal here: the exception is logged and then rethrown, so no
            // half-built object is returned. An empty array is accepted and yields a zero-length
            // array.
            if(CheckNull.objectIsNull(sharedIdsJsonArray)){
                String errorMes = "parse json node 'sharedIds' to 'ResponseSharedKeyIds' fail,"+
                        "the server response is don't have \u2018sharedIds\u2019node .";
                 NullPointerException e = new NullPointerException(errorMes);
                LogUtils.e(ResponseSvrVkeyInfo.class.getSimpleName(),errorMes,e);
                throw  e ;
            }
         final int len = sharedIdsJsonArray.length();
         String[] keyIds = new String[len];
            for(int i = 0; i< len; i++){
                keyIds[i] = sharedIdsJsonArray.getString(i);
            }
         setSharedIds(keyIds);
    }

    public String[] getSharedIds() {
        return sharedIds;
    }

    public void setSharedIds(String[] sharedIds) {
        this.sharedIds = sharedIds;
    }
}

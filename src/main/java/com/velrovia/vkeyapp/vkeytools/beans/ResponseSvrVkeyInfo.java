/*
 * Parses the server's vkey query reply into an array of VKeyInfo beans, alongside the
 * ResponseHeader fields. The JSON constructor reads the "vkeyInfos" array and maps each element
 * with Gson, and the accessors expose the result.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.google.gson.Gson;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * description：查询vkey服务器响应bean
 */
public class ResponseSvrVkeyInfo extends ResponseHeader {

    VKeyInfo[] vKeyInfos;

     public  ResponseSvrVkeyInfo(){   }

    public ResponseSvrVkeyInfo(JSONObject jsonObject) {
        super(jsonObject);
        JSONArray vkeyInfosJsonArray = jsonObject.optJSONArray("vkeyInfos");
        // Unlike the shared-ids reply, a missing array is only logged and leaves vKeyInfos null.
        // Callers must therefore check for null as well as for a zero-length array.
        if(CheckNull.objectIsNull(vkeyInfosJsonArray)){
            LogUtils.i(ResponseSvrVkeyInfo.class.getSimpleName(),
                    "parse json to ResponseSvrVkeyInfo bean : the server response json dons't have 'vkeyInfos' node or 'vkeyInfos' jsonArray is null",true);
        }else{
            // JSON 对象映射器, 将每个数组元素转为 VKeyInfo
            Gson jsonSerializer = new Gson();
            final int len = vkeyInfosJsonArray.length();
            VKeyInfo[] keyInfos = new VKeyInfo[len];
            for(int i = 0;i< len; i++){
                // Each element is turned back into JSON text and handed to Gson, so VKeyInfo field
                // names must match the JSON keys for their values to be filled.
                keyInfos[i] = jsonSerializer.fromJson(vkeyInfosJsonArray.get(i).toString(), VKeyInfo.class);
            }
            setvKeyInfos(keyInfos);
        }
    }

    public VKeyInfo[] getvKeyInfos() {
        return vKeyInfos;
    }

    public void setvKeyInfos(VKeyInfo[] vKeyInfos) {
        this.vKeyInfos = vKeyInfos;
    }
}

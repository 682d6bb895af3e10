/*
 * Wraps a message as a type/msg string pair and converts it to and from a JSON object with those
 * two keys. The string constructor parses input, isAvalid requires both fields to be non-empty,
 * and toJson builds the JSON form back.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class U2fMsg {
    private static   final String TAG = U2fMsg.class.getSimpleName();
    private  String type;
    private  String msg;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public U2fMsg(){

    }

    public U2fMsg(String type,String msg){
         this.type = type;
         this.msg = msg;
    }

    public U2fMsg(String jsonStr){
        try {

            // Empty input throws a NullPointerException, which the JSONException handler below
            // does not catch, so it reaches the caller. Malformed JSON is only logged and leaves
            // both fields null.
            if( CheckNull.stringIsNull(jsonStr)){
                throw new NullPointerException("U2FMsg construct method params jsonStr is null");
            }

            JSONObject u2fMsgJson = new JSONObject(jsonStr);
            // Absent keys become empty strings, which isAvalid then rejects.
            this.type = u2fMsgJson.optString("type","");
            this.msg = u2fMsgJson.optString("msg","");


        }catch (JSONException e){
            LogUtils.e(TAG,"U2FMsg construct method exception:"+e.getMessage(),e);
        }
    }

    public boolean  isAvalid(){
        if(CheckNull.stringIsNull(this.type) || CheckNull.stringIsNull(this.msg)){
            return false;
        }else{
            return true;
        }
    }


    public String  toJson(){

        try {
            JSONObject jsonObject = new JSONObject();
            // putOpt skips null values, so a field that was never set is left out of the output
            // instead of being written as null.
            jsonObject.putOpt("type",this.type);
            jsonObject.putOpt("msg",this.msg);
            String jsonString = jsonObject.toString();

            if(CheckNull.stringIsNull(jsonString)){
                LogUtils.e(U2fMsg.class.getSimpleName(),"U2FMsg to json parse exception:json toString is null");
                return "";
            }

          return   jsonString;

        }catch (JSONException e){
            LogUtils.e(U2fMsg.class.getSimpleName(),"U2FMsg to json parse exception:"+e.getMessage(),e);
        }


        return "";
    }

}

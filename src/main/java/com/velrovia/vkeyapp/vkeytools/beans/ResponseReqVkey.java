/*
 * Carries the server's reply to a vkey purchase or share request: the ResponseHeader fields plus a
 * request id and a validity type. Its integer constants tag how the holder came to have the vkey.
 * The JSON constructor fills everything in one pass, and the accessors and isValidSmsCode read the
 * result afterwards.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.velrovia.vkeyapp.vkeytools.utils.InternalConst;

import org.json.JSONObject;

/**
 * description：请求分享申购Vkey服务器响应bean
 */

public class ResponseReqVkey extends ResponseHeader {
    /**
     * 该vkey为申请人所有vkey,使用自己账号的购买权限购买的vkey
     */
    public static final int OWNER_SELF = 100;
    /**
     * 该vkey为通过share方式分享获得的有管理员权限的用户的购买的vkey
     */
    public static final int OWNER_SHARE = 101;
    /**
     * 该vkey为通过share方式分享所有的，通过共享方式借用的vkey
     */
    public static final int BORROWER_SHARE = 102;
    /**
     * 该vkey为通过Share方式分享所有的拥有管理员权限的用户的购买的vkey
     */
    public static final int OWNER_SHARE_ALL_AUTH = 103;


    private String reqId;
    private String validType;

    public  ResponseReqVkey(){

    }





    /**
     * Missing "reqId" or "validType" keys become empty strings rather than null, so only the
     * no-arg constructor leaves these fields null.
     */
    public ResponseReqVkey(JSONObject object){
         super(object);
         reqId = object.optString("reqId","");
        validType = object.optString("validType","");
    }



    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getValidType() {
        return validType;
    }

    public void setValidType(String validType) {
        this.validType = validType;
    }

    public boolean isValidSmsCode(){
        // Integer.parseInt throws NumberFormatException when code is null or not a decimal
        // integer, e.g. "12a", so this method can throw instead of returning false.
        int temp = Integer.parseInt(code);
        if(temp == InternalConst.DCK_REQVKEY_SMS_CODE_INVALID){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public String toString() {
        return "ResponseReqVkey{" +
                "reqId='" + reqId + '\'' +
                ", code='" + code + '\'' +
                ", validType='" + validType + '\'' +
                ", msg='" + getMsg() + '\'' +
                '}';
    }
}

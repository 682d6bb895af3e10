/*
 * Holds the code and msg strings that every response bean extends, and offers checks on them. Both
 * parsing constructors read the two keys with getString, which throws JSONException if either is
 * missing; the status checks later parse code as an int.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;

import org.json.JSONObject;

public class ResponseHeader {
    /**
     * Package-private rather than private, so classes in this package can read it directly.
     */
    String code;
    private String msg;

    public ResponseHeader() {
    }

    public ResponseHeader(JSONObject jsonRoot) {
        if (CheckNull.objectIsNull(jsonRoot)) {
            throw new NullPointerException("the server response is null,jsonRoot is null");
        }
        setCode(jsonRoot.getString("code"));
        setMsg(jsonRoot.getString("msg"));
    }

    /**
     * A string that passes the null check but is not valid JSON makes the JSONObject constructor
     * throw JSONException.
     */
    public ResponseHeader(String jsonString) {
        if (CheckNull.stringIsNull(jsonString)) {
            throw new NullPointerException("the server response is null");
        }
        JSONObject jsonRoot = new JSONObject(jsonString);
        setCode(jsonRoot.getString("code"));
        setMsg(jsonRoot.getString("msg"));
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * 判断是否为成功的数据
     */
    public boolean isSuccessCompariDefault() {
        // Throws NumberFormatException when code is null, empty or not an integer, as after
        // reset(); codeIsValid alone does not rule out non-numeric text.
        return Integer.parseInt(code) == 0;
    }

    public boolean isLock() {
        return Integer.parseInt(code) == 10157;
    }

    /**
     * 判断是否为有效数据
     */
    public boolean isValid() {
        return !(CheckNull.stringIsNull(msg) || CheckNull.stringIsNull(code));
    }

    public boolean codeIsValid() {
        return !CheckNull.stringIsNull(code);
    }

    public boolean msgIsValid() {
        return !CheckNull.stringIsNull(msg);
    }

    /**
     * After this, isSuccessCompariDefault and isLock throw, because parseInt cannot read an empty
     * code.
     */
    public void reset() {
        setCode("");
        setMsg("");
    }

    @Override
    public String toString() {
        return "ResponseHeader{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                '}';
    }

}

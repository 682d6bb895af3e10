/*
 * Carries the outcome of one initialization step: which source produced it, the numeric result
 * code and a readable message. Subclasses such as the cywall result set the source in their
 * constructor.
 */
package com.velrovia.vkeyapp.vkeytools.impl.init;

public class BaseInitBean {
    InitSource type;
    int code;
    String msg;

    public void setType(InitSource type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "BaseInitBean{" +
                "type=" + type +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}

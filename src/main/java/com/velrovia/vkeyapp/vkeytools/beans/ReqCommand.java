/*
 * Carries an operation type and a session counter, both stored as strings; ReqOperateCmd has the
 * same two fields.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ReqCommand {
    //操作类型
    private String op_type;
    private String session_counter;

    public String getOp_type() {
        return op_type;
    }

    public void setOp_type(String op_type) {
        this.op_type = op_type;
    }

    public String getSession_counter() {
        return session_counter;
    }

    public void setSession_counter(String session_counter) {
        this.session_counter = session_counter;
    }
}

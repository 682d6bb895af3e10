/*
 * Carries a session counter and an operation type as strings; it has the same two fields as
 * ReqCommand, declared in the other order.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ReqOperateCmd {
    private String session_counter;
    private String op_type;

    public String getSession_counter() {
        return session_counter;
    }

    public void setSession_counter(String session_counter) {
        this.session_counter = session_counter;
    }

    public String getOp_type() {
        return op_type;
    }

    public void setOp_type(String op_type) {
        this.op_type = op_type;
    }
}

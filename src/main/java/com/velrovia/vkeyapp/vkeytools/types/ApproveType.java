/*
 * Approval outcomes with fixed integer codes, agree 1 and refuse 2, read through getValue.
 */
package com.velrovia.vkeyapp.vkeytools.types;

/**
 * 审批结果：同意或拒绝
 */
public enum ApproveType {
    AGREE(1), REFUSE(2);

    private int value;

    private ApproveType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}

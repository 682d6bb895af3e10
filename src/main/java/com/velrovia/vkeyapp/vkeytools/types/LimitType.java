/*
 * Key usage limit either by time interval, code 0, or by count, code 1.
 */
package com.velrovia.vkeyapp.vkeytools.types;

/**
 * 钥匙的使用限制类型：按时间段或按次数
 */
public enum LimitType {
    INTERVAL(0), COUNT(1);

    private int value;

    private LimitType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}

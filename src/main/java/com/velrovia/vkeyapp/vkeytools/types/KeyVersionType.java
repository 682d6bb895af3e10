/*
 * Single key version constant, SGP, whose getValue returns the integer code 1.
 */
package com.velrovia.vkeyapp.vkeytools.types;

/**
 * 钥匙证书的版本类型
 */
public enum KeyVersionType {
    SGP(1);

    private int value;

    private KeyVersionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}

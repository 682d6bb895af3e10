/*
 * Maps the key kinds to their stored codes 1, 2 and 3 and looks kinds up by code.
 */
package com.velrovia.vkeyapp.vkeytools.types;

import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;

public enum VKeyType {
    OWNER(0x01), SHARE(0x02), OWNER_SHARE(0x03);
    private int value;

    private VKeyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Input that CheckNull treats as null gives null; otherwise the text is parsed as decimal, so
     * "3" gives OWNER_SHARE, "4" gives null and non-numeric text throws NumberFormatException.
     */
    public static VKeyType getVkeyType(String value) {
        if (CheckNull.stringIsNull(value)) {
            return null;
        }

        return getVkeyType(Integer.parseInt(value));
    }

    public static VKeyType getVkeyType(int value) {

        for (VKeyType keyType : VKeyType.values()) {
            if (value == keyType.getValue()) {
                return keyType;
            }
        }
        return null;
    }
}

/*
 * Gives each permission a distinct single-bit flag, from 0x0001 up to 0x200000, so flags can be
 * OR-ed into one mask, e.g. DOOR | TRUNK = 0x0001 | 0x0004 = 0x0005.
 */
package com.velrovia.vkeyapp.vkeytools.types;

public enum AuthType {
    DOOR(0x0001), WINDOW(0x0002), TRUNK(0x0004), ENGINE(0x0008), PARKING(0x0010), SEARCH(0x0020), PARKING_SEARCH(0x0040), DEVICE_A(
            0x0080), DEVICE_B(0x0100), DEVICE_C(0x0200), DEVICE_D(0x0400), DEVICE_E(0x0800), DEVICE_F(0x1000), DEVICE_G(
                    0x2000), DEVICE_H(0x4000), DEVICE_I(0x8000), DEVICE_J(0x10000), DEVICE_K(0x20000), DEVICE_L(0x40000),
    DEVICE_M(0x80000), DEVICE_N(0x100000), DEVICE_O(0x200000);

    private int value;

    private AuthType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Enum constants are shared, so a new value here changes the flag for every user.
     */
    public void setValue(int value) {
        this.value = value;
    }

}

package com.velrovia.vkeyapp.vkeytools.types;

/**
 * Command bytes for APDUs. Some constants share a byte, so a byte alone does not identify a
 * constant.
 */
public enum ApduByte {
    CLA_80(0x80), CLA_00(0x00), // CLA
    INS_SELECT(0xA4), // INS
    INS_ENC_DATA(0x12), // Send encrypted data
    INS_GET_DATA(0xCA), // 获取数据
    INS_MUTUAL_AUTH(0x82), // 双向认证
    INS_VK_OPERATE(0x70), // 虚拟钥匙管理
    INS_GET_CHALLENGE(0x84), // 获取挑战数
    P1_LAST_BLOCK(0x88), // P1
    P1_MORE_BLOCK(0x08), // P1
    P1_GET_SC_STAT(0x00), // 默认获取SC状态
    P1_BY_AID(0x04),
    P1_AUTHENTICATED(0x80), // 已认证传输
    P1_MAC(0x81), // MAC传输
    P1_ENCRYPT(0x82), // 加密传输
    P1_MAC_ENCRYPT(0x83), // 已加密传输(包括MAC)
    /**
     * Shares 0x80 with P1_AUTHENTICATED.
     */
    P1_TIP_ENCRYPT(0x80), // 二次加密多包传输
    P2_GET_SC_STAT(0xE1), // P2
    INS_TRIGGER_U2F(0x74), // 触发U2F动作
    INS_AUTH_U2F(0x76), // U2F认证
    INS_CALIB(0x78),
    INS_STORE_DATA(0xE2);

    private int value;

    private ApduByte(int value) {
        this.value = value;
    }

    /**
     * Returns the stored value without the CLA adjustment that getValue applies.
     */
    public int getOrigValue() {
        return this.value;
    }

    /**
     * For CLA bytes this returns value OR extent. Because extent is 0, CLA_80 still gives 0x80.
     */
    public int getValue() {
        int extent = 0b0000;// 0b0000 ~ 0b1111
        if (this == CLA_80 || this == CLA_00) {
            return extent | value;
        }
        return value;
    }

    /**
     * Changes the single shared constant for every caller.
     */
    public void setValue(int value) {
        this.value = value;
    }
}

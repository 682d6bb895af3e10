/*
 * Names the tag values used to build and read LV and TLV data. A tag takes one byte, such as 0x93,
 * or two, such as 0x5F37 or 0xE183, so the int from getValue does not by itself show how many
 * bytes the tag occupies.
 */
package com.velrovia.vkeyapp.vkeytools.types;

public enum VkTags {
    // LV format data
    SN_CERT_VK(0x93),

    OP_MCU_VK(0x86), UT_MCU_VK(0x87),

    // TLV format data
    SIGNATURE(0x5F37), // SE

    /**
     * Values repeat across constants: 0x85 is used twice here, 0x7F49 is also PUBLIC_KEY, and 0x81
     * serves several tags. A value therefore cannot be mapped back to one constant.
     */
    RC_SGA(0x85), RC_OSE(0x85), EPK_OSE_ECKA(0x7F49), PK_SGA_ECKA(0x7F49),

    // ECC
    PUBLIC_KEY_Q(0xD1), KEY_PARAM_REF(0xD2),

    KEY_TYPE(0x82), CAR_ID(0x83), AUTH_TYPE(0x84),

    LIMIT_COUNTS(0x87), USER_TOKEN(0x89), PHONE_NUM(0x8A), START_TIME(0x85), STOP_TIME(0x86), SIGNER_ID(0x88),

    CSR(0x7F20),

    CERT(0x7F21), CA_ID(0x42), APP_AID(0x5F20), KEY_USAGE(0x95), EFFECTIVE_DATE(0x5F25), // 证书起始有效期
    EXPIRE_DATE(0x5F24), // 证书结束有效期
    CERT_TYPE(0xC8),

    DISC_DATA(0x73), VK_PROP(0xE1), RSA_PUBLICKEY(0x8D), PUBLIC_KEY(0x7F49), KC_DERIVE(0x84), CURRENT_TIME(0x5F26),

    PUB_EXPONENT(0x82), PUB_MODULUS(0x81), PUB_MODULUS_REMAIN(0x5F38), TK_USR_SC(0x81), eTK_USR_ENGID(0x82),

    OPC_VK(0xE183), EQUIP_MAP(0x80), ACTION_MAP(0x81), ENGINE_ID(0x83), TK_USR_KC(0x81), TK_USR_ENGID(0x82),

    SIG_OSE_SC(0x5F37),

    OPC_MCU_U2F(0x86), U2F_TRIGGER_CODE(0xe185), U2F_CONFRIM_CODE(0xe186);

    private int value;

    private VkTags(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}

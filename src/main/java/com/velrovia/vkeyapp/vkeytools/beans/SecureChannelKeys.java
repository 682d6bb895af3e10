/*
 * Holds three secure-channel key values as Bytes, each set and read on its own with no checks. The
 * string constants name the enc, mac and export keys, but nothing in this class links them to the
 * fields.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.melnerio.offcard.util.Bytes;

/**
 * description：安全通道密钥密钥的元信息，
 * 这里用于存储credential密钥使用，其中包含ENC密钥，MAC 密钥与TEM密钥
 *
 */

public class SecureChannelKeys {

    public static final String ENC_NAME = "enc";//加密密钥
    public static final String MAC_NAME = "mac";//mac密钥
    public static final String RMAC_NAME = "tdp";//导出密钥


    private Bytes cmac;//回话mac密钥
    private Bytes enc;//加密密钥
    private Bytes rmac;//导出密钥(或者称为TEM密钥)




    public Bytes getCmac() {
        return cmac;
    }

    public void setCmac(Bytes cmac) {
        this.cmac = cmac;
    }

    public Bytes getEnc() {
        return enc;
    }

    public void setEnc(Bytes enc) {
        this.enc = enc;
    }

    public Bytes getRmac() {
        return rmac;
    }

    public void setRmac(Bytes rmac) {
        this.rmac = rmac;
    }
}

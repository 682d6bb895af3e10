/*
 * Groups raw signed data, its signature and a public key taken from a certificate, all as Bytes,
 * so they can be passed together. The class performs no verification itself.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.melnerio.offcard.util.Bytes;

public class SgpCertInfo {

    private Bytes signData;//签名的原始数据
    private Bytes signature;//签名结果
    private Bytes publicQ;//证书中sgp证书的公钥

    public Bytes getPublicQ() {
        return publicQ;
    }

    public void setPublicQ(Bytes publicQ) {
        this.publicQ = publicQ;
    }

    public Bytes getSignData() {
        return signData;
    }

    public void setSignData(Bytes signData) {
        this.signData = signData;
    }

    public Bytes getSignature() {
        return signature;
    }

    public void setSignature(Bytes signature) {
        this.signature = signature;
    }
}

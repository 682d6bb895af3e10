/*
 * Builds a signed certificate request for a virtual key from a VKeyInfo and a hex public key.
 * Request fields are encoded as TLVs in a fixed order, hashed with SHA-256, wrapped in a DER
 * DigestInfo and signed through CYWALLController. The signature TLV is then appended after the
 * fields, and the whole is wrapped in a CSR TLV. Finally ByteArrayUtils.byteArrayToString turns it
 * into the returned string.
 */
package com.com.forpro.guard.handlers;

import com.com.forpro.guard.tools.ByteArrayUtils;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyInfo;
import com.velrovia.vkeyapp.vkeytools.types.LimitType;
import com.velrovia.vkeyapp.vkeytools.types.VKeyType;
import com.velrovia.vkeyapp.vkeytools.types.VkTags;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.util.Bytes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * CSR生成
 */
public class SgpCsrGenerator {

    private static final String TAG = SgpCsrGenerator.class.getSimpleName();

    /**
     * 生成csr
     *
     * @param vkInfo     车钥匙请求的信息
     * @param publicKey  用户公钥（十六进制字符串）
     * @return CSR字符串
     */
    public static String generateCsr(VKeyInfo vkInfo, String publicKey) throws IOException, NoSuchAlgorithmException {
        LogUtils.i(TAG, "generate sgp csr: pubkey=" + publicKey, true);
        byte[] keyTypeB = null;
        VKeyType type = VKeyType.getVkeyType(vkInfo.getKeyType());
        // Known key types become a one-byte value; any other type yields an empty KEY_TYPE value
        // rather than an error.
        switch (type) {
            case OWNER:
                keyTypeB = new byte[] {(byte) VKeyType.OWNER.getValue()};
                break;
            case SHARE:
                keyTypeB = new byte[] {(byte) VKeyType.SHARE.getValue()};
                break;
            case OWNER_SHARE:
                keyTypeB = new byte[] {(byte) VKeyType.OWNER_SHARE.getValue()};
                break;
            default:
                keyTypeB = new byte[] {};
                break;
        }
        TLV keyType = new TLV(VkTags.KEY_TYPE.getValue(), keyTypeB);

        byte[] carIdB = vkInfo.getVin().getBytes();
        Bytes b = new Bytes();
        b.append(new Bytes(carIdB));
        TLV carId = new TLV(VkTags.CAR_ID.getValue(), b.toByteArray());


        // Owner and owner-share keys always get auth type 0x7f, overriding the requested value.
        // Integer.valueOf still parses the requested value first, so a non-numeric value throws
        // NumberFormatException even for those types.
        int authTyp = Integer.valueOf(vkInfo.getAuthType());
        if (type == VKeyType.OWNER || type == VKeyType.OWNER_SHARE) {
            authTyp = 0x7f;
        }
        b = new Bytes();
        b.append(authTyp);
        TLV authType = new TLV(VkTags.AUTH_TYPE.getValue(), b.toByteArray());


        // Counts are read only for COUNT limits; every other limit type writes 0.
        int typeLimit = Integer.valueOf(vkInfo.getLimitType());
        int counts = 0;
        if(typeLimit == LimitType.COUNT.getValue()) {   //次数类型
            counts = Integer.valueOf(vkInfo.getLimitCounts());
        }
        b = new Bytes();
        b.append(counts);
        TLV limitCounts = new TLV(VkTags.LIMIT_COUNTS.getValue(), b.toByteArray());

        //起止时间: 以秒为单位计数
        long startTime = Long.valueOf(vkInfo.getTimeStart());
        long stopTime = Long.valueOf(vkInfo.getTimeStop());
        // Times arrive as millisecond strings and are stored as 4-byte big-endian seconds, e.g.
        // 1000000 ms becomes 1000 s, encoded as 00 00 03 E8.
        int iStart = (int) (startTime / (long)1000);
        int iStop = (int) (stopTime / (long)1000);
        byte[] value1 = ByteBuffer.allocate(4).putInt(iStart).array();
        byte[] value2 = ByteBuffer.allocate(4).putInt(iStop).array();
        TLV startTimeD = new TLV(VkTags.START_TIME.getValue(), value1);
        TLV stopTimeD = new TLV(VkTags.STOP_TIME.getValue(), value2);

        byte[] signerIdB = vkInfo.getSignerId().getBytes();
        TLV signerId = new TLV(VkTags.SIGNER_ID.getValue(), signerIdB);

        String userToken = vkInfo.getUserToken();
        b = new Bytes();
        b.append(new Bytes(userToken.getBytes()));
        TLV usrToken = new TLV(VkTags.USER_TOKEN.getValue(), b.toByteArray());

        byte[] phoneNumBytes = vkInfo.getPhone().getBytes();
        Bytes b1 = new Bytes(phoneNumBytes);
        TLV phoneNum = new TLV(VkTags.PHONE_NUM.getValue(), b1.toByteArray());
        // The public key is decoded from hex into raw bytes for the RSA_PUBLICKEY TLV.
        TLV eUsrPub = new TLV(VkTags.RSA_PUBLICKEY.getValue(), ByteArrayUtils.hexStringToByteArray(publicKey));

        b = new Bytes();
        b.append(new Bytes(keyType.toByteArray()));
        b.append(new Bytes(carId.toByteArray()));
        b.append(new Bytes(authType.toByteArray()));
        b.append(new Bytes(limitCounts.toByteArray()));
        b.append(new Bytes(startTimeD.toByteArray()));
        b.append(new Bytes(stopTimeD.toByteArray()));
        b.append(new Bytes(signerId.toByteArray()));
        b.append(new Bytes(usrToken.toByteArray()));
        b.append(new Bytes(phoneNum.toByteArray()));
        b.append(new Bytes(eUsrPub.toByteArray()));


        // The signed data is exactly the ten TLVs in the order appended above, so any change of
        // order changes the signature input.
        byte[] dataToBeSigned = b.toByteArray();
        LogUtils.i(TAG, "dataToSign len:" + dataToBeSigned.length + ", dataToSign:" + ByteArrayUtils.bytesToHexString(dataToBeSigned), true);

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] messageDigest = digest.digest(dataToBeSigned);
        LogUtils.i(TAG, "MessageDigest:" + ByteArrayUtils.bytesToHexString(messageDigest), true);
        // The digest is wrapped in a DER DigestInfo with the SHA-256 algorithm identifier and NULL
        // parameters. These DER bytes, not the bare hash, are what the signer receives.
        DigestInfo digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), messageDigest);
        LogUtils.i(TAG, "MessageDiges with OID:" + ByteArrayUtils.bytesToHexString(digestInfo.getEncoded("DER")), true);
        byte[] data = digestInfo.getEncoded("DER");

        //对要签名的数据做签名
        byte[] signature = CYWALLController.getInstance().CYWALLRsaSign(data, data.length);
        LogUtils.i(TAG, "generate sgp csr: signature=" + ByteArrayUtils.bytesToHexString(signature), true);
        TLV sig = new TLV(VkTags.SIGNATURE.getValue(), signature);

        // The signature is appended to the same buffer, so the CSR body is the signed fields
        // followed by SIGNATURE.
        b.append(new Bytes(sig.toByteArray()));


        TLV csr = new TLV(VkTags.CSR.getValue(), b.toByteArray());

        String result = ByteArrayUtils.byteArrayToString(csr.toByteArray());

        return result;
    }
}

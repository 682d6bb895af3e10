/*
 * Fills a VKeyCertInfo from a certificate string: the string is turned into bytes, read as one
 * TLV, and each field is located by its VkTags tag. Serial, CA ID and validity dates always come
 * from the top level. Car ID, auth type and limit data are read only when DISC_DATA contains a
 * VK_PROP entry. The same object is returned, with the key version always set to SGP and the
 * original certificate string stored.
 */
package com.com.forpro.guard.handlers;

import com.com.forpro.guard.tools.ByteArrayUtils;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;
import com.velrovia.vkeyapp.vkeytools.types.KeyVersionType;
import com.velrovia.vkeyapp.vkeytools.types.LimitType;
import com.velrovia.vkeyapp.vkeytools.types.VkTags;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.util.Bytes;

import java.util.Date;

/**
 * 证书信息解析
 */
public class VKeyCertInfoParser {

	
	/**
	 * 解析证书信息, 保存到对象中
	 * @param vKeyCertInfo 保存解析结果的对象
	 * @param certificate 证书字符串
	 * @return 填充后的vKeyCertInfo
	 */
	public static VKeyCertInfo parseCertInfo(VKeyCertInfo vKeyCertInfo, String certificate) {
		vKeyCertInfo.setKeyVersion(KeyVersionType.SGP.getValue());
		byte[] cert = ByteArrayUtils.stringToByteArray(certificate);
		
		TLV vkCert = new TLV(cert);
		
		TLV snCertVk = vkCert.find(VkTags.SN_CERT_VK.getValue());
		TLV caId = vkCert.find(VkTags.CA_ID.getValue());
		TLV effDate = vkCert.find(VkTags.EFFECTIVE_DATE.getValue());
		TLV expDate = vkCert.find(VkTags.EXPIRE_DATE.getValue());
		
		vKeyCertInfo.setSerialNumber(ByteArrayUtils.byteArrayToString(snCertVk.getValue()));
		vKeyCertInfo.setCertId(ByteArrayUtils.byteArrayToString(caId.getValue()));

		// Dates are 4-byte second counts. Multiplying by 1000L promotes the value to long before
		// scaling, so the millisecond result cannot overflow int: 1000 s becomes 1000000 ms.
		long effDateLong = new Bytes(effDate.getValue()).getInt(0, 4) * 1000L;
		Date effDateTime = new Date(effDateLong);
		vKeyCertInfo.setTimeStart(String.valueOf(effDateLong));
		vKeyCertInfo.setNotBefore(effDateTime);
		long expDateLong = new Bytes(expDate.getValue()).getInt(0, 4) * 1000L;
		Date expDateTime = new Date(expDateLong);
		vKeyCertInfo.setTimeStop(String.valueOf(expDateLong));
		vKeyCertInfo.setNotAfter(expDateTime);
		
		if(vkCert.find(VkTags.DISC_DATA.getValue()).find(VkTags.VK_PROP.getValue()) != null) {
			vkCert.find(VkTags.DISC_DATA.getValue()).find(VkTags.VK_PROP.getValue()).find(VkTags.KEY_TYPE.getValue());
			TLV carId = vkCert.find(VkTags.DISC_DATA.getValue()).find(VkTags.VK_PROP.getValue()).find(VkTags.CAR_ID.getValue());
			TLV authType = vkCert.find(VkTags.DISC_DATA.getValue()).find(VkTags.VK_PROP.getValue()).find(VkTags.AUTH_TYPE.getValue());
			TLV limitCounts = vkCert.find(VkTags.DISC_DATA.getValue()).find(VkTags.VK_PROP.getValue()).find(VkTags.LIMIT_COUNTS.getValue());
			
			vKeyCertInfo.setCarId(ByteArrayUtils.byteArrayToString(carId.getValue()));
			// An empty auth type value defaults to 15.
			if (authType.getValueLength() == 0) {
				vKeyCertInfo.setAuthType(String.valueOf(15)); //没有传认证方式，默认是15
			} else {
				vKeyCertInfo.setAuthType(String.valueOf(new Bytes(authType.getValue()).getInt(0, 4)));
			}
			int intLimitCounts = new Bytes(limitCounts.getValue()).getInt(0, 4);
			int limitType = LimitType.COUNT.getValue();
			// A limit count of 0 marks an interval limit; any other count marks a count limit.
			if (intLimitCounts == 0) {
				limitType = LimitType.INTERVAL.getValue();
			}
			vKeyCertInfo.setLimitType(String.valueOf(limitType));
			vKeyCertInfo.setLimitCounts(String.valueOf(intLimitCounts));
		}
		vKeyCertInfo.setCertificate(certificate);
		return vKeyCertInfo;
	}
}

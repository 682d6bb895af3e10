/*
 * Builds the command APDUs exchanged with the key applet and reads its responses. It covers
 * select, chunked certificate storage, mutual authentication, time sync, key operations, the U2F
 * trigger and secure-channel wrapping. Each builder fills a CommandApdu header from ApduByte
 * values and a body of VkTags TLVs, then returns the serialized bytes. Signing, encryption and
 * MACing are delegated to SessionKeyProvider, which threads a chain value from one wrapped command
 * to the next. Responses are accepted only after their status word is checked.
 */
package com.com.forpro.guard.handlers;

import com.com.forpro.guard.tools.ByteArrayUtils;
import com.velrovia.vkeyapp.vkeytools.beans.SecureChannelMacResult;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;
import com.velrovia.vkeyapp.vkeytools.types.ApduByte;
import com.velrovia.vkeyapp.vkeytools.types.VkTags;
import com.velrovia.vkeyapp.vkeytools.utils.InternalConst;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ApduBuilder {
	
	public static final String TAG = ApduBuilder.class.getSimpleName();
	
	/**
	 * 构造select指令
	 * @param aid
	 * @return
	 */
	public static final byte[] buildSelectApdu(byte[] aid) {
		// Select by AID with CLA 00 and P2 0; the AID alone forms the command body.
		CommandApdu apdu = new CommandApdu(ApduByte.CLA_00.getValue(), ApduByte.INS_SELECT.getValue(), ApduByte.P1_BY_AID.getValue(), 0x00);
		apdu.setData(new Bytes(aid));
		return apdu.toBytes().toByteArray();
	}
	
	/**
	 * 构造证书分为多个指令存入车钥匙的APDU指令序列
	 * @param cert
	 * @return
	 */
	public static final byte[][] buildStoreCertApdus(byte[] cert) {
		// Certificates go out in 208-byte blocks, and a partial tail adds one page: 500 bytes
		// gives 2 + 1 = 3 pages, while 416 bytes gives exactly 2.
		int pages = (int) Math.floor(cert.length / 208);
		if (cert.length % 208 != 0) {
			pages = pages + 1;
		}
		
		List<byte[]> allApdus = new ArrayList<byte[]>();
		int i = 0;
		byte[] dataB;
		CommandApdu apdu;
		// Every block but the last is a full 208 bytes, flagged P1_MORE_BLOCK, and carries its
		// zero-based index in P2.
		for(i = 0; i < pages - 1; i++) {
			apdu = new CommandApdu(ApduByte.CLA_80.getValue(), ApduByte.INS_STORE_DATA.getValue(), ApduByte.P1_MORE_BLOCK.getValue(), i);
			dataB = ByteArrayUtils.subBytes(cert, i * 208, 208);
			apdu.setData(new Bytes(dataB));
			allApdus.add(apdu.toBytes().toByteArray());
			LogUtils.i(TAG, "store cert more data=" + ByteArrayUtils.bytesToHexString(apdu.toBytes().toByteArray()), true);
		}
		
		// The last block starts after all full blocks and takes whatever remains: for 500 bytes it
		// is P2 2, offset 416, length 84; for 416 bytes it is P2 1, offset 208, length 208.
		int left = (pages - 1) * 208;
		
		apdu = new CommandApdu(ApduByte.CLA_80.getValue(), ApduByte.INS_STORE_DATA.getValue(), ApduByte.P1_LAST_BLOCK.getValue(), pages - 1);
		dataB = ByteArrayUtils.subBytes(cert, left, cert.length - left);
		
		apdu.setData(new Bytes(dataB));

		allApdus.add(apdu.toBytes().toByteArray());
		LogUtils.i(TAG, "store cert last data=" + ByteArrayUtils.bytesToHexString(apdu.toBytes().toByteArray()), true);

		byte[][] result = allApdus.toArray(new byte[allApdus.size()][]);
		return result;
	}
	
	/**
	 * 构造双向安全通道建立指令
	 * @param seedIndex 密钥索引
	 * @param keyBundle 本地钥匙id（key bundle）
	 * @param cyCertVk SN_CERT_VK
	 * @param cyUsrSc TK_USR_SC
	 * @param cyUsrEngineSeed user engine种子
	 * @param rcOse RC_OSE
	 * @param rcSga RC_SGA，用于生成eTK_USR_ENGID和签名
	 * @return
	 */
	public static final byte[] buildMutualAuthApdu(int seedIndex, int keyBundle, byte[] cyCertVk, byte[] cyUsrSc,
												   byte[] cyUsrEngineSeed, byte[] rcOse, byte[] rcSga) {
		int kmIndex = seedIndex;
		LogUtils.i(TAG, "mutual auth kmIndex/rootKey, move left before=" + kmIndex, true);
		// The key index moves into the high nibble of P2, e.g. seedIndex 3 becomes 0x30.
		kmIndex = kmIndex << 4;
		LogUtils.i(TAG, "mutual auth kmIndex/rootKey, move left after=" + kmIndex, true);
		CommandApdu apdu = new CommandApdu(ApduByte.CLA_00.getValue(), ApduByte.INS_MUTUAL_AUTH.getValue(), ApduByte.P1_MAC_ENCRYPT.getValue(), kmIndex);

		// 组装所有的参数
		TLV cyCertVk2Ins = new TLV(VkTags.SN_CERT_VK.getValue(), cyCertVk);
		TLV cyUsrScIns = new TLV(VkTags.TK_USR_SC.getValue(), cyUsrSc);
		// The encrypted engine ID must exist before the signature is made, because the signature
		// covers it together with the certificate, TK_USR_SC and RC_SGA; RC_SGA itself is never
		// placed in the body.
		byte[] eTKUsrIDByte = SessionKeyProvider.encryptEngineId(keyBundle, rcSga, rcOse, cyUsrEngineSeed);
		LogUtils.i(TAG, "generateETkUsrEnginId=" + ByteArrayUtils.bytesToHexString(eTKUsrIDByte), true);
		TLV cyUsrEngineSeedIns = new TLV(VkTags.eTK_USR_ENGID.getValue(), eTKUsrIDByte);  // 加密后的TKusrEng ID
		TLV cyRandomIns = new TLV(VkTags.RC_OSE.getValue(), rcOse);

		// 构造指令数据部分, 并把数据部分设置到apdu指令中
		byte[] sigByte = SessionKeyProvider.mutualAuthSignature(keyBundle, cyCertVk, cyUsrSc, eTKUsrIDByte, rcSga);
		TLV signature = new TLV(VkTags.SIGNATURE.getValue(), sigByte);

		// Body order is fixed: SN_CERT_VK, TK_USR_SC, eTK_USR_ENGID and RC_OSE, with SIGNATURE
		// last.
		byte[] data = ByteArrayUtils.concat(cyCertVk2Ins.toByteArray(), cyUsrScIns.toByteArray(),
				cyUsrEngineSeedIns.toByteArray(), cyRandomIns.toByteArray(),
				signature.toByteArray());
		apdu.setData(new Bytes(data));

		return apdu.toBytes().toByteArray();
	}
	
	/**
	 * 构造同步设备时间的APDU指令
	 * @return
	 */
	public static final byte[] buildCurrentTimeApdu() {
		// Time sync reuses STORE DATA as a single last block with P2 0, and its body is one
		// CURRENT_TIME TLV.
		CommandApdu apdu = new CommandApdu(ApduByte.CLA_80.getValue(), ApduByte.INS_STORE_DATA.getValue(), ApduByte.P1_LAST_BLOCK.getValue(), 0x00);
		TLV currentTime = new TLV(VkTags.CURRENT_TIME.getValue(), currentTimeBytes());
		apdu.setData(new Bytes(currentTime.toByteArray()));
		
		return apdu.toBytes().toByteArray();
	}
	
	private static final byte[] currentTimeBytes() {
		// Wall-clock milliseconds are divided down to whole seconds and narrowed to int before
		// ByteArrayUtils.convertIntToByteArray turns them into bytes.
		long l = new Date().getTime();
		l = l / 1000L;
		int i = Long.valueOf(l).intValue();
		byte[] time = ByteArrayUtils.convertIntToByteArray(i); 
		return time;
	}
	
	/**
	 * 构造对车钥匙操作的APDU指令
	 * @param mcuVk 对车钥匙的操作指令
	 * @param mcuVkOpResultEncryptKeyId 加密操作结果所用的密钥ID
	 * @return
	 */
	public static final byte[] buildOperateApdu(byte[] mcuVk, int mcuVkOpResultEncryptKeyId) {
		// P1 and P2 are both 0; the body is the OP_MCU_VK operation followed by the key ID, as
		// produced by convertIntToByteArray, under UT_MCU_VK.
		CommandApdu apdu = new CommandApdu(ApduByte.CLA_80.getValue(), ApduByte.INS_VK_OPERATE.getValue(), 0x00, 0x00);
		TLV opMCUVk = new TLV(VkTags.OP_MCU_VK.getValue(), mcuVk);
		TLV encUT_MCU_VK = new TLV(VkTags.UT_MCU_VK.getValue(), ByteArrayUtils.convertIntToByteArray(mcuVkOpResultEncryptKeyId));
		byte[] body = ByteArrayUtils.concat(opMCUVk.toByteArray(), encUT_MCU_VK.toByteArray());
		apdu.setData(new Bytes(body));
		
		return apdu.toBytes().toByteArray();
	}

	/**
	 * 给指令做MAC-ENCRYPT
	 * @param apdu 原始指令
	 * @param chain 链值
	 * @param vkCertInfo 车钥匙证书信息
	 * @return
	 */
	public static byte[] encryptAndMacApdu(CommandApdu apdu, Bytes chain, VKeyCertInfo vkCertInfo) {
		int cla = apdu.getCla();
		int ins = apdu.getIns();
		Bytes data = apdu.getData();
		data.getLength();
		int p1 = apdu.getP1();
		int p2 = apdu.getP2();
		
		// A fresh CommandApdu is built from the same header and data, and only the wrapped bytes
		// are returned; unlike encryptApduChunks, this method does not store the chain from the
		// result.
		CommandApdu tempApdu = new CommandApdu(cla, ins, p1, p2);
		tempApdu.setData(data);
		
		LogUtils.i(TAG, "doEncMacDataWithCyPrime data length = " + tempApdu.getData().getLength(), true);
		SecureChannelMacResult result = SessionKeyProvider.encryptAndMac(tempApdu, chain, vkCertInfo);
		byte[] macApduB = result.getApduWithMac().toBytes().toByteArray();
		return macApduB;
	}
	
	public static final byte[] buildEncDataApdu(byte[] mcuVk) {
		// Raw bytes are wrapped in an ENC_DATA command with P1_TIP_ENCRYPT, with no TLV framing
		// added.
		CommandApdu apdu = new CommandApdu(ApduByte.CLA_80.getValue(), ApduByte.INS_ENC_DATA.getValue(), ApduByte.P1_TIP_ENCRYPT.getValue(), 0x00);
		apdu.setData(new Bytes(mcuVk));
		
		return apdu.toBytes().toByteArray();
	}
	
	// 最后一轮加密后得到的链值
	private static Bytes chain = new Bytes();
	/**
	 * 给指令做ENCRYPT
	 * @param apdu 原始指令
	 * @param chain 链值
	 * @param vkCertInfo 车钥匙证书信息
	 * @return
	 */
	public static final byte[][] encryptApduChunks(CommandApdu apdu, Bytes chain, VKeyCertInfo vkCertInfo) {
		int cla = apdu.getCla();
		int ins = apdu.getIns();
		Bytes data = apdu.getData();
		int dataLength = data.getLength();
		int p1 = 0, p2;
		byte[][] retBytes = new byte[][]{};
		p2 = 0;
		
		// Data of up to 208 bytes goes out as one block with P1 0x80 and P2 0.
		if(dataLength <= 208) {
			CommandApdu tempApduFinal = new CommandApdu(cla, ins, 0x80, p2);
			tempApduFinal.setData(data);
			LogUtils.i(TAG, "\n对操作车机仅有的一轮数据进行加密\n", true);

			SecureChannelMacResult result = SessionKeyProvider.encryptAndMac(tempApduFinal, chain, vkCertInfo);
			byte[] macApduB = result.getApduWithMac().toBytes().toByteArray();
			retBytes = new byte[][]{macApduB};
			ApduBuilder.chain = result.getChain();
					
		} else {
			List<byte[]> result = new ArrayList<byte[]>();
			int iteration, lastIteration;
			// An exact multiple of 208 keeps its last full block for the final APDU. For example,
			// 500 bytes gives 2 intermediate blocks plus an 84-byte final block, while 416 bytes
			// gives 1 intermediate block plus a 208-byte final block.
			iteration = dataLength / 208;
			lastIteration = dataLength % 208;
			if(lastIteration == 0) {
				iteration = iteration - 1;
			}
			
			// Intermediate blocks use P1 0 and an increasing P2; each call's output chain feeds
			// the next call, so the blocks must be wrapped in this order.
			for(int i = 0; i < iteration; i++) {
				LogUtils.i(TAG, "\n对操作车机的第" + i +"轮数据进行加密\n", true);

				CommandApdu tempApdu = new CommandApdu();
				tempApdu.setCla(cla);
				tempApdu.setIns(ins);
				tempApdu.setP1(p1);
				tempApdu.setP2(p2);
				Bytes tempData = data.getMid(i * 208, 208);
				tempApdu.setData(tempData);
				
				SecureChannelMacResult midR = SessionKeyProvider.encryptAndMac(tempApdu, chain, vkCertInfo);
				// This reassigns the chain parameter, not the static field.
				chain = midR.getChain();
				result.add(midR.getApduWithMac().toBytes().toByteArray());
				
				p2 = p2 + 1;
			}
			
			// 最后一块取剩余的全部数据（长度为208整数倍时即整块208字节）
			lastIteration = dataLength - iteration * 208;
			CommandApdu tempApduFinal = new CommandApdu();
			tempApduFinal.setCla(cla);
			tempApduFinal.setIns(ins);
			// The final block is marked with P1 0x80 and takes the next P2 after the intermediate
			// blocks.
			tempApduFinal.setP1(0x80);
			tempApduFinal.setP2(p2);
			Bytes innerData = data.getMid(iteration * 208, lastIteration);
			tempApduFinal.setData(innerData);
			
			LogUtils.i(TAG, "\n对操作车机的最后一轮数据进行加密\n", true);

			SecureChannelMacResult r = SessionKeyProvider.encryptAndMac(tempApduFinal, chain, vkCertInfo);
			ApduBuilder.chain = r.getChain();
			
			result.add(r.getApduWithMac().toBytes().toByteArray());
			retBytes = result.toArray(new byte[result.size()][]);
		}

		
		return retBytes;
	}
	
	/**
	 * 指令执行是否成功
	 * @param content
	 * @return
	 */
	public static final boolean isSuccessResponse(byte[] content) {
		Bytes b = new Bytes(content);
		ResponseApdu resp = new ResponseApdu(b);  
		int statusCode = resp.getStatusWord();
		// Success means the status word equals InternalConst.ESE_RESPONSE_IS_SUCCESS; response
		// data plays no part in the check.
		if(statusCode == InternalConst.ESE_RESPONSE_IS_SUCCESS) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 取得车机返回数据的TLV结构里面的有效数据
	 * @param content
	 * @return
	 */
	public static final Bytes extractResponseData(byte[] content) {
		// Returns null for any non-success status; otherwise it returns the first eight bytes of
		// the value of the first TLV tagged 0x85 in the response data.
		if(!isSuccessResponse(content)) {
			return null;
		}

		ResponseApdu resp = new ResponseApdu(new Bytes(content));
		Bytes data = resp.getData();  
		int dataLength = data.getLength();
		
		TLV[] tlvs = TLV.decode(data.toByteArray());
		Bytes returnBytes = new Bytes();
		for(TLV single : tlvs) {
			if(single.getTag() == 0x85) { 
				returnBytes = new Bytes(single.getValue());
				break;
			}
		}
		return returnBytes.getMid(0, 8);
	}
	
	public static boolean verifyMac(byte[] key, byte[] rcOse, byte[] rcSga, int keyBundle) {
		try {
			// The result is whatever deriveSessionKeys reports for the key bundle and the two
			// random values; any exception is printed and reported as false.
			return SessionKeyProvider.deriveSessionKeys(keyBundle, rcOse, rcSga);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 构造MCU触发Tee生成U2F密钥对的指令
	 * @return
	 */
	public static final byte[] buildTriggerU2fApdu(byte[] snCert) {
		// U2F trigger uses CLA 80 with P1 and P2 both 0; the body is a single SN_CERT_VK TLV
		// holding snCert.
		int cla = ApduByte.CLA_80.getValue();
		int ins = ApduByte.INS_TRIGGER_U2F.getValue();
		int p1 = 0x00;
		int p2 = 0x00;
		TLV snCert2TlvIns = new TLV(VkTags.SN_CERT_VK.getValue(), snCert);
		CommandApdu apdu = new CommandApdu(cla, ins, p1, p2);
		apdu.setData(new Bytes(snCert2TlvIns.toByteArray()));
		
		return apdu.toBytes().toByteArray();
	}
}

/*
 * Keeps one secure channel's state in static fields shared by every caller: the session keys
 * derived through CYWALLController under a key bundle, and the MAC chain. encryptEngineId or
 * deriveSessionKeys must run before mutualAuthSignature or encryptAndMac, because those two read
 * the MAC key from sessionKeys. Encryption itself asks CYWALLController for the ENC key by bundle
 * and name. Each encryptAndMac stores its full CMAC as the chain, which callers pass back through
 * getMacChain for the next command.
 */
package com.com.forpro.guard.handlers;

import com.com.forpro.guard.tools.ByteArrayUtils;
import com.com.forpro.guard.tools.Nist800_38B;
import com.velrovia.vkeyapp.vkeytools.beans.SecureChannelKeys;
import com.velrovia.vkeyapp.vkeytools.beans.SecureChannelMacResult;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;

/**
 * 安全通道会话密钥：由cywall中保存的Kcom（key bundle = 本地钥匙id）按SCP03方式派生ENC/MAC/TDP密钥，
 * 派生数据 = label(11字节0x00 + 派生常量) + context(RC_OSE + RC_SGA)；
 * 指令先用ENC密钥AES-CBC加密（ISO7816填充），再以 chain + 指令头 + 密文 计算CMAC，前8字节作为MAC附在指令后，
 * 完整的16字节CMAC作为下一条指令的chain值。
 */
public class SessionKeyProvider {

	private static final String TAG = SessionKeyProvider.class.getSimpleName();

	private static final byte DERIVE_ENC = 0x04;
	private static final byte DERIVE_MAC = 0x06;
	private static final byte DERIVE_TDP = 0x07;
	private static final int KEY_LENGTH = 16;
	private static final int MAC_LENGTH = 8;

	// 当前安全通道的密钥与MAC chain值
	private static SecureChannelKeys sessionKeys;
	/**
	 * Starts as 16 zero bytes; deriveSessionKeys resets it to that value and encryptAndMac
	 * overwrites it.
	 */
	private static Bytes chain = new Bytes(new byte[KEY_LENGTH]);

	/**
	 * 派生会话密钥并用ENC密钥加密TK_USR_ENGID，得到eTK_USR_ENGID
	 * @param keyBundle 本地钥匙id（Kcom所在的key bundle）
	 * @param rcSga RC_SGA
	 * @param rcOse RC_OSE
	 * @param tkUsrEngId TK_USR_ENGID
	 */
	public static byte[] encryptEngineId(int keyBundle, byte[] rcSga, byte[] rcOse, byte[] tkUsrEngId) {
		// The argument order changes here: the context is always RC_OSE followed by RC_SGA,
		// whatever order the caller gives them in.
		if (!deriveKeys(keyBundle, rcOse, rcSga)) {
			throw new IllegalStateException("derive session keys fail, key bundle = " + keyBundle);
		}
		return encrypt(keyBundle, tkUsrEngId);
	}

	/**
	 * 多重认证指令的签名：用MAC密钥对 SN_CERT_VK + TK_USR_SC + eTK_USR_ENGID + RC_SGA 计算CMAC
	 */
	public static byte[] mutualAuthSignature(int keyBundle, byte[] snCert, byte[] tkUsrSc, byte[] eTk, byte[] rcSga) {
		byte[] message = ByteArrayUtils.concat(snCert, tkUsrSc, eTk, rcSga);
		// sessionKeys must already have been set by an earlier derivation, and all 16 CMAC bytes
		// are returned.
		return cmac(sessionKeys.getCmac().toByteArray(), message);
	}

	/**
	 * 给一条指令做加密和MAC
	 * @param apdu 明文指令
	 * @param macChain 上一条指令的chain值
	 * @param vkCertInfo 车钥匙（其id为key bundle）
	 */
	public static SecureChannelMacResult encryptAndMac(CommandApdu apdu, Bytes macChain, VKeyCertInfo vkCertInfo) {
		byte[] encrypted = encrypt(vkCertInfo.getId(), apdu.getData().toByteArray());
		// Sets the 0x04 bit of the class byte, so 0x80 becomes 0x84. The same byte goes into both
		// the MACed header and the command that is sent.
		int cla = apdu.getCla() | 0x04;
		// The length byte counts the ciphertext plus the 8 MAC bytes, so 16 ciphertext bytes give
		// 24. As a single byte it only holds ciphertexts of up to 247 bytes.
		byte[] header = new byte[]{(byte) cla, (byte) apdu.getIns(), (byte) apdu.getP1(), (byte) apdu.getP2(),
				(byte) (encrypted.length + MAC_LENGTH)};
		// The MAC input is the previous chain, then the header, then the ciphertext, so each
		// result depends on every earlier command since the chain was last reset.
		byte[] fullMac = cmac(sessionKeys.getCmac().toByteArray(), ByteArrayUtils.concat(macChain.toByteArray(), header, encrypted));

		CommandApdu apduWithMac = new CommandApdu(cla, apdu.getIns(), apdu.getP1(), apdu.getP2());
		// Only the first 8 CMAC bytes travel after the ciphertext, while all 16 become the stored
		// chain below.
		apduWithMac.setData(new Bytes(ByteArrayUtils.concat(encrypted, ByteArrayUtils.subBytes(fullMac, 0, MAC_LENGTH))));
		SecureChannelMacResult result = new SecureChannelMacResult();
		result.setApduWithMac(apduWithMac);
		result.setChain(new Bytes(fullMac));
		chain = result.getChain();
		return result;
	}

	/**
	 * 多重认证成功后，用双方的随机数派生本次安全通道的会话密钥，chain值归零
	 * @param keyBundle 本地钥匙id（key bundle）
	 * @param rcOse RC_OSE
	 * @param rcSga RC_SGA
	 * @return 会话密钥派生成功返回true
	 */
	public static boolean deriveSessionKeys(int keyBundle, byte[] rcOse, byte[] rcSga) {
		boolean derived = deriveKeys(keyBundle, rcOse, rcSga);
		// The chain is zeroed even when derivation fails, and in that case sessionKeys keeps its
		// old value.
		chain = new Bytes(new byte[KEY_LENGTH]);
		LogUtils.i(TAG, "secure channel session keys derived = " + derived, true);
		return derived;
	}

	/**
	 * @return 当前安全通道的MAC chain值，作为下一条加密指令的chain
	 */
	public static Bytes getMacChain() {
		return chain;
	}

	private static boolean deriveKeys(int keyBundle, byte[] rcOse, byte[] rcSga) {
		byte[] context = ByteArrayUtils.concat(rcOse, rcSga);
		byte[] enc = deriveKey(keyBundle, SecureChannelKeys.ENC_NAME, DERIVE_ENC, context);
		byte[] mac = deriveKey(keyBundle, SecureChannelKeys.MAC_NAME, DERIVE_MAC, context);
		byte[] tdp = deriveKey(keyBundle, SecureChannelKeys.RMAC_NAME, DERIVE_TDP, context);
		// Keys are installed only when all three derivations succeed, so a partial result leaves
		// the earlier session keys in place.
		if (enc == null || mac == null || tdp == null) {
			return false;
		}
		SecureChannelKeys keys = new SecureChannelKeys();
		keys.setEnc(new Bytes(enc));
		keys.setCmac(new Bytes(mac));
		keys.setRmac(new Bytes(tdp));
		sessionKeys = keys;
		return true;
	}

	private static byte[] deriveKey(int keyBundle, String keyName, byte constant, byte[] context) {
		// The label is 12 bytes with only the last one set, giving 11 zero bytes and then the
		// constant, followed by the context. Two 8-byte randoms therefore give 28 bytes of
		// derivation data.
		byte[] label = new byte[12];
		label[11] = constant;
		byte[] derivationData = ByteArrayUtils.concat(label, context);
		byte[] outKey = new byte[KEY_LENGTH];
		boolean ok = CYWALLController.getInstance().sessionKeyGenerate(keyBundle, derivationData, derivationData.length,
				keyName.getBytes(), keyName.length(), outKey, outKey.length);
		return ok ? outKey : null;
	}

	/** AES-CBC with the session ENC key of the key bundle, zero IV, after ISO 7816 padding */
	private static byte[] encrypt(int keyBundle, byte[] plain) {
		byte[] padded = AesCipherUtils.padIso7816(plain);
		return CYWALLController.getInstance().sessionKeyCbcNoPadding(true, keyBundle, SecureChannelKeys.ENC_NAME.getBytes(),
				SecureChannelKeys.ENC_NAME.length(), padded, padded.length, AesCipherUtils.ZERO_IV, AesCipherUtils.ZERO_IV.length);
	}

	private static byte[] cmac(byte[] key, byte[] message) {
		byte[] k1 = Nist800_38B.getK1(Nist800_38B.genL(key, 128));
		byte[] k2 = Nist800_38B.getK2(k1);
		return Nist800_38B.getCMac(message, k1, k2, key, 16);
	}
}

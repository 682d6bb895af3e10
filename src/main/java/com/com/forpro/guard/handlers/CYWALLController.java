/*
 * Exposes a native library to Java as one process-wide object. The static initializer loads the
 * wrapper library on first use of the class, and getInstance hands out the single instance. Almost
 * every public method is synchronized on that instance and forwards its arguments unchanged to a
 * private native method, so no two such native calls run at once from Java. Results come back as
 * the int status codes declared below, as byte arrays or as strings. Only CYWALL_init and
 * sessionKeyCbcNoPadding add Java-side logic.
 */
package com.com.forpro.guard.handlers;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

public class CYWALLController {

	/**
	 * The operation succeeded.
	 */
	public static final int CYWALL_SUCCESS = 0;

	/**
	 * The SDK has been registered again successfully.
	 */
	public static final int CYWALL_RE_REGISTER_SUCCESS = 2;

	/**
	 * CYWALL library was already initialized.
	 */
	public static final int CYWALL_API_ALREADY_INITIALIZED = 0x10001;

	/**
	 * CYWALL was not initialized.
	 */
	public static final int CYWALL_API_NOT_INITIALIZED = 0x10002;

	/**
	 * CYWALL was already registered.
	 */
	public static final int CYWALL_ALREADY_REGISTERED = 0x20009;

	/**
	 * CYWALL was not registered yet.
	 */
	public static final int CYWALL_NOT_REGISTERED = 0x2000A;

	/**
	 * The CYWALL license has expired.
	 */
	public static final int CYWALL_LICENSE_EXPIRED = 0x20006;

	/**
	 * The CYWALL license is about to expire.
	 */
	public static final int CYWALL_LICENSE_ABOUT_TO_EXPIRE = 0x20007;

	/**
	 * The CYWALL client certificate has expired.
	 */
	public static final int CYWALL_CLIENT_CERTIFICATE_EXPIRED = 0x20008;

	/**
	 * A timeout error has occurred.
	 */
	public static final int CYWALL_NETWORK_TIMEOUT = 0x30008;

	/**
	 * A network error has occurred.
	 */
	public static final int CYWALL_NETWORK_ERROR = 0x30009;

	/**
	 * An error has occurred.
	 */
	public static final int CYWALL_GENERAL_ERROR = 0xF0001;

	/**
	 * An invalid parameter was passed.
	 */
	public static final int CYWALL_INVALID_PARAMETER = 0xF0003;

	/**
	 * Call not supported below Android 4.4.
	 */
	public static final int CYWALL_OS_VERSION_TOO_LOW = 0xF0006;

	/**
	 * Call not possible due to the absence of network.
	 */
	public static final int CYWALL_NO_INTERNET_CONNECTION = 0xF0007;

	/**
	 * A storage error has occurred.
	 */
	public static final int CYWALL_STORAGE_ERROR = 0x50001;

	/**
	 * The storage was not found.
	 */
	public static final int CYWALL_STORAGE_NOT_FOUND = 0x50002;

	/**
	 * The storage exists but the entry was not found.
	 */
	public static final int CYWALL_STORAGE_KEY_NOT_FOUND = 0x50003;

	/**
	 * The storage already exists.
	 */
	public static final int CYWALL_STORAGE_ALREADY_EXISTS = 0x50004;

	/**
	 * The storage does not match this device.
	 */
	public static final int CYWALL_STORAGE_DEVICE_MISMATCH = 0x50005;

	private static final int MS_TO_SECONDS = 1000;

	/**
	 * Private, so the only instance is the one created by InstanceHolder.
	 */
	private CYWALLController() {
	}

	/**
	 * Returns the same object on every call, with no locking needed here.
	 */
	public static CYWALLController getInstance() {
		return CYWALLController.InstanceHolder.INSTANCE;
	}

	/**
	 * Returns the native int status unchanged, for comparison against the constants above.
	 */
	public synchronized int CYWALL_register(String url) {

		return CYWALLWrapperRegister(url);
	}

	public synchronized boolean CYWALL_isRegistered(){
		return CYWALLWrapperIsRegistered();
	}

	/**
	 * Forwards msg as the native nonce argument and returns the native status unchanged.
	 */
	public synchronized int CYWALL_checkIntegrity(String msg) {
		return CYWALLWrapperCheckIntegrity(msg);
	}

	public synchronized String CYWALL_getVersion() {
		return CYWALLWrapperGetVersion();
	}

	public synchronized String CYWALL_getBuildVersion() {
		return CYWALLWrapperGetBuildVersion();
	}

	public synchronized String CYWALL_getID() {
		return CYWALLWrapperGetCYWALLId();
	}

	public synchronized boolean CYWALL_getRootStatus() {
		return CYWALLWrapperGetRootStatus();
	}

	/**
	 * The storage methods pass the file path on every call, so no handle is kept on the Java side.
	 * Each returns the native status or data as is.
	 */
	public synchronized int CYWALL_storageCreate(String filePath) {
		return CYWALLWrapperStorageCreate(filePath);
	}

	public synchronized int CYWALL_storageWrite(String filePath, String key, byte [] value) {
		return CYWALLWrapperStorageWrite(filePath,key,value);
	}

	/**
	 * Returns whatever array the native read produces, with no null or length check here.
	 */
	public synchronized  byte [] CYWALL_storageRead(String filePath, String key) {
		return CYWALLWrapperStorageRead(filePath,key);
	}

	public synchronized int CYWALL_storageDelete(String filePath) {
		return CYWALLWrapperStorageDelete(filePath);
	}

	public synchronized int CYWALL_storageDeleteEntry(String filePath, String key) {
		return CYWALLWrapperStorageDeleteEntry(filePath, key);
	}

	/**
	 * Wraps the application context and passes three things to native code: its private files
	 * directory path, the wrapper itself and the host.
	 */
	public synchronized int CYWALL_init(Context appContext, String host) {
		ContextWrapper cw = new ContextWrapper(appContext);
		return CYWALLWrapperInit(cw.getFilesDir().getPath(), cw, host);
	}

	public synchronized int CYWALL_destroy() {
		return CYWALLWrapperDestroy();
	}

	public synchronized byte [] CYWALL_decryptData(byte [] encryptedBuffer) {
		return CYWALLWrapperDecryptBuffer(encryptedBuffer);
	}

	public synchronized byte [] CYWALL_encryptData(byte [] clearBuffer) {
		return CYWALLWrapperEncryptBuffer(clearBuffer);
	}

	public synchronized byte [] CYWALL_getSafetyNetNonce() {
		return CYWALLWrapperGetNonce();
	}

	public synchronized int CYWALL_reset() {
		return CYWALLWrapperReset();
	}

	/**
	 * True on API level 19 (KitKat) and above, which is the minimum named by
	 * CYWALL_OS_VERSION_TOO_LOW.
	 */
	private synchronized boolean checkAndroidVersion() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * With no active network, getActiveNetworkInfo returns null and this returns false. A network
	 * that is still connecting counts as available.
	 */
	private synchronized boolean checkInternetConnection(Context appContext) {
		final ConnectivityManager cm =
				(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = cm.getActiveNetworkInfo();
		return network != null && network.isConnectedOrConnecting();
	}

	/**
	 * Returns 0, equal to CYWALL_SUCCESS, when both checks pass; otherwise it returns the first
	 * failing code. The OS version is tested first, so an old device with no network reports
	 * CYWALL_OS_VERSION_TOO_LOW.
	 */
	private synchronized int canExecuteCheckIntegrity(Context appContext) {
		int result = 0;

		if (!checkAndroidVersion()) {
			result = CYWALL_OS_VERSION_TOO_LOW;
		} else if (!checkInternetConnection(appContext)) {
			result = CYWALL_NO_INTERNET_CONNECTION;
		}

		return result;
	}

	/**
	 * This method and the crypto methods below pass explicit length and type ints beside each
	 * array for native code to interpret. The Java side never compares a given length with the
	 * array's real size.
	 */
	public synchronized int CYWALLSaveWrappedKey(final byte[] wrappedKeyComPoints, final int size) {

		return saveWrappedKey(wrappedKeyComPoints, size);
	}

	public synchronized int CYWALLSavePrivateKey(final byte[] key, final int keyType) {

		return savePrivateKey(key, keyType);
	}

	public synchronized int CYWALLSaveKcom(final byte[] key, final int keyType, final int cardologyKeyEncryptType) {

		return saveKcom(key, keyType, cardologyKeyEncryptType);
	}

	public synchronized byte [] CYWALLRsaSign(final byte[] input, final int signatureType) {

		return rsaSign(input, signatureType);
	}

	public synchronized byte [] CYWALLAesEncrypt(final byte[] data,
											 final int dataLength,
											 final byte[] secret,
											 final int secretlength,
											 final int secretEncryptType) {

		return aesEncrypt(data, dataLength, secret, secretlength, secretEncryptType);
	}

	public synchronized byte [] CYWALLSessionKeyCalculateAndEncrypt(final byte[] data,
																	final int dataLength,
 																 	final byte[] publicKey,
																 	final int publicKeyLength,
																 	final int kcomType,
																 	final String rsaPadding) {
		// Logs a fixed marker line at info level before every session key calculation.
		LogUtils.i(CYWALLController.class.getSimpleName(), "=======================CYWALLSessionKeyCalculateAndEncrypt==========================", true);
		return sessionKeyCalculateAndEncrypt(data, dataLength, publicKey, publicKeyLength, kcomType, rsaPadding);
	}

	/**
	 * Unlike the CYWALL_storage methods, no file path is passed; the value is addressed by key
	 * alone.
	 */
	public synchronized void CYWALL_write(String key, String value){
		storageWrite(key, value);
	}

	public synchronized String CYWALL_reade(String key){
		return  storageRead(key);
	}

	/**
	 * Returns the native boolean unchanged. outKey is passed by reference, so anything native code
	 * writes into it lands in the caller's array.
	 */
	public synchronized boolean sessionKeyGenerate(int baseKeyBundleIdx, byte[] derivedInputData, int derivedInputDataLen, byte[] cmId, int cmIdLen, byte[] outKey, int outKeyLeng){
		return nativeSessionKeyGenerate(baseKeyBundleIdx,derivedInputData,derivedInputDataLen,cmId,cmIdLen,outKey,outKeyLeng);
	}

	public synchronized boolean sessionKeyGenerateLogic(int baseKeyBundleIdx, byte[] baseKeymodeArray, byte[] encInput){
		return nativeSessionKeyGenerateLogic(baseKeyBundleIdx,baseKeymodeArray,encInput);
	}

	/**
	 * Decodes the mode bytes with the platform default charset and matches the text exactly. Bytes
	 * spelling "enc" select native mode 1, "mac" selects 0 and "tdp" selects 2. Anything else,
	 * including trailing zero bytes or different case, returns null without a native call.
	 * baseKeymodeArrayLen is not consulted; the whole array is decoded.
	 */
	public synchronized byte[] sessionKeyCbcNoPadding(boolean bEncrypt, int baseKeyBundleIdx, byte[] baseKeymodeArray, int baseKeymodeArrayLen, byte[] inData, int inDataLen, byte[] cmId, int cmIdLen){

		// Maps the key mode name to the native key mode index
		String strMode = new String(baseKeymodeArray);
		if ("enc".equals(strMode)){
			return nativeSessionKeyCbcNoPadding_cipherInMemory(bEncrypt,baseKeyBundleIdx,1,inData,inDataLen,cmId,cmIdLen);
		}
		if ("mac".equals(strMode))
		{
			return nativeSessionKeyCbcNoPadding_cipherInMemory(bEncrypt,baseKeyBundleIdx,0,inData,inDataLen,cmId,cmIdLen);
		}
		if ("tdp".equals(strMode))
		{
			return nativeSessionKeyCbcNoPadding_cipherInMemory(bEncrypt,baseKeyBundleIdx,2,inData,inDataLen,cmId,cmIdLen);
		}
		return null;
	}

	public void sessionKeyRelease(){
		nativeSessionKeyRelease();

	}

	public synchronized boolean isValidPackageName(String gpBillingPackNname){
		return nativeIsValidPackageName(gpBillingPackNname);
	}

	public synchronized String getPrimeVersion(){
		return primeGetVersion();
	}

	/**
	 * These signatures must match the symbols exported by cywall_wrapper; otherwise the first call
	 * to an unmatched one throws UnsatisfiedLinkError.
	 */
	private native int CYWALLWrapperInit(String path,
									 ContextWrapper appContext,
									 String hostUrl);
	private native int CYWALLWrapperDestroy();
	private native String CYWALLWrapperGetVersion();
	private native String CYWALLWrapperGetBuildVersion();
	private native int CYWALLWrapperRegister(String username);
	private native boolean CYWALLWrapperIsRegistered();
	private native int CYWALLWrapperCheckIntegrity(String nonce);
	private native String CYWALLWrapperGetCYWALLId();
	private native byte[] CYWALLWrapperGetNonce();
	private native boolean CYWALLWrapperGetRootStatus();
	private native int CYWALLWrapperStorageCreate(String filePath);
	private native int CYWALLWrapperStorageWrite(String filePath, String key, byte [] value);
	private native byte[] CYWALLWrapperStorageRead(String filePath, String key);
	private native int CYWALLWrapperStorageDelete(String filePath);
	private native int CYWALLWrapperStorageDeleteEntry(String filePath, String key);
	private native byte[] CYWALLWrapperDecryptBuffer(byte [] encryptedBuffer);
	private native byte[] CYWALLWrapperEncryptBuffer(byte [] clearBuffer);
	private native int CYWALLWrapperReset();
	private native void storageWrite(String key, String value);
	private native String storageRead(String key);
	private native int saveWrappedKey(final byte[] wrappedKeyComPoints, final int size);
	private native int savePrivateKey(final byte[] key, final int keyType);
	private native int saveKcom(final byte[] key, final int keyType, final int cardologyKeyEncryptType);
	private native byte[] aesEncrypt(final byte[] data,
									 final int dataLength,
									 final byte[] secret,
									 final int secretlength,
									 final int secretEncryptType);
	private native byte[] sessionKeyCalculateAndEncrypt(final byte[] data,
														final int dataLength,
														final byte[] publicKey,
														final int publicKeyLength,
														final int kcomType,
														final String rsaPadding);
	private native byte[] rsaSign(final byte[] input, final int signatureType);
	private native String primeGetVersion();
	private native boolean nativeSessionKeyGenerate(int baseKeyBundleIdx, byte[] derivedInputData, int derivedInputDataLen, byte[] cmId, int cmIdLen, byte[] outKey, int outKeyLeng);
	private native boolean nativeSessionKeyGenerateLogic(int baseKeyBundleIdx, byte[] baseKeymodeArray, byte[] encInput);
	private native void nativeSessionKeyPrint();
	private native byte[] nativeSessionKeyCbcNoPadding_cipherInCywall(boolean bEncrypt, int baseKeyBundleIdx, byte[] baseKeymodeArray, int baseKeymodeArrayLen, byte[] inData, int inDataLen, byte[] cmId, int cmIdLen);
	/**
	 * Takes the key mode as the int that sessionKeyCbcNoPadding derives from its mode text.
	 */
	private native byte[] nativeSessionKeyCbcNoPadding_cipherInMemory(boolean bEncrypt, int baseKeyBundleIdx, int baseKeymodeArray, byte[] inData, int inDataLen, byte[] cmId, int cmIdLen);
	private native void nativeSessionKeyRelease();

	private native boolean nativeIsValidPackageName(String strName);

	/** Loads the native CYWALL wrapper library. */
	static {

		// Runs once during class initialization, before getInstance can return. If the library
		// cannot be loaded, the class fails to initialize with UnsatisfiedLinkError.
		System.loadLibrary("cywall_wrapper");

	}

	/**
	 * Its static field is created only when getInstance first touches this class, and class
	 * initialization guarantees that happens once.
	 */
	private static final class InstanceHolder {
		private static final CYWALLController INSTANCE = new CYWALLController();
	}
}

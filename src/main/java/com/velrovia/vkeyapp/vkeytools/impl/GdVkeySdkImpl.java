/*
 * Runs the SDK start-up sequence: it checks the app package, starts the cywall component, and
 * refuses rooted devices. It then either registers the device again with the server or runs a
 * cywall integrity check, and finally builds the local key, remote key and remote car managers.
 * Every step writes its outcome into the one shared responseHeader, which onInitSuccess or
 * onInitFailure hands to the caller's callback while flipping the initialized flag. Several paths
 * finish later inside CywallTask listeners or HTTP callbacks, so the callback given to initSDK is
 * also kept in initCallback for those steps. The context field is set only by prepareAndInit, so
 * init must be the entry point before initSDK's package and cywall checks can use it.
 */
package com.velrovia.vkeyapp.vkeytools.impl;

import android.content.Context;

import com.app.cache.task.CacheTaskManager;
import com.app.core.task.job.TaskStatus;
import com.com.forpro.guard.handlers.CYWALLController;
import com.com.forpro.guard.service.CywallTask;
import com.com.forpro.guard.network.HttpTaskManager;
import com.com.forpro.guard.network.ResultCallback;
import com.com.forpro.guard.tools.ByteArrayUtils;
import com.com.forpro.guard.tools.Crypto;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseJWTData;
import com.velrovia.vkeyapp.vkeytools.exception.SdkInitException;
import com.velrovia.vkeyapp.vkeytools.impl.init.CywallInitializer;
import com.velrovia.vkeyapp.vkeytools.impl.init.DeviceInfoReporter;
import com.velrovia.vkeyapp.vkeytools.impl.init.SdkRegistrar;
import com.velrovia.vkeyapp.vkeytools.interfaces.GdBleManipulateInterface;
import com.velrovia.vkeyapp.vkeytools.interfaces.GdVkeySdkInterface;
import com.velrovia.vkeyapp.vkeytools.interfaces.RemoteCallback;
import com.velrovia.vkeyapp.vkeytools.utils.AppCheck;
import com.velrovia.vkeyapp.vkeytools.utils.BusinessConst;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class GdVkeySdkImpl implements GdVkeySdkInterface {
    private static final String TAG = GdVkeySdkImpl.class.getSimpleName();
    /**
     * The holder class defers construction until getInstance first runs, and JVM class
     * initialisation creates the instance exactly once.
     */
    private static final class SingletonHolder {
        private static final GdVkeySdkImpl INSTANCE = new GdVkeySdkImpl();
    }
    /**
     * Assigned only in prepareAndInit; initSDK uses it for the package check and cywall init, and
     * initByLocal passes it to every manager.
     */
    private Context context;
    /**
     * Becomes true in onInitSuccess and false in onInitFailure; compareAndSet makes a repeated
     * success or failure leave it unchanged.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set by checkUserChange when the stored hash differs from the current one, and cleared only
     * in initByLocal after local key data is wiped, so a failed init leaves it true for the next
     * attempt.
     */
    private AtomicBoolean userChanged = new AtomicBoolean(false);
    /**
     * The same header object collects the code and message of every step; initSDK resets it at the
     * start of each run.
     */
    private volatile ResponseHeader responseHeader = new ResponseHeader();
    public CYWALLController cywallController = CYWALLController.getInstance();
    private LocalKeyManageImpl localKeyManage;
    /**
     * These three managers stay null until initByLocal succeeds, so their getters return null
     * before that.
     */
    private RemoteKeyManageImpl remoteKeyManage;
    private GdBleManipulateInterface bleManipulate;
    private RemoteCarManageImpl remoteCarManage;
    /**
     * Caller's base URL with "/v2" appended, also given to HttpTaskManager and every remote
     * manager.
     */
    private String apiBaseUrl;
    private RemoteCallback<ResponseHeader> initCallback;
    private String userToken = "";
    /**
     * Holds the value produced by setUserIdHash; it is compared with the stored "userIdHashData",
     * passed to cywall tasks and saved after registration.
     */
    private String userIdHash = "";
    private String appKey;

    public static GdVkeySdkImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private GdVkeySdkImpl() {
    }

    // 对传入的userIdHash再做一次sha256
    private void setUserIdHash(String inComingUserIdHash) {
        byte[] bytes = Crypto.getInstance().sha256(inComingUserIdHash.getBytes());
        userIdHash = CheckNull.byteArrayIsNull(bytes) ? inComingUserIdHash : ByteArrayUtils.bytesToHexString(bytes);
        LogUtils.i(TAG, "用户传入的userIdHash = " + inComingUserIdHash + "    二次处理后的UserIdHash = " + userIdHash, true);
    }

    /**
     * Public entry point; it only forwards to prepareAndInit with the same arguments.
     */
    public void init(String baseUrl,Context context, String userToken, String inComingUserIdHash, String appKey, GdBleManipulateInterface iGdBleManipulateInterface, RemoteCallback<ResponseHeader> initCallback) {
        prepareAndInit(baseUrl, context, userToken, inComingUserIdHash, appKey, iGdBleManipulateInterface, initCallback);
    }

    /**
     * Stores the context and BLE interface before calling initSDK, because initSDK's package
     * check, cywall init and the managers built later all read these fields.
     */
    private void prepareAndInit(String baseUrl, Context context, String userToken, String inComingUserIdHash, String appKey, GdBleManipulateInterface bleManipulate, RemoteCallback<ResponseHeader> initCallback) {
        this.context = context;
        this.bleManipulate = bleManipulate;
        LogUtils.init(context);
        initSDK(initCallback, baseUrl, userToken, inComingUserIdHash, appKey);
    }

    @Override
    public void initSDK(RemoteCallback<ResponseHeader> callback, String baseUrl, String userToken, String inComingUserIdHash, String appKey) {

        LogUtils.i(TAG, "initSDK:" + "appBaseUrl=" + baseUrl + "," + "inComingUserIdHash=" + inComingUserIdHash, true);
        setUserIdHash(inComingUserIdHash);
        this.initCallback = callback;
        this.apiBaseUrl = new StringBuilder(baseUrl).append("/v2").toString();
        this.userToken = userToken;
        this.appKey = appKey;
        // Clearing the header stops a code or message from an earlier run from leaking in, since
        // onInitSuccess appends any message still present.
        responseHeader.reset();
        LogUtils.init(context);
        HttpTaskManager.getInstance().setBaseUrl(this.apiBaseUrl);

        // The package check runs first and fails with code "5001" before any cywall work starts.
        if (!AppCheck.getInstance().isValid(context)) {
            String msg = "package name is invalid";
            responseHeader.setCode("5001");
            responseHeader.setMsg(msg);
            onInitFailure(callback);
            LogUtils.e(TAG, msg);
            return;
        }
        LogUtils.i(TAG, "package name is valid", true);
        LogUtils.i(TAG, "current sdk version :" + getSdkVersion(), true);
        // Cywall初始化
        CywallInitializer.CywallInitBean initBean = CywallInitializer.getInstance().init(context);
        // A cywall init failure with code 131078 is reported as "9003" license expired; any other
        // failure passes cywall's own code and message through.
        if (!initBean.isInitSuccess()) {
            int errCode = initBean.getCode();
            if (errCode == 131078) {
                responseHeader.setMsg("cywall license have expired,please update your app");
                responseHeader.setCode("9003");
            } else {
                responseHeader.setCode(String.valueOf(initBean.getCode()));
                responseHeader.setMsg(initBean.getMsg());
            }
            onInitFailure(callback);
            return;
        }
        // The task executor is switched on only after cywall init has succeeded.
        CacheTaskManager.initExecutor().setRunning(true);

        LogUtils.i(TAG, "cywall version = " + CywallInitializer.getInstance().getVersionInfo(), true);
        // Code 131079 still counts as success but records the "9002" warning. onInitSuccess keeps
        // that code and reports "init sdk success : cywall license about expire,please update your
        // app as soon as".
        if(initBean.getCode() == 131079)
            applyLicenseStatus(131079);

        LogUtils.i(TAG, "当前任务开关：" + CacheTaskManager.initExecutor().isRunning(), true);
        initAfterCywall(callback);
    }

    // cywall已初始化：root检测，然后注册新用户或做完整性检测
    private void initAfterCywall(RemoteCallback<ResponseHeader> callback) {
        // A rooted device stops init with DEVICE_HAVE_ROOT before any registration or integrity
        // work.
        boolean rootstatus = CywallInitializer.getInstance().getController().CYWALL_getRootStatus();
        LogUtils.i(TAG, "device is root ? " + rootstatus, true);
        if (rootstatus) {
            String msg = "your device have root,can't be used";
            responseHeader.setMsg(msg);
            responseHeader.setCode(BusinessConst.DEVICE_HAVE_ROOT);
            LogUtils.e(TAG, msg);
            onInitFailure(callback);
            return;
        }
        // Registration branch: if a cywallId is stored, the server is first asked to revoke it and
        // setupCywall runs only after that succeeds; if none is stored, setupCywall runs at once.
        if (needsRegistration()) {
            try {
                LogUtils.i(TAG, "force register:1>check local cywall id is exist " +
                        "32 generate cywallid and save;3>register sdk with server and save response token;" +
                        "4.save cywall data and dck data", true);
                String cywallId = CywallSecureStorage.getInstance().getCywallId();
                if (!CheckNull.stringIsNull(cywallId)) {// 本地已有cywallId，先请求服务器撤销
                    final JSONObject dataObject = new JSONObject();
                    dataObject.put("cywallid", cywallId);
                    // Both outcomes arrive in onError. Code 0 means the request went through and
                    // msg holds the response body, which is then parsed as JSON.
                    HttpTaskManager.getInstance().addTask("/reqRevokeBat", dataObject.toString(), new ResultCallback() {
                        @Override
                        public void onError(int code, String msg) {
                            LogUtils.i(TAG, "/reqRevokeBat result: code=" + code + ",content=" + msg, true);
                            String success = "0";
                            // Integer.valueOf("0") unboxes to 0, so any transport code other than
                            // 0 fails init with that code and message.
                            if (code != Integer.valueOf(success)) {
                                responseHeader.setCode(String.valueOf(code));
                                responseHeader.setMsg(msg);
                                onInitFailure(callback);
                            } else {
                                try {
                                    ResponseHeader responseBean = new ResponseHeader(msg);
                                    // Revoke success on the server side leads straight to
                                    // setupCywall.
                                    if (responseBean.isSuccessCompariDefault()) {
                                        LogUtils.i(TAG, "register sdk,userId change,cywallId exits,reqRevokeBat:success", true);
                                        setupCywall();
                                    } else {
                                        int publicErrorCode = 10158;//when previous user have login another device in cywall ,it will be same.
                                        if (Integer.parseInt(responseBean.getCode()) == publicErrorCode) {
                                            LogUtils.i(TAG, "register sdk,userId change,cywallId exits,reqRevokeBat:success(previous user have login another device)", true);
                                            setupCywall();
                                        } else {
                                            msg = "register sdk,reqRevokeBat response error: response Code=" + code + ",response msg=" + msg;
                                            responseHeader.setMsg(msg);
                                            responseHeader.setCode(responseBean.getCode());
                                            onInitFailure(callback);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    msg = "register sdk,reqRevokeBat response error: response Code=" + code + ",response msg=" + msg + ",exception=" + e.getMessage();
                                    LogUtils.e(TAG, msg, e);
                                    responseHeader.setMsg(msg);
                                    responseHeader.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
                                    onInitFailure(callback);
                                }
                            }
                        }
                    });
                } else {
                    setupCywall();
                }
            } catch (Exception e) {
                responseHeader.setMsg(e.getMessage());
                onInitFailure(callback);
            }
        } else {
            // 进行完整性检测
            LogUtils.i(TAG, "not force register: local save cywall id = " + CywallSecureStorage.getInstance().getCywallId(), true);
            // Integrity-check branch: the result arrives later through the listener, and retCode
            // decides whether init proceeds, fails or registers again.
            CywallTask cywallTask = new CywallTask();
            cywallTask.setListener(new CywallTask.Listener2() {

                @Override
                public void onResult(final CywallTask.TaskType taskType, int retCode) {
                    LogUtils.i(TAG, "check integrity result = " + retCode, true);
                    switch (retCode) {
                        // Codes 0 and 2 continue with locally stored data and report device info
                        // with false, whereas a fresh registration in requestJwtToken reports with
                        // true.
                        case 0://检测成功
                        case 2:
                            LogUtils.i(TAG, "user not change and cywall check success", true);
                            initByLocal(apiBaseUrl, bleManipulate, callback);
                            DeviceInfoReporter.getInstance().reportDeviceInfo(false, getRemoteKeyMngInst());
                            break;

                        // An expired license fails init with code "9003".
                        case 131078://cywall 授权已过期
                            applyLicenseStatus(131078);
                            onInitFailure(callback);
                            break;

                        // A license about to expire continues with the "9002" warning code kept in
                        // the header; this case does not report device info.
                        case 131079://cywall 授权即将过期
                            applyLicenseStatus(131079);
                            initByLocal(apiBaseUrl, bleManipulate, callback);
                            break;

                        // These two codes start a new cywall setup and registration without first
                        // revoking on the server.
                        case 131080:
                        case 131082:
                            setupCywall();
                            break;
                        // Network failures do not block start-up: init continues from local data,
                        // and the message ends up appended to the success message. No code is set
                        // here, so success reports DEFAULT_SUCCEED unless an earlier step set one.
                        case 196616://无网络
                        case 196617://网络错误
                        case 983047://网络超时

                            String msg = "checkIntegrity fail,because net error,checkIntegrity response code is " + retCode + " :1>no internet;2>net error;3>net timeout.";
                            responseHeader.setMsg(msg);
                            initByLocal(apiBaseUrl, bleManipulate, callback);
                            break;
                        // Any other code fails init, and retCode becomes the header code.
                        default:
                            String msg2 = "cywall check integrity error,response code = " + retCode;
                            responseHeader.setCode(String.valueOf(retCode));
                            responseHeader.setMsg(msg2);
                            onInitFailure(callback);
                            break;
                    }
                }


            });
            CywallTask.TaskType type = CywallTask.TaskType.CYWALL_TASK_CHECK;//设备状态检测
            // startTask only reports whether the task was queued; logTaskResult turns a rejected
            // task into an init failure, and the listener fires later.
            TaskStatus res = cywallTask.startTask(type, userIdHash);
            logTaskResult(type, userIdHash, res);
        }
    }

    // 检测用户是否变更
    private synchronized void checkUserChange() {
        String wrapUserId = CywallSecureStorage.getInstance().read("userIdHashData");
        if (!userIdHash.equals(wrapUserId)) {
            LogUtils.i(TAG, "localUserIdHashData=" + wrapUserId+ "       ," +
                    "       useInputHashData=" + userIdHash, true);
            userChanged.compareAndSet(false, true);
        }
        LogUtils.i(TAG, "isUserChange = " + userChanged, true);
    }

    /**
     * Package-private accessor for the flag set by checkUserChange.
     */
    boolean isUserChanged(){
        return userChanged.get();
    }
    public Context getContext(){
        return context;
    }
    // 需要重新注册：用户变更，本地cywallId、jwtToken、公钥缺失，或cywall未注册
    private boolean needsRegistration() {
        //first check userIdHash
        checkUserChange();
        if (userChanged.get())
            return true;
        if(CheckNull.stringIsNull(CywallSecureStorage.getInstance().getCywallId()))
            return true;
        if(CheckNull.stringIsNull( CywallSecureStorage.getInstance().read("jwtToken")))
            return true;
        if(CheckNull.stringIsNull(CywallSecureStorage.getInstance().read("pubkey")))
            return true;
        if(!cywallController.CYWALL_isRegistered())
            return true;
        return false;
    }

    /**
     * Maps the license codes onto header values: 131078 becomes "9003" expired and 131079 becomes
     * "9002" expiring soon. Any other code leaves the header unchanged.
     */
    private void applyLicenseStatus(int responseCode) {
        switch (responseCode) {
            case 131078:
                responseHeader.setMsg("cywall license have expire,please update your app");
                responseHeader.setCode("9003");
                break;
            case 131079:
                responseHeader.setMsg("cywall license about expire,please update your app as soon as");
                responseHeader.setCode("9002");
                break;
            default:
                break;
        }
    }

    /**
     * Starts a CYWALL_TASK_SETUP task. Its listener requests the JWT only when a SETUP or REGISTER
     * task returns 0, and ignores other task types. It reports through initCallback because it
     * runs from asynchronous callbacks that have no callback parameter.
     */
    private void setupCywall() {

        CywallTask cywallTask = new CywallTask();
        cywallTask.setListener(new CywallTask.Listener2() {
            @Override
            public void onResult(CywallTask.TaskType taskType, int retCode) {
                try {
                    LogUtils.i(TAG, "todo handle cywall task :" + taskType.name(), true);
                    switch (taskType) {
                        case CYWALL_TASK_SETUP:
                        case CYWALL_TASK_REGISTER:
                            if (retCode == 0) {
                                requestJwtToken();
                            } else {
                                String msg = "register cywall failed,cywall return = " + retCode;
                                responseHeader.setMsg(msg);
                                responseHeader.setCode(String.valueOf(retCode));
                                onInitFailure(initCallback);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    responseHeader.setMsg(e.getMessage());
                    onInitFailure(initCallback);

                }
            }
        });
        CywallTask.TaskType type = CywallTask.TaskType.CYWALL_TASK_SETUP;
        TaskStatus res = cywallTask.startTask(type, userIdHash);
        logTaskResult(type, userIdHash, res);
    }


    /**
     * Sends the stored cywall id, user token and app key to SdkRegistrar. On success it saves the
     * returned keys, then runs initByLocal and reports device info with true. NullPointerException
     * and JSONException thrown while the request is being set up map to their own codes; anything
     * else is wrapped and rethrown to setupCywall's listener.
     */
    private void requestJwtToken() throws Exception {
        String cywallId = CywallSecureStorage.getInstance().read("cywallid");
        try {
            SdkRegistrar.getInstance().register(cywallId, userToken, appKey,new RemoteCallback<ResponseJWTData>() {
                @Override
                public void onResponse(ResponseJWTData mResObj) {
                    try {
                        // A null response fails init with whatever code the header already holds,
                        // or the default code that onInitFailure fills in.
                        if (CheckNull.objectIsNull(mResObj)) {
                            onInitFailure(initCallback);
                            return;
                        }
                        if (mResObj.isSuccessCompariDefault()) {
                            String jwtToken = mResObj.getToken();
                            String aesKeyWrappedCywall = mResObj.getWrapkey();
                            String rsaKeyWrappedCywall = mResObj.getPrivkey();
                            String rsa2048PubKeyCert = mResObj.getCert();

                            // If a save fails, the header already carries that step's code and
                            // message, so only the failure call is needed here.
                            if (!saveRegistrationKeys(aesKeyWrappedCywall, rsaKeyWrappedCywall, rsa2048PubKeyCert, jwtToken, userIdHash)) {
                                onInitFailure(initCallback);
                            } else {
                                initByLocal(apiBaseUrl, bleManipulate, initCallback);
                                int getNetTypeResult = mResObj.getRestoreVkeyStatus();
                                // Every restore status takes the default branch, so device info is
                                // reported with true after each successful registration.
                                switch (getNetTypeResult) {
                                    default:
                                        DeviceInfoReporter.getInstance().reportDeviceInfo(true, getRemoteKeyMngInst());
                                        break;
                                }

                            }
                        } else {
                            responseHeader.setCode(mResObj.getCode());
                            responseHeader.setMsg(mResObj.getMsg());
                            onInitFailure(initCallback);
                            return;
                        }
                    } catch (Exception e) {
                        responseHeader.setMsg(e.getMessage());
                        onInitFailure(initCallback);
                    }
                }
            });

        } catch (NullPointerException e) {
            responseHeader.setCode(BusinessConst.DCK_REQUEST_PARAMS_INVALID_PARAMETER);
            responseHeader.setMsg(e.getMessage());
            onInitFailure(initCallback);
            LogUtils.e(TAG, e.getMessage(), e);
        } catch (JSONException e) {
            responseHeader.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
            responseHeader.setMsg(e.getMessage());
            onInitFailure(initCallback);
            LogUtils.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            throw new Exception(e);
        }


    }

    /**
     * SUCCEEDED and the running, blocked and rejected statuses are only logged as added.
     * TASK_IS_NULL, TASK_HAVE_DONE, TASK_CLOSED and any other status fail init through
     * initCallback with BASE_NET_TASK_ADD_EXCEPTION. The userIdHash parameter shadows the field
     * and is used only in log text.
     */
    private void logTaskResult(CywallTask.TaskType taskType, String userIdHash, TaskStatus res) {

        LogUtils.i(TAG, "addCywallTaskResultHandle:cywallTaskType = " + taskType + ",  cywallTaskAddResult=" + res.name(), true);
        switch (res) {
            case SUCCEEDED:
                LogUtils.i(TAG, "add task succeed: target = " + "cywall_" + taskType.name() + " ,params = " + userIdHash, true);
                break;
            case TASK_IS_RUNNING:
                LogUtils.i(TAG, "add task succeed_isRunning: target = " + "cywall_" + taskType.name() + " ,params = " + userIdHash, true);
                break;
            case TASK_EQUAL_VALUE_RUNNING:
                LogUtils.i(TAG, "add task succeed_valueRunning: target = " + "cywall_" + taskType.name() + " ,params = " + userIdHash, true);
                break;
            case TASK_IN_BLOCK:
                LogUtils.i(TAG, "add task succeed_inBlock: target = " + "cywall_" + taskType.name() + " ,params = " + userIdHash, true);
                break;
            case TASK_IN_REJECT:
                LogUtils.i(TAG, "add task succeed_inReject: target = " + "cywall_" + taskType.name() + " ,params = " + userIdHash, true);
                break;


            case TASK_IS_NULL:
                String msg = "add task fail:task is null";
                responseHeader.setMsg(msg);
                responseHeader.setCode(BusinessConst.BASE_NET_TASK_ADD_EXCEPTION);
                onInitFailure(initCallback);
                LogUtils.i(TAG, msg, true);
                break;
            case TASK_HAVE_DONE:
                msg = "add task fail:task have done";
                responseHeader.setMsg(msg);
                responseHeader.setCode(BusinessConst.BASE_NET_TASK_ADD_EXCEPTION);
                onInitFailure(initCallback);
                LogUtils.i(TAG, msg, true);
                break;
            case TASK_CLOSED:
                msg = "add task fail:task queue closed";
                responseHeader.setMsg(msg);
                responseHeader.setCode(BusinessConst.BASE_NET_TASK_ADD_EXCEPTION);
                onInitFailure(initCallback);
                LogUtils.i(TAG, msg, true);
                break;
            default:
                msg = "add task fail:unknown error";
                responseHeader.setMsg(msg);
                responseHeader.setCode(BusinessConst.BASE_NET_TASK_ADD_EXCEPTION);
                onInitFailure(initCallback);
                LogUtils.i(TAG, msg, true);
                break;
        }
    }


    /**
     * Stores the registration results in a fixed order: AES wrapped key, RSA wrapped private key,
     * public key cert, JWT and user hash. It stops at the first non-zero return, puts that value
     * into the header as the code, and returns false. Items written before the failure stay
     * stored.
     */
    private synchronized boolean saveRegistrationKeys(String aesKeyWrappedCywall, String rsaKeyWrappedCywall, String rsa2048PubKeyCert, String jwtToken, String userIdHash) {

        // The hex text is decoded to bytes, and the byte array's own length is passed along with
        // it.
        byte[] aesWrapKeyBytes = ByteArrayUtils.hexStringToByteArray(aesKeyWrappedCywall);
        int aesFail = CYWALLController.getInstance().CYWALLSaveWrappedKey(aesWrapKeyBytes, aesWrapKeyBytes.length);
        if (aesFail != 0) {
            LogUtils.e(TAG, "save AES128_WRAPPED_KEY fail,save return = " + aesFail);
            responseHeader.setCode(String.valueOf(aesFail));
            responseHeader.setMsg("save wrapped key fail");
            return false;
        } else {
            LogUtils.i(TAG, "register sdk response wrapkey saved", true);
        }

        byte[] rsaKeyWrappedCywallBytes = ByteArrayUtils.hexStringToByteArray(rsaKeyWrappedCywall);
        int rsaFail = CYWALLController.getInstance().CYWALLSavePrivateKey(rsaKeyWrappedCywallBytes, rsaKeyWrappedCywallBytes.length);
        if (rsaFail != 0) {
            LogUtils.e(TAG, "save RSA2048_WRAPPED_PRIVATE_KEY fail,save return = " + rsaFail);
            responseHeader.setCode(String.valueOf(rsaFail));
            responseHeader.setMsg("save private key fail");
            return false;
        } else {
            LogUtils.i(TAG, "register sdk response privkey saved", true);
        }
        int cry2048Fail = CywallSecureStorage.getInstance().write("pubkey", rsa2048PubKeyCert);
        if (cry2048Fail != 0) {
            LogUtils.e(TAG, "save RSA2048_WRAPPED_PUBLIC_KEY fail,save return = " + cry2048Fail);
            responseHeader.setCode(String.valueOf(cry2048Fail));
            responseHeader.setMsg("save public key fail");
            return false;
        } else {
            LogUtils.i(TAG, "register sdk response pubkey =" + rsa2048PubKeyCert, true);
        }

        int jwtTokenFail = CywallSecureStorage.getInstance().write("jwtToken", jwtToken);
        if (jwtTokenFail != 0) {
            LogUtils.e(TAG, "save JWT_TOKEN fail,save return = " + jwtTokenFail);
            responseHeader.setCode(String.valueOf(jwtTokenFail));
            responseHeader.setMsg("save jwt token fail");
            return false;
        } else {
            LogUtils.i(TAG, "register sdk response jwtToken saved", true);
        }
        // Writing the hash last means checkUserChange on the next init treats the user as
        // unchanged only after every other item has been saved.
        int userIdHashFail = CywallSecureStorage.getInstance().write("userIdHashData", userIdHash);
        if (userIdHashFail != 0) {
            LogUtils.e(TAG, "save USER_ID_HASH_DATA fail,save return = " + userIdHashFail);
            responseHeader.setCode(String.valueOf(userIdHashFail));
            responseHeader.setMsg("save user id hash fail");
            return false;
        } else {
            LogUtils.i(TAG, "register sdk response userIdHashData =" + userIdHash, true);
        }
        return true;
    }

    /**
     * Needs a stored cywallId, a stored jwtToken and a non-empty userToken; each missing item
     * fails init with its own code before anything is built. All three managers are created before
     * being linked, because each setter refers to another manager or to this instance.
     */
    private void initByLocal(String apiBaseUrl, GdBleManipulateInterface bleManipulate, RemoteCallback<ResponseHeader> callback) {
        try {
            LogUtils.i(TAG, "\nINIT_BY_LOCAL", true);
            String cywallId = CywallSecureStorage.getInstance().getCywallId();
            if (CheckNull.stringIsNull(cywallId)) {
                responseHeader.setCode(BusinessConst.CYWALL_UN_REGISTER);
                responseHeader.setMsg("sdk init by local fail:cywall id is null");
                onInitFailure(callback);
                return;
            }
            String jwtToken = CywallSecureStorage.getInstance().read("jwtToken");
            if (CheckNull.stringIsNull(jwtToken)) {
                responseHeader.setCode(BusinessConst.DCK_EMPTY_JWT);
                responseHeader.setMsg("sdk init by local fail:jwtToken is null");
                onInitFailure(callback);
                return;
            }
            if (CheckNull.stringIsNull(userToken)) {
                responseHeader.setCode(BusinessConst.SDK_USER_TOKEN_EMPTY);
                responseHeader.setMsg("sdk init by local fail:userToken is null");
                onInitFailure(callback);
                return;
            }
            LogUtils.i(TAG, "cywallId=" + cywallId, true);

            // The stored JWT is handed to HttpTaskManager before the managers that make requests
            // are created.
            HttpTaskManager.getInstance().setJwtToken(jwtToken);
            localKeyManage = new LocalKeyManageImpl(context, userToken, cywallId);
            remoteKeyManage = new RemoteKeyManageImpl(apiBaseUrl, context, userToken, cywallId);
            remoteCarManage = new RemoteCarManageImpl(apiBaseUrl, context, userToken, cywallId, bleManipulate);

            localKeyManage.setRemoteCarManage(remoteCarManage);
            localKeyManage.setGdVkeySdkInterface(this);
            remoteCarManage.setLocalKeyManage(localKeyManage);
            remoteCarManage.setGdVkeySdkInterface(this);
            remoteKeyManage.setLocalKeyManage(localKeyManage);
            remoteKeyManage.setGdVkeySdkInterface(this);
            // clearAll runs on the newly built local manager, and the flag is then reset so a
            // later init for the same user does not wipe the data again.
            if (userChanged.get()) {
                // 用户切换时清理本地用户数据
                LogUtils.i(TAG, "User changes will perform the clearing operation", true);
                localKeyManage.clearAll();
                userChanged.compareAndSet(true, false);
            }
            LogUtils.i(TAG, "init HttpRequestUtil,localManager,remoteKeyManager,remoteCarManager finish." + "cywallid=" + cywallId, true);

            onInitSuccess(callback);
        } catch (Exception e) {
            responseHeader.setCode(BusinessConst.SDK_INIT_BY_LOCAL_ERROR);
            responseHeader.setMsg(e.getMessage());
            onInitFailure(callback);

        }
    }

    /**
     * Keeps warnings already in the header: a non-empty earlier message is appended after "init
     * sdk success : ", and an earlier code such as "9002" replaces DEFAULT_SUCCEED.
     */
    private void onInitSuccess(RemoteCallback<ResponseHeader> callback) {
        initialized.compareAndSet(false, true);
        String msgBase = "init sdk success";
        String msg = responseHeader.getMsg();
        String code = responseHeader.getCode();
        if (!CheckNull.stringIsNull(msg)) {
            msgBase = msgBase + " : " + msg;
        }
        responseHeader.setMsg(msgBase);
        responseHeader.setCode(CheckNull.stringIsNull(code)?BusinessConst.DEFAULT_SUCCEED:code);

        callback.onResponse(responseHeader);
    }

    /**
     * Public so other classes can report failures. It fills the default SdkInitException code or
     * message only where the header's own is not valid, calls the callback, then logs. A null
     * callback throws NullPointerException before the log line.
     */
    public void onInitFailure(RemoteCallback<ResponseHeader> callback) {
        initialized.compareAndSet(true, false);
        if (!responseHeader.codeIsValid()) {
            responseHeader.setCode(String.valueOf(SdkInitException.getDefaultInitSDKException().getExceptionCode()));
        }
        if (!responseHeader.msgIsValid()) {
            responseHeader.setMsg(String.valueOf(SdkInitException.getDefaultInitSDKException().getExceptionMsg()));
        }
        callback.onResponse(responseHeader);

        LogUtils.e(TAG, responseHeader.getMsg(), new SdkInitException(responseHeader));
    }

    /**
     * Like the two getters below, this returns null until initByLocal has built the managers.
     */
    @Override
    public RemoteKeyManageImpl getRemoteKeyMngInst() {
        return remoteKeyManage;
    }

    @Override
    public RemoteCarManageImpl getRemoteCarMngInst() {
        return remoteCarManage;
    }

    @Override
    public LocalKeyManageImpl getLocalKeyMngInst() {
        return localKeyManage;
    }

    @Override
    public GdBleManipulateInterface getGdBleManipulateInterface() {
        return bleManipulate;
    }

    @Override
    public String getSdkVersion() {
        // The version string is fixed here and is logged during initSDK.
        return "2.0.0:2000";
    }

}

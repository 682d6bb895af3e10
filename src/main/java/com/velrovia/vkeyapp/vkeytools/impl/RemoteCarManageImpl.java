/*
 * Drives a secure-element handshake and vehicle commands over the BLE link supplied by
 * GdBleManipulateInterface, then reports the results to app callbacks. The public entry points
 * (reqInit, reqOperate, u2fTrgger, sendDataToMcu) send one APDU each and record the step in
 * optStep. The registered bleCallbackInterface receives each reply and, keyed on optStep, sends
 * the next APDU of the chain: select AID, store time, then mutual authentication, with certificate
 * storage when the element rejects the certificate. The chain ends with the init result, a U2F
 * trigger or the encrypted operate chunks. Fields such as the key id, step indexes, randoms,
 * pending callbacks and the channel flag carry one flow across these asynchronous replies, so only
 * one flow may run at a time. Key records are read and persisted through LocalKeyManageImpl, which
 * must be set before any request.
 */
package com.velrovia.vkeyapp.vkeytools.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.google.gson.Gson;
import com.com.forpro.guard.constants.AidConstants;
import com.com.forpro.guard.constants.StatusConstants;
import com.com.forpro.guard.handlers.AesCipherUtils;
import com.com.forpro.guard.handlers.ApduBuilder;
import com.com.forpro.guard.handlers.CYWALLController;
import com.com.forpro.guard.handlers.RandomBytes;
import com.com.forpro.guard.handlers.SessionKeyProvider;
import com.com.forpro.guard.network.HttpTaskManager;
import com.com.forpro.guard.network.ResultCallback;
import com.com.forpro.guard.tools.ByteArrayUtils;
import com.com.forpro.guard.tools.HashTool;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseBleConnInfo;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseReqValidCert;
import com.velrovia.vkeyapp.vkeytools.beans.U2fMsg;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyGlobalData;
import com.velrovia.vkeyapp.vkeytools.impl.init.CywallInitializer;
import com.velrovia.vkeyapp.vkeytools.impl.channel.ResponseDispatcher;
import com.velrovia.vkeyapp.vkeytools.impl.cert.CertValidator;
import com.velrovia.vkeyapp.vkeytools.interfaces.GdBleCallbackInterface;
import com.velrovia.vkeyapp.vkeytools.interfaces.GdBleManipulateInterface;
import com.velrovia.vkeyapp.vkeytools.interfaces.RemoteCallback;
import com.velrovia.vkeyapp.vkeytools.interfaces.RemoteCarManageInterface;
import com.velrovia.vkeyapp.vkeytools.types.LocalVkeyLifeCycle;
import com.velrovia.vkeyapp.vkeytools.types.OpMcuVkType;
import com.velrovia.vkeyapp.vkeytools.types.SdkNotifType;
import com.velrovia.vkeyapp.vkeytools.types.VKeyType;
import com.velrovia.vkeyapp.vkeytools.types.VkTags;
import com.velrovia.vkeyapp.vkeytools.utils.BusinessConst;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.InternalConst;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCarManageImpl extends GdVkeySdkLink implements RemoteCarManageInterface {
  public static final String TAG = RemoteCarManageImpl.class.getSimpleName();
  private static final int AUTO_RETRY_MAX_COUNT = 1;
  private AtomicInteger retryBuildSecureChannelCounts = new AtomicInteger(0);

  /**
   * Source of every key record read or persisted here; it stays null until setLocalKeyManage is
   * called.
   */
  private LocalKeyManageImpl localKeyManage = null;
  private Context context;
  /**
   * Header callback of the latest reqInit. reqInitResult answers through it, and only when
   * localOpMcuVkType is INIT.
   */
  private RemoteCallback<ResponseHeader> tmpHeaderCallback = null;
  /**
   * Callback of the latest reqOperate, kept for the replies that arrive later in onDataReceived.
   * Several reply branches check it for null first, because reqInit flows run without setting it.
   */
  private RemoteCallback<ResponseReqValidCert> tmpValidCertCallback = null;
  /**
   * Step tags are written to optStep before each send and compared in onDataReceived to route the
   * reply. Only their distinctness matters in the code here.
   */
  private static final int OPT_STEP_INIT = 0x9400;
  private static final int OPT_STEP_CONNECT_X = 0x9300;
  private static final int OPT_STEP_SELECT_X = 0x9301;
  private static final int OPT_STEP_STORE_TIME_X = 0x9302;
  private static final int OPT_STEP_STORE_CERT_X = 0x9303;
  private static final int OPT_STEP_MUTUAL_AUTH_X = 0x9304;
  private static final int OPT_STEP_OPERATE_X = 0x9305;
  private static final int OPT_STEP_REQ_PEPS_X = 0x9306;
  private static final int OPT_STEP_GET_CHALLENGE_X = 0x9307;
  private static final int OPT_STEP_U2F_TRIGGER_X = 0x9308;

  /**
   * Next index into storeVkCmd. It is reset to 0 on a successful select, so doStoreCert rebuilds
   * the chunk list for the current key.
   */
  private int storeCertStepIndex = 0;
  /**
   * Certificate APDU chunks built by doStoreCert for the current key and sent one per reply.
   */
  byte[][] storeVkCmd;
  /**
   * Next index into cmdEncVkOps. reqOperate resets it to 0, so doOperateCar encrypts a fresh
   * command for each operation.
   */
  private int operateCarStepIndex = 0;
  /**
   * Encrypted operate command chunks built by doOperateCar at index 0 and sent one per reply.
   */
  byte[][] cmdEncVkOps;
  /**
   * Last step sent. onDataReceived uses it to decide which reply it is handling, which assumes
   * each APDU is answered before the next one goes out.
   */
  private int optStep = OPT_STEP_INIT;
  /**
   * Response data of the select APDU, used by doMutualAuth as the element-side random.
   */
  private Bytes tmpRcs;
  /**
   * Key id the current flow works on. Nearly every step reads it, and so does the toApp decryption
   * path.
   */
  private int localDbId = 1; // 用1作为初始值
  /**
   * Key id of the last flow that started or reused a handshake. Together with
   * ramIsSecureChannelOk, it lets reqInit and reqOperate skip the handshake when the same key asks
   * again.
   */
  private int localPrevDbId;
  /**
   * Operation being run. INIT marks a reqInit flow, which is the only case reqInitResult answers.
   */
  private OpMcuVkType localOpMcuVkType;
  /**
   * Both randoms are kept between sending mutual authentication and receiving its reply, because
   * ApduBuilder.verifyMac checks the reply against the same pair.
   */
  private Bytes randomOse;
  private Bytes randomSga;
  /**
   * True while doOperateCar still has unsent encrypted chunks. While it is true, the operate reply
   * handler sends the next chunk instead of reporting success.
   */
  private boolean hasMoreOpCmd = false;
  private boolean isBleConnected = false;
  /**
   * Network flag from the last reqOperate. When it is false, each completed operation consumes one
   * offline use.
   */
  private boolean isNetConnected = false;
  /**
   * Set when u2fTrgger had to start a handshake first. The mutual-authentication success branch
   * then reruns u2fTrgger instead of finishing init or operating the car.
   */
  private boolean isNeedU2fTrigger = false;
  private String userToken; //上层应用的用户标识
  private String cywallId; //cywall id
  /**
   * Expected response data of the U2F trigger, compared with the lowercase hex form of the reply.
   * Any other value counts as a failed trigger.
   */
  private static final String RESP_U2FTRIGGER_OK = "23303031";
  private static final String RESP_U2FTRIGGER_NOT_OK = "23303030";

  private static final String AID = AidConstants.getAid();

  /**
   * BLE transport and app notification sink; every APDU and every notice goes through it.
   */
  private GdBleManipulateInterface mGdBleManipulateInterface;
  /**
   * In-memory secure channel flag. Only scStatChange sets it true. reqOperate (on a key change)
   * and checkScStat clear it directly, which, unlike scStatChange, neither releases the session
   * key nor notifies the app.
   */
  private AtomicBoolean ramIsSecureChannelOk = new AtomicBoolean(false);

  /**
   * Registered with the BLE layer in the constructor. It receives connection changes and every
   * reply, both those meant for the app (toApp) and those from the secure element.
   */
  private volatile GdBleCallbackInterface bleCallbackInterface = new GdBleCallbackInterface() {
    @Override
    public void onConnectionStateChange(int status, int newState) {
      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
        isBleConnected = true;
      } else {
        isBleConnected = false;
      }
    }

    @Override
    public synchronized void onDataReceived(boolean toApp, byte[] data) {
      ResponseApdu rp = new ResponseApdu(new Bytes(data));
      if (toApp) {
        String receiveData = null;
        // Replies for the app branch three ways. An updating status is forwarded as an update
        // notice over the MCU channel, a success payload is decrypted and forwarded, and any other
        // status becomes a text error message.
        if (rp.getStatusWord() == InternalConst.ESE_RESPONSE_IS_UPDATING) {   //ese is updating
          eseIsUpdating(false);
        } else if (rp.getStatusWord() == InternalConst.ESE_RESPONSE_IS_SUCCESS) {
          Bytes decryptMsg = rp.getData();
          VKeyCertInfo vKeyCertInfo = getVKeyCertInfo(localDbId);
          // Decrypts with the current key's session key through CYWALLController. It uses the same
          // tdp label and zero IV as sendDataToMcuEncryptData, so app-bound replies mirror the
          // outgoing encryption.
          byte[] decryptedData = CYWALLController.getInstance().sessionKeyCbcNoPadding(false, vKeyCertInfo.getId(), "tdp".getBytes(), "tdp".length(), decryptMsg.toByteArray(), decryptMsg.getLength(), AesCipherUtils.ZERO_IV, AesCipherUtils.ZERO_IV.length);
          LogUtils.i(TAG, "MCU 2 APP解密参考值=" + ByteArrayUtils.bytesToHexString(decryptedData), true);
          receiveData = ByteArrayUtils.bytesToHexString(decryptedData);
          LogUtils.i(TAG, "[GD_RECV_APDU] toApp: ,receiveData=" + ByteArrayUtils.bytesToHexString(data) + "   ,decryptedData=" + receiveData, true);
          mGdBleManipulateInterface.msgFromMcu(decryptedData);
        } else {
          LogUtils.e(TAG, "[GD_RECV_APDU] toApp: ,mcu response code is invalid, response code = " + rp.getStatusWord());
          String result = "mcu response code is invalid,response code = " + rp.getStatusWord();
          mGdBleManipulateInterface.msgFromMcu(result.getBytes());
        }
      } else {
        // Replies from the secure element are routed on optStep, the step recorded by the last
        // send.
        String receiveData = ByteArrayUtils.byteArrayToString(data);
        LogUtils.i(TAG, "[GD_RECV_APDU] toMcu: optStep=" + Integer.toHexString(optStep) + " , receiveData=" + receiveData, true);
        if (optStep == OPT_STEP_MUTUAL_AUTH_X) {
          ResponseReqValidCert resp = new ResponseReqValidCert();
          int mutualAuthRetCode = rp.getStatusWord();
          // The element rejected the stored certificate, so the certificate chunks are sent. After
          // the last chunk, the store-cert branch either authenticates again or operates directly.
          if (mutualAuthRetCode == InternalConst.ESE_MUTUAL_AUTH_RESPONSE_CERT_INVALID) {
            doStoreCert(OPT_STEP_STORE_CERT_X);
          } else if (mutualAuthRetCode == InternalConst.ESE_RESPONSE_IS_SUCCESS) {
            // The MAC check uses the randoms kept by doMutualAuth and the key id, and it alone
            // decides whether the channel counts as established.
            if (ApduBuilder.verifyMac(data, randomOse.toByteArray(), randomSga.toByteArray(), localDbId)) {
              LogUtils.i(TAG, "sessionSecureChannelKeys is not null/return true, isSecureChannelOk=true", true);
              // Marks the channel up (persisted and notified) before continuing, so a rerun of
              // u2fTrgger sees ramIsSecureChannelOk true and takes its send path.
              scStatChange(true);
              VKeyCertInfo keyCertInfo = localKeyManage.getKey(localDbId);
              if (isNeedU2fTrigger) {
                // u2fTrgger throws NullPointerException for a missing key or serial number.
                // Catching it lets this reply handler return normally, and isNeedU2fTrigger then
                // stays true.
                try {
                  u2fTrgger(keyCertInfo);
                  isNeedU2fTrigger = false;
                } catch (NullPointerException e) {
                  e.printStackTrace();
                }
              } else {
                // With no pending U2F trigger, an INIT flow ends here with success and any other
                // flow goes straight to the operate command.
                if (OpMcuVkType.INIT == localOpMcuVkType) { //多重认证成功
                  // 连接成功
                  reqInitResult(true, mutualAuthRetCode);
                } else {
                  //多重认证成功，执行操作车辆操作
                  doOperateCar(OPT_STEP_OPERATE_X);
                }
              }
            } else {
              LogUtils.i(TAG, "sessionSecureChannelKeys is null or return false", true);
              // A failed MAC closes the channel, which also releases the session key.
              scStatChange(false);
              resp.setCode(BusinessConst.SESSION_KEY_GENERATE_ERROR);
              resp.setMsg("parse the mutual authenticate response to sessionSecureChannelKeys error");
              // INIT flows report through the header callback and operate flows through the
              // operate callback, while a pending U2F trigger only logs.
              if (OpMcuVkType.INIT == localOpMcuVkType) {
                // 连接失败
                tmpHeaderCallback.onResponse(resp);
              } else {
                if (isNeedU2fTrigger) {
                  LogUtils.i(TAG, "建立安全通道的入口：双因子认证u2fTrigger", true);
                } else {
                  LogUtils.i(TAG, "建立安全通道的入口：操作车辆reqOperate", true);
                  tmpValidCertCallback.onResponse(resp);
                }
              }
              //认证失败，安全通道关闭，应用以此为标识重新调用建立安全通道的接口，以及执行后续操作
              reqInitResult(false, mutualAuthRetCode);
            }
          } else if (mutualAuthRetCode == InternalConst.ESE_RESPONSE_IS_UPDATING) {  //手机端通过这个状态，判定是否ese在升级
            // Unlike the toApp path, which uses msgFromMcu, the update notice here goes through
            // msgFromSdk.
            eseIsUpdating(true);
            // 连接失败
            reqInitResult(false, mutualAuthRetCode);
          } else {
            // reqInitResult answers only INIT flows, so for other flows this branch only logs.
            LogUtils.e(TAG, "mutual auth response is not 0x6a88 or 0x9000,resonse statusWord=" + Integer.toHexString(mutualAuthRetCode));
            reqInitResult(false, mutualAuthRetCode);
          }
        } else if (optStep == OPT_STEP_GET_CHALLENGE_X) {
          LogUtils.i(TAG, "handle get challenge response,response data = " + ByteArrayUtils.byteArrayToString(data), true);
          int challengeStatusCode = rp.getStatusWord();
          LogUtils.i(TAG, "解析获取随机数的状态码= " + challengeStatusCode, true);
          if (challengeStatusCode == InternalConst.ESE_RESPONSE_IS_SUCCESS) {
            LogUtils.i(TAG, "retrieve get challenge response：is 9000,reset AUTO_RETRY_MAX_COUNT zero", true);
            retryBuildSecureChannelCounts.compareAndSet(AUTO_RETRY_MAX_COUNT, 0);
            doOperateCar(OPT_STEP_OPERATE_X);
          } else if (challengeStatusCode == InternalConst.ESE_RESPONSE_IS_UPDATING) {
            eseIsUpdating(true);
            if (!CheckNull.objectIsNull(tmpValidCertCallback)) {
              ResponseReqValidCert resp = new ResponseReqValidCert();
              resp.setCode(BusinessConst.ESE_RESPONSE_IS_UPDATING);
              resp.setMsg("get challenge fail because ese is updating ,ese response is 26245");
              tmpValidCertCallback.onResponse(resp);
            }
          } else {
            LogUtils.i(TAG, "get chalenge response code  is Not 0x9000,challengeStatusCode = " + challengeStatusCode, true);
            reBuildSecureChannel(tmpValidCertCallback, String.valueOf(challengeStatusCode));
          }
        } else if (optStep == OPT_STEP_SELECT_X) {
          // A successful select must carry response data, which is kept in tmpRcs as the element
          // random for mutual authentication. The certificate index is reset so that a later
          // store-cert starts from its first chunk.
          int selectRetCode = rp.getStatusWord();
          if (selectRetCode == InternalConst.ESE_RESPONSE_IS_SUCCESS) {
            Bytes rcsc = ApduBuilder.extractResponseData(data);
            if (rcsc != null) {
              LogUtils.i(TAG, "select AID.SAG , response RC.SGA.SC = " + ByteArrayUtils.bytesToHexString(rcsc.toByteArray()), true);
              tmpRcs = rcsc;
              storeCertStepIndex = 0;
              doStoreTime(OPT_STEP_STORE_TIME_X);
            } else {
              ResponseReqValidCert resp = new ResponseReqValidCert();
              resp.setCode(String.valueOf(selectRetCode));
              resp.setMsg("parse failed in select AID with RespApdu: "+ ByteArrayUtils.byteArrayToString(rp.getData().toByteArray()));
              tmpValidCertCallback.onResponse(resp);
              reqInitResult(false, selectRetCode);
            }
          }else if(selectRetCode == InternalConst.ESE_RESPONSE_IS_UPDATING){
            eseIsUpdating(true);
            if (!CheckNull.objectIsNull(tmpValidCertCallback)) {
              ResponseReqValidCert resp = new ResponseReqValidCert();
              resp.setCode(BusinessConst.ESE_RESPONSE_IS_UPDATING);
              resp.setMsg("Failed in select AID ,because ese is update,select AID response is "+selectRetCode);
              tmpValidCertCallback.onResponse(resp);
            }
            reqInitResult(false, selectRetCode);
          }else{
            // Statuses other than success and updating go to the app as a text message, and the
            // pending callback is not called.
            String result = "mcu response code is invalid,response code = " + rp.getStatusWord();
            mGdBleManipulateInterface.msgFromMcu(result.getBytes());
          }

        } else if (optStep == OPT_STEP_STORE_TIME_X) {
          int storeTimeRetCode = rp.getStatusWord();
          // Time stored; the flow continues with mutual authentication, which needs tmpRcs from
          // the select reply.
          if (storeTimeRetCode == InternalConst.ESE_RESPONSE_IS_SUCCESS) {
            doMutualAuth(OPT_STEP_MUTUAL_AUTH_X);
          }else if(storeTimeRetCode == InternalConst.ESE_RESPONSE_IS_UPDATING){
            eseIsUpdating(true);
            if (!CheckNull.objectIsNull(tmpValidCertCallback)) {
              ResponseReqValidCert resp = new ResponseReqValidCert();
              resp.setCode(BusinessConst.ESE_RESPONSE_IS_UPDATING);
              resp.setMsg("Failed in store time,because ese is update,store time response is "+storeTimeRetCode);
              tmpValidCertCallback.onResponse(resp);
            }
            reqInitResult(false, storeTimeRetCode);
          }else {
            if (!CheckNull.objectIsNull(tmpValidCertCallback)) {
              ResponseReqValidCert resp = new ResponseReqValidCert();
              resp.setCode(String.valueOf(storeTimeRetCode));
              resp.setMsg("Failed in store time with RespApdu: "+ ByteArrayUtils.byteArrayToString(rp.getData().toByteArray()));
              tmpValidCertCallback.onResponse(resp);
            }
            reqInitResult(false, storeTimeRetCode);
          }
        } else if (optStep == OPT_STEP_STORE_CERT_X) {
          // The reply to each certificate chunk triggers the next chunk without checking its
          // status; only the reply to the last chunk is examined. With three chunks: send 0 (index
          // 1), reply, send 1 (index 2), reply, send 2 (index 3), reply; now 3 equals the length,
          // so the status decides.
          LogUtils.i(TAG, "handle store cert,storeCertStepIndex=" + storeCertStepIndex + "    ,storeVkCmd.length=" + storeVkCmd.length, true);
          if (storeCertStepIndex != storeVkCmd.length) {
            LogUtils.i(TAG, "继续下发证书信息", true);
            doStoreCert(OPT_STEP_STORE_CERT_X);
          } else {
            LogUtils.i(TAG, "证书信息下发结束", true);
            int storeCertRetCode = rp.getStatusWord();
            if (storeCertRetCode == InternalConst.ESE_RESPONSE_IS_SUCCESS) {
              // After a successful store, the flow either operates directly or authenticates
              // again, depending on the value StatusConstants.getSuccessStatus returns.
              if(StatusConstants.getSuccessStatus() == 0x9001){
                doOperateCar(OPT_STEP_OPERATE_X);
              }else{
                doMutualAuth(OPT_STEP_MUTUAL_AUTH_X);
              }

            }else if (storeCertRetCode == InternalConst.ESE_RESPONSE_IS_UPDATING){
              eseIsUpdating(true);
              if (!CheckNull.objectIsNull(tmpValidCertCallback)) {
                ResponseReqValidCert resp = new ResponseReqValidCert();
                resp.setCode(BusinessConst.ESE_RESPONSE_IS_UPDATING);
                resp.setMsg("Failed in store cert,ese is updating,store cert response is "+storeCertRetCode);
                tmpValidCertCallback.onResponse(resp);
              }
              reqInitResult(false, storeCertRetCode);
            }else {
              if (!CheckNull.objectIsNull(tmpValidCertCallback)) {
                ResponseReqValidCert resp = new ResponseReqValidCert();
                resp.setCode(String.valueOf(storeCertRetCode));
                resp.setMsg("Failed in store cert with RespApdu: "+ ByteArrayUtils.byteArrayToString(data));
                tmpValidCertCallback.onResponse(resp);
              }
              reqInitResult(false, storeCertRetCode);
            }
          }
        } else if (optStep == OPT_STEP_OPERATE_X) {
          int operateRetCode = rp.getStatusWord();
          if (operateRetCode == InternalConst.ESE_RESPONSE_IS_SUCCESS) {
            // While chunks remain, each reply acknowledges one chunk and the next one is sent.
            // Success is reported only after the reply to the last chunk.
            if (hasMoreOpCmd) {
              doOperateCar(optStep);
            } else {
              ResponseReqValidCert resp = new ResponseReqValidCert();
              resp.setCode(BusinessConst.DEFAULT_SUCCEED);
              resp.setMsg("The SGP operation has been succeed");
              resp.setCarCert("SGP");
              resp.setCarChallenge("SGP");
              resp.setVisitid("SGP");
              // Completion counts one use of the key and persists it. doOperateCar reads this
              // count when it builds the next operate command. A failed update is logged and the
              // success is still reported.
              VKeyCertInfo localKeyInfo = localKeyManage.getKey(localDbId);
              localKeyInfo.setUsedCounts(localKeyInfo.getUsedCounts() + 1);
              LogUtils.i(TAG, "operate car useCounts = " + localKeyInfo.getUsedCounts() + "    ", true);
              try {
                localKeyManage.update(localKeyInfo);
              } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage(), e);
              }
              // 离线次数递减
              if (!isNetConnected) {
                // Offline operations consume the offline allowance that reqOperate checked before
                // starting.
                localKeyManage.decrementOfflineAndGet();
              }
              tmpValidCertCallback.onResponse(resp);
            }
          } else if (operateRetCode == InternalConst.ESE_RESPONSE_IS_UPDATING) { //手机端通过这个状态，判定是否ese在升级
            eseIsUpdating(true);
            if (!CheckNull.objectIsNull(tmpValidCertCallback)) {
              ResponseReqValidCert resp = new ResponseReqValidCert();
              resp.setCode(BusinessConst.ESE_RESPONSE_IS_UPDATING);
              resp.setMsg("operate car fail,because because ese is update");
              tmpValidCertCallback.onResponse(resp);
            }
          } else if (operateRetCode == InternalConst.ESE_OPERATE_CAR_RESPONSE_FAIL) {
            if (!CheckNull.objectIsNull(tmpValidCertCallback)) {
              ResponseReqValidCert resp = new ResponseReqValidCert();
              resp.setCode(BusinessConst.OPERATE_CAR_MCU_OPERATE_FAIL);
              resp.setMsg("MCU operate car fail");
              tmpValidCertCallback.onResponse(resp);
            }
          } else {
            // Any other status closes the channel and lets CertValidator turn the reply and the
            // key state into the callback response.
            scStatChange(false);
            if (!CheckNull.objectIsNull(tmpValidCertCallback)) {
              tmpValidCertCallback.onResponse(CertValidator.getInstance().validate(rp, localKeyManage.getKey(localDbId), localKeyManage));
            }
          }
        } else if (optStep == OPT_STEP_U2F_TRIGGER_X) {
          // Reply to the encrypted U2F trigger APDU sent by u2fTrgger.
          handleU2FResult(rp);
        }
      }
    }
  };

  /**
   * Every argument is required. A null argument, or an ext value that CheckNull.stringIsNull
   * rejects, is logged and throws NullPointerException. The callback is registered last, so
   * replies reach bleCallbackInterface only once the fields it uses are set. localKeyManage still
   * has to be supplied through setLocalKeyManage.
   */
  public RemoteCarManageImpl(String ext, Context context, String token, String cywallId, GdBleManipulateInterface gdBleManipulateInterface) {
    if (CheckNull.stringIsNull(ext)) {
      String message = "url is null";
      LogUtils.e(TAG, message);
      throw new NullPointerException(message);
    }
    if (CheckNull.objectIsNull(context)) {
      String message = "context is null";
      LogUtils.e(TAG, message);
      throw new NullPointerException(message);
    }
    if (CheckNull.objectIsNull(token)) {
      String message = "token is null";
      LogUtils.e(TAG, message);
      throw new NullPointerException(message);
    }
    if (CheckNull.objectIsNull(cywallId)) {
      String message = "cywallId is null";
      LogUtils.e(TAG, message);
      throw new NullPointerException(message);
    }
    if (CheckNull.objectIsNull(gdBleManipulateInterface)) {
      String message = "pGdBleManipulateInterface is null";
      LogUtils.e(TAG, message);
      throw new NullPointerException(message);
    }

    this.context = context;
    this.userToken = token;
    this.cywallId = cywallId;
    ramIsSecureChannelOk.compareAndSet(true, false);
    this.mGdBleManipulateInterface = gdBleManipulateInterface;
    this.mGdBleManipulateInterface.registerGdBleCallback(bleCallbackInterface);
  }

  /**
   * Must be called before any request, because most steps read key records through it.
   */
  public void setLocalKeyManage(LocalKeyManageImpl localKeyManage) {
    this.localKeyManage = localKeyManage;
  }

  /**
   * Revokes every other AVAIL owner key for the same car as vKeyCertInfo and persists each one. A
   * failed update is logged and the loop continues. Keys are compared with equals, so the given
   * key itself is kept.
   */
  private synchronized void revokeOldKey(VKeyCertInfo vKeyCertInfo) {
    List<VKeyCertInfo> avail = localKeyManage.getFilterKeys(LocalVkeyLifeCycle.AVAIL);
    if (!CheckNull.collectionIsNull(avail)) {
      for (VKeyCertInfo vkg : avail) {
        if (!vkg.equals(vKeyCertInfo) && vkg.getKeyType().equals(String.valueOf(VKeyType.OWNER.getValue())) && vkg.getCarId().equals(vKeyCertInfo.getCarId())) {
          if (!CheckNull.stringIsNull(vkg.getSerialNumber())) {
            LogUtils.i(TAG, "revoke key sn = " + vkg.getSerialNumber(), true);
          }
          vkg.setLifeCycle(LocalVkeyLifeCycle.REVOKED.getValue());
          try {
            localKeyManage.update(vkg);
          } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
          }
        }
      }
    }
  }

  /**
   * Runs U2F verification for one key, choosing by lifecycle. AVAIL reports already verified, and
   * U2F_CNT_EXCEED or an exceeded count reports the limit. U2F_UNSYNC only repeats the server
   * acknowledgement, a lifecycle value above AVAIL's is refused, and a trigger count of 3 ends the
   * attempt. Otherwise older owner keys for the car are revoked and the trigger APDU is sent if
   * this key already has a channel. If not, isNeedU2fTrigger is set and a handshake starts, and
   * its mutual-authentication success calls this method again.
   */
  public synchronized void u2fTrgger(VKeyCertInfo vKeyCertInfo) {
    LogUtils.i(TAG, "\nU2F_TRGGER", true);
    // Throws instead of reporting; the handshake reply handler catches this exception.
    if (CheckNull.objectIsNull(vKeyCertInfo) || CheckNull.stringIsNull(vKeyCertInfo.getSerialNumber())) {
      throw new NullPointerException("u2fTrgger error: VkeyCertInfo is null or VkeyCertInfo.serialNumber is null");
    }
    if (vKeyCertInfo.getLifeCycle() == LocalVkeyLifeCycle.AVAIL.getValue()) {
      U2fMsg u2fMsg = new U2fMsg();
      u2fMsg.setType(String.valueOf(SdkNotifType.U2FRESULT_OK.getValue()));
      String result = "本钥匙已经进行过验证，无需重复执行";
      u2fMsg.setMsg(result);
      msgFromSDK(u2fMsg);
      LogUtils.e(TAG, result);
    } else if (vKeyCertInfo.getLifeCycle() == LocalVkeyLifeCycle.U2F_CNT_EXCEED.getValue() || vKeyCertInfo.isExceedU2FTimes()) {
      U2fMsg u2fMsg = new U2fMsg();
      u2fMsg.setType(String.valueOf(SdkNotifType.U2FRESULT_CNT_EXCEED.getValue()));
      String result = "本钥匙认证次数已经超过最大限制";
      u2fMsg.setMsg(result);
      msgFromSDK(u2fMsg);
      LogUtils.e(TAG, result);
    } else {
      if (vKeyCertInfo.getLifeCycle() == LocalVkeyLifeCycle.U2F_UNSYNC.getValue()) {
        U2fMsg u2fMsg = new U2fMsg();
        u2fMsg.setType(String.valueOf(SdkNotifType.U2FTRIGGER.getValue()));
        pushU2FSuccess(vKeyCertInfo, u2fMsg);
      } else if (vKeyCertInfo.getLifeCycle() > LocalVkeyLifeCycle.AVAIL.getValue()) {
        U2fMsg u2fMsg = new U2fMsg();
        u2fMsg.setType(String.valueOf(SdkNotifType.U2FRESULT_NOT_OK.getValue()));
        String result = "本钥匙非u2f状态，当前生命周期=" + vKeyCertInfo.getLifeCycle();
        u2fMsg.setMsg(result);
        msgFromSDK(u2fMsg);
        LogUtils.e(TAG, result);
      } else {
        if (vKeyCertInfo.getU2fTriggerCounts() == 3) {
          U2fMsg u2fMsg = new U2fMsg();
          u2fMsg.setType(String.valueOf(SdkNotifType.U2FRESULT_NOT_OK.getValue()));
          String result = "双因子认证失败次数达到最大限制";
          u2fMsg.setMsg(result);
          msgFromSDK(u2fMsg);
          LogUtils.e(TAG, result);
        } else {
          revokeOldKey(vKeyCertInfo);
          // The open channel must belong to this key: localDbId has to match and the flag has to
          // be set.
          if (vKeyCertInfo.getId() == localDbId && ramIsSecureChannelOk.get()) {
            LogUtils.i(TAG, "secure channel is ok ", true);
            Bytes macChain = SessionKeyProvider.getMacChain();
            byte[] cmdBytes = ApduBuilder.buildTriggerU2fApdu(ByteArrayUtils.hexStringToByteArray(vKeyCertInfo.getSerialNumber()));
            CommandApdu cmdApdu = new CommandApdu(new Bytes(cmdBytes));
            // The trigger command is encrypted and MACed with the current MAC chain from
            // SessionKeyProvider, so an established channel for this key is required.
            byte[] encCmdBytes = ApduBuilder.encryptAndMacApdu(cmdApdu, macChain, vKeyCertInfo);
            cmdApdu = new CommandApdu(new Bytes(encCmdBytes));
            optStep = OPT_STEP_U2F_TRIGGER_X;
            sendApdu(false, optStep, cmdApdu.toBytes().toByteArray());
            // The user prompt goes out right after the APDU; the element's answer comes back
            // through handleU2FResult.
            u2fAuth(vKeyCertInfo.isSmsValidType());
          } else {
            // 先建立安全通道，认证成功后再执行u2fTrgger
            isNeedU2fTrigger = true;
            localDbId = vKeyCertInfo.getId();
            doSelectAid(OPT_STEP_SELECT_X);
            // localPrevDbId is recorded after the select is sent, so a later request for the same
            // key can reuse the channel once it is up.
            localPrevDbId = localDbId;
          }
        }
      }
    }
  }

  /**
   * validType is only logged. The app always receives a U2FTRIGGER notice with the prompt text,
   * serialized with Gson, and delivery errors are logged only.
   */
  private void u2fAuth(boolean validType) {
    LogUtils.i(TAG, "\nU2F AUTH", true);
    LogUtils.i(TAG, "\nU2F AUTH validType = " + (validType ? "SMS" : "U2F"), true);
    U2fMsg u2fMsg = new U2fMsg();
    u2fMsg.setType(String.valueOf(SdkNotifType.U2FTRIGGER.getValue()));
    u2fMsg.setMsg("请按下寻车键");
    String msg = new Gson().toJson(u2fMsg);
    try {
      mGdBleManipulateInterface.msgFromSdk(msg);
    } catch (Exception e) {
      LogUtils.e(TAG, "mGdBleManipulateInterface.msgFromSdk error:" + e.getMessage(), e);
      e.printStackTrace();
    }
  }

  /**
   * 请求操作命令
   *
   * @param localKeyId            本地钥匙id
   * @param pOpMcuVkType          enum 类型
   * @param isNetConn             是否联网
   * @param tmpValidCertCallback    回调
   */
  @Override
  public synchronized void reqOperate(int localKeyId, OpMcuVkType pOpMcuVkType, Boolean isNetConn, RemoteCallback<ResponseReqValidCert> tmpValidCertCallback) {
    LogUtils.i(TAG, "\nREQ_OPERATE", true);
    LogUtils.i(TAG, "req_operate: localKeyId=" + localKeyId + "  ,OpMcuVkType=" + pOpMcuVkType.name() + "   ,isNetConn=" + isNetConn, true);
    // Switching keys clears the channel flag, which forces a handshake below; the session key is
    // not released here.
    if (this.localDbId != localKeyId) {
      this.localDbId = localKeyId;
      ramIsSecureChannelOk.compareAndSet(true, false);
    }

    //设备有root权限时返回true
    if (CywallInitializer.getInstance().getController().CYWALL_getRootStatus()) {
      // A rooted device, as the controller reports it, stops the request before any key checks.
      ResponseReqValidCert rrvc = new ResponseReqValidCert();
      rrvc.setCode(BusinessConst.DEVICE_HAVE_ROOT);
      rrvc.setMsg("your device have root,can't be used");
      tmpValidCertCallback.onResponse(rrvc);
      return;
    }
    // check local key
    this.localDbId = localKeyId;
    // The key must exist and be AVAIL; keys still in a U2F state are refused with code 4004.
    VKeyCertInfo info = localKeyManage.getKey(localDbId);
    if (info == null) {
      ResponseReqValidCert rh = new ResponseReqValidCert();
      rh.setCode(BusinessConst.OPERATE_CAR_KEY_ID_IS_NOT_EXIST);
      rh.setMsg("reqOperate -> can't get vkey");
      tmpValidCertCallback.onResponse(rh);
      return;
    }
    if (info.getLifeCycle() != LocalVkeyLifeCycle.AVAIL.getValue()) {
      ResponseReqValidCert rh = new ResponseReqValidCert();
      rh.setCode("4004");
      rh.setMsg("reqOperate -> vkey is not available ,current lifeCycle = " + info.getLifeCycle());
      tmpValidCertCallback.onResponse(rh);
      return;
    }
    // check offline, 阻断流程
    this.isNetConnected = isNetConn;
    // Online requests refill the offline allowance when it has dropped below the default. Offline
    // requests are refused once it reaches zero, and the operate reply handler decrements it after
    // each completed offline operation.
    int offlineCounts = localKeyManage.getOfflineCounter();
    if (isNetConnected) {
      LogUtils.i(TAG, "reqOperate:onLine", true);
      if (offlineCounts < VKeyGlobalData.getDefaultOfflineCount()) {
        localKeyManage.resetOffLine();
      }
    } else {
      LogUtils.i(TAG, "reqOperate:offLine,Available times = " + offlineCounts, true);
      if (offlineCounts <= 0) {
        ResponseReqValidCert rh = new ResponseReqValidCert();
        rh.setCode("4008");
        rh.setMsg("reqOperate -> offine operate counter is zero");
        tmpValidCertCallback.onResponse(rh);
        return;
      }
    }

    // Stores the state the asynchronous replies need: the chunk index, the operation type and the
    // callback. Setting localOpMcuVkType to a non-INIT value also silences reqInitResult for this
    // flow.
    operateCarStepIndex = 0;
    localOpMcuVkType = pOpMcuVkType;
    this.tmpValidCertCallback = tmpValidCertCallback;
    // For the same key as the last handshake, with the channel still up, the handshake is skipped.
    // For example, two reqOperate calls in a row for key 5 send select only for the first, once
    // its mutual authentication has set the flag.
    if (localKeyId == localPrevDbId && ramIsSecureChannelOk.get()) {
      // 同一把钥匙且安全通道已建立，直接操作车辆
      doOperateCar(OPT_STEP_OPERATE_X);
    } else {
      doSelectAid(OPT_STEP_SELECT_X);
    }
    // Recorded on both paths, so after a failed handshake this id is still the previous one and
    // the channel flag alone decides.
    localPrevDbId = localKeyId;
  }

  /**
   * Records the step before sending, so a reply that arrives quickly is already routed to the
   * right branch of onDataReceived.
   */
  private synchronized void sendApdu(boolean toMCU, int step, byte[] apdu) {
    optStep = step;
    LogUtils.i(TAG, "[GD_SEND_APDU]: optStep=" + Integer.toHexString(optStep) + " , toMcu=" + String.valueOf(toMCU) + " , apdu=" + ByteArrayUtils.byteArrayToString(apdu), true);
    mGdBleManipulateInterface.sendData(toMCU, apdu);
  }

  private synchronized void doSelectAid(int step) {
    LogUtils.i(TAG, "\nSELECT_AID", true);
    optStep = step;
    byte[] selectApdu = ApduBuilder.buildSelectApdu(ByteArrayUtils.stringToByteArray(AID));
    sendApdu(false, optStep, selectApdu);
  }

  private synchronized void doStoreTime(int step) {
    LogUtils.i(TAG, "\nSTORE_TIME", true);
    optStep = step;
    byte[] timeApdu = ApduBuilder.buildCurrentTimeApdu();
    sendApdu(false, optStep, timeApdu);
  }

  private synchronized void doStoreCert(int step) {
    LogUtils.i(TAG, "\nSTORE_CERT\nSTORE_CERT.STEP = " + Integer.toHexString(step) + "  ,storeCertStepIndex=" + storeCertStepIndex, true);
    // All certificate chunks are built once, from the key's hex certificate, when the index is 0;
    // later calls only send the next prepared chunk.
    if (storeCertStepIndex == 0) {
      //一次性获取所有的存储证书命令
      VKeyCertInfo vKeyCertInfo = localKeyManage.getKey(localDbId);
      String hexCert = vKeyCertInfo.getCertificate();
      storeVkCmd = ApduBuilder.buildStoreCertApdus(ByteArrayUtils.hexStringToByteArray(hexCert));
      LogUtils.i(TAG, "STORE CERT: hexCert=" + hexCert + "  ,publicKey=" + vKeyCertInfo.getPublicKey() + "  ,storeVkCmd.length=" + storeVkCmd.length, true);
    }
    optStep = step;
    // The post-increment leaves the index equal to the number of chunks sent, which the reply
    // handler compares with storeVkCmd.length.
    byte[] cert = storeVkCmd[storeCertStepIndex++];
    LogUtils.i(TAG, "[GD_SEND_APDU]: optStep=" + Integer.toHexString(optStep) + " , toMcu=false , apdu=" + ByteArrayUtils.byteArrayToString(cert), true);
    mGdBleManipulateInterface.sendData(false, cert);
  }

  /**
   * Builds the user and engine identifier for mutual authentication. It takes the first 16 bytes
   * of the SHA-1 of the ASCII token and the hex-decoded cywallId, wraps each as a TLV with the
   * USER_TOKEN tag, drops each TLV's first byte and concatenates the rest.
   */
  private byte[] getTkUsrEngineId(String userToken, String cywallId) {
    byte[] pLainTextBytes = userToken.getBytes(StandardCharsets.US_ASCII);
    byte[] userTokenSha1 = HashTool.sha1(pLainTextBytes);
    byte[] userId16 = new byte[16];
    System.arraycopy(userTokenSha1, 0, userId16, 0, 16);
    LogUtils.i(TAG, "getTkUsrEnginedId: userId=" + userToken + "    usrId2(sha1&16)=" + ByteArrayUtils.bytesToHexString(userId16), true);
    TLV tlvUsrId = new TLV(VkTags.USER_TOKEN.getValue(), userId16);
    TLV tlvCywallId = new TLV(VkTags.USER_TOKEN.getValue(), ByteArrayUtils.hexStringToByteArray(cywallId));
    Bytes userIdTlvBytes = new Bytes(tlvUsrId.toByteArray());
    Bytes cywallIdTlvBytes = new Bytes(tlvCywallId.toByteArray());
    // getRight(length - 1) keeps everything but the first byte, leaving the length and the value.
    // With a one-byte tag, the 16-byte user id TLV is 18 bytes and 17 remain.
    Bytes userIdBody = userIdTlvBytes.getRight(userIdTlvBytes.getLength() - 1); //去掉tag
    Bytes cywallIdBody = cywallIdTlvBytes.getRight(cywallIdTlvBytes.getLength() - 1); //去掉tag

    return ByteArrayUtils.concat(new byte[][]{userIdBody.toByteArray(), cywallIdBody.toByteArray()});
  }

  private byte[] generateKc(int capacity, byte[] kcFactor, byte[] cardNum, byte[] usrEngineId) {
    if (capacity < 0 || capacity > 9) {
      return null;
    }
    Bytes plainBytes = new Bytes(cardNum);
    plainBytes.append(new Bytes(usrEngineId));
    byte[] cipherBytes = AesCipherUtils.aesCbcEncryptPadded(kcFactor, AesCipherUtils.ZERO_IV, plainBytes.toByteArray());
    Bytes kcBytes = new Bytes(cipherBytes);
    return kcBytes.getRight(16).toByteArray();
  }

  /**
   * 多重认证：randomOse 为8字节随机数，randomSga 取自选择应用的响应
   */
  private synchronized void doMutualAuth(int step) {
    LogUtils.i(TAG, "\nMUTUAL_AUTH", true);
    optStep = step;
    // A fresh random is drawn on every call, so each mutual authentication, including the one
    // after storing the certificate, uses a new pair.
    randomOse = new Bytes(RandomBytes.generateRandomBytes(8));
    randomSga = tmpRcs;
    VKeyCertInfo vKeyCertInfo = localKeyManage.getKey(localDbId);
    byte[] sn = ByteArrayUtils.hexStringToByteArray(vKeyCertInfo.getSerialNumber());
    byte[] kc = ByteArrayUtils.hexStringToByteArray(vKeyCertInfo.getKeyComDeriveData());
    // The root key index is stored as a string and parsed here; a non-numeric value throws
    // NumberFormatException.
    int rootKeyIndex = Integer.valueOf(vKeyCertInfo.getRkIndex());
    // The token comes from the key's personId, not from the userToken given to the constructor.
    // The cywallId field is used with its dashes removed before hex decoding.
    String userToken = vKeyCertInfo.getPersonId();
    byte[] tkUsrKey_DeviceId = getTkUsrEngineId(userToken, cywallId.replaceAll("-", ""));
    LogUtils.i(TAG, "执行多重认证传入参数如下：\n" +
      "      kmIndex/kmIndex=" + vKeyCertInfo.getRkIndex() +
      "      keyCom/kc=" + vKeyCertInfo.getKeyCom() +
      "      sn/sqnCertVk=" + vKeyCertInfo.getSerialNumber() +
      "      dd/tkUsrKc=" + vKeyCertInfo.getKeyComDeriveData() +
      "      tkUsrEngineId/tkUsrEngid=" + ByteArrayUtils.bytesToHexString(tkUsrKey_DeviceId) +
      "      randomOse/rcOseSc=" + ByteArrayUtils.bytesToHexString(randomOse.toByteArray()) +
      "      randomSga/rcSgaSc=" + ByteArrayUtils.bytesToHexString(randomSga.toByteArray()), true);
    sendApdu(false, step, ApduBuilder.buildMutualAuthApdu(rootKeyIndex, vKeyCertInfo.getId(), sn, kc, tkUsrKey_DeviceId, randomOse.toByteArray(), randomSga.toByteArray()));
  }

  private VKeyCertInfo getVKeyCertInfo(int localKeyId) {
    return localKeyManage.getKey(localKeyId);
  }

  private synchronized void doOperateCar(int step) {
    // Sends one encrypted operate chunk per call. At index 0 it builds the operate command from
    // the operation code and the key's used count, then encrypts it with the session MAC chain
    // into chunks; later calls reuse cmdEncVkOps. Exceptions are logged only.
    try {
      LogUtils.i(TAG, "\nOPERATE_CAR", true);
      optStep = step;
      // hasMoreOpCmd is cleared only when the chunk about to be sent is the last one. With two
      // chunks, the first call sends chunk 0 with the flag true, the reply sends chunk 1 with the
      // flag false, and the next reply reports success.
      hasMoreOpCmd = true;
      if (operateCarStepIndex == 0) {
        byte[] opcode = ByteArrayUtils.convertIntToByteArray(localOpMcuVkType.getValue()); //也就是获取功能码
        int usedCounts = localKeyManage.getKey(localDbId).getUsedCounts();
        LogUtils.i(TAG, "operate car：operate mcu type=" + ByteArrayUtils.bytesToHexString(opcode) + "  ,usedCounts=" + usedCounts, true);
        byte[] cmdVkOperate = ApduBuilder.buildOperateApdu(opcode, usedCounts);

        LogUtils.i(TAG, "cmdVkOperate:" + ByteArrayUtils.bytesToHexString(cmdVkOperate), true);

        CommandApdu cmdApdu = new CommandApdu(new Bytes(cmdVkOperate));
        //用会话密钥加密操作命令，可能拆分为多条
        cmdEncVkOps = ApduBuilder.encryptApduChunks(cmdApdu, SessionKeyProvider.getMacChain(), getVKeyCertInfo(localDbId));
        LogUtils.i(TAG, "cmdEncVkOps[0]=" + ByteArrayUtils.bytesToHexString(cmdEncVkOps[0]), true);
      }
      if (operateCarStepIndex == cmdEncVkOps.length - 1) {
        hasMoreOpCmd = false;
      }
      LogUtils.i(TAG, "[GD_SEND_APDU]: " + ByteArrayUtils.byteArrayToString(cmdEncVkOps[operateCarStepIndex]), true);
      mGdBleManipulateInterface.sendData(false, cmdEncVkOps[operateCarStepIndex++]);
    } catch (Exception e){
      e.printStackTrace();
      LogUtils.e(TAG, "operate the car exception:  " + e.getMessage(), e);
    }
  }

  private synchronized void reBuildSecureChannel(RemoteCallback<ResponseReqValidCert> callback, String code) {
    LogUtils.i(TAG, "reBuildSecureChannel:Try to create a secure channel repeatedly ", true);
    if (retryBuildSecureChannelCounts.getAndIncrement() <= AUTO_RETRY_MAX_COUNT) {
      LogUtils.i(TAG, "Try again counts less than 1", true);
      reqClose();
      reqOperate(localDbId, localOpMcuVkType, isNetConnected, callback);
    } else {
      LogUtils.i(TAG, "retry build secure channel counts greater or equal to 1", true);
      retryBuildSecureChannelCounts.compareAndSet(AUTO_RETRY_MAX_COUNT, 0);
      ResponseReqValidCert resp = new ResponseReqValidCert();
      resp.setCode(code);
      resp.setMsg("Failed to get challenge,sdk has been repeated "+AUTO_RETRY_MAX_COUNT + " times");
      callback.onResponse(resp);
    }
  }

  /**
   * Tells the app the secure element is updating. isSdkSend picks the SDK notice channel (a JSON
   * string) or the MCU message channel (JSON bytes), and delivery errors are logged only.
   */
  private void eseIsUpdating(boolean isSdkSend) {
    U2fMsg u2fMsg = new U2fMsg();
    u2fMsg.setType(SdkNotifType.ESE_APP_UPDATE.getValueString());   //ese is updating
    u2fMsg.setMsg("ongoing");
    try {
      if (isSdkSend) {
        mGdBleManipulateInterface.msgFromSdk(u2fMsg.toJson());
      } else {
        mGdBleManipulateInterface.msgFromMcu(u2fMsg.toJson().getBytes());
      }
    } catch (Exception e) {
      LogUtils.e(TAG, "mGdBleManipulateInterface." + (isSdkSend ? "msgFromSdk" : "msgFromMcu") + " error:" + e.getMessage(), e);
      e.printStackTrace();
    }
    LogUtils.i(TAG, "ese is updating...", true);
  }

  /**
   * Sends a U2F notice to the app as JSON. Errors are logged, so the caller's flow continues.
   */
  private void msgFromSDK(U2fMsg u2fMsg) {
    try {
      mGdBleManipulateInterface.msgFromSdk(u2fMsg.toJson()); //返回成功或者失败的消息
    } catch (Exception e) {
      LogUtils.e(TAG, "mGdBleManipulateInterface.msgFromSdk error:" + e.getMessage(), e);
      e.printStackTrace();
    }
  }

  /**
   * On a failed trigger, a key whose U2F attempts are exhausted is moved to U2F_CNT_EXCEED and
   * persisted before the failure notice is sent.
   */
  private synchronized void u2fFailHandler(VKeyCertInfo vKeyCertInfo, U2fMsg u2fMsg) {
    if (vKeyCertInfo.isExceedU2FTimes()) {
      vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.U2F_CNT_EXCEED.getValue());
      try {
        localKeyManage.update(vKeyCertInfo);
      } catch (Exception e) {
        LogUtils.e(TAG, e.getMessage(), e);
      }
    }
    msgFromSDK(u2fMsg);
  }

  /**
   * The trigger count is incremented and persisted before the reply is examined, so every reply
   * counts as one attempt whether or not it succeeds. u2fTrgger refuses further tries once the
   * count equals 3.
   */
  private synchronized void handleU2FResult(ResponseApdu rp) {
    LogUtils.i(TAG, "handle U2F TRIGGER response", true);

    VKeyCertInfo vKeyCertInfo = localKeyManage.getKey(localDbId);
    vKeyCertInfo.setU2fTriggerCounts(vKeyCertInfo.getU2fTriggerCounts() + 1);
    LogUtils.i(TAG, "U2F次数+1:current trigger Counts = " + vKeyCertInfo.getU2fTriggerCounts(), true);
    try {
      localKeyManage.update(vKeyCertInfo);
    } catch (Exception e) {
      LogUtils.e(TAG, e.getMessage(), e);
    }
    // Starts as a failure notice; each failure branch below only changes its message.
    U2fMsg u2fMsg = new U2fMsg(SdkNotifType.U2FRESULT_NOT_OK.getValueString(), "U2F Trigger fail");
    if (CheckNull.objectIsNull(rp)) {
      u2fMsg.setMsg("U2F Trigger:response is null");
      u2fFailHandler(vKeyCertInfo, u2fMsg);
      return;
    }
    int returnCode = rp.getStatusWord();
    // While the element is updating, the attempt still counts and the lifecycle may move to
    // U2F_CNT_EXCEED, but only the update notice is sent.
    if (InternalConst.ESE_RESPONSE_IS_UPDATING == returnCode) {
      if (vKeyCertInfo.isExceedU2FTimes()) {
        vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.U2F_CNT_EXCEED.getValue());
      }
      try {
        localKeyManage.update(vKeyCertInfo);
      } catch (Exception e) {
        LogUtils.e(TAG, e.getMessage(), e);
      }

      eseIsUpdating(true);
      return;
    } else if (InternalConst.ESE_RESPONSE_IS_SUCCESS != returnCode) {
      u2fMsg.setMsg("u2f response status code is not ok");
      u2fFailHandler(vKeyCertInfo, u2fMsg);
      return;
    }

    Bytes data = rp.getData();
    if (CheckNull.objectIsNull(data)) {
      u2fMsg.setMsg("U2F Trigger:response data(content) is null");
      u2fFailHandler(vKeyCertInfo, u2fMsg);
      return;
    }
    // The reply data is compared as lowercase hex with RESP_U2FTRIGGER_OK.
    String u2fRespCode = ByteArrayUtils.bytesToHexString(data.toByteArray());
    if (!RESP_U2FTRIGGER_OK.equals(u2fRespCode.toLowerCase())) {
      LogUtils.e(TAG, "U2F Trigger:response data(apdu) is not ok,response apdu code = " + u2fRespCode);
      u2fMsg.setMsg("U2F Trigger:response data(apdu) is not ok");
      u2fFailHandler(vKeyCertInfo, u2fMsg);
      return;
    }
    // SMS-activated keys become AVAIL at once, without contacting the server. Other keys are first
    // marked U2F_UNSYNC and persisted, so a failed server acknowledgement leaves them in the state
    // that u2fTrgger answers by retrying the acknowledgement.
    if (vKeyCertInfo.isSmsValidType()) {
      // u2fPushResult overwrites this type with U2FRESULT_OK.
      u2fMsg.setType(String.valueOf(SdkNotifType.U2FRESULT_OK));
      u2fPushResult(vKeyCertInfo, true, u2fMsg, "SMS active VKey:auto u2f succeed");
    } else {
      vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.U2F_UNSYNC.getValue());
      try {
        localKeyManage.update(vKeyCertInfo);
      } catch (Exception e) {
        LogUtils.e(TAG, e.getMessage(), e);
      }
      pushU2FSuccess(vKeyCertInfo, u2fMsg);
    }
  }

  /**
   * Final step of U2F. On success the key becomes AVAIL and is persisted, and the app gets
   * U2FRESULT_OK. On failure the lifecycle is left as it is and the app gets U2FRESULT_NOT_OK. In
   * both cases msg replaces the notice text.
   */
  private void u2fPushResult(VKeyCertInfo vKeyCertInfo, boolean pushSucc, U2fMsg u2fMsg, String msg) {
    LogUtils.i(TAG, "enter u2fPushResult method,pushSuccess=" + pushSucc + ",msg=" + msg, true);
    if (pushSucc) {
      LogUtils.i(TAG, "push to server u2f success", true);
      vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.AVAIL.getValue());
      try {
        localKeyManage.update(vKeyCertInfo);
      } catch (Exception e) {
        LogUtils.e(TAG, e.getMessage(), e);
      }
      u2fMsg.setMsg(msg);
      u2fMsg.setType(SdkNotifType.U2FRESULT_OK.getValueString());
      try {
        mGdBleManipulateInterface.msgFromSdk(u2fMsg.toJson()); //返回成功或者失败的消息
      } catch (Exception e) {
        LogUtils.e(TAG, "mGdBleManipulateInterface.msgFromSdk error:" + e.getMessage(), e);
        e.printStackTrace();
      }
    } else {
      u2fMsg.setMsg(msg);
      u2fMsg.setType(SdkNotifType.U2FRESULT_NOT_OK.getValueString());
      try {
        mGdBleManipulateInterface.msgFromSdk(u2fMsg.toJson()); //返回成功或者失败的消息
      } catch (Exception e) {
        LogUtils.e(TAG, "mGdBleManipulateInterface.msgFromSdk error:" + e.getMessage(), e);
        e.printStackTrace();
      }
      LogUtils.i(TAG, msg, true);
    }
  }

  /**
   * Acknowledges a completed U2F trigger to the server through HttpTaskManager, sending the cywall
   * id and the key's serial number, then reports the outcome through u2fPushResult. The id is read
   * from CywallSecureStorage, not from the field set in the constructor.
   */
  private void pushU2FSuccess(VKeyCertInfo vKeyCertInfo, U2fMsg u2fMsg) {
    LogUtils.i(TAG, "push U2F result to server", true);
    String cywallId = CywallSecureStorage.getInstance().getCywallId();
    String sn = vKeyCertInfo.getSerialNumber();
    JSONObject req = new JSONObject();
    try {
      req.put("cywallid", cywallId);
      req.put("sn", sn);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    HttpTaskManager.getInstance().addTask("/ackU2fValid", req.toString(), new ResultCallback() {
      @Override
      public void onError(int responseCode, String responseString) {
        // Every result arrives through onError. A code other than DEFAULT_SUCCEED is a failure,
        // while the success code hands the body to ResponseDispatcher, whose parsed header decides
        // the result.
        if (responseCode != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
          u2fPushResult(vKeyCertInfo, false, u2fMsg, responseString);
        } else {
          ResponseDispatcher responseDispatcher = new ResponseDispatcher(RemoteCarManageImpl.this);
          responseDispatcher.dispatch(null, responseString.getBytes(), new ResponseDispatcher.ResponseCallback() {

            @Override
            public void onResult(int responseCode, boolean error, JSONObject json) {
              if (error) {
                u2fPushResult(vKeyCertInfo, false, u2fMsg, responseString);
              } else {
                try {
                  // isSuccessCompariDefault on the parsed header decides success. A JSON parse
                  // failure counts as a failure and carries the exception message.
                  ResponseHeader req = new ResponseHeader(json);
                  if (req.isSuccessCompariDefault()) {
                    u2fPushResult(vKeyCertInfo, true, u2fMsg, req.getMsg());
                  } else {
                    u2fPushResult(vKeyCertInfo, false, u2fMsg, req.getMsg());
                  }
                } catch (JSONException e) {
                  u2fPushResult(vKeyCertInfo, false, u2fMsg, e.getMessage());
                }
              }
            }

            @Override
            public void onError(Exception ex) {
              u2fPushResult(vKeyCertInfo, false, u2fMsg, ex.getMessage());
            }
          });
        }
      }
    });
  }

  /**
   * Answers synchronously through the callback with the key's stored BLE connection data (MAC,
   * service, write and indicate UUIDs), or with BASE_DB_KEY_NOT_EXIST when the id is unknown.
   */
  @Override
  public void reqBleInfo(int localKeyId, RemoteCallback<ResponseBleConnInfo> responseCallback) {
    LogUtils.i(TAG, "REQ BLE INFO", true);
    LogUtils.i(TAG, "localKeyId = " + localKeyId, true);
    VKeyCertInfo vKeyCertInfo = localKeyManage.getKey(localKeyId);
    ResponseBleConnInfo respBleInfo = new ResponseBleConnInfo();
    if (!CheckNull.objectIsNull(vKeyCertInfo)) {
      respBleInfo.setCode(BusinessConst.DEFAULT_SUCCEED);
      respBleInfo.setMsg("");
      respBleInfo.setMac(vKeyCertInfo.getMac());
      respBleInfo.setServiceUUID(vKeyCertInfo.getServiceUUID());
      respBleInfo.setWriteUUID(vKeyCertInfo.getWriteUUID());
      respBleInfo.setIndicateUUID(vKeyCertInfo.getIndicateUUID());
    } else {
      String msg = "local key not exist,app input localKeyId=" + localKeyId;
      respBleInfo.setCode(BusinessConst.BASE_DB_KEY_NOT_EXIST);
      respBleInfo.setMsg(msg);
      LogUtils.i(TAG, msg, true);
    }
    responseCallback.onResponse(respBleInfo);
  }

  /**
   * Encrypts data for the MCU with the current key's session key, the tdp label and a zero IV,
   * making at most two attempts. The first result is returned unless its first 8 bytes are all
   * zero. In that case it waits 100 ms and returns the second result, whatever it is.
   */
  public synchronized byte[] sendDataToMcuEncryptData(byte[] data) {
    int retryCount = 0;
    VKeyCertInfo vKeyCertInfo = getVKeyCertInfo(localDbId);
    byte[] encryptedData;
    do {
      retryCount++;
      LogUtils.i(TAG, "current retryCount = " + retryCount, true);
      //第一次不用等，重试前等待100毫秒
      if (retryCount > 1) {
        try {
          LogUtils.i(TAG, "sendDataToMcuEncryptData重试次数>1,等待100毫秒重试", true);
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      encryptedData = CYWALLController.getInstance().sessionKeyCbcNoPadding(true, vKeyCertInfo.getId(), "tdp".getBytes(), "tdp".length(), data, data.length, AesCipherUtils.ZERO_IV, AesCipherUtils.ZERO_IV.length);
      LogUtils.i(TAG, "retry count = " + retryCount + "  ,encrypted result = " + ByteArrayUtils.byteArrayToString(encryptedData), true);
      // On the second attempt the result is returned without the zero check, so the loop always
      // ends after two attempts.
      if (retryCount >= 2) {
        LogUtils.i(TAG, "sendDataToMcuEncryptData重试次数达到上限2,跳出循环", true);
        break;
      }
      //加密结果前8个字节全为0时重试
      String encDataStr = ByteArrayUtils.bytesToHexString(encryptedData);
      // Sixteen hex zeros correspond to 8 zero bytes at the start of the ciphertext.
      if (!encDataStr.startsWith("0000000000000000")) {
        break;
      }
    }
    while (true);
    return encryptedData;
  }

  /**
   * The callback reports only the BLE layer's send return code, as a string. The MCU's reply
   * arrives later as a toApp packet in onDataReceived, where it is decrypted and passed to
   * msgFromMcu.
   */
  @Override
  public synchronized void sendDataToMcu(byte[] data, RemoteCallback<ResponseHeader> responseCallback) {
    LogUtils.i(TAG, "\nSEND_DATA_TO_MCU", true);
    LogUtils.i(TAG, "send data to mcu original data: " + ByteArrayUtils.bytesToHexString(data), true);
    byte[] encryptedData = sendDataToMcuEncryptData(data);
    LogUtils.i(TAG, "App发送数据给mcu加密数据参考值=" + ByteArrayUtils.bytesToHexString(encryptedData), true);
    byte[] apduData = ApduBuilder.buildEncDataApdu(encryptedData);
    LogUtils.i(TAG, "send data to mcu encrypt apdu data: " + ByteArrayUtils.bytesToHexString(apduData), true);
    int retCode = mGdBleManipulateInterface.sendData(true, apduData);
    ResponseHeader resp = new ResponseHeader();
    resp.setCode(Integer.toString(retCode));
    resp.setMsg("sendDataToMcu -> send finished.");
    responseCallback.onResponse(resp);
  }

  /**
   * Reports DEFAULT_SUCCEED only when the flag is set and the current key exists with lifecycle
   * AVAIL, U2F or U2F_UNSYNC; otherwise it reports -1. The failure branches clear the flag
   * directly, without releasing the session key or notifying the app as scStatChange would.
   */
  @Override
  public synchronized void checkScStat(RemoteCallback<ResponseHeader> tmpValidCertCallback) {
    ResponseHeader resp = new ResponseHeader();
    if (!CheckNull.objectIsNull(localKeyManage)) {
      VKeyCertInfo vKeyCertInfo = localKeyManage.getKey(localDbId);
      if (!CheckNull.objectIsNull(vKeyCertInfo) && (vKeyCertInfo.getLifeCycle() == LocalVkeyLifeCycle.AVAIL.getValue()
        || vKeyCertInfo.getLifeCycle() == LocalVkeyLifeCycle.U2F.getValue() || vKeyCertInfo.getLifeCycle() == LocalVkeyLifeCycle.U2F_UNSYNC.getValue())) {
        resp.setCode(ramIsSecureChannelOk.get() ? BusinessConst.DEFAULT_SUCCEED : "-1");
        resp.setMsg(ramIsSecureChannelOk.get() ? "Secure channel has been established" : "Secure channel not established");
      } else {
        resp.setCode("-1");
        resp.setMsg("Secure channel not established"); //当前钥匙在本地查询不存在，或者当前的钥匙生命周期异常
        ramIsSecureChannelOk.compareAndSet(true, false);
      }
    } else {
      resp.setCode("-1");
      resp.setMsg("Secure channel not established");
      ramIsSecureChannelOk.compareAndSet(true, false);
    }
    tmpValidCertCallback.onResponse(resp);
  }

  /**
   * Sets the channel state in one place. Closing releases the session key first. Then the flag,
   * the key record's secure-channel field (persisted) and a SECURE_CHANNEL_CHANGE notice carrying
   * 0 or -1 are updated. A missing key manager or key only skips the record update.
   */
  private synchronized void scStatChange(boolean isSecureChannelOk) {
    LogUtils.i(TAG, "enter scStatChange method,isSecureChannelOk=" + isSecureChannelOk, true);
    if (!isSecureChannelOk) {
      //安全通道关闭时释放会话密钥
      CYWALLController.getInstance().sessionKeyRelease();
    }
    ramIsSecureChannelOk.set(isSecureChannelOk);
    if (!CheckNull.objectIsNull(localKeyManage)) {
      VKeyCertInfo myVKeyCertInfo = localKeyManage.getKey(localDbId);
      if (!CheckNull.objectIsNull(myVKeyCertInfo)) {
        myVKeyCertInfo.setSecureChannelOk(isSecureChannelOk);
        try {
          localKeyManage.update(myVKeyCertInfo);
        } catch (Exception e) {
          LogUtils.e(TAG, e.getMessage(), e);
        }
      }
    }
    //通知app安全通道状态变化
    U2fMsg u2fMsg = new U2fMsg();
    u2fMsg.setType(String.valueOf(SdkNotifType.SECURE_CHANNEL_CHANGE.getValue()));
    u2fMsg.setMsg(ramIsSecureChannelOk.get() ? "0" : "-1");
    try {
      mGdBleManipulateInterface.msgFromSdk(u2fMsg.toJson()); //返回成功或者失败的消息
    } catch (Exception e) {
      LogUtils.e(TAG, "mGdBleManipulateInterface.msgFromSdk error:" + e.getMessage(), e);
      e.printStackTrace();
    }
    LogUtils.i(TAG, "secure channel change = " + (isSecureChannelOk ? "true" : "false"), true);
  }


  /**
   * Builds the secure channel for a key and answers through headerResponseCallback, either at once
   * or from reqInitResult when the handshake ends.
   */
  @Override
  public synchronized void reqInit(int localKeyId, RemoteCallback<ResponseHeader> headerResponseCallback) {
    LogUtils.i(TAG, "请求建立安全通道,localKeyId=" + localKeyId, true);
    // 建立通道
    localOpMcuVkType = OpMcuVkType.INIT;
    this.tmpHeaderCallback = headerResponseCallback;
    VKeyCertInfo vKeyCertInfo = getVKeyCertInfo(localKeyId);
    // When the channel is already up for the same key and its record allows a channel, success is
    // reported without sending anything.
    if (localKeyId == localPrevDbId && !CheckNull.objectIsNull(vKeyCertInfo) && vKeyCertInfo.isAllowBuildSecureChannel() && ramIsSecureChannelOk.get()) {
      reqInitResult(true, InternalConst.ESE_RESPONSE_IS_SUCCESS); //安全通道已经是OK状态
    } else {
      // A missing key, or one whose record disallows a channel, fails immediately and also closes
      // any open channel.
      localDbId = localKeyId; // update localId
      if (CheckNull.objectIsNull(vKeyCertInfo)) {
        //钥匙不存在
        ResponseHeader resp = new ResponseHeader();
        resp.setCode(BusinessConst.BUILD_SECURE_CHANNEL_ERROR_KEY_ID_NOT_EXIST);
        resp.setMsg("secure channel is not ok, localKeyId is wrong");
        headerResponseCallback.onResponse(resp);
        scStatChange(false);
      } else if (!vKeyCertInfo.isAllowBuildSecureChannel()) {
        ResponseHeader resp = new ResponseHeader();
        resp.setCode(BusinessConst.BUILD_SECURE_CHANNEL_ERROR_KEY_LIFECYCLE_ERROR);
        resp.setMsg("secure channel is not ok, key lifecycle not allow u2f");
        headerResponseCallback.onResponse(resp);
        scStatChange(false);
      } else {
        // 选择应用，存储证书，多重认证
        doSelectAid(OPT_STEP_SELECT_X);
        localPrevDbId = localDbId;
      }
    }
  }

  /**
   * Closing only changes local state: the session key is released, the flag and record are updated
   * and the app is notified; no APDU is sent.
   */
  @Override
  public synchronized void reqClose() {
    scStatChange(false);
  }

  /**
   * Answers the pending reqInit only when the current flow is INIT, so operate flows reach it
   * without effect. isSome selects DEFAULT_SUCCEED; otherwise the element's status word becomes
   * the code and the key record is logged.
   */
  private void reqInitResult(boolean isSome, int statusCode) {
    if (localOpMcuVkType == OpMcuVkType.INIT) {
      ResponseHeader resp = new ResponseHeader();
      if (isSome) {
        resp.setCode(BusinessConst.DEFAULT_SUCCEED);
        resp.setMsg("secure channel is already ok");
      } else {
        resp.setCode(String.valueOf(statusCode));
        resp.setMsg("secure channel is not ok,ese response is " + statusCode);
        if (!CheckNull.objectIsNull(localKeyManage)) {
          VKeyCertInfo vKeyCertInfo = localKeyManage.getKey(localDbId);
          if (!CheckNull.objectIsNull(vKeyCertInfo)) {
            LogUtils.i(TAG, "reqInitResult: build secure channel fail,the virtual key info," + vKeyCertInfo.toString(), true);
          }
        }
      }

      tmpHeaderCallback.onResponse(resp);
    }
  }
}

/*
 * Client for a key server's vehicle-key workflow. Each method that sends a request first checks
 * for a cywallid, posts a JSON body to one path through HttpTaskManager, and hands a
 * transport-level success to ResponseDispatcher. Its onResult either reports a dispatcher-made
 * error or passes a decoded JSONObject that becomes a typed Response bean. Results go back through
 * the caller's RemoteCallback, and exceptions go to the synchronized helpers that stamp a code and
 * message on the bean. Many replies also write the local key store in localKeyManage, so
 * setLocalKeyManage must be called before those replies are handled. doCheck drives the others:
 * its revoke list feeds vkeyRevokeAck, and its download and approval ids go back to the caller for
 * getNotDownloadVkeyInfo and getNotifySign.
 */
package com.velrovia.vkeyapp.vkeytools.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.com.forpro.guard.handlers.CYWALLController;
import com.com.forpro.guard.handlers.SgpCsrGenerator;
import com.com.forpro.guard.handlers.VKeyCertInfoParser;
import com.com.forpro.guard.network.HttpTaskManager;
import com.com.forpro.guard.network.ResultCallback;
import com.com.forpro.guard.tools.ByteArrayUtils;
import com.velrovia.vkeyapp.vkeytools.beans.ApproveInfo;
import com.velrovia.vkeyapp.vkeytools.beans.CarInfo;
import com.velrovia.vkeyapp.vkeytools.beans.NeedApproveItem;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseAckGetCert;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseCheckInfos;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseGetCarInfos;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseGetNotifySignFinal;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseGetUserInfos;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseNeedApproveItem;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseReqVkey;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseSharedKeyIds;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseSvrVkeyInfo;
import com.velrovia.vkeyapp.vkeytools.beans.U2fMsg;
import com.velrovia.vkeyapp.vkeytools.beans.UserInfo;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyDeleteHistory;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyInfo;
import com.velrovia.vkeyapp.vkeytools.exception.ParamsException;
import com.velrovia.vkeyapp.vkeytools.impl.channel.ResponseDispatcher;
import com.velrovia.vkeyapp.vkeytools.interfaces.RemoteCallback;
import com.velrovia.vkeyapp.vkeytools.interfaces.RemoteKeyManageInterface;
import com.velrovia.vkeyapp.vkeytools.types.ApproveType;
import com.velrovia.vkeyapp.vkeytools.types.BusinessUtil;
import com.velrovia.vkeyapp.vkeytools.types.LocalVkeyLifeCycle;
import com.velrovia.vkeyapp.vkeytools.types.SdkNotifType;
import com.velrovia.vkeyapp.vkeytools.types.VKeyType;
import com.velrovia.vkeyapp.vkeytools.utils.BusinessConst;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteKeyManageImpl extends GdVkeySdkLink implements RemoteKeyManageInterface {
    /**
     * Handler bound to the main looper. The lock retries in reqVkey and vkeyRevokeAck post to it,
     * so those re-sent requests start from the main thread after a 3000 ms delay.
     */
    private final Handler defaultHandler = new Handler(Looper.getMainLooper());
    public final static String TAG = RemoteKeyManageImpl.class.getSimpleName();
    public String baseUrl;
    /**
     * Context kept for DbUtils.create in handleDoCheck, where the delete-history table is searched
     * for reqIds that no longer have a local key record.
     */
    public Context context;
    protected String sessionid = "";
    /**
     * Sent as "cywallid" in every request body. Each method that sends a request checks it first,
     * and when it is null or empty answers through cyWallIDIsNull with CYWALL_UN_REGISTER without
     * touching the network.
     */
    protected String cywallid = "";
    protected String userid = "";
    protected String personid = "";
    /**
     * Local key store used by the reply handlers to add, look up, update and remove key records
     * and pending approvals. It starts null and is filled by setLocalKeyManage; only doApprove's
     * availability check tests it for null.
     */
    protected LocalKeyManageImpl localKeyManage = null;

    /**
     * Stores the context used for database lookups and the cywallid that gates every request.
     */
    public RemoteKeyManageImpl(String baseUrl, Context context, String sessionid, String cywallid) {
        this.context = context;
        this.cywallid = cywallid;
    }

    /**
     * Must run before any reply that touches local keys is handled: handleCertDownload,
     * handleDoCheck, reqVkey, getNotifySign, getNotDownloadVkeyInfo, vkeyRevokeAck and doApprove
     * all dereference this field inside their callbacks.
     */
    public void setLocalKeyManage(LocalKeyManageImpl localKeyManage) {
        this.localKeyManage = localKeyManage;
    }

    /**
     * Reports a reply that ResponseDispatcher already flagged as an error. The dispatcher's
     * integer code and the raw response body are written onto a fresh bean and delivered at once;
     * the request label only appears in the log. Being synchronized, it shares this instance's
     * lock with the other three helpers, so calls through these helpers run one at a time.
     */
    private synchronized <T extends ResponseHeader> void callbackPreprocessing(String request, int code, String msg,T result, RemoteCallback<T> callback) {
        result.setMsg(msg);
        result.setCode(String.valueOf(code));
        callback.onResponse(result);
        LogUtils.e(TAG, request + " ,have preprocessing");

    }

    /**
     * Handles a required argument that is null or empty. The message and
     * DCK_REQUEST_PARAMS_INVALID_PARAMETER are set before callbackException runs, and that method
     * fills a code or message only when the bean reports it as not valid. The NullPointerException
     * built from the same text feeds the log.
     */
    private synchronized <T extends ResponseHeader> void callbackParamsIsNull(String msg,T result, RemoteCallback<T> callback) {
        String nullString = msg;
        result.setMsg(nullString);
        result.setCode(BusinessConst.DCK_REQUEST_PARAMS_INVALID_PARAMETER);
        callbackException(result, new NullPointerException(nullString), callback);
    }

    /**
     * Same pattern as callbackParamsIsNull, but with the CYWALL_UN_REGISTER code and a fixed
     * "please login first" message. It is used at the top of every method that sends a request.
     */
    private synchronized <T extends ResponseHeader> void cyWallIDIsNull(T result, RemoteCallback<T> callback) {
        String cyWallIdNull = "cyWall id is null,please login first";
        result.setMsg(cyWallIdNull);
        result.setCode(BusinessConst.CYWALL_UN_REGISTER);
        callbackException(result, new NullPointerException(cyWallIdNull), callback);
    }

    /**
     * Common sink for failures. A code or message the bean reports as valid is kept; otherwise the
     * code becomes BASE_NET_UNKNOWN_EXECUTE_ERROR and the message becomes the throwable's text.
     * The callback fires before the stack trace and the error log. Example: a JSONException on a
     * bean already holding BASE_NET_JSON_PARSE_EXCEPTION keeps that code and takes only a missing
     * message from the exception.
     */
    private synchronized <T extends ResponseHeader> void callbackException(T result, Throwable e, RemoteCallback<T> callback) {
        //预处理已经进行了赋值
        if (!result.codeIsValid()) {
            result.setCode(BusinessConst.BASE_NET_UNKNOWN_EXECUTE_ERROR);//未知异常
        }
        if (!result.msgIsValid()) {
            result.setMsg(e.getMessage());
        }
        callback.onResponse(result);
        e.printStackTrace();
        LogUtils.e(TAG, "NET_UNKNOWN_EXCEPTION:response code=" + result.getCode() + "    response msg=" + result.getMsg(), e);
    }

    /**
     * APP批准某个中心的发送过来的请求，表示赞成此项申请。
     */
    @Override
    public void doApprove(final String reqId, ApproveInfo approveInfo, ApproveType approveType, final RemoteCallback<ResponseHeader> callback) {
        // Approves pending request reqId by posting the approval terms to /doApproveReq. On server
        // success, the matching item cached by getNotifySign is removed from the local store
        // before the callback. Any exception while building or queueing the request, such as a
        // null approveInfo, ends in callbackException.
        try {
            LogUtils.i(TAG, "\nDO APPROVE / DO APPROVE REQ", true);
            final ResponseHeader result = new ResponseHeader();
            if (CheckNull.stringIsNull(cywallid)) {
                cyWallIDIsNull(result, callback);
                return;
            }
            //如果本地没有可用key，则返回错误码
            if (!CheckNull.objectIsNull(localKeyManage)
                    && CheckNull.collectionIsNull(localKeyManage.getFilterKeys(LocalVkeyLifeCycle.AVAIL))) {
                // This gate runs only when a local store is attached. If no key is in the AVAIL
                // life cycle, the call ends with OPERATE_CAR_KEY_LIFE_IS_NOT_AVAILABLE and sends
                // no request. The RuntimeException's text becomes the message, because this bean
                // has none set.
                ResponseHeader response = new ResponseHeader();
                response.setCode(BusinessConst.OPERATE_CAR_KEY_LIFE_IS_NOT_AVAILABLE);
                callbackException(response, new RuntimeException("No activated owner key, no approval others key"), callback);
                return;
            }
            String path = "/doApproveReq";
            JSONObject params = new JSONObject();
            JSONObject approveData = new JSONObject();
            // approveType is sent as the decimal string of its numeric value. authType, the start
            // and stop times and limitCounts are passed through exactly as ApproveInfo returns
            // them.
            approveData.put("approveType", Integer.toString(approveType.getValue()));
            approveData.put("authType", approveInfo.getAuthType());
            approveData.put("effectiveTime", approveInfo.getTimeStart());
            approveData.put("expireTime", approveInfo.getTimeStop());
            approveData.put("limitCounts", approveInfo.getLimitCounts());
            params.put("cywallid", cywallid);
            params.put("reqid", reqId);
            params.put("approveData", approveData);
            final String requestJsonString = params.toString();
            LogUtils.i(TAG, "doApprovePost  = " + requestJsonString,true);
            // This ResultCallback implements only onError, and the code treats it as the single
            // outcome hook. errorno equal to DEFAULT_SUCCEED means the body still has to be
            // decoded. Any other value is returned as the code, with the raw body as message.
            // Every request method below repeats the same split.
            HttpTaskManager.getInstance().addTask(path, params.toString(), new ResultCallback() {
                @Override
                public void onError(int errorno, String responseBody) {
                    LogUtils.i(TAG, "doApprove/doApproveReq,the server response As follows:\n" + responseBody, true);
                    if (errorno != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
                        ResponseHeader response = new ResponseHeader();
                        response.setCode(String.valueOf(errorno));
                        response.setMsg(responseBody);
                        callback.onResponse(response);
                        return;
                    }
                    // A null first argument ties no reqId to this reply. The dispatcher either
                    // flags an error with its own code, which goes to callbackPreprocessing, or
                    // passes the decoded JSONObject on. onError receives exceptions the dispatcher
                    // reports.
                    new ResponseDispatcher(RemoteKeyManageImpl.this).dispatch(null, responseBody.getBytes(), new ResponseDispatcher.ResponseCallback() {
                        @Override
                        public void onResult(int iRet, boolean isError, JSONObject json) {
                            try {
                                if (isError) {
                                    callbackPreprocessing("doApprove/doApproveReq", iRet, responseBody, new ResponseHeader(), callback);
                                }else {
                                    ResponseHeader result;
                                    try {
                                        // A body that cannot become a ResponseHeader gets
                                        // BASE_NET_JSON_PARSE_EXCEPTION and leaves the method
                                        // here, so the pending item is removed only after a
                                        // well-formed success.
                                        result = new ResponseHeader(json);
                                    } catch (JSONException e) {
                                        result = new ResponseHeader();
                                        result.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
                                        callbackException(result, e, callback);
                                        return;
                                    }
                                    // Success removes the pending item that getNotifySign cached
                                    // under this reqId. Any other server code is returned with the
                                    // whole raw body as message, not the parsed one.
                                    if (result.isSuccessCompariDefault()) {
                                        //审批完成，删除本地该条待审批项
                                        localKeyManage.removeNeedApproveItem(reqId);
                                        callback.onResponse(result);
                                    } else {
                                        result.setMsg(responseBody);
                                        callback.onResponse(result);
                                    }
                                }
                            } catch (Exception e) {
                                callbackException(new ResponseHeader(), e, callback);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callbackException(new ResponseHeader(), e, callback);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Catches failures while assembling the JSON or queueing the task. Exceptions inside
            // the asynchronous callbacks are handled by their own try blocks.
            callbackException(new ResponseHeader(), e, callback);
        }
    }

    /**
     * 处理更新报文
     *
     * @param respJson check返回给app的更新信息
     * @param callback 更新回调
     */
    private void handleDoCheck(JSONObject respJson, final RemoteCallback<ResponseCheckInfos> callback) {
        // Applies a decoded /reqVkUpdate reply in three steps, all onto one ResponseCheckInfos.
        // First, server-requested and silently deleted revocations are acknowledged. Then pending
        // download ids are filtered against local deletions, and approval ids are copied. A
        // non-numeric code throws in parseInt and ends in callbackException, as does a missing
        // downloadIds or approveIds array; by then the reply's code and message are already copied
        // onto the bean.
        LogUtils.i(TAG, "handleDoCheck: respJson = " + respJson.toString(),true);
        final ResponseCheckInfos result = new ResponseCheckInfos();
        try {
            String msg = respJson.optString("msg");
            String code = respJson.optString("code");
            result.setCode(code);
            result.setMsg(msg);
            // Only code 0 runs the three steps; any other value returns the server's code and
            // message unchanged.
            if (Integer.parseInt(code) == 0) {
                // Keys deleted locally but not yet reported to the server. The list is read once
                // and used for both the revocation set and the download-id filter below.
                final List<VKeyDeleteHistory> deleteUnSync = mGdVkeySdkInst.getLocalKeyMngInst().getDeleteUnSync();
                try {
                    // revokeSns is a set, so a serial number that is both silently deleted and
                    // named by the server is acknowledged once. passThroughSns holds only the
                    // server-requested ones and decides whether the app is told.
                    Set<String> revokeSns = new HashSet<>();
                    final List<String> passThroughSns = new ArrayList<>();
                    // All of the revocation work sits in its own try block. A missing revokeIds
                    // array or a failed lookup is only logged, and the download and approval steps
                    // still run.
                    JSONArray revokeIds = respJson.getJSONArray("revokeIds");
                    if (revokeIds.length() > 0) {
                        for (int i = 0; i < revokeIds.length(); i++) {
                            String reqID = (String) revokeIds.get(i);
                            // The server names keys by reqId, but the acknowledgement needs serial
                            // numbers. Each reqId is resolved through the local store, and a key
                            // without a serial number is logged and skipped.
                            VKeyCertInfo vKeyInfo = localKeyManage.getByReqId(reqID);
                            if (!CheckNull.objectIsNull(vKeyInfo)) {
                                LogUtils.i(TAG, "The server asks to revoke vKey:reqId=" + vKeyInfo.getReqId() + ",sn=" + vKeyInfo.getSerialNumber(), true);
                                String sn = vKeyInfo.getSerialNumber();
                                if (!CheckNull.stringIsNull(sn)) {
                                    passThroughSns.add(sn);
                                } else {
                                    LogUtils.i(TAG, "The sn that needs to be revoked key does not exist", true);
                                }
                            } else {
                                LogUtils.i(TAG, "ack revoke key with reqId,get vkeyCertInfo is null,try get vkeyCertInfo from VKeyDeleteHistory", true);
                                // A reqId with no current record may belong to a key the user
                                // already deleted. The delete-history table is searched for the
                                // first row with that reqId; if none is found, the reqId is
                                // dropped without a log entry.
                                VKeyDeleteHistory vKeyInfoDeleted = DbUtils.create(context)
                                        .findFirst(Selector.from(VKeyDeleteHistory.class)
                                                .where("reqId", "=",reqID));
                                if (!CheckNull.objectIsNull(vKeyInfoDeleted)) {
                                    String sn = vKeyInfoDeleted.getSerialNumber();
                                    if (!CheckNull.stringIsNull(sn)) {
                                        passThroughSns.add(sn);
                                    } else {
                                        LogUtils.i(TAG, "The sn that needs to be revoked key does not exist", true);
                                    }
                                }
                            }
                        }
                    }
                    // 静默删除的key清单
                    if (!CheckNull.collectionIsNull(deleteUnSync)) {
                        // Serial numbers of silently deleted keys are added whether or not the
                        // server named any revocations.
                        for (VKeyDeleteHistory vKeyInfoDeleted : deleteUnSync) {
                            revokeSns.add(vKeyInfoDeleted.getSerialNumber());
                        }
                    }
                    //dck服务返回的key清单
                    revokeSns.addAll(passThroughSns);
                    // Example: revokeIds is ["r1","r2"], r1 has a local record with serial "S1",
                    // r2 has only a delete-history row with serial "S2", and deleteUnSync holds
                    // serials "S2" and "S3". Then passThroughSns is ["S1","S2"] and revokeSns is
                    // {"S1","S2","S3"} in hash order. All three go into one vkeyRevokeAck call.
                    final String[] revokeSnArray = revokeSns.toArray(new String[0]);
                    if (!CheckNull.arrayIsNull(revokeSnArray)) {
                        // The acknowledgement runs asynchronously, and its outcome is not passed
                        // to the doCheck caller. It is logged, and the follow-up below runs only
                        // on success.
                        vkeyRevokeAck(revokeSnArray, new RemoteCallback() {
                            @Override
                            public void onResponse(Object arg0) {
                                ResponseHeader response = (ResponseHeader) arg0;
                                LogUtils.i(TAG, "revoke response : " + response.toString(), true);
                                // Only a successful acknowledgement updates the delete history and
                                // notifies the app. Before this callback runs, vkeyRevokeAck has
                                // already marked every matching local key REVOKED.
                                if (response.isSuccessCompariDefault()) {
                                    // 静默删除key
                                    if (!CheckNull.collectionIsNull(deleteUnSync)) {
                                        LogUtils.i(TAG, "静默删除的钥匙:更新删除历史记录", true);
                                        // 更新删除历史记录
                                        for (int index = 0; index < deleteUnSync.size(); index++) {
                                            // Passes each silently deleted key's serial number to
                                            // deleteVKeyUpdateLocalHistory once the server has
                                            // accepted the acknowledgement.
                                            localKeyManage.deleteVKeyUpdateLocalHistory(deleteUnSync.get(index).getSerialNumber());
                                        }
                                    }
                                    // dck请求注销key
                                    if (!CheckNull.collectionIsNull(passThroughSns)) {
                                        LogUtils.i(TAG, "dck要求注销的钥匙:透传给app", true);
                                        // The app receives the server's full revokeIds array as
                                        // text. These are reqIds, including any that had no local
                                        // serial number, not the serial numbers that were
                                        // acknowledged.
                                        U2fMsg msg = new U2fMsg();
                                        msg.setType(SdkNotifType.VKEY_ASK_REVOKE.getValueString());
                                        msg.setMsg(revokeIds.toString());
                                        try {
                                            // A failure to reach the app is logged and swallowed;
                                            // by now the server has accepted the revocation and
                                            // local records are already marked.
                                            mGdVkeySdkInst.getGdBleManipulateInterface().msgFromSdk(msg.toJson());
                                        } catch (Exception e) {
                                            LogUtils.e(TAG, "mGdVkeySdkInst.getGdBleManipulateInterface().msgFromSdk error:" + e.getMessage(), e);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception excepiton) {
                    LogUtils.e(TAG, "handleDoCheck.revoke key excetion: " + excepiton.getMessage(),excepiton);
                }

                // downloadIds must be present. Unlike revokeIds, a missing array here throws into
                // the outer catch, and the whole check reports an error.
                JSONArray backupArray = respJson.getJSONArray("downloadIds");
                if (backupArray.length() > 0) {
                    List<String> reqIds = new ArrayList<>();
                    for (int i = 0; i < backupArray.length(); i++) {
                        reqIds.add(backupArray.optString(i));
                    }

                    // Ids of keys the user deleted before downloading are dropped from the result.
                    // List.remove drops one occurrence per history row, so downloadIds
                    // ["a","b","a"] with one history row for "a" becomes ["b","a"].
                    for (int i =0;i<deleteUnSync.size();i++) {
                        VKeyDeleteHistory history = deleteUnSync.get(i);
                        if (reqIds.remove(history.getReqId())) {
                            LogUtils.e(TAG, "user delete vKey when notDownload,so delete vKey don't callback to user,reqID = "+history.getReqId());
                        }
                    }

                    // downloadIds is set only when the server sent at least one id. If every id
                    // was filtered out, the caller gets an empty array.
                    result.setDownloadIds(reqIds.toArray(new String[0]));
                }

                //存在anudit
                JSONArray anuditArray = respJson.getJSONArray("approveIds");
                // Approval ids are copied in order. A non-string element fails the cast and sends
                // the whole check to callbackException.
                if (anuditArray.length() > 0) {
                    String[] tmpStringArray = new String[anuditArray.length()];
                    for (int i = 0; i < anuditArray.length(); i++) {
                        tmpStringArray[i] = (String) anuditArray.get(i);
                    }
                    //添加到结果集中
                    result.setApproveIds(tmpStringArray);
                }

                LogUtils.i(TAG, "doCheck callback to user result = " + result.toString(), true);
                // The check result is delivered here whether or not the revocation acknowledgement
                // has finished or succeeded.
                callback.onResponse(result);
                LogUtils.i(TAG, "handleDoCheck.end", true);
            } else {
                result.setCode(code);
                result.setMsg(msg);
                callback.onResponse(result);
                LogUtils.i(TAG, "doCheck response code is not 0,response code =" + code + " response msg = " + msg, true);
            }
        } catch (Exception exception) {
            // Any exception outside the revoke block, from parsing the code to reading the arrays,
            // is reported here. The bean may already carry the reply's code and message, and they
            // are kept when it treats them as valid.
            callbackException(result, exception, callback);
        }
    }

    /**
     * 获取更新报文
     * 该接口专门向服务器请求是否有任何数字钥匙的相关操作,如删除、注销、下载，以及是否有待审批的请求（approval request）。
     */
    @Override
    public void doCheck(final RemoteCallback<ResponseCheckInfos> callback) {
        // Asks /reqVkUpdate which key operations are pending for this cywallid and passes a
        // decoded reply to handleDoCheck. Transport failures and dispatcher errors are returned
        // directly without touching local state.
        LogUtils.i(TAG, "\nDO CHECK / REQ VK UPDATE", true);
        if (CheckNull.stringIsNull(cywallid)) {
            cyWallIDIsNull(new ResponseCheckInfos(), callback);
            return;
        }
        try {
            String path = "/reqVkUpdate";
            JSONObject params = new JSONObject();
            params.put("cywallid", cywallid);
            HttpTaskManager.getInstance().addTask(path, params.toString(), new ResultCallback() {
                @Override
                public void onError(int errorno, String responseBody) {
                    LogUtils.i(TAG, "doCheck/reqVkUpdate,the server response As follows:\n" + responseBody, true);
                    try {
                        if (errorno != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
                            LogUtils.i(TAG, "doCheck/reqVkUpdate,execute finished,but not succeed,response code =" + errorno + " ,response msg = " + responseBody, true);
                            ResponseCheckInfos result = new ResponseCheckInfos();
                            result.setCode(String.valueOf(errorno));
                            result.setMsg(responseBody);
                            callback.onResponse(result);
                        } else {
                            // The whole transport-success path, dispatch included, sits inside
                            // this try, so an exception thrown by the dispatch call itself still
                            // reaches the callback.
                            new ResponseDispatcher(RemoteKeyManageImpl.this).dispatch(null, responseBody.getBytes(), new ResponseDispatcher.ResponseCallback() {
                                @Override
                                public void onResult(int iRet, boolean isError, JSONObject json) {
                                    if (isError) {
                                        callbackPreprocessing("doCheck/reqVkUpdate", iRet, responseBody, new ResponseCheckInfos(), callback);
                                    } else {
                                        handleDoCheck(json, callback);
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    callbackException(new ResponseCheckInfos(), e, callback);
                                }
                            });
                        }
                    } catch (Exception e) {
                        callbackException(new ResponseCheckInfos(), e, callback);
                    }
                }
            });
        } catch (Exception e) {
            callbackException(new ResponseCheckInfos(), e, callback);
        }
    }

    /**
     * 向服务器提交CSR，申请数字钥匙。
     */
    @Override
    public void reqVkey(final VKeyInfo vKeyInfo, final RemoteCallback<ResponseReqVkey> callback) {
        // Requests a new key by sending a CSR to /reqVkey. Codes 100 to 103 are delivered as one
        // success. A lock reply re-sends the same request after three seconds, and an SMS-code
        // reply becomes DCK_REQVKEY_SMS_CODE_INVALID.
        LogUtils.i(TAG, "\nREQ VKEY / REQ VKEY", true);
        if (CheckNull.stringIsNull(cywallid)) {
            cyWallIDIsNull(new ResponseReqVkey(), callback);
            return;
        }
        try {
            String path = "/reqVkey";
            // The CSR is built from the requested key info and the value stored under "pubkey" in
            // CywallSecureStorage. Any failure here goes to the outer catch before a request is
            // queued.
            String base64CsrString = SgpCsrGenerator.generateCsr(vKeyInfo, CywallSecureStorage.getInstance().read("pubkey"));
            JSONObject params = new JSONObject();
            params.put("cywallid", cywallid);
            params.put("csr", base64CsrString);
            HttpTaskManager.getInstance().addTask(path, params.toString(), new ResultCallback() {
                @Override
                public void onError(int errorno, String responseBody) {
                    if (errorno != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
                        ResponseReqVkey response = new ResponseReqVkey();
                        response.setCode(String.valueOf(errorno));
                        response.setMsg(responseBody);
                        callback.onResponse(response);
                        return;
                    }
                    LogUtils.i(TAG, "reqVkey/reqVkey,the server response As follows:", true);
                    new ResponseDispatcher(RemoteKeyManageImpl.this).dispatch(null, responseBody.getBytes(), new ResponseDispatcher.ResponseCallback() {
                        @Override
                        public void onResult(int iRet, boolean isError, JSONObject json) {
                            try {
                                if (isError){
                                    callbackPreprocessing("reqVkey/reqVkey", iRet, responseBody, new ResponseReqVkey(), callback);
                                }else {
                                    LogUtils.i(TAG, "reqVkey/reqVkey:ResponsePretreat have not pre handle,response = " + json.toString(),true);
                                    ResponseReqVkey result = null;
                                    try {
                                        result = new ResponseReqVkey(json);
                                    } catch (JSONException e) {
                                        result = new ResponseReqVkey();
                                        result.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
                                        result.setMsg(e.getMessage());
                                        callbackException(result, e, callback);
                                        return;
                                    }
                                    // The parsed code is expected to be an integer string; a
                                    // non-numeric code throws and is reported through
                                    // callbackException by the surrounding try.
                                    switch (Integer.parseInt(result.getCode())) {
                                        case 100:
                                        case 101:
                                        case 102:
                                        case 103:
                                            // Codes 100 to 103 are all rewritten to "0" before the
                                            // callback, so the caller sees one success code. The
                                            // original value is no longer on the result.
                                            //预先存储VKeyCertInfo
                                            if (100 == Integer.parseInt(result.getCode())) {
                                                //保存钥匙的keyType
                                                String keyType = result.getValidType();
                                                // Only code 100 creates a local record, keyed by
                                                // reqId and carrying the reply's validType as its
                                                // key type. handleCertDownload later finds this
                                                // record by the same reqId when the certificate
                                                // arrives. Example: code 101 skips this step, and
                                                // only the code is rewritten.
                                                String reqId = result.getReqId();
                                                VKeyCertInfo vKeyCertInfo = new VKeyCertInfo(reqId, keyType);
                                                localKeyManage.addKey(vKeyCertInfo);
                                            }
                                            result.setCode(BusinessConst.DEFAULT_SUCCEED);
                                            callback.onResponse(result);
                                            break;
                                        default:
                                            // Checked in order, so an SMS-code condition wins over
                                            // a lock. The caller gets a new bean holding only the
                                            // server message and the SMS error code.
                                            if (result.isValidSmsCode()) {
                                                ResponseReqVkey error = new ResponseReqVkey();
                                                error.setCode(BusinessConst.DCK_REQVKEY_SMS_CODE_INVALID);
                                                error.setMsg(result.getMsg());
                                                callback.onResponse(error);
                                            } else if (result.isLock()) {
                                                // While the server reports a lock, the same
                                                // arguments are re-sent every 3000 ms on the main
                                                // looper. Each retry builds a new CSR and request,
                                                // and the callback waits until a reply other than a
                                                // lock arrives.
                                                defaultHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        reqVkey(vKeyInfo,callback);
                                                    }
                                                }, 3000);
                                            } else {
                                                // Any other failure keeps the parsed server code but
                                                // replaces the message with the raw response body.
                                                result.setMsg(responseBody);
                                                result.setCode(result.getCode());
                                                callback.onResponse(result);
                                            }
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                // Covers exceptions after parsing, for example one thrown by the
                                // local store during addKey.
                                callbackException(new ResponseReqVkey(), e, callback);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callbackException(new ResponseReqVkey(), e, callback);
                        }
                    });
                }
            });
        } catch (Exception e) {
            callbackException(new ResponseReqVkey(), e, callback);
        }
    }

    /**
     * 此接口用于提供给车主获取其他用户的待审批项信息的接口。
     */
    @Override
    public void getNotifySign(final String[] idArray, final RemoteCallback<ResponseGetNotifySignFinal> callback) {
        // Fetches the pending approval requests named in idArray from /getApproveReqs. On success,
        // each one is cached locally as a NeedApproveItem before the parsed result is returned.
        LogUtils.i(TAG, "\nGET NOTIFY SIGN / GET APPROVE REQS", true);
        if (CheckNull.stringIsNull(cywallid)) {
            cyWallIDIsNull(new ResponseGetNotifySignFinal(), callback);
            return;
        }
        // A null or empty id array is rejected with DCK_REQUEST_PARAMS_INVALID_PARAMETER before
        // any request; the elements themselves are not checked.
        if (CheckNull.arrayIsNull(idArray)) {
            callbackParamsIsNull("approveIds is null,can't getNotifySign", new ResponseGetNotifySignFinal(), callback);
            return;
        }
        try {
            String path = "/getApproveReqs";
            JSONObject params = new JSONObject();
            params.put("cywallid", cywallid);
            JSONArray jsonArray = new JSONArray();
            for (String item : idArray) {
                jsonArray.put(item);
            }
            params.put("reqids", jsonArray);
            HttpTaskManager.getInstance().addTask(path, params.toString(), new ResultCallback() {
                @Override
                public void onError(int errorno, final String responseBody) {
                    LogUtils.i(TAG, "getNotifySign/getApproveReqs,the server response as follows:\n" + responseBody, true);
                    if (errorno != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
                        ResponseGetNotifySignFinal response = new ResponseGetNotifySignFinal();
                        response.setCode(String.valueOf(errorno));
                        response.setMsg(responseBody);
                        callback.onResponse(response);
                        return;
                    }
                    new ResponseDispatcher(RemoteKeyManageImpl.this).dispatch(null, responseBody.getBytes(), new ResponseDispatcher.ResponseCallback() {
                        @Override
                        public void onResult(int iRet, boolean isError, JSONObject json) {
                            try {
                                if (isError){
                                    callbackPreprocessing("getNotifySign/getApproveReqs", iRet, responseBody, new ResponseGetNotifySignFinal(), callback);
                                }else {
                                    ResponseGetNotifySignFinal result;
                                    try {
                                        result = new ResponseGetNotifySignFinal(json);
                                    } catch (JSONException e) {
                                        result = new ResponseGetNotifySignFinal();
                                        result.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
                                        result.setMsg(e.getMessage());
                                        callbackException(result, e, callback);
                                        return;
                                    }
                                    if (result.isSuccessCompariDefault()) {
                                        // Each item is stored under its id, with its key info
                                        // serialised to JSON; doApprove removes it by that id once
                                        // the server accepts the approval. An item without key
                                        // info throws, and callbackException reports the whole
                                        // result after the earlier items were already stored.
                                        for (ResponseNeedApproveItem vKeyInfo : result.getNeedApprove()) {
                                            NeedApproveItem item = new NeedApproveItem(vKeyInfo.getId(), vKeyInfo.getvKeyInfo().toJson());
                                            localKeyManage.addNeedApproveItem(item);
                                        }
                                        callback.onResponse(result);
                                    } else {
                                        result.setMsg(responseBody);
                                        callback.onResponse(result);
                                    }
                                }
                            } catch (Exception e) {
                                callbackException(new ResponseGetNotifySignFinal(), e, callback);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callbackException(new ResponseGetNotifySignFinal(), e, callback);
                        }
                    });
                }
            });
        } catch (Exception e) {
            callbackException(new ResponseGetNotifySignFinal(), e, callback);
        }
    }

    /**
     * 处理钥匙下载的返回报文（按reqId下载或按token重试下载）
     *
     * @param reqId    获取钥匙签名 时，批准的reqid 或 远程重试下载请求时，本地钥匙的reqid
     * @param respJson 更新报文
     * @param callback 更新回调
     */
    private void handleCertDownload(String reqId, JSONObject respJson, final RemoteCallback<ResponseAckGetCert> callback) {
        // Applies a download reply to the local record for reqId, chosen by code. Code 0 fills in
        // and activates the record, and 10141 marks it revoked. Code 10154 either confirms an
        // existing download or retries by token. Any other code is passed back with the full reply
        // as message. Codes 0, 10141 and 10154 need a local record for reqId; without one, the
        // first dereference throws and callbackException reports it.
        ResponseAckGetCert result = null;
        try {
            result = new ResponseAckGetCert(respJson);
            LogUtils.i(TAG, "download key result," + result.toString(),true);
            int code = Integer.parseInt(result.getCode());
            VKeyCertInfo vKeyCertInfo = localKeyManage.getByReqId(reqId);
            switch (code) {
                case 0:
                    // The certificate is parsed into the local record before the reply's other
                    // fields are copied onto it.
                    VKeyCertInfoParser.parseCertInfo(vKeyCertInfo, result.getCert());
                    // 保存kcom
                    byte[] kcom = ByteArrayUtils.hexStringToByteArray((result.getKcom().replaceAll(" ", "")));
                    // kcom arrives as hex, possibly with spaces, and the spaces are removed before
                    // conversion. For example, "0A 1B" becomes "0A1B", a two-byte array, which is
                    // saved with its length under the local record's id.
                    CYWALLController.getInstance().CYWALLSaveKcom(kcom, kcom.length, vKeyCertInfo.getId());
                    vKeyCertInfo.setPersonId(result.getUserid());
                    vKeyCertInfo.setRkIndex(result.getKrindex());
                    vKeyCertInfo.setKeyComDeriveData(result.getDiscval());
                    vKeyCertInfo.setServiceUUID(result.getSvcuuid());
                    vKeyCertInfo.setWriteUUID(result.getWriteuuid());
                    vKeyCertInfo.setIndicateUUID(result.getIndicateuuid());
                    vKeyCertInfo.setValidType(result.getValidType());
                    ResponseAckGetCert.AttachData attachData = result.getAttachData();
                    vKeyCertInfo.setName(attachData.getName());
                    vKeyCertInfo.setCarlicense(attachData.getCarlicense());
                    vKeyCertInfo.setCarId(attachData.getCarid());
                    vKeyCertInfo.setPhone(attachData.getPhone());
                    vKeyCertInfo.setMac(attachData.getMac());
                    vKeyCertInfo.setPin(attachData.getPin());
                    vKeyCertInfo.setVin(attachData.getVin());
                    //下载下来，就按钥匙类型更新本地钥匙的生命周期
                    if (vKeyCertInfo.getKeyType() != null) {
                        // The life cycle depends on key type and on whether the start time has
                        // passed. OWNER becomes UNEFFECTIVE or U2F, and SHARE and OWNER_SHARE
                        // become UNEFFECTIVE or AVAIL. Any other type keeps its current life
                        // cycle. A non-numeric key type throws, and the download is reported as
                        // failed.
                        int key_type = Integer.valueOf(vKeyCertInfo.getKeyType());
                        if (key_type == VKeyType.OWNER.getValue()) {
                            if (BusinessUtil.getInstance().isBeforeStart(vKeyCertInfo)) {
                                vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.UNEFFECTIVE.getValue());
                            } else {
                                vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.U2F.getValue());
                            }
                        }else if(key_type == VKeyType.SHARE.getValue() ||
                                key_type == VKeyType.OWNER_SHARE.getValue()){
                            if (BusinessUtil.getInstance().isBeforeStart(vKeyCertInfo)) {
                                vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.UNEFFECTIVE.getValue());
                            } else {
                                //已生效，设置为可用
                                vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.AVAIL.getValue());
                            }
                        }
                        // Both lookups may return null for values outside their enums, in which
                        // case the log prints "unknown".
                        VKeyType vKeyType = VKeyType.getVkeyType(key_type);
                        LocalVkeyLifeCycle localVkeyLifeCycle = LocalVkeyLifeCycle.getLocalVkeyLifeCycle(vKeyCertInfo.getLifeCycle());
                        LogUtils.i(TAG, "download vKeyCertInfo store :    keyType="+(CheckNull.objectIsNull(vKeyType)?"unknown":vKeyType.name())+"   setLifeCycle="+(CheckNull.objectIsNull(localVkeyLifeCycle)?"unknown":localVkeyLifeCycle.name()), true);
                    }
                    // The record's vKeyInfo JSON is rebuilt from the updated fields before saving,
                    // so the stored snapshot reflects the data just downloaded.
                    vKeyCertInfo.setvKeyInfo((new VKeyInfo(vKeyCertInfo)).toJson());
                    localKeyManage.update(vKeyCertInfo);
                    callback.onResponse(result);
                    break;
                // Code 10141: the local record is marked REVOKED and saved before the app is told.
                // A failure to notify is only logged, and the caller gets the full reply JSON as
                // message.
                case 10141:
                    //本地钥匙置为已注销状态，并通知app
                    vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.REVOKED.getValue());
                    localKeyManage.update(vKeyCertInfo);
                    U2fMsg msg = new U2fMsg(SdkNotifType.VKEY_STATUS_RETURNED_REVOKED.getValueString(), result.getMsg());
                    try {
                        getGdVkeySdkInterface().getGdBleManipulateInterface().msgFromSdk(msg.toJson());
                    } catch (Exception e) {
                        LogUtils.e(TAG, "mGdBleManipulateInterface.msgFromSdk error:" + e.getMessage(), e);
                        e.printStackTrace();
                    }
                    result.setMsg(respJson.toString());
                    callback.onResponse(result);
                    break;
                // Code 10154 checks the local state: a record past NOTDOWNLOAD with a certificate
                // counts as finished, and anything else triggers a download by token.
                case 10154:
                    //本地钥匙状态
                    LocalVkeyLifeCycle localVkeyLifeCycle = LocalVkeyLifeCycle.getLocalVkeyLifeCycle(vKeyCertInfo.getLifeCycle());
                    boolean isCertempty = CheckNull.stringIsNull(vKeyCertInfo.getCertificate());
                    LogUtils.i(TAG, "download vkey dck response 10154, local vkey lifecycle = " + localVkeyLifeCycle.name() + " , cert is " + (isCertempty ? "null" : "exist") , true);
                    // Example: a record whose life cycle step is above NOTDOWNLOAD's and whose
                    // certificate is non-empty sends VKEY_STATUS_FINISHED and returns. A
                    // NOTDOWNLOAD record, or one with an empty certificate, goes to retryDownload.
                    if(localVkeyLifeCycle.getStep() > LocalVkeyLifeCycle.NOTDOWNLOAD.getStep() && ! isCertempty){
                        LogUtils.i(TAG, "local vkey have exist,1.notify user vkey have finished;2.callback to user", true);
                        //notify user vkey download finish
                        U2fMsg msgFinish = new U2fMsg(SdkNotifType.VKEY_STATUS_FINISHED.getValueString(), result.getMsg());
                        try {
                            getGdVkeySdkInterface().getGdBleManipulateInterface().msgFromSdk(msgFinish.toJson());
                        } catch (Exception e) {
                            LogUtils.e(TAG, "getGdVkeySdkInterface().getGdBleManipulateInterface().msgFromSdk error:" + e.getMessage(),e);
                            e.printStackTrace();
                        }
                        result.setMsg(respJson.toString());
                        callback.onResponse(result);
                    }else {
                        // The retry uses the record's stored token, and its reply comes back to
                        // this method. Another 10154 for a still-incomplete record therefore
                        // starts yet another retry.
                        retryDownload(reqId, vKeyCertInfo.getToken(), callback);
                    }
                    break;
                // Every other code reaches the caller with the complete reply as message, and the
                // local record is left unchanged.
                default:
                    //返回结果
                    result.setMsg(respJson.toString());
                    callback.onResponse(result);
            } //switch
        } catch (Exception switchException) {
            // Exceptions from any branch end here, including those from parsing, the kcom save and
            // the store update. A fresh bean is reported, so a code already parsed into result is
            // not carried over.
            LogUtils.e(TAG, "handleCertDownload Exception:" + switchException.getMessage()+",详情如下：");
            switchException.printStackTrace();
            callbackException(new ResponseAckGetCert(), switchException, callback);
        }
    }

    /**
     * 远程重试下载
     *
     * @param reqId    本地钥匙的reqId
     * @param token    本地钥匙token
     * @param callback 返回结果
     */
    private void retryDownload(final String reqId, String token, final RemoteCallback<ResponseAckGetCert> callback) {
        // Re-requests a key's certificate from /reqVkDownloadByToken using the token stored on the
        // local record. A decoded reply goes back through handleCertDownload with the same reqId.
        LogUtils.i(TAG, "\nDO ACK GET CERT /REQ VKEY DOWNLOAD BY TOKEN", true);
        if (CheckNull.stringIsNull(cywallid)) {
            cyWallIDIsNull(new ResponseAckGetCert(), callback);
            return;
        }
        // A null or empty token stops the retry with DCK_REQUEST_PARAMS_INVALID_PARAMETER before
        // any request.
        if (CheckNull.stringIsNull(token)) {
            LogUtils.e(TAG, "token is null,can't doAckGetCert");
            callbackParamsIsNull(token, new ResponseAckGetCert(), callback);
            return;
        }
        String path = "/reqVkDownloadByToken";
        JSONObject params = new JSONObject();
        // A JSONException while filling the body is only printed; the request is still sent with
        // whatever fields were added.
        try {
            params.put("cywallid", cywallid);
            params.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpTaskManager.getInstance().addTask(path, params.toString(), new ResultCallback() {
            @Override
            public void onError(int errorno, String responseBody) {
                LogUtils.i(TAG, "doAckGetCert/reqVkDownloadByToken,the server response As follows:\n" + responseBody, true);
                if (errorno != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
                    ResponseAckGetCert response = new ResponseAckGetCert();
                    response.setCode(String.valueOf(errorno));
                    response.setMsg(responseBody);
                    callback.onResponse(response);
                    return;
                }
                // The dispatcher receives the key's reqId here rather than null, as in
                // doAckGetCert.
                new ResponseDispatcher(RemoteKeyManageImpl.this).dispatch(reqId, responseBody.getBytes(), new ResponseDispatcher.ResponseCallback() {
                    @Override
                    public void onResult(int iRet, boolean isError, JSONObject json) {
                        if (isError){
                            callbackPreprocessing("doAckGetCert/reqVkDownloadByToken", iRet, responseBody, new ResponseAckGetCert(), callback);
                        }else {
                            handleCertDownload(reqId, json, callback);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        callbackException(new ResponseAckGetCert(), e, callback);
                    }
                });

            }
        });
    }

    /**
     * 确认下载钥匙。
     *
     * @param reqId    钥匙的reqId，即钥匙签名时获取的reqIId
     * @param callback 获取下载的证书类
     */
    @Override
    public void doAckGetCert(final String reqId, final RemoteCallback<ResponseAckGetCert> callback) {
        // Asks /reqVkDownload for the certificate of the key requested under reqId and hands the
        // decoded reply to handleCertDownload. That method updates the local record added by
        // reqVkey or getNotDownloadVkeyInfo.
        LogUtils.i(TAG, "\nDO ACK GET CERT / REQ VK DOWNLOAD", true);
        if (CheckNull.stringIsNull(cywallid)) {
            cyWallIDIsNull(new ResponseAckGetCert(), callback);
            return;
        }
        // A null or empty reqId fails fast, because handleCertDownload looks up the local record
        // by this value.
        if (CheckNull.stringIsNull(reqId)) {
            callbackParamsIsNull("reqId is null,can't doAckGetCert", new ResponseAckGetCert(), callback);
            return;
        }
        try {
            String path = "/reqVkDownload";
            JSONObject params = new JSONObject();
            params.put("cywallid", cywallid);
            params.put("reqid", reqId);
            HttpTaskManager.getInstance().addTask(path, params.toString(), new ResultCallback() {
                @Override
                public void onError(int errorno, String responseBody) {
                    LogUtils.i(TAG, "doAckGetCert/reqVkDownload,the server response As follows:\n" + responseBody, true);
                    if (errorno != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
                        ResponseAckGetCert response = new ResponseAckGetCert();
                        response.setCode(String.valueOf(errorno));
                        response.setMsg(responseBody);
                        callback.onResponse(response);
                        return;
                    }
                    new ResponseDispatcher(RemoteKeyManageImpl.this).dispatch(reqId, responseBody.getBytes(), new ResponseDispatcher.ResponseCallback() {
                        @Override
                        public void onResult(int iRet, boolean isError, JSONObject json) {
                            if (isError){
                                callbackPreprocessing("doAckGetCert/reqVkDownload", iRet, responseBody, new ResponseAckGetCert(), callback);
                            }else {
                                handleCertDownload(reqId, json, callback);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callbackException(new ResponseAckGetCert(), e, callback);
                        }
                    });
                }
            });
        } catch (Exception e) {
            callbackException(new ResponseAckGetCert(), e, callback);
        }
    }

    /**
     * 获取没有下载的钥匙的信息
     *
     * @param downloadIdArray 本地已经删除的钥匙的reqID会被过滤，全部被过滤时返回参数错误
     * @param callback        返回结果回调
     */
    @Override
    public void getNotDownloadVkeyInfo(String[] downloadIdArray, final RemoteCallback<ResponseSvrVkeyInfo> callback) {
        // Fetches details of keys waiting to be downloaded, after dropping ids of keys the user
        // already deleted locally. Each returned key is stored as a NOTDOWNLOAD record, which
        // doAckGetCert can later complete.
        LogUtils.i(TAG, "\nGET NOT DOWNLOAD VKEY INFO / GET NOT DOWNLOAD VKEY INFO", true);
        if (CheckNull.stringIsNull(cywallid)) {
            cyWallIDIsNull(new ResponseSvrVkeyInfo(), callback);
            return;
        }
        if (CheckNull.arrayIsNull(downloadIdArray)) {
            callbackParamsIsNull("downloadIds is null,can't getNotDownloadVkeyInfo", new ResponseSvrVkeyInfo(), callback);
            return;
        }
        //remove local delete identities
        List<String> downloadIds = new ArrayList<>(Arrays.asList(downloadIdArray));
        // The argument is copied into a modifiable list, and each unsynced deletion removes its
        // reqId once. With ["a","b"] and a deletion for "a", only "b" is requested.
        List<VKeyDeleteHistory> allDeletes = mGdVkeySdkInst.getLocalKeyMngInst().getDeleteUnSync();
        for (VKeyDeleteHistory history : allDeletes) {
            downloadIds.remove(history.getReqId());
        }
        // If every id was removed, nothing is sent. The caller gets
        // DCK_REQUEST_PARAMS_INVALID_PARAMETER with an explanatory message, and the
        // ParamsException is logged.
        if (CheckNull.collectionIsNull(downloadIds)) {
            final ResponseSvrVkeyInfo response = new ResponseSvrVkeyInfo();
            response.setCode(BusinessConst.DCK_REQUEST_PARAMS_INVALID_PARAMETER);
            String msg = "you request vKey downloadIds have delete";
            response.setMsg(msg);
            ParamsException e = new ParamsException(msg, BusinessConst.DCK_REQUEST_PARAMS_INVALID_PARAMETER);
            LogUtils.e(TAG, msg, e);
            callbackException(response, e, callback);
            return;
        }
        final String[] idArray = downloadIds.toArray(new String[0]);
        try {
            String path = "/getNotDownloadVkeyInfo";
            JSONObject params = new JSONObject();
            params.put("cywallid", cywallid);
            JSONArray jsonArray = new JSONArray();
            for (String item : idArray) {
                jsonArray.put(item);
            }
            params.put("downloadIds", jsonArray);
            LogUtils.i(TAG, "getNotDownloadVkeyInfo/getNotDownloadVkeyInfo request json = " + params.toString(),true);
            HttpTaskManager.getInstance().addTask(path, params.toString(), new ResultCallback() {
                @Override
                public void onError(int errorno, String responseBody) {
                    LogUtils.i(TAG, "getNotDownloadVkeyInfo/getNotDownloadVkeyInfo: the server response:\n" + responseBody, true);
                    if (errorno != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
                        ResponseSvrVkeyInfo response = new ResponseSvrVkeyInfo();
                        response.setCode(String.valueOf(errorno));
                        response.setMsg(responseBody);
                        callback.onResponse(response);
                        return;
                    }
                    new ResponseDispatcher(RemoteKeyManageImpl.this).dispatch(null, responseBody.getBytes(), new ResponseDispatcher.ResponseCallback() {
                        @Override
                        public void onResult(int iRet, boolean isError, JSONObject json) {
                            try {
                                if (isError) {
                                    callbackPreprocessing("getNotDownloadVkeyInfo/getNotDownloadVkeyInfo", iRet, responseBody, new ResponseSvrVkeyInfo(), callback);
                                }else {
                                    ResponseSvrVkeyInfo result;
                                    try {
                                        result = new ResponseSvrVkeyInfo(json);
                                    } catch (JSONException e) {
                                        result = new ResponseSvrVkeyInfo();
                                        result.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
                                        result.setMsg(responseBody);
                                        callbackException(result, e, callback);
                                        return;
                                    }
                                    if (result.isSuccessCompariDefault()) {
                                        VKeyInfo[] vKeyInfos = result.getvKeyInfos();
                                        if (!CheckNull.arrayIsNull(vKeyInfos)) {
                                            for (VKeyInfo vKeyInfo : vKeyInfos) {
                                                // The server's certId becomes the local reqId, the
                                                // value doAckGetCert and handleCertDownload later
                                                // use to find this record.
                                                VKeyCertInfo vKeyCertInfo = new VKeyCertInfo(vKeyInfo);
                                                vKeyCertInfo.setReqId(vKeyInfo.getCertId());
                                                vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.NOTDOWNLOAD.getValue());
                                                // Start and stop times are multiplied by 1000 as
                                                // decimal strings, so "1600" becomes "1600000". A
                                                // non-numeric time throws and fails the whole call
                                                // through callbackException, with earlier keys
                                                // already stored.
                                                if (!CheckNull.stringIsNull(vKeyCertInfo.getTimeStart()))
                                                    vKeyCertInfo.setTimeStart(String.valueOf(Long.parseLong(vKeyCertInfo.getTimeStart()) * 1000));
                                                if (!CheckNull.stringIsNull(vKeyCertInfo.getTimeStop()))
                                                    vKeyCertInfo.setTimeStop(String.valueOf(Long.parseLong(vKeyCertInfo.getTimeStop()) * 1000));

                                                // 本地已有该钥匙时，保留本地的validType
                                                VKeyCertInfo localkeyItem = localKeyManage.getByReqId(vKeyCertInfo.getReqId());
                                                // The server's validType is replaced only when a
                                                // local record exists and its validType is
                                                // non-empty.
                                                if (!CheckNull.objectIsNull(localkeyItem)) {
                                                    String certType = localkeyItem.getValidType();
                                                    if (!CheckNull.stringIsNull(certType)) vKeyCertInfo.setValidType(certType);
                                                }

                                                // addKey is called for both new and already-known
                                                // reqIds, and the record it receives always starts
                                                // at NOTDOWNLOAD.
                                                localKeyManage.addKey(vKeyCertInfo);
                                            }
                                        }
                                        callback.onResponse(result);
                                    } else {
                                        result.setMsg(responseBody);
                                        callback.onResponse(result);
                                    }
                                }
                            } catch (Exception e) {
                                callbackException(new ResponseSvrVkeyInfo(), e, callback);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callbackException(new ResponseSvrVkeyInfo(), e, callback);
                        }
                    });
                }
            });
        } catch (Exception e) {
            callbackException(new ResponseSvrVkeyInfo(), e, callback);
        }
    }

    /**
     * 根据keyIds请求vKey相关信息。
     */
    @Override
    public void getShareKeyInfo(String[] sharedKeyIds, final RemoteCallback<ResponseSvrVkeyInfo> callback) {
        // Requests details for shared keys from /getSharedVkeyDetail and returns the parsed
        // ResponseSvrVkeyInfo without storing anything locally.
        LogUtils.i(TAG, "\nGET SHARED KEY INFO / GET SHARED VKEY DETAIL", true);
        if (CheckNull.stringIsNull(cywallid)) {
            cyWallIDIsNull(new ResponseSvrVkeyInfo(), callback);
            return;
        }
        if (CheckNull.arrayIsNull(sharedKeyIds)) {
            callbackParamsIsNull("input params sharedKeyIds is null，can't getSharedVkeyDetail", new ResponseSvrVkeyInfo(), callback);
            return;
        }
        try {
            String path = "/getSharedVkeyDetail";
            JSONObject params = new JSONObject();
            params.put("cywallid", cywallid);
            JSONArray jsonArray = new JSONArray();
            for (String item : sharedKeyIds) {
                jsonArray.put(item);
            }
            // The ids go under "sharedIds"; null or empty input is rejected before this point.
            params.put("sharedIds", jsonArray);
            HttpTaskManager.getInstance().addTask(path, params.toString(), new ResultCallback() {
                @Override
                public void onError(int errorno, String responseBody) {
                    if (errorno != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
                        ResponseSvrVkeyInfo response = new ResponseSvrVkeyInfo();
                        response.setCode(String.valueOf(errorno));
                        response.setMsg(responseBody);
                        callback.onResponse(response);
                        return;
                    }

                    new ResponseDispatcher(RemoteKeyManageImpl.this).dispatch(null, responseBody.getBytes(), new ResponseDispatcher.ResponseCallback() {
                        @Override
                        public void onResult(int iRet, boolean isError, JSONObject json) {
                            try {
                                if (isError){
                                    callbackPreprocessing("getShareKeyInfo/getSharedVkeyDetail", iRet, responseBody, new ResponseSvrVkeyInfo(), callback);
                                }else {
                                    ResponseSvrVkeyInfo result;
                                    try {
                                        result = new ResponseSvrVkeyInfo(json);
                                    } catch (JSONException e) {
                                        result = new ResponseSvrVkeyInfo();
                                        result.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
                                        result.setMsg(responseBody);
                                        callbackException(result, e, callback);
                                        return;
                                    }
                                    // On failure the parsed code is kept, but the message becomes
                                    // the raw body, as in the other queries.
                                    if (result.isSuccessCompariDefault()) {
                                        callback.onResponse(result);
                                    } else {
                                        result.setMsg(responseBody);
                                        callback.onResponse(result);
                                    }
                                }
                            } catch (Exception e) {
                                callbackException(new ResponseSvrVkeyInfo(), e, callback);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callbackException(new ResponseSvrVkeyInfo(), e, callback);
                        }
                    });
                }
            });
        } catch (Exception e) {
            callbackException(new ResponseSvrVkeyInfo(), e, callback);
        }
    }

    /**
     * 此接口用来获取车主分享给其他用户的数字钥匙IDs。适用于车主用户获取已分享给其他用户的钥匙信息。
     */
    @Override
    public void getSharedKeysList(final RemoteCallback<ResponseSharedKeyIds> callback) {
        // Lists the ids of keys this owner shared, using /getSharedVkeyIds. Only cywallid is sent,
        // and nothing is stored locally.
        LogUtils.i(TAG, "\nGET SHARED KEYS LIST / GET SHARED VKEY IDS", true);
        if (CheckNull.stringIsNull(cywallid)) {
            cyWallIDIsNull(new ResponseSharedKeyIds(), callback);
            return;
        }
        try {
            String path = "/getSharedVkeyIds";
            JSONObject params = new JSONObject();
            params.put("cywallid", cywallid);
            HttpTaskManager.getInstance().addTask(path, params.toString(), new ResultCallback() {
                @Override
                public void onError(int errorno, final String responseBody) {
                    if (errorno != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
                        ResponseSharedKeyIds response = new ResponseSharedKeyIds();
                        response.setCode(String.valueOf(errorno));
                        response.setMsg(responseBody);
                        callback.onResponse(response);
                        return;
                    }
                    new ResponseDispatcher(RemoteKeyManageImpl.this).dispatch(null, responseBody.getBytes(), new ResponseDispatcher.ResponseCallback() {
                        @Override
                        public void onResult(int iRet, boolean isError, JSONObject json) {
                            try {
                                if (isError){
                                    callbackPreprocessing("getSharedKeysList/getSharedVkeyIds", iRet, responseBody, new ResponseSharedKeyIds(), callback);
                                }else {
                                    ResponseSharedKeyIds result;
                                    try {
                                        result = new ResponseSharedKeyIds(json);
                                    } catch (JSONException e) {
                                        result = new ResponseSharedKeyIds();
                                        result.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
                                        result.setMsg(responseBody);
                                        callbackException(result, e, callback);
                                        return;
                                    }
                                    if (result.isSuccessCompariDefault()) {
                                        callback.onResponse(result);
                                    } else {
                                        result.setMsg(responseBody);
                                        callback.onResponse(result);
                                    }
                                }
                            } catch (Exception e) {
                                callbackException(new ResponseSharedKeyIds(), e, callback);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callbackException(new ResponseSharedKeyIds(), e, callback);
                        }
                    });
                }
            });
        } catch (Exception e) {
            callbackException(new ResponseSharedKeyIds(), e, callback);
        }
    }

    /**
     * 注销分享给别人的数字钥匙。
     */
    @Override
    public void revokeSharedKey(String[] sharedSns, final RemoteCallback<ResponseHeader> callback) {
        // Asks /reqVkeyRevoke to revoke the given shared serial numbers. Only the server is asked;
        // unlike vkeyRevokeAck, no local record is updated on success.
        LogUtils.i(TAG, "\nREVOKE SHARED KEY / REQ VKEY REVOKE", true);
        if (CheckNull.stringIsNull(cywallid)) {
            cyWallIDIsNull(new ResponseSharedKeyIds(), callback);
            return;
        }
        try {
            String path = "/reqVkeyRevoke";
            JSONObject params = new JSONObject();
            params.put("cywallid", cywallid);
            JSONArray sharedSnsArrays = new JSONArray();
            for (String sn : sharedSns) {
                sharedSnsArrays.put(sn);
            }
            params.put("sns", sharedSnsArrays);
            HttpTaskManager.getInstance().addTask(path, params.toString(), new ResultCallback() {
                @Override
                public void onError(int errorno, final String responseBody) {
                    if (errorno != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
                        ResponseHeader response = new ResponseHeader();
                        response.setCode(String.valueOf(errorno));
                        response.setMsg(responseBody);
                        callback.onResponse(response);
                        return;
                    }
                    new ResponseDispatcher(RemoteKeyManageImpl.this).dispatch(null, responseBody.getBytes(), new ResponseDispatcher.ResponseCallback() {
                        @Override
                        public void onResult(int iRet, boolean isError, JSONObject json) {
                            try {
                                if (isError){
                                    callbackPreprocessing("revokeSharedKey/reqVkeyRevoke", iRet, responseBody, new ResponseHeader(), callback);
                                }else {
                                    ResponseHeader result;
                                    try {
                                        result = new ResponseHeader(json);
                                    } catch (JSONException e) {
                                        result = new ResponseHeader();
                                        result.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
                                        result.setMsg(responseBody);
                                        callbackException(result, e, callback);
                                        return;
                                    }
                                    if (result.isSuccessCompariDefault()) {
                                        callback.onResponse(result);
                                    } else {
                                        result.setMsg(responseBody);
                                        callback.onResponse(result);
                                    }
                                }
                            } catch (Exception e) {
                                callbackException(new ResponseHeader(), e, callback);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callbackException(new ResponseHeader(), e, callback);
                        }
                    });
                }
            });
        } catch (Exception e) {
            callbackException(new ResponseHeader(), e, callback);
        }
    }

    /**
     * 向服务器确认钥匙注销，成功后将本地钥匙置为已注销。
     */
    @Override
    public void vkeyRevokeAck(final String[] sns, final RemoteCallback<ResponseHeader> callback) {
        // Confirms to /ackVkeyRevoke that the listed keys are revoked, and on success marks each
        // local record with one of those serial numbers as REVOKED. handleDoCheck calls it with
        // both server-requested and silently deleted keys.
        LogUtils.i(TAG, "\nVKEY REVOKE ACK / ACK VKEY REVOKE", true);
        if (CheckNull.stringIsNull(cywallid)) {
            cyWallIDIsNull(new ResponseHeader(), callback);
            return;
        }
        // A null or empty array is rejected before any request.
        if (CheckNull.arrayIsNull(sns)) {
            callbackParamsIsNull("sns is null,please make sure input sns is not null before call vkeyRevokeAck", new ResponseHeader(), callback);
            return;
        }
        try {
            String path = "/ackVkeyRevoke";
            JSONObject params = new JSONObject();
            params.put("cywallid", cywallid);
            JSONArray jsonArray = new JSONArray();
            for (String sn : sns) {
                // Null or empty serial numbers are left out of the body, so a set from
                // handleDoCheck holding a null serial still sends the others.
                if (!CheckNull.stringIsNull(sn))
                    jsonArray.put(sn);
            }
            params.put("sns", jsonArray);
            HttpTaskManager.getInstance().addTask(path, params.toString(), new ResultCallback() {
                @Override
                public void onError(int errorno, final String responseBody) {
                    if (errorno != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
                        ResponseHeader response = new ResponseHeader();
                        response.setCode(String.valueOf(errorno));
                        response.setMsg(responseBody);
                        callback.onResponse(response);
                        return;
                    }

                    new ResponseDispatcher(RemoteKeyManageImpl.this).dispatch(null, responseBody.getBytes(), new ResponseDispatcher.ResponseCallback() {
                        @Override
                        public void onResult(int iRet, boolean isError, JSONObject json) {
                            try {
                                if (isError){
                                    callbackPreprocessing("vkeyRevokeAck/ackVkeyRevoke", iRet, responseBody, new ResponseHeader(), callback);
                                }else {
                                    ResponseHeader result;
                                    try {
                                        result = new ResponseHeader(json);
                                    } catch (JSONException e) {
                                        result = new ResponseHeader();
                                        result.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
                                        result.setMsg(responseBody);
                                        callbackException(result, e, callback);
                                        return;
                                    }
                                    if (result.isSuccessCompariDefault()) {
                                        // 接口调用成功，本地钥匙置为已注销状态
                                        for (String sn : sns) {
                                            // Each serial number is looked up, including any left
                                            // out of the body. A found record loses its
                                            // certificate and secure-channel flag and is saved as
                                            // REVOKED; unknown serials, such as those of already
                                            // deleted keys, are skipped.
                                            VKeyCertInfo vKeyCertInfo = localKeyManage.getBySn(sn);
                                            if (!CheckNull.objectIsNull(vKeyCertInfo)) {
                                                vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.REVOKED.getValue());
                                                vKeyCertInfo.setCertificate("");
                                                vKeyCertInfo.setSecureChannelOk(false);
                                                localKeyManage.update(vKeyCertInfo);
                                            }
                                        }
                                        callback.onResponse(result);
                                    } else {
                                        if (result.isLock()) {
                                            // A lock reply re-sends the same serial numbers after
                                            // 3000 ms on the main looper, repeating as long as the
                                            // server reports a lock. The callback waits for a
                                            // non-lock outcome.
                                            defaultHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LogUtils.i(TAG, "休眠3S后重新执行vkeyRevokeAck", true);
                                                    vkeyRevokeAck(sns, callback);
                                                }
                                            }, 3000);
                                        } else {
                                            result.setMsg(responseBody);
                                            callback.onResponse(result);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                callbackException(new ResponseHeader(), e, callback);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callbackException(new ResponseHeader(), e, callback);
                        }
                    });
                }
            });
        } catch (Exception e) {
            callbackException(new ResponseHeader(), e, callback);
        }
    }

    /**
     * 返回固定的示例数据。
     */
    public void getCarInfos(final RemoteCallback<ResponseGetCarInfos> callback) {
        // Builds a fixed one-car response without any request or cywallid check, and calls back
        // synchronously on the caller's thread.
        ResponseGetCarInfos response = new ResponseGetCarInfos();
        CarInfo carInfo = new CarInfo(1, "brand", "license", "model", "1111");
        response.setCars(new CarInfo[]{carInfo});
        callback.onResponse(response);
    }

    /**
     * 返回固定的示例数据。
     */
    public void getUserInfos(final RemoteCallback<ResponseGetUserInfos> callback) {
        // Same for users: one UserInfo with id 1 and name "username", delivered synchronously with
        // no request.
        ResponseGetUserInfos response = new ResponseGetUserInfos();
        UserInfo userInfo = new UserInfo();
        userInfo.setId(1);
        userInfo.setUsername("username");
        response.setUsers(new UserInfo[]{userInfo});
        callback.onResponse(response);
    }

}

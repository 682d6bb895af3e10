/*
 * Stores vehicle key certificates, pending-approval items, key deletion history and a global
 * offline counter in a local SQLite database through xUtils DbUtils, and links some of them to the
 * server. Callers add or update keys by reqId, read them by id, reqId, serial number or lifecycle,
 * and remove them. A successful removal writes a deletion history row and, when that row needs
 * pushing, acknowledges the revocation remotely and then sets the row's sync value to 0.
 * getFilterKeys moves stored lifecycles forward (UNEFFECTIVE to U2F, AVAIL or EXPIRED, and AVAIL
 * to EXPIRED) before it queries the requested one, and returnVKey reports keys to the server and
 * marks them RETURN on success. Most methods are synchronized on this instance, so their database
 * access is serialized across threads, including calls made from network callbacks.
 */
package com.velrovia.vkeyapp.vkeytools.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.com.forpro.guard.network.HttpTaskManager;
import com.com.forpro.guard.network.ResultCallback;
import com.velrovia.vkeyapp.vkeytools.beans.NeedApproveItem;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyDeleteHistory;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyGlobalData;
import com.velrovia.vkeyapp.vkeytools.impl.channel.ResponseDispatcher;
import com.velrovia.vkeyapp.vkeytools.interfaces.LocalKeyManageInterface;
import com.velrovia.vkeyapp.vkeytools.interfaces.RemoteCallback;
import com.velrovia.vkeyapp.vkeytools.types.BusinessUtil;
import com.velrovia.vkeyapp.vkeytools.types.LocalVkeyLifeCycle;
import com.velrovia.vkeyapp.vkeytools.types.VKeyType;
import com.velrovia.vkeyapp.vkeytools.utils.BusinessConst;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends GdVkeySdkLink to use the inherited mGdVkeySdkInst, through which removeKeyPush2Server
 * reaches the remote key manager.
 */
public class LocalKeyManageImpl extends GdVkeySdkLink implements LocalKeyManageInterface {

    public static final String TAG = LocalKeyManageImpl.class.getSimpleName();
    /**
     * Bound to the main looper; returnVKey uses it to run itself again 3000 ms later when the
     * server reports a lock, so that retry runs on the main thread.
     */
    private final Handler defaultHandler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * Opened in the constructor; if DbUtils.create throws it stays null, and each later database
     * call fails inside its method's own try and takes that method's error path.
     */
    private DbUtils db = null;
    /**
     * Set after construction through setRemoteCarManage; startU2f needs it set before it is
     * called.
     */
    private RemoteCarManageImpl remoteCarManage;
    // 登录人标识
    private String personId = null;
    /**
     * Sent as the "cywallid" field of the return request; when it is null, returnVKey answers with
     * CYWALL_UN_REGISTER and sends nothing.
     */
    private String cywallid = null;

    /**
     * Opens the database, makes sure the VKeyGlobalData table exists, and seeds it with the shared
     * VKeyGlobalData instance when it holds no row, so the offline counter methods find a record.
     * Any failure is logged and swallowed, which leaves the object constructed but possibly
     * without a database.
     */
    public LocalKeyManageImpl(Context context, String personId, String cywallid) {
        try {
            this.context = context;
            this.personId = personId;
            this.cywallid = cywallid;
            db = DbUtils.create(context);
            db.createTableIfNotExist(VKeyGlobalData.class);
            // vkeyGlobalDataCounts also returns 0 on a database error, so a failed count also
            // leads to an insert attempt.
            if (vkeyGlobalDataCounts() <= 0) {
                addOfflineCount(VKeyGlobalData.getInstance());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "LocalKeyManageImpl init fail:" + e.getMessage(), e);
        }
    }

    public void setRemoteCarManage(RemoteCarManageImpl remoteCarManage) {
        this.remoteCarManage = remoteCarManage;
    }

    /**
     * Used when ResponseDispatcher reports that a response was already preprocessed: writes the
     * given code (as a string) and message onto the header and hands it to the caller without
     * further parsing.
     */
    private synchronized <T extends ResponseHeader> void callbackPreprocessing(
        String preprocessingInvoker,
        int code,
        String msg,
        T data,
        RemoteCallback<T> remoteCallback) {
        data.setMsg(msg);
        data.setCode(String.valueOf(code));
        remoteCallback.onResponse(data);
        LogUtils.e(TAG, preprocessingInvoker + " ," + "have preprocessing");
    }

    /**
     * Reports a missing cywallid as CYWALL_UN_REGISTER through callbackException; because code and
     * message are set first, callbackException keeps them and adds no defaults.
     */
    private synchronized <T extends ResponseHeader> void cyWallIDIsNull(
        T newData,
        RemoteCallback<T> remoteCallback) {
        String msg = "cyWall id is null,please login first";
        newData.setMsg(msg);
        newData.setCode(BusinessConst.CYWALL_UN_REGISTER);
        callbackException(newData, new NullPointerException(msg), remoteCallback);
    }

    /**
     * Same pattern for a key id that has no matching row, reported as BASE_DB_KEY_NOT_EXIST.
     */
    private synchronized <T extends ResponseHeader> void operateKeyIsNull(
        T newData,
        RemoteCallback<T> remoteCallback) {
        String msg = "operate key is null";
        newData.setMsg(msg);
        newData.setCode(BusinessConst.BASE_DB_KEY_NOT_EXIST);
        callbackException(newData, new NullPointerException(msg), remoteCallback);
    }

    /**
     * Shared error reply. It fills in the code with BASE_DB_UNKNOWN_EXCEPTION_ERROR and the
     * message with the exception text only where the header lacks a valid value, then delivers the
     * header and logs. Example: a fresh ResponseHeader passed with an exception whose message is
     * "x" arrives with the unknown-error code and the message "Exception Message:x".
     */
    private synchronized <T extends ResponseHeader> void callbackException(
        T newData,
        Throwable e,
        RemoteCallback<T> remoteCallback) {
        if (!newData.codeIsValid()) {
            newData.setCode(BusinessConst.BASE_DB_UNKNOWN_EXCEPTION_ERROR);
        }
        if (!newData.msgIsValid()) {
            newData.setMsg("Exception Message:" + e.getMessage());
        }
        remoteCallback.onResponse(newData);
        e.printStackTrace();
        LogUtils.e(
            TAG,
            "NET_UNKNOWN_EXCEPTION:response code=" + newData.getCode() + "    response msg="
                + newData.getMsg(),
            e);
    }

    /**
     * 本地更新
     */

    @Override
    public synchronized VKeyCertInfo update(VKeyCertInfo vKeyCertInfo)
        throws DbException {
        // Finds the stored row by reqId, since the input may lack a primary key, and writes only
        // when LocalVkeyLifeCycle.isAllowUpdateLifeCycle accepts the change from the stored
        // lifecycle to the incoming one. If accepted, the input is written over that row and
        // returned. If rejected, the stored row is returned unchanged, so callers must use the
        // return value rather than their argument. Errors are logged and rethrown.
        try {
            // update 方法，vKeyCertInfo 不需要含有主键Id，但必须含有reqId 做update的where条件
            if (CheckNull.objectIsNull(vKeyCertInfo)
                || CheckNull.stringIsNull(vKeyCertInfo.getReqId())) {
                throw new NullPointerException(
                    "update the local vKeyCertInfo,input vKeyCertInfo is null or vKeyCertInfo"
                        + ".reqId is null");
            }
            Selector selector =
                Selector.from(VKeyCertInfo.class).where("reqId", "=", vKeyCertInfo.getReqId());
            VKeyCertInfo selectVKeyCertInfo = db.findFirst(selector);
            if (LocalVkeyLifeCycle.isAllowUpdateLifeCycle(
                selectVKeyCertInfo.getLifeCycle(),
                vKeyCertInfo.getLifeCycle())) {
                LogUtils.i(
                    TAG,
                    "update db vkeyCertInfo,receive vkeyCertInfo = " + vKeyCertInfo.toString(),
                    true);
                // db.update targets a row by primary key, so the id found through reqId has to be
                // copied onto the input first.
                vKeyCertInfo.setId(selectVKeyCertInfo.getId());
                db.update(vKeyCertInfo);
            } else {
                LogUtils.i(
                    TAG,
                    "not allow update db vkeyCertInfo,reqId=" + vKeyCertInfo.getReqId()
                        + ",old lifeCycle =  " + selectVKeyCertInfo.getLifeCycle() + "  ,"
                        + "new lifeCycle=" + vKeyCertInfo.getLifeCycle(),
                    true);
                // The caller receives the stored record and can see from it that its lifecycle
                // change was not applied.
                vKeyCertInfo = selectVKeyCertInfo;
            }
            return vKeyCertInfo;
        } catch (Exception e) {
            LogUtils.e(TAG, "sqlite update VKeyCertInfo error:" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 根据主键获取数据
     *
     * @param vKeyCertInfoId VKeyCertInfo 主键
     */

    @Override
    public synchronized VKeyCertInfo getKey(int vKeyCertInfoId) {
        // Returns null both when no row has this id and when the query fails; the failure is only
        // logged.
        try {
            return db.findById(VKeyCertInfo.class, vKeyCertInfoId);
        } catch (Exception e) {
            LogUtils.e(
                TAG,
                "sqlite get VKeyCertInfo error,get key Id=" + vKeyCertInfoId + "     errorMsg="
                    + e.getMessage() + e.getMessage(),
                e);
        }
        return null;
    }

    /**
     * 本地添加
     */
    
    public synchronized VKeyCertInfo addKey(VKeyCertInfo vKeyCertInfo)
        throws DbException {
        // Works as an upsert on reqId: it inserts when no row carries this reqId and otherwise
        // delegates to update, which may refuse the lifecycle change and return the stored row
        // instead. getByReqId returns null for an empty reqId, so such a key is saved as a new
        // row.
        try {
            if (CheckNull.objectIsNull(vKeyCertInfo)) {
                throw new NullPointerException("add vKeyCertInfo,input vKeyCertInfo is null");
            }
            LogUtils.i(
                TAG,
                "add key ,vkeyCertInfo = " + vKeyCertInfo.toString(),
                true);
            VKeyCertInfo existedCertInfo = getByReqId(vKeyCertInfo.getReqId());
            if (CheckNull.objectIsNull(existedCertInfo)) {
                db.save(vKeyCertInfo);
            } else {
                return update(vKeyCertInfo);
            }
            return vKeyCertInfo;
        } catch (Exception e) {
            LogUtils.e(
                TAG,
                "sqLite add VKeyCertInfo error,add VKeyCertInfo=" + vKeyCertInfo.toString()
                    + "\nerrorMsg="
                    + e.getMessage(),
                e);
            throw e;
        }
    }

    /**
     * 根据id删除数据
     */
    private synchronized VKeyDeleteHistory removeKey(int id) {
        // Deletes the key row by primary key and records the outcome as an OperateResult on a
        // VKeyDeleteHistory: NOT_EXIST when there is no row, SUCCESS after deletion, EXCEPTION on
        // a database error. On SUCCESS the history is built from the deleted key and saved; if
        // that save fails, the result becomes EXCEPTION even though the key row is already gone.
        LogUtils.i(TAG, "user call remove Local key,incoming param id = " + id, true);
        VKeyDeleteHistory vKeyDeleteHistory = new VKeyDeleteHistory();
        VKeyDeleteHistory.OperateResult operateResult =
            VKeyDeleteHistory.OperateResult.FAIL;
        VKeyCertInfo vKeyCertInfo = null;
        try {
            vKeyCertInfo = db.findById(VKeyCertInfo.class, id);
            if (CheckNull.objectIsNull(vKeyCertInfo)) {
                operateResult = VKeyDeleteHistory.OperateResult.NOT_EXIST;
            } else {
                db.delete(vKeyCertInfo);
                operateResult = VKeyDeleteHistory.OperateResult.SUCCESS;
            }
        } catch (Exception e) {
            operateResult = VKeyDeleteHistory.OperateResult.EXCEPTION;
            LogUtils.e(
                TAG,
                "sqLite remove VKeyCertInfo error,remove Key Id=" + id + "   errorMsg=" + e
                    .getMessage(),
                e);
        } finally {
            // The history save sits in finally but checks for SUCCESS, so a failed lookup or
            // delete never writes a history row.
            if (operateResult == VKeyDeleteHistory.OperateResult.SUCCESS) {
                try {
                    // Created here on first use because the constructor only creates the
                    // VKeyGlobalData table.
                    db.createTableIfNotExist(VKeyDeleteHistory.class);
                    vKeyDeleteHistory.initWithVKeyCertInfo(vKeyCertInfo);
                    db.save(vKeyDeleteHistory);
                } catch (DbException e) {
                    operateResult = VKeyDeleteHistory.OperateResult.EXCEPTION;
                    e.printStackTrace();
                    LogUtils.e(TAG, "add delete vKey record exception:" + e.getMessage(), e);
                }
            }
        }
        vKeyDeleteHistory.setOperateResult(operateResult);
        return vKeyDeleteHistory;
    }

    /**
     * Turns removeKey's result into a response code. SUCCESS gives DEFAULT_SUCCEED and starts the
     * server push, NOT_EXIST gives BASE_DB_KEY_NOT_EXIST, and every other result gives
     * BASE_DB_REMOVE_KEY_FAIL. The callback is optional: with a null callback the removal still
     * happens and no reply is sent.
     */
    @Override
    public synchronized void removeLocalKey(int id, RemoteCallback<ResponseHeader> remoteCallback) {
        LogUtils.i(TAG, "REMOVE LOCAL KEY", true);

        ResponseHeader responseHeader = new ResponseHeader();
        VKeyDeleteHistory vKeyDeleteHistory = removeKey(id);
        VKeyDeleteHistory.OperateResult operateResult =
            vKeyDeleteHistory.getOperateResult();
        switch (operateResult) {
            case SUCCESS:
                // 删除成功,异步通知服务器
                responseHeader.setCode(BusinessConst.DEFAULT_SUCCEED);
                responseHeader.setMsg("remove key success");
                // The push is asynchronous, so the caller's success reply goes out before the
                // server has acknowledged the revocation.
                removeKeyPush2Server(vKeyDeleteHistory);
                break;
            case NOT_EXIST:
                responseHeader.setCode(BusinessConst.BASE_DB_KEY_NOT_EXIST);
                responseHeader.setMsg("remove key not exist");
                LogUtils.e(TAG, "remove local key not exist:id = " + id);
                break;
            default:
                responseHeader.setCode(BusinessConst.BASE_DB_REMOVE_KEY_FAIL);
                responseHeader.setMsg("remove key fail");
                LogUtils.e(
                    TAG,
                    "remove local key fail,remove local key return result = "
                        + operateResult.name());
                break;
        }
        if (!CheckNull.objectIsNull(remoteCallback)) {
            remoteCallback.onResponse(responseHeader);
        }
    }

    /**
     * Sends a revoke acknowledgement for the deleted key's serial number through the remote key
     * manager, but only when the history says it needs pushing. On a default-success response the
     * local history row's sync value is set to 0; on any other response the row keeps its stored
     * sync value.
     */
    private synchronized void removeKeyPush2Server(
        final VKeyDeleteHistory vKeyDeleteHistory) {
        LogUtils.i(TAG, "REMOVE KEY PUSH 2 SERVER", true);
        if (CheckNull.objectIsNull(vKeyDeleteHistory)) {
            LogUtils.e(TAG, "removeKeyPush2Server,input vKeyDeleteHistory is null");
            return;
        }
        LogUtils.i(
            TAG,
            "removeKeyPush2Server request : " + vKeyDeleteHistory.toString(),
            true);
        if (!vKeyDeleteHistory.isNeedPush()) {
            //如果不需要被推送，直接返回
            return;
        }
        // The acknowledgement call takes an array, so the single serial number is wrapped in a
        // one-element array.
        String[] sns = new String[]{vKeyDeleteHistory.getSerialNumber()};
        mGdVkeySdkInst.getRemoteKeyMngInst().vkeyRevokeAck(sns, new RemoteCallback<ResponseHeader>() {
            @Override
            public void onResponse(ResponseHeader response) {
                LogUtils.i(
                    TAG,
                    "removeKeyPush2Server result : " + response.toString(),
                    true);
                if (response.isSuccessCompariDefault()) {
                    deleteVKeyUpdateLocalHistory(vKeyDeleteHistory.getSerialNumber());
                }
            }
        });
    }

    /**
     * Finds the deletion history row by serial number and sets its sync value to 0. An empty
     * serial number, a missing row or a database error leaves the table unchanged, and an error is
     * only printed.
     */
    synchronized void deleteVKeyUpdateLocalHistory(String deletedVKeySerialNumber) {
        try {
            if (CheckNull.stringIsNull(deletedVKeySerialNumber)) {
                LogUtils.e(
                    TAG,
                    "deleteVKeyUpdateLocalHistory input serialNumber is null");
                return;
            }
            Selector selector = Selector.from(VKeyDeleteHistory.class)
                .where("serialNumber", "=", deletedVKeySerialNumber);
            VKeyDeleteHistory deletedVKey = db.findFirst(selector);
            if (CheckNull.objectIsNull(deletedVKey)) {
                return;
            }
            deletedVKey.setSync(0);
            db.update(deletedVKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Collects deletion history rows whose isSync column equals 1, the value opposite to the 0
     * written after a server acknowledgement. Returns an empty list, never null, when there are
     * none or the query fails.
     */
    synchronized List<VKeyDeleteHistory> getDeleteUnSync() {
        LogUtils.i(TAG, "GET DELETE UNSYNC", true);
        List<VKeyDeleteHistory> deleteUnSync = new ArrayList<>();
        try {
            Selector selector =
                Selector.from(VKeyDeleteHistory.class).where("isSync", "=", 1);
            List<VKeyDeleteHistory> result = db.findAll(selector);
            if (!CheckNull.collectionIsNull(result)) {
                deleteUnSync.addAll(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.i(TAG, "get delte unsync vKey list = " + deleteUnSync.toString(), true);
        return deleteUnSync;
    }

    /**
     * 根据reqId获取数据
     */

    @Override
    public synchronized VKeyCertInfo getByReqId(String reqId) {
        // Returns the first row with this reqId, or null for an empty reqId, no match or a query
        // error; addKey relies on that null to choose insert over update.
        try {
            if (CheckNull.stringIsNull(reqId)) {
                throw new NullPointerException("get vKeyCertInfo with reqId,input reqId is null");
            }
            Selector selector = Selector.from(VKeyCertInfo.class).where("reqId", "=", reqId);
            return db.findFirst(selector);
        } catch (Exception e) {
            LogUtils.e(
                TAG,
                "sqLite get VKeyCertInfo error,reqId=" + reqId + "   errorMsg=" + e.getMessage(),
                e);
        }
        return null;
    }

    /**
     * 清除所有钥匙数据
     */

    public synchronized void clearAll() {
        // Drops the key and deletion history tables instead of deleting rows; removeKey creates
        // the history table again when next needed. A failure, for example after the first drop
        // has already run, is only logged.
        try {
            LogUtils.i(TAG, "clean all vkeyCertInfo", true);
            db.dropTable(VKeyCertInfo.class);
            db.dropTable(VKeyDeleteHistory.class);
        } catch (Exception e) {
            LogUtils
                .e(TAG, "sqlite clean all error, errorMsg=" + e.getMessage(), e);
        }
    }

    /**
     * 获取对象集合
     */

    @Override
    public synchronized List<VKeyCertInfo> getAll() {
        // Returns null rather than an empty list when the query fails, so callers must check for
        // null.
        try {
            Selector selector = Selector.from(VKeyCertInfo.class);
            return db.findAll(selector);
        } catch (Exception e) {
            LogUtils
                .e(TAG, "sqLite getAll VKeyCertInfo error,  errorMsg=" + e.getMessage(), e);
        }
        return null;
    }

    /**
     * 获取某个对象
     *
     * @param sn 钥匙的序列号
     */

    public synchronized VKeyCertInfo getBySn(String sn) {
        // Looks up by the serialNumber column. An empty sn raises inside the try, so it is logged
        // with the shorter message and null is returned.
        try {
            if (CheckNull.stringIsNull(sn)) {
                throw new NullPointerException("get vKeyCertInfo,input sn is null");
            }
            Selector selector = Selector.from(VKeyCertInfo.class).where("serialNumber", "=", sn);
            return db.findFirst(selector);
        } catch (Exception e) {
            if (CheckNull.stringIsNull(sn)) {
                LogUtils.e(TAG, "sqLite get VKeyCertInfo error: sn=" + sn, e);
            } else {
                LogUtils.e(
                    TAG,
                    "sqLite get VKeyCertInfo error,get vKeyCert sn=" + sn + "   errorMsg=" + e
                        .getMessage(),
                    e);
            }
        }
        return null;
    }

    /**
     * u2f 操作钥匙
     */

    @Override
    public synchronized void startU2f(int id, RemoteCallback<ResponseHeader> remoteCallback) {
        // The callback is required and checked before any work. The key is looked up by primary
        // key: when absent, BASE_DB_KEY_NOT_EXIST is reported; when present, it is handed to
        // remoteCarManage.u2fTrgger and this method sends no reply of its own. Any thrown
        // exception, including one from an unset remoteCarManage, is reported through
        // callbackException.
        ResponseHeader responseHeader = new ResponseHeader();
        if (CheckNull.objectIsNull(remoteCallback)) {
            throw new NullPointerException("input callback object is null");
        }
        try {
            LogUtils.i(TAG, "START U2F\n" + " startU2F.id=" + id, true);
            VKeyCertInfo vKeyCertInfo = db.findById(VKeyCertInfo.class, id);
            if (CheckNull.objectIsNull(vKeyCertInfo)) {
                operateKeyIsNull(responseHeader, remoteCallback);
                return;
            }
            LogUtils.i(
                TAG,
                "start u2f retrieve VkeyCertInfo is :" + vKeyCertInfo.toString(),
                true);
            remoteCarManage.u2fTrgger(vKeyCertInfo);
        } catch (Exception e) {
            callbackException(responseHeader, e, remoteCallback);
        }
    }

    /**
     * Not synchronized itself, but only called from getFilterKeys, which already holds the lock.
     * The lifecycle is set on the object before update runs, so the object keeps the new value
     * even when update rejects the change or fails.
     */
    private void updateVkeyCertInfoLifeCycle(
        VKeyCertInfo vKeyCertInfo, LocalVkeyLifeCycle localVkeyLifeCycle) {
        try {
            vKeyCertInfo.setLifeCycle(localVkeyLifeCycle.getValue());
            update(vKeyCertInfo);
        } catch (Exception e1) {
            e1.printStackTrace();
            LogUtils.e(TAG, "UPDATE VKeyCertInfo life cycle error:" + e1.getMessage());
        }
    }

    /**
     * 获取本地数据库指定钥匙状态的集合值
     */

    @Override
    public synchronized List<VKeyCertInfo> getFilterKeys(LocalVkeyLifeCycle cycle) {
        // Before answering, updates stored lifecycles so the result reflects the current time. It
        // first checks every UNEFFECTIVE key, then every AVAIL key, and only then queries rows
        // with the requested lifecycle. These updates run whatever cycle is asked for, so any call
        // can change stored rows. A null cycle returns an empty list before any update.
        LogUtils
            .i(TAG, "\nGET FILTER KEYS", true);
        List<VKeyCertInfo> resultVKeyList = new ArrayList<>();
        try {
            if (CheckNull.objectIsNull(cycle)) {
                LogUtils.i(TAG, "app input localVkeyLifeCycle is null", true);
                return resultVKeyList;
            }
            LogUtils.i(
                TAG,
                "app input localVkeyLifeCycle = " + cycle.getValue(),
                true);
            // This query always selects UNEFFECTIVE, whatever cycle was requested, to find keys
            // that may have become effective or expired.
            Selector selector =
                Selector.from(VKeyCertInfo.class)
                        .where(
                            "lifeCycle",
                            "=",
                            LocalVkeyLifeCycle.UNEFFECTIVE.getValue());
            List<VKeyCertInfo> filterVKeyList = db.findAll(selector);
            if (CheckNull.collectionIsNull(filterVKeyList)) {
                LogUtils.i(TAG, "get uneffective vkeys is null", true);
            } else {
                LogUtils.i(
                    TAG,
                    "get uneffective vkeys size = " + filterVKeyList.size(),
                    true);
                for (VKeyCertInfo vKeyCertInfo : filterVKeyList) {
                    LogUtils.i(
                        TAG,
                        "get uneffective vkey detail = " + vKeyCertInfo.toString(),
                        true);
                    // A key that BusinessUtil reports as effective is moved forward by type: OWNER
                    // keys to U2F, SHARE keys to AVAIL. A type that VKeyType does not recognise is
                    // skipped.
                    if (BusinessUtil.getInstance().isEffective(vKeyCertInfo)) {
                        VKeyType vKeyType = VKeyType.getVkeyType(vKeyCertInfo.getKeyType());
                        if (CheckNull.objectIsNull(vKeyType)) {
                            continue;
                        }
                        switch (vKeyType) {
                            case OWNER:
                                updateVkeyCertInfoLifeCycle(
                                    vKeyCertInfo,
                                    LocalVkeyLifeCycle.U2F);
                                LogUtils.i(
                                    TAG,
                                    "update vkey lifecycle to U2F,current vkey reqId = " + vKeyCertInfo
                                        .getReqId(),
                                    true);
                                break;
                            case SHARE:
                                updateVkeyCertInfoLifeCycle(
                                    vKeyCertInfo,
                                    LocalVkeyLifeCycle.AVAIL);
                                LogUtils.i(
                                    TAG,
                                    "update vkey lifecycle to AVAIL,current vkey reqId = " + vKeyCertInfo
                                        .getReqId(),
                                    true);
                                break;
                            default:
                                break;
                        }
                        // Every key reported effective skips the expiry check below, including
                        // types that the switch left unchanged.
                        continue;
                    }

                    // A key that is not yet effective but is past its stop time goes straight to
                    // EXPIRED, if the lifecycle rules allow that change.
                    if (BusinessUtil.getInstance().isAfterStop(vKeyCertInfo) &&
                        LocalVkeyLifeCycle.isAllowUpdateLifeCycle(
                            vKeyCertInfo.getLifeCycle(),
                            LocalVkeyLifeCycle.EXPIRED.getValue())) {
                        updateVkeyCertInfoLifeCycle(vKeyCertInfo, LocalVkeyLifeCycle.EXPIRED);
                        LogUtils.i(
                            TAG,
                            "update vkey lifecycle from UNEFFECTIVE to EXPIRED,current vkey reqId = "
                                + vKeyCertInfo.getReqId(),
                            true);
                    }
                }
            }
            // Queried after the first pass, so keys just moved from UNEFFECTIVE to AVAIL are also
            // checked for expiry here.
            selector =
                Selector.from(VKeyCertInfo.class).where("lifeCycle", "=",
                    LocalVkeyLifeCycle.AVAIL.getValue());
            //-----------------------------判断AVAIL状态是否是过期--------------------------------------------------
            filterVKeyList = db.findAll(selector);
            if (CheckNull.collectionIsNull(filterVKeyList)) {
                //选择AVAIL 钥匙为空，跳出
                LogUtils.i(TAG, "get avail vkeys is null", true);
            } else {
                LogUtils
                    .i(TAG, "get avail vkeys is size = " + filterVKeyList.size(), true);
                for (VKeyCertInfo vKeyCertInfo : filterVKeyList) {
                    //--------------------------------车钥匙状态是AVAIL判断是是否过期
                    LogUtils.i(TAG, "get avail vkey detail = " + vKeyCertInfo.toString(),
                        true);
                    if (BusinessUtil.getInstance().isAfterStop(vKeyCertInfo) &&
                        //------------------------判断是否可以将状态置成过期-----------------------
                        LocalVkeyLifeCycle.isAllowUpdateLifeCycle(
                            vKeyCertInfo.getLifeCycle(),
                            LocalVkeyLifeCycle.EXPIRED.getValue())) {
                        updateVkeyCertInfoLifeCycle(vKeyCertInfo, LocalVkeyLifeCycle.EXPIRED);
                        LogUtils.i(
                            TAG,
                            "update vkey lifecycle to EXPIRED,current vkey reqId = " + vKeyCertInfo
                                .getReqId(),
                            true);
                    }
                }
            }
            // Queried last, so the returned list sees every update the two passes just wrote.
            // Example: asking for AVAIL after a SHARE key was moved there returns that key, unless
            // the AVAIL pass then set it to EXPIRED.
            Selector cycleSelector =
                Selector.from(VKeyCertInfo.class).where(
                    "lifeCycle",
                    "=",
                    cycle.getValue());
            List<VKeyCertInfo> cycleVKeyList = db.findAll(cycleSelector);
            if (!CheckNull.collectionIsNull(cycleVKeyList)) {
                //如果不为空,放到返回数据的集合，并回传给app
                resultVKeyList.addAll(cycleVKeyList);
                LogUtils.i(
                    TAG,
                    "get lifecycle is "
                        + cycle.getValue()
                        + " vkeyList.size = "
                        + cycleVKeyList.size(),
                    true);
            } else {
                LogUtils.i(
                    TAG,
                    "get lifecycle = " + cycle.getValue() + " vkeys is null",
                    true);
            }
        } catch (Exception e) {
            // A database error anywhere above ends the work early, and the list collected so far
            // is returned, normally empty.
            e.printStackTrace();
        }
        LogUtils.i(
            TAG,
            "callback to user vkey list:\n" + cycle.getValue() + " detail flow:",
            true);
        for (VKeyCertInfo vKeyCertInfo : resultVKeyList) {
            LogUtils.i(
                TAG,
                "lifecycle = " + cycle.getValue() + ":detail = " + vKeyCertInfo.toString(),
                true);
        }
        return resultVKeyList;
    }

    /**
     * 将钥匙退还服务器
     *
     * @param ids            需要归还钥匙的id值集合
     */

    @Override
    public synchronized void returnVKey(final int[] ids, final RemoteCallback<ResponseHeader> remoteCallback) {
        // The callback is required. Each id's key is loaded by primary key, the non-null serial
        // numbers are sent with cywallid to /ackVkeyReturn, and on a default-success reply each
        // loaded key is set to RETURN with its secure-channel flag cleared. An id with no row
        // leaves a null entry, which is skipped both when building the request and when updating.
        if (CheckNull.objectIsNull(remoteCallback)) {
            throw new NullPointerException("remoteCallback is null");
        }
        try {

            // Final so that the network callbacks below update exactly the rows loaded here.
            final VKeyCertInfo[] vKeyCertInfos = new VKeyCertInfo[ids.length];

            for (int i = 0; i < ids.length; i++) {
                Selector selector = Selector.from(VKeyCertInfo.class).where("id", "=", ids[i]);
                VKeyCertInfo vKeyCertInfo = db.findFirst(selector);
                vKeyCertInfos[i] = vKeyCertInfo;
            }

            // Checked after the lookups, so a missing cywallid still runs the queries but sends
            // nothing.
            if (CheckNull.objectIsNull(cywallid)) {
                cyWallIDIsNull(new ResponseHeader(), remoteCallback);
                return;
            }
            JSONObject jsonObject = new JSONObject();
            JSONArray snArray = new JSONArray();
            for (int i = 0; i < vKeyCertInfos.length; i++) {
                VKeyCertInfo vKeyCertInfo = vKeyCertInfos[i];
                if (CheckNull.objectIsNull(vKeyCertInfo)) {
                    continue;
                }
                snArray.put(vKeyCertInfo.getSerialNumber());
            }
            // The body looks like {"cywallid":"...","sns":["SN1","SN2"]}; when no id matched, an
            // empty sns array is sent.
            jsonObject.put("cywallid", cywallid);
            jsonObject.put("sns", snArray);
            HttpTaskManager.getInstance().addTask("/ackVkeyReturn", jsonObject.toString(), new ResultCallback() {
                @Override
                public void onError(int code, String s) {
                    // The HTTP manager reports through onError. A code other than DEFAULT_SUCCEED
                    // is passed straight to the caller with its code and message, while
                    // DEFAULT_SUCCEED means s carries the response body to process.
                    if (code != Integer.valueOf(BusinessConst.DEFAULT_SUCCEED)) {
                        ResponseHeader responseHeader = new ResponseHeader();
                        responseHeader.setCode(String.valueOf(code));
                        responseHeader.setMsg(s);
                        remoteCallback.onResponse(responseHeader);
                    } else {
                        // The body bytes go to ResponseDispatcher, which answers either through
                        // onResult, with a preprocessing flag and parsed JSON, or through onError.
                        new ResponseDispatcher(LocalKeyManageImpl.this)
                                .dispatch(null, s.getBytes(), new ResponseDispatcher.ResponseCallback() {
                            @Override
                            public void onResult(int code, boolean isProcessPreProcessing, JSONObject jsonObject) {
                                try {
                                    if (isProcessPreProcessing) {
                                        callbackPreprocessing(
                                                "returnVKey/ackVkeyReturn",
                                                code,
                                                s,
                                                new ResponseHeader(),
                                                remoteCallback);
                                        return;
                                    }
                                    ResponseHeader responseHeader;
                                    try {
                                        responseHeader = new ResponseHeader(jsonObject);
                                    } catch (JSONException e) {
                                        ResponseHeader errorHeader = new ResponseHeader();
                                        errorHeader.setCode(BusinessConst.BASE_NET_JSON_PARSE_EXCEPTION);
                                        errorHeader.setMsg(s);
                                        callbackException(errorHeader, e, remoteCallback);
                                        return;
                                    }

                                    if (responseHeader.isSuccessCompariDefault()) {
                                        for (int i = 0; i < vKeyCertInfos.length; i++) {
                                            VKeyCertInfo vKeyCertInfo = vKeyCertInfos[i];
                                            if (CheckNull.objectIsNull(vKeyCertInfo)) {
                                                continue;
                                            }
                                            vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.RETURN.getValue());
                                            vKeyCertInfo.setSecureChannelOk(false);
                                            // Each row is written with db.update directly, not
                                            // through update(), so RETURN is stored without the
                                            // lifecycle transition check.
                                            db.update(vKeyCertInfo);
                                        }
                                        remoteCallback.onResponse(responseHeader);
                                        return;
                                    }
                                    // A lock response schedules the whole call again after 3
                                    // seconds on the main looper, rebuilding the request from the
                                    // same ids. This repeats as long as the server keeps answering
                                    // with a lock.
                                    if (responseHeader.isLock()) {
                                        LogUtils.i(TAG, "休眠3S后重新执行returnVkey", true);
                                        defaultHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                returnVKey(ids, remoteCallback);
                                            }
                                        }, 3000);
                                        return;
                                    }
                                    // Any other failure keeps the parsed code but replaces the
                                    // message with the raw body.
                                    responseHeader.setMsg(s);
                                    remoteCallback.onResponse(responseHeader);
                                } catch (Exception e) {
                                    // Also catches a DbException from the RETURN updates. Rows
                                    // updated before the failure stay RETURN, and the caller gets
                                    // an error instead of success.
                                    callbackException(new ResponseHeader(), e, remoteCallback);
                                }
                            }
                            @Override
                            public void onError(Exception e) {
                                callbackException(new ResponseHeader(), e, remoteCallback);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            callbackException(new ResponseHeader(), e, remoteCallback);
        }
    }

    /**
     * 本地存储待审核信息
     */

    @Override
    public synchronized NeedApproveItem addNeedApproveItem(NeedApproveItem needApproveItem) {
        // Upsert on reqId, as in addKey: saves when no item has this reqId, otherwise delegates to
        // updateNeedApproveItem, which returns null on failure. Exceptions from the save path are
        // logged and rethrown.
        try {
            if (CheckNull.objectIsNull(needApproveItem)) {
                throw new NullPointerException("NeedApproveItem is null");
            }
            LogUtils.i(
                TAG,
                "sqlite addNeedApproveItem ,needApproveItem = " + needApproveItem.toString(),
                true);
            NeedApproveItem storedItem =
                getNeedApproveItemByReqId(needApproveItem.getReqId());
            if (CheckNull.objectIsNull(storedItem)) {
                db.save(needApproveItem);
            } else {
                return updateNeedApproveItem(needApproveItem);
            }
        } catch (Exception e) {
            if (CheckNull.objectIsNull(needApproveItem)) {
                String msg = "save need approve item error,needApproveItem is null";
                LogUtils.e(TAG, msg, e);
                throw new NullPointerException(msg);
            } else {
                LogUtils.e(
                    TAG,
                    "save need approve item error,needApproveItem.Id=" + needApproveItem.getId()
                        + ",  errorMsg="
                        + e.getMessage(),
                    e);
            }
            throw e;
        }
        return needApproveItem;
    }

    public synchronized NeedApproveItem updateNeedApproveItem(NeedApproveItem needApproveItem) {
        // Unlike update, errors here are not rethrown: an empty reqId, no stored match or a
        // database error all return null after logging.
        try {
            if (CheckNull.objectIsNull(needApproveItem) || CheckNull
                .stringIsNull(needApproveItem.getReqId())) {
                throw new NullPointerException(
                    "update the local NeedApproveItem,input NeedApproveItem "
                        + "is null or NeedApproveItem.reqId is null");
            }
            LogUtils.i(
                TAG,
                "sqlite updatNeedApproveItem ,needApproveItem = " + needApproveItem.toString(),
                true);
            Selector selector = Selector.from(NeedApproveItem.class)
                .where("reqId", "=", needApproveItem.getReqId());
            NeedApproveItem storedItem = db.findFirst(selector);
            // Copies the stored primary key so that db.update targets the existing row.
            needApproveItem.setId(storedItem.getId());
            db.update(needApproveItem);
            return needApproveItem;
        } catch (Exception e) {
            LogUtils.e(
                TAG,
                "sqlite update NeedApproveItem error:" + e.getMessage(),
                e);
        }
        return null;
    }

    /**
     * Same query as getNeedApproveItem, differing only in log text; addNeedApproveItem uses it to
     * choose between insert and update.
     */
    private synchronized NeedApproveItem getNeedApproveItemByReqId(String reqId) {
        try {
            if (CheckNull.stringIsNull(reqId)) {
                throw new NullPointerException("get NeedApproveItem with reqId,input reqId is null");
            }
            Selector selector = Selector.from(NeedApproveItem.class).where("reqId", "=", reqId);
            return db.findFirst(selector);
        } catch (Exception e) {
            LogUtils.e(
                TAG,
                "sqLite get NeedApproveItem error,reqId=" + reqId + "   errorMsg=" + e.getMessage(),
                e);
        }
        return null;
    }

    /**
     * A missing item, including one hidden by a lookup error or an empty reqId, surfaces as
     * NullPointerException; a delete failure is logged and rethrown as DbException.
     */
    public synchronized void removeNeedApproveItem(String reqId) throws DbException {
        LogUtils.i(TAG, "sqlite removeNeedApproveItem，reqId = " + reqId, true);
        NeedApproveItem needApproveItem = getNeedApproveItem(reqId);
        if (CheckNull.objectIsNull(needApproveItem)) {
            throw new NullPointerException("sqlite removeNeedApproveItem，reqId is null");
        }
        try {
            db.delete(needApproveItem);
        } catch (DbException e) {
            LogUtils.e(
                TAG,
                "removeNeedApproveItem exception = " + e.getMessage(),
                e);
            throw e;
        }
    }

    /**
     * 根据reqId获取本地存储的待审核信息
     */

    @Override
    public synchronized NeedApproveItem getNeedApproveItem(String reqId) {
        // Returns null for an empty reqId, no match or a query error; the catch picks a shorter
        // log line when reqId is empty.
        try {
            if (CheckNull.stringIsNull(reqId)) {
                throw new NullPointerException("reqId is null");
            }
            Selector selector =
                Selector.from(NeedApproveItem.class).where("reqId", "=", reqId);
            NeedApproveItem needApproveItem = db.findFirst(selector);
            return needApproveItem;
        } catch (Exception e) {
            if (CheckNull.stringIsNull(reqId)) {
                LogUtils.e(
                    TAG,
                    "get need approve item error,reqId is null ",
                    e);
            } else {
                LogUtils.e(
                    TAG,
                    "get need approve item error,reqId=" + reqId + ",  errorMsg="
                        + e.getMessage(),
                    e);
            }
        }
        return null;
    }

    /**
     * 获取本地存储的所有待审核信息
     */

    @Override
    public synchronized List<NeedApproveItem> getAllNeedApproveItems() {
        // Returns null rather than an empty list when the query fails.
        try {
            Selector selector =
                Selector.from(NeedApproveItem.class);
            List<NeedApproveItem> needApproveItems = db.findAll(selector);
            return needApproveItems;
        } catch (Exception e) {
            LogUtils.e(
                TAG,
                "get need approve item error,  errorMsg=" + e.getMessage(),
                e);
        }
        return null;
    }

    /**
     * SDK本地维护钥匙离线的数量
     */

    public synchronized VKeyGlobalData addOfflineCount(VKeyGlobalData vKeyGlobalData) {
        // Inserts the given record without checking for an existing row. In this class it is only
        // called when the table is empty or missing, or when the default id has no row. Returns
        // null on error.
        try {
            if (CheckNull.objectIsNull(vKeyGlobalData)) {
                throw new NullPointerException("VKeyGlobalData is null");
            }
            LogUtils.i(
                TAG,
                "sqlite addofflineCount，vkeyGlobalData = " + vKeyGlobalData.toString(),
                true);
            db.save(vKeyGlobalData);
            return vKeyGlobalData;
        } catch (Exception e) {
            if (CheckNull.objectIsNull(vKeyGlobalData)) {
                LogUtils.e(
                    TAG,
                    "add offline count error,VKeyGlobalData is null",
                    e);
            } else {
                LogUtils.e(
                    TAG,
                    "add offline count error,VKeyGlobalData=" + vKeyGlobalData.toString()
                        + "\n  errorMsg="
                        + e.getMessage(),
                    e);
            }
        }
        return null;
    }

    /**
     * 获取离线的钥匙数量
     */

    @Override
    public synchronized int getOfflineCounter() {
        // Reads the first VKeyGlobalData row. If there is none, the null dereference is caught and
        // 0 is returned, the same value as on a database error.
        try {
            Selector selector =
                Selector.from(VKeyGlobalData.class);
            VKeyGlobalData vKeyGlobalData = db.findFirst(selector);
            return vKeyGlobalData.getOfflineCount();
        } catch (Exception e) {
            LogUtils.e(
                TAG,
                "get offline count error,  errorMsg=" + e.getMessage(),
                e);
        }
        return 0;
    }

    /**
     * Returns 0 on error, which the constructor treats as an empty table.
     */
    public synchronized long vkeyGlobalDataCounts() {
        try {
            return db.count(VKeyGlobalData.class);
        } catch (DbException e) {
            LogUtils.e(TAG, "vkeyGlobalDataCounts exception,e=" + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * 返回本地存储的vkey全局信息，table不存在或数据为空时重新添加默认数据
     */
    public synchronized VKeyGlobalData getVkeyGlobalData() {
        // Reads the record stored under VKeyGlobalData.getDefaultId(). When the table is missing,
        // when the existence check itself fails, or when that id has no row, it saves the shared
        // instance and returns it. A findById error returns null.
        boolean tableIsExist = false;
        VKeyGlobalData vKeyGlobalData = null;
        try {
            tableIsExist = db.tableIsExist(VKeyGlobalData.class);
        } catch (DbException e) {
            LogUtils.e(
                TAG,
                "getVkeyGlobalData  db.tableIsExist fail= " + e.getMessage(),
                e);
        }
        if (!tableIsExist) {
            vKeyGlobalData = VKeyGlobalData.getInstance();
            addOfflineCount(vKeyGlobalData);
            LogUtils.i(
                TAG,
                "get table is null when get VkeyGlobalData,create table and add data : " +
                vKeyGlobalData.toString(),
                true);
        } else {
            try {
                vKeyGlobalData = db.findById(VKeyGlobalData.class, VKeyGlobalData.getDefaultId());
                if (CheckNull.objectIsNull(vKeyGlobalData)) {
                    vKeyGlobalData = VKeyGlobalData.getInstance();
                    addOfflineCount(vKeyGlobalData);
                }
            } catch (DbException e) {
                LogUtils.e(TAG, "find VKeyGlobalData is null by id = " + VKeyGlobalData.getDefaultId(), e);
            }
        }
        return vKeyGlobalData;
    }

    public synchronized VKeyGlobalData decrementOfflineAndGet() {
        LogUtils.i(
            TAG,
            "sqlite VKeyGlobalData:decrement offLine count,then get offLine count",
            true);
        // getVkeyGlobalData may return null after a database error, so the shared instance is the
        // fallback.
        VKeyGlobalData vKeyGlobalData = getVkeyGlobalData();
        if (CheckNull.objectIsNull(vKeyGlobalData)) {
            vKeyGlobalData = VKeyGlobalData.getInstance();
        }

        if (vKeyGlobalData.equals(VKeyGlobalData.getInstance())) {
            vKeyGlobalData = VKeyGlobalData.getInstance();
        }

        try {
            // Writes the object returned by VKeyGlobalData.decrementOfflineAndGet. A failed write
            // is only logged, and the loaded record is still returned to the caller.
            db.update(vKeyGlobalData.decrementOfflineAndGet());
        } catch (DbException e) {
            LogUtils.e(TAG, "decrementOfflineAndGet excepiton = " + e.getMessage(), e);
        }
        return vKeyGlobalData;
    }

    public synchronized VKeyGlobalData resetOffLine() {
        LogUtils.i(TAG, "sqlite VKeyGlobalData: resetOffLine", true);
        // Works from the shared instance rather than a freshly read row, and the object that
        // resetOffLine returns is what gets written and returned, even when the write fails.
        VKeyGlobalData vKeyGlobalData = VKeyGlobalData.getInstance().resetOffLine();
        try {
            db.update(vKeyGlobalData);
        } catch (DbException e) {
            LogUtils.e(
                TAG,
                "resetOffLine exception when execute db.update",
                e);
        }
        return vKeyGlobalData;
    }

    /**
     * 离线计数减1,并返回最新的数量
     */
    @Override
    public synchronized int decreaseOfflineCounterByOneStep() {
        // Decrements through decrementOfflineAndGet and reads the count from the record it
        // returns.
        VKeyGlobalData vKeyGlobalData = decrementOfflineAndGet();
        return vKeyGlobalData.getOfflineCount();
    }



}

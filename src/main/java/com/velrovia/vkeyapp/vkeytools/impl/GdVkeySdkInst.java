/*
 * Checks SDK setup arguments and hands them to GdVkeySdkImpl.getInstance(), either at construction
 * or through initSDK, with the result delivered to a RemoteCallback. Invalid arguments never reach
 * the implementation: a shared ResponseHeader field is filled with an invalid-parameter code and
 * message and passed to the callback, while a null callback throws instead. The manager, BLE and
 * version accessors, and destroy, all forward to the object returned by getInstance(), so this
 * class keeps no SDK state beyond that error header.
 */
package com.velrovia.vkeyapp.vkeytools.impl;

import android.content.Context;

import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.interfaces.GdBleManipulateInterface;
import com.velrovia.vkeyapp.vkeytools.interfaces.GdVkeySdkInterface;
import com.velrovia.vkeyapp.vkeytools.interfaces.RemoteCallback;
import com.velrovia.vkeyapp.vkeytools.utils.BusinessConst;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;

/**
 * 描述：<br/>
 * 有参数的初始化SDk，业务回调 <br/>
 */

public class GdVkeySdkInst implements GdVkeySdkInterface {

    private static final String TAG = GdVkeySdkInst.class.getSimpleName();
    /**
     * One object is reused by every failed check, which overwrites its code and message, so a
     * callback that kept an earlier header sees later values; volatile makes the field's value
     * visible across threads.
     */
    private volatile ResponseHeader initResponseHeader = new ResponseHeader();

    public GdVkeySdkInst(String appKey, Context context, String userId,
                         String serverBasePath, String TAroot,
                         GdBleManipulateInterface bleManipulateInterface,
                         RemoteCallback<ResponseHeader> initSDKCallback

    ) {

        // The callback is checked first because every other failure is reported through it, so
        // without it there is nowhere to send the error.
        if (CheckNull.objectIsNull(initSDKCallback)) {
            throw new NullPointerException("GdVkeySdkInst init fail," +
                    "RemoteCallback is null");
        }

        // Any single failing argument check sends the error to the callback and skips init
        // entirely.
        if (CheckNull.stringIsNull(appKey)
                || CheckNull.objectIsNull(context)
                || CheckNull.stringIsNull(userId)
                || CheckNull.stringIsNull(serverBasePath)
                || CheckNull.stringIsNull(TAroot)
                || CheckNull.objectIsNull(bleManipulateInterface)
                ) {

            initResponseHeader.setCode(BusinessConst.DCK_REQUEST_PARAMS_INVALID_PARAMETER);
            initResponseHeader.setMsg("GdVkeySdkInst init fail,"
                    + "construct params is " + "null");

            callbackError(initSDKCallback);

        } else {

            GdVkeySdkImpl.getInstance().init(serverBasePath, context, TAroot,
                    userId, appKey, bleManipulateInterface,
                    initSDKCallback);

        }

    }

    @Override
    public void initSDK(
            RemoteCallback<ResponseHeader> initSDKCallback,
            String appKey,
            String userIdHash,
            String serverBasePath,
            String TAroot
    ) {

        // Fewer arguments are checked here than in the constructor: context and
        // bleManipulateInterface are not parameters, and TAroot is passed on without a check.
        if (CheckNull.objectIsNull(initSDKCallback)) {
            throw new NullPointerException("GdVkeySdkInst initSDK fail,"
                    + "RemoteCallback is null");
        }

        if (CheckNull.stringIsNull(appKey)
                || CheckNull.stringIsNull(userIdHash)
                || CheckNull.stringIsNull(serverBasePath)
                ) {

            initResponseHeader.setCode(BusinessConst.DCK_REQUEST_PARAMS_INVALID_PARAMETER);
            initResponseHeader.setMsg("GdVkeySdkInst initSDK fail,"
                    + "input params is null");

            callbackError(initSDKCallback);

        } else {

            // The argument order differs from this method's signature: serverBasePath and TAroot
            // come before userIdHash and appKey.
            GdVkeySdkImpl.getInstance().initSDK(initSDKCallback, serverBasePath,
                    TAroot, userIdHash, appKey);

        }
    }

    /**
     * Both init paths report the argument failure (1004) set on this instance in the same way.
     */
    private void callbackError(RemoteCallback<ResponseHeader> initSDKCallback) {
        initSDKCallback.onResponse(initResponseHeader);
    }

    /**
     * 远程钥匙管理接口实例
     */
    @Override
    public RemoteKeyManageImpl getRemoteKeyMngInst() {
        return GdVkeySdkImpl.getInstance().getRemoteKeyMngInst();
    }

    /**
     * 远程Car管理接口实例
     */
    @Override
    public RemoteCarManageImpl getRemoteCarMngInst() {
        return GdVkeySdkImpl.getInstance().getRemoteCarMngInst();
    }

    /**
     * 本地钥匙管理接口实例
     */
    @Override
    public LocalKeyManageImpl getLocalKeyMngInst() {
        return GdVkeySdkImpl.getInstance().getLocalKeyMngInst();
    }

    /**
     * 获取BLE操作接口
     */
    @Override
    public GdBleManipulateInterface getGdBleManipulateInterface() {
        return GdVkeySdkImpl.getInstance().getGdBleManipulateInterface();
    }

    @Override
    public String getSdkVersion() {
        return GdVkeySdkImpl.getInstance().getSdkVersion();
    }

    /*释放资源*/
    public void destroy() {
        // Only the remote car manager's reqClose is called; the other managers are not touched
        // here.
        GdVkeySdkImpl.getInstance().getRemoteCarMngInst().reqClose();
    }

}

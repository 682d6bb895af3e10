/*
 * SDK entry point. initSDK takes the token, id, base URL and channel type. The getters hand out
 * the remote key, remote car and local key managers and the BLE bridge.
 */
package com.velrovia.vkeyapp.vkeytools.interfaces;

import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.impl.LocalKeyManageImpl;
import com.velrovia.vkeyapp.vkeytools.impl.RemoteCarManageImpl;
import com.velrovia.vkeyapp.vkeytools.impl.RemoteKeyManageImpl;

public interface GdVkeySdkInterface {
    void initSDK(RemoteCallback<ResponseHeader> retCb, String cywallToken, String cywallId, String baseUrl, String channelType);

    RemoteKeyManageImpl getRemoteKeyMngInst();

    RemoteCarManageImpl getRemoteCarMngInst();

    LocalKeyManageImpl getLocalKeyMngInst();

    /**
     * This can return null; ResponseDispatcher checks for null before using it.
     */
    GdBleManipulateInterface getGdBleManipulateInterface();

    /**
     * 获取sdk版本号
     *
     * @return results of string
     */
    String getSdkVersion();

}

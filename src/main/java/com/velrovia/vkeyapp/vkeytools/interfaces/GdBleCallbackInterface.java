package com.velrovia.vkeyapp.vkeytools.interfaces;

/**
 * 蓝牙接口回调，蓝牙连接状态变化回调和数据接收回调
 */
public interface GdBleCallbackInterface {
    /**
     * 蓝牙连接状态变化回调
     *
     * @param status   BLE_SUCCESS,BLE_ERROR,BLE_CONN_DROP
     * @param newState BLE_STATE_CONNECTED,BLE_STATE_DISCONNECTED
     */
    void onConnectionStateChange(int status, int newState);

    /**
     * 数据接收回调
     *
     * @param isSendOrReceive 发送数据时的标志位
     * @param data            具体数据内容
     */
    void onDataReceived(boolean isSendOrReceive, byte[] data);
}

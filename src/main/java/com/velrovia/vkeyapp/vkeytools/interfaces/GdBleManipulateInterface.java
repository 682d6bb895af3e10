package com.velrovia.vkeyapp.vkeytools.interfaces;

/**
 * 生成的可通信的二进制内容，交给中间transeiver处理
 */
public interface GdBleManipulateInterface {

    /**
     * 发送数据的接口
     *
     * @param isU2f 是否为U2F数据
     * @param data  数据内容
     * @return -1 not ready or callback not registered
     * 0 send some data
     * 1 not send any data and need to stop immediately
     */
    int sendData(boolean isU2f, byte[] data);

    /**
     * mcu part数据消息处理
     *
     * @param message 数据内容
     */
    void msgFromMcu(byte[] message);

    /**
     * sdk part 消息通知
     *
     * @param message 消息内容
     */
    void msgFromSdk(String message);

    /**
     * 蓝牙回调接口，用于接收蓝牙连接断开等消息状态通知
     *
     * @param bleCall 回调接口
     * @return -1 not ready
     * 0 register success
     */
    int registerGdBleCallback(GdBleCallbackInterface bleCall);

}

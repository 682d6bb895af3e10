package com.velrovia.vkeyapp.vkeytools.interfaces;

import com.velrovia.vkeyapp.vkeytools.beans.ResponseBleConnInfo;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseReqValidCert;
import com.velrovia.vkeyapp.vkeytools.types.OpMcuVkType;

/**
 * 远程车辆管理接口
 * Remote Car Management Interface
 */
public interface RemoteCarManageInterface {
    /**
     * 获取服务器上的车辆信息和连接信息
     * 接口回调，具体返回结果见ResponseBleConnInfo类
     * Retrieve vehicle information and connection information on the server
     * Interface callback, specific return results see Response BleConnInfo class
     */
    void reqBleInfo(int vkeySn, RemoteCallback<ResponseBleConnInfo> retCb);

    /**
     * 生成要发送给车辆的加密APDU指令，需要关键变量，及时更新。
     * 更新的关键变量：sessionKey,requestNo
     * Generate encrypted APDU instructions to be sent to the vehicle, which requires key variables and timely updates.
     * Key variables to update: sessionKey,requestNo
     */
    void reqOperate(int vkeySn, OpMcuVkType opType, Boolean needAp, RemoteCallback<ResponseReqValidCert> resp);

    /**
     * 初始化验证密钥接口，生成加密的APDU指令
     * 更新的关键变量：sessionKey,requestNo
     * Initialize the verification key interface to generate encrypted APDU instructions
     * Key variables to update: sessionKey,requestNo
     */
    void reqInit(int vkeySn, RemoteCallback<ResponseHeader> retCb);

    /**
     * 清除关键变量，发送pki指令
     * Clear key variables and send pki instructions
     */
    void reqClose();

    /**
     * 数据发送到设备，加密的APDU指令
     * 需要关键变量，及时更新。
     * 更新的关键变量：sessionKey,requestNo
     * Data sent to device, encrypted APDU instructions
     * Key variables need to be updated in a timely manner.
     * Key variables to update: sessionKey,requestNo
     */
    void sendDataToMcu(byte[] msgFromMcu, RemoteCallback<ResponseHeader> retCb);

    /**
     * 获取插卡状态
     * 服务器获取卡状态，发送加密的APDU指令
     * Get card status
     * Server gets card status and sends encrypted APDU instructions
     */
    void checkScStat(RemoteCallback<ResponseHeader> resp);
}

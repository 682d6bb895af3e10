package com.velrovia.vkeyapp.vkeytools.interfaces;

import com.velrovia.vkeyapp.vkeytools.beans.ApproveInfo;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseAckGetCert;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseCheckInfos;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseGetNotifySignFinal;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseReqVkey;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseSharedKeyIds;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseSvrVkeyInfo;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyInfo;
import com.velrovia.vkeyapp.vkeytools.types.ApproveType;

/**
 * 远程证书管理接口
 * Remote Key Management Interface
 */
public interface RemoteKeyManageInterface {
    /**
     * 下载证书，获取服务器上面待下载的证书信息
     * Download the certificate and get the certificate information to be downloaded on the server
     */
    void reqVkey(VKeyInfo requestVkeyInfo, RemoteCallback<ResponseReqVkey> resp);

    /**
     * 获取服务器存储的待审批信息信息
     * Get the approval information information stored on the server
     */
    void doCheck(RemoteCallback<ResponseCheckInfos> resp);

    /**
     * 获取服务器待审批信息的加密加签随机数
     * Get encrypted and signed random number of server pending approval information
     */
    void getNotifySign(String[] reqIdList, RemoteCallback<ResponseGetNotifySignFinal> resp);

    /**
     * 证书审批
     * Certificate Approval
     */
    void doApprove(String reqId, ApproveInfo approveInfo, ApproveType approveType, RemoteCallback<ResponseHeader> resp);

    /**
     * 客户端requid证书下载成功通知
     * Client Request Certificate Download Successful Notice
     */
    void doAckGetCert(String reqId, RemoteCallback<ResponseAckGetCert> resp);

    /**
     * 获取服务器上的证书的详情信息(不包括已入库证书)
     * Details of certificates on the server (excluding warehousing certificates)
     */
    void getNotDownloadVkeyInfo(String[] reqIds, RemoteCallback<ResponseSvrVkeyInfo> retCb);

    /**
     * 获取服务器上共享证书的详情信息
     * Details of shared certificates on the server
     */
    void getShareKeyInfo(String[] ids, RemoteCallback<ResponseSvrVkeyInfo> retCb);

    /**
     * 获取当前证书的共享证书ids
     * Obtain the shared certificate Ids of the current certificate
     */
    void getSharedKeysList(RemoteCallback<ResponseSharedKeyIds> resp);

    /**
     * 吊销共享证书
     * @param revokeAckIds 吊销列表id
     */
    void revokeSharedKey(String[] revokeAckIds,RemoteCallback<ResponseHeader> resp);

    /**
     * vkey 吊销ack发送
     * @param ids 证书id列表
     * @param resp 回调
     */
    void vkeyRevokeAck(String[] ids,RemoteCallback<ResponseHeader> resp);

}

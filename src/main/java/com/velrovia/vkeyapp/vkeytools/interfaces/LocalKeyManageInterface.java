package com.velrovia.vkeyapp.vkeytools.interfaces;

import com.velrovia.vkeyapp.vkeytools.beans.NeedApproveItem;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;
import com.velrovia.vkeyapp.vkeytools.types.LocalVkeyLifeCycle;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * 本地证书管理接口
 * Local Key Management Interface
 */
public interface LocalKeyManageInterface {

    /**
     * 本地证书信息入库
     * @param vKey 本地证书信息
     * @throws DbException 入库异常
     */
    VKeyCertInfo update(VKeyCertInfo vKey) throws DbException;

    /**
     * 根据入库ID获取本地证书信息
     * @param dbkey 数据表id
     * @return 本地证书信息
     */
    VKeyCertInfo getKey(int dbkey);

    /**
     * 根据key reqid 来获取
     *
     * @param reqId 申请证书的reqid
     * @return 本地证书信息
     */
    VKeyCertInfo getByReqId(String reqId);

    /**
     * 将命令传输给设备中的安全单元
     * @param dbkey 数据库id
     * @param responseCb 响应回调
     */
    void startU2f(int dbkey, RemoteCallback<ResponseHeader> responseCb);

    /**
     * 根据证书信息过滤本地不同类型和状态的证书列表
     * @param lifecycle 证书信息
     */
    List<VKeyCertInfo> getFilterKeys(LocalVkeyLifeCycle lifecycle);

    /**
     * 获取设备安全单元中离线证书可以使用的次数
     * @return 次数
     */
    int getOfflineCounter();

    /**
     * 归还证书
     * @param dbkey 数据库id
     * @param responseCb 响应回调
     */
    void returnVKey(int dbkey[], RemoteCallback<ResponseHeader> responseCb);

    /**
     * 添加待审批项入库
     * @param naItem 待审批项
     * @return 待审批项
     */
    NeedApproveItem addNeedApproveItem(NeedApproveItem naItem);

    /**
     * 获取待审批证书数据
     * @param reqId key reqid
     * @return 待审批证书数据
     */
    NeedApproveItem getNeedApproveItem(String reqId);

    /**
     * 获取所有待审批证书数据
     * @return 待审批证书列表
     */
    List<NeedApproveItem> getAllNeedApproveItems();

    /**
     * 获取所有本地证书
     * @return 本地证书列表
     */
    List<VKeyCertInfo> getAll();

    /**
     * 设备安全单元中可用次数减一
     * @return 设备安全单元中可用次数
     */
    int decreaseOfflineCounterByOneStep();

    /**
     * 删除本地证书
     * @param dbkey 数据库id
     * @param responseCb 响应回调
     */
    void removeLocalKey(int dbkey, RemoteCallback<ResponseHeader> responseCb);
}

/*
 * Records that a vkey was deleted locally, copying identifying fields from a VKeyCertInfo and
 * flagging whether the deletion has been reported to the server. isNeedPush combines the serial
 * number with the sync flag to decide whether a push is due, and setSync and setOperateResult hold
 * outcomes. The class implements Parcelable so records can be passed between Android components.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;

/**
 * description：vkey被删除后，存储删除记录的entity，记录是否已与服务器端同步。
 *
 */

public class VKeyDeleteHistory implements Parcelable{

    /**
     * 本地删除记录已经与erp服务器进行了同步
     */
    public static final int SYNC_SUCCEED = 0;

    /**
     * 本地删除记录没有与erp服务器进行同步
     */
    public static final int SYNC_FAILED = 1;

    /**
     * This is the record's own id, separate from deleteKeyId, which points at the deleted vkey's
     * row.
     */
    private int id;
    /**
     * 删除时间
     */
    private long deleteTime;
    /**
     * 被删除的vkey数据库表中的id号码
     */
    private int deleteKeyId;
    /**
     * 被删除的vkey所属人员id号码
     */
    private String personId;
    /**
     * 被删除的vkey所属车辆id号码
     */
    private String carId;
    /**
     * 被删除的vkey对应的申请id号
     */
    private String reqId;
    /**
     * 被删除的vkey对应的序列号
     */
    private String serialNumber;
    /**
     * 是否已经与服务器端进行了记录的同步
     */
    private int isSync;

    /**
     * 此次操作结果
     */
    OperateResult operateResult;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }

    public int getDeleteKeyId() {
        return deleteKeyId;
    }

    public void setDeleteKeyId(int deleteKeyId) {
        this.deleteKeyId = deleteKeyId;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * SYNC_SUCCEED is 0, the int default, so a record from the no-arg constructor reads as synced
     * until setSync is called.
     */
    public boolean haveSync() {
        return isSync == SYNC_SUCCEED;
    }

    public boolean  needSync(){
      return  isSync != SYNC_SUCCEED;
    }
    /**
     * Accepts any int, and only SYNC_SUCCEED is special, so a value such as 2 behaves like
     * SYNC_FAILED in haveSync and needSync.
     */
    public void setSync(int sync) {
        isSync = sync;
    }

    public OperateResult getOperateResult() {
        return operateResult;
    }

    public void setOperateResult(OperateResult operateResult) {
        this.operateResult = operateResult;
    }

    public  VKeyDeleteHistory(){
    }

    /**
     * The new record starts as SYNC_FAILED, so it is due for a push as soon as it has a serial
     * number.
     */
    public VKeyDeleteHistory(VKeyCertInfo keyInfo){
          initWithVKeyCertInfo(keyInfo);
    }

    public void initWithVKeyCertInfo(VKeyCertInfo keyInfo){
        initWithVKeyCertInfoAndSync(keyInfo,VKeyDeleteHistory.SYNC_FAILED);
    }

    /**
     * 从VKey实体类初始化该实体类
     * @param keyInfo VKey实体类对象
     * @param sync 同步状态(SYNC_SUCCEED 或 SYNC_FAILED)
     */
    public void initWithVKeyCertInfoAndSync(VKeyCertInfo keyInfo,int sync){
        // The timestamp is the wall-clock time of this call in milliseconds. keyInfo must be
        // non-null or the getters throw NullPointerException, and id and operateResult keep
        // whatever values they had.
        this.deleteTime = System.currentTimeMillis() ;
        this.deleteKeyId = keyInfo.getId();
        this.personId = keyInfo.getPersonId();
        this.carId = keyInfo.getCarId();
        this.reqId = keyInfo.getReqId();
        this.serialNumber = keyInfo.getSerialNumber();
        this.isSync = sync;
    }


    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side alone
     * shifts every later value.
     */
    protected VKeyDeleteHistory(Parcel in) {
        id = in.readInt();
        deleteTime = in.readLong();
        deleteKeyId = in.readInt();
        personId = in.readString();
        carId = in.readString();
        reqId = in.readString();
        serialNumber = in.readString();
        isSync = in.readInt();
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // operateResult is not written, so a copy rebuilt from a Parcel has it null.
        dest.writeInt(id);
        dest.writeLong(deleteTime);
        dest.writeInt(deleteKeyId);
        dest.writeString(personId);
        dest.writeString(carId);
        dest.writeString(reqId);
        dest.writeString(serialNumber);
        dest.writeInt(isSync);
    }

    public static final Creator<VKeyDeleteHistory> CREATOR = new Creator<VKeyDeleteHistory>() {
        @Override
        public VKeyDeleteHistory createFromParcel(Parcel in) {
            return new VKeyDeleteHistory(in);
        }

        @Override
        public VKeyDeleteHistory[] newArray(int size) {
            return new VKeyDeleteHistory[size];
        }
    };

    /**
     * 是否需要推送至服务器端
     */
    public boolean isNeedPush(){
        // A null or empty serial gives false whatever the flag. Serial "A1" with isSync 1 gives
        // true, and with isSync 0 it gives false.
        if(CheckNull.stringIsNull(this.serialNumber)){
                    return   false;
                }else{

                    if(this.needSync()){
                        return   true;
                    }else{
                        return   false;
                    }
                }
    }

    @Override
    public String toString() {
        return "VKeyDeleteHistory{" +
                "id=" + id +
                ", deleteTime=" + deleteTime +
                ", deleteKeyId=" + deleteKeyId +
                ", personId='" + personId + '\'' +
                ", carId='" + carId + '\'' +
                ", reqId='" + reqId + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", isSync=" + isSync +
                ", operateResult=" + operateResult +
                '}';
    }

    /**
     * 删除后推送key至服务器端的结果状态
     */
    public enum  OperateResult{
        NOT_EXIST,
        SUCCESS,
        FAIL,
        EXCEPTION
    }
}

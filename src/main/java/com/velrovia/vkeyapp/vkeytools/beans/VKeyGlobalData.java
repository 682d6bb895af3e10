/*
 * Keeps one shared in-memory record of an id and a remaining offline-use count, reached through
 * getInstance. A holder class builds it on first access. The count starts at the default of 50,
 * drops one step at a time, and can be restored with resetOffLine.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

/**
 * description：Vkey全局数据存储实体类
 *
 */

public class VKeyGlobalData {
    //默认脱机次数
    private static final int DEFAULT_OFFLINE_COUNT = 50;
    //默认id号
    private static final int DEFAULT_ID = 1;

    private int id;
    private int offlineCount;

    private VKeyGlobalData(int id, int offlineCount) {
        this.id = id;
        this.offlineCount = offlineCount;
    }

    public VKeyGlobalData() {
    }

    /**
     * 单例模式的全局数据对象
     */
    public static VKeyGlobalData getInstance(){
       return   VKeyGlobalDataHolder.INSTANCE;
    }

    /**
     * 静态内部类实现单例模式
     */
    private   static  class  VKeyGlobalDataHolder{
        /**
         * These literals equal DEFAULT_ID and DEFAULT_OFFLINE_COUNT, but they are written
         * separately, so changing a default constant does not change this instance.
         */
        private  static  final  VKeyGlobalData INSTANCE =  new VKeyGlobalData(1,50);
    }


    public void setId(int id) {
        this.id = id;
    }

    public synchronized int getId() {
        return id;
    }

    public synchronized int getOfflineCount() {
        return offlineCount;
    }

    public static int getDefaultOfflineCount(){
        return DEFAULT_OFFLINE_COUNT;
    }

    public static int getDefaultId(){
        return DEFAULT_ID;
    }

    public synchronized void setOfflineCount(int offlineCount) {
        this.offlineCount = offlineCount;
    }

    //将脱机count减1,并返回当前对象
    public VKeyGlobalData decrementOfflineAndGet() {
        // The count stops at zero: from 1, one call gives 0, and further calls leave it at 0
        // instead of going negative.
        if(this.offlineCount == 0){
            return  this;
        }
        this.offlineCount--;
        return  this;
    }

    //将脱机count重置为50
    public VKeyGlobalData resetOffLine(){
        this.offlineCount = DEFAULT_OFFLINE_COUNT;
        return  this;
    }

    @Override
    public synchronized String toString() {
        return "VKeyGlobalData{" +
                "id=" + id +
                ", offlineCount=" + offlineCount +
                '}';
    }
}

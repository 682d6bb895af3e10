package com.velrovia.vkeyapp.vkeytools.impl;

import com.com.forpro.guard.handlers.CYWALLController;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

/**
 * Cywall secure storage write and read data, here
 */
public class CywallSecureStorage {
    //TAG
    public static final String TAG=RemoteKeyManageImpl.class.getSimpleName();
    //cywall controller instance
    private static CYWALLController controller=CYWALLController.getInstance();
    //the CywallSecureStorage singleton instance
    private static CywallSecureStorage instance=null;

    /**
     * get instance, the "internal" secure storage is created on first use
     */
    public static CywallSecureStorage getInstance() {
        // The storage is created only when the singleton is first built. A failed create is only
        // logged, so later reads and writes still target "internal".
        if (instance == null) {
            instance = new CywallSecureStorage();
            int result=controller.CYWALL_storageCreate("internal");
            switch (result){
                case 0:
                    LogUtils.i(TAG,"CyWall secure storage was created successfully",true);
                    break;
                default:
                    LogUtils.i(TAG,"CyWall secure storage creation failed: error code"+result,true);
                    break;
            }
        }
        return instance;
    }

    /**
     * make sure the "internal" secure storage exists before registering
     * @return the cywall result code, 0 on success
     */
    synchronized public int prepare(){
        int result=controller.CYWALL_storageCreate("internal");
        LogUtils.i(TAG,"CyWall secure storage prepared: result code="+result,true);
        return result;
    }

    /**
     * cywall secure storage : write data
     * @return the cywall result code, 0 on success
     */
    synchronized public int write(String key, String data){
        // The text is encoded with the platform default charset, and read() decodes with the same
        // default. A null data throws NullPointerException here.
        int result=controller.CYWALL_storageWrite("internal",key,data.getBytes());
        switch (result){
            case 0:
                LogUtils.i(TAG,"CyWall secure storage was write successfully",true);
                break;
            default:
                LogUtils.i(TAG,"CyWall secure storage write failed: error code"+result,true);
                break;
        }
        return result;
    }

    /**
     * if the user change,save cywall id here
     * @return the write result, 201 for an empty id, 202 if the user did not change
     */
    synchronized public int saveCywallId(String cywallId){
        // A null or empty id returns 201 without touching storage. An unchanged user returns 202,
        // so the stored id is replaced only after a user change.
        if (CheckNull.stringIsNull(cywallId)){
            LogUtils.e(TAG,"save cywall id error: input cywall id is null");
            return 201;
        }
        if (GdVkeySdkImpl.getInstance().isUserChanged()){
            LogUtils.e(TAG,"USER CHANGE:SAVE NEW CYWALL_ID");
            return write("cywallid",cywallId);
        }
        LogUtils.e(TAG,"USER NOT CHANGE:IGNORE NEW CYWALL_ID");
        return 202;
    }

    /**
     * get cywall id
     */
    synchronized public String getCywallId(){
        return getInstance().read("cywallid");
    }

    /**
     * cywall secure storage : read data
     * @return decode data is string
     */
    synchronized public String read(String key){
        byte[] blob=controller.CYWALL_storageRead("internal",key);
        // When the controller returns no blob, the result is null rather than an empty string.
        return blob!=null?new String(blob):null;
    }

    /**
     * delete the cywall secure storage, then create it again and reset cywall
     * @return the cywall result code, 0 on success
     */
   synchronized public int delete(){
        int result= controller.CYWALL_storageDelete("internal");
        switch (result){
            case 0:
                LogUtils.i(TAG,"CyWall secure storage was deleted successfully",true);
                // The storage is recreated right after deletion so later writes still have an
                // "internal" storage. The results of create and reset are not checked, and a
                // failed delete neither recreates nor resets.
                controller.CYWALL_storageCreate("internal");
                controller.CYWALL_reset();
                break;
            default:
                LogUtils.i(TAG,"CyWall secure storage deletion failed: error code: "+result,true);
                break;
        }
       return result;
    }

}

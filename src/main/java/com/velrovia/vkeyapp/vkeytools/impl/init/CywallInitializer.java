/*
 * Starts the CYWALL library and reports the outcome as a result bean. A single lazily created
 * instance holds the controller. init logs the library versions, picks a license file and passes
 * it with the Android context to CYWALL_init, then maps the returned code to a message. Callers
 * read isInitSuccess on the returned bean, which accepts fresh, repeated and grace-period
 * initializations.
 */
package com.velrovia.vkeyapp.vkeytools.impl.init;

import android.content.Context;

import com.com.forpro.guard.handlers.CYWALLController;
import com.velrovia.vkeyapp.vkeytools.exception.SdkInitException;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

public class CywallInitializer {
    private static final String TAG = CywallInitializer.class.getSimpleName();
    private CYWALLController controller;

    private CywallInitializer(){
        controller=CYWALLController.getInstance();
    }

    public static CywallInitializer getInstance() {
        return CywallInitializerHolder.INSTANCE;
    }

    /**
     * get CYWALLController
     */
    public CYWALLController getController() {
        return controller;
    }

    /**
     * Never throws on a failed init: every result code, including unknown ones, ends up in the
     * bean with a message, and only some branches also log.
     */
    public CywallInitBean init(Context context){
        LogUtils.i(TAG,"cywall base info:"+getVersionInfo(),true);
        CywallInitBean initBean=new CywallInitBean();
        String licenseFileName;
        // the license file is chosen by the build variant
        switch (1) {
            case 20:
                licenseFileName = "changan_pre_product_cywall_license.cywall";
                break;
            case 21:
                licenseFileName = "changan_product_version_222_225.cywall";
                break;
            default:
                licenseFileName = "gdc.cywall";
                break;
        }
        LogUtils.i(TAG,"use cywall license file name = "+licenseFileName,true);
        int result=controller.CYWALL_init(context,licenseFileName);
        initBean.setCode(result);
        String msg;
        switch (result) {
            case 0:
                msg="the initialization of the API was successful";
                LogUtils.i(TAG,msg,true);
                break;
            case 65537:
                msg="the API was previously initialized";
                LogUtils.i(TAG,msg,true);
                break;
            case 131078:
                msg="ERROR: CYWALL library could not be initialized, because the CYWALL license has expired.";
                break;
            case 131079:
                msg="The CYWALL license is about to expire(current date is inside grace period)";
                LogUtils.i(TAG,msg,true);
                break;
            // The exception is handed to the logger only, not thrown, so init still returns the
            // bean.
            case 983043:
                msg="any input value is invalid";
                LogUtils.e(TAG,msg,new SdkInitException(msg,initBean.getCode()));
                break;
            default:
                msg="Undefined cywall init result code = "+result;
                break;
        }
        initBean.setMsg(msg);
        return initBean;
    }

    /**
     * get cywall and primer version info
     */
    public String getVersionInfo(){
        return "cywall Version = "+getController().CYWALL_getVersion()+"  " +
                ",buildCode = "+getController().CYWALL_getBuildVersion()+"     ,primer Version = "+getController().getPrimeVersion();
    }


    /**
     * The JVM creates the single instance on the first getInstance call, without explicit locking.
     */
    private static class CywallInitializerHolder {
        private static final CywallInitializer INSTANCE = new CywallInitializer();
    }

    public static class CywallInitBean extends BaseInitBean{
        public CywallInitBean() {
            setType(InitSource.CYWALL);
        }

        // success, already initialized and license about to expire all count as initialized
        public boolean isInitSuccess() {
            // A code of 131078 (expired license), 983043 or any unlisted value yields false.
            if (code==0
                    ||code==65537
                    ||code==131079){
                return true;
            }
            return false;
        }
    }
}

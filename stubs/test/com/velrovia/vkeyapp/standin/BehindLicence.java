// Test and example helper (no stand-in): the CYWALL licence stand-in refuses, so initSDK stops with 9003; this goes on with the steps initSDK takes after its licence check, calling the SDK's own steps in that order.
package com.velrovia.vkeyapp.standin;

import com.app.cache.task.CacheTaskManager;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.impl.GdVkeySdkImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class BehindLicence {

    private BehindLicence() {
    }

    /**
     * After initSDK has answered 9003 on a new device: the task queue is switched on, the answer
     * reset, and the registration runs as initSDK runs it (the CYWALL setup task, /registerSdk,
     * the key slots, the managers, /vkeyEquipmentInformation); its result reaches the callback
     * given to initSDK.
     */
    public static void continueInit(GdVkeySdkImpl sdk) throws ReflectiveOperationException {
        CacheTaskManager.initExecutor().setRunning(true);
        Field header = GdVkeySdkImpl.class.getDeclaredField("responseHeader");
        header.setAccessible(true);
        ((ResponseHeader) header.get(sdk)).reset();
        if (!(Boolean) call(sdk, "needsRegistration")) {
            throw new IllegalStateException("this device is registered already; start from a new one");
        }
        call(sdk, "setupCywall");
    }

    private static Object call(GdVkeySdkImpl sdk, String name) throws ReflectiveOperationException {
        Method method = GdVkeySdkImpl.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(sdk);
    }
}

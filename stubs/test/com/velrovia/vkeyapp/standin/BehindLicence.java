// Test and example helper (no stand-in): the CYWALL licence stand-in refuses, so initSDK stops with 9003; this goes on with the steps initSDK takes after its licence check, calling the SDK's own step.
package com.velrovia.vkeyapp.standin;

import com.app.cache.task.CacheTaskManager;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.impl.GdVkeySdkImpl;
import com.velrovia.vkeyapp.vkeytools.interfaces.RemoteCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class BehindLicence {

    private BehindLicence() {
    }

    /**
     * After initSDK has answered 9003: the task queue is switched on and the answer reset, as in
     * initSDK; then initSDK's own next step (root check, registration of a new or changed user,
     * integrity check of a known one) runs, and its result reaches the callback given to initSDK.
     */
    public static void continueInit(GdVkeySdkImpl sdk) {
        CacheTaskManager.initExecutor().setRunning(true);
        ((ResponseHeader) field(sdk, "responseHeader")).reset();
        try {
            Method step = GdVkeySdkImpl.class.getDeclaredMethod("initAfterCywall", RemoteCallback.class);
            step.setAccessible(true);
            step.invoke(sdk, field(sdk, "initCallback"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(GdVkeySdkImpl sdk, String name) {
        try {
            Field field = GdVkeySdkImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(sdk);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Test and example helper (no stand-in): the CYWALL licence stand-in refuses, so initSDK stops with 9003; this goes on with the steps initSDK takes after its licence check, in its order, calling the SDK's own steps.
package com.velrovia.vkeyapp.standin;

import com.app.cache.task.CacheTaskManager;
import com.com.forpro.guard.network.HttpTaskManager;
import com.com.forpro.guard.service.CywallTask;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.impl.CywallSecureStorage;
import com.velrovia.vkeyapp.vkeytools.impl.GdVkeySdkImpl;
import com.velrovia.vkeyapp.vkeytools.impl.init.DeviceInfoReporter;
import com.velrovia.vkeyapp.vkeytools.interfaces.RemoteCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public final class BehindLicence {

    private BehindLicence() {
    }

    /**
     * After initSDK has answered 9003: the task queue is switched on and the answer reset; then,
     * as in initSDK, a new or changed user is registered (the old registration revoked first), a
     * known one gets the integrity check; the result reaches the callback given to initSDK.
     */
    public static void continueInit(GdVkeySdkImpl sdk) {
        CacheTaskManager.initExecutor().setRunning(true);
        ResponseHeader header = (ResponseHeader) field(sdk, "responseHeader");
        header.reset();
        RemoteCallback<?> callback = (RemoteCallback<?>) field(sdk, "initCallback");
        if ((Boolean) call(sdk, "needsRegistration")) {
            String cywallId = CywallSecureStorage.getInstance().getCywallId();
            if (cywallId == null) {
                call(sdk, "setupCywall");
                return;
            }
            HttpTaskManager.getInstance().addTask("/reqRevokeBat", new JSONObject().put("cywallid", cywallId).toString(), (code, msg) -> {
                String answer = code == 0 ? new JSONObject(msg).optString("code") : String.valueOf(code);
                if (answer.equals("0") || answer.equals("10158")) {
                    call(sdk, "setupCywall");
                } else {
                    header.setCode(answer);
                    header.setMsg(msg);
                    sdk.onInitFailure(cast(callback));
                }
            });
            return;
        }
        CywallTask check = new CywallTask();
        check.setListener((type, code) -> {
            if (code == 0 || code == 2) {
                call(sdk, "initByLocal", field(sdk, "apiBaseUrl"), sdk.getGdBleManipulateInterface(), callback);
                DeviceInfoReporter.getInstance().reportDeviceInfo(false, sdk.getRemoteKeyMngInst());
            } else {
                header.setCode(String.valueOf(code));
                header.setMsg("cywall check integrity error,response code = " + code);
                sdk.onInitFailure(cast(callback));
            }
        });
        check.startTask(CywallTask.TaskType.CYWALL_TASK_CHECK, (String) field(sdk, "userIdHash"));
    }

    @SuppressWarnings("unchecked")
    private static RemoteCallback<ResponseHeader> cast(RemoteCallback<?> callback) {
        return (RemoteCallback<ResponseHeader>) callback;
    }

    /** calls one of initSDK's own steps (private methods of GdVkeySdkImpl) */
    private static Object call(GdVkeySdkImpl sdk, String name, Object... args) {
        try {
            for (Method method : GdVkeySdkImpl.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(sdk, args);
                }
            }
            throw new NoSuchMethodException(name);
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

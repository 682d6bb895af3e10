/*
 * Reports whether the running app's package name is accepted: it reads the name from the given
 * Context, logs it, and asks the guard controller singleton to validate it. One lazily created
 * instance serves all callers.
 */
package com.velrovia.vkeyapp.vkeytools.utils;

import android.content.Context;

import com.com.forpro.guard.handlers.CYWALLController;

public class AppCheck {

    private static final String TAG = AppCheck.class.getSimpleName();

    private static class AppCheckHolder {
        private static final AppCheck INSTANCE = new AppCheck();
    }

    private AppCheck() {}

    public static AppCheck getInstance(){
        return AppCheckHolder.INSTANCE;
    }

    public boolean isValid(Context context) {
        String str = context.getPackageName();
        LogUtils.i(TAG, "current app packageName = " + str, true);
        return CYWALLController.getInstance().isValidPackageName(str);
    }

}

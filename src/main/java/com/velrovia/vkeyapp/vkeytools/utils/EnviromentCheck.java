/*
 * Gathers device and app details: a device identifier, the wlan0 MAC address, the OS release,
 * Build fields, and the app's label, version and package name, falling back to "unknow" when a
 * value cannot be read. getImei first tries TelephonyManager.getDeviceId() directly. It then tries
 * getMeid, getImei and getDeviceId by reflection, each without and then with every slot index, and
 * stops at the first id setDeviceId accepts. App details come from the PackageManager of the
 * context held by GdVkeySdkImpl.
 */
package com.velrovia.vkeyapp.vkeytools.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velrovia.vkeyapp.vkeytools.impl.GdVkeySdkImpl;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class EnviromentCheck {

    public static enum BuildType{
        fingerprint, manufacturer, model, product, type
    }

    private static final String TAG_STRING_UNKNOWN = "unknow";
    private static final int TAG_INT_UNKNOWN = 0;
    private static final String INVALID_IMEI = "000000000";

    /**
     * Written only by setDeviceId when an id passes its checks; getImei returns it right after
     * such a write.
     */
    private String imei;

    static class CommonDeviceIDManagerHolder{
        private static final EnviromentCheck INSTANCE = new EnviromentCheck();
    }

    private EnviromentCheck() {
    }

    public static EnviromentCheck getInstance(){
        return CommonDeviceIDManagerHolder.INSTANCE;
    }
    /**
     * Rejects null, empty or whitespace-only ids and any id containing nine zeros in a row, such
     * as "000000000000000", leaving the stored imei unchanged. Returns true only after storing the
     * id.
     */
    private boolean setDeviceId(String imei) {
        if (CheckNull.stringIsNull(imei, true)) {
            return false;
        }
        if (imei.contains(INVALID_IMEI)) {
            return false;
        }
        this.imei = imei;
        return true;
    }

    public String getImei() {
        try {
            // Any Throwable here ends the search and yields "unknow", including a missing context
            // or a denied permission when reading the id.
            TelephonyManager tm = (TelephonyManager)GdVkeySdkImpl.getInstance().getContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if(setDeviceId(tm.getDeviceId()))
                return imei;

            int[] slotIds = getSlotIds(tm);
            if(addMeidOrImei(tm, "getMeid", slotIds))
                return imei;

            if(addMeidOrImei(tm, "getImei", slotIds))
                return imei;

            if(addMeidOrImei(tm, "getDeviceId", slotIds))
                return imei;

        } catch (Throwable e) {
            return TAG_STRING_UNKNOWN;
        }
        return TAG_STRING_UNKNOWN;
    }

    private static int[] getSlotIds(TelephonyManager tm) {
        int[] slotIds = null;
        try {
            // Defaults to three slots; from API 23 the phone count is used instead. A count of 2
            // gives {0, 1}, and a count of 0 gives an empty array, so the per-slot lookups try
            // nothing.
            int count = 3;
            try {
                if (Build.VERSION.SDK_INT >= 23) {
                    count = tm.getPhoneCount();
                }
                slotIds = new int[count];
                for (int i = 0; i < count; i++) {
                    slotIds[i] = i;
                }
            } catch (Throwable e ) {
                e.printStackTrace();
            }

            // Reached when the count lookup or array creation threw, for example on a negative
            // count; slots 0 to 2 are then tried.
            if (null == slotIds) {
                slotIds = new int[] { 0, 1, 2 };
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return slotIds;
    }

    private boolean addMeidOrImei(TelephonyManager tm, String methodName, int[] slotIds) {
        try {
            Class clz = Class.forName("android.telephony.TelephonyManager");
            // If no no-argument method of this name is declared, getDeclaredMethod throws
            // NoSuchMethodException. That is caught and returns false without trying the slot
            // variant.
            Method m = clz.getDeclaredMethod(methodName);
            if (null != m) {
                m.setAccessible(true);
                if (setDeviceId( (String)m.invoke(tm)))
                    return true;
            }
            m = clz.getDeclaredMethod(methodName, Integer.TYPE);
            if (null == m)
                return false;
            m.setAccessible(true);
            // Slots are tried in order and the first accepted id wins, so an id on slot 0 is
            // preferred over one on slot 1.
            for (int i = 0; i< slotIds.length; i++) {
                if(setDeviceId( (String)m.invoke(tm, slotIds[i])))
                    return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getDeviceWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the interface named wlan0 (case ignored) is read; without it, or if
                // enumeration throws, the result is "unknow".
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return TAG_STRING_UNKNOWN;
                StringBuilder buf = new StringBuilder();
                // Each byte becomes two uppercase hex digits plus a colon, so {0x0A, 0x1B} builds
                // "0A:1B:" and the trailing colon is cut to give "0A:1B". An empty address returns
                // "".
                for (byte aMac : mac)
                    buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) { }
        return TAG_STRING_UNKNOWN;
    }

    public String getOSVersionName() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    public String getBuild(BuildType type) {
        String temp = null;
        switch(type) {
            case fingerprint:
                temp = Build.FINGERPRINT;
            break;
            case manufacturer:
                temp = Build.MANUFACTURER;
            break;
            case model:
                temp = Build.MODEL;
            break;
            case product:
                temp = Build.PRODUCT;
            break;
            case type:
                temp = Build.TYPE;
            break;
        }
        // Null or empty Build values become "unknow"; whitespace is not trimmed.
        return CheckNull.stringIsNull(temp)? TAG_STRING_UNKNOWN : temp;
    }

    public String getAppName() {
        try {
            PackageManager pm = GdVkeySdkImpl.getInstance().getContext().getApplicationContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(GdVkeySdkImpl.getInstance().getContext().getApplicationContext().getPackageName(), 0);
            // labelRes is the label's string resource id. If it is 0, getString throws, and the
            // method reports "unknow".
            int stringId = info.applicationInfo.labelRes;
            return GdVkeySdkImpl.getInstance().getContext().getApplicationContext().getResources().getString(stringId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return TAG_STRING_UNKNOWN;
    }

    public String getAppVersionName() {
        try {
            PackageManager pm = GdVkeySdkImpl.getInstance().getContext().getApplicationContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(GdVkeySdkImpl.getInstance().getContext().getApplicationContext().getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return TAG_STRING_UNKNOWN;
    }

    public String getAppVersionCode() {
        try {
            PackageManager pm = GdVkeySdkImpl.getInstance().getContext().getApplicationContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(GdVkeySdkImpl.getInstance().getContext().getApplicationContext().getPackageName(), 0);
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return TAG_STRING_UNKNOWN;
    }


    public String getAppBundleId() {
        try {
            PackageManager pm = GdVkeySdkImpl.getInstance().getContext().getApplicationContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(GdVkeySdkImpl.getInstance().getContext().getApplicationContext().getPackageName(), 0);
            return info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return TAG_STRING_UNKNOWN;
    }
}

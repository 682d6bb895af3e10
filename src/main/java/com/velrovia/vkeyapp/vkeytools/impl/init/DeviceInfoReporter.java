/*
 * Sends a description of the device, OS, app, CYWALL library and SDK to the server at
 * /vkeyEquipmentInformation, but only when forced or when that description differs from the one
 * last accepted. The nested builder assembles the JSON payload and compares its SHA-256 hex hash
 * with the hash kept under the key environment in CYWALL secure storage. The reporter posts the
 * payload and passes the server reply through ResponseDispatcher. It stores the new hash only when
 * the reply is not pre-handled and its header reports success, so a failed or unanswered report is
 * sent again on the next call.
 */
package com.velrovia.vkeyapp.vkeytools.impl.init;

import com.com.forpro.guard.handlers.CYWALLController;
import com.com.forpro.guard.network.HttpTaskManager;
import com.com.forpro.guard.network.ResultCallback;
import com.com.forpro.guard.tools.ByteArrayUtils;
import com.com.forpro.guard.tools.Crypto;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.impl.CywallSecureStorage;
import com.velrovia.vkeyapp.vkeytools.impl.channel.ResponseDispatcher;
import com.velrovia.vkeyapp.vkeytools.interfaces.LinkInterface;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.EnviromentCheck;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoReporter {
    private static final String TAG=DeviceInfoReporter.class.getSimpleName();

    private DeviceInfoReporter(){}

    public static DeviceInfoReporter getInstance() {
        return DeviceInfoReporterHolder.INSTANCE;
    }

    /**
     * report device info when forced or when the environment has changed.
     * when the report succeeds, update the local environment hash
     *
     */
    public void reportDeviceInfo(boolean isForce, final LinkInterface linkInterface) {

        // The payload is built and hashed before the decision, so the hash describes exactly the
        // text that would be sent. SHA-256 gives 32 bytes, which become a 64-character hex string.
        final String payload = ReportPayloadBuilder.getInstance().buildPayload();
        final String payloadHash = ByteArrayUtils.bytesToHexString(Crypto.getInstance().sha256(payload.getBytes()));
        // With isForce false and a stored hash equal to the new one, nothing is sent and the
        // callback never runs.
        if (isForce || ReportPayloadBuilder.getInstance().isEnvironmentChanged(payloadHash)) {
            // report local environment info
            HttpTaskManager.getInstance().addTask("/vkeyEquipmentInformation", payload, new ResultCallback() {
                @Override
                public void onError(int code, String content) {
                    LogUtils.i(TAG, "report response = " + content, true);
                    ResponseDispatcher responseDispatcher = new ResponseDispatcher(linkInterface);
                    responseDispatcher.dispatch(null, content.getBytes(), new ResponseDispatcher.ResponseCallback() {
                        @Override
                        public void onResult(int command, boolean preHandle, final JSONObject jsonObject) {
                            if (preHandle) {
                                LogUtils.i(TAG, "device info report have pre handle", true);
                            } else {
                                try {
                                    // Only a header that passes the default success check updates
                                    // the stored hash. A JSON error while reading the header is
                                    // printed and leaves the old hash in place.
                                    if (new ResponseHeader(jsonObject).isSuccessCompariDefault()) {
                                        CywallSecureStorage.getInstance().write("environment", payloadHash);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            LogUtils.e(TAG,
                                    "pre handler error for device info report:" + e.getMessage());
                        }
                    });
                }
            });
        }
    }

    /**
     * build equipment info for the /vkeyEquipmentInformation request
     */
    static class ReportPayloadBuilder {
        public JSONObject buildDeviceInfo() throws JSONException {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("fingerprint", EnviromentCheck.getInstance().getBuild(EnviromentCheck.BuildType.fingerprint));
            deviceInfo.put("manufacturer", EnviromentCheck.getInstance().getBuild(EnviromentCheck.BuildType.manufacturer));
            deviceInfo.put("model", EnviromentCheck.getInstance().getBuild(EnviromentCheck.BuildType.model));
            deviceInfo.put("product", EnviromentCheck.getInstance().getBuild(EnviromentCheck.BuildType.product));
            deviceInfo.put("type", EnviromentCheck.getInstance().getBuild(EnviromentCheck.BuildType.type));
            deviceInfo.put("imei", EnviromentCheck.getInstance().getImei());
            deviceInfo.put("macAddress", EnviromentCheck.getInstance().getDeviceWifiMacAddress());
            return deviceInfo;
        }

        public JSONObject buildOsInfo() throws JSONException {
            JSONObject osInfo = new JSONObject();
            osInfo.put("name", "Android");
            osInfo.put("version", EnviromentCheck.getInstance().getOSVersionName());
            return osInfo;
        }

        public JSONObject buildAppInfo() throws JSONException {
            JSONObject appInfo = new JSONObject();
            appInfo.put("name", EnviromentCheck.getInstance().getAppName());
            appInfo.put("versionName", EnviromentCheck.getInstance().getAppVersionName());
            appInfo.put("versionCode", EnviromentCheck.getInstance().getAppVersionCode());
            appInfo.put("bundleId", EnviromentCheck.getInstance().getAppBundleId());
            return appInfo;
        }

        public JSONObject buildCywallInfo() throws JSONException {
            JSONObject cywallInfo = new JSONObject();
            cywallInfo.put("version", CYWALLController.getInstance().CYWALL_getVersion());
            cywallInfo.put("build", CYWALLController.getInstance().CYWALL_getBuildVersion());

            return cywallInfo;
        }

        public JSONObject buildSdkInfo() throws JSONException {
            JSONObject sdkInfo = new JSONObject();
            // These fixed values are part of the hashed payload, so changing them forces a report
            // on the next check.
            sdkInfo.put("versionName", "2.0.0");
            sdkInfo.put("versionCode", String.valueOf(2000));
            return sdkInfo;
        }

        /**
         * Any JSONException stops filling at that point, and the partly filled object is still
         * serialized, so the hash then covers a shorter payload. Because the payload embeds the
         * stored cywall id, saving a new id changes the hash and triggers the next report.
         */
        public String buildPayload() {
            JSONObject payload = new JSONObject();
            try {
                payload.put("deviceInfo", buildDeviceInfo());
                payload.put("osInfo", buildOsInfo());
                payload.put("appInfo", buildAppInfo());
                payload.put("cywallInfo", buildCywallInfo());
                payload.put("sdkInfo", buildSdkInfo());
                payload.put("sdkInfo", buildSdkInfo());
                // If no cywall id has been stored, read returns null, and the org.json put with a
                // null value leaves the key out of the payload.
                payload.put("cywallid", CywallSecureStorage.getInstance().getCywallId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return payload.toString();
        }

        /**
         * Returns false for an empty input hash, so a missing hash never causes a report on its
         * own. Returns true when nothing is stored yet or the stored text differs.
         */
        public boolean isEnvironmentChanged(String environmentHash) {
            if (CheckNull.stringIsNull(environmentHash)) {
                return false;
            }
            String hash = CywallSecureStorage.getInstance().read("environment");
            // check whether the environment has changed since the last successful report
            if (CheckNull.stringIsNull(hash) || !environmentHash.equalsIgnoreCase(hash)) {
                return true;
            }
            return false;
        }

        private ReportPayloadBuilder() {
        }

        /**
         * Uses the same holder pattern as the reporter: one builder, created on first use.
         */
        public static ReportPayloadBuilder getInstance() {
            return ReportPayloadBuilderHolder.INSTANCE;
        }

        private static final class ReportPayloadBuilderHolder {
            private static final ReportPayloadBuilder INSTANCE = new ReportPayloadBuilder();
        }
    }

    private static final class DeviceInfoReporterHolder {
        private static final DeviceInfoReporter INSTANCE = new DeviceInfoReporter();
    }
}

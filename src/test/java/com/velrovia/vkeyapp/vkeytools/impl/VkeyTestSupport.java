package com.velrovia.vkeyapp.vkeytools.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.com.forpro.guard.handlers.ShadowCYWALLController;
import com.velrovia.vkeyapp.standin.BehindLicence;
import com.velrovia.vkeyapp.standin.VirtualCar;
import com.velrovia.vkeyapp.standin.VkeyKeyServer;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseAckGetCert;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseCheckInfos;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseReqVkey;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseSvrVkeyInfo;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyInfo;
import com.velrovia.vkeyapp.vkeytools.interfaces.RemoteCallback;
import com.velrovia.vkeyapp.vkeytools.types.LocalVkeyLifeCycle;
import com.velrovia.vkeyapp.vkeytools.types.SdkNotifType;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SDK from its facade, with the key server on 127.0.0.1 and the virtual car as the host's BLE. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCYWALLController.class)
public abstract class VkeyTestSupport {
    static final String VIN = "LVSTANDIN0000001";
    static final long HOUR = 3600_000L;

    VkeyKeyServer server;
    VirtualCar car;
    String baseUrl;
    Context context;

    @Before
    public void startServer() throws Exception {
        server = new VkeyKeyServer();
        baseUrl = server.start();
        server.addCar(VIN, "C0:FF:EE:00:00:01");
        car = new VirtualCar();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** runs the main looper (its clock too, for the SDK's delayed retries) until the callback has answered */
    static <T> T await(AtomicReference<T> answer) {
        waitUntil(() -> answer.get() != null);
        return answer.get();
    }

    /** runs the main looper until the condition holds */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** the SDK has told the host this (msgFromSdk JSON {"type","msg"}) */
    boolean told(SdkNotifType type) {
        return car.sdkMessages.stream().anyMatch(m -> type.getValueString().equals(new JSONObject(m).optString("type")));
    }

    static <T> RemoteCallback<T> into(AtomicReference<T> answer) {
        return answer::set;
    }

    /** the host's start: the facade answers 9003 (licence refused); the steps behind the check follow */
    GdVkeySdkImpl initBehindLicence() throws Exception {
        return initBehindLicence("user-1", "user-token-1");
    }

    GdVkeySdkImpl initBehindLicence(String userId, String userToken) throws Exception {
        AtomicReference<ResponseHeader> answer = new AtomicReference<>();
        new GdVkeySdkInst("app-key", context, userId, baseUrl, userToken, car, answer::set);
        assertEquals("9003", await(answer).getCode());
        answer.set(null);
        BehindLicence.continueInit(GdVkeySdkImpl.getInstance());
        assertEquals("0", await(answer).getCode());
        return GdVkeySdkImpl.getInstance();
    }

    static VKeyInfo keyInfo(String keyType, long start, long stop) {
        VKeyInfo info = new VKeyInfo();
        info.setKeyType(keyType);
        info.setVin(VIN);
        info.setAuthType("15");
        info.setLimitType("0");
        info.setLimitCounts("0");
        info.setTimeStart(String.valueOf(start));
        info.setTimeStop(String.valueOf(stop));
        info.setSignerId("user-1");
        info.setUserToken("user-token-1");
        info.setPhone("13800000000");
        return info;
    }

    /** applies for an owner key and downloads it: reqVkey, doCheck, getNotDownloadVkeyInfo, doAckGetCert */
    VKeyCertInfo downloadOwnerKey(GdVkeySdkImpl sdk, long start, long stop) {
        AtomicReference<ResponseReqVkey> applied = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().reqVkey(keyInfo("1", start, stop), into(applied));
        assertEquals("0", await(applied).getCode());
        String reqId = applied.get().getReqId();
        AtomicReference<ResponseCheckInfos> updates = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().doCheck(into(updates));
        assertEquals(reqId, await(updates).getDownloadIds()[0]);
        AtomicReference<ResponseSvrVkeyInfo> infos = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().getNotDownloadVkeyInfo(new String[]{reqId}, into(infos));
        assertEquals("0", await(infos).getCode());
        AtomicReference<ResponseAckGetCert> cert = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().doAckGetCert(reqId, into(cert));
        assertEquals("0", await(cert).getCode());
        return sdk.getLocalKeyMngInst().getByReqId(reqId);
    }

    /** an owner key that is downloaded and activated (U2F with the car), ready to operate */
    VKeyCertInfo activeOwnerKey(GdVkeySdkImpl sdk) {
        VKeyCertInfo key = downloadOwnerKey(sdk, System.currentTimeMillis() - HOUR, System.currentTimeMillis() + 24 * HOUR);
        AtomicReference<ResponseHeader> failure = new AtomicReference<>();
        sdk.getLocalKeyMngInst().startU2f(key.getId(), into(failure));
        waitUntil(() -> failure.get() != null
                || sdk.getLocalKeyMngInst().getKey(key.getId()).getLifeCycle() == LocalVkeyLifeCycle.AVAIL.getValue());
        assertEquals(LocalVkeyLifeCycle.AVAIL.getValue(), sdk.getLocalKeyMngInst().getKey(key.getId()).getLifeCycle());
        return sdk.getLocalKeyMngInst().getKey(key.getId());
    }
}

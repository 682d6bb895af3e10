package com.velrovia.vkeyapp.vkeytools.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrovia.vkeyapp.vkeytools.beans.ResponseBleConnInfo;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseReqValidCert;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;
import com.velrovia.vkeyapp.vkeytools.types.LocalVkeyLifeCycle;
import com.velrovia.vkeyapp.vkeytools.types.OpMcuVkType;
import com.velrovia.vkeyapp.vkeytools.types.SdkNotifType;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class RemoteCarManageImplTest extends VkeyTestSupport {

    @Test
    public void secureChannelIsBuiltWithTheCertificateAndClosed() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        VKeyCertInfo key = downloadOwnerKey(sdk, System.currentTimeMillis() - HOUR, System.currentTimeMillis() + HOUR);
        AtomicReference<ResponseHeader> channel = new AtomicReference<>();
        sdk.getRemoteCarMngInst().reqInit(key.getId(), into(channel));
        assertEquals("0", await(channel).getCode());
        AtomicReference<ResponseHeader> state = new AtomicReference<>();
        sdk.getRemoteCarMngInst().checkScStat(into(state));
        assertEquals("0", state.get().getCode());
        sdk.getRemoteCarMngInst().reqClose();
        sdk.getRemoteCarMngInst().checkScStat(into(state));
        assertEquals("-1", state.get().getCode());
    }

    @Test
    public void u2fActivationMakesTheKeyAvailable() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        VKeyCertInfo key = activeOwnerKey(sdk);
        assertEquals("ACTIVATED", server.request(key.getReqId()).state);
        assertTrue(told(SdkNotifType.U2FRESULT_OK));
    }

    @Test
    public void operateTheCarCountsTheUse() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        VKeyCertInfo key = activeOwnerKey(sdk);
        AtomicReference<ResponseReqValidCert> done = new AtomicReference<>();
        sdk.getRemoteCarMngInst().reqOperate(key.getId(), OpMcuVkType.DOOR_OPEN, true, into(done));
        assertEquals("0", await(done).getCode());
        assertEquals(Integer.valueOf(OpMcuVkType.DOOR_OPEN.getValue()), car.operations.get(car.operations.size() - 1));
        assertEquals(key.getUsedCounts() + 1, sdk.getLocalKeyMngInst().getKey(key.getId()).getUsedCounts());
    }

    @Test
    public void dataTunnelBothWays() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        VKeyCertInfo key = activeOwnerKey(sdk);
        byte[] data = "sixteen bytes!!!".getBytes();
        AtomicReference<ResponseHeader> sent = new AtomicReference<>();
        sdk.getRemoteCarMngInst().sendDataToMcu(data, into(sent));
        assertEquals("0", sent.get().getCode());
        waitUntil(() -> !car.mcuMessages.isEmpty());
        assertArrayEquals(data, car.tunnelData.get(0));
        assertArrayEquals(data, car.mcuMessages.get(0));
    }

    @Test
    public void bleInfoOfTheLocalKey() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        VKeyCertInfo key = downloadOwnerKey(sdk, System.currentTimeMillis() - HOUR, System.currentTimeMillis() + HOUR);
        AtomicReference<ResponseBleConnInfo> info = new AtomicReference<>();
        sdk.getRemoteCarMngInst().reqBleInfo(key.getId(), into(info));
        assertEquals("C0:FF:EE:00:00:01", info.get().getMac());
        assertEquals(key.getServiceUUID(), info.get().getServiceUUID());
        sdk.getRemoteCarMngInst().reqBleInfo(key.getId() + 100, into(info));
        assertEquals("3001", info.get().getCode());
    }

    @Test
    public void keyPastItsValidityIsRefusedAndExpires() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        long now = System.currentTimeMillis();
        VKeyCertInfo key = downloadOwnerKey(sdk, now - HOUR, now + 10_000);
        AtomicReference<ResponseHeader> failure = new AtomicReference<>();
        sdk.getLocalKeyMngInst().startU2f(key.getId(), into(failure));
        waitUntil(() -> sdk.getLocalKeyMngInst().getKey(key.getId()).getLifeCycle() == LocalVkeyLifeCycle.AVAIL.getValue());
        waitUntil(() -> System.currentTimeMillis() > Long.parseLong(key.getTimeStop()) + 1000);
        AtomicReference<ResponseReqValidCert> refused = new AtomicReference<>();
        sdk.getRemoteCarMngInst().reqOperate(key.getId(), OpMcuVkType.DOOR_OPEN, true, into(refused));
        assertEquals("4006", await(refused).getCode());
        assertEquals(LocalVkeyLifeCycle.EXPIRED.getValue(), sdk.getLocalKeyMngInst().getKey(key.getId()).getLifeCycle());
    }

    @Test
    public void offlineCounterUsedUpUntilOnlineAgain() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        VKeyCertInfo key = activeOwnerKey(sdk);
        while (sdk.getLocalKeyMngInst().getOfflineCounter() > 0) {
            sdk.getLocalKeyMngInst().decreaseOfflineCounterByOneStep();
        }
        AtomicReference<ResponseReqValidCert> offline = new AtomicReference<>();
        sdk.getRemoteCarMngInst().reqOperate(key.getId(), OpMcuVkType.SEARCH, false, into(offline));
        assertEquals("4008", offline.get().getCode());
        AtomicReference<ResponseReqValidCert> online = new AtomicReference<>();
        sdk.getRemoteCarMngInst().reqOperate(key.getId(), OpMcuVkType.SEARCH, true, into(online));
        assertEquals("0", await(online).getCode());
        assertEquals(50, sdk.getLocalKeyMngInst().getOfflineCounter());
    }
}

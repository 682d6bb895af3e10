package com.velrovia.vkeyapp.vkeytools.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrovia.vkeyapp.vkeytools.beans.NeedApproveItem;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;
import com.velrovia.vkeyapp.vkeytools.types.LocalVkeyLifeCycle;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class LocalKeyManageImplTest extends VkeyTestSupport {

    private static VKeyCertInfo localKey(String reqId, String keyType, LocalVkeyLifeCycle lifeCycle, long start, long stop) {
        VKeyCertInfo key = new VKeyCertInfo();
        key.setReqId(reqId);
        key.setKeyType(keyType);
        key.setSerialNumber("SN" + reqId);
        key.setLifeCycle(lifeCycle.getValue());
        key.setTimeStart(String.valueOf(start));
        key.setTimeStop(String.valueOf(stop));
        return key;
    }

    @Test
    public void localStoreMovesLifecyclesByTime() throws Exception {
        LocalKeyManageImpl local = initBehindLicence().getLocalKeyMngInst();
        long now = System.currentTimeMillis();
        local.addKey(localKey("r1", "2", LocalVkeyLifeCycle.UNEFFECTIVE, now - HOUR, now + HOUR));
        local.addKey(localKey("r2", "2", LocalVkeyLifeCycle.AVAIL, now - 2 * HOUR, now - HOUR));
        local.addKey(localKey("r3", "1", LocalVkeyLifeCycle.UNEFFECTIVE, now + HOUR, now + 2 * HOUR));
        assertEquals("r1", local.getFilterKeys(LocalVkeyLifeCycle.AVAIL).get(0).getReqId());
        assertEquals(LocalVkeyLifeCycle.EXPIRED.getValue(), local.getBySn("SNr2").getLifeCycle());
        assertEquals(LocalVkeyLifeCycle.UNEFFECTIVE.getValue(), local.getByReqId("r3").getLifeCycle());
        assertEquals(3, local.getAll().size());

        VKeyCertInfo back = local.getByReqId("r2");
        back.setLifeCycle(LocalVkeyLifeCycle.AVAIL.getValue());
        assertEquals(LocalVkeyLifeCycle.EXPIRED.getValue(), local.update(back).getLifeCycle());
        assertEquals(LocalVkeyLifeCycle.EXPIRED.getValue(), local.getKey(back.getId()).getLifeCycle());

        local.addNeedApproveItem(new NeedApproveItem("r9", "{}"));
        assertEquals("r9", local.getAllNeedApproveItems().get(0).getReqId());
        assertEquals(50, local.getOfflineCounter());
        assertEquals(49, local.decreaseOfflineCounterByOneStep());
        local.resetOffLine();
        local.clearAll();
        assertNull(local.getByReqId("r1"));
    }

    @Test
    public void removeAndReturnKeysTellTheServer() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        long now = System.currentTimeMillis();
        VKeyCertInfo removed = downloadOwnerKey(sdk, now - HOUR, now + HOUR);
        VKeyCertInfo returned = downloadOwnerKey(sdk, now - HOUR, now + HOUR);
        LocalKeyManageImpl local = sdk.getLocalKeyMngInst();

        AtomicReference<ResponseHeader> gone = new AtomicReference<>();
        local.removeLocalKey(removed.getId(), into(gone));
        assertEquals("0", gone.get().getCode());
        waitUntil(() -> "REVOKE_ACKED".equals(server.request(removed.getReqId()).state));
        local.removeLocalKey(removed.getId(), into(gone));
        assertEquals("3001", gone.get().getCode());

        server.failNext("/ackVkeyReturn", "10157");
        AtomicReference<ResponseHeader> back = new AtomicReference<>();
        local.returnVKey(new int[]{returned.getId()}, into(back));
        assertEquals("0", await(back).getCode());
        assertEquals("RETURNED", server.request(returned.getReqId()).state);
        assertEquals(LocalVkeyLifeCycle.RETURN.getValue(), local.getKey(returned.getId()).getLifeCycle());
        assertTrue(local.getDeleteUnSync() == null || local.getDeleteUnSync().isEmpty());
    }
}

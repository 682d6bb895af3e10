package com.velrovia.vkeyapp.vkeytools.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrovia.vkeyapp.standin.VkeyKeyServer;
import com.velrovia.vkeyapp.vkeytools.beans.ApproveInfo;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseAckGetCert;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseCheckInfos;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseGetCarInfos;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseGetNotifySignFinal;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseGetUserInfos;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseReqVkey;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseSharedKeyIds;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseSvrVkeyInfo;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;
import com.velrovia.vkeyapp.vkeytools.types.ApproveType;
import com.velrovia.vkeyapp.vkeytools.types.LocalVkeyLifeCycle;
import com.velrovia.vkeyapp.vkeytools.types.SdkNotifType;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class RemoteKeyManageImplTest extends VkeyTestSupport {

    @Test
    public void applyForKeyStoresTheRequestLocally() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        long now = System.currentTimeMillis();
        AtomicReference<ResponseReqVkey> applied = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().reqVkey(keyInfo("1", now, now + HOUR), into(applied));
        assertEquals("0", await(applied).getCode());
        VkeyKeyServer.KeyRequest request = server.request(applied.get().getReqId());
        assertEquals(VIN, request.vin);
        assertEquals(now / 1000, request.start);
        assertNotNull(sdk.getLocalKeyMngInst().getByReqId(request.reqId));

        AtomicReference<ResponseAckGetCert> cert = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().doAckGetCert(request.reqId, into(cert));
        assertEquals("0", await(cert).getCode());
        assertEquals(request.validType, sdk.getLocalKeyMngInst().getByReqId(request.reqId).getValidType());
    }

    @Test
    public void downloadParsesTheCertificateAndSecondDownloadIsFinished() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        VKeyCertInfo key = downloadOwnerKey(sdk, System.currentTimeMillis() - HOUR, System.currentTimeMillis() + HOUR);
        VkeyKeyServer.KeyRequest request = server.request(key.getReqId());
        assertEquals(request.sn, key.getSerialNumber());
        assertEquals(LocalVkeyLifeCycle.U2F.getValue(), key.getLifeCycle());
        assertEquals(String.valueOf(request.stop * 1000), key.getTimeStop());
        assertEquals("U2F", key.getValidType());

        AtomicReference<ResponseAckGetCert> again = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().doAckGetCert(key.getReqId(), into(again));
        assertEquals("10154", await(again).getCode());
        assertTrue(told(SdkNotifType.VKEY_STATUS_FINISHED));
    }

    @Test
    public void pollAcksARevokedKey() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        VKeyCertInfo key = downloadOwnerKey(sdk, System.currentTimeMillis() - HOUR, System.currentTimeMillis() + HOUR);
        server.revoke(key.getReqId());
        AtomicReference<ResponseCheckInfos> updates = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().doCheck(into(updates));
        assertEquals("0", await(updates).getCode());
        waitUntil(() -> told(SdkNotifType.VKEY_ASK_REVOKE));
        assertEquals("REVOKE_ACKED", server.request(key.getReqId()).state);
        assertEquals(LocalVkeyLifeCycle.REVOKED.getValue(), sdk.getLocalKeyMngInst().getKey(key.getId()).getLifeCycle());
    }

    /** the owner of an active key polls and fetches another user's share request for the car */
    private String pendingShare(GdVkeySdkImpl sdk) {
        activeOwnerKey(sdk);
        long now = System.currentTimeMillis() / 1000;
        String shareId = server.requestShare(VIN, "friend-token", "13900000000", now, now + 3600);
        AtomicReference<ResponseCheckInfos> updates = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().doCheck(into(updates));
        assertArrayEquals(new String[]{shareId}, await(updates).getApproveIds());
        AtomicReference<ResponseGetNotifySignFinal> pending = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().getNotifySign(new String[]{shareId}, into(pending));
        assertEquals("0", await(pending).getCode());
        return shareId;
    }

    @Test
    public void ownerApprovesAShareRequest() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        String shareId = pendingShare(sdk);
        long now = System.currentTimeMillis() / 1000;
        assertNotNull(sdk.getLocalKeyMngInst().getNeedApproveItem(shareId));

        ApproveInfo approveInfo = new ApproveInfo();
        approveInfo.setAuthType("1");
        approveInfo.setLimitType("0");
        approveInfo.setLimitCounts("0");
        approveInfo.setTimeStart(String.valueOf(now));
        approveInfo.setTimeStop(String.valueOf(now + 1800));
        AtomicReference<ResponseHeader> approved = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().doApprove(shareId, approveInfo, ApproveType.AGREE, into(approved));
        assertEquals("0", await(approved).getCode());
        assertEquals("APPROVED", server.request(shareId).state);
        assertEquals(now + 1800, server.request(shareId).stop);
        assertNull(sdk.getLocalKeyMngInst().getNeedApproveItem(shareId));
    }

    @Test
    public void sharedKeysAreListedShownAndRevoked() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        String shareId = pendingShare(sdk);
        AtomicReference<ResponseHeader> approved = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().doApprove(shareId, new ApproveInfo(), ApproveType.AGREE, into(approved));
        assertEquals("0", await(approved).getCode());
        String sn = server.holderDownloads(shareId);

        AtomicReference<ResponseSharedKeyIds> ids = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().getSharedKeysList(into(ids));
        assertArrayEquals(new String[]{shareId}, await(ids).getSharedIds());
        AtomicReference<ResponseSvrVkeyInfo> details = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().getShareKeyInfo(new String[]{shareId}, into(details));
        assertEquals("friend-token", await(details).getvKeyInfos()[0].getUserToken());
        AtomicReference<ResponseHeader> revoked = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().revokeSharedKey(new String[]{sn}, into(revoked));
        assertEquals("0", await(revoked).getCode());
        assertEquals("REVOKED", server.request(shareId).state);
    }

    @Test
    public void sampleCarAndUserData() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        AtomicReference<ResponseGetCarInfos> cars = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().getCarInfos(into(cars));
        assertEquals("brand", cars.get().getCars()[0].getBrand());
        AtomicReference<ResponseGetUserInfos> users = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().getUserInfos(into(users));
        assertEquals("username", users.get().getUsers()[0].getUsername());
    }

    @Test
    public void serverErrorCodeAndWrongSignatureReachTheCaller() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        long now = System.currentTimeMillis();
        server.failNext("/reqVkey", "10130");
        AtomicReference<ResponseReqVkey> refused = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().reqVkey(keyInfo("1", now, now + HOUR), into(refused));
        assertEquals("10130", await(refused).getCode());

        server.signNextWrongly();
        AtomicReference<ResponseReqVkey> forged = new AtomicReference<>();
        sdk.getRemoteKeyMngInst().reqVkey(keyInfo("1", now, now + HOUR), into(forged));
        assertEquals("2006", await(forged).getCode());
    }
}

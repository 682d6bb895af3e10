package com.velrovia.vkeyapp.vkeytools.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.com.forpro.guard.handlers.CYWALLController;
import com.com.forpro.guard.tools.ByteArrayUtils;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;

import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class InitRegisterTest extends VkeyTestSupport {

    @Test
    public void initStopsAtLicenceAndRegistrationBehindItRuns() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        String cywallId = CYWALLController.getInstance().CYWALL_getID();
        assertEquals(cywallId, CywallSecureStorage.getInstance().getCywallId());
        assertNotNull(CywallSecureStorage.getInstance().read("jwtToken"));
        // the facade's (appKey, context, userId, serverBasePath, TAroot) reach init by name
        assertEquals("user-token-1", server.userToken(cywallId));
        assertEquals(ByteArrayUtils.bytesToHexString(MessageDigest.getInstance("SHA-256").digest("user-1".getBytes())),
                CywallSecureStorage.getInstance().read("userIdHashData"));
        assertNotNull(sdk.getRemoteKeyMngInst());
        waitUntil(() -> server.equipment(cywallId) != null);
        assertEquals(cywallId, server.equipment(cywallId).getString("cywallid"));
    }

    @Test
    public void sameUserIsCheckedAnotherUserReplacesTheRegistration() throws Exception {
        GdVkeySdkImpl sdk = initBehindLicence();
        VKeyCertInfo key = downloadOwnerKey(sdk, System.currentTimeMillis() - HOUR, System.currentTimeMillis() + HOUR);
        String cywallId = CywallSecureStorage.getInstance().getCywallId();

        sdk = initBehindLicence("user-1", "user-token-1");
        assertNotNull(sdk.getLocalKeyMngInst().getByReqId(key.getReqId()));

        sdk = initBehindLicence("user-2", "user-token-2");
        assertEquals("user-token-2", server.userToken(cywallId));
        assertNull(sdk.getLocalKeyMngInst().getByReqId(key.getReqId()));
    }

    @Test
    public void missingArgumentIsBadParameter() {
        AtomicReference<ResponseHeader> answer = new AtomicReference<>();
        new GdVkeySdkInst("app-key", context, "user-1", null, "user-token-1", car, into(answer));
        assertEquals("1004", await(answer).getCode());
    }
}

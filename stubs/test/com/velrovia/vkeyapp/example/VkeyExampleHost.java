// Example host app (no stand-in), run under Robolectric: creates the SDK with a context, the key server's URL and the virtual car, and applies for a car key.
package com.velrovia.vkeyapp.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.com.forpro.guard.handlers.ShadowCYWALLController;
import com.velrovia.vkeyapp.standin.BehindLicence;
import com.velrovia.vkeyapp.standin.VirtualCar;
import com.velrovia.vkeyapp.standin.VkeyKeyServer;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseReqVkey;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyInfo;
import com.velrovia.vkeyapp.vkeytools.impl.GdVkeySdkImpl;
import com.velrovia.vkeyapp.vkeytools.impl.GdVkeySdkInst;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowCYWALLController.class)
public class VkeyExampleHost {

    @Test
    public void run() throws Exception {
        VkeyKeyServer server = new VkeyKeyServer();
        String url = server.start();
        server.addCar("LVEXAMPLE0000001", "C0:FF:EE:00:00:02");
        AtomicReference<ResponseHeader> init = new AtomicReference<>();
        new GdVkeySdkInst("example-app", RuntimeEnvironment.getApplication(), "alice", url, "alice-token", new VirtualCar(), init::set);
        System.out.println("init: " + answer(init).getCode() + " " + init.get().getMsg());
        init.set(null);
        BehindLicence.continueInit(GdVkeySdkImpl.getInstance());
        System.out.println("registered behind the licence check: " + answer(init).getCode());

        VKeyInfo key = new VKeyInfo();
        key.setKeyType("1");
        key.setVin("LVEXAMPLE0000001");
        key.setAuthType("15");
        key.setLimitType("0");
        key.setLimitCounts("0");
        key.setTimeStart(String.valueOf(System.currentTimeMillis()));
        key.setTimeStop(String.valueOf(System.currentTimeMillis() + 86_400_000L));
        key.setSignerId("alice");
        key.setUserToken("alice-token");
        key.setPhone("13800000000");
        AtomicReference<ResponseReqVkey> applied = new AtomicReference<>();
        GdVkeySdkImpl.getInstance().getRemoteKeyMngInst().reqVkey(key, applied::set);
        System.out.println("apply for a key: code " + answer(applied).getCode() + ", reqId " + applied.get().getReqId()
                + ", validType " + applied.get().getValidType());
        server.stop();
    }

    private static <T> T answer(AtomicReference<T> answer) throws InterruptedException {
        while (answer.get() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        return answer.get();
    }
}

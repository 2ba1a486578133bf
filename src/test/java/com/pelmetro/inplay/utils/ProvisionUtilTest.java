/*
 * Checks that ProvisionUtil.provisioning returns a supported and provisioned WidevineCapability,
 * both from a worker thread and from the main thread. The worker case needs the main looper idled
 * from the test thread so the posted work can run. FrameworkMediaDrm.resetProvisioning is called
 * before each call so that each one has to provision again.
 */
package com.pelmetro.inplay.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.exoplayer2.drm.FrameworkMediaDrm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ProvisionUtilTest {

    @Test
    public void provisionsThroughTheServerOffTheMainThreadAndDoesNotHangOnIt() throws Exception {
        StubServers.start();
        FrameworkMediaDrm.resetProvisioning();
        // A one-element array lets the lambda store the worker's result where the test thread can
        // read it.
        final WidevineCapability[] result = new WidevineCapability[1];
        Thread caller = new Thread(() -> result[0] = ProvisionUtil.provisioning());
        caller.start();
        // The work runs on the main looper while the caller waits for its value.
        for (int i = 0; i < 200 && caller.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(25);
        }
        assertFalse(caller.isAlive());
        assertTrue(result[0].isSupported() && result[0].isProvisioned());

        // On the main thread itself it runs at once instead of waiting on itself.
        FrameworkMediaDrm.resetProvisioning();
        // This call is made from the test thread, which is the main looper's thread here.
        assertTrue(ProvisionUtil.provisioning().isProvisioned());
    }
}

/*
 * Runs WidevineHandler against StubServers and records every DrmListener callback as a string: a
 * lease becomes "lease N" and an error is kept as its message. checkLocally uses the constructor
 * with two true flags and reads the result at once, while acquire calls checkRights and polls
 * until the expected number of answers has arrived. Together they walk one asset through no
 * rights, acquired, removed and acquired again, and then an unknown asset.
 */
package com.pelmetro.inplay.cwv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.zenvovio.inplaysample.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class WidevineHandlerTest {
    /**
     * The callbacks may add to this list from other threads while the test thread polls it, so a
     * copy-on-write list is used.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final WidevineHandler.DrmListener listener = new WidevineHandler.DrmListener() {
        @Override
        public void onRightsAcquired(int leaseDurationInS) {
            results.add("lease " + leaseDurationInS);
        }

        @Override
        public void onError(String exception) {
            results.add(exception);
        }
    };

    private String checkLocally(Context context, String url) {
        results.clear();
        new WidevineHandler(context, url, true, true, listener);
        // Reading index 0 straight away relies on this constructor reporting through the listener
        // before it returns.
        return results.get(0);
    }

    private List<String> acquire(WidevineHandler handler, String url, int answers) throws InterruptedException {
        assertTrue(handler.isWidevineSupported());
        results.clear();
        // A return value of 0 means the request was accepted. The lease or error comes later
        // through the listener.
        assertEquals(0, handler.checkRights(Build.SERIAL, Constants.PORTAL_KEY, "WVCustomProductId", Constants.DRM_SERVER_KEY, url));
        // Waits up to about 4 s, 200 rounds of 20 ms, for the given number of callbacks.
        for (int i = 0; i < 200 && results.size() < answers; i++) {
            Thread.sleep(20);
        }
        return results;
    }

    @Test
    public void checksAcquiresAndRemovesRights() throws Exception {
        StubServers.start();
        Context context = RuntimeEnvironment.getApplication();
        String url = Constants.CLASSIC_VIDEO_URL;
        WidevineHandler.revokeAllRights(context);
        assertEquals("Rights is not acquired", checkLocally(context, url));

        // A day's licence, as the sample app's download4CWV asks
        assertTrue(acquire(new WidevineHandler(context, url, listener), url, 1).get(0).matches("lease 86(39\\d|400)"));
        assertTrue(checkLocally(context, url).matches("lease 86(39\\d|400)"));

        new WidevineHandler(context, listener).removeRights(url);
        assertEquals("Rights is not acquired", checkLocally(context, url));
        // A handler made without a location reports on the asset it asked for
        assertTrue(acquire(new WidevineHandler(context, listener), url, 1).get(0).matches("lease 86(39\\d|400)"));

        url = Constants.SERVER + "/content/classic/unknown.wvm";
        // An unknown asset produces two callbacks in this order: the failed DRM info and then the
        // missing rights.
        assertEquals("[Acquire DRM info failed., Rights not acquired]",
                acquire(new WidevineHandler(context, url, listener), url, 2).toString());
    }
}

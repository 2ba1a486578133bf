/*
 * The sample app's start in Robolectric, its host here: starts the stand-in servers, creates the
 * launcher activity from the launcher intent as the system would, and reports what came up.
 * Run it with the README's start command; it is not one of the tests (`mvn test` skips it).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;


import com.zenvovio.inplaysample.MainActivity;
import com.zenvovio.inplaysample.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SampleApp {

    @Test
    public void start() throws Exception {
        String server = StubServers.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int i = 0; i < 50 && MainActivity.adScheduler.getAdScheduleTimesS() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webView));
        System.out.println("== Sample app ==");
        System.out.println("stand-in servers:  " + server);
        System.out.println("launcher activity: " + activity.getComponentName().getClassName()
                + (activity.isFinishing() ? " (finishing)" : " (resumed)"));
        System.out.println("page:              " + page.getLastLoadedUrl());
        System.out.println("page bridge:       " + MainActivity.JS_BRIDGE + " -> "
                + page.getJavascriptInterface(MainActivity.JS_BRIDGE));
        System.out.println("ad schedule (s):   " + Arrays.toString(MainActivity.adScheduler.getAdScheduleTimesS()));
        System.out.println("progress line:     '" + ((TextView) activity.findViewById(R.id.downloadProgress)).getText() + "'");
    }
}

/*
 * Hosts the sample page in a WebView with JavaScriptInterface bound as the INPLAY object, creates
 * the shared AdScheduler and shows download progress text. The static current reference lets
 * updateProgress and downloadFinished, callable from any thread, reach the live instance's
 * TextView through runOnUiThread.
 */
package com.zenvovio.inplaysample;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmetro.inplay.vast.AdScheduler;
import com.pelmetro.logger.InShow;

/**
 * The sample's start: the sample page with the JavaScript bridge, and the download progress.
 */
public class MainActivity extends AppCompatActivity {

    /** The name under which the sample page reaches JavaScriptInterface. */
    public static final String JS_BRIDGE = "INPLAY";

    /** Shared with PlayerActivity, which routes its ad requests to itself. */
    public static AdScheduler adScheduler;

    /**
     * Set in onCreate and cleared in onDestroy only by the instance it points to, so a newer
     * instance's reference survives an older instance's teardown.
     */
    private static MainActivity current;

    private TextView mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First, so the log file goes under this app's files folder.
        InShow.getLogger(getApplicationContext(), MainActivity.class);

        setContentView(R.layout.activity_main);
        mProgress = findViewById(R.id.downloadProgress);
        current = this;

        // Replaced on every onCreate, so the static field holds the newest instance's scheduler.
        adScheduler = new AdScheduler(getApplicationContext(), Constants.AD_SCHEDULE_URL, "*");

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavaScriptInterface(this), JS_BRIDGE);
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onDestroy() {
        if (current == this)
            current = null;
        super.onDestroy();
    }

    public static void updateProgress(final int percentage) {
        show("Downloading: " + percentage + " %");
    }

    public static void downloadFinished() {
        show("Download finished");
    }

    private static void show(final String text) {
        // Read once into a local, so an onDestroy clearing current cannot null it between the
        // check and the post; with no live activity the text is dropped.
        final MainActivity activity = current;
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.mProgress.setText(text);
            }
        });
    }
}

/*
 * Plays one video in a full-screen activity, switching between VAST ads and content, and hosts a
 * chat web page next to the player. onCreate reads the video, subtitle and ad URLs from a view
 * URI's query parameters or from the extras set by makeIntent. After root and developer-mode
 * checks it starts either a pre-roll through showAdPlayer or content through showPlayer. Both add
 * their fragment to video_holder under their own tag, and the ad listeners remove the ad and
 * restore content when it ends. The AdScheduler shared from MainActivity requests mid-rolls and
 * records played slots. A connectivity receiver relaunches the activity when a classic stream
 * failed to start.
 */
package com.zenvovio.inplaysample;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmetro.adlib.AdLayout;
import com.pelmetro.inplay.PelmetroPlayerFragment;
import com.pelmetro.inplay.StatusListener;
import com.pelmetro.inplay.cwv.PelmetroCWVFragment;
import com.pelmetro.inplay.mwv.PelmetroMWVFragment;
import com.pelmetro.inplay.utils.BandwidthIssueDetector;
import com.pelmetro.inplay.utils.NetworkChangeReceiver;
import com.pelmetro.inplay.utils.SecurityUtils;
import com.pelmetro.inplay.vast.AdScheduler;
import com.pelmetro.inplay.vast.VastAdFragment;
import com.pelmetro.inplay.vast.VideoPlayerController;
import com.pelmetro.logger.InShow;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity implements NetworkChangeReceiver.NetworkStateReceiverListener {

    /**
     * Tags used to find and remove the two fragments, which take turns in the single
     * R.id.video_holder container.
     */
    private static final String AD_FRAG_TAG = "AD";
    private static final String INPLAY_FRAG_TAG = "INPLAY";
    static final String TAG = "INPLAYPlayer";

    /**
     * Request code for the system Settings screen opened from the developer-mode dialog and
     * matched in onActivityResult.
     */
    public static final int REQ_SETTINGS = 0;

    /**
     * Milliseconds networkAvailable waits before running relaunchPlayer.
     */
    private static final long RETRY_DELAY = 3000;
    
    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes; used as the maximum buffer length only on the DASH
     * branch of showPlayer.
     */
    private static final int MAX_BUFFERED_DURATION_IN_MS = 2 * 60 * 1000;
    
    private WebView mWebView;
    private String mVideoUrl, mSubtitleUrl, mAdUrl, mSponsor;
    private Handler mHandler = new Handler();
    /**
     * Starts true and is cleared only when no content fragment could be built or an error arrives
     * at position 0; networkAvailable reads it to decide on a relaunch.
     */
    private boolean isPlaying = true;
    private Logger logger = InShow.getLogger(PlayerActivity.class);

    /**
     * Set after returning from Settings and used once by onResume to build the player, then
     * cleared.
     */
    private boolean mShowPlayerAfterResume = false;
    /**
     * True from an ad's onAdStarted until it finishes or fails; showAdPlayer ignores new requests
     * while it is set.
     */
    private boolean mAdIsStarted = false;

	/**
	 * Kept while an ad plays, so after a mid-roll the same fragment is added back and resumed
	 * instead of a new one being built.
	 */
	private PelmetroPlayerFragment playerFragment;
	/**
	 * Created on the first ad request and reused for every later slot.
	 */
	private VastAdFragment vastAdFragment;
    private AdLayout mAdLayout;
    private AdScheduler adScheduler;

    private NetworkChangeReceiver networkChangeReceiver;
    private BandwidthIssueDetector.BandwidthIssueListener bandwidthIssueListener;

    /**
     * The scheduler calls this when a slot is due; the request is dropped unless Constants.AD_ON
     * is set.
     */
    protected AdScheduler.AdSchedulerListener mAdSchedulerListener = new AdScheduler.AdSchedulerListener() {
        public void onRequestAd(String adUrl) {

            if (Constants.AD_ON) {
                showAdPlayer(adUrl);
            }
        }
    };

    protected VideoPlayerController.VastAdPlaybackListener vastAdPlaybackListener = new VideoPlayerController.VastAdPlaybackListener() {
        public void onAdStarted() {
            mAdIsStarted = true;
            logger.info("INPLAYPlayerAdStarted");
        }

        public void onAdFinished() {
            logger.info("INPLAYPlayerAdFinished");

            // The ad fragment is removed first so that video_holder is free before content is
            // added back.
            if (getSupportFragmentManager().findFragmentByTag(AD_FRAG_TAG) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(AD_FRAG_TAG)).commit();
            }

            adScheduler.updatePlayedStatus();

	        // After a mid-roll the paused content fragment exists and is re-added and resumed.
	        // After a pre-roll none exists yet, so showPlayer builds it.
	        if (playerFragment != null) {
		        getSupportFragmentManager().beginTransaction().add(R.id.video_holder, playerFragment, INPLAY_FRAG_TAG).commit();
		        playerFragment.resume();
	        } else {
		        showPlayer();
	        }

            mAdIsStarted = false;
        }

        public void onAdError(int percentPlayed, String errorDescription) {
            logger.error("INPLAYPlayerAdError " + percentPlayed + " " + errorDescription);
            Toast.makeText(PlayerActivity.this, errorDescription, Toast.LENGTH_SHORT).show();
            // As after a finished ad, the ad fragment leaves video_holder, so the next ad can be added.
            if (getSupportFragmentManager().findFragmentByTag(AD_FRAG_TAG) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(AD_FRAG_TAG)).commit();
            }
            // A failed slot counts as done, as a finished one does, so later mid-rolls still play.
            adScheduler.updatePlayedStatus();
            // On error, a fresh content player is built rather than the paused one being resumed.
            showPlayer();
            mAdIsStarted = false;
        }
    };

    /**
     * Listener for the AdLayout ad path; both outcomes empty and drop the layout before starting
     * content with showPlayer.
     */
    protected AdLayout.AdPlaybackListener adPlaybackListener = new AdLayout.AdPlaybackListener() {
        public void onAdStarted() {
            mAdIsStarted = true;
            logger.info("INPLAYPlayerAdStarted");
        }

        public void onAdFinished() {
            logger.info("INPLAYPlayerAdFinished");
            mAdLayout.removeAllViews();
            mAdLayout = null;

            showPlayer();
        }

        public void onAdError(MediaPlayer mediaPlayer, int what, int extra) {
            logger.error("INPLAYPlayerAdError " + mediaPlayer + " " + what + " " + extra);
            mAdLayout.removeAllViews();
            mAdLayout = null;
            Toast.makeText(PlayerActivity.this, "Failed to load ad", Toast.LENGTH_SHORT).show();
            showPlayer();
        }
    };

    /**
     * The extra keys set here must match the ones read in the extras branch of onCreate.
     */
    public static Intent makeIntent(Context context, String videoUrl, String subtitlesUrl, String adUrl) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("subtitlesUrl", subtitlesUrl);
        intent.putExtra("adUrl", adUrl);
        intent.putExtra("videoUrl", videoUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads MainActivity's static scheduler, so it must already be set when this activity
        // starts; the next line calls it directly.
        adScheduler = MainActivity.adScheduler;
        adScheduler.setAdSchedulerListener(mAdSchedulerListener);

        setContentView(R.layout.activity_player);

        if (getIntent().getData() != null) {
            Uri intentUri = getIntent().getData();
            mVideoUrl = intentUri.getQueryParameter("url");

            if (mVideoUrl == null) {
                mVideoUrl = intentUri.toString();
            }

            // replaceFirst treats the scheme string as a regular expression and rewrites only its
            // first match followed by "://".
            mVideoUrl = mVideoUrl.replaceFirst(getString(R.string.int_uri_scheme) + "://", "http://");

            if (mVideoUrl != null && !mVideoUrl.startsWith("http://") && !mVideoUrl.startsWith("https://"))
                mVideoUrl = "http://" + mVideoUrl;

            mSubtitleUrl = intentUri.getQueryParameter("subtitles");

            if (mSubtitleUrl != null && !mSubtitleUrl.startsWith("http://") && !mSubtitleUrl.startsWith("https://"))
                mSubtitleUrl = "http://" + mSubtitleUrl;

            mAdUrl = intentUri.getQueryParameter("ad");

            if (mAdUrl != null && !mAdUrl.startsWith("http://") && !mAdUrl.startsWith("https://"))
                mAdUrl = "http://" + mAdUrl;

            mSponsor = intentUri.getQueryParameter("sponsor");

        } else {

            // Extras path; the fields are still null at this point in onCreate, so each check
            // passes and the extra is read.
            if (mVideoUrl == null) {
                mVideoUrl = getIntent().getStringExtra("videoUrl");
            }

            if (mSubtitleUrl == null) {
                mSubtitleUrl = getIntent().getStringExtra("subtitlesUrl");
            }

            if (mAdUrl == null) {
                mAdUrl = getIntent().getStringExtra("adUrl");
            }

        }

        // The media id is the MD5 of the video URL, so the same URL always gives the same id.
        InShow.setMediaId(SecurityUtils.MD5(mVideoUrl));

        // A rooted device only gets a warning dialog; the checks below still run and playback can
        // start.
        if (SecurityUtils.isDeviceRooted()) showRooted();
        // Check ad URL
        // If it's there, then show the ad player
        if (SecurityUtils.isDevelopmentModeEnabled(getApplicationContext())) {
            // No playback starts on this branch; content waits for the return from Settings
            // through onActivityResult and onResume.
            showADBEnabled();
        } else if (mAdUrl != null) {
            logger.info("INPLAYPlayerContentUrl: " + mVideoUrl);
            // Content is not started on the pre-roll path; onAdFinished or onAdError starts it
            // once the ad ends.
            if (adScheduler.hasPreRollToPlay()) {
                adScheduler.setPlayedAdSchedules(0);
                showAdPlayer(adScheduler.getAdSchedulePool()[0]); // Pre-roll ad has the index of 0 in the pool
            } else {
                showPlayer();
            }
        } else {
            showPlayer();
        }

        // The detector holds its listeners weakly, so this activity keeps the one it registers.
        BandwidthIssueDetector.addBandwidthIssueListener(bandwidthIssueListener = new BandwidthIssueDetector.BandwidthIssueListener() {
            @Override
            public void onBandwidthIssue() {
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
                builder.setMessage(R.string.int_bandwidthIssue_warning)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        logger.info("INPLAYPlayer PlayerActivity is created.");

        // Registered for connectivity broadcasts with this activity as the listener, and
        // unregistered in onDestroy.
        networkChangeReceiver = new NetworkChangeReceiver();
        networkChangeReceiver.addListener(this);
        registerReceiver(networkChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Order matters: the ad guard, then pausing and detaching content, then attaching the ad
     * fragment, then loading the ad URL into it.
     */
    private void showAdPlayer(String adUrl) {
        if (mAdIsStarted) return;

	    // Content is paused before its fragment is detached, so the same object can be resumed
	    // once the ad ends.
	    if (playerFragment != null) playerFragment.pause();

	    if (getSupportFragmentManager().findFragmentByTag(INPLAY_FRAG_TAG) != null) {
		    getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(INPLAY_FRAG_TAG)).commit();
	    }

	    if (vastAdFragment == null) {
		    vastAdFragment = new VastAdFragment(vastAdPlaybackListener);
	    }

	    getSupportFragmentManager().beginTransaction().add(R.id.video_holder, vastAdFragment, AD_FRAG_TAG).commit();
	    vastAdFragment.loadVideo(adUrl);
    }

    private String getAndroidId(){
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

	/**
	 * Returns the app's versionName, or "N/A" when the package lookup throws.
	 */
	private String getINPLAYVer() {
		String versionName = "N/A";
		try {
			versionName = getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnf) {
			nnf.printStackTrace();
		}

		return versionName;
	}

    /**
     * Each call builds and adds a new content fragment. It sets the status listener, watermark and
     * duration request first, then sets up the inline chat WebView.
     */
    protected void showPlayer() {
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        logger.info("INPLAYPlayer Entered showPlayer()");


	    // The URL picks the player. A URL ending in ".mpd" or "ts", or starting with "udp", gets
	    // the modular DRM player with the two-minute buffer. One ending in ".m3u8" gets the same
	    // player class without DRM arguments. Anything else gets the classic player with subtitles
	    // and DRM keys. For example, "x.m3u8" fails the first test, since it ends in "u8", and
	    // takes the HLS branch.
	    if (isDashContent(mVideoUrl)) {
		    playerFragment = PelmetroMWVFragment.newInstance(mVideoUrl, Constants.MODULAR_DRM_SERVER, Constants.CUSTOM_DATA, true);
		    playerFragment.setMaxBufferLength(MAX_BUFFERED_DURATION_IN_MS, true);
	    } else if (isHLSContent(mVideoUrl)) {
		    playerFragment = PelmetroMWVFragment.newInstance(mVideoUrl, null);
	    } else {
		    playerFragment = PelmetroCWVFragment.newInstance(mVideoUrl, mSubtitleUrl, Constants.PORTAL_KEY, Constants.DRM_SERVER_KEY, null, true);
	    }

	    // When no fragment was built, playback counts as not started, so a later networkAvailable
	    // can relaunch a classic stream.
	    if (playerFragment == null) {
		    isPlaying = false;
            Toast.makeText(PlayerActivity.this, "DRM content not found", Toast.LENGTH_SHORT).show();
            return;
        }

	    StatusListener statusListener = new StatusListener() {
		    public void onVideoFinished() {
			    logger.debug("INPLAYPlayerReached onVideoFinished().");

			    Toast.makeText(PlayerActivity.this, "Video finished", Toast.LENGTH_SHORT).show();
		    }

		    public void onError(int errorCode, String errorDesc) {
			    if (errorCode == 5) {
				    Toast.makeText(PlayerActivity.this, "An Internet connection is not available and no attempt can be made to renew rights.", Toast.LENGTH_SHORT).show();
			    } else {
				    Toast.makeText(PlayerActivity.this, "Error " + errorCode + ": " + errorDesc, Toast.LENGTH_SHORT).show();
			    }
			    // An error while the position is still 0 counts as a failed start and arms the
			    // relaunch in networkAvailable.
			    if (playerFragment != null && playerFragment.getCurrentPosition() == 0) {
				    isPlaying = false;
			    }
		    }

		    public void onDurationPlayed(long durationMs) {
			    logger.info("INPLAYPlayerVideo DurationPlayed " + durationMs + " ms");
			    Toast.makeText(PlayerActivity.this, "Duration played: " + durationMs + " ms", Toast.LENGTH_SHORT).show();
		    }

		    public void onPlayerReady() {
			    logger.info("INPLAYPlayerPlayer Ready");
			    // Playback is started and the reached interval is set only while the position is
			    // 0.
			    if (playerFragment != null && playerFragment.getCurrentPosition() == 0) {
				    playerFragment.resume();
				    playerFragment.setPlaybackReachedInterval(Constants.PLAYBACK_REACHED_INTERVAL);
			    }

			    // The slot times go to the player with their count, which is 0 when the times are
			    // null. The scheduler then watches this player, which is how onRequestAd is
			    // reached for mid-rolls.
			    if (playerFragment != null && Constants.AD_ON) {
				    long[] adScheduleTimesS = adScheduler.getAdScheduleTimesS();
				    boolean[] playedAdSchedules = adScheduler.getPlayedAdSchedules();
				    playerFragment.setAdScheduleTimesS(adScheduleTimesS, playedAdSchedules, adScheduleTimesS == null ? 0 : adScheduleTimesS.length);

				    adScheduler.monitorPlayer(playerFragment);
			    }
		    }
	    };

	    playerFragment.setStatusListener(statusListener);
	    playerFragment.setWatermark("INPLAY Demo"); // If no watermark is needed, then ignore this line.
	    playerFragment.setWatermarkSize(Constants.WATERMARK_SIZE);
	    playerFragment.setWatermarkOpacity(Constants.WATERMARK_OPACITY);
	    playerFragment.requestOnDurationPlayed(Constants.REQUEST_DURATION_TIME);
	    getSupportFragmentManager().beginTransaction().add(R.id.video_holder, playerFragment, INPLAY_FRAG_TAG).commit();

        // Inline chat view. Links on the communicator's origin load inside it, others open in an
        // external viewer, and returning true stops the WebView navigating on its own.
        mWebView = findViewById(R.id.chatWebView);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isCommunicatorUrl(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        logger.error("INPLAYPlayer No activity to open " + url);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes this activity's @JavascriptInterface methods, such as returnMsgStatus, to the
        // page under the name PlayerJSInterface.
        mWebView.addJavascriptInterface(this, "PlayerJSInterface");
        // A fully transparent background lets the page overlay the video.
        mWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mWebView.loadUrl(Constants.COMMUNICATOR_SERVER);
        mWebView.setFocusableInTouchMode(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mWebView.requestFocus(View.FOCUS_DOWN);
    }

	/**
	 * Same origin means equal scheme and host, ignoring case, and equal port; a null URL is never
	 * a match. An explicit ":443" gives 443 while a URL with no port gives -1, so those two do not
	 * match.
	 */
	private boolean isCommunicatorUrl(String url) {
		if (url == null) return false;
		Uri base = Uri.parse(Constants.COMMUNICATOR_SERVER);
		Uri target = Uri.parse(url);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort();
	}

	private boolean isHLSContent(String videoUrl) {

		// Pure suffix check on the URL, so a query string after ".m3u8" makes it false.
		return videoUrl.endsWith(".m3u8");
	}

	private boolean isDashContent(String videoUrl) {

		// showPlayer runs this test before isHLSContent, so the DASH branch wins when both could
		// apply.
		return videoUrl.endsWith(".mpd") || videoUrl.endsWith("ts") || videoUrl.startsWith("udp");
	}

    /**
     * The one button opens the system Settings for result; the player waits until this activity is
     * back.
     */
    protected void showADBEnabled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.int_development_mode_dialog_title)
                .setMessage(getString(R.string.int_development_mode_dialog_message))
                .setNeutralButton(getString(R.string.int_development_mode_neutral_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQ_SETTINGS);
                    }
                })
                .create().show();
    }

    /**
     * Warning only; dismissing it does nothing further.
     */
    protected void showRooted() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.int_root_dialog_title)
                .setMessage(getString(R.string.int_root_dialog_message))
                .setNeutralButton(getString(R.string.int_root_dialog_ok), null)
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If developer mode is still on and the int_block_adb_enabled flag is set, the activity
        // closes. Otherwise the player is built in onResume, which runs after this callback.
        if (requestCode == REQ_SETTINGS) {
            if (SecurityUtils.isDevelopmentModeEnabled(getApplicationContext())
                    && getResources().getBoolean(R.bool.int_block_adb_enabled)) {
                Toast.makeText(this, R.string.int_development_mode_dialog_message, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // continue where we left off (we've basically returned from showADBEnabled())
                mShowPlayerAfterResume = true;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        logger.info("INPLAYPlayeronResume");
        // One-shot: the flag is cleared after the player is built, so later resumes do not add
        // another content fragment.
        if (mShowPlayerAfterResume) {
            showPlayer();

            mShowPlayerAfterResume = false;
        }

        // Replays the AdLayout ad from mAdUrl when one had started before the pause.
        if (mAdLayout != null && mAdIsStarted) {
            mAdLayout.play(mAdUrl);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        logger.info("INPLAYPlayeronDestroy");
        // Undoes the two registrations made in onCreate; the inline WebView is released after
        // super.onDestroy.
        unregisterReceiver(networkChangeReceiver);
        BandwidthIssueDetector.removeBandwidthIssueListener(bandwidthIssueListener);

        super.onDestroy();
        releaseWebView(mWebView);
    }

    /**
     * Finishing and restarting with the same intent rebuilds the activity from scratch, so
     * onCreate parses the URLs again and retries playback.
     */
    private Runnable relaunchPlayer = new Runnable() {
        @Override
        public void run() {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    };

    /**
     * Click handler that only logs.
     */
    public void playPause(View view) {
        logger.info("INPLAYPlayerplayPause");
    }

    public void invokeChat(View view) {
        logger.info("INPLAYPlayerinvokeChat");
        // The chat dialog opens only with a connected network; otherwise a toast is shown.
        if (checkInternetConnection(this)) {
            logger.info("INPLAYPlayercheckInternetConnection true");
            invokeChatDialog();
        } else {
            logger.info("INPLAYPlayercheckInternetConnection false");
            Toast.makeText(getApplicationContext(), "No Internet!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pauses content and shows a top-anchored, transparent dialog holding a second communicator
     * WebView. Canceling it releases that view, reloads the inline one and resumes content.
     */
    public void invokeChatDialog() {
        logger.info("INPLAYPlayerinvokeChatDialog");
        playerFragment.pause();
        final Dialog dialog = new Dialog(PlayerActivity.this);
        dialog.getWindow().setGravity(Gravity.TOP);
        RelativeLayout layout = new RelativeLayout(this);
        dialog.setCanceledOnTouchOutside(true);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Returning true from onCheckIsTextEditor lets the soft keyboard attach to this view.
        final WebView wv = new WebView (PlayerActivity.this) {
            @Override
            public boolean onCheckIsTextEditor() {
                return true;
            }
        };

        wv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(this, "PlayerJSInterfacePop");
        wv.loadUrl(Constants.COMMUNICATOR_SERVER);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                view.loadUrl(url);

                // Three seconds after each navigation the nickname and status are pushed into the
                // page that was loaded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCommunicatorStatus(view);
                    }
                }, 3000);

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                // Canceling here also runs the cancel listener below, so content resumes after a
                // load error.
                dialog.cancel();
                Toast.makeText(getApplication(), "Sorry, Communicator is not available now. Please try again later", Toast.LENGTH_LONG).show();
            }
        });
        wv.setBackgroundColor(Color.argb(0, 0, 0, 0));
        wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        wv.requestFocus(View.FOCUS_DOWN);
        // The page's form entries are neither saved nor kept from earlier sessions.
        wv.getSettings().setSaveFormData(false);
        wv.clearFormData();
        layout.addView(wv);
        layout.setBackgroundColor(Color.argb(0, 0, 0, 0));
        layout.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        // The soft input mode is set after show, on the dialog's own window.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setCommunicatorStatus(wv);
            }
        }, 3000);

        // On cancel the popup WebView is destroyed first, then the inline page is reloaded and
        // gets its status after three seconds, and content resumes.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                releaseWebView(wv);
                mWebView.loadUrl(Constants.COMMUNICATOR_SERVER);
                playerFragment.resume();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCommunicatorStatus(mWebView);
                    }
                }, 3000);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Puts back the plain chat icon, replacing the notification icon set by
                        // returnMsgStatus.
                        Button b = findViewById(R.id.intChatButton);
                        b.setBackgroundResource(R.drawable.int_ic_chat);
                    }
                });

            }
        });
    }

    /**
     * Toggles the inline chat view. Content is paused only when the view is shown and is not
     * resumed when it is hidden.
     */
    public void invokeChatBak(View view) {
        if (mWebView.getVisibility() == WebView.VISIBLE) {
            mWebView.setVisibility(WebView.INVISIBLE);
        } else {
            playerFragment.pause();
            mWebView.setVisibility(WebView.VISIBLE);
            mWebView.requestFocus(View.FOCUS_DOWN);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Button b = findViewById(R.id.intChatButton);
                    b.setBackgroundResource(R.drawable.int_ic_chat);
                }
            });
        }
    }

    @JavascriptInterface
    public void returnMsgStatus(String status) {
        // Called from the communicator page; shows the chat button with the notification icon
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button b = findViewById(R.id.intChatButton);
                findViewById(R.id.intController).setVisibility(View.VISIBLE);
                b.setBackgroundResource(R.drawable.int_ic_chatnotify);
                b.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * True only when an active network exists and is both available and connected; with no active
     * network the result is false.
     */
    public static boolean checkInternetConnection(Context context){
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void networkAvailable() {
        // Only a classic stream that failed to start is relaunched, and only after RETRY_DELAY;
        // HLS and DASH URLs are never relaunched.
        if (!isPlaying && !isHLSContent(mVideoUrl) && !isDashContent(mVideoUrl)) {
            mHandler.postDelayed(relaunchPlayer, RETRY_DELAY);
        }
    }

    @Override
    public void networkUnavailable() {}

    /**
     * Removes both bridge names, since either view may carry one of them; a null view is ignored.
     */
    public void releaseWebView(WebView webView) {
        if (webView == null) return;
        webView.stopLoading();
        webView.removeJavascriptInterface("PlayerJSInterface");
        webView.removeJavascriptInterface("PlayerJSInterfacePop");
        webView.destroy();
    }

    public void setCommunicatorStatus(WebView webView) {
        // The communicator page's setStatus(nickname, online) takes what the sample page set.
        webView.evaluateJavascript("setStatus(" + JSONObject.quote(Constants.COMMUNICATOR_NICKNAME)
                + ", " + Constants.COMMUNICATOR_STATUS + ")", null);
    }
}

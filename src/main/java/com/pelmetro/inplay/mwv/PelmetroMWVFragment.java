/*
 * Plays protected streaming content inside a fragment on ExoPlayer, pairing a Widevine DRM session
 * manager with adaptive track selection and a reusable CustomLoadControl. Static factory methods
 * write the content URL, license URL and security settings into static fields that every later
 * step reads. Lifecycle callbacks create the player in onStart or onResume and release it in
 * onStop or onDestroyView; releasePlayer saves the position through ResumptionManagement and
 * initializePlayer reads it back and seeks there. A PlayerEventListener drives the progress bar,
 * the track buttons, one-time manifest reads for scene-seek thumbnails and buffer length, and
 * error codes sent to mStatusListener. A one-second handler loop logs playback milestones, and a
 * connectivity receiver rebuilds the player when the network returns after buffering or idling.
 */
package com.pelmetro.inplay.mwv;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.ideanovatech.CustomLoadControl;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.pelmetro.inplay.INShowErrorCodes;
import com.pelmetro.inplay.PelmetroPlayerFragment;
import com.pelmetro.inplay.R;
import com.pelmetro.inplay.accessibility.IMediaData;
import com.pelmetro.inplay.accessibility.SubtitlesUiUtil;
import com.pelmetro.inplay.downloader.OfflineLicenseDownloader;
import com.pelmetro.inplay.prefs.PrefsMediaManager;
import com.pelmetro.inplay.sceneSeek.glide.GlideThumbnailTransformation;
import com.pelmetro.inplay.sceneSeek.model.ThumbnailDetail;
import com.pelmetro.inplay.sceneSeek.previewseekbar.base.PreviewLoader;
import com.pelmetro.inplay.sceneSeek.previewseekbar.previewplayer.PreviewTimeBarLayout;
import com.pelmetro.inplay.sceneSeek.webVtt.WebVttParser;
import com.pelmetro.inplay.utils.BandwidthIssueDetector;
import com.pelmetro.inplay.utils.Constants;
import com.pelmetro.inplay.utils.FormatUtils;
import com.pelmetro.inplay.utils.LogUtils;
import com.pelmetro.inplay.utils.NetworkChangeReceiver;
import com.pelmetro.inplay.utils.ResUtils;
import com.pelmetro.inplay.utils.ResumptionManagement;
import com.pelmetro.inplay.utils.SecurityUtils;
import com.pelmetro.inplay.utils.Track;
import com.pelmetro.logger.InShow;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PelmetroMWVFragment extends PelmetroPlayerFragment
        implements View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener, NetworkChangeReceiver.NetworkStateReceiverListener {

    /**
     * These settings are public static fields written by prepareInstanceBundle, so every instance
     * of the fragment reads whatever the most recent factory call stored; the literals here are
     * only starting values that the factory overwrites.
     */
    public static String DRM_CONTENT_URL = "drm_content_url";
    public static String DRM_LICENSE_URL = "drm_license_url";
    public static String SECURITY_CUSTOM_DATA = "security_custom_data";
    public static String DRM_CONTENT_BASE_URL = "drm_base_url";
    public static String DEVICE_SECURITY_TOKEN_URL = "device_security_token_url";
    public static boolean DEVICE_SECURITY_MODE = false;
    /**
     * Applied to the player view through setUseController in initializePlayer; false hides the
     * library's built-in controls.
     */
    private static boolean USE_DEFAULT_CONTROLLER = true;
    private static Logger logger;

    public static final int INITIAL_DRM_REQUEST_RETRY_COUNT = 3;

    private static final String TAG = "DemoDashPlayer ";
    /**
     * One meter shared by all instances: metered data source factories report their transfers to
     * it, and the adaptive track selection factory reads it to choose bitrates.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Installed as the process-wide CookieHandler in onCreate, so HTTP requests made through
     * HttpURLConnection keep cookies from one request to the next.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    private PlayerView mPlayerView;
    private ProgressBar mProgressBar;

    private Context mContext;
    private PrefsMediaManager mPrefsMediaManager;
    private DataSource.Factory mMediaDataSourceFactory;
    private SimpleExoPlayer mPlayer;
    private MappingTrackSelector mTrackSelector;
    private EventLogger mEventLogger;
    private Handler mainHandler;
    private boolean mShowFeedback = false;
    private Button mFeedbackBtn;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    private boolean mNeedReloadPlayer = false;
    private boolean mIsInitialization = true;
    private ImageButton bigPlayButton;
    private ImageButton bigRewindButton;
    private ImageButton bigFFButton;
    private View mControllerLayout;
    private View mAudioBtn;
    private View mSubtitleBtn;
    private View mSubtitleSettingBtn;
    private boolean mIsFinished = false;
    /**
     * Rebuilt on each player creation; stays null when no license URL is set or when
     * buildDrmSessionManager returns null below API 18.
     */
    DefaultDrmSessionManager<FrameworkMediaCrypto> mDrmSessionManager = null;
    private TrackSelectionHelper mTrackSelectionHelper;
    private FrameworkMediaDrm mediaDrm;
    /**
     * Play-when-ready value carried across player rebuilds: captured in onPause and releasePlayer,
     * and applied in onResume and initializePlayer.
     */
    private boolean mShouldAutoPlay;
    /**
     * True when a player exists but has no prepared source, which is the case right after creation
     * or after onPlayerError; initializePlayer then builds and prepares a source and clears it.
     */
    private boolean mPlayerNeedsSource;
    /**
     * When false, initializePlayer skips the saved-window seek and asks prepare to reset both
     * position and state.
     */
    private boolean mIsTimelineStatic;
    /**
     * Resume position in milliseconds: the value parsed from ResumptionManagement, or what
     * releasePlayer kept, which is TIME_UNSET when the window was not seekable.
     */
    private long mPlayerPosition;
    private int mPlayerWindow;
    private Timeline.Window mWindow;
    /**
     * Step for the milestone log; the default 0 makes detectPlaybackReached return at once, so no
     * progress loop runs until setPlaybackReachedInterval supplies a value from 5 to 100.
     */
    private int PLAYBACK_REACHED_INTERVAL = 0;
    /**
     * Percentage at which the progress loop stops itself; getProgress has to land on it exactly.
     */
    private int PLAYBACK_ENDED_PERCENTAGE = 98;
    /**
     * Group index chosen through setSelectedTrack, or -1 while none was chosen; networkAvailable
     * re-applies it after a rebuild, and the same holds for the text track below.
     */
    private int CURRENT_AUDIO_TRACK = -1;
    private int CURRENT_TEXT_TRACK = -1;
    /**
     * Last percentage seen by detectPlaybackReached, so each value is logged once even though the
     * check runs every second.
     */
    private int previousProgress = 0;
    /**
     * Created on the constructing thread's looper at construction time; it runs the one-second
     * progress loop, while mainHandler receives media source and DRM events.
     */
    private Handler mHandler = new Handler();
    /**
     * Null until a buffer limit is known; a forced setMaxBufferLength or the first DASH manifest
     * read fills it, and once it is non-null loadMaxBufferFromDashManifest no longer overrides it.
     */
    private Long mMaxMpdBufferDuration = null;
    private CustomLoadControl mCustomLoadControl;
    /**
     * Non-null once a scene-seek task has been started, which limits loadSceneSeekThumbs to a
     * single launch.
     */
    private String mSceneSeekThumbsUrl;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        // ACCEPT_ORIGINAL_SERVER stores only cookies whose domain matches the server that sent
        // them.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        logger = InShow.getLogger(PelmetroMWVFragment.class);
    }


    /**
     * Logs an error code for a null or empty content or license URL but carries on anyway; all
     * values go into the static fields, and the Bundle returned is empty.
     */
    protected static Bundle prepareInstanceBundle(String contentUrl, String licenseUrl, boolean useDeviceSecurity, String customData, boolean useDefaultController) {

        if (contentUrl == null || contentUrl.equals(""))
            logger.error(TAG + INShowErrorCodes.getLogByErrorCode(4));

        if (licenseUrl == null || licenseUrl.equals(""))
            logger.error(TAG + INShowErrorCodes.getLogByErrorCode(5));

        Bundle params = new Bundle();

        DRM_CONTENT_URL = contentUrl;
        // The base keeps everything up to and including the last slash: a/b/manifest.mpd gives
        // a/b/, and a URL with no slash gives lastIndexOf -1 and an empty base.
        if (DRM_CONTENT_URL == null)
            DRM_CONTENT_BASE_URL = "";
        else
            DRM_CONTENT_BASE_URL = DRM_CONTENT_URL.substring(0, DRM_CONTENT_URL.lastIndexOf("/") + 1);
        DRM_LICENSE_URL = licenseUrl;
        SECURITY_CUSTOM_DATA = customData;
        DEVICE_SECURITY_MODE = useDeviceSecurity;
        USE_DEFAULT_CONTROLLER = useDefaultController;

        return params;
    }

    /**
     * Device security mode off, no custom data, and the built-in controller shown.
     */
    public static PelmetroMWVFragment newInstance(String contentUrl, String licenseUrl) {
        PelmetroMWVFragment fragment = new PelmetroMWVFragment();
        fragment.setArguments(prepareInstanceBundle(contentUrl, licenseUrl, false, null, true));
        return fragment;
    }

    /**
     * Turns device security mode on, so buildDrmSessionManager derives a token URL from the
     * license URL, and stores customData as SECURITY_CUSTOM_DATA.
     */
    public static PelmetroMWVFragment newInstance(String contentUrl, String licenseUrl, String customData) {
        PelmetroMWVFragment fragment = new PelmetroMWVFragment();
        fragment.setArguments(prepareInstanceBundle(contentUrl, licenseUrl, true, customData, true));
        return fragment;
    }

    /**
     * Same as the three-argument form, with added control over whether the player view shows its
     * built-in controller.
     */
    public static PelmetroMWVFragment newInstance(String contentUrl, String licenseUrl, String customData, boolean useDefaultController) {
        PelmetroMWVFragment fragment = new PelmetroMWVFragment();
        fragment.setArguments(prepareInstanceBundle(contentUrl, licenseUrl, true, customData, useDefaultController));
        return fragment;
    }

    /* Life Cycle Methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for resources, toasts and data sources, so none of these
        // objects hold a reference to the activity.
        mContext = getActivity().getApplicationContext();

        mNetworkChangeReceiver = new NetworkChangeReceiver();
        mNetworkChangeReceiver.addListener(this);
        // Registered against the activity here and unregistered in onDestroyView; its callbacks
        // arrive in networkAvailable and networkUnavailable.
        getActivity().registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mShouldAutoPlay = true;

        // This metered factory serves media for every source type; buildMediaSource adds unmetered
        // factories for the DASH and SmoothStreaming manifests.
        mMediaDataSourceFactory = buildDataSourceFactory(true);
        mainHandler = new Handler();
        mWindow = new Timeline.Window();

        // The CookieHandler default is process-wide, so this replaces any handler the host app had
        // set.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        // Kept across player rebuilds, so limits set through setMaxBufferLength before or between
        // players still reach the next player made by ExoPlayerFactory.
        if (mCustomLoadControl == null)
            mCustomLoadControl = new CustomLoadControl();

        if (mPrefsMediaManager == null)
            mPrefsMediaManager = new PrefsMediaManager(getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is looked up by name through ResUtils rather than by a generated id.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                getResourceLayout("int_fragment_mwv"),
                container,
                /* attachToRoot= */ false);

        showWatermark(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewGroup rootView = (ViewGroup) getView();

        mControllerLayout = rootView.findViewById(getResourceId("intController"));
        bigPlayButton = rootView.findViewById(getResourceId("intBigPlayPause"));
        // The icon is picked from the state before the click: a playing player is paused and shows
        // the play icon, and a paused one resumes and shows the pause icon.
        bigPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isPlaying = mPlayer != null && mPlayer.getPlayWhenReady();
                if (isPlaying)
                    pause();
                else
                    resume();
                int resourceIdPlay = ResUtils.getResourceDrawable(mContext, "int_big_pause");
                int resourceIdResume = ResUtils.getResourceDrawable(mContext, "int_big_play");
                bigPlayButton.setImageResource(isPlaying ? resourceIdResume : resourceIdPlay);
            }
        });

        bigRewindButton = rootView.findViewById(getResourceId("intBigRewind"));
        bigRewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayer == null)
                    return;
                // Seeks ten seconds back; from a position of 4 000 ms the target is -6 000, which
                // Math.max clamps to 0.
                long seekPos = mPlayer.getCurrentPosition() - 10000;
                mPlayer.seekTo(Math.max(seekPos, 0));

                getTracks(Constants.TRACK_TYPE_AUDIO);
            }
        });

        bigFFButton = rootView.findViewById(getResourceId("intBigFastForward"));
        bigFFButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayer == null)
                    return;
                // Seeks ten seconds forward, capped at the duration the player reports.
                long seekPos = mPlayer.getCurrentPosition() + 10000;
                mPlayer.seekTo(Math.min(seekPos, mPlayer.getDuration()));
            }
        });

        mProgressBar = rootView.findViewById(getResourceId("intProgressBar"));
        mPlayerView = rootView.findViewById(getResourceId("player_view"));
        // Controller visibility changes go to onVisibilityChange, which mirrors them onto the
        // big-button layout.
        mPlayerView.setControllerVisibilityListener(this);
        mPlayerView.requestFocus();

    }

    @Override
    public long getCurrentPosition() {
        // Returns 0 before the player exists and after releasePlayer has cleared it.
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    @Override
    public void seek(long pos) {
        // Any exception, including one from a missing player, is logged instead of thrown; pause
        // and resume work the same way.
        try {
            logger.info(TAG + " Seek to time" + FormatUtils.stringForTime((int) pos));
            mPlayer.seekTo(pos);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    @Override
    public void pause() {
        try {
            logger.info(TAG + " User paused the video.");
            mPlayer.setPlayWhenReady(false);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    @Override
    public void resume() {
        try {
            logger.info(TAG + " User resumed to play the video.");
            mPlayer.setPlayWhenReady(true);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    @Override
    public long getDuration() {
        if (mPlayer != null)
            return mPlayer.getDuration();
        return 0;
    }

    @Override
    public void hideController() {
        // Only affects the current view; initializePlayer sets the controller again from
        // USE_DEFAULT_CONTROLLER on the next rebuild.
        mPlayerView.setUseController(false);
    }

    @Override
    public ArrayList<Track> getTracks(int type) {
        // Returns null rather than an empty list while no tracks are mapped, as before the first
        // prepare or after releasePlayer; type is used as the renderer index.
        if (mTrackSelector == null || mTrackSelector.getCurrentMappedTrackInfo() == null)
            return null;
        TrackGroupArray groups = mTrackSelector.getCurrentMappedTrackInfo().getTrackGroups(type);
        if (groups == null)
            return null;

        ArrayList<Track> tracks = new ArrayList<>();
        for (int trackGroupIndex = 0; trackGroupIndex < groups.length; trackGroupIndex++) {
            // Only the first format of each group is reported.
            Format trackFormat = groups.get(trackGroupIndex).getFormat(0);
            if (trackFormat != null)
                tracks.add(new Track(trackFormat.id, trackFormat.language, trackFormat.containerMimeType
                        , trackFormat.sampleMimeType, trackFormat.codecs, trackFormat.bitrate, trackFormat.baseUrl, trackFormat.label));

        }
        return tracks;
    }

    @Override
    public int getCurrentTrack(int type) {
        if (type == Constants.TRACK_TYPE_AUDIO) {
            return CURRENT_AUDIO_TRACK;
        } else if (type == Constants.TRACK_TYPE_SUBTITLES) {
            return CURRENT_TEXT_TRACK;
        } else {
            return -1;
        }
    }

    @Override
    public void setSelectedTrack(int type, int trackIndex) {
        if (mTrackSelector != null) {
            // trackIndex picks a track group for the renderer given by type, and the override
            // always fixes track 0 of that group; for example an audio index of 2 plays the first
            // track of group 2.
            MappingTrackSelector.SelectionOverride override = new MappingTrackSelector.SelectionOverride(
                    new FixedTrackSelection.Factory(), trackIndex, 0);
            // Earlier overrides are dropped first, so an index of -1 or missing track info falls
            // back to the selector's default choice.
            mTrackSelector.clearSelectionOverrides(type);

            TrackGroupArray trackGroups = null;

            if (mTrackSelector.getCurrentMappedTrackInfo() != null) {
                trackGroups = mTrackSelector.getCurrentMappedTrackInfo().getTrackGroups(type);
            }

            if (trackIndex != -1 && mTrackSelector.getCurrentMappedTrackInfo() != null) {
                mTrackSelector.setSelectionOverride(type, trackGroups, override);
                if (type == Constants.TRACK_TYPE_AUDIO)
                    CURRENT_AUDIO_TRACK = trackIndex;
                else if (type == Constants.TRACK_TYPE_SUBTITLES)
                    CURRENT_TEXT_TRACK = trackIndex;

                // Saved per content URL so that loadAudioAndSubtitlesTrack can apply it again at
                // the next STATE_READY.
                mPrefsMediaManager.saveAudioAndSubtitlesTrack(DRM_CONTENT_URL, type, trackIndex);
            } else {
                mTrackSelector.clearSelectionOverrides(type);
            }
        }
    }

    @Override
    public void retry() {
        try {
            // A full teardown and rebuild: releasePlayer stores the position in
            // ResumptionManagement and initializePlayer reads it back.
            releasePlayer();
            initializePlayer();
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    @Override
    public void showFeedback(boolean show) {
        mShowFeedback = show;
    }

    @Override
    public int getProgress() {
        // Returns a whole percentage of the duration: at 45 000 ms of 120 000 ms it gives 45 000 ×
        // 100 / 120 000 = 37 after truncation, and 0 when the duration is 0.
        long duration = getDuration();
        if (duration == 0)
            return 0;
        return (int) ((getCurrentPosition() * 100) / duration);
    }

    @Override
    public int getBufferedPercentage() {
        if (mPlayer != null)
            return mPlayer.getBufferedPercentage();
        return 0;
    }

    /**
     * Use the custom load control to re-set MaxBufferLength
     *
     * @param newMaxBufferLengthInMS
     */
    @Override
    public void setMaxBufferLength(int newMaxBufferLengthInMS, boolean isForcedBuffer) {
        if (mCustomLoadControl == null)
            mCustomLoadControl = new CustomLoadControl();

        // A forced value is also stored in mMaxMpdBufferDuration, which stops
        // loadMaxBufferFromDashManifest from replacing it with the manifest's value.
        if (isForcedBuffer)
            mMaxMpdBufferDuration = Long.valueOf(newMaxBufferLengthInMS);

        // Tagged FROM_USER, while the manifest path uses FROM_MPD.
        mCustomLoadControl.setMaxBufferMs(newMaxBufferLengthInMS, isForcedBuffer, CustomLoadControl.BufferType.FROM_USER);


    }

    @Override
    public void setPlaybackReachedInterval(int percentage) {
        // The accepted range is 5 to 100; a value outside it keeps the previous interval and shows
        // a toast.
        if (percentage >= 5 && percentage <= 100) {
            logger.debug("DemoDashPlayer Set PLAYBACK_REACHED_INTERVAL -->" + percentage);
            PLAYBACK_REACHED_INTERVAL = percentage;
        } else {
            logger.warn("DemoDashPlayer Invalid PLAYBACK_REACHED_INTERVAL " + percentage + ", should be between 5 and 100");
            Toast.makeText(getActivity(), " Invalid PLAYBACK_REACHED_INTERVAL. It should be between 5 and 100!", Toast.LENGTH_LONG).show();
        }
        // Refresh request; removing the posted check first keeps a single one running.
        mHandler.removeCallbacks(updateProgressAction);
        detectPlaybackReached();
    }

    @Override
    public void setPlaybackEndedPercentage(int percentage) {
        // Accepts 1 to 100; 0, a negative value or anything above 100 is logged and toasted, and
        // the previous value stays.
        if (percentage <= 0 || percentage > 100) {
            logger.warn("DemoDashPlayer Invalid PLAYBACK_ENDED_PERCENTAGE " + percentage + ", should be between 0 and 100");
            Toast.makeText(getActivity(), " Invalid PLAYBACK_ENDED_PERCENTAGE. It should be between 0 and 100!", Toast.LENGTH_LONG).show();
        } else {
            logger.debug("DemoDashPlayer Set PLAYBACK_ENDED_PERCENTAGE -->" + percentage);
            PLAYBACK_ENDED_PERCENTAGE = percentage;
        }
    }

    @Override
    public void setTextFontSize(float fontSize) {
        if (this.mPlayerView != null) {
            // Takes a scale factor, the form produced by SubtitlesUiUtil.getScaleByPercentage in
            // the track helper callback.
            mPlayerView.setTextSizeByScale(fontSize);
        }
    }

    @Override
    public void setSubtitleStyle(int foregroundColor, float fontOpacity, int backgroundColor, float backgroundOpacity, int windowColor, float windowOpacity, int edgeType, int edgeColor, Typeface typeface) {
        if (this.mPlayerView != null && this.mPlayerView.getSubtitleView() != null) {
            // Ignored without notice while the view or its subtitle view does not exist yet.
            this.mPlayerView.getSubtitleView().setStyle(new CaptionStyleCompat(foregroundColor, fontOpacity, backgroundColor, backgroundOpacity, windowColor, windowOpacity, edgeType, edgeColor, typeface));
        }
    }

    @Override
    public void setDefaultSubtitleStyle() {
        if (this.mPlayerView != null && this.mPlayerView.getSubtitleView() != null) {
            this.mPlayerView.getSubtitleView().setStyle(CaptionStyleCompat.DEFAULT);
        }
    }

    @Override
    public boolean isPlaying() {
        if (mPlayer != null)
            return mPlayer.getPlayWhenReady();
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player is created here and released in onStop; at API 23 or below,
        // creation waits for onResume.
        if (Util.SDK_INT > 23 && mPlayer == null) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        logger.info(TAG + " User resumed to play the video.");
        super.onResume();
        if (mPlayer != null) {
            // Restores the play-when-ready value captured in onPause or releasePlayer.
            mPlayer.setPlayWhenReady(mShouldAutoPlay);
        }
        if (Util.SDK_INT <= 23 && mPlayer == null) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        logger.info(TAG + " User paused the video.");
        super.onPause();
        if (mPlayer != null) {
            // Read before pause() runs, so onResume can restore whether playback had been running.
            mShouldAutoPlay = mPlayer.getPlayWhenReady();
            if (Util.SDK_INT <= 23) {
                pause();
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (mNetworkChangeReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered; the field is cleared only after a successful unregister.
                getActivity().unregisterReceiver(mNetworkChangeReceiver);
                mNetworkChangeReceiver = null;
            } catch (IllegalArgumentException e) {
                LogUtils.e(TAG, "mNetworkChangeReceiver is already unregistered: " + e.getMessage());
            }
        }
        super.onDestroyView();

        // The player, whose session manager was built on mediaDrm, is released before mediaDrm
        // itself.
        releasePlayer();
        releaseMediaDrm();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Releasing here above API 23 pairs with creation in onStart, and releasePlayer also
        // stores the resume position.
        if (Util.SDK_INT > 23) {
            releasePlayer();

        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, which Android passes when the request is cancelled, counts
        // as denied.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();

        } else {
            showToast(R.string.storage_permission_denied);

        }
    }

    /* PlayerControlView.VisibilityListener implementation */
    @Override
    public void onVisibilityChange(int visibility) {

        // The feedback button is only changed when feedback is on and a button exists, and in that
        // case it is shown.
        if (mShowFeedback && mFeedbackBtn != null)
            mFeedbackBtn.setVisibility(mShowFeedback ? View.VISIBLE : View.GONE);
        // The big play, rewind and fast-forward buttons follow the controller's visibility.
        mControllerLayout.setVisibility(visibility);
    }

    /* End of PlayerControlView.VisibilityListener implementation */

    /* Handling events */

    @Override
    public void onClick(View view) {
    }

    public void showSubtitleOptionsDialog() {
        // Does nothing until initializePlayer has created the helper, and again once releasePlayer
        // clears it.
        if (mTrackSelectionHelper != null)
            mTrackSelectionHelper.showCaptionSettingDialog(getActivity());
    }

    /* End of handling events */

    /**
     * Prepares playback again when requested by the player view.
     */
    @Override
    public void preparePlayback() {
        // onPlayerError sets mPlayerNeedsSource, so a call after an error prepares the existing
        // player again without building a new one.
        initializePlayer();
    }

    /* Helper Methods */

    private void showControls() {
    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    private void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    private int getResourceId(String resource) {
        return ResUtils.getResourceId(mContext, resource);
    }

    private int getResourceLayout(String resource) {
        return ResUtils.getResourceLayout(mContext, resource);
    }

    private boolean isOffline(String contentUri) {
        // A content URI counts as local when it begins with file, as a file-scheme URI does;
        // networkUnavailable uses this to skip its error.
        return contentUri.startsWith("file");
    }

    private void detectPlaybackReached() {
        // An interval of 0 or 1, the default included, ends the loop here with no further check
        // scheduled.
        if (PLAYBACK_REACHED_INTERVAL <= 1 || PLAYBACK_REACHED_INTERVAL > 100)
            return;
        int progress = getProgress();
        if (progress != previousProgress) {
            previousProgress = progress;
            // Logs each multiple of the interval and also 98; with an interval of 25, the values
            // 25, 50, 75 and 100 are logged.
            if ((progress > 0 && progress % PLAYBACK_REACHED_INTERVAL == 0) || progress == 98)
                logger.info(TAG + " Playback reached: " + progress + " Playback buffered: " + mPlayer.getBufferedPercentage());

            // The loop stops only on an exact match, so a seek that jumps past
            // PLAYBACK_ENDED_PERCENTAGE keeps it running.
            if (progress == PLAYBACK_ENDED_PERCENTAGE) {
                logger.info(TAG + " Playback reached the defined end.");
                mHandler.removeCallbacks(updateProgressAction);
                return;
            }
        }

        // Schedules the next check one second later on mHandler.
        mHandler.postDelayed(updateProgressAction, 1000);
    }

    /**
     * An exception is logged, and because the repost comes at the end of detectPlaybackReached, it
     * also ends the chain.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            try {
                detectPlaybackReached();
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage());
            }
        }
    };

    /* End of helper methods */

    /* Inner Classes */

    private class PlayerEventListener extends Player.DefaultEventListener {

        /**
         * Called by the player on each state or play-when-ready change; it drives the UI, the
         * resumption state and the listener notifications.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The big button icon follows playWhenReady on every change, including changes made
            // through the built-in controller.
            int resourceIdPlay = ResUtils.getResourceDrawable(mContext, "int_big_pause");
            int resourceIdResume = ResUtils.getResourceDrawable(mContext, "int_big_play");
            bigPlayButton.setImageResource(!playWhenReady ? resourceIdResume : resourceIdPlay);
            if (playbackState == Player.STATE_ENDED) {
                showControls();
            }

            switch (playbackState) {
                case Player.STATE_ENDED:
                    logger.debug(TAG + " Player --> STATE_ENDED");
                    mProgressBar.setVisibility(View.GONE);
                    // Marks the content finished, so releasePlayer will not store a resume
                    // position after the state is cleared here.
                    mIsFinished = true;
                    ResumptionManagement.clearState(DRM_CONTENT_URL, getActivity());
                    logger.debug(TAG + " Playback reached the end.");
                    if (mStatusListener != null) {
                        // The progress loop is stopped here only when a status listener exists.
                        mHandler.removeCallbacks(updateProgressAction);
                        mStatusListener.onVideoFinished();
                    }
                    // Closes the hosting screen by simulating a back press.
                    getActivity().onBackPressed();
                    break;

                case Player.STATE_READY:
                    // Runs on every READY, but returns early once a thumbs URL has been obtained;
                    // loadMaxBufferFromDashManifest below does the same once its field is set.
                    loadSceneSeekThumbs();

                    loadMaxBufferFromDashManifest();

                    // Applies the saved audio and subtitle choices for this content URL, calling
                    // back into this fragment.
                    mPrefsMediaManager.loadAudioAndSubtitlesTrack(DRM_CONTENT_URL, PelmetroMWVFragment.this);

                    // These buttons, hidden after prepare in initializePlayer, become usable once
                    // tracks are known.
                    mAudioBtn.setVisibility(View.VISIBLE);
                    mSubtitleBtn.setVisibility(View.VISIBLE);
                    mSubtitleSettingBtn.setVisibility(View.VISIBLE);
                    logger.debug(TAG + " Player --> STATE_READY");
                    // READY clears the reload flag so that a network change during steady playback
                    // does not rebuild the player; BUFFERING and IDLE set it again.
                    mNeedReloadPlayer = false;
                    if (mStatusListener != null)
                        mStatusListener.onPlayerReady();
                    mProgressBar.setVisibility(View.GONE);
                    break;
                case Player.STATE_BUFFERING:
                    logger.debug(TAG + " Player --> STATE_BUFFERING");
                    mNeedReloadPlayer = true;
                    // Every entry into buffering, including the first load, is reported to
                    // BandwidthIssueDetector.
                    BandwidthIssueDetector.onBandwidthIssue();
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;
                case Player.STATE_IDLE:
                    logger.debug(TAG + " Player --> STATE_IDLE");
                    mNeedReloadPlayer = true;
                    mProgressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        /**
         * Every error leaves mPlayerNeedsSource set, and each branch sends its code to
         * mStatusListener when one is attached.
         */
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            String errorString = e.toString();
            logger.trace(TAG + errorString);

            // Source errors map to code 17 when no license URL was given and to 4 otherwise;
            // renderer errors whose cause message mentions provision map to 18, other renderer
            // errors to 6, and all other types to 15.
            if (e.type == ExoPlaybackException.TYPE_SOURCE) {
                if (PelmetroMWVFragment.DRM_LICENSE_URL == null) {
                    logger.error(TAG + INShowErrorCodes.getLogByErrorCode(17));
                    if (mStatusListener != null)
                        mStatusListener.onError(17, INShowErrorCodes.getLogByErrorCode(17));
                } else {
                    logger.error(TAG + INShowErrorCodes.getLogByErrorCode(4));
                    if (mStatusListener != null)
                        mStatusListener.onError(4, INShowErrorCodes.getLogByErrorCode(4));
                }

            } else if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                int errorCode;

                if (e.getCause().getMessage() != null && e.getCause().getMessage().contains("provision"))
                    errorCode = 18;
                else
                    errorCode = 6;

                logger.error(TAG + INShowErrorCodes.getLogByErrorCode(errorCode));
                if (mStatusListener != null)
                    mStatusListener.onError(errorCode, INShowErrorCodes.getLogByErrorCode(errorCode));
            } else {
                logger.error(TAG + INShowErrorCodes.getLogByErrorCode(15));
                if (mStatusListener != null)
                    mStatusListener.onError(15, INShowErrorCodes.getLogByErrorCode(15));
            }
            // The player stays but loses its source; the next initializePlayer, for example
            // through preparePlayback, builds and prepares a new one.
            mPlayerNeedsSource = true;

            showControls();
        }

        @Override
        @SuppressWarnings("ReferenceEquality")
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }
    }

    /* End of inner classes */

    /* Private Methods */
    private void initializePlayer() {

        // A stored resume position overrides the value kept from releasePlayer; Long.parseLong
        // throws NumberFormatException on a non-numeric string.
        String state = ResumptionManagement.getState(DRM_CONTENT_URL, getContext());
        if (state != null && !state.equals(""))
            mPlayerPosition = Long.parseLong(state);

        // DRM, selector and player setup happen only when no player exists; an existing player
        // goes straight to the source step.
        if (mPlayer == null) {
            // DRM setup is skipped when no license URL was given, and the renderers then get a
            // null session manager.
            if (C.WIDEVINE_UUID != null && DRM_LICENSE_URL != null) {
                try {
                    mDrmSessionManager =
                            buildDrmSessionManager(
                                    C.WIDEVINE_UUID,
                                    DRM_LICENSE_URL,
                                    null, true);


                    // The offline key-set lookup reads the local manifest before the player is
                    // built, so it is done before any key request. When a saved key set exists,
                    // the session manager is switched to MODE_PLAYBACK with it. An empty or null
                    // result leaves the default mode in place.
                    byte[] key = OfflineLicenseDownloader.getOfflineLicenseKeySetId(DRM_CONTENT_URL, getContext());

                    if (key != null && key.length != 0) {
                        mDrmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, key);
                    }


                } catch (UnsupportedDrmException e) {
                    // Without DRM support the method returns before any track selector or player
                    // is created.
                    logger.error(TAG + INShowErrorCodes.getLogByErrorCode(13));
                    if (mStatusListener != null)
                        mStatusListener.onError(13, INShowErrorCodes.getLogByErrorCode(13));
                    return;
                }
            }

            // The adaptive factory reads BANDWIDTH_METER, and the same factory is handed to
            // TrackSelectionHelper.
            AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            mTrackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            // These callbacks connect the helper's dialogs to storage in PrefsMediaManager and to
            // this fragment's subtitle setters.
            mTrackSelectionHelper = new TrackSelectionHelper(mTrackSelector, adaptiveTrackSelectionFactory, new IMediaData() {
                @Override
                public void saveSelection(int rendererIndex, int selection) {
                    mPrefsMediaManager.saveAudioAndSubtitlesTrack(DRM_CONTENT_URL, rendererIndex, selection);
                }

                @Override
                public void setSelectedSubtitlesOption(String type, String option) {
                    mPrefsMediaManager.saveSubtitlesOptions(type, option);
                }

                @Override
                public String getSelectedSubtitlesOption(String type) {
                    return mPrefsMediaManager.getPrefsSubtitlesOption(type);
                }

                @Override
                public void setTextSize(String textSize) {
                    setTextFontSize(SubtitlesUiUtil.getScaleByPercentage(textSize));
                }

                @Override
                public void setCaptionStyle(String fontFamily, String foregroundOpacity, String backgroundOpacity, String textColor, String backgroundColor, String windowColor, String windowOpacity, int effectSpinnerIndex) {
                    CaptionStyleCompat captionStyleCompat = SubtitlesUiUtil.prepareCaptionStyle(fontFamily, foregroundOpacity, backgroundOpacity, textColor, backgroundColor, windowColor, windowOpacity, effectSpinnerIndex);
                    // The prepared style is unpacked field by field and rebuilt by
                    // setSubtitleStyle.
                    setSubtitleStyle(captionStyleCompat.foregroundColor, captionStyleCompat.fontOpacity, captionStyleCompat.backgroundColor, captionStyleCompat.backgroundOpacity, captionStyleCompat.windowColor, captionStyleCompat.windOpacity, captionStyleCompat.edgeType, captionStyleCompat.edgeColor, captionStyleCompat.typeface);
                }
            });


            mEventLogger = new EventLogger(mTrackSelector);

            // The session manager, which may be null, has to exist before this factory because the
            // factory hands it to the renderers.
            DefaultRenderersFactory renderersFactory =
                    new DefaultRenderersFactory(
                            getActivity(), mDrmSessionManager);

            // mCustomLoadControl is reused from earlier players, so buffer limits survive a
            // rebuild.
            mPlayer =
                    ExoPlayerFactory.newSimpleInstance(renderersFactory, mTrackSelector, mCustomLoadControl);
            mPlayer.addListener(new PlayerEventListener());
            mPlayer.addListener(mEventLogger);
            mPlayer.addMetadataOutput(mEventLogger);
            mPlayer.addAudioDebugListener(mEventLogger);
            mPlayer.addVideoDebugListener(mEventLogger);
            mPlayer.setPlayWhenReady(mShouldAutoPlay);
            mPlayerView.setPlayer(mPlayer);
            mPlayerView.setPlaybackPreparer(this);
            mPlayerView.setUseController(USE_DEFAULT_CONTROLLER);

            // With a static timeline the saved window is restored, and a TIME_UNSET position means
            // the window's default position.
            if (mIsTimelineStatic) {
                if (mPlayerPosition == C.TIME_UNSET)
                    mPlayer.seekToDefaultPosition(mPlayerWindow);
                else
                    mPlayer.seekTo(mPlayerWindow, mPlayerPosition);
            }
            // A newly built player always needs a source, so the block below runs for it.
            mPlayerNeedsSource = true;
        }

        if (mPlayerNeedsSource) {
            // Single-entry arrays: one source is used directly, and ConcatenatingMediaSource
            // applies only when there are several.
            Uri[] uris = new Uri[]{Uri.parse(DRM_CONTENT_URL)};
            // A null extension makes buildMediaSource infer the type from the URL's last path
            // segment.
            String[] extensions = new String[]{null};

            MediaSource[] mediaSources = new MediaSource[uris.length];
            for (int i = 0; i < uris.length; i++) {
                mediaSources[i] = buildMediaSource(uris[i], extensions[i]);
            }
            MediaSource mediaSource =
                    mediaSources.length == 1 ? mediaSources[0] : new ConcatenatingMediaSource(mediaSources);

            // When the timeline is not static, resetPosition and resetState are true, so the
            // player starts from its default position before the seek below applies the saved one.
            mPlayer.prepare(mediaSource, !mIsTimelineStatic, !mIsTimelineStatic);

            mPlayerNeedsSource = false;

            // The buttons come from the player view's layout; they are wired here and stay hidden
            // until STATE_READY.
            mAudioBtn = mPlayerView.getAudioButton();
            mSubtitleBtn = mPlayerView.getSubtitleButton();
            mSubtitleSettingBtn = mPlayerView.getSubtitleSettingButton();

            mAudioBtn.setOnClickListener(onAudioClickListener);
            mSubtitleBtn.setOnClickListener(onSubtitleClickListener);
            mSubtitleSettingBtn.setOnClickListener(onSubtitleSettingClickListener);

            mAudioBtn.setVisibility(View.GONE);
            mSubtitleBtn.setVisibility(View.GONE);
            mSubtitleSettingBtn.setVisibility(View.GONE);
        }

        // Applies the resume position, whether it came from ResumptionManagement or was kept from
        // releasePlayer.
        seek(mPlayerPosition);
        // Starts the progress loop, which returns at once if no interval was set.
        detectPlaybackReached();
    }

    View.OnClickListener onAudioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logger.info(TAG + " User opened audio menu.");
            // The menu is built from the selector's current mapped track info for the audio
            // renderer index.
            mTrackSelectionHelper.showSelectionDialog(getActivity(), "Audios", mTrackSelector.getCurrentMappedTrackInfo(), Constants.TRACK_TYPE_AUDIO);
        }
    };


    View.OnClickListener onSubtitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logger.info(TAG + " User opened subtitle menu.");
            mTrackSelectionHelper.showSelectionDialog(getActivity(), "Subtitles", mTrackSelector.getCurrentMappedTrackInfo(), Constants.TRACK_TYPE_SUBTITLES);
        }
    };

    View.OnClickListener onSubtitleSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logger.info(TAG + " User opened subtitle setting menu.");
            mTrackSelectionHelper.showCaptionSettingDialog(getActivity());
        }
    };

    /**
     * The type comes from the override extension when one is given, otherwise from the last path
     * segment: .mpd is DASH, .m3u8 is HLS, .ism is SmoothStreaming, and anything else goes through
     * ExtractorMediaSource.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        @C.ContentType
        int type = Util.inferContentType(!TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension
                : uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_DASH:
                // Segments load through the metered factory and the manifest through an unmetered
                // one, so only segment transfers update BANDWIDTH_METER.
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mMediaDataSourceFactory),
                        buildDataSourceFactory(false))
                        .createMediaSource(uri, mainHandler, mEventLogger);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mMediaDataSourceFactory),
                        buildDataSourceFactory(false))
                        .createMediaSource(uri, mainHandler, mEventLogger);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(uri, mainHandler, mEventLogger);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(uri, mainHandler, mEventLogger);

            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private DefaultDrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManager(
            UUID uuid,
            String licenseUrl,
            String[] keyRequestPropertiesArray,
            boolean multiSession)
            throws UnsupportedDrmException {
        // Below API 18 no DRM is set up and null is returned.
        if (Util.SDK_INT < 18) {
            return null;
        }

        //DEVICE_SECURITY_TOKEN_URL
        if (!DEVICE_SECURITY_MODE)
            DEVICE_SECURITY_TOKEN_URL = null;
        else {
            // For a license URL of L?x=1 the base is L and the token URL becomes
            // L/init?clientid=<device id>&ver=<version>; a ? at index 0 is not cut, because
            // indexOf must be above 0.
            if (licenseUrl != null && licenseUrl.indexOf("?") > 0)
                DEVICE_SECURITY_TOKEN_URL = licenseUrl.substring(0, licenseUrl.indexOf("?"));
            else
                DEVICE_SECURITY_TOKEN_URL = licenseUrl;
            DEVICE_SECURITY_TOKEN_URL = DEVICE_SECURITY_TOKEN_URL + "/init?clientid=" + SecurityUtils.getDeviceId(mContext) + "&ver=" + SecurityUtils.getINPLAYVer();
        }

        // The callback receives the license URL, the derived token URL and SECURITY_CUSTOM_DATA.
        MWVMediaDrmCallback drmCallback =
                new MWVMediaDrmCallback(
                        licenseUrl, DEVICE_SECURITY_TOKEN_URL, SECURITY_CUSTOM_DATA);
        // Releasing first keeps a single MediaDrm per fragment whenever the manager is rebuilt.
        releaseMediaDrm();
        mediaDrm = FrameworkMediaDrm.newInstance(uuid);
        // multiSession comes from the caller, which passes true.
        return new DefaultDrmSessionManager<>(
                uuid,
                mediaDrm,
                drmCallback,
                null,
                mainHandler,
                mEventLogger,
                multiSession, 0, INITIAL_DRM_REQUEST_RETRY_COUNT);
    }

    private void releaseMediaDrm() {
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
    }

    private void releasePlayer() {
        // Stops the progress loop before the player goes away, since the loop reads from the
        // player.
        mHandler.removeCallbacks(updateProgressAction);
        if (mPlayer != null) {
            // The autoplay flag and window are saved for the next initializePlayer; the position
            // starts at TIME_UNSET and is kept only for a seekable window.
            mShouldAutoPlay = mPlayer.getPlayWhenReady();
            mPlayerWindow = mPlayer.getCurrentWindowIndex();
            mPlayerPosition = C.TIME_UNSET;
            Timeline timeline = mPlayer.getCurrentTimeline();
            if (timeline != null)
                try {
                    // A failure from getWindow is ignored, leaving the position unset.
                    if (timeline.getWindow(mPlayerWindow, mWindow).isSeekable) {
                        mPlayerPosition = mPlayer.getCurrentPosition();
                    }
                } catch (Exception e) {
                    // do nothing.
                }

            // A finished video keeps the state cleared at STATE_ENDED, and a position of 0 or
            // TIME_UNSET, which is negative, stores nothing.
            if (!mIsFinished && mPlayerPosition > 0) {
                String stateString = Long.toString(mPlayerPosition);
                ResumptionManagement.storeState(DRM_CONTENT_URL, stateString, getActivity());
            }

            mPlayer.release();
            mPlayer = null;
            // The selector, helper and logger belong to this player and are rebuilt by
            // initializePlayer; getTracks returns null until then.
            mTrackSelector = null;
            mTrackSelectionHelper = null;
            mEventLogger = null;
        }
    }

    /**
     * Returns a new DataSource factory.
     *
     * @param useBandwidthMeter Whether to set {@link #BANDWIDTH_METER} as a listener to the new
     *                          DataSource factory.
     * @return A new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // Metered factories pass the meter both to DefaultDataSourceFactory and to its HTTP
        // factory.
        return new DefaultDataSourceFactory(
                mContext, useBandwidthMeter ? BANDWIDTH_METER : null, buildHttpDataSourceFactory(useBandwidthMeter));
    }

    /**
     * Returns a new HttpDataSource factory.
     *
     * @param useBandwidthMeter Whether to set {@link #BANDWIDTH_METER} as a listener to the new
     *                          DataSource factory.
     * @return A new HttpDataSource factory.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        String userAgent = Util.getUserAgent(mContext, "inplaysample");

        return new DefaultHttpDataSourceFactory(userAgent, useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    private void loadSceneSeekThumbs() {
        // Runs only for DASH manifests and only until a thumbs URL is obtained; when the manifest
        // reports none, the field stays null and the next READY tries again.
        if (mSceneSeekThumbsUrl == null && mPlayer.getCurrentManifest() != null && mPlayer.getCurrentManifest() instanceof DashManifest) {
            mSceneSeekThumbsUrl = ((DashManifest) mPlayer.getCurrentManifest()).getSceneSeekThumbsUrl();
            new SceneSeekTask(mSceneSeekThumbsUrl).execute();
        }
    }

    private void loadMaxBufferFromDashManifest() {
        // Skipped once a value exists, whether it was forced through setMaxBufferLength or read
        // earlier from the manifest.
        if (mMaxMpdBufferDuration == null && mPlayer.getCurrentManifest() != null && mPlayer.getCurrentManifest() instanceof DashManifest) {
            mMaxMpdBufferDuration = ((DashManifest) mPlayer.getCurrentManifest()).getBufferDuration();
            // The Long is unboxed for this comparison; a manifest with no buffer duration leaves
            // the load control unchanged but still fills the field, so the manifest is not read
            // again.
            if (mMaxMpdBufferDuration != C.TIME_UNSET) {
                mCustomLoadControl.setMaxBufferMs(mMaxMpdBufferDuration.intValue(), false, CustomLoadControl.BufferType.FROM_MPD);
            }
        }
    }

    /**
     * Fetches the thumbnail index in the background and, on success, turns on the preview seek bar
     * with a loader backed by the parsed cues.
     */
    private class SceneSeekTask extends AsyncTask<Void, Integer, Boolean> {
        private final String sceneSeekThumbsUrl;
        private WebVttParser webVttParser;

        public SceneSeekTask(String sceneSeekThumbsUrl) {
            this.sceneSeekThumbsUrl = sceneSeekThumbsUrl;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A missing or empty URL ends the task with false, so onPostExecute leaves the preview
            // off.
            if (sceneSeekThumbsUrl == null || sceneSeekThumbsUrl.isEmpty()) {
                return false;
            }

            webVttParser = new WebVttParser();
            try {
                // Downloads and parses the WebVTT thumbnail index off the UI thread; an
                // IOException is printed and reported as false.
                return webVttParser.parse(new URL(sceneSeekThumbsUrl).openStream(), true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; a fragment that is no longer attached has no view, and the
            // result is then dropped.
            if (result && getView() != null) {
                final ImageView thumbnailPreview = getView().findViewById(R.id.imageView);
                final PreviewTimeBarLayout previewTimeBarLayout = getView().findViewById(R.id.previewSeekBarLayout);
                previewTimeBarLayout.enablePreview(true);
                previewTimeBarLayout.setPreviewLoader(new PreviewLoader() {
                    @Override
                    public void loadPreview(long currentPosition, long max) {
                        // Each scrub position is mapped to a cue, and a position with no cue loads
                        // nothing new.
                        ThumbnailDetail thumbnailDetail = webVttParser.getThumbnailDetail(currentPosition);
                        if (thumbnailDetail != null) {
                            int sceneSeekLastFileSeparatorIndex = sceneSeekThumbsUrl.lastIndexOf(File.separator);
                            if (sceneSeekLastFileSeparatorIndex < sceneSeekThumbsUrl.length()) {
                                // Thumbnail paths are relative to the directory of the index file:
                                // with an index at t/index.vtt and a cue URL of s1.jpg, the
                                // request goes to t/s1.jpg.
                                String thumbUrl = sceneSeekThumbsUrl.substring(0, sceneSeekLastFileSeparatorIndex) + File.separator + thumbnailDetail.getUrl();

                                // The full-size image is loaded with memory caching left on, and
                                // GlideThumbnailTransformation receives the cue's detail.
                                Glide.with(thumbnailPreview)
                                        .load(thumbUrl)
                                        .apply(new RequestOptions().skipMemoryCache(false).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).transform(new GlideThumbnailTransformation(thumbnailDetail)))
                                        .into(thumbnailPreview);
                            }
                        }

                    }
                });
            }
        }
    }


    @Override
    public void setAdScheduleTimesS(@Nullable long[] adScheduleTimesS, @Nullable boolean[] adGroupPlayed, int adGroupCount) {
        // When there are ad groups, both arrays must be non-null, or checkArgument throws
        // IllegalArgumentException.
        Assertions.checkArgument(adGroupCount == 0 || (adScheduleTimesS != null && adGroupPlayed != null));
        // The schedule is in seconds; the time bar takes milliseconds.
        long[] adGroupTimesMs = new long[adGroupCount];
        // A schedule of 30 and 600 seconds reaches the time bar as 30 000 and 600 000 ms.
        for (int i = 0; i < adGroupCount; i++) adGroupTimesMs[i] = adScheduleTimesS[i] * 1000;

        PreviewTimeBarLayout previewTimeBarLayout = getView().findViewById(R.id.previewSeekBarLayout);
        // Skipped without notice when the layout has no preview time bar.
        if (previewTimeBarLayout != null)
            previewTimeBarLayout.setAdGroupTimesMs(adGroupTimesMs, adGroupPlayed, adGroupCount);

    }

    /* End of private methods */

    /* Connectivity methods */

    @Override
    public void networkAvailable() {
        // The first available callback is ignored unless networkUnavailable came first, since that
        // also clears the flag.
        if (mIsInitialization) {
            mIsInitialization = false;
            return;
        }

        // Rebuilds only when the player was last seen buffering or idle, not during steady
        // playback.
        if (mNeedReloadPlayer) {
            releasePlayer();
            initializePlayer();
            // The chosen tracks are applied again on the new selector, and saved choices are also
            // reloaded from preferences when the new player reaches STATE_READY.
            if (CURRENT_AUDIO_TRACK > -1)
                setSelectedTrack(Constants.TRACK_TYPE_AUDIO, CURRENT_AUDIO_TRACK);
            if (CURRENT_TEXT_TRACK > -1)
                setSelectedTrack(Constants.TRACK_TYPE_SUBTITLES, CURRENT_TEXT_TRACK);
        }
    }

    @Override
    public void networkUnavailable() {
        // Local content, detected by isOffline, raises no error, while network content reports
        // code 5.
        if (mStatusListener != null && !isOffline(DRM_CONTENT_URL))
            mStatusListener.onError(5, INShowErrorCodes.getLogByErrorCode(5));

        // With the flag cleared here, the next available callback is handled instead of skipped.
        mIsInitialization = false;
    }

    /* Connectivity methods */

}

package com.pelmetro.inplay.cwv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.pelmetro.inplay.ErrorCodes;
import com.pelmetro.inplay.PelmetroPlayerFragment;
import com.pelmetro.inplay.subtitles.IdeaSubtitleView;
import com.pelmetro.inplay.subtitles.SubtitleModel;
import com.pelmetro.inplay.utils.BandwidthIssueDetector;
import com.pelmetro.inplay.utils.DisplayUtils;
import com.pelmetro.inplay.utils.LogUtils;
import com.pelmetro.inplay.utils.NetworkChangeReceiver;
import com.pelmetro.inplay.utils.ResUtils;
import com.pelmetro.inplay.utils.ResumptionManagement;
import com.pelmetro.inplay.utils.SecurityUtils;
import com.pelmetro.inplay.utils.Track;
import com.pelmetro.inplay.views.PelmetroMediaController;
import com.pelmetro.inplay.views.SubtitlesDialogFragment;
import com.pelmetro.logger.InShow;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This fragment wraps Widevine DRM playback
 */
public class PelmetroCWVFragment extends PelmetroPlayerFragment implements NetworkChangeReceiver.NetworkStateReceiverListener {
	// Intent arguments names
    private static final String ARG_VIDEO_URL = "int_video_url";
    private static final String ARG_VIDEO_LOCATION = "play_location";
    private static final String ARG_SUBTITLES_URL = "int_subtitles_url";

    private static final String ARG_PORTAL_KEY = "int_portal_key";
    private static final String ARG_USER_DATA_KEY = "int_user_data_key";
    private static final String ARG_DRM_SERVER_KEY = "int_drm_server_key";
    private static final String ARG_CURRENT_MEDIA_TIME = "int_media_time";
    private static final String TAG = "PelmetroCWVFragment";

    // Whether to use default media controller or custom
    private static boolean USE_DEFAULT_CONTROLLER = true;

    public static final String PLAY_DOWNLOADED_VIDEO = "play.video";

    private static Logger logger;

    private String mOriginalStreamPath;

    // Engine to play DRM video
    private PelmetroCWVEngine mEngine;

    // The View to render the video to
    private VideoView mVideoView;

    // Play at which time we started the video last time
    private String mPlayLocation;

    // View that holds the media controller views
    private View mControllerLayout;

    // The default media controller
    private PelmetroMediaController mCustomMediaController;

    private ProgressBar mProgressBar;

    private String mFinalStreamUrl;

    private String mSubtitlePath;

    private ImageButton bigRewindButton;
    private ImageButton bigFFButton;
    private ImageButton bigPlayButton;
    private Button btnFeedback;
    private Context mContext;
    private static final int REQ_SUBTITLES = 1;

    private boolean mStoppedOnPause = false;
    private boolean mPlaybackStarted = false;
    private int mLastPlayedTime = 0;
    private boolean mSavingLastPlayedTime = false;
    private boolean isFinished = false;
    private IdeaSubtitleView vSubtitle;
    private boolean isNetworkAvailable = true;
    private boolean showFeedback = false;

    private NetworkChangeReceiver networkChangeReceiver;

    private boolean isExploreByTouchEnabled = false;

    // Update playback reached parameters
    private int PLAYBACK_REACHED_INTERVAL = 0;
    /**
     * This is the progress percentage at which the progress polling stops.
     */
    private int PLAYBACK_ENDED_PERCENTAGE = 98;        // 98 will be the end of the playback
    private int previousProgress = 0;

    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            detectPlaybackReached();
        }
    };

    /**
     * Replaced in onCreate.
     */
    private Handler mHandler = new Handler();

    static {
    	logger = InShow.getLogger(PelmetroCWVFragment.class);
    } 


    /**
     * Builds the arguments bundle for a new instance of this fragment.
     *
     * @param videoUrl Video url
     * @param subtitlesUrl a SRT subtitles URL
     * @param portalKey Key to the Widevine portal
     * @param drmServerKey Widevine DRM license server URL
     * @param userDataKey userDataKey needed to acquire the rights
     * @param useDefaultController whether to use the default media controller
     * @return the arguments bundle
     */
    protected static Bundle prepareInstanceBundle(String videoUrl, String subtitlesUrl, String portalKey, String drmServerKey, String userDataKey, boolean useDefaultController) {

    	// These checks only log. The bundle is still built with the empty values.
    	if(videoUrl==null || videoUrl.equals("")){
        	logger.error("PelmetroCWVFragment INT_0004 DRM content not found ");
        }
        if(portalKey==null || portalKey.equals("")){
        	logger.error("PelmetroCWVFragment INT_0006 Cannot understand the WV Portal, name can not be null or empty");
        }
        if(drmServerKey==null || drmServerKey.equals("")){
        	logger.error("PelmetroCWVFragment INT_0005 Cannot access license server, can not be null or empty");
        }

        // This also sets the static controller flag for all instances. When this overload is used,
        // no location key is stored, so the stored resumption state applies.
        USE_DEFAULT_CONTROLLER  = useDefaultController;
        
    	Bundle extras = new Bundle();
    	extras.putString(ARG_VIDEO_URL, videoUrl);
    	extras.putString(ARG_SUBTITLES_URL, subtitlesUrl);
    	extras.putString(ARG_PORTAL_KEY, portalKey);
    	extras.putString(ARG_DRM_SERVER_KEY, drmServerKey);
    	extras.putString(ARG_USER_DATA_KEY, userDataKey);
    	return extras;
    }
    
    /**
     * Builds the arguments bundle, including the location to start the playback from.
     *
     * @param videoUrl Video url
     * @param playLocation playback start location, "0" when null
     * @param subtitlesUrl a SRT subtitles URL
     * @param portalKey Key to the Widevine portal
     * @param drmServerKey Widevine DRM license server URL
     * @param userDataKey userDataKey needed to acquire the rights
     * @param useDefaultController whether to use the default media controller
     * @return the arguments bundle
     */
    protected static Bundle prepareInstanceBundle(String videoUrl, String playLocation, String subtitlesUrl, String portalKey, String drmServerKey, String userDataKey, boolean useDefaultController) {

    	if(videoUrl==null || videoUrl.equals("")){
        	logger.error("PelmetroCWVFragment INT_0004 DRM content not found ");
    		LogUtils.e("INT-0004", "DRM content not found ");
        }
        if(portalKey==null || portalKey.equals("")){
        	logger.error("PelmetroCWVFragment INT_0006 Cannot understand the WV Portal, name can not be null or empty");
        }
        if(drmServerKey==null || drmServerKey.equals("")){
        	logger.error("PelmetroCWVFragment INT_0005 Cannot access license server, can not be null or empty");
        }

        // A null playLocation becomes "0", so this overload always starts from an explicit location.
        if(playLocation==null){
        	playLocation = "0";
        }
        
        USE_DEFAULT_CONTROLLER 								  = useDefaultController;
        
    	Bundle extras = new Bundle();
    	extras.putString(ARG_VIDEO_URL, videoUrl);
    	extras.putString(ARG_SUBTITLES_URL, subtitlesUrl);
    	extras.putString(ARG_PORTAL_KEY, portalKey);
    	extras.putString(ARG_VIDEO_LOCATION, playLocation);
    	extras.putString(ARG_DRM_SERVER_KEY, drmServerKey);
    	extras.putString(ARG_USER_DATA_KEY, userDataKey);
    	return extras;
    }

    /**
       * Factory method to create a new instance of this fragment using the provided parameters.
       *
       * @param videoUrl Video url
       * @param subtitlesUrl a SRT subtitles URL
       * @param portalKey Key to the Widevine portal
       * @param drmServerKey Widevine DRM license server URL
       * @param userDataKey userDataKey needed to acquire the rights
       * @return A new instance of fragment PelmetroCWVFragment
       */
      public static PelmetroCWVFragment newInstance(String videoUrl, String subtitlesUrl, String portalKey, String drmServerKey, String userDataKey) {
    	  PelmetroCWVFragment fragment = new PelmetroCWVFragment();
          fragment.setArguments(prepareInstanceBundle(videoUrl, subtitlesUrl, portalKey, drmServerKey, userDataKey, true));

          return fragment;
      }

    /**
     *
     * @param videoUrl Video url
     * @param subtitlesUrl a SRT subtitles URL
     * @param portalKey Key to the Widevine portal
     * @param drmServerKey Widevine DRM license server URL
     * @param userDataKey userDataKey needed to acquire the rights
     * @param useDefaultController whether to use the default media controller
     * @return A new instance of fragment PelmetroCWVFragment
     */
    public static PelmetroCWVFragment newInstance(String videoUrl, String subtitlesUrl, String portalKey, String drmServerKey, String userDataKey, boolean useDefaultController) {
        PelmetroCWVFragment fragment = new PelmetroCWVFragment();
        fragment.setArguments(prepareInstanceBundle(videoUrl, subtitlesUrl, portalKey, drmServerKey, userDataKey, useDefaultController));

        return fragment;
    }

    /**
     * Factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param videoUrl Video url
     * @param playLocation Location where the playback stopped previously
     * @param subtitlesUrl a SRT subtitles URL
     * @param portalKey Key to the Widevine portal
     * @param drmServerKey Widevine DRM license server URL
     * @param userDataKey userDataKey needed to acquire WV rights
     * @return A new instance of fragment PelmetroCWVFragment
     */
    public static PelmetroCWVFragment newInstance(String videoUrl, String playLocation, String subtitlesUrl, String portalKey, String drmServerKey, String userDataKey) {
    	PelmetroCWVFragment fragment = new PelmetroCWVFragment();
        fragment.setArguments(prepareInstanceBundle(videoUrl, playLocation, subtitlesUrl, portalKey, drmServerKey, userDataKey, true));
        return fragment;
    }


    /**
     * Mandatory constructor for instantiating the fragment. If not implemented, the system won't 
     * be able to recreate the fragment as needed.
     */
    public PelmetroCWVFragment() {
    }

    /**
     * Called when the fragment is created. Registers the network change receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes without onCreate running again, so
        // the receiver is registered once per fragment.
        setRetainInstance(true);

        // The application context outlives the activity. It is used for name-based resource
        // lookups, including in onCreateView.
        mContext = getActivity().getApplicationContext();
        mHandler = new Handler();

        // Initialize isExploreByTouchEnabled param to configure controller on Accessibility mode
        isExploreByTouchEnabled = SecurityUtils.isExploreByTouchEnabled(mContext);

        // añadimos el receiver
        networkChangeReceiver = new NetworkChangeReceiver();
        networkChangeReceiver.addListener(this);
        // Registered on the application context here, so it outlives a rotation, and unregistered
        // in onDestroy. The network callbacks update isNetworkAvailable and report error code 5.
        mContext.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }





    /**
     * Called when the fragment layout is displayed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
         
    	ViewGroup rootView = (ViewGroup)inflater.inflate(getResourceLayout("int_fragment_cwv"), container, false);
        // Get the feedback button
        btnFeedback = (Button)rootView.findViewById(getResourceId("intFeedbackButton_WV"));

        // add the watermark to the player
        showWatermark(rootView);
        return rootView;
    }
    
	private int getResourceId(String id){
		return ResUtils.getResourceId(mContext, id);
    }
	
	private int getResourceLayout(String id){
		return ResUtils.getResourceLayout(mContext, id);
    }

    /**
     * Called once the activity is created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On older devices we show an error
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (mStatusListener!=null){
            	mStatusListener.onError(16,"This player is not supported by the system");
            }
            return;
        }

        //Get the progress bar
        mProgressBar = (ProgressBar) getView().findViewById(getResourceId("intProgressBar"));

        mVideoView = (VideoView)getView().findViewById(getResourceId("intVideoView"));

        // Get the layout that holds the media controller
        if(USE_DEFAULT_CONTROLLER) {
            mControllerLayout 	= getView().findViewById(getResourceId("intController"));
        }

        String drmServerKey 		= getArguments().getString(ARG_DRM_SERVER_KEY);
        String portalKey 			= getArguments().getString(ARG_PORTAL_KEY);
        String userDataKey 			= getArguments().getString(ARG_USER_DATA_KEY);
        mEngine 			 		= new PelmetroCWVEngine();
        mEngine.init(getActivity(), drmServerKey, portalKey, userDataKey, mVideoView);
        mEngine.setStatusListener(mStatusListener);

        mPlayLocation 		 		= getArguments().getString(ARG_VIDEO_LOCATION);
        if(USE_DEFAULT_CONTROLLER) {
            mCustomMediaController = createMediaController(getActivity());
            mCustomMediaController.setListeners(mSubtitlePickerClicked, null);
            mCustomMediaController.setAnchorView(mControllerLayout);
            mCustomMediaController.setMediaPlayer(mVideoView);

            hidePlayPause();

            bigPlayButton = (ImageButton) getView().findViewById(getResourceId("intBigPlayPause"));
            bigPlayButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sampled before toggling, so the icon shows "play" after a pause and "pause"
                    // after a resume.
                    boolean isPlaying = mVideoView != null && mVideoView.isPlaying();
                    if (isPlaying) {
                        pause();
                    } else {
                        resume();
                    }
                    int resIdPause = ResUtils.getResourceDrawable(mContext, "int_big_pause");
                    int resIdPlay = ResUtils.getResourceDrawable(mContext, "int_big_play");
                    bigPlayButton.setImageResource(isPlaying ? resIdPlay : resIdPause);


                }
            });


            bigRewindButton = (ImageButton) getView().findViewById(getResourceId("intBigRewind"));
            bigRewindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mVideoView == null) return;
                    // Clamped at zero. For example, a position of 4,000 ms seeks to max(-6,000, 0)
                    // = 0.
                    seek( Math.max(getCurrentPosition()-10000, 0));
                }
            });


            bigFFButton = (ImageButton) getView().findViewById(getResourceId("intBigFastForward"));
            bigFFButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mVideoView == null) return;
                    // Clamped at the duration. For example, 175,000 ms of 180,000 ms seeks to
                    // min(185,000, 180,000) = 180,000.
                    seek( Math.min(getCurrentPosition()+10000, getDuration()));
                }
            });
        }

        // Listen for prepared events and start play
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                LogUtils.d(TAG, "Video playback onPrepared");
                
                // Set the media controller to the video view
                if(USE_DEFAULT_CONTROLLER) {
                    mCustomMediaController.setAnchorView(mControllerLayout);
                    mCustomMediaController.setMediaPlayer(mVideoView);
                    // Hidden again because the anchor and media player are applied again here.
                    hidePlayPause();
                }

                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                    }
                });

                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    	
                    	logger.debug(TAG+" " + what + ", " + extra);
                        if (!isNetworkAvailable){
                            logger.error(TAG + "5An Internet connection is not available and no attempt can be made to renew rights.");
                            mStatusListener.onError(5,"An Internet connection is not available and no attempt can be made to renew rights.");
                        }

                        // Any info event while the view is playing marks playback as started. It
                        // also hides the controller and spinner and starts position sampling.
                        if (mVideoView.isPlaying()){
                            mPlaybackStarted =true;
                            showController(-1);       // -1 hides the controller unless explore-by-touch is enabled
                            mProgressBar.setVisibility(View.GONE);
                            startSavingLastPlayedTime();
                        }

                        switch (what) {
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                                BandwidthIssueDetector.onBandwidthIssue();
                                mProgressBar.setVisibility(View.VISIBLE);
                                return true;
                            }
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                                mProgressBar.setVisibility(View.GONE);
                                return true;
                            }
                        }
                        return false;
                    }
                });

                // Listen for playback finished
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {                                
                    logger.debug(TAG + " Video playback onCompletion");

                    isFinished = true;
                    // Clears the saved position so the next launch starts from the beginning.
                    ResumptionManagement.clearState(mOriginalStreamPath, getActivity());

                    // After the playback ended, we don't have anything specific to feedback, then we force the playback ending
                    logger.info(TAG + " Playback reached the end.");
                    if (mStatusListener != null) {
                        // Stop checking the update progress
                        mHandler.removeCallbacks(updateProgressAction);

                        mStatusListener.onVideoFinished();
                    }
                    if(USE_DEFAULT_CONTROLLER) {
                        mCustomMediaController.hide();
                        mControllerLayout.setVisibility(View.INVISIBLE);
                    }
                    getActivity().onBackPressed();
                    }
                });

                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                    	logger.debug(TAG+" Video playback onSeekComplete"+". To --> "+getCurrentPosition());
                    	logger.info("User ended to seek.");
                    }
                });
            }
        });

        // Report errors on video playback
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
            	logger.error(TAG + " Video playback onError: " + what + ", "+extra);

                // An error before any playback has started is reported as code 10. An error after
                // playback has started is reported as code 5, with the spinner shown while
                // waiting.
                if (!mPlaybackStarted){
                    if (mStatusListener != null) {
                        mProgressBar.setVisibility(View.GONE);
                        mStatusListener.onError(10, "Response from the server cannot be handled by the DRM plug-in (agent)");
                        logger.error(TAG + ErrorCodes.INT_0010 + ErrorCodes.INT_0010_MESSAGE);
                    }
                }else{
                    mProgressBar.setVisibility(View.VISIBLE);
                    if (mStatusListener!=null){
                        mStatusListener.onError(5, "An Internet connection is not available and no attempt can be made to renew rights.");
                    }
                	logger.error(TAG + ErrorCodes.INT_0005 + ErrorCodes.INT_0005_MESSAGE);
                }
            	// Returning true marks the error as handled, so MediaPlayer does not go on to call
            	// the completion listener and clear the saved position.
            	return true;
            }
        });


        if(USE_DEFAULT_CONTROLLER) {
            mVideoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        if (mControllerLayout == null) return true;

                        // A tap toggles the controller. While playing it shows for 3 s; while
                        // paused it stays until the next tap.
                        if (mControllerLayout.getVisibility() == View.VISIBLE) {
                            showController(-1);     // hide the controller
                        } else if (mVideoView != null && mVideoView.isPlaying()) {
                            showController(3000);
                        } else {
                            showController(0);
                        }

                        return true;
                    }

                    return false;
                }
            });
        }


        // Load the subtitles view
        vSubtitle = (IdeaSubtitleView)getView().findViewById(getResourceId("intSubtitlesView"));
        vSubtitle.init(getResourceLayout("int_view_subtitle"));

        mOriginalStreamPath = getArguments().getString(ARG_VIDEO_URL);
        logger.info(TAG+" ContentURL:"+ mOriginalStreamPath);
        mSubtitlePath = getArguments().getString(ARG_SUBTITLES_URL);

        mProgressBar.setVisibility(View.VISIBLE);

        // Stored resumption state is used only when no location was passed. The second factory
        // turns a null playLocation into "0", which overrides the stored position.
        if (mPlayLocation == null) {
            // No resumption location given, we get the last stored one, if available.
            String storedState = ResumptionManagement.getState(mOriginalStreamPath, getActivity());
            if (storedState != null && !storedState.equals("")) {
                mPlayLocation = storedState;
            }
        }

        loadVideo();
    }


    private void showController(int timeout) {
        if(!USE_DEFAULT_CONTROLLER)  return;


        // Cancels any pending auto-hide first, so an earlier timer cannot hide a controller just
        // shown with a new timeout.
        mHandler.removeCallbacks(hideControllerAction);
        mCustomMediaController.show(0);

        if (!showFeedback)
            btnFeedback.setVisibility(View.GONE);
        else
            btnFeedback.setVisibility(View.VISIBLE);

        // Check if this is called from Accessibility mode
        if(timeout == -1 && !isExploreByTouchEnabled) {
            mControllerLayout.setVisibility(View.GONE);
                mControllerLayout.setVisibility(View.GONE);
                mCustomMediaController.hide();
        } else {
            mControllerLayout.setVisibility(View.VISIBLE);
            // Don't automatically hide the media controller
            if(timeout == 0) return;

            mHandler.postDelayed(hideControllerAction, timeout);
        }

    }

    private void startSavingLastPlayedTime() {
        if (!mSavingLastPlayedTime) {
            final Runnable savePositionTask = new Runnable() {

                @Override
                public void run() {
                    // Zero readings are ignored, so mLastPlayedTime keeps the last real position.
                    // The loop reschedules itself until mIsDestroyed is set.
                    if (mVideoView!=null && mVideoView.getCurrentPosition()!=0)
                        mLastPlayedTime = mVideoView.getCurrentPosition();
                    if (!mIsDestroyed)
                        mHandler.postDelayed(this, 100);
                }
            };
            mHandler.post(savePositionTask);
            // The flag makes repeated onInfo calls start only one sampling loop per fragment.
            mSavingLastPlayedTime = true;
        }
    }

    protected PelmetroMediaController createMediaController(Activity activity) {
        return new PelmetroMediaController(activity, false);
    }

    /**
     * Get the current playback position in milliseconds
     * @return current playback position
     */
    @Override
    public long getCurrentPosition() {
        long pos = mVideoView == null ? 0 : mVideoView.getCurrentPosition();
        // Falls back to the last non-zero position sampled every 100 ms when the view reports 0.
        // This keeps resumption and seeks from restarting at the beginning.
        if (pos == 0 && mLastPlayedTime > 0) {
            return mLastPlayedTime;
        }
        return pos;
    }

    /**
     * Seek to the specified location.
     * @param location seek time in milliseconds
     */
    @Override
    public void seek(long location) {
        if(mEngine != null) {
            // The position is narrowed to int milliseconds for the engine.
            mEngine.seek((int) location);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        if(mEngine != null) {
            mEngine.onStart();
        }
    }

    @Override
    public void onResume(){
        logger.info(TAG+" onResume");
        super.onResume();

        if(mEngine != null) {
            if (getArguments().containsKey(ARG_CURRENT_MEDIA_TIME)) {
                mEngine.seek(getArguments().getInt(ARG_CURRENT_MEDIA_TIME));
                getArguments().remove(ARG_CURRENT_MEDIA_TIME);
            }
            // The in-memory position is sought last, so when both are present it is the final seek
            // target. The saved argument is removed above so it is applied only once. Before any
            // position was sampled there is none, and the start position stays.
            if (mLastPlayedTime > 0)
                mEngine.seek(mLastPlayedTime);
            if (mStoppedOnPause) {
                mEngine.resume();
            }
            mStoppedOnPause = false;

            if(USE_DEFAULT_CONTROLLER) {
                if (mEngine.getAvailableSubtitles().size() != 0) {
                    mCustomMediaController.showCCView(true);
                }
            }
        }
    }

    @Override
    public void onPause(){
    	logger.info(TAG+" OnPause");
        if(USE_DEFAULT_CONTROLLER) {

            mCustomMediaController.hide();
            mControllerLayout.setVisibility(View.INVISIBLE);
        }


        // Skipped after completion so the state cleared in onCompletion is not written back. A
        // position of 0 is never stored. This runs before the engine is paused below.
        if (!isFinished) {
            long newState = getCurrentPosition();
            if (newState > 0) {
                ResumptionManagement.storeState(mOriginalStreamPath, Long.toString(newState), getActivity());
            }
        }
        super.onPause();

        if (mVideoView!=null && mVideoView.isPlaying()) {
            mStoppedOnPause = true;
            if(mEngine != null) {
                mEngine.pause();
            }
        }

    }

    /**
     * Hides play/pause button from the controller
     */
    private void hidePlayPause() {
        LinearLayout lin = (LinearLayout)mCustomMediaController.getChildAt(0);
        LinearLayout sub = (LinearLayout)lin.getChildAt(0);
        sub.getChildAt(2).setVisibility(View.INVISIBLE);
    }

    /**
     * Resume the playback
     */
    @Override
    public void resume() {
        mEngine.resume();
        showController(3000);
    }

    /**
     * Get the playback duration
     * @return playback duration in milliseconds
     */
    @Override
    public long getDuration() {
        if(mVideoView != null) {
            return mVideoView.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * Whether to enable the Post Feedback button or not
     * @param value true to show the button, false otherwise
     */
    @Override
    public void showFeedback(boolean value) {
        showFeedback = value;
    }

    /**
     * Get the playback progress
     * @return playback progress in percent
     */
    @Override
    public int getProgress() {
        long duration = getDuration();
        if (duration == 0) return 0;
        // Integer percent, truncated. For example, 45,000 ms of 180,000 ms gives 4,500,000 /
        // 180,000 = 25. A zero duration returns 0 above, so there is no division by zero.
        return (int)((getCurrentPosition() * 100) / duration);
    }

    public int getBuffered(){
        if(mVideoView == null) return 0;
        return mVideoView.getBufferPercentage();
    }


    
   
    /**
     * Sets a new value for the PLAYBACK_REACHED_INTERVAL in this Player instance
     */
    @Override
    public void setPlaybackReachedInterval(int playbackReachedInterval){

        // This value is measured in percentage.
        // It should be a valid value from 5 to 100 (100 is the end of the video)
        if (playbackReachedInterval < 5 || playbackReachedInterval > 100) {
            // An out-of-range value leaves the previous interval unchanged. Polling is still
            // triggered below.
            logger.error(TAG + "Invalid PLAYBACK_REACHED_INTERVAL " + playbackReachedInterval + ", should be between 5 and 100");
            Toast.makeText(getActivity(), " Invalid PLAYBACK_REACHED_INTERVAL. It should be between 5 and 100!", Toast.LENGTH_LONG).show();
        } else {
            logger.info(TAG + "Set PLAYBACK_REACHED_INTERVAL -->" + playbackReachedInterval);
            PLAYBACK_REACHED_INTERVAL = playbackReachedInterval;
        }

        // Refresh request
        detectPlaybackReached();
    }

    /**
     * Sets a new value for the PLAYBACK_ENDED_PERCENTAGE value for this Player instance.
     * This number will be the end of the stream reached at certain percentage previously defined.
     */
    @Override
    public void setPlaybackEndedPercentage(int playbackEndedPercentage){

        // Accepts 1 to 100. Anything else keeps the current value, 98 by default.
        if (playbackEndedPercentage <= 0 || playbackEndedPercentage > 100) {
            logger.error(TAG + "Invalid PLAYBACK_ENDED_PERCENTAGE " + playbackEndedPercentage + ", should be between 0 and 100");
            Toast.makeText(getActivity(), " Invalid PLAYBACK_ENDED_PERCENTAGE. It should be between 0 and 100!", Toast.LENGTH_LONG).show();
        } else {
            logger.info(TAG + "Set PLAYBACK_ENDED_PERCENTAGE -->" + playbackEndedPercentage);
            PLAYBACK_ENDED_PERCENTAGE = playbackEndedPercentage;
        }
    }

    /**
     * Check if the player is currently playing
     * @return true if the playback is started, false otherwise
     */
    @Override
    public boolean isPlaying() {
        return (mVideoView != null) ? mVideoView.isPlaying() : false;
    }

    /**
     * Pause the playback
     */
    @Override
    public void pause() {
        if(mEngine != null) {
            mEngine.pause();
        }

        // A timeout of 0 keeps the controller on screen while paused. resume() instead shows it
        // for 3 s.
        showController(0);
    }

    @Override
    public void onStop() {
        super.onStop();        // Always call the superclass
        if(mEngine != null) {
            mEngine.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mVideoView != null && mEngine.getCurrentPosition() != 0) {
            // Persist video playing progress
            getArguments().putInt(ARG_CURRENT_MEDIA_TIME, mEngine.getCurrentPosition());
        }
    }

    @Override
    public void onDestroy() {

    	try {
        	logger.info(TAG+" OnDestroy");
            mHandler.removeCallbacks(updateProgressAction);
            if (networkChangeReceiver != null) {
                try {
                    // Unregistering twice throws IllegalArgumentException. It is caught so
                    // onDestroy continues.
                    mContext.unregisterReceiver(networkChangeReceiver);
                    networkChangeReceiver = null;
                } catch (IllegalArgumentException e) {
                    LogUtils.e(TAG, "mNetworkChangeReceiver is already unregistered: " + e.getMessage());
                }
            }

        }catch(Exception ex){
            LogUtils.e(TAG, ex.getMessage());
        }

        // Runs even if cleanup above throws, because the outer catch absorbs it.
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mEngine != null) {
            // The engine is stopped with the view, since it renders into this fragment's
            // VideoView.
            mEngine.stop();
        }
        LogUtils.finishLoggingToFile(getActivity());
    }



    public VideoView getPlayer() {
        return mVideoView;
    }



    public PelmetroCWVEngine getEngine() {
        return mEngine;
    }

    private void loadVideo() {


        // Any path starting with "file" is treated as local content and skips subtitle and stream
        // resolution.
        if (isOffline(mOriginalStreamPath)) {
            logger.error(TAG + " Offline content play back --> "+mOriginalStreamPath );
            offlinePlayback(mOriginalStreamPath);
        } else {

            if (mSubtitlePath == null) {
                logger.error(TAG + " No subtitle...");
                loadVideoStreamPath(mOriginalStreamPath);
            } else {
                // Subtitles load before the stream. Both the error and complete paths then load
                // the video, so a subtitle failure never blocks playback.
                mEngine.getAvailableSubtitles(mSubtitlePath, vSubtitle, new PelmetroCWVEngine.ISubtitlesListener() {
                    @Override
                    public void onError(PelmetroCWVEngine.SubtitleError type, String msg) {
                    	logger.error(TAG+" "+type.name() + " " + msg);

                        if (mStatusListener != null) {
                            logger.error(TAG+" 12Failed to load subtitles, check Internet connection");
                            mStatusListener.onError(12, "Failed to load subtitles, check Internet connection");
                        }
                        loadVideoStreamPath(mOriginalStreamPath);
                    }

                    @Override
                    public void onComplete() {
                        // Now we get the url of the location to begin the rights acquiring process
                        loadVideoStreamPath(mOriginalStreamPath);
                        if(USE_DEFAULT_CONTROLLER) {
                            mCustomMediaController.showAudioView(false);
                            if (mEngine.getAvailableSubtitles().size() != 0) {
                                mCustomMediaController.showCCView(true);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Controls the visibility of the whole controller, including the control buttons and the feedback button
     * @param visible The visibility status desired
     */
    private void setControllerLayoutVisible(boolean visible) {
        if (mControllerLayout != null) {
            mControllerLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Play video from filesystem
     * @param path Stream path
     */
    private void offlinePlayback(String path) {

    	if(mPlayLocation  == null) {
            mPlayLocation = "0";
        }

        // mPlayLocation must be a decimal integer string in milliseconds. Anything else, including
        // a value outside int range, makes parseInt throw NumberFormatException.
        mFinalStreamUrl = path;
        mEngine.playVideo(path, Integer.parseInt(mPlayLocation));
    }

    /**
     * Plays MP4 streams directly, otherwise resolves the stream URL through the engine first
     * @param streamPath Stream path
     */
    private void loadVideoStreamPath(final String streamPath) {
        // Paths ending in "mp4" play directly. Any other path is first resolved to a content URL
        // by the engine.
        if (streamPath.endsWith("mp4")) {
            mFinalStreamUrl = streamPath;

            if (mPlayLocation == null) {
                mPlayLocation = "0";
            }
            mEngine.playVideo(mFinalStreamUrl, Integer.parseInt(mPlayLocation));
        } else {
            mEngine.getStreamURL(streamPath, new PelmetroCWVEngine.IStreamListener() {
                @Override
                public void onError(int errorId, String message) {

                	logger.error(TAG+" "+ errorId + message);
                    LogUtils.e(TAG, errorId + " " + message);
                    // Posted to the handler created in onCreate, so the progress bar is changed on
                    // that handler's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onComplete(String streamUrl) {
                    // The resolved URL arrives through a callback. If the fragment has detached or
                    // been removed by then, the result is dropped instead of starting playback.
                    if (!isAdded()) {
                        logger.debug(" Fragment already detached, ignoring obtained rights");
                        return;
                    }
                    mFinalStreamUrl = streamUrl;

                    if (mPlayLocation == null) {
                        mPlayLocation = "0";
                    }
                    mEngine.playVideo(mFinalStreamUrl, Integer.parseInt(mPlayLocation));
                }
            });
        }
    }

    private final View.OnClickListener mSubtitlePickerClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
            	logger.error(TAG+"Can't show subtitles, activity is already null");
                return;
            }

            // Nothing happens when there are no subtitles. The dialog's indices are offset by one,
            // with 0 meaning none.
            if (mEngine.getAvailableSubtitles().size() == 0) return;

            SubtitlesDialogFragment subtitlesSelector = SubtitlesDialogFragment.newInstance(mEngine.getAvailableSubtitles());
            subtitlesSelector.setTargetFragment(PelmetroCWVFragment.this, REQ_SUBTITLES);
            subtitlesSelector.show(getFragmentManager(), "dialog");
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_SUBTITLES && resultCode == Activity.RESULT_OK) {
            int index = data.getIntExtra("index", 0);
            // Index 0 means "no subtitle" and clears the selection. Index n selects entry n-1, so
            // index 2 picks get(1).
            SubtitleModel subtitle = (index == 0) ? null : mEngine.getAvailableSubtitles().get(index - 1);
            mEngine.setSubtitle(subtitle);
        }
    }

    private boolean isOffline(String path) {
        return path.startsWith("file");
    }


    private final PelmetroMediaController.IControlsVisibilityChangeListener mControlsVisibilityChanged = new PelmetroMediaController.IControlsVisibilityChangeListener() {
        @Override
        public void onVisibilityChanged(boolean show) {
            // Full screen is turned on while the controls are hidden and off while they are shown.
            DisplayUtils.fullScreen(getActivity(), !show);
            setControllerLayoutVisible(show);
        }
    };

    @Override
    public int getBufferedPercentage() {
        return 0;
    }

    @Override
    public void retry() {

    }

    @Override
    public void setMaxBufferLength(int maxBufferLengthSec, boolean adaptive) {

    }

    public void finishPlayer() {

    }


    @Override
    public void setSubtitleStyle(int foregroundColor, float fontOpacity, int backgroundColor, float backgroundOpacity, int windowColor, float windowOpacity, int edgeType, int edgeColor, Typeface typeface) {

    }

    @Override
    public void setDefaultSubtitleStyle() {

    }

    @Override
    public void setTextFontSize(float fontScale){

    }

    @Override
    public void setSelectedTrack(int type, int index){

    }

    @Override
    public ArrayList<Track> getTracks(int type) {
        return null;
    }

    @Override
    public int getCurrentTrack(int type) {
        return 0;
    }


    @Override
    public void hideController(){

    }

    @Override
    public void networkAvailable() {
        isNetworkAvailable = true;
        // Restarts from the last sampled position only if playback had already begun. Before that,
        // the normal load path is still in progress.
        if (mPlaybackStarted){
            if (mEngine!=null)
                mEngine.playVideo(mFinalStreamUrl, mLastPlayedTime);
        }

    }

    @Override
    public void networkUnavailable() {
        mStatusListener.onError(5,"An Internet connection is not available and no attempt can be made to renew rights.");
        isNetworkAvailable = false;
    }


    private void detectPlaybackReached() {
        // Logs playback progress milestones and re-checks every second until the defined end.

        if (PLAYBACK_REACHED_INTERVAL <= 1 || PLAYBACK_REACHED_INTERVAL > 100)
            return;

        int progress = getProgress();

        if (progress != previousProgress) {
            previousProgress = progress;
            // Logs when progress is a positive multiple of the interval, and also at exactly 98.
            // With an interval of 25 that gives 25, 50, 75 and 100, plus 98. The buffered figure
            // logged is the buffer percentage added to the progress.
            if (((progress > 0 && (progress % PLAYBACK_REACHED_INTERVAL) == 0)) || progress == 98)
                logger.info(TAG + " Playback reached: " + (progress) + " Playback buffered: " + (getBuffered() + progress));

            // Polling stops only when progress equals the end percentage exactly. A value skipped
            // by a seek keeps the one-second loop running.
            if (progress == PLAYBACK_ENDED_PERCENTAGE) {
                logger.info(TAG + " Playback reached the defined end.");
                mHandler.removeCallbacks(updateProgressAction);
                return;
            }
        }
        mHandler.postDelayed(updateProgressAction, 1000);
    }


    private Runnable hideControllerAction = new Runnable() {
        @Override
        public void run() {
            if(!USE_DEFAULT_CONTROLLER) return;

            // The controller is never auto-hidden while explore-by-touch is enabled.
            if(!isExploreByTouchEnabled) {
                mControllerLayout.setVisibility(View.GONE);
                    mControllerLayout.setVisibility(View.GONE);
                    mCustomMediaController.hide();
            }
        }
    };
}

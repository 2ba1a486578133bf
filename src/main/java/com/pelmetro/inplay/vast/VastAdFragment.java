/*
 * Shows a video view and drives it through a VideoPlayerController built with the playback
 * listener, the UI language string and a logger that writes to logcat. An ad URL may come before
 * or after the view exists: loadVideo stores it, and initUi hands it to the new controller before
 * ads are requested. Pause, resume and destroy are passed on to the controller.
 */
package com.pelmetro.inplay.vast;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelmetro.inplay.R;

/**
 * VastAdFragment is a fragment representing a VideoPlayer.
 */
public class VastAdFragment extends Fragment {
    /**
     * Kept so a URL given before the view exists can reach the controller once initUi builds it.
     */
    private String adUrl;
    /**
     * Null until initUi runs, and replaced each time a new view is created.
     */
    private VideoPlayerController videoPlayerController;
    private OnVideoFragmentViewCreatedListener viewCreatedCallback;
    private VideoPlayerController.VastAdPlaybackListener vastAdPlaybackListener;

    public interface OnVideoFragmentViewCreatedListener {
        public void onVideoFragmentViewCreated();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        // A fragment the system recreated has no listener to report to, so it plays nothing.
        if (vastAdPlaybackListener != null) {
            initUi(view);
        }
        if (viewCreatedCallback != null) {
            viewCreatedCallback.onVideoFragmentViewCreated();
        }
        return view;
    }

    /** For the system, which recreates fragments through this constructor. */
    public VastAdFragment() {
    }

    /**
     * Only a fragment built this way has a listener, and onCreateView builds the player only when
     * one is set.
     */
    public VastAdFragment(VideoPlayerController.VastAdPlaybackListener vastAdPlaybackListener) {
        super();
        this.vastAdPlaybackListener = vastAdPlaybackListener;
    }

    /**
     * With no controller yet, only the URL is stored; initUi passes it on later.
     */
    public void loadVideo(String adUrl) {
        this.adUrl = adUrl;
        if (videoPlayerController == null) {
            return;
        }

        videoPlayerController.setAdUrl(adUrl);
    }

    private void initUi(View view) {
        VideoPlayerWithAdPlayback videoPlayer =
                view.findViewById(R.id.videoPlayerWithAdPlayback);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        VideoPlayerController.Logger videoPlayerControllerLogger =
                new VideoPlayerController.Logger() {
                    @Override
                    public void log(String logMessage) {
                        Log.i("ImaSDK", logMessage);
                    }
                };

        // The view is new; the controller of the previous one is done with.
        if (videoPlayerController != null) {
            videoPlayerController.destroy();
        }
        videoPlayerController = new VideoPlayerController(getActivity(), videoPlayer, vastAdPlaybackListener,
                getString(R.string.ad_ui_lang), videoPlayerControllerLogger);
        // The stored URL goes to the controller before the ad request below, so the request uses
        // it.
        if (adUrl != null && adUrl.length() > 0) {
            loadVideo(adUrl);
        }
        videoPlayerController.requestAndPlayAds(-1);
    }

    public VideoPlayerController getVideoPlayerController() {
        return videoPlayerController;
    }

    /**
     * The controller pauses before the fragment's own pause handling runs.
     */
    @Override public void onPause() {
        if (videoPlayerController != null) {
            videoPlayerController.pause();
        }
        super.onPause();
    }

    @Override public void onResume() {
        if (videoPlayerController != null) {
            videoPlayerController.resume();
        }
        super.onResume();
    }

    @Override public void onDestroy() {
        if (videoPlayerController != null) {
            videoPlayerController.destroy();
        }
        super.onDestroy();
    }
}

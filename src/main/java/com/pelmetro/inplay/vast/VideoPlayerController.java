/*
 * Drives one ad at a time: requestAndPlayAds reads the VAST document on a worker thread, then,
 * back on the UI thread, either fails or calls playAd, which registers playerCallback and starts
 * the player. Player events then reach the listener through playerCallback, and fail, onComplete
 * and destroy each unregister it and clear adLoaded, so pause and resume stop reaching the player.
 * The paused and destroyed flags carry the host's lifecycle state across the asynchronous fetch.
 */
package com.pelmetro.inplay.vast;

import android.app.Activity;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plays the ad a VAST URL names: fetches the VAST document off the main thread, plays its linear
 * creative's media file in the VideoPlayerWithAdPlayback's player and tells the listener the ad
 * started, finished, or failed (the document could not be had or read, or the media failed).
 */
public class VideoPlayerController {

    public interface VastAdPlaybackListener {
        public void onAdStarted();

        public void onAdFinished();

        /**
         * @param percentPlayed how much of the ad had played, 0 when it never started
         */
        public void onAdError(int percentPlayed, String description);
    }

    public interface Logger {
        public void log(String logMessage);
    }

    private final Activity activity;
    private final VideoPlayerWithAdPlayback videoPlayerWithAdPlayback;
    private final BasicVideoPlayer videoPlayer;
    private final VastAdPlaybackListener vastAdPlaybackListener;
    /**
     * Sent to the ad server as Accept-Language, so it can answer with an ad in this language.
     */
    private final String language;
    private final Logger logger;

    private String adUrl;
    private String mediaUrl;
    /** A media file is in the player (until the ad finishes or fails). */
    private boolean adLoaded;
    /**
     * Cleared by playAd, so each new ad reports its start once.
     */
    private boolean adStarted;
    /**
     * Set by pause and cleared by resume even while no ad is loaded, so an ad whose document
     * arrives during a pause waits for resume.
     */
    private boolean paused;
    /**
     * Set by destroy and never cleared, so the result of any request still in flight, or made
     * later, is dropped.
     */
    private boolean destroyed;

    private final BasicVideoPlayer.PlayerCallback playerCallback = new BasicVideoPlayer.PlayerCallback() {
        @Override
        public void onPlay() {
            // The player prepares again after its surface comes back; the ad started only once.
            if (!adStarted) {
                adStarted = true;
                logger.log("Ad started: " + mediaUrl);
                vastAdPlaybackListener.onAdStarted();
            }
        }

        @Override
        public void onComplete() {
            // Removing this callback mid-dispatch works because VideoViewPlayer dispatches over a
            // copy; clearing adLoaded keeps later pause and resume off the finished player.
            videoPlayer.removePlayerCallback(this);
            adLoaded = false;
            logger.log("Ad finished: " + mediaUrl);
            vastAdPlaybackListener.onAdFinished();
        }

        @Override
        public void onError() {
            fail(getPercentPlayed(), "Ad media could not be played: " + mediaUrl);
        }

        @Override
        public void onResume() {
            logger.log("Ad resumed");
        }

        @Override
        public void onPause() {
            logger.log("Ad paused");
        }
    };

    public VideoPlayerController(Activity activity, VideoPlayerWithAdPlayback videoPlayerWithAdPlayback,
                                 VastAdPlaybackListener vastAdPlaybackListener, String language, Logger logger) {
        this.activity = activity;
        this.videoPlayerWithAdPlayback = videoPlayerWithAdPlayback;
        this.videoPlayer = videoPlayerWithAdPlayback.getVideoPlayer();
        this.vastAdPlaybackListener = vastAdPlaybackListener;
        this.language = language;
        this.logger = logger;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    /**
     * Fetches the VAST document at the ad URL and plays its ad.
     *
     * @param startPositionMs where in the ad to start; a negative value starts at the beginning
     */
    public void requestAndPlayAds(final int startPositionMs) {
        // Read once here, so a setAdUrl during the fetch affects only the next request.
        final String vastUrl = adUrl;
        logger.log("Requesting ad: " + vastUrl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String media = null;
                String error = null;
                try {
                    media = fetchMediaFile(vastUrl);
                    if (media == null) {
                        error = "VAST document names no linear media file: " + vastUrl;
                    }
                } catch (IOException e) {
                    // MalformedURLException is an IOException, so a bad ad URL is reported as not
                    // fetched; this catch must come before the Exception one, which would
                    // otherwise take it.
                    error = "VAST document could not be fetched: " + vastUrl;
                } catch (Exception e) {
                    error = "VAST document could not be read: " + vastUrl;
                }
                final String mediaFile = media;
                final String errorDescription = error;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread; after destroy, the result is dropped and the
                        // listener hears nothing.
                        if (destroyed) {
                            return;
                        }
                        if (errorDescription != null) {
                            fail(0, errorDescription);
                        } else {
                            playAd(mediaFile, startPositionMs);
                        }
                    }
                });
            }
        }, "VastAdRequest").start();
    }

    /**
     * The first non-blank MediaFile of the first Linear creative that has one, resolved against
     * the document's URL; null when there is none.
     */
    private String fetchMediaFile(String vastUrl) throws Exception {
        URL url = new URL(vastUrl);
        URLConnection connection = url.openConnection();
        // Must be set before getInputStream opens the connection and sends the request.
        connection.setRequestProperty("Accept-Language", language);
        try (InputStream in = connection.getInputStream()) {
            // getElementsByTagName walks every descendant in document order, so Linear elements at
            // any depth count and the first one in the file wins.
            NodeList linears = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("Linear");
            for (int i = 0; i < linears.getLength(); i++) {
                NodeList mediaFiles = ((Element) linears.item(i)).getElementsByTagName("MediaFile");
                for (int j = 0; j < mediaFiles.getLength(); j++) {
                    String media = mediaFiles.item(j).getTextContent().trim();
                    if (media.length() > 0) {
                        // A relative path resolves against the VAST URL: a MediaFile of a.mp4 in a
                        // document under /ads/ becomes /ads/a.mp4 on the same host, while an
                        // absolute URL is kept as it is.
                        return new URL(url, media).toString();
                    }
                }
            }
        }
        return null;
    }

    private void playAd(String media, int startPositionMs) {
        mediaUrl = media;
        adLoaded = true;
        adStarted = false;
        logger.log("Playing ad: " + media);
        videoPlayer.disablePlaybackControls();
        // The callback goes in before setVideoPath, so it hears the onPlay that fires when the
        // media prepares.
        videoPlayer.addPlayerCallback(playerCallback);
        videoPlayer.setVideoPath(media);
        // Zero and negative positions both start at the beginning.
        if (startPositionMs > 0) {
            videoPlayer.seekTo(startPositionMs);
        }
        // Paused before the document came: playback starts on resume.
        if (!paused) {
            videoPlayer.play();
        }
    }

    private int getPercentPlayed() {
        int duration = videoPlayer.getDuration();
        // E.g. 7500 ms of 30000 gives 25; the long product keeps 100 × position from overflowing
        // int, and an unknown or zero duration gives 0.
        return duration > 0 ? (int) (100L * videoPlayer.getCurrentPosition() / duration) : 0;
    }

    /**
     * Stops the ad and hides its view, so the content under it can be seen, then reports.
     */
    private void fail(int percentPlayed, String description) {
        videoPlayer.removePlayerCallback(playerCallback);
        videoPlayer.stopPlayback();
        adLoaded = false;
        // Only failure hides the view; onComplete and destroy leave its visibility as it is.
        videoPlayerWithAdPlayback.setVisibility(View.GONE);
        logger.log(description);
        vastAdPlaybackListener.onAdError(percentPlayed, description);
    }

    public void pause() {
        paused = true;
        // With no ad loaded only the flag changes, and playAd reads it later.
        if (adLoaded) {
            videoPlayer.pause();
        }
    }

    public void resume() {
        paused = false;
        if (adLoaded) {
            // VideoViewPlayer.resume starts playback, so this also starts an ad that playAd left
            // unstarted during a pause.
            videoPlayer.resume();
        }
    }

    /**
     * Stops the ad; a VAST document still on its way is dropped.
     */
    public void destroy() {
        // Unlike fail, destroy neither hides the view nor calls the listener.
        destroyed = true;
        videoPlayer.removePlayerCallback(playerCallback);
        videoPlayer.stopPlayback();
        adLoaded = false;
    }
}

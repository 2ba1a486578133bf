/*
 * Drives a VideoView for Widevine-protected playback and a separate caption view for subtitles.
 * init must run first, because obtainRights builds its DrmManagerClient from the stored context
 * and keys. getStreamURL rewrites the URL to the widevine scheme and requests rights. Completion
 * arrives later through IStreamListener, and the returned URL can then go to playVideo.
 * getAvailableSubtitles fetches and parses a JSON list into mSubtitlesList and creates the
 * SubtitleProcessor that setSubtitle relies on. Errors go to the per-call listener and, when one
 * is set, to the shared StatusListener with this engine's own numeric codes.
 */
package com.pelmetro.inplay.cwv;

import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.VideoView;

import com.pelmetro.inplay.StatusListener;
import com.pelmetro.inplay.subtitles.ISubtitleView;
import com.pelmetro.inplay.subtitles.LoadingResultListener;
import com.pelmetro.inplay.subtitles.SubtitleModel;
import com.pelmetro.inplay.subtitles.SubtitleProcessor;
import com.pelmetro.inplay.subtitles.TimedTextElement;
import com.pelmetro.inplay.utils.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelmetroCWVEngine {
    /**
     * Passed to IStreamListener.onError only when acquireRights returns something other than
     * ERROR_NONE. Error events from the DRM framework pass their own event type instead.
     */
    public static final int RIGHTS_AQUIRE_FAILED = 1002;

    /**
     * LOAD_ERROR is reported when the HTTP request for the list fails; PARSE_ERROR is reported
     * when its JSON cannot be read.
     */
    public enum SubtitleError {
        LOAD_ERROR, PARSE_ERROR
    }

    private static final String TAG = "PelmetroCWVEngine";
    private Context mCtx;
    /**
     * Reset to false at the start of each obtainRights call and set to true by every branch of the
     * DRM error listener.
     */
    private boolean obtainRightsFailed = false;
    private String mDrmServerKey;
    private String mPortalKey;
    /**
     * parseSubtitleList appends to this list without clearing it, so fetching twice keeps the
     * entries from both responses. setAvailableSubtitles replaces the reference outright.
     */
    private ArrayList<SubtitleModel> mSubtitlesList = new ArrayList<>();
    private VideoView mVideoView;
    private ISubtitleView mSubtitleView;
    /**
     * Stays null until a subtitle list has parsed successfully, so setSubtitle with a non-null
     * subtitle needs that step first.
     */
    private SubtitleProcessor mSubtitleProcessor;
    private String mUserDataKey;
    private StatusListener mStatusListener;

    public void init(Context context, String drmServerKey, String portalKey, String userDataKey, VideoView videoView) {
        // Keeps the application context instead of the caller's, and obtainRights later builds its
        // DrmManagerClient from it.
        mCtx = context.getApplicationContext();
        mDrmServerKey = drmServerKey;
        mPortalKey = portalKey;
        mUserDataKey = userDataKey;
        mVideoView = videoView;
    }

    /**
     * Stores the caption view before the request starts, because setSubtitle, onStart and onStop
     * use it later. The listener is called back only when the HTTP request finishes.
     */
    public void getAvailableSubtitles(String subtitlesListUrl, ISubtitleView subtitleView, ISubtitlesListener subtitlesListener) {
        mSubtitleView = subtitleView;
        getAvailableSubtitlesAsync(subtitlesListUrl, subtitlesListener);
    }

    public void playVideo(String streamUrl) {
        playVideo(streamUrl, 0);
    }

    /**
     * A null URL is reported to the status listener with code 7, the same code used when
     * acquireRights fails. Any exception from setting the URI or seeking ends the call without
     * notifying the listener. Playback does not begin here; resume starts it.
     */
    public void playVideo(String streamUrl, int startingPos) {
        if (streamUrl == null) {
            if (mStatusListener != null) {
                mStatusListener.onError(7, "Acquire rights failed");
            }
            return;
        }
        if (mVideoView != null) {
            try {
                mVideoView.setVideoURI(Uri.parse(streamUrl));
                mVideoView.seekTo(startingPos);
                if (mStatusListener != null) {
                    // Reported as soon as the URI and start position are set, not when the
                    // VideoView has finished preparing.
                    mStatusListener.onPlayerReady();
                }
            } catch (Exception e) {
            }
        }
    }

    public void resume() {
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    public void pause() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    public void seek(int playbackPos) {
        if (mVideoView != null) {
            mVideoView.seekTo(playbackPos);
        }
    }

    public void stop() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    public int getCurrentPosition() {
        if (mVideoView != null) {
            return mVideoView.getCurrentPosition();
        }
        // -1 means no VideoView was given to init.
        return -1;
    }

    /**
     * Returns the engine's own list, so changes made by the caller are seen by the engine.
     */
    public ArrayList<SubtitleModel> getAvailableSubtitles() {
        return mSubtitlesList;
    }

    public void setAvailableSubtitles(ArrayList<SubtitleModel> subtitlesList) {
        this.mSubtitlesList = subtitlesList;
    }

    public void setSubtitle(SubtitleModel subtitle) {
        // With a null subtitle the caption view is only disabled, and no loading takes place.
        if (subtitle == null) {
            mSubtitleView.setEnabled(false);
            return;
        }
        // Loads captions from the subtitle's URL. On success the view is enabled and bound to
        // mVideoView with an offset of 0, and is then started. On failure the code is only logged
        // and the view is left as it was.
        mSubtitleProcessor.loadSubtitles(subtitle.url, new LoadingResultListener() {
            @Override
            public void onSuccess(List<TimedTextElement> captions) {
                mSubtitleView.setEnabled(true);
                mSubtitleView.setCaptions(captions, 0, mVideoView);
                onStart();
            }

            @Override
            public void onFailure(int error) {
                LogUtils.e(TAG, "Failed to process subtitles " + error);
            }
        });
    }

    public void setStatusListener(StatusListener listener) {
        mStatusListener = listener;
    }

    /**
     * Get available subtitles list for selected stream
     */
    public interface ISubtitlesListener {
        void onComplete();

        void onError(SubtitleError errorType, String message);
    }

    /**
     * Each call uses its own client. A failure passes the response body, which may be null, to the
     * listener as the message.
     */
    private void getAvailableSubtitlesAsync(String url, final ISubtitlesListener subtitlesListener) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                parseSubtitleList(response, subtitlesListener);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                LogUtils.e(TAG, "Failed to load subtitles: " + response, throwable);
                subtitlesListener.onError(SubtitleError.LOAD_ERROR, response);
            }
        });
    }

    /**
     * Get stream URL for selected url
     */
    public interface IStreamListener {
        void onComplete(String streamUrl);

        void onError(int errorId, String msg);
    }

    public void getStreamURL(String streamUrl, final IStreamListener rightsListener) {
        String convertedUrl = streamUrl.indexOf("http://") == 0 ? streamUrl.replaceFirst("http://", "") : streamUrl;
        convertedUrl = convertedUrl.indexOf("https://") == 0 ? convertedUrl.replaceFirst("https://", "") : convertedUrl;
        convertedUrl = "widevine://" + convertedUrl;
        obtainRights(convertedUrl, rightsListener);
    }

    public void obtainRights(final String convertedUrl, final IStreamListener rightsListener) {
        // A new client is created for each request, and the listeners below are attached before
        // acquireRights is called.
        DrmManagerClient drmManagerClient = new DrmManagerClient(mCtx);
        obtainRightsFailed = false;
        drmManagerClient.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
            @Override
            public void onError(DrmManagerClient drmManagerClient, DrmErrorEvent drmErrorEvent) {
                // Each error type maps to a status code: rights not installed gives 9, not
                // supported 10, no internet 5, process DRM info failed 6, acquire DRM info failed
                // 4, and any other type 8. The per-call listener gets the raw event type.
                switch (drmErrorEvent.getType()) {
                    case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
                        obtainRightsFailed = true;
                        rightsListener.onError(drmErrorEvent.getType(), "Rights not installed");
                        if (mStatusListener != null) {
                            mStatusListener.onError(9, "Rights not installed");
                        }
                        break;
                    case DrmErrorEvent.TYPE_NOT_SUPPORTED:
                        obtainRightsFailed = true;
                        rightsListener.onError(drmErrorEvent.getType(), "Response from the server cannot be handled by the DRM plug-in (agent)");
                        if (mStatusListener != null) {
                            mStatusListener.onError(10, "Response from the server cannot be handled by the DRM plug-in (agent)");
                        }
                        break;
                    case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
                        obtainRightsFailed = true;
                        rightsListener.onError(drmErrorEvent.getType(), "An Internet connection is not available and no attempt can be made to renew rights.");
                        if (mStatusListener != null) {
                            mStatusListener.onError(5, "An Internet connection is not available and no attempt can be made to renew rights.");
                        }
                        break;
                    case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
                        obtainRightsFailed = true;
                        Log.i("ErrorEvent", drmErrorEvent.getMessage());
                        rightsListener.onError(drmErrorEvent.getType(), "Failed to process DRM information. Please check Internet connection, portal and licence server information");
                        if (mStatusListener != null) {
                            mStatusListener.onError(6, "Failed to process DRM information. Please check Internet connection, portal and licence server information");
                        }
                        break;
                    case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
                        obtainRightsFailed = true;
                        rightsListener.onError(drmErrorEvent.getType(), "DRM content not found");
                        if (mStatusListener != null) {
                            mStatusListener.onError(4, "DRM content not found");
                        }
                        break;
                    default:
                        obtainRightsFailed = true;
                        rightsListener.onError(drmErrorEvent.getType(), "Unknown DRM error " + drmErrorEvent.getMessage());
                        if (mStatusListener != null) {
                            mStatusListener.onError(8, "Unknown DRM error " + drmErrorEvent.getMessage());
                        }
                        break;
                }
            }
        });

        // Created on the thread that calls obtainRights, so that thread needs a Looper, and
        // onComplete is delivered there.
        final Handler handler = new Handler();
        drmManagerClient.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
            @Override
            public void onInfo(final DrmManagerClient drmManagerClient, DrmInfoEvent drmInfoEvent) {
                Log.d(TAG, "Real acquire rights result:" + drmInfoEvent.getType() + (drmInfoEvent.getType() == DrmInfoEvent.TYPE_RIGHTS_INSTALLED ? "(ok)" : "(fail)"));
                // Only TYPE_RIGHTS_INSTALLED completes the request; any other info type is just
                // logged.
                if (drmInfoEvent.getType() == DrmInfoEvent.TYPE_RIGHTS_INSTALLED) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            rightsListener.onComplete(convertedUrl);
                        }
                    });
                }
            }
        });

        DrmInfoRequest drmInfoRequest = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, "video/wvm");
        drmInfoRequest.put("WVDRMServerKey", mDrmServerKey);
        drmInfoRequest.put("WVPortalKey", mPortalKey);

        drmInfoRequest.put("WVAssetURIKey", convertedUrl);
        // Build.SERIAL is sent as the device ID.
        drmInfoRequest.put("WVDeviceIDKey", Build.SERIAL);
        drmInfoRequest.put("WVMinimumAdaption", "6000");
        // A user data key given to init is sent as is. Otherwise a JSON object with a fixed
        // WVCustomUserToken and an empty WVCustomProductId is sent.
        if (mUserDataKey != null) {
            drmInfoRequest.put("WVCAUserDataKey", mUserDataKey);
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("WVCustomUserToken", "WVCustomUserToken");
                json.put("WVCustomProductId", "");
            } catch (JSONException e) {
                Log.wtf(TAG, "Failed to put custom parameters.", e);
                // The JSONException is rethrown unchecked, so it reaches whoever called
                // obtainRights or getStreamURL.
                throw new RuntimeException("Failed to set custom parameters in JSON", e);
            }
            drmInfoRequest.put("WVCAUserDataKey", json.toString());
        }

        // This checks only the immediate result of the call. When it succeeds, the outcome arrives
        // later through the info or error listener above.
        if (drmManagerClient.acquireRights(drmInfoRequest) != DrmManagerClient.ERROR_NONE) {
            rightsListener.onError(RIGHTS_AQUIRE_FAILED, "AcquireRightsResult failed: unknown error");
            if (mStatusListener != null) {
                mStatusListener.onError(7, "Acquire rights failed");
            }
        }
    }

    /**
     * Parse subtitle list fetched from remote server. List in JSON format.
     */
    private void parseSubtitleList(String jsonString, ISubtitlesListener listener)
    {
        try {
            // Expected shape: an object with a "subtitles" array, where each element has "name",
            // "lang" and "uri". A missing key throws and is reported as PARSE_ERROR.
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array = jsonObject.getJSONArray("subtitles");
            int n = array.length();

            for (int i = 0; i < n; ++i) {
                final JSONObject subtitleObj = array.getJSONObject(i);
                SubtitleModel subtitle = new SubtitleModel(subtitleObj.getString("name"),
                                                           subtitleObj.getString("lang"),
                                                           subtitleObj.getString("uri"));

                // Elements are added one at a time, so a failure partway leaves the earlier
                // elements in the list.
                mSubtitlesList.add(subtitle);
            }
            // Reached only after the whole array has parsed, so a failed parse does not create the
            // processor.
            mSubtitleProcessor = new SubtitleProcessor();
            listener.onComplete();
        } catch (JSONException error) {
            listener.onError(SubtitleError.PARSE_ERROR, error.getLocalizedMessage());
        }
    }

    /**
     * Starts the caption view if one has been set; setSubtitle also calls this after captions
     * load.
     */
    public void onStart() {
        if (mSubtitleView != null) {
            mSubtitleView.start();
        }
    }

    public void onStop() {
        if (mSubtitleView != null) {
            mSubtitleView.stop();
        }
    }
}

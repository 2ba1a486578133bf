/*
 * Fetches a JSON ad schedule over HTTP, takes the entry for one media id or else the "*" entry,
 * and turns it into parallel arrays of ad start times in seconds, played flags and ad URLs. The
 * request is asynchronous, so these arrays stay null until a response is parsed. monitorPlayer
 * polls the player's position once a second, and validateAdSchedule picks the next due ad; the
 * listener then gets that ad's pool URL and polling stops. The caller marks ads played and calls
 * monitorPlayer again to watch for later ones.
 */
package com.pelmetro.inplay.vast;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelmetro.inplay.PelmetroPlayerFragment;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdScheduler {

    private static String TAG = "AdScheduler";

    private final String UNIVERSAL_MEDIA_ID_MATCH = "*";
    private final String AD_SCHEDULE_KEY = "schedule";
    private final String AD_POOL_KEY = "pool";

    private Context context;
    private static JSONObject adSchedule;
    /** One queue for every scheduler, so its threads are started once. */
    private static RequestQueue requestQueue;
    /**
     * Start times in seconds, in the order of the "schedule" array; null until a response is
     * parsed.
     */
    private long[] adScheduleTimesS;
    private boolean[] playedAdSchedules;
    /**
     * Ad URLs from the "pool" array, read at the same index as the schedule times when an ad is
     * requested.
     */
    private String[] adSchedulePool;

    /**
     * Index of the ad last chosen by validateAdSchedule; it starts at 0, only that method moves
     * it, and updatePlayedStatus marks this index.
     */
    private int nextAdToPlay;

    private AdSchedulerListener adSchedulerListener;

    public AdScheduler(Context context, String urlStr, String mediaId) {
        this.context = context;
        adSchedulerListener = null;
        getAdScheduleByMedia(urlStr, mediaId);
    }

    public AdScheduler(Context context, String urlStr, String mediaId, AdSchedulerListener adSchedulerListener) {
        this.context = context;
        this.adSchedulerListener = adSchedulerListener;
        getAdScheduleByMedia(urlStr, mediaId);
    }

    /**
     * Queues the GET and returns at once. If urlStr is not a valid URL no request is made, and a
     * failed request is ignored, so in both cases the schedule fields stay null.
     */
    private void getAdScheduleByMedia(String urlStr, String mediaId) {
        final URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, urlStr, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            // Schedule for this media, or the universal one as fallback
                            adSchedule = response.optJSONObject(mediaId);
                            if (adSchedule == null) {
                                // getJSONObject throws JSONException when "*" is missing too; the
                                // catch below prints it and the fields stay unset.
                                adSchedule = response.getJSONObject(UNIVERSAL_MEDIA_ID_MATCH);
                            }

                            // Read ad schedule times in second
                            JSONArray adScheduleTimesJson = adSchedule.getJSONArray(AD_SCHEDULE_KEY);
                            if (adScheduleTimesJson == null) {
                                Log.e(TAG, "ad schedule time json is empty");
                            } else {
                                int adCount = adScheduleTimesJson.length();
                                adScheduleTimesS = new long[adCount];
                                playedAdSchedules = new boolean[adCount];
                                for (int i = 0; i < adCount; i++) {
                                    adScheduleTimesS[i] = adScheduleTimesJson.getLong(i);
                                    playedAdSchedules[i] = false;
                                }
                            }

                            // Read ad urls and update with the schedule server's host and port
                            JSONArray adSchedulePoolJson = adSchedule.getJSONArray(AD_POOL_KEY);
                            if (adSchedulePoolJson == null) {
                                Log.e(TAG, "ad schedule pool json is empty");
                            } else {
                                int adPoolCount = adSchedulePoolJson.length();
                                adSchedulePool = new String[adPoolCount];
                                for (int i = 0; i < adPoolCount; i++) {
                                    adSchedulePool[i] = adSchedulePoolJson.getString(i)
                                            .replaceFirst(".", url.getProtocol() + "://" + url.getAuthority());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Add the request to the RequestQueue.
        if (requestQueue == null) {
            // Built once from the application context, so the shared queue does not keep an
            // activity alive.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        requestQueue.add(request);
    }

    /**
     * Throws NullPointerException if no schedule has been parsed yet.
     */
    public void updatePlayedStatus() {
       playedAdSchedules[nextAdToPlay] = true;
    }

    public boolean hasPreRollToPlay() {
        return (adScheduleTimesS != null) && (adScheduleTimesS.length > 0) && (adScheduleTimesS[0] == 0) && !playedAdSchedules[0];
    }

    public void monitorPlayer(final PelmetroPlayerFragment player) {
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player == null)
                    return;
                // No schedule yet, or none came: look again later.
                if (adScheduleTimesS == null) {
                    handler.postDelayed(this, 1000);
                    return;
                }
                // Stops for good once the last scheduled ad is the chosen one and has been played.
                if ((adScheduleTimesS.length > 0) && (nextAdToPlay == (adScheduleTimesS.length - 1)) && (playedAdSchedules[nextAdToPlay])) {
                    return;
                }
                long currentTimeMs = player.getCurrentPosition();
                Log.d(TAG, String.valueOf(currentTimeMs));
                if (validateAdSchedule(currentTimeMs / 1000) && adSchedulerListener != null) {
                    // Polling ends here; nothing is posted again until monitorPlayer is called
                    // anew.
                    handler.removeCallbacks(this);
                    adSchedulerListener.onRequestAd(adSchedulePool[nextAdToPlay]);
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Picks the first unplayed ad at or after nextAdToPlay whose time has passed, but only if it
     * is the first ad or the one before it was played. E.g. times [0,30,60], played
     * [true,false,false], next 0, at 35 s: index 1 is picked and true returned. At 40 s, before
     * index 1 is marked, it equals next, so false comes back and the ad is not requested twice.
     */
    private boolean validateAdSchedule(long currentTimeS) {
        for (int i = nextAdToPlay; i < playedAdSchedules.length; i++) {
            if (!playedAdSchedules[i] && (adScheduleTimesS[i] <= currentTimeS)) {
                if ((i > 0) && (i == nextAdToPlay))
                    return false;
                if (((i == 0) || (i > 0) && playedAdSchedules[i - 1])) {
                    nextAdToPlay = i;
                    Log.i(TAG, "Next ad to play is: " + i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These getters return the internal arrays themselves, so writes through them change this
     * scheduler's state.
     */
    public long[] getAdScheduleTimesS() {
        return adScheduleTimesS;
    }

    public boolean[] getPlayedAdSchedules() {
        return playedAdSchedules;
    }

    /**
     * Out-of-range indices are ignored; throws NullPointerException if no schedule has been parsed
     * yet.
     */
    public void setPlayedAdSchedules(int index) {
        if ((index >= 0) && (index < playedAdSchedules.length)) {
            playedAdSchedules[index] = true;
        }
    }

    public String[] getAdSchedulePool() {
        return adSchedulePool;
    }

    public void setAdSchedulerListener(AdSchedulerListener adSchedulerListener) {
        this.adSchedulerListener = adSchedulerListener;
    }

    public interface AdSchedulerListener {
        public void onRequestAd(String adUrl);
    }
}

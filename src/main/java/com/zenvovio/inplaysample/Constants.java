/*
 * Process-wide configuration held in public static fields: the final ones are fixed when the class
 * loads, and the others are shared state that any code may reassign while the app runs.
 */
package com.zenvovio.inplaysample;

/**
 * The sample's settings. The page changes most of them through JavaScriptInterface.
 */
public class Constants {

    /**
     * The one setting that says where the sample's servers are: the system property
     * "inplay.server", by default the stand-in servers of stubs/ on this machine.
     */
    public static final String SERVER = System.getProperty("inplay.server", "http://127.0.0.1:18089");

    public static final String PREFERENCES_NAME = "INPLAYSamplePrefs";

    /**
     * Built from SERVER once, at class load; changing the inplay.server property afterwards does
     * not affect them.
     */
    public static final String MODULAR_DEFAULT_CTR_VIDEO_URL = SERVER + "/content/ctr/manifest.mpd";
    public static final String MODULAR_DEFAULT_CBC_VIDEO_URL = SERVER + "/content/cbc/manifest.mpd";
    public static final String MODULAR_DEFAULT_DRM_SERVER = SERVER + "/license";

    /**
     * The mutable fields start from the final defaults, which stay available for restoring them.
     */
    public static String MODULAR_CTR_VIDEO_URL = MODULAR_DEFAULT_CTR_VIDEO_URL;
    public static String MODULAR_CTR_DRM_SERVER = MODULAR_DEFAULT_DRM_SERVER;
    public static String MODULAR_CBC_VIDEO_URL = MODULAR_DEFAULT_CBC_VIDEO_URL;
    public static String MODULAR_CBC_DRM_SERVER = MODULAR_DEFAULT_DRM_SERVER;
    /**
     * Copies the CTR values at class load; reassigning MODULAR_CTR_VIDEO_URL or
     * MODULAR_CTR_DRM_SERVER later leaves these unchanged, so each pair must be set together.
     */
    public static String MODULAR_VIDEO_URL = MODULAR_CTR_VIDEO_URL;
    public static String MODULAR_DRM_SERVER = MODULAR_CTR_DRM_SERVER;
    public static String LOCAL_MODULAR_VIDEO_URL = "";
    public static boolean MODULAR_VIDEO_DOWNLOADED = false;
    public static String CUSTOM_DATA = "inplaysample";

    public static String CLASSIC_VIDEO_URL = SERVER + "/content/classic/sample.wvm";
    public static String CLASSIC_SUBTITLE_URL = SERVER + "/content/classic/subtitles.json";
    public static String DRM_SERVER_KEY = SERVER + "/cwvdrm";
    public static String PORTAL_KEY = "inplaysample";
    public static String LOCAL_CLASSIC_VIDEO_URL = "";
    public static boolean CLASSIC_VIDEO_DOWNLOADED = false;
    public static boolean CLASSIC_SUB_ON = true;

    public static String MARLIN_MS3_CONTENT_URL = SERVER + "/content/hls/playlist.m3u8";

    public static final String AD_SCHEDULE_URL = SERVER + "/ads/schedule.json";
    /**
     * Ads start switched off, and so do the per-player ad flags below.
     */
    public static boolean AD_ON = false;
    public static String AD_URL = SERVER + "/ads/preroll.xml";
    public static String AD_BANNER = SERVER + "/ads/catalog.xml";
    public static boolean CLASSIC_AD_ON = false;
    /**
     * The CLASSIC and MODULAR ad fields copy AD_URL and AD_BANNER at class load, so later changes
     * to those two do not reach them.
     */
    public static String CLASSIC_AD_URL = AD_URL;
    public static String CLASSIC_AD_BANNER = AD_BANNER;
    public static boolean MODULAR_AD_ON = false;
    public static String MODULAR_AD_URL = AD_URL;
    public static String MODULAR_AD_BANNER = AD_BANNER;

    public static final String COMMUNICATOR_SERVER = SERVER + "/communicator/index.html";
    public static String COMMUNICATOR_NICKNAME = "";
    public static boolean COMMUNICATOR_STATUS = false;

    public static int WATERMARK_SIZE = 30;
    public static float WATERMARK_OPACITY = 0.5f;

    /** Percent steps at which the player logs how far playback has reached. */
    public static final int PLAYBACK_REACHED_INTERVAL = 25;
    /** Milliseconds of playback after which the player reports the duration played. */
    public static final long REQUEST_DURATION_TIME = 30000;
}

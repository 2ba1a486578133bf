/*
 * Persists the player's per-content audio and subtitle track choices and the caption style options
 * through ResumptionManagement, and applies them to a PelmetroPlayerFragment. Track indexes are
 * stored under a prefix plus the content URL, while caption options use the public
 * PREF_KEY_CC_OPTION_* names. Caption options are read lazily into mCcOptionsMap on first use and
 * kept in step with storage by saveSubtitlesOptions. mPrefsMap remembers which track index was
 * last applied per key, so reloading does not push the same selection to the fragment again.
 * Applying a new subtitle track also reapplies the caption style.
 */
package com.pelmetro.inplay.prefs;

import android.content.Context;

import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.pelmetro.inplay.PelmetroPlayerFragment;
import com.pelmetro.inplay.R;
import com.pelmetro.inplay.accessibility.SubtitlesUiUtil;
import com.pelmetro.inplay.utils.Constants;
import com.pelmetro.inplay.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Manager of the player preferences: selected audio and subtitles tracks per content
 * and the subtitles style options.
 */
public class PrefsMediaManager {

    /**
     * These keys name entries both in storage and in mCcOptionsMap, so callers of
     * saveSubtitlesOptions and getPrefsSubtitlesOption pass them as is.
     */
    public static final String PREF_KEY_CC_OPTION_FONT_FAMILY = "pref_key_cc_option_font_family";
    public static final String PREF_KEY_CC_OPTION_FONT_COLOR = "pref_key_cc_option_font_color";
    public static final String PREF_KEY_CC_OPTION_FONT_SIZE = "pref_key_cc_option_font_size";
    public static final String PREF_KEY_CC_OPTION_FONT_OPACITY = "pref_key_cc_option_font_opacity";

    public static final String PREF_KEY_CC_OPTION_BG_COLOR = "pref_key_cc_option_bg_color";
    public static final String PREF_KEY_CC_OPTION_BG_OPACITY = "pref_key_cc_option_bg_opacity";

    public static final String PREF_KEY_CC_OPTION_WINDOW_COLOR = "pref_key_cc_option_window_color";
    public static final String PREF_KEY_CC_OPTION_WINDOW_OPACITY = "pref_key_cc_option_window_opacity";

    public static final String PREF_KEY_CC_OPTION_EDGE_STYLE = "pref_key_cc_option_edge_style";

    private static final String PREF_KEY_PREFIX_FOR_AUDIO_TRACK = "pref_key_prefix_for_audio_track_";
    private static final String PREF_KEY_PREFIX_FOR_SUBTITLES_TRACK = "pref_key_prefix_for_subtitles_track_";

    private Context mContext;
    /**
     * Null until first loaded; saveSubtitlesOptions, loadSubtitlesOptions(fragment) and
     * getPrefsSubtitlesOptions load it when null, while setDefaultCcOptionIndexesMap and
     * getEdgeType do not.
     */
    private Map<String, String> mCcOptionsMap;
    /**
     * Last track index applied to the fragment, keyed by the storage key with the track type
     * number appended; it lives only as long as this instance.
     */
    private Map<String, Integer> mPrefsMap;

    public PrefsMediaManager(Context context) {
        mContext = context;
        mPrefsMap = new HashMap<>();
    }

    /**
     * Resets the cached options to the same defaults loadSubtitlesOptions falls back on, in memory
     * only, so storage keeps its values. The map must already be loaded, since this method does
     * not create it.
     */
    public void setDefaultCcOptionIndexesMap() {
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_FONT_FAMILY, "");//default
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_FONT_COLOR, "White");//white
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_FONT_SIZE, "100%");//100%
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_FONT_OPACITY, "100%");//100%
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_BG_COLOR, "Black");//black
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_BG_OPACITY, "100%");//100%
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_WINDOW_COLOR, "Black");//black
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_WINDOW_OPACITY, "100%");//100%
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_EDGE_STYLE, "None");//none
    }

    /**
     * Track types other than audio and subtitles are ignored; the position is stored as its
     * decimal string.
     */
    public void saveAudioAndSubtitlesTrack(String contentUrl, int trackType, int position) {
        if (trackType == Constants.TRACK_TYPE_AUDIO) {
            saveAudioTrack(contentUrl, position);
        } else if (trackType == Constants.TRACK_TYPE_SUBTITLES) {
            saveSubtitlesTrack(contentUrl, position);
        }
    }

    /**
     * Audio is applied before subtitles, and a subtitle change then triggers the caption style
     * update.
     */
    public void loadAudioAndSubtitlesTrack(String contentUrl, PelmetroPlayerFragment fragment){
        loadSelectedTrackFromPrefs(Constants.TRACK_TYPE_AUDIO, PREF_KEY_PREFIX_FOR_AUDIO_TRACK + contentUrl, fragment);
        loadSelectedTrackFromPrefs(Constants.TRACK_TYPE_SUBTITLES, PREF_KEY_PREFIX_FOR_SUBTITLES_TRACK + contentUrl, fragment);
    }

    /**
     * Loading first fills the cache with every stored option, so updating one key in memory does
     * not leave the others unset.
     */
    public void saveSubtitlesOptions(String key, String subtitlesOptionValue){
        if(mCcOptionsMap == null) {
            loadSubtitlesOptions();
        }
        mCcOptionsMap.put(key, subtitlesOptionValue);//save into memory also
        ResumptionManagement.storeState(key, subtitlesOptionValue, mContext);
    }

    /**
     * Builds a caption style from the cached options and sends it to the fragment, with font size
     * sent separately as a scale derived from its percentage string such as "100%". The returned
     * map is the cache itself, so changes to it affect later calls.
     */
    public Map<String, String> loadSubtitlesOptions(PelmetroPlayerFragment fragment){
        if(mCcOptionsMap == null) {
            loadSubtitlesOptions();
        }

        CaptionStyleCompat captionStyleCompat = SubtitlesUiUtil.prepareCaptionStyle(
                mCcOptionsMap.get(PREF_KEY_CC_OPTION_FONT_FAMILY),
                mCcOptionsMap.get(PREF_KEY_CC_OPTION_FONT_COLOR),
                mCcOptionsMap.get(PREF_KEY_CC_OPTION_FONT_OPACITY),
                mCcOptionsMap.get(PREF_KEY_CC_OPTION_BG_COLOR),
                mCcOptionsMap.get(PREF_KEY_CC_OPTION_BG_OPACITY),
                mCcOptionsMap.get(PREF_KEY_CC_OPTION_WINDOW_COLOR),
                mCcOptionsMap.get(PREF_KEY_CC_OPTION_WINDOW_OPACITY),
                getEdgeType());

        fragment.setSubtitleStyle(captionStyleCompat.foregroundColor,captionStyleCompat.fontOpacity,
                captionStyleCompat.backgroundColor,captionStyleCompat.backgroundOpacity,captionStyleCompat.windowColor,
                captionStyleCompat.windOpacity,captionStyleCompat.edgeType,captionStyleCompat.edgeColor,captionStyleCompat.typeface);

        fragment.setTextFontSize(SubtitlesUiUtil.getScaleByPercentage(mCcOptionsMap.get(PREF_KEY_CC_OPTION_FONT_SIZE)));

        return mCcOptionsMap;
    }

    public String getPrefsSubtitlesOption(String key){
        return getPrefsSubtitlesOptions().get(key);
    }

    private Map<String, String> getPrefsSubtitlesOptions(){
        if(mCcOptionsMap == null) {
            loadSubtitlesOptions();
        }

        return mCcOptionsMap;
    }

    /**
     * Maps the stored edge style name to its position in the R.array.edge_styles resource; a
     * missing, empty or unknown name gives 0, as does a cache that is still null.
     */
    private int getEdgeType() {
        int edgeType = 0;

        if(mCcOptionsMap != null) {
            String edgeStyle = mCcOptionsMap.get(PREF_KEY_CC_OPTION_EDGE_STYLE);
            if (edgeStyle != null && !edgeStyle.isEmpty()) {
                String [] edgeStyles = mContext.getResources().getStringArray(R.array.edge_styles);
                if (edgeStyles.length > 0) {
                    int position = Arrays.asList(edgeStyles).indexOf(edgeStyle);
                    if(position != -1)
                        edgeType = position;
                }
            }
        }

        return edgeType;
    }

    private void loadSubtitlesOptions(){
        mCcOptionsMap = new HashMap<>();

        mCcOptionsMap.put(PREF_KEY_CC_OPTION_FONT_FAMILY, loadSubtitlesOption(PREF_KEY_CC_OPTION_FONT_FAMILY, ""));
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_FONT_COLOR, loadSubtitlesOption(PREF_KEY_CC_OPTION_FONT_COLOR, "White"));
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_FONT_SIZE, loadSubtitlesOption(PREF_KEY_CC_OPTION_FONT_SIZE, "100%"));
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_FONT_OPACITY, loadSubtitlesOption(PREF_KEY_CC_OPTION_FONT_OPACITY, "100%"));
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_BG_COLOR, loadSubtitlesOption(PREF_KEY_CC_OPTION_BG_COLOR, "Black"));
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_BG_OPACITY, loadSubtitlesOption(PREF_KEY_CC_OPTION_BG_OPACITY, "100%"));
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_WINDOW_COLOR, loadSubtitlesOption(PREF_KEY_CC_OPTION_WINDOW_COLOR, "Black"));
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_WINDOW_OPACITY, loadSubtitlesOption(PREF_KEY_CC_OPTION_WINDOW_OPACITY, "100%"));
        mCcOptionsMap.put(PREF_KEY_CC_OPTION_EDGE_STYLE, loadSubtitlesOption(PREF_KEY_CC_OPTION_EDGE_STYLE, "None"));
    }

    /**
     * ResumptionManagement returns an empty string for absent keys, so an empty stored value
     * counts as unset and the default is used; an option saved as empty therefore reverts to its
     * default when the cache is next rebuilt.
     */
    private String loadSubtitlesOption(String key, String defaultValue){
        String value = ResumptionManagement.getState(key, mContext);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    private void saveAudioTrack(String contentUrl, int position) {
        ResumptionManagement.storeState(PREF_KEY_PREFIX_FOR_AUDIO_TRACK + contentUrl, String.valueOf(position), mContext);
    }

    private void saveSubtitlesTrack(String contentUrl, int position) {
        ResumptionManagement.storeState(PREF_KEY_PREFIX_FOR_SUBTITLES_TRACK + contentUrl, String.valueOf(position), mContext);
    }

    /**
     * Returns true only when the stored index differs from the one last applied for this key and
     * type and has been sent to the fragment. A null fragment, no stored value or a value for
     * which Utils.parseInt returns null gives false.
     */
    private boolean loadSelectedTrackFromPrefs(int trackType, String prefsKey, PelmetroPlayerFragment fragment){
        if(fragment == null)
            return false;

        String selectedTrackValue = ResumptionManagement.getState(prefsKey, mContext);
        if(selectedTrackValue == null || selectedTrackValue.isEmpty())
            return false;

        Integer selectedTrackIndex = Utils.parseInt(selectedTrackValue);

        if(selectedTrackIndex != null){
            Integer currentTrackIndex = mPrefsMap.get(prefsKey + String.valueOf(trackType));// so the same track is not applied twice
            if(currentTrackIndex == null || !currentTrackIndex.equals(selectedTrackIndex)) {

                mPrefsMap.put(prefsKey + String.valueOf(trackType), selectedTrackIndex);//save to memory the new index
                //set the new selected index to PelmetroPlayerFragment
                fragment.setSelectedTrack(trackType, selectedTrackIndex);

                // The caption style is reapplied after each new subtitle track selection, loading
                // the options first if the cache is still empty.
                if(trackType == Constants.TRACK_TYPE_SUBTITLES){
                    loadSubtitlesOptions(fragment);
                }
                return true;
            }
        }

        return false;
    }
}

/*
 * Builds two AlertDialogs over a shared MappingTrackSelector and IMediaData. showSelectionDialog
 * turns a renderer's track groups into a single-choice list. It maps the picked row back to a
 * group index, shifted by one when a leading "None" row exists, then either clears or sets a
 * SelectionOverride before saving that index. showCaptionSettingDialog builds one labelled Spinner
 * per caption option from an insertion-ordered map and preselects the stored values; on OK it
 * reads every spinner back in the same order to store each option and push the combined style and
 * the text size. Nothing is kept between dialogs beyond the three constructor fields.
 */
package com.pelmetro.inplay.mwv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.pelmetro.inplay.R;
import com.pelmetro.inplay.accessibility.IMediaData;
import com.pelmetro.inplay.prefs.PrefsMediaManager;
import com.pelmetro.inplay.utils.Constants;
import com.pelmetro.inplay.utils.SystemFontManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Dialogs to choose the audio or subtitle track group of a renderer (1 audio, 2 text) and the
 * caption style. Choices go to the track selector and are saved through {@link IMediaData}.
 */
public class TrackSelectionHelper {

    /**
     * These arrays are the stored values themselves: the chosen string is what reaches IMediaData.
     * A saved value that is not in the array falls back to the first entry when the dialog opens.
     */
    private static final String[] COLORS = {"White", "Black", "Red", "Green", "Blue", "Yellow", "Magenta", "Cyan"};
    private static final String[] OPACITIES = {"0%", "25%", "50%", "75%", "100%"};
    private static final String[] TEXT_SIZES = {"50%", "75%", "100%", "150%", "200%", "300%", "400%"};

    private final MappingTrackSelector selector;
    /**
     * Used only for groups with more than one track, so playback may switch among them; a
     * one-track group gets a FixedTrackSelection instead.
     */
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private final IMediaData mediaData;

    public TrackSelectionHelper(MappingTrackSelector selector, TrackSelection.Factory adaptiveTrackSelectionFactory, IMediaData mediaData) {
        this.selector = selector;
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
        this.mediaData = mediaData;
    }

    /**
     * Lists the renderer's track groups (subtitles start with "None") with the current one checked.
     * A choice overrides the selection and is saved as the group index (-1 for "None").
     */
    public void showSelectionDialog(Activity activity, CharSequence title, MappedTrackInfo trackInfo, final int rendererIndex) {
        // No dialog appears when trackInfo is null.
        if (trackInfo == null)
            return;
        final TrackGroupArray groups = trackInfo.getTrackGroups(rendererIndex);
        // Only the subtitles renderer gets the extra "None" row at position 0, so rows and group
        // indexes differ by this offset; for audio they coincide. Example: subtitles with 2 groups
        // give 3 rows, and row 2 is group 1.
        final int offset = rendererIndex == Constants.TRACK_TYPE_SUBTITLES ? 1 : 0;

        String[] items = new String[groups.length + offset];
        if (offset == 1)
            items[0] = activity.getString(R.string.int_menu_subtitles_none);
        // Each group is named after the format of its first track.
        for (int i = 0; i < groups.length; i++)
            items[i + offset] = trackName(groups.get(i).getFormat(0), i);

        SelectionOverride override = selector.getSelectionOverride(rendererIndex, groups);
        // With no override, the first row is checked: "None" for subtitles, the first group for
        // audio.
        int checked = override != null ? override.groupIndex + offset : 0;

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Undoes the offset. For subtitles, row 0 gives -1, which clears the
                        // overrides and is saved as -1; for audio, which is already the group
                        // index.
                        int groupIndex = which - offset;
                        if (groupIndex < 0) {
                            // Removes every override of this renderer, so the selector falls back
                            // to its own choice.
                            selector.clearSelectionOverrides(rendererIndex);
                        } else {
                            TrackGroup group = groups.get(groupIndex);
                            // A single-track group is pinned to track 0. A larger group lists all
                            // its track indexes 0..length-1 from allTracks, so the adaptive
                            // factory may choose among them.
                            selector.setSelectionOverride(rendererIndex, groups, group.length == 1
                                    ? new SelectionOverride(new FixedTrackSelection.Factory(), groupIndex, 0)
                                    : new SelectionOverride(adaptiveTrackSelectionFactory, groupIndex, allTracks(group.length)));
                        }
                        // The index is saved on every click, including -1 for "None", and the
                        // dialog closes after the first choice.
                        mediaData.saveSelection(rendererIndex, groupIndex);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * One spinner per caption option (tagged with its PrefsMediaManager key), set to the stored
     * values. OK stores every option and applies the style and the text size.
     */
    public void showCaptionSettingDialog(Activity activity) {
        // LinkedHashMap keeps insertion order, and that order must match labels below: the n-th
        // option gets labels[n]. A new option needs a label at the same place, or the labels shift
        // or run out.
        final Map<String, String[]> options = new LinkedHashMap<>();
        List<String> fonts = new ArrayList<>();
        // The empty first entry is shown as "Default" but stored as the empty string.
        fonts.add("");
        fonts.addAll(SystemFontManager.getSystemFontManager().getSSystemFontMap().keySet());
        options.put(PrefsMediaManager.PREF_KEY_CC_OPTION_FONT_FAMILY, fonts.toArray(new String[0]));
        options.put(PrefsMediaManager.PREF_KEY_CC_OPTION_FONT_COLOR, COLORS);
        options.put(PrefsMediaManager.PREF_KEY_CC_OPTION_FONT_SIZE, TEXT_SIZES);
        options.put(PrefsMediaManager.PREF_KEY_CC_OPTION_FONT_OPACITY, OPACITIES);
        options.put(PrefsMediaManager.PREF_KEY_CC_OPTION_BG_COLOR, COLORS);
        options.put(PrefsMediaManager.PREF_KEY_CC_OPTION_BG_OPACITY, OPACITIES);
        options.put(PrefsMediaManager.PREF_KEY_CC_OPTION_WINDOW_COLOR, COLORS);
        options.put(PrefsMediaManager.PREF_KEY_CC_OPTION_WINDOW_OPACITY, OPACITIES);
        // Only the position of the chosen edge style, not its text, is passed to setCaptionStyle.
        options.put(PrefsMediaManager.PREF_KEY_CC_OPTION_EDGE_STYLE, activity.getResources().getStringArray(R.array.edge_styles));
        String[] labels = {"Font family", "Font color", "Font size", "Font opacity", "Background color",
                "Background opacity", "Window color", "Window opacity", "Edge style"};

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Map<String, Spinner> spinners = new LinkedHashMap<>();
        int row = 0;
        for (Map.Entry<String, String[]> option : options.entrySet()) {
            String[] values = option.getValue();
            // Only the displayed copy replaces empty strings; values keeps the originals, so
            // stored text and lookups stay unchanged.
            String[] shown = values.clone();
            for (int i = 0; i < shown.length; i++)
                if (shown[i].isEmpty())
                    shown[i] = "Default";
            TextView label = new TextView(activity);
            label.setText(labels[row++]);
            Spinner spinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
            spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, shown));
            spinner.setTag(option.getKey());
            // A null or unknown stored value gives -1, which Math.max turns into the first entry.
            int current = indexOf(values, mediaData.getSelectedSubtitlesOption(option.getKey()));
            spinner.setSelection(Math.max(current, 0));
            layout.addView(label);
            layout.addView(spinner);
            spinners.put(option.getKey(), spinner);
        }
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);

        new AlertDialog.Builder(activity)
                .setTitle("Subtitle settings")
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> chosen = new LinkedHashMap<>();
                        for (Map.Entry<String, Spinner> entry : spinners.entrySet()) {
                            // The spinner position indexes the original values array, since both
                            // come from the same option in the same order; so "Default" is stored
                            // as the empty font name.
                            String value = options.get(entry.getKey())[entry.getValue().getSelectedItemPosition()];
                            chosen.put(entry.getKey(), value);
                            mediaData.setSelectedSubtitlesOption(entry.getKey(), value);
                        }
                        // Font size is left out of the style and applied separately through
                        // setTextSize; edge style is passed as its list position.
                        mediaData.setCaptionStyle(chosen.get(PrefsMediaManager.PREF_KEY_CC_OPTION_FONT_FAMILY),
                                chosen.get(PrefsMediaManager.PREF_KEY_CC_OPTION_FONT_COLOR),
                                chosen.get(PrefsMediaManager.PREF_KEY_CC_OPTION_FONT_OPACITY),
                                chosen.get(PrefsMediaManager.PREF_KEY_CC_OPTION_BG_COLOR),
                                chosen.get(PrefsMediaManager.PREF_KEY_CC_OPTION_BG_OPACITY),
                                chosen.get(PrefsMediaManager.PREF_KEY_CC_OPTION_WINDOW_COLOR),
                                chosen.get(PrefsMediaManager.PREF_KEY_CC_OPTION_WINDOW_OPACITY),
                                spinners.get(PrefsMediaManager.PREF_KEY_CC_OPTION_EDGE_STYLE).getSelectedItemPosition());
                        mediaData.setTextSize(chosen.get(PrefsMediaManager.PREF_KEY_CC_OPTION_FONT_SIZE));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Prefers the format's label, then the display name of its language unless that is "und"
     * (undetermined), and otherwise a 1-based "Track n". Example: group 0 with no label and no
     * language gives "Track 1".
     */
    private static String trackName(Format format, int groupIndex) {
        if (format == null)
            return "Track " + (groupIndex + 1);
        if (!TextUtils.isEmpty(format.label))
            return format.label;
        if (!TextUtils.isEmpty(format.language) && !"und".equals(format.language))
            return new Locale(format.language).getDisplayLanguage();
        return "Track " + (groupIndex + 1);
    }

    private static int[] allTracks(int length) {
        int[] tracks = new int[length];
        for (int i = 0; i < length; i++)
            tracks[i] = i;
        return tracks;
    }

    /**
     * Returns -1 when the value is absent; value may be null, because values[i] is the receiver of
     * equals.
     */
    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++)
            if (values[i].equals(value))
                return i;
        return -1;
    }
}

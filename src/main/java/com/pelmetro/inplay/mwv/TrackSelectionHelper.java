package com.pelmetro.inplay.mwv;

import android.app.Activity;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.pelmetro.inplay.accessibility.IMediaData;

/**
 * Dialogs to choose the audio or subtitle track group and the caption style.
 */
public class TrackSelectionHelper {

    private final MappingTrackSelector selector;
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private final IMediaData mediaData;

    public TrackSelectionHelper(MappingTrackSelector selector, TrackSelection.Factory adaptiveTrackSelectionFactory, IMediaData mediaData) {
        this.selector = selector;
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
        this.mediaData = mediaData;
    }

    public void showSelectionDialog(Activity activity, CharSequence title, MappedTrackInfo trackInfo, int rendererIndex) {
    }

    public void showCaptionSettingDialog(Activity activity) {
    }
}

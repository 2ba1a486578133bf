/*
 * Shows the subtitle tracks passed to newInstance as a list dialog headed by a "none" entry, and
 * sends the tapped position to the target fragment through onActivityResult. The list travels in
 * the fragment arguments as a Serializable, so onCreateDialog reads it back even after the
 * fragment is re-created. It relies on a target fragment having been set before an item is tapped.
 */
package com.pelmetro.inplay.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelmetro.inplay.subtitles.SubtitleModel;
import com.pelmetro.inplay.utils.ResUtils;

import java.util.ArrayList;

public class SubtitlesDialogFragment extends DialogFragment {
    /**
     * The fragment framework needs a public no-argument constructor to re-create the dialog.
     */
    public SubtitlesDialogFragment() { }

    public static final SubtitlesDialogFragment newInstance(ArrayList<SubtitleModel> subtitles) {
        SubtitlesDialogFragment f = new SubtitlesDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("subtitles", subtitles);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<SubtitleModel> subtitles = (ArrayList<SubtitleModel>)getArguments().getSerializable("subtitles");

        // With no list in the arguments, it falls back to the base class's default dialog.
        if(subtitles == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        // First entry is "none", followed by one entry per subtitle track
        String[] items = new String[subtitles.size() + 1];
        items[0] = getString(ResUtils.getResourceString(getActivity(), "int_menu_subtitles_none"));
        for(int i = 0; i < subtitles.size(); i++) {
            items[i + 1] = subtitles.get(i).name;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(ResUtils.getResourceString(getActivity(), "int_menu_subtitles_choose"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // Positions are shifted by the "none" row: tapping subtitles.get(1) sends
                        // index 2, and 0 means no subtitles.
                        intent.putExtra("index", which);
                        // Always reports RESULT_OK; tapping a list item also dismisses the dialog.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                });

        return alertDialogBuilder.create();
    }
}

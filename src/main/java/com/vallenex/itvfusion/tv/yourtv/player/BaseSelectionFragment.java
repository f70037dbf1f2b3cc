/*
 * Builds a column of choice buttons, one per entry in tracks, and puts a check mark on the one at
 * currentIdx. A click hands that track and trackType to trackSelectedListener. The fields must be
 * set before onCreateView, which reads them only once. With no tracks, only the msg_no_subtitles
 * text shows, whatever the track type. On resume the current track's button takes focus, or the
 * root view when there is no such button.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallenex.android.playback.Track;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.purchase.ChoicesListFragment;

/**
 * A list of the stream's tracks of one type (1 audio, 2 subtitles), the current one checked; the
 * track clicked is handed to the listener with its type.
 */
public abstract class BaseSelectionFragment extends Fragment {

    public interface TrackSelectedListener {
        void onTrackSelected(Track t, int trackType);
    }

    /** The icon-font check mark before the current track. */
    private static final String CHECK_MARK = "\ue97f";

    protected Track[] tracks;
    protected int currentIdx;
    protected TrackSelectedListener trackSelectedListener;
    protected int trackType;
    private View currentTrackButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_choices_list, container, false);
        ViewGroup list = root.findViewById(R.id.choices_container);
        if (tracks == null || tracks.length == 0) {
            TextView title = root.findViewById(R.id.choices_title);
            title.setText(R.string.msg_no_subtitles);
            title.setVisibility(View.VISIBLE);
            return root;
        }
        // Cleared so a recreated view never keeps a button from its previous view.
        currentTrackButton = null;
        for (int i = 0; i < tracks.length; i++) {
            final Track track = tracks[i];
            Button button = ChoicesListFragment.addChoiceButton(list, getTrackLabel(track), null,
                    i == currentIdx ? CHECK_MARK : null);
            // The listener is read at click time, so one set after the view exists still gets
            // clicks; while it is null, clicks do nothing.
            button.setOnClickListener(v -> {
                if (trackSelectedListener != null) {
                    trackSelectedListener.onTrackSelected(track, trackType);
                }
            });
            // When currentIdx is outside 0 to tracks.length - 1, no button is kept and onResume
            // focuses the root view instead.
            if (i == currentIdx) {
                currentTrackButton = button;
            }
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        View focus = currentTrackButton != null ? currentTrackButton : getView();
        if (focus != null) {
            focus.requestFocus();
        }
    }

    /** The track's name from its string resource, or its language when it has none (-1). */
    private String getTrackLabel(Track track) {
        // A name of -1 means the track has no string resource, so its language name is used.
        return track.getName() != -1 ? getString(track.getName()) : track.getLanguageName();
    }
}

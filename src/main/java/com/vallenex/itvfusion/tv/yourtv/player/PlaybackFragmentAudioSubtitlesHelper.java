/*
 * Drives the two-step audio and subtitle menu shown over playback. displayAudioAndSubtitleOptions
 * opens a choices list whose entries come from choicesProvider; confirmationListener turns the
 * picked entry into a list of tracks, and trackSelectedListener applies the chosen track. The
 * playback fragment supplies the player, the adapter and the host for guidance fragments. The
 * tracks the user last picked are kept between menu openings and are preferred over the adapter's
 * current index, both for display and for preselection. onNewPlaybackStart clears them, so a new
 * item starts from the adapter's own selection.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.Track;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.purchase.ChoicesListFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.OnChoiceConfirmationListener;

import java.util.ArrayList;

public class PlaybackFragmentAudioSubtitlesHelper {
    private PlaybackFragment playbackFragment;
    /**
     * Subtitle track the user picked during this playback, or null. When set, its array index
     * takes priority over the adapter's current subtitle index.
     */
    private Track lastSelectedSubTrack = null;
    /**
     * Audio counterpart of lastSelectedSubTrack, with the same null-means-use-adapter rule.
     */
    private Track lastSelectedAudioTrack = null;

    public PlaybackFragmentAudioSubtitlesHelper(PlaybackFragment playbackFragment) {
        this.playbackFragment = playbackFragment;
    }

    /**
     * Has to be called when a new item starts playing; otherwise the menu would show and preselect
     * tracks left over from the previous item.
     */
    public void onNewPlaybackStart() {
        lastSelectedSubTrack = null;
        lastSelectedAudioTrack = null;
    }

    public void displayAudioAndSubtitleOptions() {
        ManagerHolder mgrHolder = playbackFragment.getManagersHolder();
        // Does nothing when managers are unavailable or a guidance fragment is already on screen,
        // so repeated presses don't stack menus.
        if (mgrHolder != null && !playbackFragment.isPlaybackGuidanceFragmentShown()) {
            ChoicesListFragment fmt = ChoicesListFragment.newInstance(mgrHolder, choicesProvider, confirmationListener);
            playbackFragment.displayPlaybackGuidanceFragment(R.string.playback_lbl_audioandsubs_options_title, fmt);

        }
    }

    /**
     * currentIdx is preselected in the list. trackType is handed to the fragment and comes back in
     * onTrackSelected, which uses it to tell audio from subtitles.
     */
    private void displayAudioOrSubtitleTracks(Track[] subTracks, int titleId, int trackType, int currentIdx) {
        SubtitleSelectFragment fmt;
        fmt = SubtitleSelectFragment.newInstance(subTracks, currentIdx, this.trackSelectedListener, trackType);
        playbackFragment.displayPlaybackGuidanceFragment(titleId, fmt);
    }

    // Track type 1 is audio, 2 is subtitles
    private ChoicesListFragment.ChoicesProvider choicesProvider = new ChoicesListFragment.ChoicesProvider() {
        @Override
        public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> choices) {
            // Builds a fresh list and ignores the choices passed in. An entry is added only when
            // the player reports tracks of that kind, so the list can be empty.
            CustomPlayerAdapter adapter = playbackFragment.getPlayerAdapter();
            MinervaPlayer player = playbackFragment.getPlayer();
            ArrayList<ChoiceDefinition> defs = new ArrayList<>();
            if (player != null && player.hasAudioTracks()) {
                String title = getString(R.string.playback_lbl_audio);
                // The entry's subtitle names the current audio track. The user's last pick is used
                // if there is one; otherwise the adapter's selected index.
                String selectedAudioOption = getSelectedTrackString(adapter.getAudioOptions(), lastSelectedAudioTrack != null ? lastSelectedAudioTrack.getArrIndex() : adapter.getCurrentSelectedAudioIndex(), 1);
                defs.add(new ChoiceDefinition(R.string.playback_lbl_audio).title(title).subtitle(selectedAudioOption));
            }
            if (player != null && player.hasSubtitleTracks()) {
                String title = getString(R.string.generic_lbl_subtitles);
                String selectedSubtitleOption = getSelectedTrackString(adapter.getSubtitleOptions(), lastSelectedSubTrack != null ? lastSelectedSubTrack.getArrIndex() : adapter.getCurrentSelectedSubtitleIndex(), 2);
                defs.add(new ChoiceDefinition(R.string.generic_lbl_subtitles).title(title).subtitle(selectedSubtitleOption));
            }
            return defs;
        }
    };

    private OnChoiceConfirmationListener confirmationListener = new OnChoiceConfirmationListener() {
        @Override
        public void onSuccess(ChoiceDefinition definition) {
            CustomPlayerAdapter adapter = playbackFragment.getPlayerAdapter();
            // Choice ids are the same string resource ids used to build the entries in
            // provideChoices, and that match is how the confirmed entry is identified.
            if (definition.getChoiceId() == R.string.playback_lbl_audio) {
                displayAudioOrSubtitleTracks(adapter.getAudioOptions(), R.string.playback_lbl_audio, 1, lastSelectedAudioTrack != null ? lastSelectedAudioTrack.getArrIndex() : adapter.getCurrentSelectedAudioIndex());
                return;
            }
            if (definition.getChoiceId() == R.string.generic_lbl_subtitles) {
                displayAudioOrSubtitleTracks(adapter.getSubtitleOptions(), R.string.generic_lbl_subtitles, 2, lastSelectedSubTrack != null ? lastSelectedSubTrack.getArrIndex() : adapter.getCurrentSelectedSubtitleIndex());
            }
        }

        @Override
        public void onError(ChoiceDefinition definition) {
            // On error the guidance fragment is closed through the fragment's back handling.
            playbackFragment.onBackPressed();
        }
    };

    private BaseSelectionFragment.TrackSelectedListener trackSelectedListener = new BaseSelectionFragment.TrackSelectedListener() {
        @Override
        public void onTrackSelected(Track t, int trackType) {
            // Analytics is optional: the listener is looked up only while the fragment is attached
            // to an activity, and events are skipped otherwise.
            AnalyticsEventListener analyticsEventListener = null;
            if (playbackFragment.getActivity() != null) {
                analyticsEventListener = ((SingleActivity) playbackFragment.getActivity()).getAnalyticsListener();
            }
            if (trackType == 2) {
                lastSelectedSubTrack = t;
                playbackFragment.getPlayerAdapter().setSelectedSubTrack(t);
                // updatePlaybackData needs both indices, so the unchanged audio index is read back
                // from the adapter.
                playbackFragment.updatePlaybackData(playbackFragment.getPlayerAdapter().getCurrentSelectedAudioIndex(), t.getArrIndex());
                if (analyticsEventListener != null) {
                    // The kind that did not change is reported as an empty string.
                    analyticsEventListener.onPlaybackAudioSubtitlesSelected(playbackFragment.getCurrentPlayback(), playbackFragment.getCurrentPlayMode(), "", t.getLanguageName());
                }
            } else if (trackType == 1) {
                lastSelectedAudioTrack = t;
                playbackFragment.getPlayerAdapter().setSelectedAudioTrack(t);
                playbackFragment.updatePlaybackData(t.getArrIndex(), playbackFragment.getPlayerAdapter().getCurrentSelectedSubtitleIndex());
                if (analyticsEventListener != null) {
                    analyticsEventListener.onPlaybackAudioSubtitlesSelected(playbackFragment.getCurrentPlayback(), playbackFragment.getCurrentPlayMode(), t.getLanguageName(), "");
                }
            }
            // After the track is applied, back closes the track list and the controls overlay is
            // hidden.
            playbackFragment.onBackPressed();
            playbackFragment.hideControlsOverlay(false);
        }
    };

    /**
     * Returns the track's string resource when its name id is not -1, and its language name
     * otherwise. A null array or an out-of-range index gives an empty string; for example, index 3
     * in a three-element array or index -1 both yield "".
     */
    private String getSelectedTrackString(Track[] audTracks, int currentIdx, int trackType) {
        if (trackType == 1) {
            // Only audio tracks are renamed through the language streams map, and this happens
            // before any name is read.
            PlaybackUtils.renameTracksIfRequired(ItvFusionApp.languageStreamsMap, audTracks);
        }
        if (audTracks != null && audTracks.length > currentIdx && currentIdx > -1) {
            Track t = audTracks[currentIdx];
            if (t.getName() != -1) {
                return getString(t.getName());
            }
            return t.getLanguageName();
        }
        return "";
    }

    private String getString(int resId) {
        return playbackFragment.getString(resId);
    }
}

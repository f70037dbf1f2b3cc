/*
 * Shows one season and its episodes once the session's managers arrive. The season row holds the
 * selected item alone. The episode list comes from its recordings, from paging its children, or is
 * the item alone. Every promise goes through hope() into a holder that onDestroyView drops, along
 * with the paging subscription. Clicking an episode makes it the selection, then plays it or opens
 * its details.
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.ItvPresetObject;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.EpisodicFragment;
import com.vallenex.itvfusion.tv.yourtv.VideoDetailsFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.EpisodePresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The episodes of a season of live TV: a season of recordings (its recordings), a season of the guide (its
 * children), or else the program alone. An episode that can play plays (a recording as a recording, a program
 * live while it airs, as catch-up after), any other opens its details.
 */
public class LiveSeasonsFragment extends EpisodicFragment implements Promise.Hopeful {
    public static final String TAG = "LiveSeasonsFragment";

    /**
     * Holds the promises given to hope(), tied to this fragment, until onDestroyView drops them.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private CommonInfo mSeason;
    private ItvPresetObject mEpisodes;

    /**
     * One callback object for the paging, so unsubscribeEpisodes can take off the same instance.
     */
    private final Promise.UICallback<List<CommonInfo>> mEpisodesCallback = new Promise.UICallback<List<CommonInfo>>(this) {
        @Override
        protected void onArrival(List<CommonInfo> episodes) {
            showEpisodes(episodes);
        }

        @Override
        protected void onError(Exception cause) {
            ItvLog.d(TAG, "Can't display season episodes", cause);
        }
    };

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    @Override
    public void loadData() {
        hope(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder holder) {
                // managers is set first, as the click handler's playable check reads it.
                managers = holder;
                // The season is whichever item was selected when the load ran.
                mSeason = mSelectedMovie;
                updateTitle(mSeason.getTitle(), PlaybackUtils.getYear(mSeason));
                // The season row has this one item, focused at 0.
                syncSeasonAdapter(new ArrayList<>(Collections.singletonList(mSeason)), 0);
                if (mSeason instanceof SeasonRecording) {
                    showEpisodes(new ArrayList<>(((SeasonRecording) mSeason).getRecordings()));
                } else if (mSeason instanceof ItvTvSeasonItemObject && !((ItvTvSeasonItemObject) mSeason).getChildren().isEmpty()) {
                    // A reload drops the last paging subscription before making a new one.
                    unsubscribeEpisodes();
                    mEpisodes = new ItvPresetObject(((ItvTvSeasonItemObject) mSeason).getChildren(), -1);
                    // Stays subscribed until unsubscribeEpisodes takes it off, and each delivery
                    // replaces the shown episodes.
                    mEpisodes.getPagingPromise().subscribeRecurring(mEpisodesCallback);
                } else {
                    showEpisodes(new ArrayList<>(Collections.singletonList(mSeason)));
                }
            }

            @Override
            protected void onError(Exception cause) {
                ItvLog.d(TAG, "Won't initialize because of error", cause);
                // Without managers the screen cannot work, so it closes.
                closeFragment();
            }
        });
    }

    private void showEpisodes(List<? extends CommonInfo> episodes) {
        // Focus goes to the selected item's place in the list, or to 0 when it is not there, since
        // indexOf then gives -1.
        syncEpisodeAdapter(true, Math.max(0, episodes.indexOf(mSelectedMovie)), episodes, mSeason, true);
    }

    private void unsubscribeEpisodes() {
        if (mEpisodes != null) {
            mEpisodes.getPagingPromise().unsubscribe(mEpisodesCallback);
        }
    }

    @Override
    public void onDestroyView() {
        // The paging subscription and the held promises go before the view's own teardown.
        unsubscribeEpisodes();
        hopes.drop();
        super.onDestroyView();
    }

    @Override
    public void onEpisodeClicked(Presenter.ViewHolder itemViewHolder, CommonInfo episode) {
        // The clicked episode becomes the selection first, so a later loadData builds around it.
        setSelectedMovie(episode);
        if (!EpisodePresenter.isPlayable(episode, managers)) {
            presentDetails(episode, ((EpisodePresenter.EpisodeVH) itemViewHolder).getImageView());
        } else if (episode instanceof SingleRecording) {
            VideoDetailsFragment.startPlayback(getActivity(), episode, 0, PlayMode.RECORDING, false, null);
        } else {
            TvProgram program = episode instanceof TvProgram ? (TvProgram) episode : null;
            // A program whose end time is still ahead plays live, while one that has ended plays
            // as catch-up. An episode that is not a TvProgram also plays as catch-up. For example,
            // an end ten minutes from now gives LIVE.
            boolean airing = program != null && program.getEndDateTime() > System.currentTimeMillis();
            VideoDetailsFragment.startPlayback(getActivity(), episode, 0, airing ? PlayMode.LIVE : PlayMode.CUTV, false, null);
        }
    }

    /**
     * Moving the focus needs nothing here.
     */
    @Override
    public void onEpisodeSelected(Presenter.ViewHolder itemViewHolder, CommonInfo episode) {
    }

    @Override
    public void onSeasonSelected(Presenter.ViewHolder itemViewHolder, Object season) {
    }

    /** There is one season: clicking it shows its episodes again. */
    @Override
    public void onSeasonClicked(Presenter.ViewHolder itemViewHolder, Object season) {
        refresh();
    }
}

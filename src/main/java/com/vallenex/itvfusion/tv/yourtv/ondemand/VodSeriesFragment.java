package com.vallenex.itvfusion.tv.yourtv.ondemand;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.ContentSelectedEventComposer;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AdsHelper;
import com.vallenex.itvfusion.tv.yourtv.EpisodicFragment;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.VideoDetailsFragment;

import java.util.List;

/**
 * Shows a VOD series as a row of seasons and a row of episodes. loadData waits for the session's
 * managers, adopts the app's selected movie if it belongs to the same series, and then fetches its
 * details. update fills in the title and seasons and subscribes to the current season's paging
 * promise. Each page of episodes goes through mSeasonCallback, which picks an index to focus,
 * copies the selected episode's progress into the cache and calls syncEpisodeAdapter. Clicking a
 * season switches the subscription, and clicking an episode starts playback or opens details.
 */
public class VodSeriesFragment extends EpisodicFragment implements Promise.Hopeful {
    public static final String TAG = "VodSeriesFragment";

    /**
     * Collects every promise passed through hope(). onDestroyView drops them, so results that are
     * still pending are not delivered once the view is gone.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    private ItvVodSeriesObject mSeries;
    private CommonInfo mInitialPlayback;
    private ItvVodSeasonObject mSeason;

    /**
     * Set by subscribeToSeason and cleared after the first page arrives, so only the first page of
     * a newly chosen season rebuilds the adapter and looks up the selected episode.
     */
    private boolean mNewSeason;
    /**
     * Subscribed as a recurring callback, so it runs for every page the season's paging promise
     * delivers, not just once.
     */
    private Promise.UICallback<List<CommonInfo>> mSeasonCallback = new Promise.UICallback<List<CommonInfo>>(this) {
        @Override
        protected void onArrival(List<CommonInfo> episodeList) {
            // An index of -1 means nothing is suggested; syncEpisodeAdapter starts auto-play only
            // when the index falls inside the list.
            int index = -1;

            if (AdsHelper.getNeedToSyncVodEpisode()) {
                // The flag is cleared before the episode is looked up, so later pages do not apply
                // the same ad hand-off again.
                AdsHelper.setNeedToSyncVodEpisode(false);
                CommonInfo nextEpisode = AdsHelper.getNextContentInfo();
                index = ListUtils.indexOfUri(episodeList, nextEpisode.getUri());
                if (index >= 0) {
                    setSelectedMovie(nextEpisode);
                    ItvLog.d(TAG, "mSeasonCallback, setSelectedMovie from AdsHelper: " + nextEpisode);
                }

            }
            // For a new season, the selected episode's position takes the place of any index found
            // from the ad hand-off. If that episode is not in this page, the season's suggested
            // offset is used instead.
            if (mNewSeason) {
                index = ListUtils.indexOfUri(episodeList, mSelectedMovie.getUri());
                if (index == -1) {
                    mSeason.getPagingPromise();
                    // As the index of currently playing episode is unknown,
                    // skip to page with suggested applicable episode
                    index = mSeason.getSuggestedEpisodeCurrentOffset();
                }
            }

            // Copies the selected episode's resume position and watched state into the cached
            // entry of the same season with the same episode number, and forces a redraw when
            // either differed.
            // mSelectedMovie must be an ItvVodAssetObject here.
            List<ItvVodAssetObject> cachedEpisodes = mSeason.getEpisodeList();
            ItvVodAssetObject selectedMovie = (ItvVodAssetObject)mSelectedMovie;
            boolean forceUpdate = false;
            for (ItvVodAssetObject asset : cachedEpisodes) {
                if (mSeason.equals(selectedMovie.getSeason())
                        && asset.getEpisodeNumber() == selectedMovie.getEpisodeNumber()) {
                    if (selectedMovie.getPosition() != asset.getPosition()) {
                        asset.setPosition(selectedMovie.getPosition());
                        forceUpdate = true;
                    }
                    if (selectedMovie.isWatched() != asset.isWatched()) {
                        asset.setIsWatched(selectedMovie.isWatched());
                        forceUpdate = true;
                    }
                    break;
                }
            }
            ItvLog.d(TAG, "onArrival (size: %d)  (mNewSeason: %s) (suggestIdx: %d) (forceUpdate: %s) (mSeason: %s)",
                    episodeList.size(), mNewSeason, index, forceUpdate, mSeason);
            // The season itself is passed as the playback argument, and forceUpdate makes the
            // adapter redraw the cached entries that were just updated.
            syncEpisodeAdapter(mNewSeason, index, episodeList, mSeason, forceUpdate);
            mNewSeason = false;
        }

        @Override
        protected void onError(Exception ex) {
            ItvLog.d(TAG, "Can't display season episodes", ex);
        }
    };

    @Override
    public void onDestroyView() {
        if (mSeason != null) {
            // Unsubscribes before the held promises are dropped, so the recurring season callback
            // cannot run against a destroyed view.
            mSeason.getPagingPromise().unsubscribe(mSeasonCallback);
        }
        hopes.drop();
        super.onDestroyView();
    }

    @NonNull
    @Override
    public <T, P extends Promise<T>> P hope(@NonNull P promise) {
        return hopes.hold(promise);
    }

    private void subscribeToSeason(ItvVodSeasonObject season) {
        // Removes the old season's callback so that only one season feeds the episode row at a
        // time.
        if (mSeason != null) {
            mSeason.getPagingPromise().unsubscribe(mSeasonCallback);
        }
        mSeason = season;
        mNewSeason = true;
        mSeason.getPagingPromise().subscribeRecurring(mSeasonCallback);
    }

    /**
     * Only moving focus to a season does nothing; a click is needed to load its episodes.
     */
    @Override public void onSeasonSelected(Presenter.ViewHolder seasonVH, Object season) {
        // user flipped to the different season
    }

    @Override public void onSeasonClicked(Presenter.ViewHolder seasonVH, Object season) {
        // user clicked on season
        subscribeToSeason((ItvVodSeasonObject)season);
    }

    @Override
    public void onEpisodeClicked(Presenter.ViewHolder episodeVH, CommonInfo episode) {
        // user clicked on episode - launch Video Details or start playback
        setSelectedMovie(episode);
        // When a playback session is available, the episode plays straight away instead of opening
        // its details page.
        if (managers.sessionData.hasPlayback()) {
            AnalyticsEventListenerImpl.logContentSelectedEvent(
                    ContentSelectedEventComposer.composeEpisodeListEvent(episode, 1, mCustomEpisodeAdapter.size()));

            // Resumes only if the saved position is before the end credits. For example, with
            // duration 3000, end credits 120 and position 1000, 2880 > 1000, so playback resumes
            // at 1000. With position 2900 the check fails, so playback starts from 0.
            int position = ((ItvVodAssetObject)mSelectedMovie).getDuration() - ((ItvVodAssetObject)mSelectedMovie).getEndCreditsDuration() > ((ItvVodAssetObject)mSelectedMovie).getPosition()
                    ? ((ItvVodAssetObject)mSelectedMovie).getPosition() : 0;
            AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.EPISODES);
            VideoDetailsFragment.startPlayback(getActivity(), mSelectedMovie, position,
                    PlayMode.getDefault(mSelectedMovie), false, null);
        } else {
            presentDetails(mSelectedMovie, ((EpisodePresenter.EpisodeVH) episodeVH).getImageView());
        }
    }

    @Override
    public void onEpisodeSelected(Presenter.ViewHolder episodeVH, CommonInfo episode) {
        // Attaches the current season and series to the focused episode, so the activity's focused
        // asset carries its series context.
        if (episode instanceof ItvVodAssetObject) {
            ItvVodAssetObject asset = (ItvVodAssetObject)episode;
            asset.setSeason(mSeason);
            asset.setSeries(mSeries);
            SingleActivity parent = (SingleActivity)getActivity();
            if (parent != null) {
                parent.setFocusedAsset(episode);
            }
        }

    }

    @Override public void loadData() {
        // The chain runs in order: wait for the session's managers, pick the selected movie, then
        // request its details.
        hope(ItvSession.getInstance().home().alsoPromise(mgrs -> {
            ItvLog.d(TAG, "onArrival() (ManagerHolder: " + mgrs);
            managers = mgrs;
            CommonInfo playback = ItvFusionApp.getInstance().getSelectedMovie();
            // Compares object references, so a selected movie is adopted only once per change. It
            // replaces the current one only when both are VOD assets from the same series.
            if (playback != mInitialPlayback) {
                mInitialPlayback = playback;
                if (mSelectedMovie instanceof ItvVodAssetObject &&
                        playback instanceof ItvVodAssetObject &&
                        ((ItvVodAssetObject)mSelectedMovie).getSeriesUri().equals(((ItvVodAssetObject)playback).getSeriesUri())) {
                    setSelectedMovie(playback);
                }
            }
            // Details are requested for mSelectedMovie, which may have just been replaced by the
            // app's selection.
            return managers.edge.createPresentDetailsPromise(mSelectedMovie);
        })).subscribe(new Promise.UICallback<VideoDetails>(getActivity()) {
            @Override
            protected void onArrival(VideoDetails details) {
                // A restricted result is treated as an error and skips the rest of this method.
                if (details.isRestricted() && isAdded()) {
                    onError(new ParentallyRestrictedException("Parental is changed!"));
                    return;
                }

                // update() dereferences mSeries and mSeason, so they must have been set either
                // here or by an earlier load.
                if (details instanceof ItvVodAssetObject) {
                    ItvVodAssetObject asset = (ItvVodAssetObject)details;
                    mSeries = asset.getSeries();
                    mSeason = asset.getSeason();
                    setSelectedMovie(asset);
                }
                update();
                // After the first successful load, later errors only log and do not close the
                // screen.
                isInitialLoadData = false;
            }

            @Override
            protected void onError(Exception ex) {
                ItvLog.d(TAG, "Won't initialize because of error", ex);
                // Only a failure on the initial load pops the back stack up to and including this
                // fragment's entry and shows the no-connection overlay.
                if (isInitialLoadData) {
                    getActivity().getSupportFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ((SingleActivity)getActivity()).getOverlayInfoView().bootstrapNoConnectionOverlay();
                }
            }
        });
    }

    private void update() {
        updateTitle(mSeries.getTitle(), PlaybackUtils.getYear(mSeries));

        List<ItvVodSeasonObject> allSeasons = mSeries.getSeasonsList();
        // indexOf returns -1 if the season is not in the series list.
        int seasonIdx = allSeasons.indexOf(mSeason);
        syncSeasonAdapter(allSeasons, seasonIdx);
        // Re-subscribing marks the season as new again, so the next page rebuilds the episode row.
        subscribeToSeason(mSeason);
    }

    @Override
    public void syncEpisodeAdapter(boolean newAdapter, int suggestedIndex, List episodeList, CommonInfo playback, boolean isUpdated) {
        // The presenter needs the series before the base class binds any episodes.
        mEpisodePresenter.setSeries(mSeries);
        super.syncEpisodeAdapter(newAdapter, suggestedIndex, episodeList, playback, isUpdated);
        // Auto-play is checked only for an index inside the list. For a list of 10 episodes, index
        // 3 checks episode 3, while -1 or 10 are skipped.
        if (episodeList.size() > suggestedIndex && suggestedIndex > -1) {
            checkAutoPlay(episodeList.get(suggestedIndex));
        }
    }
}

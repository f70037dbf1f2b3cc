/*
 * Renders episode cards for a leanback row of a season, one view holder per card. Binding takes
 * one of three paths: restricted items get a parental placeholder, VOD assets are filled at once
 * from their own fields, and other items that promise details are filled when those details
 * arrive. In each path the image loads asynchronously through an image promise. The presenter's
 * season, series and manager holder are set through setters and are read during binding, so they
 * must be set before any card is bound. Each bind also reports the item's index to the season's
 * paging promise.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.ImageUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.Collections;
import java.util.List;

public class EpisodePresenter extends Presenter {
    private static final String TAG = "EpisodePresenter";
    /**
     * Used both for inflating resources and for icon and drawable lookups inside every holder; it
     * comes from the constructor and is not replaced.
     */
    private Context mContext;
    private final int mEpisodeWidth;
    private final ActionListener listener;
    private CommonInfo mSeason;
    private CommonInfo mSeries;
    private ManagerHolder managerHolder;
    /**
     * Set only when the season is an ItvVodSeasonObject; when it is null, binding reports nothing.
     */
    private PagerPromise<List<CommonInfo>> mPagerPromise;
    /**
     * Kept untyped; it only serves indexOf in onBindViewHolder to find the position that is
     * reported to the paging promise.
     */
    private List mAllItems;

    /**
     * Holds one episode card and the two promises it may be waiting on. It owns those
     * subscriptions and drops them before it is rebound or unbound, so a late result cannot land
     * on a recycled card.
     */
    public class EpisodeVH extends ViewHolder implements View.OnKeyListener, View.OnFocusChangeListener {
        final ImageView image;
        final TextView title;
        final TextView episodeTitleDuration;
        final TextView episodeProtectedIcon;
        final TextView episodeDuration;
        final TextView description;
        final ProgressBar bookmark;
        final View imageBorder;
        final ImageView playButton;
        private final Drawable bookmarkDrawableForLive;
        private final Drawable bookmarkDrawableForWatching;
        private final Drawable bookmarkDrawableForRecording;

        private ActionListener listener;
        private CommonInfo item;
        private Promise<ImagePromise.Result> imagePromise;
        private Promise<VideoDetails> mDetailsPromise;
        private Drawable defaultImage;
        private static final long TIME_FADE_IN = 150;
        private static final long TIME_FADE_OUT = 150;

        private Promise.Callback<ImagePromise.Result> mImageCallback = new Promise.AbstractCallback<ImagePromise.Result>() {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                setBitmap(result.bitmap);
            }

            @Override
            protected void onError(Exception e) {
                image.setImageDrawable(defaultImage);
            }
        };
        private Promise.Callback<VideoDetails> mDetailsCallback = new Promise.AbstractCallback<VideoDetails>() {
            @Override
            protected void onArrival(VideoDetails details) {
                // Cleared first, because the fetchImage call below runs unsubscribe, which would
                // otherwise unsubscribe this callback from the promise that just delivered.
                mDetailsPromise = null;
                if (isPlayable(item, managerHolder)) {
                    setUpPlayButton();
                }

                fetchImage(details);
                DetailedInfoProvider infoProvider = managerHolder.sessionData.getInfoProvider();
                String seasonEpisodeFullTitle = infoProvider.getSeasonEpisodeFullTitle(mContext, details);
                title.setText(seasonEpisodeFullTitle);

                // The duration line is filled only when the title is non-empty; for an empty title
                // it keeps the empty text that unbind left.
                if (seasonEpisodeFullTitle.length() > 0) {
                    episodeTitleDuration.setText(infoProvider.getDurationForTitle(details));
                }

                TvProgram source = getSource(details);
                TvChannel channel = source != null ? source.getChannel() : null;
                // Zero means no left drawable on the duration text, which is the case when the
                // item is neither a recording nor on a catch-up channel.
                int leftDrawable = 0;
                if (source instanceof SingleRecording) {
                    if (((SingleRecording) source).isProtected()) {
                        episodeProtectedIcon.setVisibility(View.VISIBLE);
                        episodeProtectedIcon.setTypeface(TextDrawable.getIcoFont(mContext));
                        // Sets the protected-recording glyph from the icon font applied on the
                        // previous line.
                        episodeProtectedIcon.setText("\ue953");
                    }
                    leftDrawable = R.drawable.live_season_recording_selector;
                } else if (channel != null && channel.isCatchupEnabled()) {
                    leftDrawable = R.drawable.live_season_catch_up_selector;
                }

                episodeDuration.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, 0, 0);
                episodeDuration.setCompoundDrawablePadding((int) mContext.getResources().getDimension(R.dimen.live_season_catch_up_padding));
                if (channel != null) {
                    episodeDuration.setText(infoProvider.getTvEpisodeChannelTimeString(channel, source, true));
                }
                description.setText(details.getDescription());

                // The colour choice runs in this order: a recording that is still running, then a
                // running TV episode, then the default watching colour.
                Drawable bookmarkDrawable = bookmarkDrawableForWatching;
                if (details instanceof SingleRecording && ((SingleRecording) details).isCurrentlyRunning()) {
                    bookmarkDrawable = bookmarkDrawableForRecording;
                } else if (details instanceof ItvTvEpisodeObject && source.isCurrentlyRunning()) {
                    bookmarkDrawable = bookmarkDrawableForLive;
                }
                bookmark.setProgressDrawable(bookmarkDrawable);
                int duration = infoProvider.getMaxProgressValue(details);
                // The progress position is read from the bound item first; if that gives 0, it is
                // read from the fetched details instead.
                int position = infoProvider.getCurrentProgressValueM10(item, System.currentTimeMillis());
                if (position == 0) {
                    position = infoProvider.getCurrentProgressValueM10(details, System.currentTimeMillis());
                }
                int progress = PadinPadoutHelper.getPositionForProgress(item, position, duration, position);
                bookmark.setMax(duration);
                bookmark.setProgress(progress);
                
                // The bar is shown only for 0 < progress <= duration. For example, with duration
                // 60, a progress of 0 or 61 hides the bar and a progress of 30 shows it.
                if(!(progress > 0 && progress <= duration)) {
                    bookmark.setVisibility(View.INVISIBLE);
                }
                else {
                    bookmark.setVisibility(View.VISIBLE);
                }

                // Replaces the bound item with the full details, so a later right key press hands
                // the details object to presentDetails.
                setItem(details);
            }


            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "Won't initialize because of error", e);
            }
        };

        /**
         * The three progress drawables are resolved once per holder, so binding only has to pick
         * one of them.
         */
        EpisodeVH(View rootView, ActionListener listener) {
            super(rootView);
            image = rootView.findViewById(R.id.episode_image);
            title = rootView.findViewById(R.id.episode_title);
            episodeTitleDuration = rootView.findViewById(R.id.episode_title_duration);
            episodeProtectedIcon = rootView.findViewById(R.id.protected_episode_icon);
            episodeDuration = rootView.findViewById(R.id.episode_duration);
            description = rootView.findViewById(R.id.episode_description);
            bookmark = rootView.findViewById(R.id.playback_progress);
            imageBorder = rootView.findViewById(R.id.image_border);
            playButton = rootView.findViewById(R.id.play_btn);

            bookmarkDrawableForLive = TvUtils.getLiveProgressColor(mContext);
            bookmarkDrawableForWatching = AppCompatResources.getDrawable(mContext, R.drawable.progress_bar_preview);
            bookmarkDrawableForRecording = AppCompatResources.getDrawable(mContext, R.drawable.progress_bar_recording);

            this.listener = listener;
            rootView.setOnKeyListener(this);
            rootView.setOnFocusChangeListener(this);
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Right key events are consumed on both down and up, but details are opened only on
            // ACTION_DOWN, so the release does not start a focus move either.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    listener.presentDetails(item, image);
                }
                return true;
            } else {
                return false;
            }
        }

        public CommonInfo getItem() {
            return item;
        }

        public void setItem(CommonInfo item) {
            this.item = item;
        }

        public ImageView getImageView() {
            return image;
        }

        private void setBitmap(final Bitmap bmp) {
            // When no drawable is showing, the image fades out over 150 ms, then the bitmap is set
            // and the image fades back in over 150 ms. When a drawable is already showing, the
            // bitmap replaces it at once. Either way the border is hidden once the bitmap is in
            // place.
            if (image.getDrawable() == null) {
                // Stops any running fade first, so that two arrivals do not stack animations on
                // the same view.
                image.animate().cancel();
                image.animate().alpha(0f)
                        .setDuration(TIME_FADE_OUT)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                image.setImageBitmap(bmp);
                                imageBorder.setVisibility(View.INVISIBLE);
                                // The listener is cleared before the fade in, so the end of the
                                // fade in does not run this handler again.
                                image.animate().setListener(null).alpha(1f).setDuration(TIME_FADE_IN);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
            } else {
                image.setImageBitmap(bmp);
                imageBorder.setVisibility(View.INVISIBLE);
            }
        }

        public void bind(CommonInfo info) {
            // Clears everything the previous item left, including its promise subscriptions,
            // before any branch writes new content.
            unbind();
            if (info.isRestricted()) {
                playButton.setVisibility(View.GONE);
                title.setText(R.string.parental_lbl_restricted_content);
                image.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.epg_parental_icon, null));
                episodeDuration.setText(mContext.getString(R.string.parental_msg_unlock_pin_fullscreen));
            } else if (info instanceof ItvVodAssetObject) {
                if (managerHolder.sessionData.hasPlayback()) {
                    setUpPlayButton();
                }

                ItvVodAssetObject asset = (ItvVodAssetObject) info;
                setItem(asset);
                // A VOD asset takes the presenter's series and season. The casts require setSeries
                // and setSeason to have been called with VOD objects before binding.
                asset.setSeries((ItvVodSeriesObject) mSeries);
                asset.setSeason((ItvVodSeasonObject) mSeason);
                fetchImage(asset);

                title.setText(DetailedInfoProvider.getSeasonEpisodeFullTitle(mContext, asset.getEpisodeTitle(), ((ItvVodSeasonObject) mSeason).getSeasonNumber(),
                    asset.getEpisodeNumber(), ""));

                episodeDuration.setText(managerHolder.sessionData.getInfoProvider().getDuration(asset));
                description.setText(asset.getDescription());

                // The max and the position are both passed through roundProgressDuration, so they
                // use the same units.
                int duration = DetailedInfoProvider.roundProgressDuration(asset.getDuration());
                bookmark.setMax(duration);

                int progress = PadinPadoutHelper.getPositionForProgress(asset, asset.getPosition());
                progress = DetailedInfoProvider.roundProgressDuration(progress);

                // A watched asset with no stored position shows a full bar. For example, with
                // duration 45 and progress 0, progress becomes 45.
                if (asset.isWatched() && progress == 0) {
                    progress = duration;
                }

                bookmark.setProgress(progress);

                if(progress > 0) {
                    bookmark.setVisibility(View.VISIBLE);
                }
                else {
                    bookmark.setVisibility(View.INVISIBLE);
                }
                Drawable bookmarkDrawable = bookmarkDrawableForWatching;
                if(info instanceof EpisodeItem) {
                    long currentTime = System.currentTimeMillis();
                    long startDateTime = ((EpisodeItem) info).getMainSource().getStartDateTime();
                    // The live colour is used only while the current time lies strictly between
                    // the start and start plus duration times 1000.
                    if (startDateTime < currentTime && currentTime < (startDateTime + duration * 1000)) {
                        bookmarkDrawable = bookmarkDrawableForLive;
                    }
                }
                bookmark.setProgressDrawable(bookmarkDrawable);
            } else if (info instanceof DetailsPromised) {
                playButton.setVisibility(View.GONE);
                setItem(info);
                // The card stays mostly empty until mDetailsCallback fills it. The promise is kept
                // so that unsubscribe can detach it if the card is rebound first.
                mDetailsPromise = ((DetailsPromised) info).getDetailsPromise(managerHolder);
                mDetailsPromise.subscribe(mDetailsCallback);
            }
        }

        private void fetchImage(CommonInfo info) {
            // Also detaches any pending details promise. The details callback therefore nulls its
            // own reference before calling here.
            unsubscribe();
            ViewGroup.LayoutParams params = image.getLayoutParams();
            // The request size comes from the image view's layout params, which are the same
            // values used for the default drawable.
            imagePromise = ImageUtils.getEpisodePromise(managerHolder, params.width, params.height, info);
            defaultImage = ItvSession.getInstance().getImageManager().getDefaultDrawable(info, info.getDefaultImageUsage(), false, params.width, params.height);
            // With no promise, no callback is subscribed and the image stays empty.
            if (imagePromise != null) {
                imagePromise.subscribe(mImageCallback);
            }
        }

        public void unbind() {
            unsubscribe();
            setItem(null);
            image.animate().cancel();
            image.setImageDrawable(null);
            playButton.setImageDrawable(null);
            // Visibility is reset to visible here; the bind branches, setUpPlayButton or a focus
            // change then hide it again where needed.
            playButton.setVisibility(View.VISIBLE);
            title.setText("");
            episodeTitleDuration.setText("");
            description.setText("");
            episodeDuration.setText("");
            bookmark.setProgress(0);
            episodeProtectedIcon.setVisibility(View.GONE);
            imageBorder.setVisibility(View.VISIBLE);
        }

        private void unsubscribe() {
            if (imagePromise != null) {
                imagePromise.unsubscribe(mImageCallback);
                imagePromise = null;
            }

            if (mDetailsPromise != null) {
                mDetailsPromise.unsubscribe(mDetailsCallback);
                mDetailsPromise = null;
            }

        }

        @Override
        public void onFocusChange(View view, boolean b) {
            // The play button is shown only while the card holds focus.
            playButton.setVisibility(b ? View.VISIBLE : View.GONE);
        }

        private void setUpPlayButton() {
            playButton.setImageDrawable(new BitmapDrawable(mContext.getResources(), UIUtils.convertToBitmap(mContext, R.drawable.ic_play_btn_selected)));
            // A card that is not focused keeps the new icon hidden until onFocusChange shows it.
            if (!view.isFocused()) playButton.setVisibility(View.GONE);
        }
    }

    public EpisodePresenter(Context context, int episodeWidth, ActionListener listener) {
        mContext = context;
        mEpisodeWidth = episodeWidth;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vod_episode, parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Every card gets the fixed width given to the constructor, whatever width the layout file
        // declares.
        params.width = mEpisodeWidth;
        view.setLayoutParams(params);
        // Cards must be focusable to receive the right key and the focus changes that drive the
        // play button.
        view.setFocusable(true);
        return new EpisodeVH(view, listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        ((EpisodeVH) viewHolder).bind((CommonInfo) o);

        if(mPagerPromise != null){
            // indexOf compares against the season's episode list. An item that is not in that list
            // reports -1.
            mPagerPromise.itemHit(mAllItems.indexOf(o));
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((EpisodeVH) viewHolder).unbind();
    }


    public void setSeason(CommonInfo mSeason) {
        this.mSeason = mSeason;
        // Only a VOD season supplies an episode list and a paging promise; any other season leaves
        // an empty list.
        if(mSeason instanceof ItvVodSeasonObject) {
            mAllItems = ((ItvVodSeasonObject) mSeason).getEpisodeList();
            mPagerPromise = ((ItvVodSeasonObject) mSeason).getPagingPromise();
        }
        else {
            mAllItems = Collections.EMPTY_LIST;
        }
    }

    public void setSeries(CommonInfo mSeries) {
        this.mSeries = mSeries;
    }

    public void setManagerHolder(ManagerHolder managerHolder) {
        this.managerHolder = managerHolder;
    }

    public static TvProgram getSource(VideoDetails details) {
        // A TV episode yields its source program; any other details object is cast to TvProgram
        // directly.
        return (details instanceof TvEpisode) ? ((TvEpisode) details).getSource() : (TvProgram) details;
    }

    /**
     * Returns false whenever the session has no playback. An EpisodeItem is playable while it is
     * airing, meaning start < now < start + duration × 1000. After its end it is playable only if
     * catch-up is enabled and it has at least one playable resource. An ItvTvAssetObject needs to
     * have ended and to have catch-up enabled. Any other item needs a playback resource.
     */
    public static boolean isPlayable(CommonInfo info, ManagerHolder managerHolder) {
        if (!managerHolder.sessionData.hasPlayback()) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        if (info instanceof EpisodeItem) {
            long startDateTime = ((EpisodeItem) info).getMainSource().getStartDateTime();
            long duration = ((EpisodeItem) info).getMainSource().getDuration() * 1000;

            // For example, a start of 10:00:00 and a duration of 1800 make the item current until
            // 10:30:00. Before the start, or at either boundary, the item falls through to false.
            if (startDateTime < currentTime && currentTime < (startDateTime + duration)) { // is current
                return true;
            } else if ((startDateTime + duration) < currentTime && ((EpisodeItem) info).getMainSource().isCatchupEnabled(currentTime)) {
                //catchup:
                List<PlayableResource> playableResource = ((EpisodeItem) info).getMainSource().getPlayableResources();
                return playableResource != null && !playableResource.isEmpty();
            }
        } else if(info instanceof ItvTvAssetObject) {
            ItvTvAssetObject asset = (ItvTvAssetObject) info;
            return asset.getEndDateTime() < currentTime && asset.isCatchupEnabled(currentTime);
        } else {
            return PlaybackUtils.getPlaybackResource(info) != null;
        }
        return false;
    }

}

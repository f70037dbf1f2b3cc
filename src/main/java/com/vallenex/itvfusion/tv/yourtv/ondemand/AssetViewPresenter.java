/*
 * Presents CommonInfo items as AssetCardView cards in a leanback row. The constructor fixes item
 * style, poster scaling, image tag sets and progress visibility from an optional StripeStyle, and
 * computes card and bitmap sizes once in an ImageCardViewImageDimensions that every view holder
 * shares. onCreateViewHolder builds a BannerViewHolder for banner stripes and an AssetViewHolder
 * otherwise. bind sizes the card and subscribes a poster image promise; for non-widescreen cards
 * its callback shows either the image, a fallback title or a default TV layout, which may start a
 * second promise for a channel logo. Both bind and unbind cancel and unsubscribe any outstanding
 * promises, so a recycled card stops listening to the previous item's images.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvPageAd;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeItem;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.ImageUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;

import java.util.Collection;
import java.util.Collections;

public class AssetViewPresenter extends Presenter {
    private static final String TAG = "AssetViewPresenter";

    /**
     * Card theme used by the one-argument constructor and always applied by the three-argument
     * ImageCardViewImageDimensions constructor.
     */
    public static final int DEFAULT_IMAGECARDVIEW_THEME = R.style.AppTheme;
    /**
     * Assigned only by the Stripe constructor; while it is null onCreateViewHolder always builds a
     * plain AssetViewHolder.
     */
    protected Stripe mStripe;
    private ImageView.ScaleType mMainImageScaleType = ImageView.ScaleType.FIT_CENTER;
    private boolean mIsChannel;
    /**
     * Computed once per presenter and handed to every holder it creates, so all cards in the row
     * share one size.
     */
    private final AssetViewPresenter.ImageCardViewImageDimensions mImageDimens;
    private final Promise.Fragile mFragile;
    /**
     * Read only in onCreateViewHolder, so setIsGridOfPosters affects only cards created after the
     * call.
     */
    private boolean isGridOfPosters = false;
    private boolean isProgressbarVisible = true;
    /**
     * These defaults stay in force when the constructor receives a null style.
     */
    private int itemStyle = StripeStyle.VERTICAL;
    private int posterScaling = StripeStyle.MEDIUM;
    /**
     * Passed both to new holders and again on every bind, so the setters below reach already
     * created holders at their next bind.
     */
    private Collection<String> imageTagsMandatory = Collections.emptySet();
    private Collection<String> imageTagsOptional = Collections.emptySet();
    private int metadataVisibility = StripeStyle.METADATA_VISIBLE_ON_FOCUS;

    /**
     * Uses the application instance as context, the default card theme and a null style, so all
     * style fields keep their defaults.
     */
    public AssetViewPresenter(final Promise.Fragile fragile) {
        this(fragile, AndroidTvApp.getInstance(), DEFAULT_IMAGECARDVIEW_THEME, null);
    }

    public AssetViewPresenter(final Promise.Fragile fragile, final Context context, final int cardThemeResId, final StripeStyle style) {
        this(fragile, context, cardThemeResId, ImageView.ScaleType.FIT_CENTER, style);
    }

    private AssetViewPresenter(final Promise.Fragile fragile, final Context context, final int cardThemeResId, final ImageView.ScaleType scaleType, final StripeStyle style) {
        this(fragile, context, cardThemeResId, scaleType, StripeStyle.METADATA_VISIBLE_ON_FOCUS, style);
    }

    /**
     * stripe must be non-null, since its style is read inside the this() call, which must precede
     * the assignment of mStripe.
     */
    public AssetViewPresenter(final Promise.Fragile fragile, final Context context, final int cardThemeResId, final ImageView.ScaleType scaleType, final int metadataVisibility, final Stripe stripe) {
        this(fragile, context, cardThemeResId, scaleType, metadataVisibility, stripe.style);
        this.mStripe = stripe;
    }

    /**
     * Every other constructor ends here; style fields are copied first so the dimensions computed
     * below use them.
     */
    public AssetViewPresenter(final Promise.Fragile fragile, final Context context, final int cardThemeResId, final ImageView.ScaleType scaleType, final int metadataVisibility, final StripeStyle style) {
        if (style != null) {
            itemStyle = style.itemStyle;
            posterScaling = style.posterScaling;
            // A null tag set in the style is replaced by an empty set, so image promises always
            // receive a collection.
            imageTagsMandatory = style.imageTagsMandatory != null ? style.imageTagsMandatory : Collections.EMPTY_SET;
            imageTagsOptional = style.imageTagsOptional != null ? style.imageTagsOptional : Collections.EMPTY_SET;

            isProgressbarVisible = style.isProgressBarVisible();
        }

        // The dimension object wraps the context in the card theme, so sizes and colours resolve
        // against that theme.
        mImageDimens = new AssetViewPresenter.ImageCardViewImageDimensions(context, cardThemeResId, itemStyle, posterScaling);
        this.mMainImageScaleType = scaleType;
        this.mFragile = fragile;
        this.metadataVisibility = metadataVisibility;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent) {
        // The card is built with the themed context from the dimensions rather than the parent's
        // context, so its styled attributes follow the card theme.
        AssetCardView cardView = new AssetCardView(mImageDimens.getContext(), isGridOfPosters, metadataVisibility, itemStyle, posterScaling, false);
        ImageView mainImageView = cardView.getMainImageView();
        // Caps the image view at the computed size; with adjustViewBounds off the view keeps that
        // size instead of following the image's aspect ratio.
        mainImageView.setMaxWidth(mImageDimens.getImageViewWidth());
        mainImageView.setMaxHeight(mImageDimens.getImageViewHeight());
        mainImageView.setAdjustViewBounds(false);
        mainImageView.setScaleType(mMainImageScaleType);
        cardView.setInfoVisibility(View.VISIBLE);

        // A banner holder differs only in not asking for a default image when none exists.
        if (this.mStripe != null && StripeStyle.isBanner(mStripe.style.stripeType)) {
            return new BannerViewHolder(cardView, mFragile, mImageDimens, mMainImageScaleType, mIsChannel, itemStyle, posterScaling, imageTagsMandatory, imageTagsOptional, this);

        } else {
            return new AssetViewHolder(cardView, mFragile, mImageDimens, mMainImageScaleType, mIsChannel, itemStyle, posterScaling, imageTagsMandatory, imageTagsOptional);
        }

    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object p) {
        // Assumes every row item is a CommonInfo and every holder was created by
        // onCreateViewHolder above.
        AssetViewHolder assetViewHolder = (AssetViewHolder) viewHolder;
        assetViewHolder.bind((CommonInfo) p, imageTagsMandatory, imageTagsOptional, itemStyle, isProgressbarVisible);
    }

    @Override
    public void onUnbindViewHolder(final Presenter.ViewHolder viewHolder) {
        ((AssetViewHolder) viewHolder).unbind();
    }

    /**
     * Holds one card and its two image subscriptions: the poster and, for default TV layouts, the
     * channel logo.
     */
    private static class AssetViewHolder extends Presenter.ViewHolder {

        private final AssetCardView imageCardView;

        public AssetViewHolder(View view, final Promise.Fragile fragile, final AssetViewPresenter.ImageCardViewImageDimensions imageDimens, final ImageView.ScaleType scaleType, final boolean isChannel, final int itemStyle, final int posterScaling, final Collection<String> imageTagsMandatory, final Collection<String> imageTagsOptional) {
            super(view);
            imageCardView = (AssetCardView) view;
            mFragile = fragile;
            mImageDimens = imageDimens;
            mScaleType = scaleType;
            mIsChannel = isChannel;
            mItemStyle = itemStyle;
            mPosterScaling = posterScaling;
            mImageTagsMandatory = imageTagsMandatory;
            mImageTagsOptional = imageTagsOptional;

            // Drawable results are shown directly, stretched with FIT_XY for non-channel cards;
            // bitmap results use the scale type given to the holder, switched to CENTER_CROP when
            // either side is lower than the view's side according to
            // ImageUtils.isSideLowerWithPercentage.
            mPosterCallback = new Promise.UICallback<ImagePromise.Result>(fragile) {
                @Override
                protected void onArrival(final ImagePromise.Result result) {
                    if (result.drawable != null) {
                        imageCardView.setMainImage(result.drawable);
                        if (!mIsChannel) {
                            imageCardView.setMainImageScaleType(ImageView.ScaleType.FIT_XY);
                            imageCardView.getMainImageView().setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                        }
                    } else if (result.bitmap != null) {
                        final Bitmap logo = result.bitmap;
                        final int width = mImageDimens.getImageViewWidth();
                        final int height = mImageDimens.getImageViewHeight();
                        // Reset on each arrival so a CENTER_CROP chosen for an earlier small
                        // bitmap does not carry over to the next image.
                        AssetViewHolder.this.mScaleType = scaleType;
                        if (ImageUtils.isSideLowerWithPercentage(logo.getWidth(), width) || ImageUtils.isSideLowerWithPercentage(logo.getHeight(), height)) {
                            AssetViewHolder.this.mScaleType = ImageView.ScaleType.CENTER_CROP;
                        }

                        if (!mIsChannel) {
                            imageCardView.getMainImageView().setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                        }

                        imageCardView.setMainImageScaleType(AssetViewHolder.this.mScaleType);
                        imageCardView.setMainImage(logo);
                    }
                    // Widescreen cards skip fallback handling; their bind path never sets the view
                    // tag that onImage reads.
                    if (!StripeStyle.isWidescreen(itemStyle)) {
                        onImage(result);
                    }
                }

                @Override
                protected void onError(Exception e) {
                    if (!StripeStyle.isWidescreen(itemStyle)) {
                        onImage(null);
                    }
                }

                // Reads the item from the view tag set in bind. A missing or default image on a
                // non-superhero card shows a fallback; a real image, or any superhero card, hides
                // both fallbacks.
                private void onImage(final ImagePromise.Result result) {
                    final CommonInfo commonInfo = (CommonInfo) imageCardView.getTag();
                    if ((result == null || result.isDefault) && !isSuperHero()) {
                        // Only TV schedule items that are not restricted get the default TV
                        // layout; all others fall back to a plain title.
                        if (commonInfo.getType().equals(ItvObjectType.TV_SCHEDULE) && !commonInfo.isRestricted()) {
                            showDefaultTvView(commonInfo);
                        } else {
                            String title;
                            // Channels are checked first, so a channel shows its call sign; a
                            // restricted program shows the restricted label instead of its title.
                            if (commonInfo instanceof TvChannel) {
                                title = ((TvChannel) commonInfo).getCallSign();
                            } else if (commonInfo instanceof TvProgram && commonInfo.isRestricted()) {
                                title = getContext().getString(R.string.parental_lbl_restricted_content);
                            } else {
                                title = commonInfo.getTitle();
                            }

                            imageCardView.getFallBackTitleView().setText(title);
                            imageCardView.getFallBackTitleView().setVisibility(View.VISIBLE);
                        }

                    } else {
                        imageCardView.getFallBackTitleView().setVisibility(View.GONE);
                        imageCardView.getTvContentDefaultLayout().setVisibility(View.GONE);
                    }
                }

                // Sizes the texts and padding from posterScaling and fills the title and subtitle,
                // the subtitle in its horizontal form when itemStyle is HORIZONTAL. The cast
                // assumes TV schedule items are TvProgram instances. When the program has a
                // channel, a square logo is requested and the call sign is set as its text
                // fallback.
                private void showDefaultTvView(CommonInfo commonInfo) {
                    imageCardView.getTvContentDefaultTitle()
                            .setTextSize(LayoutUtils.getDefaultTvContentTitleTextSize(posterScaling, getContext()));
                    imageCardView.getTvContentDefaultSubtitle()
                            .setTextSize(LayoutUtils.getDefaultTvContentSubTitleTextSize(posterScaling, getContext()));
                    imageCardView.getTvContentDefaultCallSign()
                            .setTextSize(LayoutUtils.getDefaultTvContentTitleTextSize(posterScaling, getContext()));

                    final int verticalPadding = LayoutUtils.getDefaultTvContentVerticalPadding(posterScaling, itemStyle, getContext());
                    final int horizontalPadding = LayoutUtils.getDefaultTvContentHorizontalPadding(posterScaling, getContext());

                    imageCardView.getTvContentDefaultLayout().setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    imageCardView.setTvContentDefaultTitle(PlaybackUtils.getTitle(commonInfo));
                    imageCardView.setTvContentDefaultSubtitle(PlaybackUtils.getRegularStripeSubtitle(commonInfo, itemStyle == StripeStyle.HORIZONTAL));

                    TvChannel channel = ((TvProgram) commonInfo).getChannel();
                    if (channel != null) {
                        int logoSize = LayoutUtils.getDefaultTvContentImageSize(posterScaling, getContext());
                        // Kept in a field so unsubscribe can cancel it when the card is rebound or
                        // unbound.
                        liveFallBackChannelImagePromise = UIUtils.makeImagePromise(channel, ImageUsage.CH_LOGO, logoSize, logoSize, true, imageTagsMandatory, imageTagsOptional);
                        liveFallBackChannelImagePromise.subscribeRecurring(liveFallBackChannelCallback);
                        imageCardView.setTvContentDefaultCallSign(channel.getCallSign());
                    }

                    imageCardView.getTvContentDefaultLayout().setVisibility(View.VISIBLE);
                }
            };

            // A bitmap replaces the call sign with the logo image; a missing bitmap or an error
            // hides the image and shows the call sign.
            liveFallBackChannelCallback = new Promise.UICallback<ImagePromise.Result>(fragile) {
                @Override
                protected void onArrival(ImagePromise.Result result) {
                    if (result.bitmap != null) {
                        imageCardView.getTvContentDefaultChannelImage().setImageBitmap(result.bitmap);
                        imageCardView.getTvContentDefaultCallSign().setVisibility(View.GONE);
                        imageCardView.getTvContentDefaultChannelImage().setVisibility(View.VISIBLE);
                    }
                    onDefaultChannel(result);
                }

                @Override
                protected void onError(Exception e) {
                    onDefaultChannel(null);
                }

                private void onDefaultChannel(ImagePromise.Result result) {
                    if (result == null || result.bitmap == null) {
                        imageCardView.getTvContentDefaultChannelImage().setVisibility(View.GONE);
                        imageCardView.getTvContentDefaultCallSign().setVisibility(View.VISIBLE);
                    }
                }
            };
        }

        /**
         * Superhero cards are recognised only by the card theme resource id.
         */
        private boolean isSuperHero() {
            return R.style.SuperheroCardTheme == mImageDimens.mCardThemeResId;
        }

        private final AssetViewPresenter.ImageCardViewImageDimensions mImageDimens;

        private ImageView.ScaleType mScaleType;
        private boolean mIsChannel;
        private int mItemStyle;
        private int mPosterScaling;
        private Promise<ImagePromise.Result> posterPromise;
        private Promise<ImagePromise.Result> liveFallBackChannelImagePromise;
        private Collection<String> mImageTagsMandatory;
        private Collection<String> mImageTagsOptional;
        private final Promise.Fragile mFragile;
        private final Promise.Callback<ImagePromise.Result> mPosterCallback;
        private final Promise.Callback<ImagePromise.Result> liveFallBackChannelCallback;

        /**
         * Chooses the image source by item class, checked in this order: app library items load
         * their image URL at its own size, ads and stripe items ask for a URL at the bitmap size,
         * program objects use their associated asset, and any other item goes through UIUtils with
         * the image usage for the item style and the default-image flag from useDefaultImage.
         */
        private void subscribePosterPromise(final CommonInfo commonInfo, final int itemStyle, final Collection<String> imageTagsMandatory, final Collection<String> imageTagsOptional) {
            if (commonInfo instanceof AppLibraryItem) {
                final AppLibraryItem item = (AppLibraryItem) commonInfo;
                posterPromise = ImagePromise.forURL(item.getImage().getUrl());
                imageCardView.setTitleText(item.getName());
            } else if (commonInfo instanceof ItvPageAd) {
                final ItvPageAd item = (ItvPageAd) commonInfo;
                posterPromise = ImagePromise.forURL(item.getImageUrl(mImageDimens.getBitmapWidth(), mImageDimens.getBitmapHeight()));
            } else if (commonInfo instanceof ItvProgramObject) {
                // This branch uses the tag sets captured when the holder was built, whereas the
                // generic branch below uses those passed to bind.
                posterPromise = ImagePromise.forAssociatedAsset(commonInfo, mImageDimens.getBitmapWidth(), mImageDimens.getBitmapHeight(), mImageTagsMandatory, mImageTagsOptional);
            } else if (commonInfo instanceof StripeItem) {
                final StripeItem item = (StripeItem) commonInfo;
                posterPromise = ImagePromise.forURL(item.getImageUrl(mImageDimens.getBitmapWidth(), mImageDimens.getBitmapHeight()));
                imageCardView.setTitleText(item.getTitle());
            } else {
                this.posterPromise = UIUtils.makeImagePromise(commonInfo, UIUtils.getImageUsage(commonInfo, itemStyle), mImageDimens.getBitmapWidth(), mImageDimens.getBitmapHeight(), useDefaultImage(), imageTagsMandatory, imageTagsOptional);
                imageCardView.setTitleText(PlaybackUtils.getTitle(commonInfo));
                imageCardView.setContentText(PlaybackUtils.getSubtitle(commonInfo));
            }

            // A null promise leaves the card with no image subscription.
            if (posterPromise != null) {
                posterPromise.subscribeRecurring(mPosterCallback);
            }
        }

        /**
         * Unsubscribes first so callbacks for the previously bound item are removed before new
         * ones are attached.
         */
        void bind(final CommonInfo commonInfo, final Collection<String> imageTagsMandatory, final Collection<String> imageTagsOptional, final int itemStyle, final boolean isProgressbarVisible) {
            unsubscribe();
            // The widescreen path only sizes the card and loads the poster; no tag, channel number
            // or progress bar is set.
            if (StripeStyle.isWidescreen(itemStyle)) {
                subscribePosterPromise(commonInfo, itemStyle, imageTagsMandatory, imageTagsOptional);
                // The width is fixed now; the height is posted so it is taken from the image
                // view's laid-out width times 0.5625, e.g. 640 gives 360.
                setWidth(imageCardView.getContainer(), mImageDimens.getImageViewWidth());
                // 16:9 height, measured once the image view has been laid out
                imageCardView.getMainImageView().post(() -> setHeight(imageCardView.getContainer(),
                        (int) (imageCardView.getMainImageView().getWidth() * 0.5625f)));
            } else {
                // The tag must be set before the poster promise is subscribed, because onImage
                // reads it when the image arrives.
                imageCardView.setTag(commonInfo);
                imageCardView.setUiTagTitle(UIUtils.isEpisodic(commonInfo));
                setWidth(imageCardView.getContainer(), mImageDimens.getImageViewWidth());
                if (isSuperHero()) {
                    // Height is a third of the width rounded to a multiple of ten; for width 1000,
                    // 1000 / 3 is 333 in integer division, 33.3 rounds to 33, giving 330.
                    int height = (int) Math.round(mImageDimens.getImageViewWidth() / 3 / 10.0) * 10;
                    setHeight(imageCardView.getContainer(), height);
                    setHeight(imageCardView.getMainImageView(), height);
                } else {
                    setHeight(imageCardView.getMainImageView(), mImageDimens.getImageViewHeight());
                }
                setWidth(imageCardView.getMainImageView(), mImageDimens.getImageViewWidth());
                // Background colour shows until the poster arrives; the poster callback makes it
                // transparent for non-channel cards.
                imageCardView.getMainImageView().setBackgroundColor(mImageDimens.mDefaultPosterColor);
                subscribePosterPromise(commonInfo, itemStyle, imageTagsMandatory, imageTagsOptional);

                imageCardView.showSeeAllText(false);

                // When the holder is for channels, each bound item must be a TvChannel or the cast
                // fails.
                if (mIsChannel) {
                    imageCardView.setChannelNumber(((TvChannel) commonInfo).getChannelNumber());
                }

                // Hidden first so the bar stays hidden whenever no positive progress is found
                // below.
                imageCardView.showProgressBar(false);
                // Episodic items never show a progress bar.
                if (isProgressbarVisible && !UIUtils.isEpisodic(commonInfo)) {
                    final long currentTime = System.currentTimeMillis();
                    int progress = 0;
                    Drawable progressBarDrawable = null;
                    final Context context = mImageDimens.getContext();
                    // Recordings get progress only while still recording, drawn with the recording
                    // bar; other items always compute progress, and programs running now use the
                    // live colour.
                    if (commonInfo.getType() == ItvObjectType.SINGLE_RECORDING) {
                        if (PlaybackUtils.isRecordingInProgress(commonInfo, currentTime)) {
                            progress = PlaybackUtils.getActiveRecordingProgressValue((RecAsset) commonInfo, currentTime);
                            progressBarDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.asset_card_recording_progress_bar, context.getTheme());
                        }
                    } else {
                        if (commonInfo instanceof TvProgram && ((TvProgram) commonInfo).isCurrentlyRunning()) {
                            progressBarDrawable = TvUtils.getLiveProgressColor(context);
                        }
                        progress = PlaybackUtils.getCurrentProgressValue(commonInfo, currentTime);
                    }

                    final int progressMax = PlaybackUtils.getMaxProgressValue(commonInfo);
                    // Shifts the raw progress by the item's padding through PadinPadoutHelper
                    // before it is compared and shown.
                    progress = PadinPadoutHelper.getPositionForProgress(commonInfo, progress);

                    // Zero or negative progress keeps the bar hidden; when no drawable was chosen
                    // above, the standard progress drawable is used.
                    if (progress > 0) {
                        if (progressBarDrawable == null) {
                            progressBarDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.asset_card_progress_bar, context.getTheme());
                        }
                        imageCardView.showProgressBar(true);
                        imageCardView.setProgressBarDrawable(progressBarDrawable);
                        // Max and progress pass through the same rounding so their ratio stays
                        // consistent.
                        imageCardView.setProgressBarMax(DetailedInfoProvider.roundProgressDuration(progressMax));
                        imageCardView.setProgressBarProgress(DetailedInfoProvider.roundProgressDuration(progress));
                    }
                }
            }
        }

        /**
         * Lets the generic image path fall back to a default image; BannerViewHolder turns this
         * off.
         */
        protected boolean useDefaultImage() {
            return true;
        }

        /**
         * Clears every text, image, progress and tag on the card so a recycled view shows nothing
         * from its previous item, then drops both image subscriptions.
         */
        void unbind() {
            final AssetCardView cardView = (AssetCardView) view;
            cardView.setMainImage((Drawable) null);
            cardView.setTitleText(null);
            cardView.setContentText(null);
            cardView.setProgressBarProgress(0);
            cardView.setProgressBarMax(0);
            cardView.showProgressBar(false);
            cardView.setChannelNumber(null);
            cardView.setTvContentDefaultTitle(null);
            cardView.setTvContentDefaultSubtitle(null);
            cardView.setTvContentDefaultCallSign(null);
            cardView.setTvContentDefaultChannelImage(null);

            // The default TV layout may be absent, so it is hidden only when present.
            if (cardView.getTvContentDefaultLayout() != null) {
                cardView.getTvContentDefaultLayout().setVisibility(View.GONE);
            }

            cardView.clearUiTagTitle();
            cardView.clearUiTagContent();

            unsubscribe();
        }

        /**
         * Each promise is cancelled, unsubscribed and nulled; nulling makes repeated calls, such
         * as bind after unbind, do nothing.
         */
        private void unsubscribe() {
            if (posterPromise != null) {
                posterPromise.cancel();
                posterPromise.unsubscribe(mPosterCallback);
                posterPromise = null;
            }

            if (liveFallBackChannelImagePromise != null) {
                liveFallBackChannelImagePromise.cancel();
                liveFallBackChannelImagePromise.unsubscribe(liveFallBackChannelCallback);
                liveFallBackChannelImagePromise = null;
            }
        }

        /**
         * Edits the view's existing layout params, so the view must already have them.
         */
        private void setWidth(View view, int width) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }

        private void setHeight(View view, int height) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * Used for banner stripes; it keeps the presenter only when that is a BannerViewPresenter and
     * otherwise behaves as its parent apart from useDefaultImage.
     */
    private static class BannerViewHolder extends AssetViewHolder {
        private BannerViewPresenter mPresenter;

        public BannerViewHolder(final View view, final Promise.Fragile fragile, final ImageCardViewImageDimensions imageDimens, final ImageView.ScaleType scaleType, final boolean isChannel, final int itemStyle, final int posterScaling, final Collection<String> imageTagsMandatory, final Collection<String> imageTagsOptional, final AssetViewPresenter presenter) {
            super(view, fragile, imageDimens, scaleType, isChannel, itemStyle, posterScaling, imageTagsMandatory, imageTagsOptional);
            if (presenter instanceof BannerViewPresenter) {
                this.mPresenter = (BannerViewPresenter) presenter;
            }
        }

        @Override
        protected boolean useDefaultImage() {
            return false;
        }
    }

    /**
     * Card size, bitmap request size, default poster colour and themed context, computed once per
     * presenter.
     */
    public static class ImageCardViewImageDimensions {
        final int mCardThemeResId;
        final int mDefaultPosterColor;

        private final Context mContext;

        private final int mStackSize;
        private final Size mImageViewSize;
        private final Size mBitmapSize;

        public ImageCardViewImageDimensions(Context context, int cardThemeResId, int itemStyle, int posterScaling) {
            // A theme id of zero keeps the given context unwrapped.
            mContext = (cardThemeResId != 0) ? new ContextThemeWrapper(context, cardThemeResId) : context;
            mCardThemeResId = cardThemeResId;
            // Superhero and advertising cards take their size from the style referenced by
            // imageCardViewImageStyle, reading index 2 as width and index 1 as height, with the
            // superhero dimens as defaults.
            if ((cardThemeResId == R.style.SuperheroCardTheme) || (cardThemeResId == R.style.AdvertisingCardTheme)) {
                int defaultWidth = mContext.getResources().getDimensionPixelSize(R.dimen.superhero_image_card_width);
                int defaultHeight = mContext.getResources().getDimensionPixelSize(R.dimen.superhero_image_card_height);
                TypedValue typedValue = new TypedValue();
                mContext.getTheme().resolveAttribute(R.attr.imageCardViewImageStyle, typedValue, true);
                TypedArray array = mContext.obtainStyledAttributes(typedValue.resourceId, R.styleable.iTV_Image_Layout);
                int width = array.getLayoutDimension(2, defaultWidth);
                int height = array.getLayoutDimension(1, defaultHeight);
                // The TypedArray is recycled as soon as both values are read.
                array.recycle();
                mImageViewSize = new Size(width, height);
                mDefaultPosterColor = mContext.getResources().getColor(R.color.superhero_background_color);
            } else {
                mImageViewSize = AssetCardView.calculatePosterSize(mContext, StripeStyle.getHorizontalSpacing(posterScaling), itemStyle, posterScaling);
                mDefaultPosterColor = mContext.getResources().getColor(R.color.accent);
            }

            // With this constructor the bitmap request matches the image view size.
            mBitmapSize = mImageViewSize;

            mStackSize = context.getResources().getDimensionPixelSize(R.dimen.season_poster_stack_size);
        }

        /**
         * Always assumes AppTheme.
         */
        public ImageCardViewImageDimensions(Context context, int itemStyle, int posterScaling) {
            mCardThemeResId = DEFAULT_IMAGECARDVIEW_THEME;
            mContext = new ContextThemeWrapper(context, DEFAULT_IMAGECARDVIEW_THEME);
            mStackSize = context.getResources().getDimensionPixelSize(R.dimen.season_poster_stack_size);
            mImageViewSize = AssetCardView.calculatePosterSize(mContext, StripeStyle.getHorizontalSpacing(posterScaling), itemStyle, posterScaling);
            // Requests a square bitmap of 60 percent of the view's shorter side; a 400 by 300 view
            // gives 300 * 0.6, a 180 by 180 bitmap.
            if(mImageViewSize.getWidth() > mImageViewSize.getHeight()) {
                mBitmapSize = new Size((int) (mImageViewSize.getHeight() * 0.6f), (int) (mImageViewSize.getHeight() * 0.6f));
            } else {
                mBitmapSize = new Size((int) (mImageViewSize.getWidth() * 0.6f), (int) (mImageViewSize.getWidth() * 0.6f));
            }
            mDefaultPosterColor = mContext.getResources().getColor(R.color.default_poster_color);
        }

        public int getImageViewWidth() {
            return mImageViewSize.getWidth();
        }

        public int getImageViewHeight() {
            return mImageViewSize.getHeight();
        }

        /**
         * Bitmap size is what the image promises request, which can differ from the view size when
         * built with the three-argument constructor.
         */
        public int getBitmapWidth() {
            return mBitmapSize.getWidth();
        }

        public int getBitmapHeight() {
            return mBitmapSize.getHeight();
        }

        public Context getContext() {
            return mContext;
        }
    }

    /**
     * Adds no behaviour; its type is what lets BannerViewHolder recognise and keep the presenter.
     */
    public static class BannerViewPresenter extends AssetViewPresenter {
        public BannerViewPresenter(final Promise.Fragile fragile, final Context context, final int cardThemeResId, final ImageView.ScaleType scaleType, final int metadataVisibility, final Stripe stripe) {
            super(fragile, context, cardThemeResId, scaleType, metadataVisibility, stripe);
        }
    }

    public void setIsGridOfPosters(boolean isGridOfPosters) {
        this.isGridOfPosters = isGridOfPosters;
    }

    /**
     * Takes effect on later creations and on every later bind, since bind passes the current field
     * values.
     */
    public void setImageTagsMandatory(Collection<String> imageTagsMandatory) {
        this.imageTagsMandatory = imageTagsMandatory;
    }

    public void setImageTagsOptional(Collection<String> imageTagsOptional) {
        this.imageTagsOptional = imageTagsOptional;
    }
}

/*
 * Builds and fills the cards of a Leanback row (a stripe) of assets, sizing each card from the
 * stripe's style. The presenter works out image and bitmap sizes once, creates an AssetCardView
 * per view holder, and hands binding to an inner holder. Binding either draws a header or see-all
 * tile, or shows a content item: a poster image promise, title and subtitle text, and an optional
 * progress bar. Image and recording-details promises are subscribed on bind, and dropped again on
 * rebind and unbind, so late callbacks don't write onto a recycled card. The card's tag holds the
 * bound item, and callbacks read it back.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeItem;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.FontHelper;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;

/**
 * Presenter for one stripe. Every card it creates shares the same size object and the same stripe
 * style, so one instance serves exactly one stripe.
 */
public class RegularStripeAssetViewPresenter extends Presenter {

    private final ImageCardViewImageDimensions mImageDimens;
    /**
     * When true, the stripe is laid out as a grid of posters. This changes the sizing, the
     * metadata visibility and the card constructor used.
     */
    private boolean isGridOfPosters;

    /**
     * Computes, once per stripe, the on-screen image view size, the size of bitmap to request from
     * image promises, and the context cards are built with.
     */
    public static class ImageCardViewImageDimensions {
        private final Size mImageViewSize;
        private final Size mBitmapSize;
        private final Context mContext;

        /**
         * Picks one of three sizings. A superhero grid uses the horizontal medium poster size with
         * the given context. A superhero row uses a context themed with SuperheroCardTheme and
         * fixed superhero dimensions. Any other stripe derives its poster size from the style's
         * item style and poster scaling.
         */
        public ImageCardViewImageDimensions(Context context, Stripe stripe, boolean isGridOfPosters) {
            context.getResources();
            int itemStyle = stripe.style.itemStyle;

            if (stripe.style.isSuperhero()) {
                if (isGridOfPosters) {
                    mContext = context;
                    mImageViewSize = AssetCardView.calculatePosterSize(context, StripeStyle.getHorizontalSpacing(StripeStyle.MEDIUM), StripeStyle.HORIZONTAL, StripeStyle.MEDIUM);
                } else    {
                    mContext = new ContextThemeWrapper(context, R.style.SuperheroCardTheme);
                    int width = context.getResources().getDimensionPixelSize(R.dimen.superhero_image_card_width);
                    int height = context.getResources().getDimensionPixelSize(R.dimen.superhero_image_card_height);
                    mImageViewSize = new Size(width, height);
                }
            } else {
                mContext = context;
                mImageViewSize = AssetCardView.calculatePosterSize(context, StripeStyle.getHorizontalSpacing(stripe.style.posterScaling), stripe.style.itemStyle, stripe.style.posterScaling);
            }
            // Channel stripes request a square bitmap at 60% of the view's shorter side. For
            // example, a 300x170 view is wider than tall, so the bitmap is 102x102. Other content
            // requests a bitmap exactly the size of the view.
            if (stripe.contentType.equals(Stripe.ContentType.CHANNELS)) {
                if (mImageViewSize.getWidth() > mImageViewSize.getHeight()) {
                    mBitmapSize = new Size((int) (mImageViewSize.getHeight() * 0.60f), (int) (mImageViewSize.getHeight() * 0.60f));
                } else {
                    mBitmapSize = new Size((int) (mImageViewSize.getWidth() * 0.60f), (int) (mImageViewSize.getWidth() * 0.60f));
                }
            } else {
                mBitmapSize = mImageViewSize;
            }
        }

        int getImageViewWidth() {
            return mImageViewSize.getWidth();
        }

        int getImageViewHeight() {
            return  mImageViewSize.getHeight();
        }

        /**
         * Bitmap size is what image requests are made with; it differs from the image view size
         * only for channel stripes.
         */
        int getBitmapWidth() {
            return  mBitmapSize.getWidth();
        }

        int getBitmapHeight() {
            return  mBitmapSize.getHeight();
        }

        public Context getContext() {
            return mContext;
        }
    }

    /**
     * Passed to the view holder for recording details requests.
     */
    final ManagerHolder mHolder;

    /**
     * Handed to every UICallback the view holders create.
     */
    private final Promise.Fragile mFragile;
    private final Stripe mStripe;

    public RegularStripeAssetViewPresenter(ManagerHolder holder, Promise.Fragile fragile, Context context, Stripe stripe) {
        this(holder, fragile, context, stripe,false);
    }

    /**
     * The size object is built before any card exists, so onCreateViewHolder and every view holder
     * share one computed instance.
     */
    public RegularStripeAssetViewPresenter(ManagerHolder holder, Promise.Fragile fragile, Context context, Stripe stripe, boolean isGridOfPosters) {
        mImageDimens = new ImageCardViewImageDimensions(context, stripe, isGridOfPosters);

        this.isGridOfPosters = isGridOfPosters;
        mFragile = fragile;
        mStripe = stripe;
        mHolder = holder;
    }

    /**
     * A superhero grid card is built as horizontal medium to match the size computed for that
     * case, without the rounded-effect argument. Every other card takes item style, scaling and
     * rounding from the stripe style.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        AssetCardView cardView;
        if (mStripe.style.isSuperhero() && isGridOfPosters)    {
            cardView = new AssetCardView(
                    mImageDimens.getContext(),
                    isGridOfPosters,
                    getMetadataVisibility(),
                    StripeStyle.HORIZONTAL,
                    StripeStyle.MEDIUM,
                    mStripe.style.shouldShowExpandedMetadata()
            );
        } else {
            cardView = new AssetCardView(
                    mImageDimens.getContext(),
                    isGridOfPosters,
                    getMetadataVisibility(),
                    mStripe.style.itemStyle,
                    mStripe.style.posterScaling,
                    mStripe.style.shouldShowExpandedMetadata(),
                    mStripe.style.hasRoundedEffect()
            );
        }
        // Caps the main image at the computed view size. With adjustViewBounds off, the view does
        // not resize itself to the image's aspect ratio.
        ImageView imageView = cardView.getMainImageView();
        imageView.setMaxWidth(mImageDimens.getImageViewWidth());
        imageView.setMaxHeight(mImageDimens.getImageViewHeight());
        imageView.setAdjustViewBounds(false);

        cardView.setInfoVisibility(View.VISIBLE);

        final RegularStripeAssetViewHolder h = new RegularStripeAssetViewHolder(
                cardView,
                mHolder,
                mFragile,
                mImageDimens,
                mStripe);

        return h;
    }

    /**
     * Grid cards show metadata on focus and superhero rows never do, whichever order the checks
     * run in. Grid takes precedence, so a superhero grid shows metadata on focus. Other stripes
     * use the style's own setting.
     */
    private int getMetadataVisibility(){
        if(isGridOfPosters) {
            return StripeStyle.METADATA_VISIBLE_ON_FOCUS;
        } else if(mStripe.style.isSuperhero()) {
            return StripeStyle.METADATA_VISIBLE_NEVER;
        } else {
            return mStripe.style.metadataVisibility;
        }
    }

    /**
     * The holder is always the inner type created in onCreateViewHolder, so the cast holds.
     */
    @Override
    public void onBindViewHolder(ViewHolder vh, Object item) {

        final RegularStripeAssetViewHolder h = (RegularStripeAssetViewHolder) vh;
        h.bind(item);
    }

    /**
     * Unbinding resets the card and drops pending promises, so the recycled card can take another
     * item.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder vh) {

        final RegularStripeAssetViewHolder h = (RegularStripeAssetViewHolder) vh;
        h.unbind();
    }

    /**
     * Holds one card plus its pending image and details promises. bind and unbind must pair up so
     * that no old subscription outlives the item it was made for.
     */
    private class RegularStripeAssetViewHolder extends ViewHolder {

        /**
         * Passed through UIUtils.getCharFromHex to give the single character drawn by the see-all
         * TextDrawable.
         */
        private static final String SEE_ALL_IMAGE = "e984";
        private final ImageCardViewImageDimensions mImageDimens;

        private final Stripe mStripe;
        private final AssetCardView imageCardView;
        /**
         * Current poster request. It is null when no request is active, or after unsubscribe.
         */
        private Promise<ImagePromise.Result> posterPromise;

        private final ManagerHolder mHolder;

        private final Promise.Fragile mFragile;
        /**
         * Both image callbacks are created once per holder and reused across binds, which lets
         * unsubscribe remove them by identity.
         */
        private final Promise.Callback<ImagePromise.Result> mPosterCallback;
        private final Promise.Callback<ImagePromise.Result> liveFallBackChannelCallback;

        /**
         * Set only for recordings whose end time has passed. Its callback fills the progress bar
         * from the recording's saved position once details arrive.
         */
        private Promise<VideoDetails> mDetailsFinishedRecordingPromise;
        private Promise.Callback<VideoDetails> mDetailsFinishedRecordingCallback = new Promise.AbstractCallback<VideoDetails>() {
            @Override
            protected void onArrival(final VideoDetails item) {
                // Only single recordings get progress here. The stored position goes through
                // PadinPadoutHelper before being shown, and a result of 0 or less hides the bar.
                if (item.getType() == ItvObjectType.SINGLE_RECORDING) {
                    final SingleRecording singleRecording = (SingleRecording) item;
                    final int progress = singleRecording.getPosition();
                    final int maxProgresValue = PlaybackUtils.getMaxProgressValue(item);
                    final int tempProgress1 = PadinPadoutHelper.getPositionForProgress(item, progress);

                    if (tempProgress1 > 0) {
                        imageCardView.setProgressBarDrawable(mImageDimens.getContext().getDrawable(R.drawable.asset_card_progress_bar));
                        imageCardView.setProgressBarMax(DetailedInfoProvider.roundProgressDuration(maxProgresValue));
                        imageCardView.setProgressBarProgress(DetailedInfoProvider.roundProgressDuration(tempProgress1));
                        imageCardView.showProgressBar(true);
                    } else {
                        imageCardView.showProgressBar(false);
                    }

                }
            }

            // Errors are ignored, so the bar stays as bind left it: hidden, since bind set
            // progress to 0 for finished recordings.
            @Override
            protected void onError(Exception e) {
            }
        };
        /**
         * Channel logo request for the default TV view. It is started from showDefaultTvView and
         * cancelled in unsubscribe.
         */
        private Promise<ImagePromise.Result> liveFallBackChannelImagePromise;

        /**
         * Builds both image callbacks up front, bound to the fragile object. They read the bound
         * item back from the card's tag rather than capturing it.
         */
        RegularStripeAssetViewHolder(View view, final ManagerHolder holder, final Promise.Fragile fragile, ImageCardViewImageDimensions dimens, Stripe stripe) {

            super(view);

            imageCardView = (AssetCardView) view;
            mFragile = fragile;
            mHolder = holder;
            mImageDimens = dimens;
            mStripe = stripe;

            // Shows the arrived poster on the card, then updates the fallback views through
            // onImage.
            mPosterCallback = new Promise.UICallback<ImagePromise.Result>(mFragile) {

                @Override
                protected void onArrival(ImagePromise.Result result) {

                    CommonInfo ci = (CommonInfo) imageCardView.getTag();

                    // This tag holds the restriction state recorded by the last onImage. If it is
                    // absent, as on a fresh bind, it counts as not restricted.
                    final Object ciTag = imageCardView.getTag(R.id.asset_card_image_iv);
                    boolean isRestrictedBefore = ciTag instanceof Boolean ? (Boolean) ciTag : false;

                    // A default image is skipped when the card already shows a drawable and the
                    // restriction state hasn't changed. The current image and fallback views then
                    // stay as they are.
                    if (result.isDefault && imageCardView.getMainImageDrawable() != null && isRestrictedBefore == ci.isRestricted()) {
                        return;
                    }

                    // Drawables are stretched with FIT_XY. For non-channel content the default
                    // poster background is cleared so no colour shows around the image.
                    if (result.drawable != null) {

                        imageCardView.setMainImageScaleType(ImageView.ScaleType.FIT_XY);
                        imageCardView.setMainImage(result.drawable);

                        if(!(mStripe.contentType.equals(Stripe.ContentType.CHANNELS)))
                            imageCardView.getMainImageView().setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));

                    } else if (result.bitmap != null) {

                        // Bitmaps choose a scale type against the view size, not the requested
                        // bitmap size.
                        Bitmap b = result.bitmap;

                        int viewWidth = mImageDimens.getImageViewWidth();
                        int viewHeight = mImageDimens.getImageViewHeight();

                        // If either side of the bitmap counts as lower than the view's by
                        // ImageUtils.isSideLowerWithPercentage, CENTER_CROP fills the view.
                        // Otherwise FIT_CENTER fits the whole bitmap inside.
                        boolean widthLess = ImageUtils.isSideLowerWithPercentage(b.getWidth(), viewWidth);
                        boolean heightLess = ImageUtils.isSideLowerWithPercentage(b.getHeight(), viewHeight);

                        ImageView.ScaleType scaleType = (widthLess || heightLess) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER;

                        // Channel logos are requested at 60% of the view's shorter side, so CENTER
                        // keeps them unscaled in the middle. Their background colour is left as
                        // set.
                        if(mStripe.contentType.equals(Stripe.ContentType.CHANNELS)) {
                            scaleType = ImageView.ScaleType.CENTER;
                        } else {
                            imageCardView.getMainImageView().setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                        }

                        imageCardView.setMainImageScaleType(scaleType);
                        imageCardView.setMainImage(b);
                    }

                    // Runs even when the early return above did not happen, so the fallback views
                    // follow every shown result.
                    onImage(result);
                }

                // A failed load is handled like a default image: the card falls back to text.
                @Override
                protected void onError(Exception error) {

                    onImage(null);
                }

                // Records the restriction state for the next arrival and clears the default TV
                // texts. It then decides which fallback, if any, covers the card.
                private void onImage(ImagePromise.Result result) {

                        CommonInfo ci = (CommonInfo) imageCardView.getTag();

                        // A null result (from an error) or one marked isDefault both count as
                        // having no real image.
                        final boolean defaultImage = result == null || result.isDefault == true;

                        // Saved under the image view's id so the next onArrival can tell whether
                        // restriction changed since this result.
                        imageCardView.setTag(R.id.asset_card_image_iv, ci.isRestricted());

                        imageCardView.setTvContentDefaultTitle(null);
                        imageCardView.setTvContentDefaultSubtitle(null);
                        imageCardView.setTvContentDefaultCallSign(null);

                        if (defaultImage) {

                            // Only an unrestricted TvProgram of type TV_SCHEDULE gets the richer
                            // default TV view. Every other item gets a single fallback title.
                            if (ci.getType().equals(ItvObjectType.TV_SCHEDULE) && ci instanceof TvProgram && !ci.isRestricted()) {
                                showDefaultTvView(ci);
                            } else {
                                // The fallback title is a channel's call sign, or the
                                // restricted-content label when the item is restricted, or else
                                // the item's title.
                                final String callSignTitleOverwriteText;
                                if (ci instanceof TvChannel) {
                                    final TvChannel tvChannel = (TvChannel) ci;
                                    callSignTitleOverwriteText = tvChannel.getCallSign();
                                } else {
                                    callSignTitleOverwriteText = ci.isRestricted() ? getContext().getString(R.string.parental_lbl_restricted_content) : ci.getTitle();
                                }
                                imageCardView.getFallBackTitleView().setText(callSignTitleOverwriteText);
                                imageCardView.getFallBackTitleView().setVisibility(View.VISIBLE);
                            }

                        } else {

                            imageCardView.getFallBackTitleView().setVisibility(View.GONE);
                            imageCardView.getTvContentDefaultLayout().setVisibility(View.GONE);

                        }
                }

                // Sizes texts and padding from the stripe's poster scaling, then fills title and
                // subtitle. It shows the call sign as text while a square channel logo is
                // requested.
                private void showDefaultTvView(CommonInfo ci) {
                    imageCardView.getTvContentDefaultTitle().setTextSize(LayoutUtils.getDefaultTvContentTitleTextSize(mStripe.style.posterScaling,getContext()));
                    imageCardView.getTvContentDefaultSubtitle().setTextSize(LayoutUtils.getDefaultTvContentSubTitleTextSize(mStripe.style.posterScaling,getContext()));
                    imageCardView.getTvContentDefaultCallSign().setTextSize(LayoutUtils.getDefaultTvContentTitleTextSize(mStripe.style.posterScaling,getContext()));
                    int paddingVertical = LayoutUtils.getDefaultTvContentVerticalPadding(mStripe.style.posterScaling,mStripe.style.itemStyle,getContext());
                    int paddingHorizontal = LayoutUtils.getDefaultTvContentHorizontalPadding(mStripe.style.posterScaling,getContext());
                    imageCardView.getTvContentDefaultLayout().setPadding(paddingHorizontal,paddingVertical,paddingHorizontal,paddingVertical);
                    imageCardView.setTvContentDefaultTitle(PlaybackUtils.getTitle(ci));
                    imageCardView.setTvContentDefaultSubtitle(PlaybackUtils.getRegularStripeSubtitle(ci,mStripe.style.isHorizontal()));
                    // The cast holds because showDefaultTvView is only called for TvProgram items.
                    // With no channel, the call sign and logo are left empty.
                    final TvChannel channel = ((TvProgram) ci).getChannel();
                    if (channel != null) {
                        int imageSize = LayoutUtils.getDefaultTvContentImageSize(mStripe.style.posterScaling,getContext());
                        // The logo request is square at imageSize on both sides. Its result
                        // arrives in liveFallBackChannelCallback, which swaps the call sign for
                        // the logo.
                        liveFallBackChannelImagePromise = UIUtils.makeImagePromise(channel, ImageUsage.CH_LOGO, imageSize, imageSize, true, mStripe.style.imageTagsMandatory, mStripe.style.imageTagsOptional);
                        liveFallBackChannelImagePromise.subscribeRecurring(liveFallBackChannelCallback);
                        imageCardView.setTvContentDefaultCallSign(channel.getCallSign());
                    }
                    imageCardView.getTvContentDefaultLayout().setVisibility(View.VISIBLE);
                    imageCardView.getFallBackTitleView().setVisibility(View.GONE);
                }
            };

            // A logo bitmap replaces the call sign text. No bitmap, or an error, leaves the call
            // sign visible and the logo view hidden.
            liveFallBackChannelCallback = new Promise.UICallback<ImagePromise.Result>(mFragile) {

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
                protected void onError(Exception error) {

                    onDefaultChannel(null);
                }

                private void onDefaultChannel(ImagePromise.Result result) {
                    final boolean defaultImage = result == null || result.bitmap == null;
                    if (defaultImage) {
                        imageCardView.getTvContentDefaultChannelImage().setVisibility(View.GONE);
                        imageCardView.getTvContentDefaultCallSign().setVisibility(View.VISIBLE);
                    }
                }
            };
        }

        /**
         * Sets up the card for an item. Items without an own image and Stripe objects become a
         * header or see-all tile. Any other CommonInfo becomes a content card with poster, text
         * and optional progress. Items of neither kind only get their tag set.
         */
        void bind(Object item) {

            // Drops promises from the previous item first, so their callbacks can't draw over this
            // one.
            unsubscribe();
            // The image callbacks read the item back from this tag, so it must be set before any
            // promise is subscribed.
            imageCardView.setTag(item);
            final Context context = imageCardView.getContext();
            // The header/see-all branch requests no poster. It draws a glyph via TextDrawable and
            // a text label instead.
            if ((item instanceof ItvParentObject && !((ItvParentObject) item).hasOwnImage()) || item instanceof Stripe) {

                setWidth(imageCardView.getContainer(), mImageDimens.getImageViewWidth());

                int topTextPadding = 0;
                int tabSpacing = 3;
                String headerTitle;
                float headerTextSize;
                int headerContainerSpacing;
                int headerTextColor;
                Typeface headerTypeface;
                int backgroundShapeRes = R.drawable.stripe_header_bg_selector;
                // Links the main image to the see-all text; unbind undoes this link.
                imageCardView.chainMainImageToSeeAll(true);

                TextDrawable seeAllDrawable;
                // A Stripe item draws the header of this presenter's stripe, taking glyph, title
                // and sizes from mStripe.
                if (item instanceof Stripe) {
                    seeAllDrawable =
                            new TextDrawable(context, String.valueOf(mStripe.header.svgId), R.color.header_normal_color);
                    // With no glyph id (the zero char), the image view collapses to 1 pixel high
                    // and the text gets no top padding. Otherwise the glyph is sized by scaling
                    // and the text sits spacing3 below it.
                    if (mStripe.header.svgId == (char) 0) {
                        setHeight(imageCardView.getMainImageView(), 1);
                        tabSpacing = 0;
                    } else {
                        int imageSize = getHeaderImageSize(context, mStripe.style.posterScaling);
                        setWidth(imageCardView.getMainImageView(), imageSize);
                        setHeight(imageCardView.getMainImageView(), imageSize);

                        tabSpacing = context.getResources().getDimensionPixelSize(R.dimen.spacing3);
                    }
                    headerTitle = mStripe.header.getTitle();
                    // Horizontal small headers are limited to one line. unbind restores two lines.
                    if (mStripe.style.itemStyle == StripeStyle.HORIZONTAL && mStripe.style.posterScaling == StripeStyle.SMALL) {
                        imageCardView.getSeeAllTextView().setMaxLines(1);
                    }
                    headerTextSize = getHeaderTextSize(context, mStripe.style.posterScaling);
                    headerContainerSpacing = getHeaderContainerSpacing(context, mStripe.style.posterScaling);
                    headerTextColor = context.getResources().getColor(R.color.header_normal_color);
                    headerTypeface = FontHelper.INSTANCE.getByFontFamily("sans-serif");
                    backgroundShapeRes = R.drawable.stripe_header_bg_selector;
                } else {
                    // See-all tiles use a fixed 22dp glyph. The label is the stripe button's title
                    // when it is set and non-empty, otherwise the default see-all string.
                    seeAllDrawable =
                            new TextDrawable(context, String.valueOf(UIUtils.getCharFromHex(SEE_ALL_IMAGE)), R.color.see_all_normal_color);
                    int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, context.getResources().getDisplayMetrics());
                    setWidth(imageCardView.getMainImageView(), imageSize);
                    setHeight(imageCardView.getMainImageView(), imageSize);

                    String title = mImageDimens.getContext().getString(R.string.default_ui_btn_see_all);
                    headerTitle = (mStripe.button == null || TextUtils.isEmpty(mStripe.button.getTitle()) ? title : mStripe.button.getTitle());
                    headerTextSize = context.getResources().getDimension(R.dimen.typography_body2);
                    tabSpacing = context.getResources().getDimensionPixelSize(R.dimen.spacing5);
                    headerContainerSpacing = tabSpacing;
                    headerTextColor = context.getResources().getColor(R.color.see_all_normal_color);
                    headerTypeface = FontHelper.INSTANCE.getByFontFamily("sans-serif-condensed");
                    backgroundShapeRes = R.drawable.see_all_bg;
                }
                imageCardView.setMainImage(seeAllDrawable);
                imageCardView.getMainImageView().setBackgroundColor(Color.TRANSPARENT);
                imageCardView.showSeeAllText(true);
                imageCardView.getSeeAllTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
                imageCardView.getSeeAllTextView().setText(headerTitle);
                // The text gets headerContainerSpacing on both sides and tabSpacing on top. The
                // bottom slot takes topTextPadding, which is 0.
                imageCardView.getSeeAllTextView().setPadding(headerContainerSpacing, tabSpacing, headerContainerSpacing, topTextPadding);
                imageCardView.getSeeAllTextView().setTextColor(headerTextColor);
                imageCardView.getSeeAllTextView().setTypeface(headerTypeface);
                // Header and see-all tiles hide all metadata. unbind makes the container visible
                // again.
                if(imageCardView.getMetadataContainer() != null) {
                    imageCardView.getMetadataContainer().setVisibility(View.GONE);
                }
                imageCardView.setMetadataVisibility(StripeStyle.METADATA_VISIBLE_NEVER);

                // The background shape is sized to the full image view size, so the tile matches
                // the poster cards around it.
                if (imageCardView.getStripeItemBackground() != null) {
                    imageCardView.getStripeItemBackground().setImageResource(backgroundShapeRes);
                    setHeight(imageCardView.getStripeItemBackground(),mImageDimens.getImageViewHeight());
                    setWidth(imageCardView.getStripeItemBackground(), mImageDimens.getImageViewWidth());
                    imageCardView.getStripeItemBackground().setVisibility(View.VISIBLE);
                }

                imageCardView.setTitleText(null);
                imageCardView.setContentText(null);

            } else if (item instanceof CommonInfo) {

                // Content card. Images are requested at bitmap size while the views are laid out
                // at image view size; the two differ only for channels.
                final CommonInfo ci = (CommonInfo) item;

                final boolean horizontal = mStripe.style.isHorizontal();

                final int imageWidth = mImageDimens.getBitmapWidth();
                final int imageHeight = mImageDimens.getBitmapHeight();

                // Channel stripes are assumed to hold TvChannel items. The cast fails for any
                // other CommonInfo.
                if (mStripe.contentType.equals(Stripe.ContentType.CHANNELS)) {
                    imageCardView.setChannelNumber(((TvChannel) ci).getChannelNumber());
                }

                // The main image view is reset to full size here because the header branch may
                // have shrunk it.
                setWidth(imageCardView.getContainer(), mImageDimens.getImageViewWidth());
                setWidth(imageCardView.getMainImageView(), mImageDimens.getImageViewWidth());
                setHeight(imageCardView.getMainImageView(), mImageDimens.getImageViewHeight());

                // App library items and stripe items load straight from a URL. Stripe items are
                // asked for a URL matching the bitmap size. Any other item goes through UIUtils
                // with the image usage for this item style and the style's image tags.
                if (item instanceof AppLibraryItem) {
                    posterPromise = ImagePromise.forURL(((AppLibraryItem) item).getImage().getUrl());
                } else if (item instanceof StripeItem) {
                    posterPromise = ImagePromise.forURL(((StripeItem) item).getImageUrl(imageWidth, imageHeight));
                } else {
                    posterPromise = UIUtils.makeImagePromise(ci,UIUtils.getImageUsage(ci,mStripe.style.itemStyle),imageWidth,imageHeight,true,mStripe.style.imageTagsMandatory,mStripe.style.imageTagsOptional);
                }

                // Only a non-null promise is subscribed. Subscriptions are recurring, so repeated
                // results reach the callback.
                if (posterPromise != null) {
                    posterPromise.subscribeRecurring(mPosterCallback);
                }

                if(getMetadataVisibility() != 1048576) {

                    // App library items show only their name. Other items take the main title on
                    // horizontal stripes and the plain title otherwise, plus a subtitle and
                    // metadata text from PlaybackUtils.
                    String titleText;
                    String contentText;
                    String metadataText;

                    if (item instanceof AppLibraryItem) {
                        final AppLibraryItem appLibraryItem = (AppLibraryItem) item;
                        titleText = appLibraryItem.getName();
                        contentText = null;
                        metadataText = null;
                    } else {
                        titleText = horizontal ? PlaybackUtils.getMainTitle(ci) : PlaybackUtils.getTitle(ci);
                        contentText = PlaybackUtils.getRegularStripeSubtitle(ci, horizontal);
                        metadataText = PlaybackUtils.getMetadataText(ci);
                    }

                    imageCardView.setTitleText(titleText);
                    // Expanded metadata shows the metadata text and tags the title when episodic.
                    // Otherwise the subtitle is shown, with the episodic tag on the content line.
                    if (mStripe.style.shouldShowExpandedMetadata()) {
                        imageCardView.setExpandedMetadataText(metadataText);
                        imageCardView.setUiTagTitle(UIUtils.isEpisodic(ci));
                    } else {
                        imageCardView.setContentText(contentText);
                        imageCardView.setUiTagContent(UIUtils.isEpisodic(ci));
                    }
                    imageCardView.updateExpandedMetadataContentText(mStripe.style.shouldShowExpandedMetadata());
                }
                imageCardView.setMetadataVisibility(getMetadataVisibility());

                // Progress bars are shown only on non-superhero stripes whose style enables them.
                if (!mStripe.style.isSuperhero() && mStripe.style.isProgressBarVisible()) {
                    final long currentTime = System.currentTimeMillis();

                    int progress = 0;
                    final Context pbContext = mImageDimens.getContext();
                    Drawable pbProgressDrawable = null;

                    // A recording still in progress uses its live recording progress and the
                    // recording bar drawable.
                    if (ci.getType() == ItvObjectType.SINGLE_RECORDING) {
                        if(PlaybackUtils.isRecordingInProgress(ci, currentTime)) {
                            progress = PlaybackUtils.getActiveRecordingProgressValue((RecAsset) ci, currentTime);
                            pbProgressDrawable =  ResourcesCompat.getDrawable(pbContext.getResources(), R.drawable.asset_card_recording_progress_bar, pbContext.getTheme());
                        }

                       // A recording whose end time is past gets its progress from a details
                       // request instead. Progress is set to 0 here so the bar stays hidden until
                       // mDetailsFinishedRecordingCallback fills it.
                       if (((RecAsset) item).getEndDateTime() < System.currentTimeMillis()) {
                           mDetailsFinishedRecordingPromise = ((DetailsPromised)item).getDetailsPromise(mHolder);
                           mDetailsFinishedRecordingPromise.subscribe(mDetailsFinishedRecordingCallback);
                           progress = 0;
                       }
                    } else {
                        // Running TV programs use the live colour from TvUtils. Every
                        // non-recording item takes progress from the current time.
                        if((ci instanceof TvProgram) && ((TvProgram)ci).isCurrentlyRunning()) {
                            pbProgressDrawable = TvUtils.getLiveProgressColor(pbContext);
                        }
                        progress = PlaybackUtils.getCurrentProgressValue(ci, currentTime);
                    }
                    // Episodic items return before the bar is set, leaving it in the state unbind
                    // left it: hidden.
                    if((UIUtils.isEpisodic(ci))) {
                        return;
                    }
                    // Position goes through PadinPadoutHelper before display. Max and position are
                    // rounded the same way with roundProgressDuration.
                    final int maxProgresValue = PlaybackUtils.getMaxProgressValue(ci);
                    final int tempProgress = PadinPadoutHelper.getPositionForProgress(ci, progress);

                    if (tempProgress > 0) {
                        // Items without a specific bar drawable get the default asset card bar.
                        if (pbProgressDrawable == null) {
                            pbProgressDrawable =  ResourcesCompat.getDrawable(pbContext.getResources(), R.drawable.asset_card_progress_bar, pbContext.getTheme());
                        }
                        imageCardView.showProgressBar(true);
                        imageCardView.setProgressBarDrawable(pbProgressDrawable);
                        imageCardView.setProgressBarMax(DetailedInfoProvider.roundProgressDuration(maxProgresValue));
                        imageCardView.setProgressBarProgress(DetailedInfoProvider.roundProgressDuration(tempProgress));
                    } else {
                        imageCardView.showProgressBar(false);
                    }
                }
            }
        }

        /**
         * Changes one layout dimension and reassigns the params so the change is applied. The view
         * must already have layout params.
         */
        private void setWidth(final View v, int width) {
            final ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = width;
            v.setLayoutParams(lp);
        }

        private void setHeight(final View v, int height) {
            final ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = height;
            v.setLayoutParams(lp);
        }

        /**
         * Undoes everything bind may have changed: image size, background, see-all link and text,
         * padding, metadata and fallback views. A recycled card starts neutral whichever branch
         * bound it last.
         */
        void unbind() {

            imageCardView.chainMainImageToSeeAll(false);
            imageCardView.setMainImage((Drawable)null);
            imageCardView.setTitleText(null);
            imageCardView.setContentText(null);
            imageCardView.setProgressBarProgress(0);
            imageCardView.setProgressBarMax(0);
            imageCardView.showProgressBar(false);
            // Restores the full image size that the header branch shrinks, and the default poster
            // colour that binding clears.
            setWidth(imageCardView.getMainImageView(), mImageDimens.getImageViewWidth());
            setHeight(imageCardView.getMainImageView(), mImageDimens.getImageViewHeight());
            imageCardView.getMainImageView().setBackgroundColor(imageCardView.getContext().getResources().getColor(R.color.default_poster_color));
            imageCardView.getMainImageView().setPadding(0,0,0,0);
            if(imageCardView.getStripeItemBackground() != null) {
                imageCardView.getStripeItemBackground().setVisibility(View.GONE);
            }
            if(imageCardView.getMetadataContainer() != null) {
                imageCardView.getMetadataContainer().setVisibility(View.VISIBLE);
            }
            imageCardView.showSeeAllText(false);
            // Matches the one-line limit bind sets for horizontal small headers.
            imageCardView.getSeeAllTextView().setMaxLines(2);
            imageCardView.getSeeAllTextView().setPadding(0,0,0,0);
            imageCardView.setChannelNumber(null);
            if(imageCardView.getFallBackTitleView() != null) {
                imageCardView.getFallBackTitleView().setVisibility(View.GONE);
            }
            imageCardView.setTvContentDefaultTitle(null);
            imageCardView.setTvContentDefaultSubtitle(null);
            imageCardView.setTvContentDefaultCallSign(null);
            imageCardView.setTvContentDefaultChannelImage(null);
            if (imageCardView.getTvContentDefaultLayout() != null) {
                imageCardView.getTvContentDefaultLayout().setVisibility(View.GONE);
            }
            imageCardView.updateExpandedMetadataContentText(false);
            imageCardView.clearUiTagTitle();
            imageCardView.clearUiTagContent();

            // Runs last, after the views are reset.
            unsubscribe();
        }

        /**
         * Poster and channel logo promises are cancelled, unsubscribed and cleared. The details
         * promise is only unsubscribed from this holder's callback.
         */
        private void unsubscribe() {
            if (posterPromise != null) {
                posterPromise.cancel();
                posterPromise.unsubscribe(mPosterCallback);
                posterPromise = null;
            }
            if (mDetailsFinishedRecordingPromise != null) {
                mDetailsFinishedRecordingPromise.unsubscribe(mDetailsFinishedRecordingCallback);
            }
            if (this.liveFallBackChannelImagePromise != null) {
                this.liveFallBackChannelImagePromise.cancel();
                this.liveFallBackChannelImagePromise.unsubscribe(liveFallBackChannelCallback);
                this.liveFallBackChannelImagePromise = null;
            }
        }

        /**
         * Header glyph size in dp by scaling: SMALL 22, LARGE 40, anything else 32, converted with
         * display metrics. For example, SMALL at density 2.0 gives 44 pixels.
         */
        private int getHeaderImageSize(final Context context, final int posterScaling) {
            int size = 32;
            switch (posterScaling) {
                case StripeStyle.SMALL:
                    size = 22;
                    break;
                case StripeStyle.LARGE:
                    size = 40;
                    break;
            }
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());
        }

        /**
         * Side padding for header text: spacing3 for SMALL, spacing8 for LARGE, spacing5
         * otherwise.
         */
        private int getHeaderContainerSpacing(final Context context, final int posterScaling) {
            int spacing;
            switch (posterScaling) {
                case StripeStyle.SMALL:
                    spacing = R.dimen.spacing3;
                    break;
                case StripeStyle.LARGE:
                    spacing = R.dimen.spacing8;
                    break;
                default:
                    spacing = R.dimen.spacing5;
            }
            return context.getResources().getDimensionPixelSize(spacing);
        }

        /**
         * LARGE headers use body1 text size. Every other scaling uses body2.
         */
        private float getHeaderTextSize(final Context context, final int posterScaling) {
            int textSize;
            switch (posterScaling) {
                case StripeStyle.LARGE:
                    textSize = R.dimen.typography_body1;
                    break;
                default:
                    textSize = R.dimen.typography_body2;
            }
            return context.getResources().getDimension(textSize);
        }
    }
}

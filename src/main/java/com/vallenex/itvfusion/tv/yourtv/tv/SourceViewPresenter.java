/*
 * Renders each sourced program item as an AssetCardView card in a Leanback row, showing a channel
 * poster and text chosen by the item's source. The presenter computes the card and bitmap sizes
 * once, at construction. Every view holder it creates shares that size object, the managers and
 * the fragile token. On bind, a holder first cancels any pending poster request, then sizes the
 * card and starts a new poster load. That load's callback swaps the call-sign fallback title for
 * the bitmap, and the holder fills the top, title, content and progress fields per source. On
 * unbind, the holder cancels the request and clears the card.
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.ImageUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;

public class SourceViewPresenter extends Presenter {
    /**
     * Built once in the constructor and handed to every holder this presenter creates, so all
     * cards share one size.
     */
    private final ImageCardViewImageDimensions mImageDimens;
    private final ImageView.ScaleType mMainImageScaleType;
    private final Promise.Fragile mFragile;
    private final ManagerHolder mManagers;

    /**
     * Holds two size pairs. The first is the on-screen poster box, which AssetCardView calculates
     * for a medium vertical stripe. The second is the pixel size requested for the poster bitmap.
     * It also keeps the themed context used to create cards.
     */
    public static class ImageCardViewImageDimensions {
        private final Size mImageViewSize;
        private final Context mContext;
        private final int mBitmapWidth;
        private final int mBitmapHeight;

        public ImageCardViewImageDimensions(Context context) {
            // Wrapping in AppTheme gives the cards the app theme whatever context is passed,
            // including the application instance used by the shortest constructor.
            mContext = new ContextThemeWrapper(context, R.style.AppTheme);
            // Width and height both read the same vertical-channel dimension, so the requested
            // bitmap is always square.
            int mWidth = context.getResources()
                    .getDimensionPixelSize(R.dimen.asset_card_image_size_vertical_channel);
            int mHeight = context.getResources()
                    .getDimensionPixelSize(R.dimen.asset_card_image_size_vertical_channel);
            // The view box is derived separately from the bitmap size, from the medium stripe's
            // horizontal spacing, so the two pairs can differ.
            mImageViewSize = AssetCardView.calculatePosterSize(mContext,
                    StripeStyle.getHorizontalSpacing(StripeStyle.MEDIUM), StripeStyle.VERTICAL, StripeStyle.MEDIUM);
            mBitmapWidth = mWidth;
            mBitmapHeight = mHeight;
        }

        public int getImageViewWidth() {
            return mImageViewSize.getWidth();
        }

        public int getImageViewHeight() {
            return mImageViewSize.getHeight();
        }

        public int getBitmapWidth() {
            return mBitmapWidth;
        }

        public int getBitmapHeight() {
            return mBitmapHeight;
        }

        public Context getContext() {
            return mContext;
        }
    }

    public SourceViewPresenter(ManagerHolder mgrs, Promise.Fragile fragile) {
        // Falls back to the application instance as the context.
        this(mgrs, fragile, AndroidTvApp.getInstance());
    }

    public SourceViewPresenter(ManagerHolder mgrs, Promise.Fragile fragile, Context context) {
        // CENTER is the default scale type, so the bitmap is drawn unscaled inside the poster box.
        this(mgrs, fragile, context, ImageView.ScaleType.CENTER);
    }

    public SourceViewPresenter(ManagerHolder mgrs, Promise.Fragile fragile, Context context, ImageView.ScaleType mainImageViewScaleType) {
        mImageDimens = new ImageCardViewImageDimensions(context);
        mMainImageScaleType = mainImageViewScaleType;
        mManagers = mgrs;
        mFragile = fragile;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Created with the themed context from the dimensions object, not the parent's context.
        AssetCardView view = new AssetCardView(mImageDimens.getContext(), false);
        ImageView imageView = view.getMainImageView();
        // Capping the image at the computed box and turning off bound adjustment keeps the image
        // view at that box, and the scale type alone decides how the bitmap fits.
        imageView.setMaxWidth(mImageDimens.getImageViewWidth());
        imageView.setMaxHeight(mImageDimens.getImageViewHeight());
        imageView.setAdjustViewBounds(false);
        imageView.setScaleType(mMainImageScaleType);
        view.setInfoVisibility(View.VISIBLE);
        return new SourceViewHolder(view, mManagers, mFragile, mImageDimens);
    }

    /**
     * Items must be ItvSourcedProgramObject instances, because bind casts the CommonInfo further,
     * and anything else throws ClassCastException.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((SourceViewHolder) viewHolder).bind((CommonInfo) item);
    }

    /**
     * Unbinding cancels the poster load so a late result cannot paint onto a card that has been
     * recycled for another item.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((SourceViewHolder) viewHolder).unbind();
    }

    /**
     * posterPromise is non-null only while a load is pending. The callback sets it back to null on
     * arrival or error, and unsubscribe does the same on cancel.
     */
    private static class SourceViewHolder extends ViewHolder {
        private final AssetCardView imageCardView;

        private final ImageCardViewImageDimensions mImageDimens;
        private final ManagerHolder mManagers;
        private final Promise.Fragile mFragile;
        private Promise<ImagePromise.Result> posterPromise;
        /**
         * One callback instance per holder, reused across binds, so unsubscribe can remove exactly
         * this subscriber from whichever promise is pending.
         */
        private final Promise.Callback<ImagePromise.Result> mPosterCallback;

        public SourceViewHolder(View view, ManagerHolder mgrs, Promise.Fragile fragile, ImageCardViewImageDimensions imageDimens) {
            super(view);
            imageCardView = (AssetCardView) view;
            mManagers = mgrs;
            mFragile = fragile;
            mImageDimens = imageDimens;

            mPosterCallback = new Promise.UICallback<ImagePromise.Result>(fragile) {
                protected void onArrival(ImagePromise.Result result) {
                    imageCardView.getMainImageView().setImageBitmap(result.bitmap);
                    // The bitmap is set even when it is null, which clears the image. The fallback
                    // title is hidden only when a bitmap really arrived, and otherwise stays
                    // visible.
                    if (result.bitmap != null) {
                        imageCardView.getFallBackTitleView().setVisibility(View.GONE);
                    }
                    posterPromise = null;
                }

                // On a failed load the call-sign fallback stays shown in place of the poster.
                protected void onError(Exception e) {
                    imageCardView.getFallBackTitleView().setVisibility(View.VISIBLE);
                    posterPromise = null;
                }
            };
        }

        void bind(CommonInfo commonInfo) {
            // The previous item's request must be dropped before reuse; otherwise its callback
            // could still fire and overwrite this item's poster.
            unsubscribe();
            imageCardView.setTag(commonInfo);
            // Sizes are reapplied on every bind, so a recycled view always gets the shared box.
            setWidth(imageCardView.getContainer(), mImageDimens.getImageViewWidth());
            setWidth(imageCardView.getMainImageView(), mImageDimens.getImageViewWidth());
            setHeight(imageCardView.getMainImageView(), mImageDimens.getImageViewHeight());

            // The poster is requested for the item's channel at the bitmap size, not the view
            // size.
            posterPromise = ImageUtils.getDetailsInfoSourcePosterPromise(mManagers,
                    mImageDimens.getBitmapWidth(), mImageDimens.getBitmapHeight(),
                    ((ItvSourcedProgramObject) commonInfo).getChannel());

            posterPromise.subscribe(mPosterCallback);
            if (((ItvSourcedProgramObject) commonInfo).getChannel() != null) {
                imageCardView.getFallBackTitleView().setText(
                        ((ItvSourcedProgramObject) commonInfo).getChannel().getCallSign());
            }
            // The fallback title is shown from the start and is hidden only once a bitmap arrives.
            imageCardView.getFallBackTitleView().setVisibility(View.VISIBLE);

            // These defaults stand for sources that fill only some fields: no progress bar, zero
            // max and progress, and empty strings.
            int progress = 0;
            int maxLength = 0;
            boolean showProgress = false;
            Drawable progressBarColor = null;
            String topText = "";
            String titleText = "";
            String contentText = "";
            String timeLeft = "";
            switch (((ItvSourcedProgramObject) commonInfo).getSource()) {
                // Catch-up shows its timing string and a value computed against the current time,
                // with an availability label on top.
                case CATCHUP_TV:
                    titleText = view.getContext().getString(R.string.catch_up_source);
                    contentText = PlaybackUtils.getTimingString(commonInfo);
                    timeLeft = PlaybackUtils.getTimingValue(commonInfo, System.currentTimeMillis());
                    topText = view.getContext().getString(R.string.available);
                    break;
                // Live is the only source that shows a progress bar. The max is the program length
                // value and progress is measured at the current time, both from PlaybackUtils.
                case LIVE_TV:
                    titleText = view.getContext().getString(R.string.now_playing);
                    contentText = view.getContext().getString(R.string.generic_lbl_time_remaining);
                    timeLeft = PlaybackUtils.getTimeLeft(commonInfo);
                    topText = view.getContext().getString(R.string.live_tv_source);
                    maxLength = PlaybackUtils.getMaxProgressValue(commonInfo);
                    progress = PlaybackUtils.getCurrentProgressValue(commonInfo, System.currentTimeMillis());
                    progressBarColor = TvUtils.getLiveProgressColor(view.getContext());
                    showProgress = true;
                    break;
                // Scheduled items get timing text but no top text.
                case FUTURE_LIVE_TV:
                    titleText = view.getContext().getString(R.string.schedule_source);
                    contentText = PlaybackUtils.getTimingString(commonInfo);
                    timeLeft = PlaybackUtils.getTimingValue(commonInfo, System.currentTimeMillis());
                    break;
                // Recordings set only a title, so the content ends up as a single space after the
                // join below.
                case RECORDINGS:
                    titleText = view.getContext().getString(R.string.recording_source);
                    break;
                default:
                    // OWTV
                    titleText = view.getContext().getString(R.string.meta_lbl_playback_type_ow_to_watch);
                    break;
            }
            // Joins the label and the time with a space, for example "time remaining label" plus "
            // " plus the live time left. The default case also yields " ", since both parts are
            // empty.
            contentText = contentText + " " + timeLeft;
            // The bar state is written on every bind, so a card recycled from a live item does not
            // keep its bar.
            imageCardView.showProgressBar(showProgress);
            imageCardView.setProgressBarMax(maxLength);
            imageCardView.setProgressBarProgress(progress);
            // Only live items replace the bar drawable. Other sources leave the previous drawable,
            // but their bar is hidden anyway.
            if (progressBarColor != null) {
                imageCardView.setProgressBarDrawable(progressBarColor);
            }
            imageCardView.setTopText(topText);
            imageCardView.setTitleText(titleText);
            imageCardView.setContentText(contentText);
        }

        /**
         * Clears the image, the texts and the progress, and hides the fallback title. The
         * call-sign text itself is left in place.
         */
        void unbind() {
            unsubscribe();

            AssetCardView acv = (AssetCardView) this.view;
            acv.setMainImage((Drawable) null);
            acv.setTitleText(null);
            acv.setContentText(null);
            acv.setTopText(null);
            acv.setProgressBarProgress(0);
            acv.showProgressBar(false);
            acv.getFallBackTitleView().setVisibility(View.GONE);
        }

        /**
         * Safe to call repeatedly: after the first call posterPromise is null and nothing further
         * happens.
         */
        private void unsubscribe() {
            if (posterPromise != null) {
                posterPromise.unsubscribe(mPosterCallback);
                posterPromise = null;
            }
        }

        // Sets width of a view
        private void setWidth(View view, int width) {
            // The view must already have layout params. They are changed in place and then set
            // again so the new width takes effect on the next layout.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = width;
            view.setLayoutParams(lp);
        }

        // Sets height of a view
        private void setHeight(View view, int height) {
            // Same as setWidth, for the height. It also needs existing layout params.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = height;
            view.setLayoutParams(lp);
        }
    }
}

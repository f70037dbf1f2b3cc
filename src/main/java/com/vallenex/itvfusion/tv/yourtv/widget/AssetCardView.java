/*
 * Builds and runs a leanback card with a poster image and optional title, content, top text,
 * channel number, progress bar, series tags, see-all label and default TV-content block. The
 * constructors inflate a widescreen or standard layout and cache its children; the widescreen
 * branch looks up only the image and container, so the other fields stay null and each setter
 * checks for null. Focus and selection changes both go through adjustMetadataVisibility, which
 * handles the marquee, applies the metadata visibility mode and, on rounded cards, moves the
 * outline. calculatePosterSize derives a card size from screen width, column count and stripe
 * style.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.BaseCardView;

import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.TagComponentBuilder;
import com.vallenex.itvfusion.tv.yourtv.R;

public class AssetCardView extends BaseCardView {
    private static final String TAG = "AssetCardView";
    private static final String UI_TAG_SERIES_ICON = "e965";
    private ImageView mImageView;
    private TextView mFallBackTitleView;
    private TextView mTitleView;
    private TextView mContentView;
    private TextView mExpandedMetadataView;
    private TextView mTopView;
    private TextView mChannelNumber;
    private ProgressBar mProgressBar;
    private TextView mTvContentDefaultTitle;
    private TextView mTvContentDefaultSubtitle;
    private TextView mTvContentDefaultCallSign;
    private ImageView mTvContentDefaultChannelImage;
    private LinearLayout mTvContentDefaultLayout;
    private LinearLayoutCompat mAssetsContent;
    private LinearLayoutCompat mAssetsContentRow;
    private LinearLayoutCompat mAssetsTitle;
    private View mMetadataContainer;
    private ImageView mStripeItemBackground;
    private ConstraintLayout mContainer;
    private ViewGroup posterLayout;
    private TextView mUiTagTitle;
    private TextView mUiTagContent;
    private TextView mSeeAllText;
    /**
     * Read by buildAssetCardView and adjustOutline; only the seven-argument constructor sets it.
     */
    private boolean isRounded;
    /**
     * Created once per rounded card; adjustOutline moves it as a background between mContainer and
     * posterLayout.
     */
    private GradientDrawable outlineDrawable;

    public static final int MARQUEE_DELAY_MILLIS = 1500; // 1.5 sec

    public static final float CHANNEL_LOGO_COEFFICIENT = 0.6f;

    /**
     * Posted by manageMarquee after MARQUEE_DELAY_MILLIS while the card has focus, switching title
     * and content text to endless marquee scrolling.
     */
    private Runnable marqueeTextRunnable = new Runnable() {
        @Override
        public void run() {
            marqueeTextView(mTitleView, true);
            marqueeTextView(mContentView, true);
        }
    };

    /**
     * When set, metadata hidden on focus loss becomes INVISIBLE instead of GONE, so the metadata
     * container keeps its space in the layout.
     */
    private boolean isGOP;
    /**
     * One of the StripeStyle METADATA_VISIBLE_* values; it decides how adjustMetadataVisibility
     * reacts to focus and selection.
     */
    private int mMetadataVisibility;

    public AssetCardView(Context context, boolean isGop, int mItemTextDisplay, int styleType, int radius, boolean isMini) {
        super(context);
        buildAssetCardView(context, isGop, mItemTextDisplay, styleType, radius, isMini);
    }

    public AssetCardView(Context context, boolean isGop, int mItemTextDisplay, int styleType, int radius, boolean isMini, boolean isRounded) {
        super(context);
        // Must be assigned before buildAssetCardView, which reads it to set up the outline and
        // clipping.
        this.isRounded = isRounded;
        buildAssetCardView(context, isGop, mItemTextDisplay, styleType, radius, isMini);
    }

    public AssetCardView(Context context, boolean isGOP) {
        // Defaults are metadata shown on focus, a vertical stripe and radius 64; the card is not
        // rounded because the six-argument constructor leaves isRounded false.
        this(context, isGOP, StripeStyle.METADATA_VISIBLE_ON_FOCUS, StripeStyle.VERTICAL, 64, false);
    }


    public AssetCardView(Context context, AttributeSet attrs) {
        // Skips buildAssetCardView, so every child view field stays null and the null-guarded
        // setters do nothing.
        super(context, attrs);
    }

    public AssetCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void buildAssetCardView(Context context, boolean isGOP, int mItemTextDisplay, int styleType, int radius, boolean isMini) {
        int cardLayoutRes;
        // Widescreen styles use a layout with fewer children, and only the standard layout gets
        // the full lookups below.
        if (StripeStyle.isWidescreen(styleType))
            cardLayoutRes = R.layout.widescreen_asset_card_view;
        else
            cardLayoutRes = R.layout.asset_card_view;

        LayoutInflater.from(getContext()).inflate(cardLayoutRes, this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.isGOP = isGOP;
        this.mMetadataVisibility = mItemTextDisplay;
        mImageView = (ImageView) findViewById(R.id.asset_card_image_iv);
        mContainer = (ConstraintLayout) findViewById(R.id.asset_card_constraint_layout);

        if (!StripeStyle.isWidescreen(styleType)) {
            mStripeItemBackground = (ImageView) findViewById(R.id.stripe_item_background);
            mFallBackTitleView = (TextView) findViewById(R.id.fall_back_title);
            mMetadataContainer = findViewById(R.id.asset_card_info_background);
            mTitleView = (TextView) findViewById(R.id.asset_card_title_tv);
            mContentView = (TextView) findViewById(R.id.asset_card_content_tv);
            mAssetsContentRow = (LinearLayoutCompat) findViewById(R.id.ll_content_row);
            mExpandedMetadataView = (TextView) findViewById(R.id.asset_card_content_tv_expanded_metadata);
            mUiTagTitle = (TextView) findViewById(R.id.iv_ui_tag_title);
            mUiTagContent = (TextView) findViewById(R.id.iv_ui_tag_content);
            mAssetsTitle = (LinearLayoutCompat) findViewById(R.id.ll_assets_title);
            mAssetsContent = (LinearLayoutCompat) findViewById(R.id.ll_assets_content);
            mTopView = (TextView) findViewById(R.id.asset_card_top_text);
            mChannelNumber = (TextView) findViewById(R.id.asset_card_channel_number);
            mProgressBar = (ProgressBar) findViewById(R.id.asset_card_progress_bar);
            mSeeAllText = (TextView) findViewById(R.id.see_all_text);
            mTvContentDefaultLayout = (LinearLayout) findViewById(R.id.tv_content_default_layout);
            mTvContentDefaultTitle = (TextView) findViewById(R.id.tv_content_default_title);
            mTvContentDefaultSubtitle = (TextView) findViewById(R.id.tv_content_default_subtitle);
            mTvContentDefaultCallSign = (TextView) findViewById(R.id.tv_content_default_callsign);
            mTvContentDefaultChannelImage = (ImageView) findViewById(R.id.tv_content_default_channel_image);

            posterLayout = (ViewGroup) findViewById(R.id.poster_layout);


            // Puts hidden and focus-only metadata into the unfocused state at start; ALWAYS mode
            // keeps the layout's own visibility.
            if (mItemTextDisplay == StripeStyle.METADATA_VISIBLE_NEVER || mItemTextDisplay == StripeStyle.METADATA_VISIBLE_ON_FOCUS) {
                mAssetsContent.setVisibility(View.GONE);
                mAssetsTitle.setVisibility(View.GONE);
                mMetadataContainer.setVisibility(isGOP ? INVISIBLE : GONE);
            }

            // mutate() gives this card its own drawable state, so progress changes don't reach
            // other cards that load the same resource.
            setProgressBarDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.asset_card_progress_bar, context.getTheme()).mutate());

            // Removes any background on the card view itself, so only the inflated children paint.
            setBackground(null);

            // Clipping uses each view's background outline, so only the view that currently holds
            // outlineDrawable is drawn with rounded corners.
            if (isRounded) {
                outlineDrawable = LayoutUtils.createPosterOutline(radius);
                mContainer.setClipToOutline(true);
                posterLayout.setClipToOutline(true);
            }
        }
    }

    /**
     * Stores the new mode and reapplies it at once, using the current selection state.
     */
    public void setMetadataVisibility(int visibilityFlag) {
        mMetadataVisibility = visibilityFlag;
        adjustMetadataVisibility(isSelected());
    }

    /**
     * Only shows the tag; false leaves it as it was, so clearUiTagTitle is needed to hide it.
     */
    public void setUiTagTitle(boolean showTag) {
        if (mUiTagTitle != null && showTag) {
            TagComponentBuilder.buildTagSeries(mUiTagTitle);
            mUiTagTitle.setVisibility(View.VISIBLE);
        }
    }

    public void clearUiTagTitle() {
        if (mUiTagTitle != null) {
            mUiTagTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as setUiTagTitle: false changes nothing, and clearUiTagContent hides the tag.
     */
    public void setUiTagContent(boolean showTag) {
        if (mUiTagContent != null && showTag) {
            TagComponentBuilder.buildTagSeries(mUiTagContent);
            mUiTagContent.setVisibility(View.VISIBLE);
        }
    }

    public void clearUiTagContent() {
        if (mUiTagContent != null) {
            mUiTagContent.setVisibility(View.GONE);
        }
    }

    /**
     * Reads isFocused() rather than the caller's flag, so selection alone never starts scrolling.
     */
    private void manageMarquee() {
        if (isFocused()) {
            //start marquee if focused
            this.removeCallbacks(marqueeTextRunnable);
            // Removing pending callbacks first stops repeated focus events from queueing several
            // runnables; scrolling begins 1.5 s after the last one.
            this.postDelayed(marqueeTextRunnable, MARQUEE_DELAY_MILLIS);
        } else {
            //stop marquee otherwise
            this.removeCallbacks(marqueeTextRunnable);
            // Turning ellipsize off stops any running marquee and shows the text unscrolled.
            marqueeTextView(mTitleView, false);
            marqueeTextView(mContentView, false);
        }
    }

    private void marqueeTextView(TextView textView, boolean enable) {
        if (textView != null) {
            if (enable) {
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // -1 makes the marquee repeat without limit.
                textView.setMarqueeRepeatLimit(-1);
            } else {
                textView.setEllipsize(null);
            }
        }
    }

    public final ImageView getMainImageView() {
        return mImageView;
    }

    public TextView getFallBackTitleView() {
        return mFallBackTitleView;
    }

    public void setTitleText(CharSequence text) {
        if (mTitleView != null) {
            mTitleView.setText(text);
        }
    }

    public void setContentText(CharSequence text) {
        if (mContentView != null) {
            mContentView.setText(text);
        }
    }

    public void setExpandedMetadataText(CharSequence text) {
        if (mExpandedMetadataView != null) {
            mExpandedMetadataView.setText(text);
        }
    }

    public Drawable getMainImageDrawable() {
        return mImageView != null ? mImageView.getDrawable() : null;
    }

    public void setMainImage(Bitmap bitmap) {
        if (mImageView == null) {
            return;
        }

        mImageView.setImageBitmap(bitmap);
    }

    public void setMainImageScaleType(ImageView.ScaleType scaleType) {
        if (mImageView != null) {
            mImageView.setScaleType(scaleType);
        }
    }

    public void setMainImage(Drawable drawable) {
        if (mImageView == null) {
            return;
        }

        mImageView.setImageDrawable(drawable);
    }

    /**
     * Edits the constraint layout at runtime: chaining pins the poster's bottom to the see-all
     * label's top, and unchaining removes the poster's bottom constraint.
     */
    public void chainMainImageToSeeAll(boolean chain) {
        ConstraintSet set = new ConstraintSet();
        set.clone(mContainer);
        if (chain) {
            set.connect(R.id.poster_layout, ConstraintSet.BOTTOM, R.id.see_all_text, ConstraintSet.TOP, 0);
        } else {
            set.clear(R.id.poster_layout, ConstraintSet.BOTTOM);
        }
        set.applyTo(mContainer);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework apply alpha to the card without an offscreen buffer.
        return false;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Selection drives metadata visibility the same way focus does.
        adjustMetadataVisibility(selected);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        ItvLog.d(TAG, "onFocusChanged() called with: gainFocus = [" + gainFocus + "] : " + toString());
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        adjustMetadataVisibility(gainFocus);
    }

    private void adjustMetadataVisibility(boolean showMetadata) {
        // Runs before the null check; widescreen cards, whose metadata fields are null, return
        // right after it without touching visibility or the outline.
        manageMarquee();

        if (mAssetsContent == null || mAssetsTitle == null || mMetadataContainer == null)
            return;

        // 16384: metadata follows focus/selection, 8192: always shown, 32768: always hidden
        switch (mMetadataVisibility) {
            case StripeStyle.METADATA_VISIBLE_ON_FOCUS:
                mAssetsContent.setVisibility(showMetadata ? View.VISIBLE : View.GONE);
                mAssetsTitle.setVisibility(showMetadata ? View.VISIBLE : View.GONE);
                // With isGOP the hidden metadata stays INVISIBLE, so its container keeps its space
                // in the layout.
                mMetadataContainer.setVisibility(showMetadata ? View.VISIBLE : (isGOP ? INVISIBLE : GONE));
                break;
            case StripeStyle.METADATA_VISIBLE_ALWAYS:
                mAssetsContent.setVisibility(View.VISIBLE);
                mAssetsTitle.setVisibility(View.VISIBLE);
                mMetadataContainer.setVisibility(View.VISIBLE);
                break;
            case StripeStyle.METADATA_VISIBLE_NEVER:
                mAssetsContent.setVisibility(View.GONE);
                mAssetsTitle.setVisibility(View.GONE);
                mMetadataContainer.setVisibility(View.GONE);
                break;
        }

        // A mode value outside the three cases leaves visibility unchanged, but the outline is
        // still updated.
        adjustOutline(showMetadata);
    }

    private void adjustOutline(boolean showMetadata) {
        if (!isRounded) {
            return;
        }


        // The outline goes on the whole container when metadata shows, or when the mode isn't
        // ALWAYS and isGOP is false; otherwise it goes on the poster alone. Example: an ON_FOCUS
        // card with isGOP set loses focus, so showMetadata is false and isGOP is true, and the
        // poster gets the outline.
        if (showMetadata || (mMetadataVisibility != StripeStyle.METADATA_VISIBLE_ALWAYS && !isGOP)) {
            posterLayout.setBackground(null);
            mContainer.setBackground(outlineDrawable);
        } else {
            mContainer.setBackground(null);
            posterLayout.setBackground(outlineDrawable);
        }
    }

    public void setTopText(CharSequence text) {
        if (mTopView != null) {
            mTopView.setText(text);
            // Null or empty text hides the view entirely instead of leaving an empty gap.
            if (TextUtils.isEmpty(text)) {
                mTopView.setVisibility(GONE);
            } else {
                mTopView.setVisibility(VISIBLE);
            }
        }
    }

    public void setChannelNumber(CharSequence text) {
        if (mChannelNumber != null) {
            mChannelNumber.setText(text);
            if (TextUtils.isEmpty(text)) {
                mChannelNumber.setVisibility(GONE);
            } else {
                mChannelNumber.setVisibility(VISIBLE);
            }
        }
    }

    public void setProgressBarDrawable(Drawable drawable) {
        if (mProgressBar != null) {
            mProgressBar.setProgressDrawable(drawable);
        }
    }

    public void setProgressBarMax(int max) {
        if (mProgressBar != null) {
            mProgressBar.setMax(max);
        }
    }

    public void setProgressBarProgress(int progress) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
        }
    }

    public void showProgressBar(boolean show) {
        final int visibility = show ? VISIBLE : GONE;
        if (mProgressBar != null) {
            mProgressBar.setVisibility(visibility);
        }
    }

    public void showSeeAllText(boolean show) {
        if (mSeeAllText != null) {
            mSeeAllText.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public TextView getSeeAllTextView() {
        return mSeeAllText;
    }

    public ConstraintLayout getContainer() {
        return mContainer;
    }

    public ImageView getStripeItemBackground() {
        return mStripeItemBackground;
    }

    /**
     * Splits the usable screen width, after the leanback browse padding and the gaps between
     * columns, evenly across the columns, then takes the height from the stripe style's aspect
     * factor.
     */
    public static Size calculatePosterSize(Context context, int horizontalSpacing, int stripeStyle, int numColumns) {
        Resources resources = context.getResources();
        int maxWidth  = resources.getDisplayMetrics().widthPixels -
            resources.getDimensionPixelSize(R.dimen.lb_browse_padding_start) -
            resources.getDimensionPixelSize(R.dimen.lb_browse_padding_end);

        // The stripe style may replace the requested column count.
        numColumns = StripeStyle.getNumColumns(stripeStyle, numColumns);
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalSpacing, resources.getDisplayMetrics());
        // There are n-1 gaps between n columns; Math.max keeps the subtraction at zero for one
        // column or fewer.
        maxWidth -= Math.max(0, numColumns - 1) * spacing;

        // Example: a 1920 px screen with 48 px padding on each side leaves 1824; five columns with
        // 16 px spacing subtract 64, leaving 1760, so each width is 352.
        int width = Math.round((float) maxWidth / (float) numColumns);

        // Styles other than HORIZONTAL and VERTICAL keep factor 1 and get square cards.
        float ltr = 1f;
        switch (stripeStyle) {
            case StripeStyle.HORIZONTAL:
                ltr = (9f/16f);
                break;
            case StripeStyle.VERTICAL:
                ltr = (13f/9f);
                break;
        }

        // The height is truncated: VERTICAL gives 352 * 13/9 = 508.4, so 508, and HORIZONTAL gives
        // 198.
        return new Size(width, (int) (width * ltr));
    }

    public void setTvContentDefaultTitle(CharSequence text) {
        if (mTvContentDefaultTitle != null) {
            mTvContentDefaultTitle.setText(text);
        }
    }

    public void setTvContentDefaultSubtitle(CharSequence text) {
        if (mTvContentDefaultSubtitle != null) {
            mTvContentDefaultSubtitle.setText(text);
        }
    }

    public void setTvContentDefaultCallSign(CharSequence text) {
        if (mTvContentDefaultCallSign != null) {
            mTvContentDefaultCallSign.setText(text);
        }
    }

    public void setTvContentDefaultChannelImage(Bitmap bitmap) {
        if (mTvContentDefaultChannelImage != null) {
            mTvContentDefaultChannelImage.setImageBitmap(bitmap);
        }
    }

    public TextView getTvContentDefaultTitle() {
        return mTvContentDefaultTitle;
    }

    public TextView getTvContentDefaultSubtitle() {
        return mTvContentDefaultSubtitle;
    }

    public TextView getTvContentDefaultCallSign() {
        return mTvContentDefaultCallSign;
    }

    public ImageView getTvContentDefaultChannelImage() {
        return mTvContentDefaultChannelImage;
    }

    public LinearLayout getTvContentDefaultLayout() {
        return mTvContentDefaultLayout;
    }

    public View getMetadataContainer() {
        return mMetadataContainer;
    }

    /**
     * Sets the metadata area's height to the normal or expanded title height dimension.
     */
    private void setMetadataContainer(boolean showExpandedMetadata) {
        if (mMetadataContainer != null) {
            final ViewGroup.LayoutParams params = mMetadataContainer.getLayoutParams();
            params.height = getMetadataContainerHeight(showExpandedMetadata);
            mMetadataContainer.setLayoutParams(params);
        }
    }

    private int getMetadataContainerHeight(boolean showExpandedMetadata) {
        if (showExpandedMetadata) {
            return getContext().getResources().getDimensionPixelSize(R.dimen.card_title_height_expand_metadata);
        } else {
            return getContext().getResources().getDimensionPixelSize(R.dimen.card_title_height_normal);
        }
    }

    /**
     * Swaps the content row for the expanded metadata text or back, then resizes the container;
     * call it whenever expanded mode changes so height and content stay in step.
     */
    public void updateExpandedMetadataContentText(boolean showExpandedMetadata) {
        if (showExpandedMetadata) {
            if (mAssetsContentRow != null) {
                mAssetsContentRow.setVisibility(View.GONE);
            }
            if (mExpandedMetadataView != null) {
                mExpandedMetadataView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mAssetsContentRow != null) {
                mAssetsContentRow.setVisibility(View.VISIBLE);
            }
            if (mExpandedMetadataView != null) {
                mExpandedMetadataView.setVisibility(View.GONE);
            }
        }

        setMetadataContainer(showExpandedMetadata);
    }
}

/*
 * Renders each UI component entry as a fixed-size poster card whose fallback title shows the
 * entry's string resource. The poster size is calculated once in the constructor through
 * ImageCardViewImageDimensions and shared by every view holder. Each bind applies that size to
 * both the card container and the main image. Items must be Integer string resource ids, because
 * bind casts them and looks the string up.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.uicomponents;

import android.content.Context;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;

public class UIComponentsPresenter extends Presenter {

    /**
     * Holds both the context used to build cards and the poster size, which is computed once and
     * never recomputed for this presenter.
     */
    private final ImageCardViewImageDimensions mImageDimens;

    public UIComponentsPresenter(Context context) {
        mImageDimens = new ImageCardViewImageDimensions(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        AssetCardView imageCardView = new AssetCardView(mImageDimens.getContext(), true, StripeStyle.METADATA_VISIBLE_NEVER, StripeStyle.VERTICAL, StripeStyle.MEDIUM, false);
        ImageView mainImage = imageCardView.getMainImageView();
        // The max bounds cap the image at the poster size. With adjustViewBounds off, the image
        // view does not resize itself to the drawable's aspect ratio.
        mainImage.setMaxWidth(mImageDimens.getViewWidth());
        mainImage.setMaxHeight(mImageDimens.getViewHeight());
        mainImage.setAdjustViewBounds(false);
        imageCardView.setInfoVisibility(View.VISIBLE);

        return new UIComponentsPresenterViewHolder(imageCardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {

        // Bind data (Presentation stuff)
        UIComponentsPresenterViewHolder p = (UIComponentsPresenterViewHolder) holder;
        p.bind(item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {

        UIComponentsPresenterViewHolder p = (UIComponentsPresenterViewHolder) holder;
        p.unbind();
    }

    private class UIComponentsPresenterViewHolder extends ViewHolder {

        private final AssetCardView imageCardView;

        public UIComponentsPresenterViewHolder(View view) {

            super(view);
            imageCardView = (AssetCardView) view;
        }

        public void bind(Object item) {

            // Sizes are reapplied on every bind, not only at creation, so a recycled card ends up
            // at the poster size.
            setWidth(imageCardView.getContainer(), mImageDimens.getViewWidth());
            setHeight(imageCardView.getContainer(), mImageDimens.getViewHeight());
            setWidth(imageCardView.getMainImageView(), mImageDimens.getViewWidth());
            setHeight(imageCardView.getMainImageView(), mImageDimens.getViewHeight());
            imageCardView.getFallBackTitleView().setText(mImageDimens.getContext().getResources().getString(((int) item)));
            imageCardView.getFallBackTitleView().setVisibility(View.VISIBLE);
        }

        public void unbind() {
        }
    }

    /**
     * Writes into the view's existing layout params and sets them back so the change is applied.
     * The view must already have layout params, or the field write throws.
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

    public static class ImageCardViewImageDimensions {

        private final Size mViewSize;
        private final Context mContext;

        public ImageCardViewImageDimensions(Context context) {

            mContext = context;
            // The poster size comes from AssetCardView for vertical, medium stripes using the
            // medium horizontal spacing, which matches the grid's style settings.
            mViewSize = AssetCardView.calculatePosterSize(context, StripeStyle.getHorizontalSpacing(StripeStyle.MEDIUM), StripeStyle.VERTICAL, StripeStyle.MEDIUM);
        }

        int getViewWidth() {
            return mViewSize.getWidth();
        }

        int getViewHeight() {
            return mViewSize.getHeight();
        }

        public Context getContext() {
            return mContext;
        }
    }
}

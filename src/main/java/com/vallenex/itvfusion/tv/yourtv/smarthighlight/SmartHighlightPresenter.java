/*
 * Makes focusable image cards sized by getCardScale and binds a clip's JSON: first the title text,
 * then an image loaded asynchronously into the card. The image URL comes from the clip, else from
 * the parent highlights' horizontal poster, with the card's width put in its placeholder.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.json.JSONObject;

/**
 * A card of a smart highlight clip (a JSON item of the highlights: name or title, image): the clip's name, its
 * image or else the game's poster ({$width} filled in), a game recap's card being the largest.
 */
public class SmartHighlightPresenter extends Presenter {
    protected final Context context;
    private final Fragment fragment;
    private ItvSmartHighlightData parentData;

    public SmartHighlightPresenter(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    /** The highlights the clips belong to (their game's poster). */
    public void setParentData(ItvSmartHighlightData parentData) {
        this.parentData = parentData;
    }

    /** The card's height as a share of the default card's. */
    protected float getCardScale() {
        return 1.25f;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView card = new ImageCardView(context);
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        // For example, a default height of 200 px with the scale 1.25 gives a card 250 px high and
        // 250 * 16 / 9 = 444 px wide, in integer division.
        int height = (int) (context.getResources().getDimensionPixelSize(R.dimen.default_image_card_height) * getCardScale());
        card.setMainImageDimensions(height * 16 / 9, height);
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ImageCardView card = (ImageCardView) viewHolder.view;
        JSONObject clip = (JSONObject) item;
        // The clip's "name", else its "title", else an empty text.
        card.setTitleText(clip.optString("name", clip.optString("title")));
        // Cards are reused, so the last clip's image goes before the new one loads.
        card.setMainImage(null);
        // The poster is used only when the clip has no "image" key and parentData is set;
        // otherwise the URL is empty and nothing loads.
        String url = clip.optString("image", parentData != null ? parentData.posterHorizontal : "");
        if (url != null && !url.isEmpty()) {
            // The width put in is the image view's layout width, which the dimensions set in
            // onCreateViewHolder decide.
            ImagePromise.forURL(url.replace("{$width}", Integer.toString(card.getMainImageView().getLayoutParams().width)))
                    .subscribe(new Promise.UICallback<ImagePromise.Result>(fragment) {
                        @Override
                        protected void onArrival(ImagePromise.Result result) {
                            // A drawable is used when there is one; else the bitmap goes straight
                            // into the image view.
                            if (result.drawable != null) {
                                card.setMainImage(result.drawable);
                            } else {
                                card.getMainImageView().setImageBitmap(result.bitmap);
                            }
                        }

                        // A failed load leaves the card without an image.
                        @Override
                        protected void onError(Exception cause) {
                        }
                    });
        }
    }

    /**
     * Unbinding clears the image, so a recycled card starts empty.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((ImageCardView) viewHolder.view).setMainImage(null);
    }
}

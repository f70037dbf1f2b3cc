/*
 * Shows a channel's number, call sign, lineup name and logo. setData binds a channel only when it
 * differs by reference from the last one, and hides the whole view for null. Binding starts an
 * image request whose callback shows the logo, or shows the call sign in its place when there is
 * no image or an error. Each new request first cancels and unsubscribes the previous one. The
 * context must be an Activity, since init casts it to build the promise holder.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.Collections;

public class FullscreenChannelLogoNumberView extends LinearLayout {

    private TextView channelNumber;
    private TextView channelLineup;
    private ImageView channelLogo;
    private TextView callSign;
    private ImagePromise channelLogoPromise;
    private TvChannel lastTvChannel = null;
    private Drawable checkListDrawable;
    /**
     * Holder built from the hosting Activity; its fragile object is handed to the image callback.
     */
    private Promise.Holder hopes = null;
    private Promise.UICallback<ImagePromise.Result> imageCallback;
    private int logoWidth;
    private int logoHeight;

    public FullscreenChannelLogoNumberView(Context context) {
        super(context);
        init();
    }

    public FullscreenChannelLogoNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullscreenChannelLogoNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View rootView = inflate(getContext(), R.layout.view_fullscreen_channel_logo_number, this);
        setOrientation(VERTICAL);
        channelNumber = (TextView) rootView.findViewById(R.id.fullscreen_channel_number);
        channelLineup = (TextView) rootView.findViewById(R.id.fullscreen_channel_lineup);
        channelLogo = (ImageView) rootView.findViewById(R.id.fullscreen_channel_logo);
        callSign = (TextView) rootView.findViewById(R.id.call_sign_text_view);

        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());
        // Text glyph drawn 16 dip square and placed at the start of the lineup text.
        checkListDrawable = new TextDrawable(getContext(), "\ue905", R.color.white_text, R.color.white_text);
        checkListDrawable.setBounds(0, 0, iconSize, iconSize);
        channelLineup.setCompoundDrawablesRelative(checkListDrawable, null, null, null);

        logoWidth = getResources().getDimensionPixelSize(R.dimen.common_channel_logo_width);
        logoHeight = getResources().getDimensionPixelSize(R.dimen.common_channel_logo_height);

        hopes = new Promise.Holder(Promise.Fragile.from((Activity) getContext()));

        imageCallback = new Promise.UICallback<ImagePromise.Result>(hopes.getFragile()) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                // A drawable takes precedence over a bitmap; a result with neither falls back to
                // the call sign, just like an error.
                if (result.drawable != null) {
                    channelLogo.setImageDrawable(result.drawable);
                    channelLogoAndCallSignVisibility(VISIBLE, GONE);
                } else if (result.bitmap != null) {
                    channelLogo.setImageBitmap(result.bitmap);
                    channelLogoAndCallSignVisibility(VISIBLE, GONE);
                } else {
                    channelLogoAndCallSignVisibility(GONE, VISIBLE);
                }
            }

            @Override
            protected void onError(Exception e) {
                channelLogoAndCallSignVisibility(GONE, VISIBLE);
            }
        };

    }

    public void setData(TvChannel tvChannel, String lineup) {

        if (tvChannel != null) {

            // Compared by reference, so binding the same channel object again skips all work,
            // including a new logo request.
            if (lastTvChannel != tvChannel) {
                setVisibility(View.VISIBLE);

                channelNumber.setText(tvChannel.getChannelNumber());
                callSign.setText(tvChannel.getCallSign());

                setChannelLineupName(lineup);

                presentImage(tvChannel);

            }

        } else {
            setVisibility(View.GONE);
        }

        // Recorded for null too, so after a null the previous channel is bound again in full.
        lastTvChannel = tvChannel;
    }

    @SuppressWarnings("unchecked")
    private void presentImage(CommonInfo commonInfo) {
        // Clearing first keeps the old channel's logo off screen while the new request loads.
        channelLogo.setImageDrawable(null);
        recycleImagePromise();

        // Any input that is not a TvChannel must be an ItvTvAssetObject, whose channel supplies
        // the logo.
        commonInfo = !(commonInfo instanceof TvChannel) ? ((ItvTvAssetObject)commonInfo).getChannel() : commonInfo;

        channelLogoPromise = UIUtils.makeImagePromise(commonInfo, ImageUsage.CH_LOGO, logoWidth, logoHeight, false, Collections.emptyList(), Collections.emptyList());
        // The one shared callback is subscribed here, and recycleImagePromise unsubscribes that
        // same object.
        channelLogoPromise.subscribeRecurring(imageCallback);
    }

    private void recycleImagePromise() {

        if (channelLogoPromise != null) {
            channelLogoPromise.cancel();
            channelLogoPromise.unsubscribe(imageCallback);
            channelLogoPromise = null;
        }
    }


    private void setChannelLineupName(String lineupName) {
        // INVISIBLE rather than GONE keeps the lineup row's space when the name is empty.
        channelLineup.setVisibility(TextUtils.isEmpty(lineupName) ? INVISIBLE : VISIBLE);
        channelLineup.setText(lineupName);
    }

    public void setChannelLineupViewAlpha(float alpha) {
        channelLineup.setAlpha(alpha);
    }

    public int getChannelLineupViewHeight() {
        // Measured height, so it is 0 until the view has been measured.
        return channelLineup.getMeasuredHeight();
    }

    /**
     * Callers pass opposite values, so the call sign takes the logo's place and the reverse.
     */
    public void channelLogoAndCallSignVisibility(int channelLogoVisibility, int callSignVisibility) {
        channelLogo.setVisibility(channelLogoVisibility);
        callSign.setVisibility(callSignVisibility);
    }

}

package com.vallenex.itvfusion.tv.yourtv.shared;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BackgroundManager;

import java.util.Objects;

/** The base of the app's activities: the screen's size and the window background that screens set. */
public abstract class BaseTvActivity extends FragmentActivity {
    protected int mScrenWidth;
    protected int mScreenHeight;
    private BackgroundManager backgroundManager;
    private String backgroundHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mScrenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }

    private BackgroundManager background() {
        if (backgroundManager == null) {
            backgroundManager = BackgroundManager.getInstance(this);
            if (!backgroundManager.isAttached()) {
                backgroundManager.attach(getWindow());
            }
        }
        return backgroundManager;
    }

    /** Shows the image behind the screens; the same image (by its hash) is not set again. */
    public void setBackgroundImage(Bitmap bitmap, String hash) {
        if (bitmap == null || (hash != null && Objects.equals(hash, backgroundHash))) {
            return;
        }
        backgroundHash = hash;
        background().setBitmap(bitmap);
    }

    public void clearBackground() {
        backgroundHash = null;
        if (backgroundManager != null) {
            backgroundManager.clearDrawable();
        }
    }
}

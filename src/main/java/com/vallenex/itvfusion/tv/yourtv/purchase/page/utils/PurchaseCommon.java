package com.vallenex.itvfusion.tv.yourtv.purchase.page.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Size;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.Collections;

/** What the purchase pages share: the window's size and the download of a page's image at that size. */
public class PurchaseCommon {
    public Size getWindowSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    /** The image of the id, resized by the image service to the size, to the callback (an error without one). */
    public void downloadImage(ItvEdgeManager edge, String imageId, Size size, Promise.Callback<ImagePromise.Result> callback) {
        String url = edge.makeNewImageResizerUrl(size.getWidth(), size.getHeight(), null, imageId,
                Collections.emptyList(), Collections.emptyList(), "png");
        if (url == null) {
            Promise.<ImagePromise.Result>forError(new IllegalArgumentException("No image " + imageId)).subscribe(callback);
        } else {
            ImagePromise.forURL(url).subscribe(callback);
        }
    }
}

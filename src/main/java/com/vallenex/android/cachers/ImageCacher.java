package com.vallenex.android.cachers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;

import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images over HTTP and keeps the decoded bitmaps in memory, up to an eighth of the heap, the
 * least recently used going first.
 */
public class ImageCacher {
    private static final String TAG = "ImageCacher";

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService loader = Executors.newFixedThreadPool(4);
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /** The bitmap at the url, from memory or else fetched; throws when it can't be had. */
    public Bitmap load(String url) throws IOException {
        if (TextUtils.isEmpty(url)) {
            throw new IOException("No image url");
        }
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            try (InputStream in = response.body().byteStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        }
        if (bitmap == null) {
            throw new IOException("Not an image: " + url);
        }
        cache.put(url, bitmap);
        return bitmap;
    }

    /** Loads the request's image in the background and sends its message with the bitmap (null when it failed). */
    public void displayImage(ImageRequest request) {
        loader.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = load(request.getUrl());
            } catch (IOException e) {
                ItvLog.w(TAG, "Can't load image " + request.getUrl(), e);
            }
            Message message = request.getMessage();
            if (message != null) {
                message.obj = bitmap;
                message.sendToTarget();
            }
        });
    }

    /** Drops every bitmap kept in memory. */
    public void purgeCache() {
        cache.evictAll();
    }

    /** Drops the bitmaps held in memory (the cacher's only, "hard", cache), as purgeCache. */
    public void clearHardCache() {
        purgeCache();
    }

    /**
     * The picture shown where the content's own is missing: a plain square for a channel logo,
     * else the landscape or portrait default poster (landscape for short descriptions and wide
     * sizes); with scaleToSize it is drawn at width x height pixels.
     */
    public Drawable getDefaultDrawable(CommonInfo info, ImageUsage usage, boolean scaleToSize, int width, int height) {
        Context context = ItvSession.getInstance().getContext();
        Bitmap bitmap;
        if (usage == ImageUsage.CH_LOGO) {
            bitmap = UIUtils.getChannelLogoFallbackImage(context, R.color.default_poster_color);
        } else {
            int res = usage == ImageUsage.S_DESC || width > height ? R.drawable.default_poster_landscape : R.drawable.default_poster_portrait;
            bitmap = UIUtils.convertToBitmap(context, res);
        }
        if (scaleToSize && width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}

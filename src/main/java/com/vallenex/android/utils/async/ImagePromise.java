package com.vallenex.android.utils.async;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.vallenex.android.ItvSession;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvAsset;

import java.io.IOException;
import java.util.Collection;

/** The promise of an image: the request's picture, loaded through the session's image cacher. */
public class ImagePromise extends Promise<ImagePromise.Result> {
    private static final Pipeline PIPELINE = new Pipeline("images", 4);

    /** The loaded image: a bitmap, or a drawable that stands in for it; and the request it answers. */
    public static class Result {
        public final Bitmap bitmap;
        public final Drawable drawable;
        public final ImageRequest.Builder builder;
        /** The picture could not be had: the result is the fallback (default) picture. */
        public final boolean isDefault;

        public Result(Bitmap bitmap, Drawable drawable, ImageRequest.Builder builder) {
            this.isDefault = bitmap == null;
            this.bitmap = bitmap;
            this.drawable = drawable;
            this.builder = builder;
        }
    }

    public ImagePromise(ImageRequest.Builder builder) {
        this(builder, null);
    }

    /** As above; when the picture can't be had, the result carries the fallback drawable (if any) instead. */
    public ImagePromise(ImageRequest.Builder builder, Drawable fallback) {
        super(PIPELINE, () -> {
            try {
                return Promise.forValue(new Result(ItvSession.getInstance().getImageManager().load(builder.getUrl()), null, builder));
            } catch (IOException e) {
                if (fallback == null) {
                    throw e;
                }
                return Promise.forValue(new Result(null, fallback, builder));
            }
        });
    }

    /** The image at the url. */
    public static ImagePromise forURL(String url) {
        return new ImagePromise(ImageRequest.Builder.forUrl(url));
    }

    /**
     * The picture of the content that the item stands for: a program's or recording's metadata
     * object (its series or film), else the item's own.
     */
    public static ImagePromise forAssociatedAsset(CommonInfo info, int width, int height,
                                                  Collection<String> mandatoryTags, Collection<String> optionalTags) {
        CommonInfo asset = info instanceof TvAsset && ((TvAsset) info).getMetadataObject() != null
                ? ((TvAsset) info).getMetadataObject() : info;
        return new ImagePromise(new ImageRequest.Builder(ItvSession.getInstance().getEdgeManager(), width, height)
                .setCommonInfo(asset).addTagsMandatory(mandatoryTags).addTagsOptional(optionalTags));
    }
}

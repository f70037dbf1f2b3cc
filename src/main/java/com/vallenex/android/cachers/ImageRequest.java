package com.vallenex.android.cachers;

import android.os.Message;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An image to load: the image service's picture of a content item at a size, for a usage, carrying
 * the tags asked for; or a plain url. A message, when given, is sent with the bitmap once loaded.
 */
public class ImageRequest {
    private final String url;
    private final Message message;

    private ImageRequest(String url, Message message) {
        this.url = url;
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public Message getMessage() {
        return message;
    }

    public static class Builder {
        private final ItvEdgeManager edgeManager;
        private final int width;
        private final int height;
        private String url;
        private CommonInfo commonInfo;
        private ImageUsage usage;
        private final List<String> mandatoryTags = new ArrayList<>();
        private final List<String> optionalTags = new ArrayList<>();
        private Message message;

        public Builder(ItvEdgeManager edgeManager, int width, int height) {
            this.edgeManager = edgeManager;
            this.width = width;
            this.height = height;
        }

        /** The image at the url, as it is. */
        public static Builder forUrl(String url) {
            Builder builder = new Builder(null, 0, 0);
            builder.url = url;
            return builder;
        }

        public Builder setCommonInfo(CommonInfo commonInfo) {
            this.commonInfo = commonInfo;
            return this;
        }

        /** The usage of the picture; the content's default usage when none is set. */
        public Builder setImageUsage(ImageUsage usage) {
            this.usage = usage;
            return this;
        }

        public Builder addTagsMandatory(Collection<String> tags) {
            mandatoryTags.addAll(tags);
            return this;
        }

        public Builder addTagsOptional(Collection<String> tags) {
            optionalTags.addAll(tags);
            return this;
        }

        public Builder setMessage(Message message) {
            this.message = message;
            return this;
        }

        /** The url of the picture: the image service's, made by the edge manager, or the one given; "" for none. */
        public String getUrl() {
            if (url == null) {
                url = commonInfo == null || edgeManager == null ? "" : edgeManager.makeNewImageResizerUrl(width, height,
                        usage != null ? usage : commonInfo.getDefaultImageUsage(), commonInfo.getContentId(),
                        mandatoryTags, optionalTags, "png");
            }
            return url;
        }

        /** What tells two requests' pictures apart: their url. */
        public String getHash() {
            return Integer.toHexString(getUrl().hashCode());
        }

        public ImageRequest build() {
            return new ImageRequest(getUrl(), message);
        }
    }
}

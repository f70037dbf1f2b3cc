/*
 * Every backend content object exposes these getters and is Parcelable, so it can cross Android
 * component boundaries; PlayMode.getDefault and TvChannel.getChannel branch on which subinterface
 * an object implements.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;

/** What every content object of the backend offers: ids, texts, its type and its restrictions. */
public interface CommonInfo extends Parcelable {
    String getContentId();

    String getTitle();

    String getDescription();

    String getUri();

    /**
     * setUri and setUseSeriesPoster are the only setters here; every other member only reads.
     */
    void setUri(String uri);

    ItvObjectType getType();

    ImageUsage getDefaultImageUsage();

    String getAnalyticsObjectId();

    String getAnalyticsSubObjectId();

    String getExternalId();

    ExternalSourceType getExternalSourceType();

    String getLegacyId();

    boolean isRestricted();

    boolean isAdultOrRatingIsAdult();

    boolean isTechnicallyPlayable();

    void setUseSeriesPoster(boolean useSeriesPoster);
}

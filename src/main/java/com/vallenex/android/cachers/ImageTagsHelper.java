/*
 * Gives each screen of the app its pair of tag lists for image requests, one mandatory and one
 * optional, matching ImageRequest.Builder's addTagsMandatory and addTagsOptional, which copy them
 * with addAll. Every list comes from Collections.singletonList or Arrays.asList, so it has a fixed
 * size, and adding to it directly throws UnsupportedOperationException.
 */
package com.vallenex.android.cachers;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.UIUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The image tags that each place of the app asks the image service for: an image must carry every
 * mandatory tag, and among those the one with the most optional tags is picked.
 */
public final class ImageTagsHelper {
    /**
     * These are the tag values placed in every list returned below.
     */
    public static final String POSTER = "poster";
    public static final String LANDSCAPE = "landscape";
    public static final String BACKGROUND = "background";
    public static final String EPISODE = "episode";
    public static final String SERIES = "series";
    public static final String TITLE = "title";

    private ImageTagsHelper() {
    }

    public static List<String> getMandatoryTagsPosterVODForATV() {
        return Collections.singletonList(POSTER);
    }

    /** An episode's details prefer the poster of its series. */
    public static List<String> getOptionalTagsDetailsPosterForATV(CommonInfo info) {
        // UIUtils.isEpisodic decides the tags: an episode gets series and title, anything else
        // gets title alone.
        return UIUtils.isEpisodic(info) ? Arrays.asList(SERIES, TITLE) : Collections.singletonList(TITLE);
    }

    public static List<String> getMandatoryTagsBackgroundATV() {
        return Collections.singletonList(BACKGROUND);
    }

    public static List<String> getOptionalTagsBackgroundATV() {
        return Collections.singletonList(LANDSCAPE);
    }

    public static List<String> getMandatoryTagsEpisodeListForATV() {
        return Collections.singletonList(EPISODE);
    }

    public static List<String> getOptionalTagsEpisodeListForATV() {
        return Collections.singletonList(LANDSCAPE);
    }

    /**
     * Live TV episode lists swap the VOD episode list's pair: landscape is required and episode is
     * optional.
     */
    public static List<String> getMandatoryTagsEpisodeListLiveTvContentATV() {
        return Collections.singletonList(LANDSCAPE);
    }

    public static List<String> getOptionalTagsEpisodeListLiveTvContentATV() {
        return Collections.singletonList(EPISODE);
    }

    /**
     * The EPG uses the same pair as live TV episode lists.
     */
    public static List<String> getMandatoryTagsEPG() {
        return Collections.singletonList(LANDSCAPE);
    }

    public static List<String> getOptionalTagsEPG() {
        return Collections.singletonList(EPISODE);
    }

    public static List<String> getMandatoryTagsSimilarTitles() {
        return Collections.singletonList(POSTER);
    }

    /**
     * Delegates to the details poster method, so similar titles follow the same episodic rule.
     */
    public static List<String> getOptionalTagsSimilarTitles(CommonInfo info) {
        return getOptionalTagsDetailsPosterForATV(info);
    }

    /** The card of the next episode or title offered when playback ends. */
    public static final class Binge {
        private Binge() {
        }

        /**
         * Both Binge cards require a landscape image and differ only in their optional tags.
         */
        public static List<String> getMandatoryTags() {
            return Collections.singletonList(LANDSCAPE);
        }

        public static List<String> getOptionalTags() {
            return Collections.singletonList(TITLE);
        }

        public static List<String> getMandatoryTagsEpisodic() {
            return Collections.singletonList(LANDSCAPE);
        }

        public static List<String> getOptionalTagsEpisodic() {
            // Episodic cards add the episode tag alongside title.
            return Arrays.asList(EPISODE, TITLE);
        }
    }
}

/*
 * Builds asynchronous image requests for details posters, channel logos, episode images and
 * backgrounds. Every request goes through getImagePromise, which fills an ImageRequest.Builder
 * with the edge manager, target size, content info, image usage and mandatory and optional tag
 * lists. Some methods pair two requests by calling then on the first with the identity transformer
 * and the second promise as arguments. A separate helper checks whether a side is short of a
 * target length by no more than a fixed fraction.
 */
package com.vallenex.itvfusion.tv.yourtv;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.cachers.ImageTagsHelper;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * Tolerance used by isSideLowerWithPercentage: a side may be up to 4% of the target length
     * shorter.
     */
    private static final double FIT_IMAGE_PERCENTAGE = 0.04;

    public static Promise<ImagePromise.Result> getDetailsInfoPosterPromise(ManagerHolder managerHolder,
                                                                           int width, int height,
                                                                           CommonInfo movie, CommonInfo season, CommonInfo program) {

        // A null movie is reported as a failed promise rather than a thrown exception, so callers
        // handle it through the promise.
        if (movie == null) {
            return Promise.forError(new NullPointerException("movie can not be null!"));
        }

        Functions.F1 castTransformer = Promise.IDENTITY_TRANSFORMER;

        // The same mandatory and optional tag lists are used for season, program and movie, with
        // the optional tags derived from the movie.
        List<String> usageIds = ImageTagsHelper.getMandatoryTagsPosterVODForATV();
        List<String> optionalTags = ImageTagsHelper.getOptionalTagsDetailsPosterForATV(movie);

        Promise<ImagePromise.Result> seasonPromise = getImagePromise(managerHolder.edge, width, height,
                season, ImageUsage.DETAILS, usageIds, optionalTags);

        Promise<ImagePromise.Result> programPromise = getImagePromise(managerHolder.edge, width, height,
                program, ImageUsage.DETAILS, usageIds, optionalTags);

        Promise<ImagePromise.Result> moviePromise = getImagePromise(managerHolder.edge, width, height,
                movie, ImageUsage.DETAILS, usageIds, optionalTags);

        // without both season and program, the movie's own image is used
        if (season == null || program == null) {
            return moviePromise;
        }

        // With both season and program present, the season promise is chained with the program
        // promise and the movie promise is not part of the result.
        return seasonPromise.then(castTransformer, programPromise);
    }

    public static Promise<ImagePromise.Result> getDetailsInfoSourcePosterPromise(ManagerHolder managerHolder,
                                                                                 int width, int height,
                                                                                 CommonInfo movie) {

        if (movie == null) {
            return Promise.forError(new NullPointerException("movie can not be null!"));
        }

        // Channel-logo usage with no tags on either list.
        return getImagePromise(managerHolder.edge, width, height, movie, ImageUsage.CH_LOGO, Collections.emptySet(), Collections.emptySet());
    }

    public static Promise<ImagePromise.Result> getEpisodePromise(ManagerHolder managerHolder,
                                                                 int width, int height,
                                                                 CommonInfo info) {

        Promise<ImagePromise.Result> liveTvLoogo = getImagePromise(managerHolder.edge, width, height,
                info, ImageUsage.S_DESC, Collections.emptySet(), Collections.emptySet());

        Functions.F1 castTransformer = Promise.IDENTITY_TRANSFORMER;

        // VOD assets get the episode-list tag sets; all other content gets the live-TV tag sets.
        final Promise<ImagePromise.Result> episodePromise = getImagePromise(managerHolder.edge, width, height,
                info, ImageUsage.S_DESC,
                (info instanceof ItvVodAssetObject ? ImageTagsHelper.getMandatoryTagsEpisodeListForATV() : ImageTagsHelper.getMandatoryTagsEpisodeListLiveTvContentATV()),
                (info instanceof ItvVodAssetObject ? ImageTagsHelper.getOptionalTagsEpisodeListForATV() : ImageTagsHelper.getOptionalTagsEpisodeListLiveTvContentATV())
        );

        // For VOD the untagged description image is chained with the tagged episode promise; other
        // content returns only the tagged promise.
        return (info instanceof ItvVodAssetObject) ? liveTvLoogo.then(castTransformer, episodePromise) : episodePromise;
    }

    public static Promise<ImagePromise.Result> getBgPromise(ManagerHolder managerHolder,
                                                            CommonInfo info, int width, int height) {

        final Promise<ImagePromise.Result> bgPromise = getImagePromise(managerHolder.edge, width, height,
                info, ImageUsage.S_DESC,
                ImageTagsHelper.getMandatoryTagsBackgroundATV(),
                ImageTagsHelper.getOptionalTagsBackgroundATV()
        );

        Functions.F1 castTransformer = Promise.IDENTITY_TRANSFORMER;

        // VOD assets are chained with an untagged S_DESC image
        if (info instanceof ItvVodAssetObject) {
            Promise<ImagePromise.Result> programPromise = getImagePromise(managerHolder.edge, width, height, info, ImageUsage.S_DESC, Collections.emptySet(), Collections.emptySet());
            return bgPromise.then(castTransformer, programPromise);
        } else {
            return bgPromise;
        }
    }

    /**
     * Each call creates a new builder and a new ImagePromise; nothing is cached here.
     */
    private static ImagePromise getImagePromise(ItvEdgeManager backOffice, int width, int height, CommonInfo ci,
                                                ImageUsage usage, Collection<String> mandatoryTags,
                                                Collection<String> optionalTags) {

        ImageRequest.Builder builder = new ImageRequest.Builder(backOffice, width, height)
                .setCommonInfo(ci)
                .setImageUsage(usage)
                .addTagsMandatory(mandatoryTags)
                .addTagsOptional(optionalTags);

        return new ImagePromise(builder);
    }

    /**
     * True only when side is below sideLength by at most 4% of it; e.g. sideLength 1000 gives a
     * limit of 40, so 970 passes, 950 fails, and 1000 or more is always false.
     */
    public static boolean isSideLowerWithPercentage(int side, int sideLength) {
        if (side >= sideLength) return false;
        int diff = sideLength - side;
        return diff <= (sideLength * FIT_IMAGE_PERCENTAGE);
    }


}

package com.vallenex.android.analytics

import android.os.Bundle
import com.vallenex.android.analytics.AnalyticsEventListener.ContentSelectedStripeParams
import com.vallenex.android.backoffice.ai.AiChatManager
import com.vallenex.android.backoffice.configurables.Stripe
import com.vallenex.android.backoffice.tv.ChannelListObject
import com.vallenex.android.backoffice.vod.BingeObject
import com.vallenex.android.cachers.ImageTagsHelper
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.TvChannel
import com.vallenex.android.interfaces.TvProgram
import com.vallenex.android.utils.UIUtils
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import kotlin.math.ceil

object ContentSelectedEventComposer {

    @JvmStatic
    fun composeAICompanionEvent(asset: CommonInfo, manager: AiChatManager?): ContentSelectedEvent {

        val bundle = Bundle()
        bundle.putString(ContentSelectedStripeParams.CONTAINER_NAME.`val`(), "AI_Companion")
        bundle.putString(ContentSelectedStripeParams.CONTENT_TYPE.`val`(), AnalyticsEventListenerImpl.getContentType(asset))
        // CONTAINER_SOURCE is left out of the bundle, not set to null, when no manager is given.
        if (manager != null) {
            bundle.putString(ContentSelectedStripeParams.CONTAINER_SOURCE.`val`(), manager.contentType)
        }

        // The AI companion event is a single fullscreen item, so position, index and carousel size
        // are all fixed at 1.
        return ContentSelectedEvent(
            data = ContentSelectedObject(
                position = 1,
                index = 1,
                name = "Fullscreen_AI_Companion",
                view = "Fullscreen",
                carouselSize = 1
            ),
            stripe = null,
            asset = asset,
            stripeBundle = bundle
        )
    }

    /**
     * Creates an [ContentSelectedEvent] instance to be pushed to analytics, holding information related to a binge asset
     *
     * @param binge     The [BingeObject] to be analysed and transformed into an event
     * @return an [ContentSelectedEvent] instance to be pushed to analytics
     */
    @JvmStatic
    fun composeBingeEvent(binge: BingeObject): ContentSelectedEvent {
        // playableObject may be null here, but it is forced with !! when the event is built. A
        // binge without one throws NullPointerException.
        val asset: CommonInfo? = binge.playableObject
        val mandatoryTags: List<String>
        val optionalTags: List<String>

        // Episodic assets use their own image tag sets. Both sets are sent as comma-joined
        // strings, and an empty list gives "".
        if (UIUtils.isEpisodic(asset)) {
            mandatoryTags = ImageTagsHelper.Binge.getMandatoryTagsEpisodic()
            optionalTags = ImageTagsHelper.Binge.getOptionalTagsEpisodic()
        } else {
            mandatoryTags = ImageTagsHelper.Binge.getMandatoryTags()
            optionalTags = ImageTagsHelper.Binge.getOptionalTags()
        }

        val bundle = Bundle()
        bundle.putString(
            ContentSelectedStripeParams.CONTAINER_NAME.`val`(),
            "BingeWatching"
        )
        bundle.putString(
            ContentSelectedStripeParams.CONTENT_TYPE.`val`(),
            AnalyticsEventListenerImpl.getContentType(asset)
        )
        bundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_M.`val`(), mandatoryTags.joinToString(","))
        bundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_O.`val`(), optionalTags.joinToString(","))
        // Binge events carry no position, index or carousel size. isConsecutive picks the series
        // name, otherwise the recommendation name.
        return ContentSelectedEvent(
            ContentSelectedObject(
                position = null,
                index = null,
                name = if (binge.isConsecutive) "Fullscreen_Binge_Series" else "Fullscreen_Binge_Recommendation",
                view = "Fullscreen",
                carouselSize = null
            ),
            null,
            asset!!,
            bundle
        )
    }

    /**
     * Creates an [ContentSelectedEvent] instance to be pushed to analytics, holding information related to a schedule asset
     *
     * @param asset                     A [CommonInfo] instance related to the [ContentSelectedEvent]
     * @param channelList               A [ChannelListObject] instance
     * @param leftMostTimeSegmentMillis  The timestamp of the left most time segment.
     * @param rightMostTimeSegmentMillis The timestamp of the right most time segment.
     * @return an [ContentSelectedEvent] instance to be pushed to analytics
     */
    @JvmStatic
    fun composeScheduleEvent(
        asset: CommonInfo,
        channelList: ChannelListObject,
        leftMostTimeSegmentMillis: Long,
        rightMostTimeSegmentMillis: Long,
    ): ContentSelectedEvent {
        var carouselSize = 0

        // Returns signed minutes from now to the segment, rounded up to a multiple of 30. A
        // segment 40 minutes ahead gives ceil(40/30)*30 = 60. One 70 minutes back gives
        // ceil(-70/30)*30 = -60, because ceiling moves negative values toward zero. toMinutes
        // truncates first, so a segment 59 seconds ahead counts as 0.
        fun roundUpToNearestHalfHourMinutes(timeSegmentMillis: Long): Int {
            val currentDateTime = System.currentTimeMillis()
            val timeSegmentMinutesFromNow = TimeUnit.MILLISECONDS.toMinutes(timeSegmentMillis - currentDateTime).toDouble()
            return (ceil(timeSegmentMinutesFromNow / 30.0) * 30.0).toInt()
        }

        // Only programs get a nonzero offset. A future program is measured to the right edge and
        // an ended one to the left edge. A program airing now, or a channel, keeps 0.
        if (asset is TvProgram) {
            val s = System.currentTimeMillis()
            if (asset.startDateTime > s)
                carouselSize = roundUpToNearestHalfHourMinutes(rightMostTimeSegmentMillis)
            else if (asset.endDateTime <= s)
                carouselSize = roundUpToNearestHalfHourMinutes(leftMostTimeSegmentMillis)
        }

        // A filtered channel list is tagged "EPG_" followed by its name; the full list is plain
        // "EPG".
        val view =
            if (!channelList.isAllChannels) "EPG_" + channelList.name else "EPG"

        // A channel stands for itself. Any asset that is neither TvChannel nor TvProgram fails
        // this cast with ClassCastException.
        val commonInfo = if (asset is TvChannel) asset else (asset as TvProgram).channel

        val bundle = Bundle()
        bundle.putString(ContentSelectedStripeParams.CONTAINER_NAME.`val`(), commonInfo.getTitle())
        bundle.putString(
            ContentSelectedStripeParams.CONTENT_TYPE.`val`(),
            AnalyticsEventListenerImpl.getContentType(asset)
        )
        bundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_M.`val`(), ImageTagsHelper.getMandatoryTagsEPG().joinToString(","))
        bundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_O.`val`(), ImageTagsHelper.getOptionalTagsEPG().joinToString(","))
        // Here position carries the channel number and index carries the half-hour offset, not a
        // list position.
        return ContentSelectedEvent(
            ContentSelectedObject(
                position = commonInfo.getChannelIntNumber(),
                index = carouselSize,
                name = view,
                view = "EPG",
                carouselSize = null
            ),
            null,
            asset,
            bundle
        )
    }

    /**
     * Creates an [ContentSelectedEvent] instance to be pushed to analytics, holding information related to a similar asset
     *
     * @param asset     A [CommonInfo] instance related to the [ContentSelectedEvent]
     * @param assetIndex            Index of content
     * @param listSize         List size
     * @return an [ContentSelectedEvent] instance to be pushed to analytics
     */
    @JvmStatic
    fun composeSimilarEvent(asset: CommonInfo, assetIndex: Int, listSize: Int): ContentSelectedEvent {
        val bundle = Bundle()
        bundle.putString(ContentSelectedStripeParams.CONTAINER_NAME.`val`(), "SimilarTitles")
        bundle.putString(
            ContentSelectedStripeParams.IMAGE_TAGS_M.`val`(),
            ImageTagsHelper.getMandatoryTagsSimilarTitles().joinToString(",")
        )
        bundle.putString(
            ContentSelectedStripeParams.IMAGE_TAGS_O.`val`(),
            ImageTagsHelper.getOptionalTagsSimilarTitles(asset).joinToString(",")
        )
        bundle.putString(
            ContentSelectedStripeParams.CONTENT_TYPE.`val`(),
            AnalyticsEventListenerImpl.getContentType(asset)
        )
        bundle.putString(ContentSelectedStripeParams.CONTAINER_ORIENTATION.`val`(), "Portrait")
        bundle.putString(ContentSelectedStripeParams.CONTAINER_CONTENT_TITLE.`val`(), "On")
        // CONTAINER_SOURCE repeats the content type in this event.
        bundle.putString(
            ContentSelectedStripeParams.CONTAINER_SOURCE.`val`(),
            AnalyticsEventListenerImpl.getContentType(asset)
        )
        bundle.putString(ContentSelectedStripeParams.STRIPE_STYLE.`val`(), "Regular")
        bundle.putString(
            ContentSelectedStripeParams.CONTAINER_CONTENT_INFO.`val`(),
            "All On"
        )
        bundle.putString(
            ContentSelectedStripeParams.CONTAINER_POSTER_SCALING.`val`(),
            "Medium"
        )

        // Same naming as composeOtherWaysToWatchEvent: "DIP_" plus the content type, with
        // "_Episode" appended for episodic assets.
        val name =
            "DIP_" + AnalyticsEventListenerImpl.getContentType(asset) + (if (UIUtils.isEpisodic(asset)) "_Episode" else "")
        return ContentSelectedEvent(
            ContentSelectedObject(
                position = null,
                index = assetIndex,
                name = name,
                view = "DIP",
                carouselSize = listSize
            ),
            null,
            asset,
            bundle
        )
    }

    /**
     * Creates an [ContentSelectedEvent] instance to be pushed to analytics, holding information related to an episode list asset
     *
     * @param asset     A [CommonInfo] instance related to the [ContentSelectedEvent]
     * @param assetIndex            Index of content
     * @param listSize         List size
     * @return an [ContentSelectedEvent] instance to be pushed to analytics
     */
    @JvmStatic
    fun composeEpisodeListEvent(asset: CommonInfo, assetIndex: Int, listSize: Int): ContentSelectedEvent {
        val bundle = Bundle()
        val contentType = AnalyticsEventListenerImpl.getContentType(asset)
        // Same name pattern as composeEpisodesEvent. Here index and list size come from the
        // caller, while position stays 1.
        val name = "EpisodesList_$contentType"

        bundle.putString(ContentSelectedStripeParams.CONTAINER_NAME.`val`(), "Episode")
        bundle.putString(ContentSelectedStripeParams.CONTENT_TYPE.`val`(), contentType)
        bundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_M.`val`(), "NoText")
        bundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_O.`val`(), "16x9")

        return ContentSelectedEvent(
            ContentSelectedObject(
                position = 1,
                index = assetIndex,
                name = name,
                view = "DIP",
                carouselSize = listSize
            ),
            null,
            asset,
            bundle
        )
    }

    /**
     * Creates an [ContentSelectedEvent] instance to be pushed to analytics, holding information related to the other ways to watch screen
     *
     * @param asset The [CommonInfo] instance related to the [ContentSelectedEvent]
     * @param assetIndex        Index of content
     * @param listSize     List size
     * @return an [ContentSelectedEvent] instance to be pushed to analytics
     */
    @JvmStatic
    fun composeOtherWaysToWatchEvent(asset: CommonInfo, assetIndex: Int, listSize: Int): ContentSelectedEvent {
        val bundle = Bundle()
        val name =
            "DIP_" + AnalyticsEventListenerImpl.getContentType(asset) + (if (UIUtils.isEpisodic(asset)) "_Episode" else "")
        bundle.putString(ContentSelectedStripeParams.CONTAINER_NAME.`val`(), "OtherWaysToWatch")
        bundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_M.`val`(), "CH_LOGO")
        bundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_O.`val`(), "CH_LOGO")
        bundle.putString(
            ContentSelectedStripeParams.CONTENT_TYPE.`val`(),
            AnalyticsEventListenerImpl.getContentType(asset)
        )
        bundle.putString(ContentSelectedStripeParams.CONTAINER_ORIENTATION.`val`(), "Portrait")
        bundle.putString(ContentSelectedStripeParams.CONTAINER_CONTENT_TITLE.`val`(), "On")
        bundle.putString(ContentSelectedStripeParams.STRIPE_STYLE.`val`(), "Regular")
        bundle.putString(
            ContentSelectedStripeParams.CONTAINER_CONTENT_INFO.`val`(),
            "All On"
        )
        bundle.putString(
            ContentSelectedStripeParams.CONTAINER_POSTER_SCALING.`val`(),
            "Medium"
        )

        return ContentSelectedEvent(
            ContentSelectedObject(
                position = null,
                index = assetIndex,
                name = name,
                view = "DIP",
                carouselSize = listSize
            ),
            null,
            asset,
            bundle
        )
    }

    /**
     * Builds a fullscreen recently-watched event. Its bundle carries only the container name and
     * the image tags, with no content type.
     */
    @JvmStatic
    fun composeRecentlyWatchedEvent(asset: CommonInfo, assetIndex: Int, listSize: Int): ContentSelectedEvent {
        val bundle = Bundle()

        bundle.putString(ContentSelectedStripeParams.CONTAINER_NAME.`val`(), "Recently_Watched")
        bundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_M.`val`(), "CH_LOGO")
        bundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_O.`val`(), "CH_LOGO")

        return ContentSelectedEvent(
            ContentSelectedObject(
                position = 1,
                index = assetIndex,
                name = "Fullscreen_Recently_Watched",
                view = "Fullscreen",
                carouselSize = listSize
            ),
            null,
            asset,
            bundle
        )
    }

    /**
     * Creates an [ContentSelectedEvent] instance to be pushed to analytics, holding information related to the episodes screen
     *
     * @param asset The [CommonInfo] instance related to the [ContentSelectedEvent]
     * @return an [ContentSelectedEvent] instance to be pushed to analytics
     */
    @JvmStatic
    fun composeEpisodesEvent(asset: CommonInfo): ContentSelectedEvent {
        val bundle = Bundle()
        val contentType = AnalyticsEventListenerImpl.getContentType(asset)
        val name = "EpisodesList_$contentType"

        // No CONTAINER_NAME is set. The episodes screen is identified by view and name alone, with
        // position, index and size fixed at 1.
        bundle.putString(ContentSelectedStripeParams.CONTENT_TYPE.`val`(), contentType)
        bundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_M.`val`(), "Horizontal")
        bundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_O.`val`(), "16x9")

        return ContentSelectedEvent(
            ContentSelectedObject(
                position = 1,
                index = 1,
                name = name,
                view = "EpisodesList",
                carouselSize = 1
            ),
            null,
            asset,
            bundle
        )
    }

    /**
     * Creates an [ContentSelectedEvent] instance to be pushed to analytics
     *
     * @param obj   A [ContentSelectedObject] holding info about the position, index, name etc related to this event
     * @param stripe     A [Stripe] instance related to the event
     * @param asset The [CommonInfo] instance related to the [ContentSelectedEvent]
     * @return an [ContentSelectedEvent] instance to be pushed to analytics
     */
    @JvmStatic
    fun composeAssetEvent(obj: ContentSelectedObject?, stripe: Stripe?, asset: CommonInfo): ContentSelectedEvent {
        // No bundle is built, so stripeBundle stays null. Both obj and stripe may be null as
        // passed.
        return ContentSelectedEvent(obj, stripe, asset, null)
    }
}

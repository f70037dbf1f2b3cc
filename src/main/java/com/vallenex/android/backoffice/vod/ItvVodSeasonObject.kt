/*
 * Holds a season of a series: its number and suggested starting episode come from JSON, and its
 * episodes load page by page through the VOD pager of ItvParentObject. Each time the pager's
 * content changes, contentUpdated replaces episodeList with the asset items in that content.
 * ItvVodAssetObject looks itself up in this list to find the next and previous episodes. Only the
 * number and offset go into the parcel, after the superclass's fields, so a season read back from
 * a parcel starts with an empty list.
 */
package com.vallenex.android.backoffice.vod

import android.os.Parcel
import android.os.Parcelable
import com.vallenex.android.ItvJSONParser
import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvSession
import com.vallenex.android.PagerPromise
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.ResponseDataMapper
import org.json.JSONObject

/**
 * A season of a series: its number, and its episodes, paged from its children uri; the episodes that arrived so far
 * are its episode list.
 */
class ItvVodSeasonObject : ItvParentObject {
    var seasonNumber = 0
        private set

    /** The index of the episode to show first (0-based; the backend's suggIdx is 1-based). */
    var suggestedEpisodeCurrentOffset = 0
        private set

    var episodeList: List<ItvVodAssetObject> = emptyList()
        private set

    constructor(parser: ItvJSONParser<*>?, json: JSONObject?) : super(parser, json)

    constructor(input: Parcel) : super(input) {
        // Read in the same order writeToParcel writes them.
        seasonNumber = input.readInt()
        suggestedEpisodeCurrentOffset = input.readInt()
    }

    override fun parse(parser: ItvJSONParser<*>?, json: JSONObject, mapper: ResponseDataMapper) {
        super.parse(parser, json, mapper)
        seasonNumber = mapper.valueFor(parser, json, "EpisodicUnit.season_number", 0)
        // For example, a suggested_index of 3 gives offset 2, while a missing key (default 0) and
        // a value of 1 both give 0, because maxOf keeps the offset from going negative.
        suggestedEpisodeCurrentOffset = maxOf(0, mapper.valueFor(parser, json, "SeasonUnit.suggested_index", 0) - 1)
    }

    override fun makePagerFactory(): PagerPromise.PageFactory<List<CommonInfo>> {
        return object : ItvParentObject.VODPagerFactory(ItvSession.getInstance(), this) {
            override fun contentUpdated(content: List<CommonInfo>?, pagerPromise: PagerPromise<List<CommonInfo>>) {
                // Non-asset items are dropped and null content empties the list. Each update
                // replaces the list with the whole content passed in rather than appending to it.
                episodeList = content?.filterIsInstance<ItvVodAssetObject>() ?: emptyList()
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(seasonNumber)
        dest.writeInt(suggestedEpisodeCurrentOffset)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ItvVodSeasonObject> = object : Parcelable.Creator<ItvVodSeasonObject> {
            override fun createFromParcel(input: Parcel) = ItvVodSeasonObject(input)
            override fun newArray(size: Int): Array<ItvVodSeasonObject?> = arrayOfNulls(size)
        }
    }
}

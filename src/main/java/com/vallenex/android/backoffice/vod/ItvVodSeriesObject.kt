/*
 * Models a VOD series as a parent object that carries a genre unit, release year, a suggested
 * season index and its list of seasons. Seasons arrive through the pager: makePagerFactory builds
 * a factory whose page 0 calls getAllSeasons, and contentUpdated passes the result to
 * replaceAllSeasons. getAllSeasons first fetches and parses the series details when the children
 * URL is empty, then lists the children and parses each entry as an ItvVodSeasonObject. The
 * suggested index is read both in parse and from the "series" object of the listing, always stored
 * zero-based and clamped to at least 0. Parceling writes and reads genre, year and index after the
 * parent's own data, in one fixed order.
 */
package com.vallenex.android.backoffice.vod

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.vallenex.android.ItvCommonObject
import com.vallenex.android.ItvJSONParser
import com.vallenex.android.ItvList
import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvSession
import com.vallenex.android.PagerPromise
import com.vallenex.android.backoffice.GenreFactory
import com.vallenex.android.backoffice.ItvEdgeManager
import com.vallenex.android.constants.ItvObjectType
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.Genre
import com.vallenex.android.interfaces.GenreUnit
import com.vallenex.android.interfaces.ResponseDataMapper
import com.vallenex.android.interfaces.impl.GenreImpl
import com.vallenex.android.throwables.EdgeCommException
import com.vallenex.android.throwables.ParentallyRestrictedException
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Serial representation.
 *
 */
class ItvVodSeriesObject : ItvParentObject, Genre {
     /**
      * Zero-based; stays -1 for objects built from a URI or by the copy constructor until parse or
      * getAllSeasons sets it.
      */
     var suggestedSeasonIdx = -1
        private set

    var seasonsList: List<ItvVodSeasonObject> = emptyList()
        private set

    private var mGenre: GenreUnit? = null

    var releasedYear: String? = null

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Constructor
     *
     * @param input parcel from parcelable
     */
    constructor(input: Parcel) : super(input) {
        // Reads must follow the order used in writeToParcel: genre, then year, then index.
        mGenre = input.readParcelable<Parcelable>(GenreImpl::class.java.classLoader) as GenreUnit?
        releasedYear = input.readString()
        suggestedSeasonIdx = input.readInt()
    }

    constructor(parser: ItvJSONParser<*>?, json: JSONObject?) : super(parser, json)

    override fun parse(parser: ItvJSONParser<*>?, json: JSONObject, mapper: ResponseDataMapper) {
        super.parse(parser, json, mapper)
        mGenre = GenreFactory.newUnit(parser, json)

        releasedYear = json.optString("releasedYear")
        // The value is one-based, so suggIdx 3 gives 2, while suggIdx 1, 0 or a missing key (0 - 1
        // = -1) all end as 0.
        suggestedSeasonIdx = json.optInt("suggIdx", 0) - 1
        if (suggestedSeasonIdx <= 0) {
            suggestedSeasonIdx = 0
        }
    }

    /**
     * Copy constructor. Should be used to intentionally copy the serial object.
     *
     * @param old
     */
    constructor(old: ItvVodSeriesObject) : super(ItvObjectType.VOD_SERIES) {
        uri = old.uri
        setExternalSourceType(old.externalSourceType)
        setCommonInfo(old.commonInfoUnit)
        parentallyRestrictedUnit = old.parentallyRestrictedUnit
        mGenre = GenreImpl(old.mGenre)
        releasedYear = old.releasedYear
        if (!old.seasonsList.isEmpty()) {
            seasonsList = ArrayList(old.seasonsList)
        }
    }

    /**
     * Constructor. Will create object by given URI.
     *
     * @param uri
     */
    constructor(uri: String) : super(ItvObjectType.VOD_SERIES) {
        // Only the URI is set; details and seasons come later through parse or getAllSeasons.
        setUri(uri)
    }

    /**
     * clear seasons list to empty list
     */
    fun clearSeasons() {
        seasonsList = emptyList()
    }

    /**
     * Replace all seasons with the replaceSeasonsList
     */
    internal fun replaceAllSeasons(replaceSeasonsList: List<ItvVodSeasonObject>) {
        // When the suggested index lies past the loaded seasons, for example index 5 with 3
        // seasons, the index is passed to the paging promise's itemHit.
        seasonsList = replaceSeasonsList
        if (suggestedSeasonIdx >= seasonsList.size) {
            pagingPromise.itemHit(suggestedSeasonIdx)
        }
    }

    /**
     * @return pager factory for serial's seasons
     */
    override fun makePagerFactory(): PagerPromise.PageFactory<List<CommonInfo>> {
        val session = ItvSession.getInstance()
        return object : ItvParentObject.VODPagerFactory(session, this) {
            @Throws(Throwable::class)
            override suspend fun suspendGetPage(page: Int,
                                                pageSize: Int,
                                                currentContent: List<CommonInfo>,
                                                skippedItemsCount: AtomicInteger): List<CommonInfo> =
                if (page == 0) {
                    getAllSeasons(filterRestricted, session.edgeManager)
                } else {
                    throw IllegalArgumentException("All seasons are returned on page 0!")
                }

            override fun contentUpdated(content: List<CommonInfo>?, pagerPromise: PagerPromise<List<CommonInfo>>) {
                replaceAllSeasons(content as List<ItvVodSeasonObject>)
            }

        }
    }

    /**
     * Returns all seasons for this series
     * @param isLocked - passed on to the paging request
     * @param edge - edge manager
     */
    @Throws(EdgeCommException::class, IOException::class, NoSuchMethodException::class, InstantiationException::class,
        IllegalAccessException::class, JSONException::class, ParentallyRestrictedException::class, InterruptedException::class)
    /**
     * edge must be non-null, since both the details fetch and the listing use it through !!.
     */
    internal suspend fun getAllSeasons(isLocked: Boolean, edge: ItvEdgeManager?): List<CommonInfo> {
        val result = ItvList<CommonInfo>()

        // An empty children URL means the details were never loaded, so this fetches and parses
        // them; parse also resets genre, year and suggested index.
        if (TextUtils.isEmpty(children)) {
            parse(ItvJSONParser.getInstance(javaClass), edge!!.getDetails(this) as JSONObject, ItvCommonObject.RESP_MAPPER)
        }

        // isLocked is passed to the paging postfix, and the listing always asks for page 0.
        val pagingPostfix = edge!!.getPagingPostfixWithParams(0, isLocked, 1000, true, true, false, null , null)
        edge.suspendListByUrl(children, pagingPostfix).also {jsonObjectData ->
            val jsonResults = jsonObjectData as JSONObject
            // A response with no "content" array leaves the result empty.
            jsonResults.optJSONArray("content")?.let {
                result.parseFromJSONArray(it, ItvVodSeasonObject::class.java, ItvList.NO_IGNORE_TYPES)
            }

            // An empty result counts as an error only for a restricted series; an unrestricted
            // series with no seasons returns an empty list.
            if (result.isEmpty() && this.isRestricted) {
                throw ParentallyRestrictedException("Serial is restricted")
            }

            // Same one-based to zero-based conversion and clamp as in parse.
            jsonResults.optJSONObject("series")?.let {
                suggestedSeasonIdx = it.optInt("suggIdx", 0) - 1
                if (suggestedSeasonIdx <= 0) {
                    suggestedSeasonIdx = 0
                }
            }

        }
        return result
    }

    override fun getGenreUnit(): GenreUnit {
        // Throws NullPointerException while no genre unit has been set.
        return mGenre!!
    }

    override fun setGenreUnit(unit: GenreUnit) {
        mGenre = unit
    }

    /**
     * Field order here must match the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(mGenre as Parcelable?, flags)
        dest.writeString(releasedYear)
        dest.writeInt(suggestedSeasonIdx)
    }

    override fun hasOwnImage(): Boolean {
        // Always true: a series supplies its own image.
        return true
    }

    companion object {
        private const val TAG = "ItvVodSeriesObject"

        /**
         * Rebuilds series objects from a parcel through the Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ItvVodSeriesObject> = object : Parcelable.Creator<ItvVodSeriesObject> {
            override fun createFromParcel(input: Parcel): ItvVodSeriesObject {
                return ItvVodSeriesObject(input)
            }

            override fun newArray(size: Int): Array<ItvVodSeriesObject?> {
                return arrayOfNulls(size)
            }
        }
    }
}

package com.vallenex.android

import com.vallenex.android.constants.ItvObjectType
import java.net.URLEncoder

/**
 * The titles like a content, as a parent whose children are the similar-content collection of its id
 * (vod.similar); the content's type, and whether it is a pay-per-view event, go along with the request.
 */
class SimilarObject(contentType: ItvObjectType?, id: String?, isPPV: Boolean) : ItvParentObject(contentType) {
    init {
        uri = "collection://vod.similar?id=${URLEncoder.encode(id ?: "", "UTF-8")}&type=${contentType?.name ?: ""}&ppv=$isPPV"
    }
}

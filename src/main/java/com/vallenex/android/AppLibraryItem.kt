package com.vallenex.android

import android.content.Context
import com.vallenex.android.backoffice.ItvEdgeManager
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.utils.async.Promise
import org.json.JSONObject

/** An application of the operator's app library (edge-cache.getExternalAppConfig: {id, name, packageName, image}). */
open class AppLibraryItem(json: JSONObject) : ItvCommonObject() {
    val id: String = json.optString("id")
    val name: String = json.optString("name")
    val packageName: String = json.optString("packageName")
    val image: Image = Image(json.optString("image"))

    /** The app's picture. */
    class Image(val url: String)

    override fun getContentId(): String = id

    override fun getTitle(): String = name

    /** The app library as a category: for a stripe, for the on-demand storefront, or all of it. */
    class AppLibraryRoot(context: Context, val isStripe: Boolean, val isVod: Boolean) : ItvParentObject() {
        override fun makePagerFactory(): PagerPromise.PageFactory<List<CommonInfo>> =
            ItvSession.getInstance().makePagerFactory<CommonInfo, AppLibraryRoot> { start, pageSize ->
                ItvSession.getInstance().sessionData!!.getApplicationLibraryItems().then { apps ->
                    apps!!.drop(start).take(pageSize)
                }
            }
    }

    companion object {
        /** The operator's app library. */
        @JvmStatic
        suspend fun getApplicationLibrary(edge: ItvEdgeManager): List<AppLibraryItem> {
            val apps = edge.suspendRequestM11Array("edge-cache", "getExternalAppConfig", null)
            return (0 until apps.length()).mapNotNull { apps.optJSONObject(it) }.map { AppLibraryItem(it) }
        }
    }
}

package com.vallenex.android

import com.vallenex.android.backoffice.ItvEdgeManager
import com.vallenex.android.constants.ItvObjectType
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.utils.async.Promise
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Base of the session's data managers: the session and edge manager they ask, the details of an item fetched
 * and parsed by its content type, their own queued work, and the update listener they notify.
 */
abstract class AbsDataManager(val session: ItvSession, @get:JvmName("edgeManager") val edgeManager: ItvEdgeManager) :
    MultithreadedExecutor() {

    /** The edge manager, for the managers that ask for it by its getter. */
    fun getEdgeManager(): ItvEdgeManager = edgeManager

    /** The item's details from the backend, parsed by [parse]. */
    @Throws(Exception::class)
    open suspend fun <T : CommonInfo> get(parent: CommonInfo?): T? = parse(edgeManager.getDetails(parent!!))

    /** An item from its JSON: the class its contentType names. */
    open fun <T : CommonInfo> parse(parent: JSONObject): T? {
        @Suppress("UNCHECKED_CAST")
        return ItvJSONParser.parse(ItvObjectType.valueOf(parent.getString("contentType")).defaultClass, parent) as T?
    }

    open fun invalidateCache() {}

    override fun cleanup() {
        shutdownExecutor()
    }

    /** Tells the registered listener, on the UI thread, that this manager's data changed or failed. */
    fun notifyForUpdate(item: CommonInfo?, error: Exception?) {
        Promise.HANDLER.post { listener?.get()?.onDataManagerUpdate(this, item, error) }
    }

    companion object {
        private var listener: WeakReference<DataUpdateListener>? = null

        /** The content at the uri, read from the backend; it waits for the answer, so not on the main thread. */
        @JvmStatic
        @Throws(Exception::class)
        fun get(uri: String, edge: ItvEdgeManager): CommonInfo? = edge.getDetailsPromiseByUri(uri).await()

        @JvmStatic
        fun setDataUpdateListener(dataUpdateListener: DataUpdateListener?) {
            listener = dataUpdateListener?.let { WeakReference(it) }
        }
    }
}

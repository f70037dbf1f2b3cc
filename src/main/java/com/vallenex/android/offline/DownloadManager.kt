package com.vallenex.android.offline

import com.vallenex.android.backoffice.configurables.VideoQualityLevel
import com.vallenex.android.backoffice.session.SessionDataManager

/** The downloads' side of the session: the quality levels that content can be downloaded in. */
class DownloadManager(private val sessionData: SessionDataManager) {
    /** The operator's video quality levels once the session has them; none before (or when they failed). */
    fun getVideoQualityLevels(): List<VideoQualityLevel> {
        val promise = sessionData.getVideoQualityLevelsPromise() ?: return emptyList()
        return if (promise.isFinished) runCatching { promise.future.get() }.getOrNull() ?: emptyList() else emptyList()
    }
}

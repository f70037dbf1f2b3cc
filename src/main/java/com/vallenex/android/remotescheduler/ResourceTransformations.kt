package com.vallenex.android.remotescheduler

import com.vallenex.android.constants.ScheduleStatus
import com.vallenex.android.BaseResponseDataMapper.Transformation

/*
 * The steps that the recordings' response mapper (RecordingsDataManager_v3.RecordChunkDataMapper)
 * applies to values of the `rs` answers before its readers get them (null: the answer lacks the
 * value). Two steps set on one key run in order, each on the result of the one before.
 *
 * A resource's `protocolInfo` names its protocol and, after a colon, its encryption:
 * "DASH:WIDEVINE", "HLS_PCA:None", or "HLS" when it names no encryption.
 */

/** The protocol of a resource's protocolInfo: "DASH:WIDEVINE" gives "DASH". */
class ResourceProtocolTransformation : Transformation {
    override fun transform(arg: Any?): Any? = arg?.toString()?.substringBefore(':')?.trim()
}

/** The encryption of a resource's protocolInfo: "DASH:WIDEVINE" gives "WIDEVINE"; null if none is named. */
class ResourceEncryptionTransformation : Transformation {
    override fun transform(arg: Any?): Any? {
        val info = arg?.toString() ?: return null
        return if (':' in info) info.substringAfter(':').trim().ifEmpty { null } else null
    }
}

/** After ResourceEncryptionTransformation: a resource that names no encryption is not encrypted ("None"). */
class ResourceEncryptionFallbackTransformation : Transformation {
    override fun transform(arg: Any?): Any? = arg ?: "None"
}

/**
 * A task's `state` or an asset's `status` as a ScheduleStatus: the name of a status (any case), or
 * the task states that `rs.editTask` sets, where "DISABLED" is TASK_DISABLED; anything else
 * (such as "ENABLED", a scheduled task) is the given default.
 */
class ScheduleStatusTransformation(private val defaultStatus: ScheduleStatus) : Transformation {
    override fun transform(arg: Any?): Any? {
        val state = arg?.toString()?.trim() ?: return defaultStatus
        if (state.equals("DISABLED", ignoreCase = true)) return ScheduleStatus.TASK_DISABLED
        return ScheduleStatus.entries.firstOrNull { it.name.equals(state, ignoreCase = true) } ?: defaultStatus
    }
}

/**
 * The start of a task from its `taskId`, which ends with the task's start in ms since the epoch
 * ("sched-7:1700000000000"); 0 when it ends with no digits.
 */
class TaskStartTransformation : Transformation {
    override fun transform(arg: Any?): Any? = arg?.toString()?.takeLastWhile { it.isDigit() }?.toLongOrNull() ?: 0L
}

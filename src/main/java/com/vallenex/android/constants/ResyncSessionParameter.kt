package com.vallenex.android.constants

import com.vallenex.android.backoffice.MigrationData

/** How a session resync is asked for: at once, after the resync delay, or for a customer moved elsewhere. */
sealed class ResyncSessionParameter {
    object Immediate : ResyncSessionParameter()
    object Delayed : ResyncSessionParameter()
    class CustomerMigrated(val migrationData: MigrationData) : ResyncSessionParameter()
}

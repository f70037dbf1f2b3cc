package com.vallenex.android.backoffice

import org.json.JSONObject

/** The customer moved to another account of the backend: the resync command names the new customer. */
class MigrationData(val customerId: String) {
    companion object {
        /** The data of the command, or null when it names no customer. */
        fun parse(json: JSONObject?): MigrationData? =
            json?.optString("customerId")?.takeIf { it.isNotEmpty() }?.let { MigrationData(it) }
    }
}

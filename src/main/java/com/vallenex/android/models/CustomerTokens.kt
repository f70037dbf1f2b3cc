package com.vallenex.android.models

import org.json.JSONObject

/**
 * The tokens the backend hands the customer for outside services (the customer's `tokens`
 * object: service name to token), valid until the customer's `refreshAfter`.
 */
class CustomerTokens(json: JSONObject?) {
    val tokens: Map<String, String> = json?.keys()?.asSequence()?.associateWith { json.optString(it) } ?: emptyMap()

    operator fun get(name: String): String? = tokens[name]
}

package com.vallenex.android.utils

import java.net.URLEncoder

object KTUtils {
    /**
     * The uri of an SDK collection ("collection://<namespace>.<name>?key=value&...") with each
     * query value URL-encoded, so that ids with reserved characters stay one value.
     */
    @JvmStatic
    fun encodeSDKCollectionQuery(uri: String): String {
        val q = uri.indexOf('?')
        if (q < 0) return uri
        val query = uri.substring(q + 1).split('&').joinToString("&") { pair ->
            val eq = pair.indexOf('=')
            if (eq < 0) pair else pair.substring(0, eq + 1) + URLEncoder.encode(pair.substring(eq + 1), "UTF-8")
        }
        return uri.substring(0, q + 1) + query
    }

    /**
     * Sets the header to the template with its placeholders ("\$customerId\$", ...) replaced by
     * their values; an empty result removes the header.
     */
    @JvmStatic
    fun setHTTPHeader(headers: MutableMap<String, String>, values: Map<String, String?>, name: String, template: String?) {
        var value = template ?: ""
        for ((placeholder, replacement) in values) value = value.replace(placeholder, replacement ?: "")
        if (value.isEmpty()) headers.remove(name) else headers[name] = value
    }
}

package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils
import java.net.URLEncoder

/**
 * Appends the definition's "params" (name -> value or projection) to the image URL as query
 * parameters: "http://i/a.png" with {params: {w: 320}} gives "http://i/a.png?w=320".
 */
object ImageUrl : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        val url = input as? String ?: return null
        val params = (Utils.getByKey(definition, "params") as? Map<*, *>)?.mapNotNull { (k, v) ->
            val value = if (v is Map<*, *>) projector.project(input, v, options) else v
            value?.let { "$k=" + URLEncoder.encode(Utils.prettyNumber(it).toString(), "UTF-8") }
        }.orEmpty()
        if (params.isEmpty()) return url
        return url + (if (url.contains("?")) "&" else "?") + params.joinToString("&")
    }
}

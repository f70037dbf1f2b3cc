/*
 * Decodes a percent-encoded string as UTF-8 form data, so a plus sign becomes a space. Inputs that
 * are not strings pass unchanged.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import java.net.URLDecoder

/** URL-decodes a string; other inputs pass unchanged. */
object UrlDecode : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? =
        (input as? String)?.let { URLDecoder.decode(it, "UTF-8") } ?: input
}

/*
 * Encodes any non-null input's text as UTF-8 form data: "a b&c" becomes "a+b%26c", with spaces as
 * plus signs.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import java.net.URLEncoder

/** URL-encodes the input's text; null stays null. */
object UrlEncode : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? =
        input?.let { URLEncoder.encode(it.toString(), "UTF-8") }
}

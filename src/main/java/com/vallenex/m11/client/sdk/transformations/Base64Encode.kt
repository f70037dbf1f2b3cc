/*
 * Encodes the input's toString() text as a base64 string, and null input stays null.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import io.ktor.util.encodeBase64

/**
 * Encodes current object as base64 string
 */
object Base64Encode : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        return input?.let { it.toString().encodeBase64() }
    }
}

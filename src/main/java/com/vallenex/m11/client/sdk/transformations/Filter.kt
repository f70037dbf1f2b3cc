/*
 * Wraps non-null input through asArray and hands it to projector.filter with the definition's
 * "condition" key or the definition itself; null input is passed on as null.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

object Filter : Transform {

    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        val inputList = input?.let{Utils.asArray(it)}
        val condition = Utils.getByKey(definition, "condition") ?: definition
        return projector.filter(inputList, condition, options)
    }
}

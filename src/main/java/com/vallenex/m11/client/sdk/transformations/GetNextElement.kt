/*
 * Returns the element after the one the projector finds for the condition. When the match is last,
 * or nothing matches, the first element is returned; non-list or empty input gives null.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

object GetNextElement : Transform {

    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        if (input !is List<*>) {
            return null
        }

        if (input.isEmpty()) {
            return null
        }

        val condition = Utils.getByKey(definition, "condition") ?: definition

        val element = projector.find(input, condition, options)

        // indexOf finds the first equal element, so when duplicates exist the successor of the
        // earliest one is returned.
        val elementIndex = input.indexOf(element)

        return if (elementIndex == -1) {
            input.first()
        } else {
            if (elementIndex == input.size-1) {
                input.first() //circular buffer
            } else {
                input[elementIndex+1]
            }
        }
    }

}

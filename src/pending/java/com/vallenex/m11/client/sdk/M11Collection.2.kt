package com.vallenex.m11.client.sdk

import com.vallenex.m11.client.sdk.validate.DefinitionError

import io.ktor.util.date.getTimeMillis

private const val LOCAL_DEBUG = false

internal fun getCollectionQualifiedName(definition: Document): String {
    return "${definition["namespace"]}.${definition["name"]}"
}

internal fun joinData(leftSide: Any?, rightSide: List<*>, definition: Document): Any? {
    // A missing type means a full outer join. Only "outer" accepts a left side that is not a list.
    val type = definition["type"] ?: "full"
    // The delegates read "left" and "right" from the definition so their presence can be checked
    // before any join runs.
    val left: Any? by definition
    val right: Any? by definition

    if (left == null) {
        DefinitionError.throwDefinition("Invalid join. Missing left side", "collection")
    }

    if (right == null) {
        DefinitionError.throwDefinition("Invalid join. Missing right side", "collection")
    }

    return when (type) {
        "full" -> joinFullOuter(leftSide as List<*>, rightSide, definition)
        "outer" -> joinLeftOuter(leftSide, rightSide, definition)
        "inner" -> joinInner(leftSide as List<*>, rightSide, definition)
        else -> DefinitionError.throwDefinition("Unknown join type \"$type\"", "collection")
    }
}

private fun joinFullOuter(left: List<*>, right: List<*>, definition: Document): List<Any> {
    val leftDefinition = definition["left"] as Document
    val rightDefinition = definition["right"] as Document

    val leftAlias = leftDefinition["alias"] ?: "left"
    val rightAlias = rightDefinition["alias"] ?: "right"

    val leftKeysPaths = getKeysPaths(leftDefinition)
    val rightKeysPaths = getKeysPaths(rightDefinition)
    val result = mutableListOf<Any>()

    // Loop through left items, pairing each with its first matching right item
    left.forEach { leftItem ->
        val leftKeys = getKeys(leftItem, leftKeysPaths)
        var noMatch = true

        for (rightItem in right) {
            val rightKeys = getKeys(rightItem, rightKeysPaths)

            // Only the first matching right item is paired, because of the break below. A left
            // item never produces more than one row here, unlike in joinLeftOuter and joinInner.
            if (matchKeys(leftKeys, rightKeys)) {
                noMatch = false

                result.add(mapOf(
                    leftAlias to leftItem,
                    rightAlias to rightItem
                ))
                break
            }
        }

        if (noMatch) {
            result.add(mapOf(
                leftAlias to leftItem,
                rightAlias to null
            ))
        }
    }

    // Loop through right items
    right.forEach { rightItem ->
        val rightKeys = getKeys(rightItem, rightKeysPaths)
        var noMatch = true

        for (leftItem in left) {
            val leftKeys = getKeys(leftItem, leftKeysPaths)

            // This pass only adds right items that matched no left item. Matched right items were
            // already emitted by the left pass, so they are not duplicated.
            if (matchKeys(rightKeys, leftKeys)) {
                noMatch = false
                break
            }
        }

        if (noMatch) {
            result.add(mapOf(
                leftAlias to null,
                rightAlias to rightItem
            ))
        }
    }

    return result
}

private fun joinLeftOuter(left: Any?, right: List<*>, definition: Document): Any? {
    val leftDefinition = definition["left"] as Document
    val rightDefinition = definition["right"] as Document

    val leftAlias = leftDefinition["alias"] ?: "left"
    val rightAlias = rightDefinition["alias"] ?: "right"

    val leftKeysPaths = getKeysPaths(leftDefinition)
    val rightKeysPaths = getKeysPaths(rightDefinition)
    val result = mutableListOf<Any>()

    // A single left item is joined as a one-item list and unwrapped again
    if (left !is List<*>) {
        // The single item is wrapped so the list logic can be reused. With several matches only
        // the first row is returned, after a warning.
        val unwrappedResult = joinLeftOuter(listOf(left), right, definition)

        if (unwrappedResult !is List<*>) {
            Logger.w { "joinLeftOuter() result of joining non-array left side is not a list: ${Utils.describeResult(unwrappedResult)}!" }
        } else if (unwrappedResult.size != 1) {
            Logger.w { "joinLeftOuter() result of joining non-array left side has more than one item: ${unwrappedResult.size}!" }
        }

        return Utils.getByKey(unwrappedResult, 0)
    }

    // Loop through left items
    (left as MutableList<Any?>).forEach { leftItem ->
        val leftKeys = getKeys(leftItem, leftKeysPaths)
        var noMatch = true

        // Every matching right item adds its own row, so one left item can yield several rows.
        right.forEach { rightItem ->
            val rightKeys = getKeys(rightItem, rightKeysPaths)

            if (matchKeys(leftKeys, rightKeys)) {
                noMatch = false

                result.add(mapOf(
                    leftAlias to leftItem,
                    rightAlias to rightItem
                ))
            }
        }

        if (noMatch) {
            result.add(mapOf(
                leftAlias to leftItem,
                rightAlias to null
            ))
        }
    }

    return result
}

private fun joinInner(left: List<*>, right: List<*>, definition: Document): List<Any> {
    val leftDefinition = definition["left"] as Document
    val rightDefinition = definition["right"] as Document

    val leftAlias = leftDefinition["alias"] ?: "left"
    val rightAlias = rightDefinition["alias"] ?: "right"

    val leftKeysPaths = getKeysPaths(leftDefinition)
    val rightKeysPaths = getKeysPaths(rightDefinition)
    val result = mutableListOf<Any>()

    // Loop through left items
    left.forEach { leftItem ->
        val leftKeys = getKeys(leftItem, leftKeysPaths)

        right.forEach { rightItem ->
            val rightKeys = getKeys(rightItem, rightKeysPaths)

            if (matchKeys(leftKeys, rightKeys)) {
                result.add(mapOf(
                    leftAlias to leftItem,
                    rightAlias to rightItem
                ))
            }
        }
    }

    return result
}

private fun getKeysPaths(definition: Document): List<Any?> {
    fun isNotEmpty(value: Any?): Boolean {
        return when (value) {
            is String -> (value as String).isNotBlank()
            is List<*> -> (value as List<*>).isNotEmpty()
            else -> false
        }
    }

    val key = definition["key"]

    // "key" takes precedence over "keys". A blank string or an empty list counts as absent and
    // falls through to "keys".
    if (key != null && isNotEmpty(key)) {
        return listOf(key)
    }

    val keys = definition["keys"]

    if (keys != null) {
        if (keys is List<*> && isNotEmpty(keys)) {
            return keys
        }
    }

    DefinitionError.throwDefinition(
        "Invalid join definition. Must contain \"key\" or \"keys\"",
        "collection"
    )
}

internal fun getKeys(obj: Any?, keysPaths: List<Any?>): MutableList<Any?> {
    val keys = mutableListOf<Any?>()

    keysPaths.forEach { keysPath ->
        val path = Utils.asArray(keysPath)

        // Each path is walked step by step, and a null at any step makes the whole key null.
        val value = path.fold(obj) { acc, key ->
            if (acc != null) {
                Utils.getByKey(acc, key)
            } else {
                null
            }
        }

        keys.add(value)
    }

    return keys
}

internal fun matchKeys(keysA: List<Any?>, keysB: List<Any?>): Boolean {
    // A null key never matches, so an item whose key path is missing lands in the unmatched rows.
    // The key count comes from keysA.
    keysA.forEachIndexed { index, value ->
        if (value == null || value != keysB[index]) {
            return false
        }
    }

    return true
}

internal fun getExpiration(
    projector: Projector,
    definition: Any,
    data: Any?,
    options: ProjectOptions?
): Long? {
    val at = Utils.getByKey(definition, "at")
    var after = Utils.getByKey(definition, "after")
    val seconds = Utils.getByKey(definition, "seconds") == true

    if (at == null && after == null) {
        return null
    }

    // When both are given, "at" wins. The projected value is then an absolute time rather than an
    // offset.
    if (at != null) {
        after = at
    }

    // A failing projection yields no expiration
    val projectedExpiration = runCatching { projector.project(data, after, options) }.getOrNull()
    var expiration = (projectedExpiration as? Number)?.toLong() ?: return null

    // Seconds become milliseconds. For example, "after" projecting 30 with seconds set gives now +
    // 30000.
    if (seconds) {
        expiration *= 1000
    }

    if (at != null) {
        return expiration
    }

    return getTimeMillis() + expiration
}

private fun debug(message: () -> String) {
    if (LOCAL_DEBUG) {
        Logger.debug(message)
    }
}

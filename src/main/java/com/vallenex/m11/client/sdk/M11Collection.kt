/*
 * Resolves a collection described by a definition map into data. It fetches from service
 * operations, local collections, joins, switches or lists of these, projects the response through
 * the context, and runs any nested collection requests the projection reports. Lazy properties
 * derive metadata from the same definition once: bindings, nested entries, qualified name, source
 * names and operation parameters. A request flows request → requestCollection → getDataFromSource,
 * which dispatches by source shape down to execute and m11Context.invokeOperation. processResponse
 * then projects the result and hands nested results to Utils.setValueAtPath. The top-level join
 * helpers pair left and right items by key paths.
 */
package com.vallenex.m11.client.sdk

import com.vallenex.m11.client.sdk.providers.LocalProvider
import com.vallenex.m11.client.sdk.transformations.Coerce
import com.vallenex.m11.client.sdk.validate.DefinitionError
import com.vallenex.m11.client.sdk.validate.ValidationError
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import io.ktor.util.date.getTimeMillis

/**
 * Because this is a data class, equality and hashCode use only the context, key and definition.
 * The lazy values are computed on first read and are not part of equality.
 */
data class M11Collection(
    internal val m11Context: M11Context,
    val key: String,
    val definition: Map<String, Any?>
) {
    val bindings by lazy { Binder.getBindings(definition) }

    /**
     * getNestedCollections returns null when no property yields an entry, and that null becomes an
     * empty list here.
     */
    private val nestedCollections: List<Any> by lazy {
        getNestedCollections(definition["response"]) ?: emptyList()
    }

    /**
     * Missing parts render as "null". For example, namespace "shop" with no name gives
     * "shop.null".
     */
    val qualifiedName: String by lazy {
        getCollectionQualifiedName(definition)
    }

    val sourcesNames: List<String> by lazy {
        // Collects "service.operation" strings from the top-level source and from the nested
        // entries, flattens them and drops duplicates. The cast assumes every flattened item is a
        // String.
        Utils.flattenList(extractFromSource(definition["source"]) + extractFromNested(nestedCollections)).distinct() as List<String>
    }

    /**
     * Only a Boolean true counts; an absent, string or numeric "system" gives false.
     */
    val isSystem: Boolean
        get() = definition["system"] as? Boolean == true

    /**
     * Reading this throws DefinitionError if a named service or operation is missing. Kotlin's
     * lazy keeps no value when its initializer throws, so the lookup runs again on the next read.
     * Pairs from the "local" service declare no parameters here.
     */
    val parameters: List<Map<String, Any?>> by lazy {
        getServiceAndOperationList()
            .flatMap { (serviceName, operationName) ->
                if (serviceName == "local") {
                    emptyList()
                } else {
                    val service = getService(serviceName) ?: DefinitionError.throwDefinition(
                        "Missing service for collection '$key': '$serviceName'",
                        "collection"
                    )
                    val operation = service.getOperation(operationName)
                        ?: DefinitionError.throwDefinition(
                            "Missing operation for collection '$key' in service ' $serviceName': '$operationName'",
                            "collection"
                        )

                    (operation.definition["parameters"] as? List<Map<String, Any?>>)?.flatMap {
                        // A parameter without a String name is dropped; its name becomes the
                        // parent key for the expansion.
                        val name = it["name"] as? String
                        return@flatMap name?.let { it1 ->
                            getParameters(
                                it,
                                it1
                            )
                        } ?: emptyList()
                    } ?: emptyList()
                }
            }
    }

    /**
     * Recursively expands one declared parameter into flat leaf parameters, each carrying a
     * "name". Example: {type:"object", properties:{limit:{default:10},
     * q:{$args:["search","text"]}}} gives [{default:10, name:"limit"}, {$args:[…], name:"text"}].
     * A parameter bound to "$session" yields nothing. So does a leaf with none of schema, $args or
     * default.
     */
    private fun getParameters(p: Map<String, Any?>, parentKey: String): List<Map<String, Any?>> {
        if (p["\$session"] != null) {
            return emptyList()
        }

        if (p["type"] == "object") {
            return (p["properties"] as? Map<String, Any>)?.entries?.map { (propertyParentKey, value) ->
                var actualParentKey = propertyParentKey
                if (value is Map<*, *>) {
                    val valueAsMap = value as Map<String, Any>
                    // When a property has "$args", the last element of that list replaces the
                    // property key as the parameter name. An empty list makes last() throw
                    // NoSuchElementException.
                    if (value["\$args"] != null) {
                        valueAsMap["\$args"].let {
                            val x = it as List<String>
                            x.last()
                        }.let {
                            actualParentKey = it
                        }
                    }

                    getParameters(valueAsMap, actualParentKey)
                } else null
            }?.let { Utils.flattenList(it) } as? List<Map<String, Any?>> ?: emptyList()
        } else if ((p["schema"] ?: p["\$args"] ?: p["default"]) != null) {
            // The plus operator builds a new map, so an existing "name" is overwritten by
            // parentKey.
            return listOf(p + ("name" to parentKey))
        } else {
            return emptyList()
        }
    }

    /**
     * The result is always under "data". "exp" is added only when the definition has "expire" and
     * getExpiration yields a number.
     */
    @Suppress("unchecked_cast")
    internal suspend fun request(args: Map<String, Any?>? = null, options: Map<String, Any?>? = null): Map<String, Any?> {
        val result = requestCollection(definition, args, options)

        val retMap = mutableMapOf(
            "data" to result
        )
        if (definition["expire"] != null) {
            val exp = getExpiration(m11Context.projector, definition["expire"]!!, result, options)
            if (exp != null) {
                retMap["exp"] = exp
            }
        }

        return retMap
    }

    /**
     * Takes the definition as a parameter so that processResponse can reuse it for nested
     * definitions. The args parameter goes to the sources, while the options map passed along
     * carries the chosen "args" entry.
     */
    internal suspend fun requestCollection(
        definition: Map<String, Any?>,
        args: Map<String, Any?>? = null,
        options: Map<String, Any?>? = null
    ): Any? {
        getCollectionQualifiedName(definition)

        // The copy keeps the write to "args" out of the caller's options map.
        val map = mutableMapOf<String, Any?>()
        options?.let {
            map.putAll(options)
        }

        // Example: options {"args":{"id":5}} with args {"id":1} sets {"id":5}. If options' "args"
        // is absent or not a map, the args parameter is used.
        map["args"] = options?.get("args") as? Map<*, *> ?: args

        // The definition's "request" map serves as bindings, defaulting to an empty map.
        val result = getDataFromSource(args, definition["source"], definition["request"] ?: emptyMap<String, Any?>(), map)
        return processResponse(result, definition, map).logAndReturn()
    }

    /**
     * projectResponse appends one instruction per nested collection to the nested list. Each
     * instruction is a map holding "definition", "options", "input" and "pathProjection". All
     * instructions are requested concurrently, each with empty args and its input passed as
     * options "data". Each result then goes to Utils.setValueAtPath with its projection path.
     */
    @Suppress("unchecked_cast")
    private suspend fun processResponse(responseData: Any?, definition: Map<String, Any?>, options: Map<String, Any?>?): Any? {
        // An empty path starts the projection at the root of the response.
        val pathProjection = emptyList<Any>()

        val nested = mutableListOf<Any?>()
        val inputData = projectResponse(m11Context, definition, responseData, options, pathProjection, nested)
        if (nested.isNotEmpty()) {
            // coroutineScope waits for every async child. If one nested request fails, the others
            // are cancelled and the exception propagates out.
            coroutineScope {
                nested
                    .map { nestedInstruction ->
                        async {
                            val nestedInstructionMap = nestedInstruction as Map<String, Any?>
                            val pathProjection = nestedInstructionMap["pathProjection"] as List<Any>
                            val definition = nestedInstructionMap["definition"] as Map<String, Any?>

                            // Each child yields [result, path]; the fold below reads them back by
                            // index, with item[1] as the path and item[0] as the value.
                            listOf(
                                requestCollection(
                                    definition,
                                    mapOf(),
                                    (nestedInstructionMap["options"] as Map<String, Any?>) + mapOf("data" to nestedInstructionMap["input"])
                                ),
                                pathProjection
                            )
                        }
                    }
                    .awaitAll()
                    .fold(inputData) { acc, item ->
                        Utils.setValueAtPath(item[1] as Any, item[0], acc)
                    }
            }
        }

        return inputData
    }

    /**
     * Without a "response" definition the raw source data passes through unchanged. A
     * ValidationError from projection is rethrown as a DefinitionError with the original as its
     * cause.
     */
    private fun projectResponse(
        m11Context: M11Context,
        definition: Map<String, Any?>,
        inputData: Any?,
        options: Map<String, Any?>?,
        pathProjection: List<Any>,
        nested: MutableList<Any?>
    ): Any? {
        try {
            return if (definition["response"] != null) {
                m11Context.project(inputData, definition["response"] as Map<String, Any?>, options, pathProjection, nested)
            } else {
                inputData
            }
        } catch (e: ValidationError) {
            DefinitionError.throwDefinition("Invalid response definition", "collection", e)
        }
    }

    /**
     * Resolves the source into a service and an operation. A string is split on "." and only its
     * first two parts are used, so "a.b.c" becomes ("a","b"). A map needs "service" with
     * "operation", or a String "collection", which is routed to the local provider. Any other
     * shape throws DefinitionError.
     */
    @Suppress("unchecked_cast")
    private suspend fun execute(args: Any?, source: Any?, bindings: Any?, options: Map<String, Any?>?): Any? {
        val serviceAndOperation =
            if (source is String) {
                val pairs = source.split(".")
                pairs[0] to pairs[1]
            } else if (source is Map<*, *>) {
                val serviceName: String? = source["service"] as? String

                if (serviceName != null) {
                    serviceName to ((source["operation"] as? String)
                        ?: DefinitionError.throwDefinition("Missing 'operation' in source: $source", "collection"))
                } else if (source["collection"] != null) {
                    val collectionName = source["collection"] as? String
                        ?: DefinitionError.throwDefinition("Invalid source: $source", "service")
                    "local" to LocalProvider.operationForCollection(collectionName)
                } else {
                    DefinitionError.throwDefinition("Invalid source: $source", "service")
                }
            } else {
                DefinitionError.throwDefinition("Invalid source: $source", "service")
            }

        // Bindings are ordered as the caller's bindings first, then the source's own "request" map
        // or an empty map.
        return m11Context.invokeOperation(
            M11OperationCall(
                service = serviceAndOperation.first,
                operation = serviceAndOperation.second,
                args = args,
                bindings = listOf(bindings, Utils.getByKey(source, "request") ?: mapOf<String, Any?>()),
                options = options ?: mapOf()
            )
        )
    }

    /**
     * The checks run in order: null gives null, then list, then join, then switch, and anything
     * else goes to execute. A map with both "join" and "switch" is therefore treated as a join.
     */
    @Suppress("unchecked_cast")
    internal suspend fun getDataFromSource(
        args: Any?,
        source: Any?,
        bindings: Any? = null,
        options: Map<String, Any?>?
    ): Any? {
        return when {
            source == null -> null
            source is List<*> -> getDataFromSourceArray(args, source, bindings, options)
            source is Map<*, *> && source["join"] != null -> getDataFromJoin(args, source["join"] as Map<String, Any?>, bindings, options)
            source is Map<*, *> && source["switch"] != null -> getDataFromSwitch(args, Utils.asArray(source["switch"]!!), bindings, options)
            else -> execute(args, source, bindings, options)
        }
    }

    /**
     * Each "left" and "right" map is used twice: here as a source to fetch, and in joinData for
     * its alias and key paths. Both sides run concurrently with the same args. reduce over the two
     * results calls joinData once, and the right result must be a List.
     */
    @Suppress("unchecked_cast")
    private suspend fun getDataFromJoin(
        args: Any?,
        definition: Map<String, Any?>,
        bindings: Any?,
        options: Map<String, Any?>?
    ): Any? {
        return coroutineScope {
            listOf(
                async {
                    getDataFromSource(
                        args,
                        definition["left"],
                        bindings,
                        options
                    )
                },
                async {
                    getDataFromSource(
                        args,
                        definition["right"],
                        bindings,
                        options
                    )
                }
            ).awaitAll()
                .reduce { acc, i ->
                    joinData(acc, i as List<*>, definition)
                }
        }
    }

    /**
     * Fetches every item concurrently, then flattens one level while keeping source order.
     * Example: results [a,b] and c give [a,b,c].
     */
    private suspend fun getDataFromSourceArray(
        args: Any?,
        source: List<Any?>,
        bindings: Any?,
        options: Map<String, Any?>?
    ): List<Any?> {
        return coroutineScope {
            val results = source.map { sourceItem ->
                async {
                    getDataFromSource(args, sourceItem, bindings, options)
                }
            }.awaitAll()

            val list = mutableListOf<Any?>()
            for (item in results) {
                if (item is List<*>) list.addAll(item)
                else list.add(item)
            }
            list
        }
    }

    // Each found entry is [definition, projection path, source path].
    @Suppress("unchecked_cast")
    private fun getNestedCollections(definition: Any?, pathProjection: List<Any> = emptyList(), pathSource: List<Any?> = emptyList()): List<Any>? {
        // A map with "source" becomes one entry. Otherwise "items" is searched with unchanged
        // paths, and if that yields null, each property is searched with its key appended to the
        // projection path. Null and empty results are removed. A map with neither "items" nor
        // "properties" gives null.
        return if (definition is Map<*, *>) {
            val map = definition as Map<String, Any>

            if (map["source"] != null) {
                listOf(definition, pathProjection, pathSource + ProjectorUtils.resolvePath(definition))
            } else {
                definition["items"]?.let {
                    getNestedCollections(it, pathProjection, pathSource)
                } ?: definition["properties"]?.let { properties ->
                    (properties as Map<String, Any?>).map { (propertyKey, property) ->
                        getNestedCollections(
                            property,
                            pathProjection + propertyKey,
                            pathSource + ProjectorUtils.resolvePath(definition) + ProjectorUtils.resolvePath(property)
                        )
                    }
                        .filterNotNull()
                        .filter { it.isNotEmpty() }
                        .takeIf { it.isNotEmpty() }
                }
            }
        } else {
            // Non-map definitions give an empty list, which the properties branch filters out.
            emptyList<Nothing>()
        }
    }

    /**
     * Splits only at the first dot. "svc.op.v2" gives ("svc","op.v2"), and "svc" alone gives
     * ("svc","").
     */
    fun getServiceAndOperationList(): List<Pair<String, String>> {
        return sourcesNames
            .map {
                val x = it.split(".")
                x[0] to x.subList(1, x.size).joinToString(".")
            }
    }

    /**
     * Mirrors the source shapes that getDataFromSource accepts, but returns names instead of
     * fetching. Values that Coerce.coerceBoolean treats as false contribute nothing. Switch cases
     * are scanned whole, so their service and operation count whatever their "when" condition.
     */
    @Suppress("unchecked_cast")
    private fun extractFromSource(source: Any?): List<String> {
        return when {
            !Coerce.coerceBoolean(source) -> emptyList()
            source is List<*> -> source.map { extractFromSource(it) }.flatten()
            source is String -> listOf(source)
            else -> {
                val join = Utils.getByKey(source, "join")
                if (join is Map<*, *>) {
                    extractFromSource(Utils.getByKey(join, "left")) + extractFromSource(Utils.getByKey(join, "right"))
                } else {
                    val switch = Utils.getByKey(source, "switch")
                    if (switch is List<*>) {
                        switch.map { extractFromSource(it) }.flatten()
                    } else {
                        val service = Utils.getByKey(source, "service") as? String
                        val operation = Utils.getByKey(source, "operation") as? String
                        // A blank service or operation falls back to "collection", which maps to a
                        // "local." name.
                        if (service.isNullOrBlank() || operation.isNullOrBlank()) {
                            val collection = Utils.getByKey(source, "collection") as? String
                            if (collection != null) {
                                listOf("local." + LocalProvider.operationForCollection(collection))
                            } else {
                                emptyList()
                            }
                        } else {
                            listOf("$service.$operation")
                        }
                    }
                }
            }
        }
    }

    /**
     * Each entry must be a non-empty list whose first element is a definition. Its source names
     * and the names under its "nested" key are collected. Entries that fail this test become false
     * and are filtered out. The per-entry lists stay nested here; sourcesNames flattens them.
     */
    private fun extractFromNested(nested: Any?): List<Any?> {
        return when {
            nested is List<*> && nested.isNotEmpty() -> {
                nested.map {
                    (it as? List<Any?>)?.takeIf { it.isNotEmpty() && Coerce.coerceBoolean(it[0]) }?.let {
                        extractFromSource(Utils.getByKey(it[0], "source")) + (Utils.getByKey(it[0], "nested")?.let { nested ->
                            extractFromNested(nested)
                        } ?: emptyList())
                    } ?: false
                }.filter(Coerce::coerceBoolean)
            }
            else -> emptyList()
        }
    }

    /**
     * Cases are checked in order, and the first case without "when" or with a satisfied "when"
     * wins. An unconditional case therefore shadows every case after it. When no case matches, the
     * result is an empty map rather than null.
     */
    private suspend fun getDataFromSwitch(args: Any?, cases: List<Any?>, bindings: Any?, options: Map<String, Any?>?): Any? {
        val source = cases.firstOrNull {
            val `when` = Utils.getByKey(it, "when")
            if (`when` == null) {
                true
            } else {
                ProjectorUtils.satisfies(m11Context.projector, args, `when`, options)
            }
        }

        return if (source != null) {
            // The chosen case map is itself dispatched as a source, so it may be a join, a switch
            // or a service call.
            getDataFromSource(args, source, bindings, options)
        } else {
            emptyMap<String, Any?>()
        }
    }

    fun getService(name: String): M11Service? = m11Context.getService(name)

    /**
     * Only qualifiedName and the context are printed; key and definition are left out.
     */
    override fun toString(): String {
        return "M11Collection(" +
                "qualifiedName=$qualifiedName, " +
                "m11Context=$m11Context" +
                ")"
    }

}

/**
 * While this is false, debug() never builds or logs its message, so logAndReturn only returns its
 * receiver.
 */
private const val LOCAL_DEBUG = false

internal fun getCollectionQualifiedName(definition: Document): String {
    return "${definition["namespace"]}.${definition["name"]}"
}

/**
 * The type defaults to "full". The "full" and "inner" types cast leftSide to a List, while "outer"
 * also accepts a single left item.
 */
internal fun joinData(leftSide: Any?, rightSide: List<*>, definition: Document): Any? {
    val type = definition["type"] ?: "full"
    // These read "left" and "right" from the definition so their presence can be checked
    // before any join runs.
    val left: Any? = definition["left"]
    val right: Any? = definition["right"]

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

/**
 * The first pass adds every matching pair, or the left item with a null right. The second pass
 * adds right items that matched no left item, with a null left. Example with key "id": left
 * [{id:1},{id:2}] and right [{id:2},{id:3}] give rows (1,null), (2,2), (null,3).
 */
private fun joinFullOuter(left: List<*>, right: List<*>, definition: Document): List<Any> {
    val leftDefinition = definition["left"] as Document
    val rightDefinition = definition["right"] as Document

    // The aliases become the keys of each result row, such as {"left": …, "right": …} by default.
    val leftAlias = leftDefinition["alias"] ?: "left"
    val rightAlias = rightDefinition["alias"] ?: "right"

    val leftKeysPaths = getKeysPaths(leftDefinition)
    val rightKeysPaths = getKeysPaths(rightDefinition)
    val result = mutableListOf<Any>()

    // Loop through left items, pairing each with every matching right item
    left.forEach { leftItem ->
        val leftKeys = getKeys(leftItem, leftKeysPaths)
        var noMatch = true

        for (rightItem in right) {
            val rightKeys = getKeys(rightItem, rightKeysPaths)

            // Every matching right item adds its own row, as in joinLeftOuter and joinInner.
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

    // Loop through right items
    right.forEach { rightItem ->
        val rightKeys = getKeys(rightItem, rightKeysPaths)
        var noMatch = true

        for (leftItem in left) {
            val leftKeys = getKeys(leftItem, leftKeysPaths)

            if (matchKeys(rightKeys, leftKeys)) {
                noMatch = false
                // One match is enough to show that this right item was already emitted in the
                // first pass.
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

/**
 * Keeps every left item, paired with each matching right item or with null. Unmatched right items
 * are dropped.
 */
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
        // Example: left {id:1} with right [{id:1},{id:1}] yields two rows, logs a warning and
        // returns the row at index 0. The warnings do not stop the join.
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

/**
 * Emits one row per matching pair; items on either side without a match are dropped.
 */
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

/**
 * A non-blank string or non-empty list under "key" becomes the single path; otherwise a non-empty
 * "keys" list supplies several paths. Example: key ["user","id"] gives [["user","id"]], one nested
 * path, while keys ["a","b"] gives two paths. A blank, empty or numeric "key" falls through to
 * "keys".
 */
private fun getKeysPaths(definition: Document): List<Any?> {
    fun isNotEmpty(value: Any?): Boolean {
        return when (value) {
            is String -> (value as String).isNotBlank()
            is List<*> -> (value as List<*>).isNotEmpty()
            else -> false
        }
    }

    val key = definition["key"]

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

/**
 * Returns one value per path, in path order. Each path is walked with Utils.getByKey and stops at
 * the first null. Example: the path ["user","id"] on {user:{id:7}} gives 7.
 */
internal fun getKeys(obj: Any?, keysPaths: List<Any?>): MutableList<Any?> {
    val keys = mutableListOf<Any?>()

    keysPaths.forEach { keysPath ->
        val path = Utils.asArray(keysPath)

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

/**
 * Compares keys by position, and a null key in keysA never matches. keysB must have at least as
 * many entries as keysA. Equality uses equals, so an Int 1 does not match a Long 1.
 */
internal fun matchKeys(keysA: List<Any?>, keysB: List<Any?>): Boolean {
    keysA.forEachIndexed { index, value ->
        if (value == null || value != keysB[index]) {
            return false
        }
    }

    return true
}

/**
 * An "at" value is an absolute time and takes priority over "after", which is relative to now.
 * Either value is projected against the data. A failure or a non-number result gives null.
 * Decimals truncate before scaling, so 1.5 with seconds true gives 1000 ms. "seconds" counts only
 * when it is exactly true.
 */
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

    if (at != null) {
        after = at
    }

    // A failing projection yields no expiration
    val projectedExpiration = runCatching { projector.project(data, after, options) }.getOrNull()
    var expiration = (projectedExpiration as? Number)?.toLong() ?: return null

    if (seconds) {
        expiration *= 1000
    }

    if (at != null) {
        return expiration
    }

    // Example: "after" projecting to 60 with seconds true gives the current time in milliseconds
    // plus 60000.
    return getTimeMillis() + expiration
}

/**
 * The message lambda is never called while LOCAL_DEBUG is false, so building the message costs
 * nothing.
 */
private fun debug(message: () -> String) {
    if (LOCAL_DEBUG) {
        Logger.d(message)
    }
}

/** Logs a collection's result when debugging, and returns it. */
private fun Any?.logAndReturn(): Any? = also { debug { "result: ${Utils.describeResult(it)}" } }

/*
 * Gathers helpers for the untyped maps and lists the SDK passes around. They read and write values
 * by key or path, coerce numbers and indices, flatten lists, merge maps and normalize collection
 * arguments and results. The path helpers share one rule: getByKey indexes maps by raw key, and
 * lists or strings by an in-range integer parsed through toUInt. setValueAtPath builds on it to
 * write nested values, copying read-only containers along the way. Extension functions at the end
 * forward to the same helpers.
 */
package com.vallenex.m11.client.sdk

import android.util.Log
import com.vallenex.m11.client.sdk.connector.ktor.ottPlatformUtils
import com.vallenex.m11.client.sdk.providers.normalizations.Normalization
import com.vallenex.m11.client.sdk.validate.ValidationError
import kotlin.math.min
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

/**
 * Example: a first call getCorrelationId("req") returns "req:1". The counter is shared across
 * prefixes, so a following getCorrelationId("ws") returns "ws:2".
 */
private var cid = 0
fun getCorrelationId(prefix: String) = "$prefix:${++cid}"

object Utils {

    private const val LOCAL_DEBUG = false

    const val ELLIPSE_STRING_LIMIT = 100

    private val regexDigits = Regex("""\d+""")

    private val regexRange = Regex("""\d+\.\.\d+""")

    // determines if a value can be an object (string is fish ;)
    internal fun isObject(value: Any?): Boolean = value is Map<*, *> || value is List<*>

    // determines if an object is empty
    fun isEmpty(value: Any?): Boolean =
        isObject(value) && !objectKeys(value).iterator().hasNext()

    // determines if a value is a non-null, non-empty param
    fun isNullOrEmpty(value: Any?): Boolean = if (value != null) {
        // Only strings, lists and maps can be empty; any other non-null value counts as filled.
        when (value) {
            is String -> value.isEmpty()
            is List<*> -> value.isEmpty()
            is Map<*, *> -> value.isEmpty()
            else -> false
        }
    } else {
        true
    }

    // determines if an object has values
    fun hasKeys(value: Any?): Boolean = isObject(value) && !isEmpty(value)

    // safe copy
    fun safeCopy(value: Any?): Any? = if (isObject(value)) {
        // If serialization fails, the original object is returned instead.
        kotlin.runCatching { Serializer.deserialize(Serializer.serialize(value)) }.getOrDefault(value)
    } else {
        value
    }

    @Suppress("UNCHECKED_CAST")
    private fun assignValue(obj: Any?, key: String, value: Any?) {
        // Map keys are written as given. List keys must parse as integers, or a ValidationError is
        // thrown. Any other container only logs a warning.
        when {
            // A read-only container that still passes the mutable check throws
            // UnsupportedOperationException on write; safeAssign catches it and retries on a copy.
            obj is MutableMap<*, *> -> (obj as MutableMap<String, Any?>)[key] = value
            obj is MutableList<*> -> (obj as MutableList<Any?>).run {
                // toInt truncates, so "1.7" addresses index 1.
                val idx = toInt(key) ?: throw ValidationError.forType(key, "", "integer",
                    "Expected key to be integer but got '$key'")
                // Writing at size appends, and writing beyond it pads with nulls first. Example:
                // list [a] with key "3" becomes [a, null, null, null], then slot 3 takes the
                // value.
                if (this.size == idx) {
                    this.add(value)
                } else {
                    while (this.size <= idx) {
                        this.add(null)
                    }
                    this[idx] = value
                }
            }

            else -> Logger.w {
                "Don't know how to assign ${obj?.let { it::class.simpleName }}[$key] = ${describeResult(value)}"
            }
        }
    }

    // --- General usage functions

    fun String.ellipsize(limit: Int = ELLIPSE_STRING_LIMIT): String =
        "${this.substring(0, min(this.length, limit))}${if (limit < this.length) "\u2026" else ""}"

    /**
     * Example: keyBy("id", listOf(mapOf("id" to 1), mapOf("x" to 2))) gives {1: first map}. Rows
     * without the key are dropped, and a later duplicate id overwrites an earlier one. A null key
     * gives an empty map, and null rows give null.
     */
    fun keyBy(key: String?, rows: Any?): Map<Any, Any>? =
        if (key == null) {
            mapOf()
        } else {
            rows?.let {
                asArray(it).mapNotNull { item -> getByKey(item, key)?.let { itemKey -> itemKey to item } }.toMap()
            }
        }

    /**
     * A list is returned as the same list, null becomes an empty list, and any other value becomes
     * a one-element list.
     */
    fun asArray(anyPath: Any?): List<Any> = if (anyPath is List<*>) {
        @Suppress("UNCHECKED_CAST") (anyPath as List<Any>)
    } else {
        listOfNotNull(anyPath)
    }


    // Helper method to deal with maps or arrays.
    fun getByKey(container: Any?, key: Any?): Any? =
        when (container) {
            is Map<*, *> -> container[key]
            is List<*> -> toUInt(key, container.size)?.let { container[it] }
            is String -> toUInt(key, container.length)?.let { container[it] }
            else -> null
        }

    // Like Object.keys()
    fun objectKeys(container: Any?): Iterable<Any?> = when (container) {
        is Map<*, *> -> container.keys
        is List<*> -> container.indices
        is String -> container.indices
        else -> listOf()
    }

    /**
     * Each entry of definition.normalization.list names a normalizer and carries its options.
     * Starting from [input], every step maps each current value through that normalizer, whose
     * output is a list, and flattens the results. A step whose normalizer has no normalize
     * function leaves the list unchanged, and without a non-empty list the result is [input].
     */
    fun normalize(input: Any?, definition: Param0): List<Any?> =
        (definition["normalization"] as Param0?)?.get("list")
            ?.takeIf { it is List<*> && it.isNotEmpty() }?.let {
                @Suppress("UNCHECKED_CAST") (it as List<Param0>)
                    .fold<Param0, List<Any?>>(listOf<Any?>(input)) { inputList, item ->
                        val item2 = item.toMutableMap()
                        // The name is removed so only the remaining fields reach the normalizer as
                        // options.
                        val (name, nitem) = item2.remove("name") to item2
                        Normalization.get(name).normalize?.let { n ->
                            inputList
                                .map { ci -> n(ci as Param0, nitem) }
                                .run { @Suppress("UNCHECKED_CAST") (this as List<List<Any?>>).flatten() }
                        } ?: inputList
                    }
            } ?: listOf(input)

    /**
     * Reverses normalize over a non-empty list of results. With a normalization list, the lists
     * found at normalization.path in every result are joined and passed through each named
     * denormalizer in order. The result is written back at that path in the last result. Without
     * normalization, or with an empty list, exactly one result is expected and returned.
     */
    fun denormalize(args: Any?, results: Any?, definition: Param0): Any =
        if ((results is List<*>) && (results.isNotEmpty())) {
            (definition["normalization"] as Param0?)?.let { normalization ->
                @Suppress("UNCHECKED_CAST")
                val path = normalization["path"] as List<String>
                @Suppress("UNCHECKED_CAST")
                val normalizedList = normalization["list"] as List<Any>
                if (normalizedList.isEmpty()) {
                    if (results.size > 1) throw Error("That's unexpected...")
                    results[0]!!
                } else {
                    normalizedList.fold(
                        results.flatMap { result ->
                            getValueAtPath<List<Any?>?>(path, result).orEmpty()
                        }
                    ) { normalizedResults: List<Any?>, norm: Any ->
                        @Suppress("UNCHECKED_CAST")
                        val item2 = (norm as Map<String, *>).toMutableMap()
                        val (name, nitem) = item2.remove("name") to item2
                        @Suppress("UNCHECKED_CAST")
                        (Normalization.get(name).denormalize
                            ?.invoke(normalizedResults, nitem, args as Map<String, *>) as? List<Any?>)
                            ?: normalizedResults
                    }.let { normalizedResults ->
                        setValueAtPath(path, normalizedResults, results[results.size - 1])!!
                    }
                }
            } ?: if (results.size > 1) {
                throw ValidationError.forType(results, "normalization", "object", "That's unexpected...")
            } else {
                results[0]!!
            }
        } else {
            // Anything but a non-empty list is rejected.
            throw ValidationError.forType(results, "", "list",
                "Denormalization should be called over a list of results.")
        }

    /**
     * Splits the path on dots. Example: "a.0.b" reads a, then index 0 of that list, then b; a
     * missing step gives null.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <T> getValueAtPath(path: String, map: Any?): T? = run {
        (path.split(".") as List<Any>)
    }.fold<Any, Any?>(map) { currentMap, prop -> getByKey(currentMap, prop) } as? T

    /**
     * Accepts a list of keys or a single key, with the same null rule as the dotted form.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <T> getValueAtPath(anyPath: Any, obj: Any?): T? = (if (anyPath is List<*>) anyPath
    else anyPath.run { listOf(this) })
        .fold(obj, this::getByKey) as? T

    // sets a value at a path, creating lists or maps on the way and replacing immutable containers
    @Suppress("UNCHECKED_CAST")
    internal fun setValueAtPath(path: Any, value: Any?, obj: Any?): Any? =
        if (isObject(obj)) {
            // Walks the path one key at a time, keeping the current container (stack), its parent
            // (pstack) and the key that reached it (pskey). Non-container inputs are returned
            // unchanged. Example: path ["items", 0] on an empty map gives {items: [value]}.
            val p = asArray(path)
            val ip = p.lastIndex
            var copy = obj
            var stack: Any? = obj
            var pstack: Any? = obj
            var pskey = ""
            var pindex = -1
            while (stack != null && pindex + 1 < p.size) {
                val index = pindex + 1
                val skey = toKey(p[index])
                // Intermediate steps keep an existing map or list child. Otherwise they make a new
                // list when the next key is an index and a map when it is not, replacing any
                // scalar found there. The last step uses value.
                val cschild: Any? = if (index != ip) {
                    getByKey(stack, skey).takeIf { isObject(it) }
                        ?: if (isIndex(p[index + 1])) mutableListOf<Any?>() else mutableMapOf<Any?, Any?>()
                } else {
                    value
                }

                // but make sure it's mutable
                stack = when (stack) {
                    is MutableMap<*, *> -> stack
                    is Map<*, *> -> (stack as Map<Any?, Any?>).toMutableMap()
                    is MutableList<*> -> stack
                    is List<*> -> (stack as List<Any?>).toMutableList()
                    else -> stack
                }
                // safeAssign may return a mutable copy instead of stack. At the first step the
                // copy becomes the returned root; later it is attached to the parent.
                val nstack = safeAssign(stack, skey, cschild)
                if (index == 0) {
                    copy = nstack
                } else {
                    assignValue(pstack, pskey, nstack)
                }

                // Descends into the child just written, which is the container kept or created
                // above.
                stack = getByKey(nstack, skey)
                pstack = nstack
                pindex = index
                pskey = skey
            }
            copy
        } else {
            obj
        }

    @Suppress("UNCHECKED_CAST")
    private fun safeAssign(obj: Any?, key: String, value: Any?, retry: Boolean = true): Any? =
        try {
            assignValue(obj, key, value)
            obj
        } catch (e: UnsupportedOperationException) {
            // Retries once on a mutable copy when a map or list rejects the write; a second
            // failure, or any other container, rethrows.
            if (retry) when (obj) {
                is Map<*, *> -> safeAssign((obj as Map<Any?, Any?>).toMutableMap(), key, value, retry = false)
                is List<*> -> safeAssign((obj as List<Any?>).toMutableList(), key, value, retry = false)
                else -> throw e
            } else throw e
        }

    /**
     * Returns the popped value and a copy without that key; the input map itself is not changed.
     */
    internal fun <K, V> carAndCdr(obj: Map<K, V>, popKey: K): Pair<V?, Map<K, V>> =
        obj.toMutableMap().run { this.remove(popKey) to this }

    /**
     * Splits a list into head and tail; an empty list throws.
     */
    internal fun <T> carAndCdr(list: List<T>): Pair<T, List<T>> =
        list[0] to if (list.size > 1) list.subList(1, list.size) else listOf()

    internal fun toKey(value: Any): String = if (value is String) value else value.toString()

    /**
     * Example: 2 and "2" are indices, while -1, "x" and null are not.
     */
    internal fun isIndex(value: Any?, len: Int = Int.MAX_VALUE): Boolean = toUInt(value, len) != null

    /**
     * Numbers are truncated toward zero and other values are parsed from their string form. So
     * "2.9" gives 2, and null or "x" give null.
     */
    internal fun toInt(value: Any?): Int? = if (value is Number) value.toInt() else value.toString().toDoubleOrNull()?.toInt()

    /**
     * Keeps only values from 0 until len, so with len 3 the value 3 gives null.
     */
    internal fun toUInt(value: Any?, len: Int = Int.MAX_VALUE): Int? =
        toInt(value)?.let { vnum -> vnum.takeIf { it > -1 && it < len } }

    /**
     * Strings are tried as whole longs first and then as doubles, so "1.5e3" gives 1500. Values
     * that are neither numbers nor strings give null.
     */
    internal fun toLong(value: Any?): Long? = if (value is Number) {
        value.toLong()
    } else {
        (value as? String)?.let {
            it.toLongOrNull().run { this ?: it.toDoubleOrNull()?.toLong() }
        }
    }

    /**
     * Accepts only values from 0 until len.
     */
    internal fun toULong(value: Any?, len: Long = Long.MAX_VALUE): Long? =
        toLong(value)?.let { vnum -> vnum.takeIf { it > -1L && it < len } }

    internal fun toDoubleOrNull(value: Any?, len: Long = Long.MAX_VALUE): Double? =
        if (value is Number) {
            value.toDouble()
        } else {
            value.toString().toDoubleOrNull()
        }

    // Flatten list
    fun flattenList(list: List<Any?>, depth: Int = 1): List<Any?> {
        val buffer = mutableListOf<Any?>()

        list.forEach {
            if (it is List<*>) {
                // Example: [1, [2, [3]]] gives [1, 2, [3]] at depth 1 and [1, 2, 3] at depth 2; a
                // depth of 0 or below acts like 1.
                if (depth > 1) {
                    buffer.addAll(flattenList(it, depth - 1))
                } else {
                    buffer.addAll(it)
                }
            } else {
                buffer.add(it)
            }
        }

        return buffer
    }

    // merges two maps
    fun <K, V> mergeMaps(base: Map<K, V>?, ovrd: Map<K, V>?): Map<K, V>? =
        if (base == null) {
            // Keys in ovrd win over base. Either argument may be null, and two nulls give null.
            ovrd
        } else if (ovrd == null) {
            base
        } else {
            base.toMutableMap().apply {
                putAll(ovrd)
            }
        }

    // returns a name or path for a collection argument resolver context
    fun getParameterPathName(parameter: Any?): String =
        getByKey(parameter, "path")?.let {
            // A path list is joined with dots, so ["a", "b"] gives "a.b". Without a path the name
            // is used, and without either the empty string.
            asArray(it).joinToString(".")
        } ?: getByKey(parameter, "name") as String? ?: ""

    // returns a name for an argument's resolver context
    fun getArgumentName(argument: Any?): String =
        getByKey(argument, "name") as String? ?: ""

    // returns the collection name for a collection resolver options
    fun getCollectionName(options: Param0?): String =
        ((options?.get("debug")?.let { debugObj ->
            getByKey(debugObj, "collection")?.takeIf { it is String } as? String
        }) ?: "")

    /**
     * Whole-valued numbers become Long, so 2.0 gives 2 and 2.5 stays 2.5; other values pass
     * through.
     */
    fun prettyNumber(value: Any?): Any? = when (value) {
        is Number -> value.let {
            val longValue = it.toLong()
            if (it.toDouble() == longValue.toDouble())
                longValue
            else
                value
        }

        else -> value
    }

    /**
     * In debug builds, a verbose call on a non-iterable serializes the whole value. Otherwise
     * lists show their size and first item, and maps show every entry when verbose, or else a
     * single title, content, id or first key. Scalars are cut to 30 characters.
     */
    fun describeResult(result: Any?, verbose: Boolean = true): String = if (ottPlatformUtils.isDebugBuild &&
        verbose && result !is Iterable<*>) {
        Serializer.serialize(result)
    } else {
        when (result) {
            is List<*> -> "list(" +
                    "size: ${result.size} " + (if (result.isNotEmpty()) ", item0: ${result[0]?.let {
                        describeResult(it, verbose)
                    }})" else ")")

            is Map<*, *> -> "M11Object(${
                if (verbose) result.entries.joinToString(" ") {
                    "(${it.key}=${describeResult(it.value, false)})"
                } else result["title"]?.let { "title=$it" }
                    ?: (if (result.keys.isEmpty()) "EMPTY" else (if (result["content"] != null) "content"
                    else if (result["id"] != null) "id" else result.keys.first())
                        .let { "$it=${describeResult((result as Map<Any?, Any?>)[it], false)}" })
            })"

            is Boolean, is Double, is Float, is Int, is Long, is Short, is String -> result.toString().ellipsize(30)
            else -> result?.let { it::class.simpleName }.toString()
        }
    }

    /**
     * Checks whether a status code belongs to one of the checked status codes
     */
    fun matchStatusCode(statusCodeString: String, codesPatternString: String): Boolean =
        if (regexDigits.matches(statusCodeString)) {
            // Each comma-separated pattern is a single code or an inclusive range. Example: status
            // "404" against "200..299, 404" matches on the second pattern; a non-numeric status
            // never matches.
            val statusCode = statusCodeString.toInt()
            codesPatternString.split(",").map { it.trim() }.any {
                when {
                    regexRange.matches(it) -> it.split("..").run {
                        statusCode >= get(0).toInt() && statusCode <= get(1).toInt()
                    }

                    regexDigits.matches(it) -> it.toInt() == statusCode
                    else -> false
                }
            }
        } else {
            false
        }

    /**
     * Builds length characters drawn with String.random from letters and digits; the result is not
     * in UUID format.
     */
    fun getUuid(length: Int = 8): String =
        (1..length).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".random() }
            .joinToString("")

    // <editor-fold desc="Caching">

    // retrieves a cached or deferred operation result
    internal suspend fun getCachedResult(m11Context: M11Context, key: String, cache: Cache<String>?): Deferred<Any>? =
        cache?.let { withContext(m11Context.backgroundSerialScope.coroutineContext) { it[key] } }

    // stores or defers an operation result
    internal suspend fun setCachedResult(
        m11Context: M11Context,
        key: String,
        result: Deferred<Any>,
        cache: Cache<String>?
    ) {
        // Cache reads and writes both run in the context's background serial scope, and a null
        // cache makes both a no-op.
        cache?.let { withContext(m11Context.backgroundSerialScope.coroutineContext) { it[key] = result } }
    }

    // retrieves options cache
    @Suppress("UNCHECKED_CAST")
    fun getOperationCache(options: Param0?): Cache<String>? = options?.get("cache")?.let { it as? Cache<String> }

    // value at a path, or the given default when there is none
    internal fun <T> getOr(o: T, path: Any, obj: Any?): T {
        // Walks the path from obj; a missing step or a null result gives o, while false, 0 or
        // empty values are returned as found. Example: getOr(10, listOf("a", "b"), mapOf("a" to
        // mapOf("b" to 0))) returns 0.
        val argPathsList = if (path is List<*>) path else listOf(path)
        var next: Any? = obj
        for (arg in argPathsList) {
            next = next?.let { getByKey(it, arg) }
        }

        @Suppress("UNCHECKED_CAST")
        return (next as T?) ?: o
    }

    /**
     * Logs only when LOCAL_DEBUG is set, and also to file when Const.LOG_ALL_TO_FILE is on.
     */
    private fun debug(message: () -> String) {
        if (LOCAL_DEBUG) Log.i(Const.LOG_TAG_ALL, message())
        if (LOCAL_DEBUG && Const.LOG_ALL_TO_FILE) Logger.logToFile(message)
    }

    // </editor-fold>

}

// Utils helpers in extension form
fun Any?.asArray(): List<Any> = Utils.asArray(this)

/**
 * These extension forms forward to Utils so the helpers can be called on values directly.
 */
fun Any?.getByKey(key: Any?): Any? = Utils.getByKey(this, key)

fun Any?.isEmpty(): Boolean = Utils.isEmpty(this)

fun Param0?.getCollectionName(): String = Utils.getCollectionName(this)

/*
 * Runs chains of transformations. applyTransformations turns each step into a name and a
 * definition, then folds the value through transform, so each step gets the previous step's
 * output. transform checks the optional "when" condition. It then dispatches to a built-in from
 * the registry, or asks the projector to resolve a custom transformation by name and applies it as
 * a new chain.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.ProjectorUtils
import com.vallenex.m11.client.sdk.Utils
import com.vallenex.m11.client.sdk.validate.DefinitionError
import com.vallenex.m11.client.sdk.validate.ValidationError

object Transformation {
    /**
     * Key under which a definition carries an expression to project, read by Set and
     * TimestampFromDate.
     */
    const val KEY_ENV = "\$env"

    private const val LOCAL_DEBUG = false

    /**
     * The message lambda is evaluated only when LOCAL_DEBUG is on, so messages are never built
     * otherwise.
     */
    private inline fun debug(message: () -> String) {
        if (LOCAL_DEBUG) println(message())
    }

    /**
     * A step may be a plain name ("size"), an object with a "name" key, or a single-key object
     * such as {"split": {"char": ";"}}. Example: ["split", "size"] on "a,b" gives ["a","b"], then
     * 2.
     */
    internal fun applyTransformations(
        value: Any?,
        definitions: Any,
        projector: Projector,
        projectOptions: Map<String, Any?>? = null,
    ): Any? = Utils.asArray(definitions).fold(value) { current, json ->
        val isStringDefinition = json is String
        // A non-string "name" counts as missing and falls to the single-key form.
        val name = if (isStringDefinition) json as String else Utils.getByKey(json, "name") as? String
        // A plain string name gets an empty map as its definition, so getByKey lookups on it find
        // nothing.
        val (transformName, definition) =
            if (name.isNullOrBlank()) {
                // A blank string step cannot name anything, so it is rejected.
                if (isStringDefinition) throw ValidationError.forType(
                    json, "name", "string",
                    "Invalid transformation. Expected name"
                )
                // a definition without a name must be a single-key object: { transformName: definition }
                val keys = (json as? Map<*, *>)?.keys ?: emptySet()
                // Non-maps and objects with zero or several keys are rejected, because the name
                // would be ambiguous.
                if (keys.size != 1) throw ValidationError.forType(
                    json, "name", "string",
                    "Invalid transformation. Missing transformation name in definition: $json"
                )
                val key = keys.first() as String
                // The value under the single key becomes the definition and must not be null.
                key to (Utils.getByKey(json, key) as Any)
            } else name to (if (isStringDefinition) mapOf<String, Any?>() else json)

        transform(transformName, current, definition, projector, projectOptions)
    }

    internal fun transform(
        transformName: Any?,
        input: Any?,
        definition: Any?,
        projector: Projector,
        projectOptions: Map<String, Any?>?,
    ): Any? {
        debug { "transform \"$transformName\"" }
        debug { ">> transformation USING value $input" }
        // The condition is tested against the current input; when it fails, the step is skipped
        // and the input passes on unchanged.
        val whenClause = Utils.getByKey(definition, "when")
        if (whenClause == null ||
            ProjectorUtils.satisfies(projector, input, whenClause, projectOptions)
        ) {
            // A registered name runs and returns at once, so built-ins take precedence over custom
            // transformations of the same name. Other names go to projector.resolve as a
            // $transform reference. Its result runs as a nested chain, and an unresolvable name
            // raises a DefinitionError.
            transformations[transformName]?.let { transformer ->
                val result = transformer.transform(input, definition, projector, projectOptions)
                debug { ">> transformation RESULTS value $result on $transformName" }
                return result
            }
            (projector.resolve(null, mapOf("\$transform" to transformName), null)
                ?: DefinitionError.throwDefinition(
                    "Invalid transformation: \"$transformName\"",
                    "transformation"
                )).let { resolved ->
                return applyTransformations(input, resolved, projector, projectOptions)
            }
        }
        return input
    }

    /**
     * Names are matched exactly and case-sensitively; several spellings map to the same object,
     * for example "sort", "order-by" and "orderBy" to Sort, so a new transformation needs an entry
     * for each spelling.
     */
    private val transformations = mapOf<String, Transform>(
        "arrayFlat" to ArrayFlat,
        "array.flat" to ArrayFlat,
        "arrayJoin" to ArrayJoin,
        "array-join" to ArrayJoin,
        "array.join" to ArrayJoin,
        "base64encode" to Base64Encode,
        "calculate" to Calculate,
        "coerce" to Coerce,
        "contains" to Contains,
        "dateFromTimestamp" to DateFromTimestamp,
        "date-from-timestamp" to DateFromTimestamp,
        "filter" to Filter,
        "get" to Get,
        "getNextElement" to GetNextElement,
        "get-next-element" to GetNextElement,
        "imageUrl" to ImageUrl,
        "image-url" to ImageUrl,
        "index-of" to IndexOf,
        "indexOf" to IndexOf,
        "interpolate" to Interpolate,
        "join" to Join,
        "jsonStringify" to JsonStringify,
        "json-stringify" to JsonStringify,
        "jsonParse" to JsonParse,
        "json-parse" to JsonParse,
        "keyBy" to KeyBy,
        "key-by" to KeyBy,
        "matchQuery" to MatchQuery,
        "match-query" to MatchQuery,
        "localize" to Localize,
        "match" to Match,
        "not" to Not,
        "objectEntries" to ObjectEntries,
        "object-entries" to ObjectEntries,
        "order-by" to Sort,
        "orderBy" to Sort,
        "padString" to Pad,
        "pad-string" to Pad,
        "paginate" to Paginate,
        "projection" to Projection,
        "replace" to Replace,
        "set" to Set,
        "size" to Size,
        "split" to Split,
        "stripTrailingSlash" to StripTrailingSlash,
        "strip-trailing-slash" to StripTrailingSlash,
        "sort" to Sort,
        "timedelta" to Timedelta,
        "timestampFromDate" to TimestampFromDate,
        "timestamp-from-date" to TimestampFromDate,
        "toUpperCase" to UpperCase,
        "to-upper-case" to UpperCase,
        "toLowerCase" to LowerCase,
        "to-lower-case" to LowerCase,
        "urldecode" to UrlDecode,
        "urlencode" to UrlEncode,
    )
}

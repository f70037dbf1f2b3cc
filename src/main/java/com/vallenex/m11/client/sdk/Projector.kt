/*
 * Projector reshapes input data into the form a definition map describes. project reads a value by
 * the definition's path or a resolver, falls back to a default, and runs transform_before and
 * schema validation. For "object" and "array" types it recurses through projectObject and
 * projectArray, then applies the final transform. Resolvers are keyed lambdas that read from the
 * options map; resolve, the query getter and the array filters all share the same resolvers table.
 * Definitions carrying a "source" are not projected but appended to the caller's nested list.
 */
package com.vallenex.m11.client.sdk

import com.vallenex.m11.client.sdk.ProjectorUtils.buildQuery
import com.vallenex.m11.client.sdk.Utils.asArray
import com.vallenex.m11.client.sdk.Utils.getByKey
import com.vallenex.m11.client.sdk.Utils.isEmpty
import com.vallenex.m11.client.sdk.connector.ktor.ottPlatformUtils
import com.vallenex.m11.client.sdk.query.QueryGetter
import com.vallenex.m11.client.sdk.validate.DefinitionError
import com.vallenex.m11.client.sdk.validate.RequestValidationError
import com.vallenex.m11.client.sdk.validate.ValidateImpl
import com.vallenex.m11.client.sdk.validate.ValidationError

class Projector(resolverOptions: Map<String, Any?>? = null) {

    companion object {
        /**
         * In debug builds the message is extended with the offending source and definition before
         * it is passed, with definitionType, to DefinitionError.throwDefinition; otherwise only
         * the plain message is passed.
         */
        fun throwDefinition(message: String, definitionType: String, source: Any?, definition: Any?): Nothing {
            DefinitionError.throwDefinition(
                if (ottPlatformUtils.isDebugBuild)
                    "${message} - " +
                            "(source: $source) " +
                            "(definition: $definition)"
                else
                    message,
                definitionType
            )
        }
    }

    /**
     * Transformation, validation and query engines are taken from DependencyHelper once, when the
     * Projector is constructed.
     */
    internal val transformations = DependencyHelper.transformation
    internal val validator = DependencyHelper.validator
    internal val query = DependencyHelper.query


    /**
     * Each resolver lambda receives the projection input, the value stored under its key in the
     * definition (the path), and the options map.
     */
    internal val defaultResolvers = HashMap<String, (input: Any?, path: Any, options: Map<String, Any?>?) -> Any?>()

    /**
     * Lookup table read by resolve and createQueryGetter: the built-ins are added first and then
     * the map under resolverOptions["resolvers"], so a caller entry with the same key replaces a
     * built-in.
     */
    internal val resolvers: HashMap<String, (input: Any?, path: Any, options: Map<String, Any?>?) -> Any?>

    init {
        // Walks the options map rooted at "args": for a path that asArray gives as ["user","id"]
        // the keys visited are "args", "user", "id", so the result is options.args.user.id. A
        // missing step yields null through the safe call; the input argument is ignored.
        defaultResolvers["\$args"] =
            { _, path, context ->
                var obj: Any? = context
                for (key in (listOf("args") + path.asArray()).asArray()) {
                    obj = obj?.getByKey(key)
                }
                obj
            }

        // Same walk as "$args", but rooted at options["data"].
        defaultResolvers["\$data"] =
            { _, path, context ->
                var obj: Any? = context
                for (key in (listOf("data") + path.asArray()).asArray()) {
                    obj = obj?.getByKey(key)
                }
                obj
            }

        // Rooted at options["$current"], which project sets to the input of the enclosing
        // projection.
        defaultResolvers["\$current"] =
            { _, path, context ->
                var obj: Any? = context
                for (key in (listOf("\$current") + path.asArray()).asArray()) {
                    obj = obj?.getByKey(key)
                }
                obj
            }

        // Ignores all three arguments and returns the current time from DateUtils.
        defaultResolvers["\$now"] = { _, _, _ -> DateUtils.getNowMillis() }

        resolvers = HashMap<String, (input: Any?, path: Any, options: Map<String, Any?>?) -> Any?>()

        resolvers.putAll(defaultResolvers)
        // When the option is absent or is not a map, only the built-in resolvers are available.
        val additionalResolvers = (resolverOptions?.get("resolvers") as? Map<String, (input: Any?, path: Any, options: Map<String, Any?>?) -> Any?>)
        if (additionalResolvers != null) {
            resolvers.putAll(additionalResolvers)
        }
    }

    /**
     * For a key that names a resolver, the getter resolves {key: []}: "$now" gives the current
     * time, and "$args" gives options["args"] itself. Any other key is read from the row with
     * getByKey.
     */
    internal fun createQueryGetter(options: Map<String, Any?>?): QueryGetter {
        return object : QueryGetter {
            override fun invoke(row: Any?, key: Any?): Any? {
                return if ((resolvers as Map<*, *>)[key] != null) {
                    resolve(row, mapOf(key to emptyList<Any?>()), options)
                } else {
                    row.getByKey(key)
                }
            }
        }

    }


    /**
     * Project method - main method
     *
     *   This method checks the definition and projects the input data to the form given by `definition`
     *
     * `nested` param
     *
     *   Definitions that have a `source` are not projected here; they are collected into `nested` together with their input, options and path
     *
     **/
    internal fun project(input: Any?, definition: Any?, options: Map<String, Any?>? = null, pathProjection: List<Any?> = emptyList(), nested: MutableList<Any?>? = null): Any? {
        // A null definition passes the input through unchanged.
        if (definition == null) return input

        var result: Any? = null
        // String or list definitions carry only a path, so they are read as an empty map for
        // option lookups while resolvePath still extracts their path.
        val defMap = (definition as? Map<String, Any?>) ?: emptyMap()

        // Deferred definitions return null here. projectObject then stores null under the key, or
        // drops the key when noFollowNull/noFollowEmpty is set; with no nested list the result is
        // just null.
        if (defMap["source"] != null) {
            nested?.add(mapOf(
                "definition" to definition,
                "input" to input,
                "options" to options,
                "pathProjection" to pathProjection,
            ))
            return null
        }

        // For example, the definition "name" gives ["name"], and {"path":["a","b"]} makes the loop
        // below read input.a.b.
        val path = ProjectorUtils.resolvePath(definition)
        // value (current output) based on Field `path`
        var value: Any? = input
        for (key in path.asArray()) {  // full path projection
            value = value?.getByKey(key)
        }
        // add current output into options
        val opts = if (input != null) {
            if (options != null) {
                val newOptions = options.toMutableMap()
                newOptions["\$current"] = input
                newOptions
            } else {
                mapOf("\$current" to input)
            }
        } else {
            options
        }
        // is `value` defined else `value` is definition based on path resolve
        if (defMap.containsKey("value")) {
            value = Utils.safeCopy(defMap["value"])
        } else {
            val resolvedValue = resolve(input, defMap, opts)
            if (resolvedValue != null) {
                value = Utils.safeCopy(resolvedValue)
            }
        }
        // if value is `null` or empty execute default resolver
        if ((value == null || value.isEmpty()) && defMap.containsKey("default")) {
            var def = defMap["default"]
            if (def is Map<*, *> && def["path"] == null) {
                val defWithPath = mutableMapOf<Any?, Any?>("path" to path)
                defWithPath.putAll(def)
                def = defWithPath
            }
            value = resolveDefault(input, def, opts)
        }
        // if transformation before is defined - execute value transformation
        val transformBefore = defMap["transform_before"]
        if (transformBefore != null) {
            value = transformations.applyTransformations(value, transformBefore, this, opts)
        }
        // if schema is defined - do validation
        val schema = defMap["schema"]
        if (schema != null) {
            val parameterPathName = Utils.getParameterPathName(definition)
            value = validator.validate(value, schema, parameterPathName)
        }
        // supported type object / array
        val type = defMap["type"]
        // With no type the value is returned as is. "object" and "array" recurse, and any other
        // type is checked by ValidateImpl.validateType only for a non-null value, so null stays
        // null.
        if (type == null) {
            result = value
        } else if (type == "object") {
            // With noFollowNull a null value gives a null result. Otherwise null becomes an empty
            // map, and with noFollowEmpty an empty value also gives null.
            if (defMap["noFollowNull"] != true || value != null) {
                if (value == null)
                    value = mutableMapOf<String, Any?>()
                if (defMap["noFollowEmpty"] != true || !value.isEmpty()) {
                    result = projectObject(value, defMap, opts, pathProjection, nested)
                }
            }
        } else if (type == "array") {
            // A non-list value throws a definition error before projectArray is called.
            result = value as? List<Any?>
            if (result == null) {
                throwDefinition("Data is not an array", "response", value, defMap)
            }
            result = projectArray(value as List<Any?>, defMap, opts, pathProjection, nested)
        } else if (value != null) {
            result = ValidateImpl.validateType(value, defMap, "project")
        }

        // Unlike transform_before, this runs on the shaped result after type handling.
        val transform = defMap["transform"]
        if (transform != null) {
            result = transformations.applyTransformations(result, transform, this, opts)
        }

        return result
    }

    /**
     * Uses the first resolver key, in the HashMap's iteration order, that is present with a
     * non-null value in the definition. For example, {"$args":["id"]} calls the "$args" lambda
     * with path ["id"]. A non-map definition or a definition with no matching key gives null.
     */
    internal fun resolve(input: Any?, definition: Any?, options: Map<String, Any?>?): Any? {
        var result: Any? = null
        if (definition is Map<*, *>) {
            for (key in resolvers.keys) {
                val subDef = definition[key]
                if (subDef == null)
                    continue
                result = resolvers[key]?.invoke(input, subDef, options)
                break
            }
        }
        return result
    }

    private fun resolveDefault(args: Any?, definition: Any?, options: Map<String, Any?>?) : Any? {
        return if (Utils.isObject(definition)) {
            project(args, definition, options)
        } else {
            definition
        }
    }

    /**
     * With properties, a new map is built, seeded from the source map when merge is true. Each
     * property is projected against the whole source. ValidationErrors are collected per key and
     * thrown together after every key is tried. Without properties, a map source is filtered by
     * whitelist and blacklist, and any other source is returned unchanged.
     */
    private fun projectObject(source: Any?, definition: Map<String, Any?>, options: Map<String, Any?>?, pathProjection: List<Any?>, nested: MutableList<Any?>?) : Any? {
        var result: Any? = source
        val normDefinition = normalizeObjectDefinition(definition)

        val properties = normDefinition["properties"]
        val whitelist = normDefinition["whitelist"] as List<Any?>?
        val blacklist = normDefinition["blacklist"] as List<Any?>? ?: emptyList()
        val merge = normDefinition["merge"] == true

        if (properties is Map<*, *>) {   // specified fields and formats in `properties`
            val errors = mutableMapOf<String, ValidationError>()
            result = mutableMapOf<String, Any?>()
            var mergeWithValue = (source as? Map<String, Any?>)
            if (merge && mergeWithValue != null) {
                (result as? MutableMap<String, Any?>)?.putAll(mergeWithValue)
            }

            for (key in (properties as Map<String, Any?>).keys) {
                if (blacklist.indexOfFirst { key == it } != -1) {   // skip blacklisted keys
                    continue;
                }

                try {
                    val innerDefinition = properties[key]
                    // Each property is projected from the parent object, so its normalized path
                    // selects the field. The key is appended to pathProjection for deferred
                    // definitions.
                    val value = project(source, innerDefinition, options, pathProjection + listOf(key), nested)
                    // Removing the key here also drops a value that merge copied in from the
                    // source.
                    if (value == null && (
                                innerDefinition.getByKey("noFollowNull") == true ||
                                innerDefinition.getByKey("noFollowEmpty") == true
                            )) {
                        (result as? MutableMap<String, Any?>)?.remove(key)
                        continue;
                    }
                    (result as? MutableMap<String, Any?>)?.put(key, value)
                } catch (error: ValidationError) {
                    // Only ValidationError is collected; any other exception ends the loop at
                    // once.
                    errors[key] = error
                }
            }

            if (errors.isNotEmpty()) {   // if error throw validation error
                throw RequestValidationError.create(errors)
            }
        } else {   // no properties definition
            if (source is Map<*, *>) {
                filterObjectProps(source as Map<String, Any?>, whitelist, blacklist)?.let { filtered ->   // filter input object
                    result = filtered
                }
            }
        }

        return result
    }

    /**
     * Gives each property a path. Entries that already have a path, or whose path resolves, are
     * kept. A map without a path gets [key], so "age": {"type":"number"} becomes
     * {"type":"number","path":["age"]}. A null entry makes resolvePath throw, and other non-map
     * values are dropped. The "normalized" flag makes later calls return the definition unchanged.
     */
    fun normalizeObjectDefinition(definition: Map<String, Any?>): Map<String, Any?> {
        if (definition["normalized"] != null) {
            return definition
        }

        val defProperties = definition["properties"]
        if (defProperties !is Map<*, *>) {   // no properties definition
            return definition
        }
        val properties = defProperties as Map<String, Any?>

        val newProperties = mutableMapOf<String, Any?>()
        for ((key, value) in properties.entries) {
            if ((value is Map<*, *> && value["path"] != null)   // if has path
                || ProjectorUtils.resolvePath(value).isNotEmpty()   // or if path resolves
            ) {
                newProperties[key] = value
            } else if (value is String) {   // if not add path to property`s value
                newProperties[key] = mapOf("path" to listOf(key))
            } else if (value is Map<*, *>) {
                val newValue = (value as Map<String, Any?>).toMutableMap()
                newValue["path"] = listOf(key)
                newProperties[key] = newValue
            }
        }

        (definition["whitelist"] as List<String?>?)?.let { whitelist ->
            for (value in whitelist) {
                // A whitelisted name missing from properties is added as a one-key list, which
                // resolvePath reads as path [name].
                if (value != null && newProperties[value] == null) {
                    newProperties[value] = listOf(value)
                }
            }
        }

        // Later pairs in mutableMapOf overwrite earlier ones, so the copied "properties" entry is
        // replaced by the normalized one.
        return mutableMapOf<String, Any?>(*definition.toList().toTypedArray(), "properties" to newProperties, "normalized" to true)
    }

    /**
     * Filter properties of the object by 'whitelist' and 'blacklist' parameters.
     */
    private fun filterObjectProps(obj: Map<String, Any?>?, whitelist: List<Any?>?, blacklist: List<Any?>?) : Map<String, Any?>? {
        return if (whitelist != null) {
            if (whitelist.isEmpty())
                emptyMap()
            else
                obj?.filter { v: Map.Entry<String, Any?> ->
                    (blacklist == null || !blacklist.contains(v.key)) && whitelist.contains(v.key)
                }
        } else if (blacklist != null && blacklist.isNotEmpty()) {
            obj?.filter { v: Map.Entry<String, Any?> ->
                !blacklist.contains(v.key)
            }
        } else {
            obj
        }
    }

    /**
     * Perform filter operation for arrays
     */
    internal fun filter(rows: Any?, query: Any?, options: Map<String, Any?>? = null): List<Any?>? {
        return this.query.query(rows as List<Any?>?, buildQuery(query) { this.resolve(rows, it, options) }, this.createQueryGetter(options))
    }

    /**
     * Prepares the query and getter the same way as filter, then returns whatever query.find
     * yields.
     */
    internal fun find(rows: Any?, query: Any?, options: Map<String, Any?>? = null): Any? {
        return this.query.find(rows as List<Any?>?, buildQuery(query) { this.resolve(rows, it, options) }, this.createQueryGetter(options))
    }

    /**
     * Iterate array and map every single item
     */
    private fun projectArray(source: List<Any?>, definition: Map<String, Any?>, options: Map<String, Any?>? = null, pathProjection: List<Any?>, nested: MutableList<Any?>?) : List<Any?>? {
        var result : List<Any?>? = source
        // "filter" is used only when "filter_before" is absent or null.
        val filterBefore = definition["filter_before"] ?: definition["filter"]
        if (filterBefore is Map<*, *>) {
            result = filter(result, filterBefore, options)
        }

        val items = definition["items"]
        if (items is Map<*, *>) {
            result = result?.mapIndexed { index: Int, value: Any? ->   // definition specifies the structure for every item within the array
                project(value, items as Map<String, Any?>?, options, pathProjection + listOf(index), nested)
            }
        }

        val filterAfter = definition["filter_after"]
        if (filterAfter is Map<*, *>) {
            result = filter(result, filterAfter, options)
        }

        return result
    }

}

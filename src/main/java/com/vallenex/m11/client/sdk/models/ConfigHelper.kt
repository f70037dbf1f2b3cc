/*
 * Wraps a Config and lazily builds maps of collections and services keyed by name, plus
 * changesIndex, which maps each entity named in an operation's changes definition to the
 * collection names affected by it. The maps are built on first access, so a duplicate name is
 * resolved at that moment, with the later definition winning. initHelper registers persistent and
 * exposed collections with the session and then forces changesIndex to be built. changesIndex is
 * derived by reversing three dependency maps and walking them recursively, with visited lists and
 * sets stopping cycles.
 */
package com.vallenex.m11.client.sdk.models

import com.vallenex.m11.client.sdk.Logger
import com.vallenex.m11.client.sdk.M11Collection
import com.vallenex.m11.client.sdk.M11Context
import com.vallenex.m11.client.sdk.M11Service
import com.vallenex.m11.client.sdk.Serializer
import com.vallenex.m11.client.sdk.Utils
import com.vallenex.m11.client.sdk.getCollectionQualifiedName
import com.vallenex.m11.client.sdk.connector.ktor.ottPlatformUtils
import com.vallenex.m11.client.sdk.providers.LocalProvider
import com.vallenex.m11.client.sdk.validate.DefinitionError

class ConfigHelper(
    val m11Context: M11Context,
    internal val config: Config
) {
    /**
     * Built on first access, keyed by qualified name.
     */
    private val normalizedCollections: Map<String, M11Collection> by lazy { normalizeCollections() }
    private val normalizedServices: Map<String, M11Service> by lazy { normalizeServices() }

    /**
     * Example: operation op1 declares changes.entity "E", and system collection C lists op1 among
     * its sourcesNames; then E maps to [C] plus every collection reached from C through the
     * reversed maps.
     */
    val changesIndex: Map<String, List<String>> by lazy {
        val systemCols = normalizedCollections.values.filter { it.isSystem }

        val allColDeps = normalizedCollections.values.map { it.key to it.sourcesNames }.toMap()
        val sysColDeps = allColDeps.filterKeys { normalizedCollections[it]?.isSystem == true }

        // Only system collections get self dependencies, each computed with a fresh walked set so
        // cycle detection does not leak between collections.
        val allColSelfDeps =
            systemCols.map { it.key to getCollectionDependencies(it, allColDeps, mutableSetOf()) }
                .toMap()

        val opDeps = normalizedServices.values
            .flatMap { it.normalizedOperations.values }
            .map { it.key to it.bindings }
            .toMap()

        // Operations whose changes entity is missing or not a String are dropped, and operations
        // sharing an entity are grouped into one list.
        val entityBindings = normalizedServices.values
            .flatMap { it.normalizedOperations.values }
            .map { o -> Utils.getByKey(o.definition["changes"], "entity").let { it to o.key } }
            .filter { it.first is String }
            .map { it.first as String to it.second }
            .groupBy({ it.first }, { it.second })

        // Reversed so that a binding or source name leads to the collections or operations that
        // depend on it.
        val colSelfDepsInversed = createReverseIndex(allColSelfDeps)
        val sysColDepsInversed = createReverseIndex(sysColDeps)
        val opDepsInversed = createReverseIndex(opDeps)

        // The fold threads the accumulated list through each operation, so collections found for
        // an earlier operation of the same entity are neither repeated nor walked again.
        entityBindings.map { (key, value) ->
            key to value.fold(emptyList<String>()) { acc, op ->
                traverseSourceDeps(
                    op,
                    colSelfDepsInversed,
                    sysColDepsInversed,
                    opDepsInversed,
                    acc
                )
            }
        }.toMap()
    }


    fun getSubscription(name: String) =
        config.subscriptions[name] as String?

    internal val sessionInit
        get() = config.session["init"] as List<Map<String, Any>>?

    internal val sessionPostInit
        get() = config.session["post-init"] as List<Map<String, Any>>?

    fun getService(name: String) =
        normalizedServices[name]

    /**
     * Returns null when the definition has no name; a non-String name fails the cast.
     */
    fun getService(serviceDefinition: Map<String, Any?>) =
        serviceDefinition["name"]?.let { getService(it as String) }

    /**
     * A miss is only logged at info level, and the caller receives null.
     */
    fun getCollection(qualifiedName: String): M11Collection? {
        return normalizedCollections[qualifiedName].also {
            if (it == null) {
                val errMessage =
                    "Config.getCollection():  unable to find collection '" + qualifiedName + "' in " + config.collections + " "
                Logger.i { errMessage }
            }
        }
    }

    /**
     * It inits the collections with persistent or exposed flag
     */
    internal suspend fun initHelper() {
        normalizedCollections.forEach { (key, c) ->
            if (ottPlatformUtils.isDebugBuild) {
                // In debug builds only, resolving every parameter path surfaces malformed
                // collection sources early; a failure is logged, not rethrown.
                try {
                    c.parameters.map { Utils.getParameterPathName(it) }.isEmpty()
                } catch (e: Throwable) {
                    Logger.e { "Config.Error in source for collection ${c.key}!" to e }
                }
            }
            // Only a literal true sets a flag; any other value is ignored.
            if (c.definition["persistent"] == true) {
                m11Context.session.persist(key)
            }
            if (c.definition["exposed"] == true) {
                m11Context.session.expose(key)
            }
        }

        // Forces the lazy changes index to be built
        changesIndex.entries
    }

    /**
     * Returns processedCollections extended, depth first, with every name reachable through the
     * reversed map. Example with {A:[B], B:[A]} from A: B is added and walked, A is added, and B
     * is then skipped, giving [B, A].
     */
    fun traverseCollectionDeps(
        key: String,
        collectionToCollectionInverse: Map<String, List<String>>,
        processedCollections: List<String> = emptyList()
    ): List<String> {
        var result = processedCollections
        (collectionToCollectionInverse[key] ?: emptyList()).filter {
            !processedCollections.contains(
                it
            )
        }.forEach {
            result = traverseCollectionDeps(
                it,
                collectionToCollectionInverse,
                result.plus(it)
            )
        }
        return result
    }

    /**
     * Despite the parameter names, this receives the reversed system-collection sources, the
     * reversed self dependencies and the reversed operation bindings, in the order passed from
     * changesIndex. It collects the collections fed by a source and what depends on them, then
     * recurses into operations bound to any collected name.
     */
    private fun traverseSourceDeps(
        source: String,
        collectionToCollectionInverse: Map<String, List<String>>,
        collectionToSourceInverse: Map<String, List<String>>,
        sourceToCollectionInverse: Map<String, List<String>>,
        processedCollections: List<String> = emptyList(),
    ): List<String> {
        var result = processedCollections
        (collectionToSourceInverse[source] ?: emptyList()).filter {
            !processedCollections.contains(
                it
            )
        }.forEach { collectionName ->
            if (!result.contains(collectionName)) {
                result = result.plus(collectionName)
            }
            result = traverseCollectionDeps(
                collectionName,
                collectionToCollectionInverse,
                result
            )
            // forEach runs over the list held at this point, so reassigning result inside the loop
            // does not change what is iterated.
            result.forEach { col ->
                val sourceDeps = sourceToCollectionInverse[col]
                // The recursive call's filter skips collections already in result, which ends the
                // mutual recursion.
                if (sourceDeps?.isNotEmpty() == true) {
                    sourceDeps.forEach { dep ->
                        result = traverseSourceDeps(
                            dep,
                            collectionToCollectionInverse,
                            collectionToSourceInverse,
                            sourceToCollectionInverse,
                            result
                        )
                    }
                }
            }
        }
        return result
    }


    /**
     * Example: {C1:[a, b], C2:[a]} becomes {a:[C1, C2], b:[C1]}, and a repeated dependency lists
     * its owner only once.
     */
    private fun <T> createReverseIndex(index: Map<String, List<T>>): MutableMap<String, MutableList<String>> {
        // Create  reversed index col<-(deps)
        val reversedRes = mutableMapOf<String, MutableList<String>>()
        index.forEach { (col, deps) ->
            deps.forEach {
                val dep = it as String
                reversedRes[dep]?.also { l -> if (!l.contains(col)) l.add(col) }
                    ?: run { reversedRes[dep] = mutableListOf(col) }
            }
        }
        return reversedRes
    }


    /**
     * Returns the collection's own bindings followed by the bindings of every collection reached
     * through "local." collection operations in its sources, recursively.
     */
    private fun getCollectionDependencies(
        collection: M11Collection,
        collectionToSource: Map<String, List<String>>,
        walkedCollections: MutableSet<M11Collection>
    ): List<String> {
        val ownBindings = collection.bindings

        fun extractLocalCollectionDeps(bindings: List<String>) =
            bindings.mapNotNull {
                if (it.startsWith("local.")) {
                    // "local." is six characters long, so "local.x" yields "x".
                    val op = it.substring(6)
                    if (LocalProvider.isCollectionOperation(op)) op else null
                } else null
            }

        val deps = collectionToSource[collection.key]?.let { source ->
            extractLocalCollectionDeps(source)
                .map {
                    normalizedCollections[LocalProvider.collectionForOperation(it)]?.takeIf { depCol: M11Collection ->
                        if (!walkedCollections.contains(depCol)) {
                            walkedCollections.add(depCol)
                            true
                        } else {
                            Logger.w {
                                "Config.getCollectionDependencies avoid cyclic dependencies between ${depCol.key} and some of $walkedCollections"
                            }
                            false
                        }
                    }?.run { getCollectionDependencies(this, collectionToSource, walkedCollections) }
                }
            // Flatten
        }?.let { Utils.flattenList(it) }?.filterNotNull() ?: listOf()

        // Bindings + source
        return ownBindings.plus(deps as List<String>)
    }

    /**
     * Definitions are processed in config order, which decides the winner when names repeat.
     */
    private fun normalizeCollections(): Map<String, M11Collection> {
        val result = mutableMapOf<String, M11Collection>()

        config.collections.forEach { collectionDef ->
            val qualifiedName = getCollectionQualifiedName(collectionDef)
            val m11collection = M11Collection(m11Context, qualifiedName, collectionDef)

            addCollection(result, qualifiedName, m11collection)
        }

        return result
    }

    private fun addCollection(
        collections: MutableMap<String, M11Collection>,
        qualifiedName: String,
        collection: M11Collection
    ) {
        // A duplicate is allowed: it logs a warning and replaces the earlier entry.
        if (collections.containsKey(qualifiedName)) {
            Logger.w { "SDK collection overridden: $qualifiedName" }
        }

        collections[qualifiedName] = collection
    }

    private fun normalizeServices(): Map<String, M11Service> {
        val result = mutableMapOf<String, M11Service>()

        config.services.forEachIndexed { _, serviceDef ->
            val name = serviceDef["name"]

            // name is used as a String when the service is added, which compiles only because this
            // call never returns normally.
            if (name !is String) {
                DefinitionError.throwDefinition(
                    "The service doesn't have a name. Service definition: ${Serializer.serialize(
                        serviceDef
                    )}", "service"
                )
            }

            addService(result, name, M11Service(m11Context, name, serviceDef))
        }

        return result
    }

    private fun addService(
        services: MutableMap<String, M11Service>,
        qualifiedName: String,
        service: M11Service
    ) {
        // As with collections, a duplicate name logs a warning and the later service replaces the
        // earlier one.
        if (services.containsKey(qualifiedName)) {
            Logger.w { "SDK services overridden: $qualifiedName" }
        }

        services[qualifiedName] = service

    }
}

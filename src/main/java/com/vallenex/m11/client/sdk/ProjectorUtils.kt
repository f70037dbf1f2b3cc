/*
 * Helpers for Projector: resolvePath turns a definition into a key list, and buildQuery rewrites
 * query constraints using resolvers. satisfies combines buildQuery with QueryImpl.satisfies to
 * test one object.
 */
package com.vallenex.m11.client.sdk

import com.vallenex.m11.client.sdk.query.QueryImpl
import com.vallenex.m11.client.sdk.validate.DefinitionError

/**
 * Utils for Projector
 */
object ProjectorUtils {
    /**
     * Extract path from `Definition` parameter
     */
    internal fun resolvePath(definition: Any?): List<Any?> {
        // A null definition throws. A string is a one-key path, a list is used as is, a map
        // recurses into its "path", and anything else gives an empty list.
        if (definition == null)
            DefinitionError.throwDefinition("Missing field path definition", "response")
        return if (definition is String) {
            listOf(definition)   // simple path
        } else if (definition is List<*>) {   // nested path
            definition
        } else if (definition is Map<*, *> && definition.containsKey("path")) {
            resolvePath(definition["path"])   // resolve path
        } else emptyList()
    }

    fun satisfies(projector: Projector, obj: Any?, query: Any?, options: Map<String, Any?>? = null): Boolean = with(projector) {
        var constraint = buildQuery(query) { resolve(obj, it, options) }
        return QueryImpl.satisfies(obj, constraint, createQueryGetter(options))
    }

    internal fun Projector.buildQuery(constraint: Any?, resolver: (query: Any?) -> Any?) : Any? {
        // A non-null resolver result replaces the whole subtree; otherwise lists and maps are
        // rebuilt element by element. Reassigning existing keys while iterating keeps the map's
        // structure unchanged.
        val resolvedConstraint = resolver(constraint)
        if (resolvedConstraint != null) {
            return resolvedConstraint;
        }

        if (constraint is List<*>) {
            return constraint.map { buildQuery(it, resolver) }
        } else if (constraint is Map<*, *>) {
            val newConstraint = constraint.toMutableMap()
            for ((key, value) in newConstraint) {
                newConstraint[key] = buildQuery(value, resolver)
            }
            return newConstraint
        }

        return constraint
    }
}

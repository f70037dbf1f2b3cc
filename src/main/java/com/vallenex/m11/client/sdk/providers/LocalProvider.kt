/*
 * Routes the local connector's operations back into the SDK's own collection requests.
 * operationForCollection and collectionForOperation translate between a collection name and its
 * prefixed operation name, and callInternal forwards the request through m11Context.
 */
package com.vallenex.m11.client.sdk.providers

import com.vallenex.m11.client.sdk.M11Operation
import com.vallenex.m11.client.sdk.M11Service
import com.vallenex.m11.client.sdk.validate.DefinitionError

/**
 * The "local" connector: its operations are other collections of the config. A source
 * {"collection": "ns.name"} calls the ad hoc operation "#collection:ns.name" of the local service.
 */
class LocalProvider(service: M11Service, config: Map<String, Any?>) : BaseProvider(service, config) {
    override val supportCallInternal: Boolean = true

    @Suppress("UNCHECKED_CAST")
    override suspend fun callInternal(args: Any?, operation: String, options: Map<String, Any?>?): Any? {
        // An operation without the prefix is a config error, thrown before any request is made.
        if (!isCollectionOperation(operation)) DefinitionError.throwDefinition("Unknown local operation: $operation", "operation")
        return m11Context.suspendRequest(collectionForOperation(operation), args as? Map<String, Any?>, options)
    }

    override suspend fun execute(operation: M11Operation, args: Map<String, Any?>?, options: Map<String, Any?>?): Any? =
        callInternal(args, operation.name, options)

    companion object {
        private const val PREFIX = "#collection:"

        fun operationForCollection(collection: String) = PREFIX + collection

        fun isCollectionOperation(operation: String) = operation.startsWith(PREFIX)

        // removePrefix leaves a name without the prefix unchanged, which is why callInternal
        // checks isCollectionOperation first.
        fun collectionForOperation(operation: String) = operation.removePrefix(PREFIX)
    }
}

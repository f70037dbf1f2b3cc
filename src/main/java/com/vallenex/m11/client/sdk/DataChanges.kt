package com.vallenex.m11.client.sdk

/**
 * The change events received since each entity was last fetched: state maps an entity to its
 * changes, which a fresh result of that entity then takes up.
 */
class DataChanges {
    private val changes = LinkedHashMap<String, List<Any?>>()

    val state: Map<String, List<Any?>> get() = synchronized(changes) { LinkedHashMap(changes) }

    fun add(data: Any?) {
        val entity = Utils.getByKey(data, "entity") as? String ?: return
        synchronized(changes) { changes[entity] = changes[entity].orEmpty() + listOf(data) }
    }

    /** [target] is a fresh result of [entity], so the entity's pending changes are done with. */
    fun apply(entity: Any?, target: Any?, options: Any?): Any? {
        synchronized(changes) { changes.remove(entity) }
        return target
    }
}

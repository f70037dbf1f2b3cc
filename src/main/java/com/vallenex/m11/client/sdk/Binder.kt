package com.vallenex.m11.client.sdk

object Binder {
    /**
     * The session collections that [definition] reads through "$session", each once. For example
     * {"$session": ["client.login", "token"]} binds "client.login".
     */
    fun getBindings(definition: Any?): List<String> = LinkedHashSet<String>().also { collect(definition, it) }.toList()

    private fun collect(node: Any?, out: MutableSet<String>) {
        when (node) {
            is Map<*, *> -> node.forEach { (k, v) ->
                if (k == M11Client.KEY_SESSION) Utils.asArray(v ?: return@forEach).firstOrNull()?.let { out.add(it.toString()) }
                else collect(v, out)
            }
            is List<*> -> node.forEach { collect(it, out) }
        }
    }
}

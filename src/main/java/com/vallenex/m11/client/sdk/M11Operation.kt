package com.vallenex.m11.client.sdk

/** An operation of a service, as its definition declares it. */
class M11Operation private constructor(
    val service: M11Service,
    val name: String,
    val definition: Map<String, Any?>,
) {
    /** "service.operation" */
    val key: String get() = "${service.name}.$name"

    /** The session collections that the definition reads through $session. */
    val bindings: List<String> by lazy { Binder.getBindings(definition) }

    /** The requests that the operation's normalizations split [args] into. */
    fun normalizeRequest(args: Map<String, Any?>?): List<Any?> = Utils.normalize(args, definition)

    /** The one result that the normalizations join [results] back into. */
    fun denormalizeResults(args: Map<String, Any?>?, results: List<Any?>): Any = Utils.denormalize(args, results, definition)

    companion object {
        fun create(m11Context: M11Context, service: M11Service, name: String, definition: Map<String, Any?>) =
            M11Operation(service, name, definition)
    }
}

/** A call of an operation: service and operation names, arguments, bindings and options. */
class M11OperationCall(
    val service: String,
    val operation: String,
    val args: Any?,
    val bindings: List<Any?>,
    val options: Map<String, Any?>,
    val isRetry: Boolean = false,
    val backoff: Backoff? = null,
)

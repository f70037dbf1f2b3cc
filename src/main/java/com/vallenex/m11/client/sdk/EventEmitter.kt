package com.vallenex.m11.client.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** An emitted event: its name, payload and options. */
data class Event(val event: String, val args: Any?, val opts: Any?)

/** A listener; a [once] listener is removed on its first event. */
abstract class AbstractEE(val once: Boolean) {
    abstract val scope: CoroutineScope

    abstract suspend fun eval(event: Event)
}

/**
 * Named events with listeners. Each listener is known by the [Job] that adding it returns;
 * [emit] runs the listeners in their scopes, [suspendEmit] runs them in turn and waits for them.
 */
open class EventEmitter(val scope: CoroutineScope) {
    private val listeners = LinkedHashMap<String, MutableList<Pair<Job, AbstractEE>>>()

    val eventNames: List<String>
        get() = synchronized(listeners) { listeners.filterValues { it.isNotEmpty() }.keys.toList() }

    fun addListener(event: String, listener: AbstractEE): Job {
        val job = Job()
        synchronized(listeners) { listeners.getOrPut(event) { mutableListOf() }.add(job to listener) }
        return job
    }

    fun on(event: String, fn: (event: String, payload: Any?, opts: Any?) -> Unit): Job = addListener(event, plain(false, fn))

    fun once(event: String, fn: (event: String, payload: Any?, opts: Any?) -> Unit): Job = addListener(event, plain(true, fn))

    fun off(event: String, listenerJob: Job) {
        synchronized(listeners) { listeners[event]?.removeAll { it.first === listenerJob } }
        listenerJob.cancel()
    }

    fun listenerCount(event: String): Int = synchronized(listeners) { listeners[event]?.size ?: 0 }

    fun emit(event: String, payload: Any? = null, opts: Any? = null) {
        val e = Event(event, payload, opts)
        take(event).forEach { listener -> listener.scope.launch { listener.eval(e) } }
    }

    suspend fun suspendEmit(event: String, payload: Any? = null, opts: Any? = null) {
        val e = Event(event, payload, opts)
        take(event).forEach { it.eval(e) }
    }

    /** The listeners of [event]; once listeners are removed as they are taken. */
    private fun take(event: String): List<AbstractEE> = synchronized(listeners) {
        val list = listeners[event] ?: return emptyList()
        list.map { it.second }.also { list.removeAll { it.second.once } }
    }

    private fun plain(once: Boolean, fn: (String, Any?, Any?) -> Unit) = object : AbstractEE(once) {
        override val scope get() = this@EventEmitter.scope
        override suspend fun eval(event: Event) = fn(event.event, event.args, event.opts)
    }
}

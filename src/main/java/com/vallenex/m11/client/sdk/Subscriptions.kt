package com.vallenex.m11.client.sdk

import io.ktor.util.date.getTimeMillis
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class Subscriptions internal constructor(
    internal val m11Context: M11Context,
    private val config: Map<String, String>,
    internal val emitter: EventEmitter
) : EventEmitter(m11Context.scope) {

    internal val _timers = MutableStateFlow<MutableMap<String, Deferred<Any>>>(mutableMapOf())
    internal val _runningSubscriptions = MutableStateFlow<MutableMap<String, Job>>(mutableMapOf())

    suspend fun stopAll() {
        config.keys.map {
            stop(it)
        }
    }

    suspend fun start(event: String) {
        // go ahead and call run, which will put the subscription on the backgroundSerialScope
        run(event)
    }

    suspend fun stop(event: String) {
        try {
            withContext(m11Context.backgroundSerialScope.coroutineContext) {
                val subscriptions = _runningSubscriptions.value
                subscriptions.remove(event)?.cancel()
                setSubscriptions(subscriptions)

                val timers = _timers.value
                timers.remove(event)?.cancel()
                _timers.emit(timers)
                Logger.d { "Subscriptions stop" }
            }
        } catch (err: Throwable) {
            Logger.e { "Subscriptions.stop failed with ${err.message}" to err }
        }
    }

    // this is async - so while it is called with backgroundSerialScope, the code inside
    // runs asynchronously.
    internal suspend fun run(event: String, backoff: Backoff? = null): Unit = withContext(m11Context.backgroundSerialScope.coroutineContext) {
        // grab the config - make sure the event is configured
        val key = config[event] ?: return@withContext // WTF - no config

        // if there are no listeners anymore, don't poll
        if (emitter.listenerCount(event) == 0) {
            Logger.d { "Subscriptions run '$key' listeners gone" }
            return@withContext // WTF - no listeners
        }

        // if there is already an active subscription, don't
        if (_runningSubscriptions.value[event] != null) {
            Logger.d { "Subscriptions run '$key' already running" }
            return@withContext // WTF - already running
        }

        // if the collection hasn't been fetched don't start this
        if (m11Context.getCollection(key) == null) {
            return@withContext // WTF, no collection
        }

        Logger.d { "Subscriptions run '$key'" }

        // allocate the new long running subscription
        val subscriptions = _runningSubscriptions.value
        // The job is stored under the event so a second run for the same event returns early. Its
        // finally block removes the entry once the request finishes, so the next scheduled run can
        // start.
        subscriptions[event] = scope.async {
            val start = getTimeMillis()
            try {
                // note: might throw
                val data = m11Context.suspendRequest(key, emptyMap(), null, false)

                // emit the data to any listeners for the event
                emitter.emit(event, data)

                // now that we have a response, wait 1 second and call run again
                withContext(m11Context.backgroundSerialScope.coroutineContext) {
                val timers = _timers.value
                // The next poll is launched on m11Context.scope, not inside this job, so it
                // survives this job completing. Only stop cancels it.
                timers[event] = m11Context.scope.async {
                    // wait one second before polling again
                    delay(1000L)
                    // Measured from before the request, so it counts request time plus the
                    // one-second delay: a 300 ms request logs about 1.3.
                    val duration = getTimeMillis() - start
                    Logger.d { "Subscriptions run '$key' duration ${duration / 1000.0}" }
                    run(event)
                }
                _timers.emit(timers)
                }
            } catch (err: Throwable) {
                handleError(event, key, err, backoff)
            } finally {
                // Map changes go through backgroundSerialScope so they are serialized with run and
                // stop.
                withContext(m11Context.backgroundSerialScope.coroutineContext) {
                    // done - remove from subscriptions
                    val subscriptions = _runningSubscriptions.value
                    subscriptions.remove(event)
                    setSubscriptions(subscriptions)
                }
            }
        }

        setSubscriptions(subscriptions)
    }

    internal suspend fun setSubscriptions(subs: MutableMap<String, Job>) {
        _runningSubscriptions.emit(subs)
    }

    internal suspend fun handleError(event: String, key: String, err: Throwable, _backoff: Backoff?) {
        // if the error is a cancellation, just return
        if (Errors.isCancel(err)) {
            Logger.d { "Subscriptions run '$key' cancelled" }
            return
        }

        // Session errors emit no error event and schedule no retry.
        if (Errors.isSession(err)) {
            return
        }

        Logger.e { "$key: failed with ${err.message}" to err }
        emitter.emit("error", err, mapOf("event" to event))

        // A new Backoff is made only on the first failure. Retries pass the same instance back
        // through run, so attempts accumulate, and a successful poll calls run without it, which
        // starts the count over.
        val backoff = _backoff ?: Backoff(1000, 1000 * 60L, jitter = 0.5)
        // After 10 attempts no timer is set, so polling for this event ends until start is called
        // again.
        if (backoff.attempts < 10) {
            // we need to wait a certain amount of time before trying again
            val duration = backoff.duration()
            Logger.i {
                "Subscriptions backoff for '$event' retry ${backoff.attempts + 1} " +
                        "of 10 after ${duration / 1000} seconds"
            }

            // set a time to call run again after backoff time has elapsed
            withContext(m11Context.backgroundSerialScope.coroutineContext) {
            val timers = _timers.value
            timers[event] = m11Context.scope.async {
                delay(duration)
                run(event, backoff)
            }
            _timers.emit(timers)
            }
        } else {
            Logger.i { "Subscriptions backoff for '$event' give up after 10 retries" }
        }
    }
}

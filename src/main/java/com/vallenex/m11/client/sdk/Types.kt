package com.vallenex.m11.client.sdk

import kotlinx.coroutines.Deferred

/** A definition read from the SDK config (collection, join side, ...). */
typealias Document = Map<String, Any?>

/** A plain parameter map. */
typealias Param0 = Map<String, Any?>

/** Options passed down to a projection. */
typealias ProjectOptions = Map<String, Any?>

/** The data carried by a response error. */
typealias Values = Map<String, Any?>

/** An action of a collection's actions_before/actions_after list. */
typealias Action = Map<String, Any?>

/** Results of one collection request, keyed by request, shared while in flight. */
typealias Cache<K> = MutableMap<K, Deferred<Any>>

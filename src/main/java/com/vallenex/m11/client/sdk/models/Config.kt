/*
 * Turns a parsed config object into typed sections and back. fromJsonString deserializes the text
 * and hands the map to asConfig. asConfig reads each section with a soft cast, so a missing or
 * wrongly typed section becomes empty (or null for build) instead of failing. asMap rebuilds a
 * plain map from the sections. ConfigBuildInfo reads a build section's timestamp and text so
 * configs can be compared and shown.
 */
package com.vallenex.m11.client.sdk.models

import com.vallenex.m11.client.sdk.Serializer
import com.vallenex.m11.client.sdk.validate.ValidationError

/** The SDK config: session phases, api collections, build info, subscriptions, services, collections, transformations. */
class Config(
    val session: Map<String, Any?>,
    val api: Api,
    val build: Map<String, Any?>?,
    val subscriptions: Map<String, String>,
    val services: List<Map<String, Any>>,
    val collections: List<Map<String, Any?>>,
    val transformations: Map<String, Any?>,
) {
    /** The "api" section; [login] names the login collection, "" when the config names none. */
    class Api(map: Map<String, Any?>) : Map<String, Any?> by map {
        val login: String get() = this["login"] as? String ?: ""
    }

    val description: String get() = ConfigBuildInfo(build).description

    companion object {
        /**
         * A JSON text whose top level is not an object fails here with a ValidationError; bad
         * sections inside an object are instead dropped by asConfig.
         */
        fun fromJsonString(json: String): Config =
            asConfig(Serializer.deserialize(json) as? Map<String, Any?> ?: throw ValidationError.forType(json, "config", "object"))

        @Suppress("UNCHECKED_CAST")
        fun asConfig(map: Map<String, Any?>): Config = Config(
            session = map["session"] as? Map<String, Any?> ?: emptyMap(),
            api = Api(map["api"] as? Map<String, Any?> ?: emptyMap()),
            build = map["build"] as? Map<String, Any?>,
            subscriptions = map["subscriptions"] as? Map<String, String> ?: emptyMap(),
            services = map["services"] as? List<Map<String, Any>> ?: emptyList(),
            collections = map["collections"] as? List<Map<String, Any?>> ?: emptyList(),
            transformations = map["transformations"] as? Map<String, Any?> ?: emptyMap(),
        )

        /**
         * The api section is copied into a LinkedHashMap so the result holds a plain map rather
         * than the Api delegate.
         */
        fun asMap(config: Config): Map<String, Any?> = mapOf(
            "session" to config.session,
            "api" to LinkedHashMap(config.api),
            "build" to config.build,
            "subscriptions" to config.subscriptions,
            "services" to config.services,
            "collections" to config.collections,
            "transformations" to config.transformations,
        )
    }
}

/** A config's "build" section; configs compare by [timestamp] (ms, or an ISO 8601 date). */
class ConfigBuildInfo(val build: Map<String, Any?>?) {
    /**
     * A number is taken as ms. A string is tried first as a number, then as an ISO 8601 date.
     * Anything else, or a date that fails to parse, gives 0.
     */
    val timestamp: Long = build?.get("timestamp").let { t ->
        (t as? Number)?.toLong() ?: (t as? String)?.let {
            it.toLongOrNull() ?: runCatching { com.vallenex.m11.client.sdk.DateUtils.fromIso8601ToGmtDate(it).timestamp }.getOrNull()
        } ?: 0L
    }

    val description: String get() = build?.entries?.joinToString(" ") { "${it.key}=${it.value}" } ?: "(no build info)"
}

/** The running config's build and, when asked for, the server's newer one. */
data class ConfigCheckResult(val build: ConfigBuildInfo?, val newVersion: ConfigBuildInfo?)

data class ClientInfo(val config: ConfigCheckResult)

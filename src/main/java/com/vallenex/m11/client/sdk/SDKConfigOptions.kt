package com.vallenex.m11.client.sdk

import com.vallenex.m11.client.sdk.models.Config
import com.vallenex.m11.client.sdk.models.VersionCore
import com.vallenex.m11.client.sdk.validate.ValidationError
import io.ktor.http.URLBuilder
import io.ktor.http.hostWithPort
import io.ktor.http.takeFrom

data class SDKConfigOptions(
    /** A fully qualified URL, used as the origin when no host is given */
    val url: String? = null,

    /** Host of the config server; takes precedence over [url] for the origin. */
    val host: String? = null,

    /** An initial config for the SDK */
    val config: Any? = null,

    /** Config to fall back to. Same concept as "config" param */
    val fallbackConfig: Any? = null,

    /** internal: host already decides if secure or not, default secure */
    val secure: Boolean = true,

    /** How to bust query param. Defaults to no param */
    val configCacheBustParam: String? = null,

    /** Type of config. Defaults to `ott_sdk_config` */
    val configType: String = "ott_sdk_config",

    /**
     * Minimum version of the config. Defaults to [VersionCore.DEFAULT_MIN].
     */
    val minVersion: VersionCore = VersionCore.DEFAULT_MIN,

    /**
     * Maximum version of the config. Defaults to [VersionCore.DEFAULT_MAX].
     */
    val maxVersion: VersionCore = VersionCore.DEFAULT_MAX,

    val timeout: Long? = null,
) {
    internal val origin: String by lazy {
        // Prefer the host (given either as a bare host or as a URL)
        host?.takeIf { it.isNotBlank() }?.let {
            val scheme = if (secure) "https" else "http"
            val nonSchemeOrigin = if (it.startsWith("https://") || it.startsWith("http://")) {
                val url = URLBuilder().apply {
                    takeFrom(it)
                }.build()
                url.hostWithPort
            } else {
                it
            }
            "$scheme://${nonSchemeOrigin}"
        } ?: run {
            // if no host, use the config url
            url
        } ?: ""
    }

    /**
     * Rejects construction up front, so origin and later lookups can assume one config source
     * exists.
     */
    init {
        // Validate that at least one config source option is provided
        if (host.isNullOrBlank() && url.isNullOrBlank() && config == null) {
            throw ValidationError.forType(
                definitionOrigin = this,
                path = "sdkConfigOptions",
                type = "string",
                message = "Must provide either \"host\", \"url\" or \"config\" in options",
            )
        }
    }

    class Builder {
        private var url: String? = null
        private val host: URLBuilder = URLBuilder()
        private var _config: Any? = null
        private var _fallbackConfig: Any? = null
        private var _secure = true
        private var _configCacheBustParam: String? = null
        private var _configType: String = "ott_sdk_config"
        private var _minVersion: VersionCore = VersionCore.DEFAULT_MIN
        private var _maxVersion: VersionCore = VersionCore.DEFAULT_MAX
        private var _timeout: Long? = null

        /**
         * The block gets the same builder as receiver and argument, so it can edit host parts in
         * place.
         */
        fun withHost(block: URLBuilder.(URLBuilder) -> Unit) {
            host.block(host)
        }

        /**
         * takeFrom overwrites the builder's parts with those parsed from the resolved root URL.
         */
        fun setHost(address: String) = apply {
            this.host.takeFrom(M11Client.getRootUrl(address))
        }

        fun setUrl(url: String) = apply {
            this.url = url
        }

        fun setFallbackConfig(fallbackConfig: Config?) = apply {
            _fallbackConfig = fallbackConfig
        }

        fun setFallbackConfigJson(jsonString: String?) = apply {
            _fallbackConfig = jsonString
        }

        fun setLocalConfig(config: Config?) = apply {
            _config = config
        }

        fun setLocalConfigJson(jsonString: String?) = apply {
            _config = jsonString
        }

        /**
         * This setter returns Unit, so it cannot be chained like the others.
         */
        fun setSecure(secure: Boolean) {
            _secure = secure
        }

        fun setConfigType(configType: String) = apply {
            _configType = configType
        }

        fun setMinVersion(versionCore: VersionCore) = apply {
            _minVersion = versionCore
        }

        fun setMaxVersion(versionCore: VersionCore) = apply {
            _maxVersion = versionCore
        }

        fun setConfigCacheBustParam(configCacheBustParam: String?) = apply {
            _configCacheBustParam = configCacheBustParam
        }

        fun setTimeout(timeout: Long?) = apply { _timeout = timeout }

        fun build() = run {
            // host is the rendered builder URL and is never null here, so it wins over url when
            // origin is resolved.
            val host = this.host.build().toString()
            SDKConfigOptions(
                url = url,
                host = host,
                config = _config,
                fallbackConfig = _fallbackConfig,
                secure = _secure && !host.startsWith("http://"),
                configCacheBustParam = _configCacheBustParam,
                configType = _configType,
                minVersion = _minVersion,
                maxVersion = _maxVersion,
                timeout = _timeout,
            )
        }
    }
}

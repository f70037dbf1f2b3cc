/*
 * Chooses the provider class from the service definition's connector value and applies a single
 * timeout to Ktor requests.
 */
package com.vallenex.m11.client.sdk.providers

import com.vallenex.m11.client.sdk.M11Service
import com.vallenex.m11.client.sdk.validate.DefinitionError
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder

fun providerFactory(service: M11Service, config: Map<String, Any?>): BaseProvider {
  val connector=service.definition["connector"]
  val provider=if (connector=="rest") {
      RestProvider(service, config)
    } else if (connector=="socket") {
      SocketProvider(service, config)
    } else if (connector == "local") {
      LocalProvider(service, config)
    } else
      DefinitionError.throwDefinition("Unknown service connector: $connector", "service")
  return provider
}

internal fun HttpRequestBuilder.oneTimeout(timeMillis: Long?){
  timeout {
    requestTimeoutMillis = timeMillis
    connectTimeoutMillis = timeMillis
    // The socket timeout is effectively disabled, so only the request and connect limits can end
    // the call.
    socketTimeoutMillis = Long.MAX_VALUE
  }
}

/*
 * Splits a request for any page and page size into requests for a provider's fixed-size pages,
 * then cuts the requested rows back out of the combined results. normalize checks inputs and emits
 * one request copy per covering provider page; denormalize reads the same key options plus the
 * original request and hands off to paginate. Both sides must see the same pageKey, pageSizeKey
 * and pageSize options, or the offsets will not line up.
 */
package com.vallenex.m11.client.sdk.providers.normalizations

import com.vallenex.m11.client.sdk.Utils
import com.vallenex.m11.client.sdk.validate.DefinitionError
import com.vallenex.m11.client.sdk.validate.RequestValidationError
import com.vallenex.m11.client.sdk.validate.ValidationError
import kotlin.math.floor

object Paging : Normalization {
  const val MAX_ALLOWED_RANGES = 20

  override val normalize: (request: Map<String, Any?>, options: Map<String, Any?>) -> Any = ::normalize

  override val denormalize: (rows: List<Any?>, options: Map<String, Any?>, args: Any?) -> Any = ::denormalize

  // Splits the requested page into requests for the provider's fixed-size pages that cover it.
  fun normalize(request: Map<String, Any?>, options: Map<String, Any?>): List<Map<String, Any?>> {
      val pageKey = options["pageKey"] as String? ?: "page"
      val pageSizeKey = options["pageSizeKey"] as String? ?: "pageSize"
      val pageSize = Utils.toUInt(options["pageSize"])
      // Caps how many provider pages one request may expand into; when the option is absent the
      // cap is 20.
      val limit = Utils.toUInt(options["limit"]) ?: 20

      val page = Utils.toUInt(request[pageKey])
      val requestPageSize = Utils.toUInt(request[pageSizeKey])

      val errors = mutableMapOf<String, ValidationError>()


      // Zero passes these checks; only missing or negative values are rejected, and all errors are
      // gathered before a single throw.
      if (page == null || page < 0) {
        errors[pageKey] = ValidationError.forType(request[pageKey], pageKey, "positive integer")
      }

      if (requestPageSize == null || requestPageSize < 0) {
        errors[pageSizeKey] = ValidationError.forType(request[pageSizeKey], pageSizeKey, "positive integer")
      }

      if (pageSize == null || pageSize <= 0) {
        errors["pageSize"] = ValidationError.forType(options["pageSize"], "pageSize", "positive integer")
      }
      if (errors.isNotEmpty()) {
        throw RequestValidationError.create(errors)
      }
      // Example: page 2 and size 10 with a provider pageSize of 25 cover rows 20..29, which fall
      // in provider pages 0 and 1, so two requests are made. A request size of 0 gives end -1 and
      // endInterval -1, so the result is an empty list.
      val start = page!! * requestPageSize!!
      val end = start + requestPageSize - 1
      val firstInterval = floor(start.toDouble() / pageSize!!).toInt()
      val endInterval = floor(end.toDouble() / pageSize).toInt()
      val intervalsToCall = endInterval - firstInterval + 1

      if (intervalsToCall > limit) {
        throw DefinitionError.throwDefinition("Normalized page range exceeds the maximum allowed limit: ${limit}", "operation")
      }
      // The capacity argument only sets an initial size; the loop may add more or fewer entries.
      return buildList(MAX_ALLOWED_RANGES) {

        for (interval in 0 until intervalsToCall) {
          val nextPayload = buildMap<String, Any?> {
            putAll(request)
            put(pageKey, interval + firstInterval)
            put(pageSizeKey, pageSize)
          }
          add(nextPayload)
        }
      }
  }

  private fun denormalize(rows: List<Any?>, options: Map<String, Any?>, args: Any?): Any {
      val pageKey = options["pageKey"] as String? ?: "page"
      val pageSizeKey = options["pageSizeKey"] as String? ?: "pageSize"
      val currentPageSize = Utils.toUInt(options["pageSize"])!!
      // args must hold the original request; a missing page or page size fails on the non-null
      // assertion.
      val page = Utils.toUInt(Utils.getByKey(args, pageKey))!!
      val pageSize = Utils.toUInt(Utils.getByKey(args, pageSizeKey))!!
      return paginate(rows, page, pageSize, currentPageSize)
  }

  // Cuts the requested page out of the rows fetched in provider-sized pages.
  fun paginate(rows: List<Any?>, page: Int, pageSize: Int, currentPageSize: Int) : List<Any?> {
    // Position of the requested first row inside the first fetched provider page. With page 2,
    // size 10 and provider size 25 it is 20 - 0*25 = 20, so rows 20 until 30 of the combined list
    // are kept; end is clamped to rows.size.
    val offset = (page * pageSize).toDouble() - (floor(((page * pageSize).toDouble() / currentPageSize.toDouble())) * currentPageSize.toDouble())
    val start = offset.toInt()
    if (start < 0) throw DefinitionError.throwDefinition("Offset should not be less than zero.", "operation")
    val end = minOf(rows.size, start + pageSize)
    return rows.slice(start until end)
  }
}

package com.vallenex.m11.client.sdk

import com.vallenex.m11.client.sdk.query.QueryImpl
import com.vallenex.m11.client.sdk.transformations.Transformation
import com.vallenex.m11.client.sdk.validate.ValidateImpl

/** The transformation, validation and query engines that projections use. */
object DependencyHelper {
    val transformation = Transformation
    val validator = ValidateImpl
    val query = QueryImpl
}

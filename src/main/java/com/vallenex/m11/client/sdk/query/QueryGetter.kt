/*
 * Functional type taking a row and a key, returning any value.
 */
package com.vallenex.m11.client.sdk.query

fun interface QueryGetter {
  operator fun invoke(row: Any?, key: Any?): Any?
}

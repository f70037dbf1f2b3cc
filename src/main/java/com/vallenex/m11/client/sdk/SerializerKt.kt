/*
 * Names a JSON object as a map with string keys and non-null values.
 */
package com.vallenex.m11.client.sdk

typealias jsonMap = Map<String, Any>

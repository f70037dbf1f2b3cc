package com.vallenex.m11.client.sdk

private var cid = 0
/**
 * Pre-increments, so the first id is "req:1", then "req:2".
 */
fun getCorrelationId(prefix: String) = "$prefix:${++cid}"

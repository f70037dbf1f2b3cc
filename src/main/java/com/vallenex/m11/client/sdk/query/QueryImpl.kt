/*
 * query and find run satisfies on each row. satisfies walks the query map: logical keys recurse
 * into satisfies, and field keys go through read and matches. A row must meet every entry of the
 * query map.
 */
package com.vallenex.m11.client.sdk.query

/**
 * Mongo-like queries over rows: {field: value} compares equal, {field: {"$gt": 1}} uses an
 * operator ($eq $ne $gt $gte $lt $lte $in $nin $exists $regex $not), "$and"/"$or"/"$nor" take
 * lists of queries. A dotted field reads nested keys.
 */
object QueryImpl {
    fun query(rows: List<Any?>?, query: Any?, getter: QueryGetter): List<Any?>? = rows?.filter { satisfies(it, query, getter) }

    fun find(rows: List<Any?>?, query: Any?, getter: QueryGetter): Any? = rows?.firstOrNull { satisfies(it, query, getter) }

    fun satisfies(row: Any?, query: Any?, getter: QueryGetter): Boolean {
        // A query that is not a map compares the whole row. The query true matches any row; false
        // or any other value needs equality.
        if (query !is Map<*, *>) return row == query || (query is Boolean && query)
        // An empty query map matches every row, because all over no entries is true.
        return query.all { (key, cond) ->
            when (key) {
                "\$and" -> (cond as List<*>).all { satisfies(row, it, getter) }
                "\$or" -> (cond as List<*>).any { satisfies(row, it, getter) }
                "\$nor" -> (cond as List<*>).none { satisfies(row, it, getter) }
                "\$not" -> !satisfies(row, cond, getter)
                else -> matches(read(row, key, getter), cond)
            }
        }
    }

    /**
     * The getter is asked for the whole key first, so a field literally named "a.b" wins over the
     * nested path. Only a dotted string key falls back to walking its segments, and a null at any
     * step gives null.
     */
    private fun read(row: Any?, key: Any?, getter: QueryGetter): Any? {
        getter(row, key)?.let { return it }
        if (key !is String || !key.contains('.')) return null
        return key.split('.').fold(row) { acc, k -> acc?.let { getter(it, k) } }
    }

    private fun matches(value: Any?, cond: Any?): Boolean {
        // A condition map without $-keys is a plain value, so {field: {a: 1}} compares whole maps.
        // A list field also matches when any of its elements equals the value.
        if (cond !is Map<*, *> || cond.keys.none { it is String && it.startsWith("$") }) {
            return equal(value, cond) || (value is List<*> && value.any { equal(it, cond) })
        }
        return cond.all { (op, arg) ->
            when (op) {
                "\$eq" -> equal(value, arg)
                "\$ne" -> !equal(value, arg)
                "\$gt" -> compare(value, arg)?.let { it > 0 } == true
                "\$gte" -> compare(value, arg)?.let { it >= 0 } == true
                "\$lt" -> compare(value, arg)?.let { it < 0 } == true
                "\$lte" -> compare(value, arg)?.let { it <= 0 } == true
                "\$in" -> (arg as List<*>).any { equal(value, it) }
                "\$nin" -> (arg as List<*>).none { equal(value, it) }
                "\$exists" -> (value != null) == (arg == true)
                "\$regex" -> value != null && Regex(arg.toString()).containsMatchIn(value.toString())
                "\$not" -> !matches(value, arg)
                else -> throw IllegalArgumentException("Unknown query operator $op")
            }
        }
    }

    /** Numbers compare by value whatever their type, so 1 equals 1.0. */
    private fun equal(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    /**
     * Mixed types give null, so $gt, $lt and the like are false rather than throwing: 2 compared
     * with "3" is neither less nor greater.
     */
    private fun compare(a: Any?, b: Any?): Int? = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        else -> null
    }
}

/*
 * Plain JUnit tests, with no Android runner, of the SDK's building blocks. They cover
 * Transformation.applyTransformations with one shared Projector, joinData, ValidateImpl, QueryImpl
 * with a key getter, Backoff, Serializer and SDKStorage over MemoryStore. Each test builds its
 * inputs inline and compares exact results, so the expected values double as worked examples of
 * each rule.
 */
package com.vallenex.m11.client.sdk

import com.vallenex.m11.client.sdk.query.QueryGetter
import com.vallenex.m11.client.sdk.query.QueryImpl
import com.vallenex.m11.client.sdk.storage.MemoryStore
import com.vallenex.m11.client.sdk.storage.SDKStorage
import com.vallenex.m11.client.sdk.transformations.Transformation
import com.vallenex.m11.client.sdk.validate.ValidateImpl
import com.vallenex.m11.client.sdk.validate.ValidationError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** The rules that projections and requests rest on: transformations, validation, queries, backoff, JSON numbers. */
class SdkRulesTest {
    /**
     * The same Projector is handed to every transformation call through transform.
     */
    private val projector = Projector()

    /**
     * The tests pass definitions as a bare name, a map from a name to its options, or a list
     * applied from left to right.
     */
    private fun transform(value: Any?, definitions: Any) = Transformation.applyTransformations(value, definitions, projector)

    @Test
    fun transformationsTransform() {
        val show = mapOf("title" to "a b", "ep" to 7, "tags" to listOf("x", "y", "z"))
        // Text around a placeholder gives a string, while a lone placeholder returns the raw
        // value, so "{{ep}}" yields the Int 7.
        assertEquals("a b s7", transform(show, mapOf("interpolate" to "{{title}} s{{ep}}")))
        assertEquals(7, transform(show, mapOf("interpolate" to "{{ep}}")))
        // Left-pads 7 to length 3 with zeros, giving "007".
        assertEquals("007", transform(7, mapOf("padString" to mapOf("length" to 3))))
        // Pages count from 0, so page 1 with size 2 over x, y, z is just z.
        assertEquals(listOf("z"), transform(show["tags"], mapOf("paginate" to mapOf("page" to 1, "pageSize" to 2))))
        // Upper-casing first and then replacing each run of spaces turns "a  b" into "A-B".
        assertEquals("A-B", transform("a  b", listOf("toUpperCase", mapOf("name" to "replace", "pattern" to " +", "replacement" to "-"))))
        assertEquals("12", transform("ep12.mp4", mapOf("match" to mapOf("pattern" to "ep(\\d+)", "group" to 1))))
        assertEquals("a b&c", transform("a b&c", listOf("urlencode", "urldecode")))
        // The row without an id is dropped, and the key keeps the id's Int type.
        assertEquals(mapOf(1 to mapOf("id" to 1)), transform(listOf(mapOf("id" to 1), mapOf("x" to 2)), mapOf("keyBy" to "id")))
        assertEquals(listOf(mapOf("key" to "a", "value" to 1)), transform(mapOf("a" to 1), "objectEntries"))
        // 0 counts as false, so negating it gives true.
        assertEquals(true, transform(0, "not"))
        assertEquals(2, transform(listOf("x", "y", "z"), mapOf("indexOf" to "z")))
        assertEquals(mapOf("a" to 1), transform("""{"a":1}""", "jsonParse"))
        // A full join pairs a row with each row of its key on the other side, and keeps the rows that matched none.
        val byId = mapOf("key" to "id")
        // Destructuring five values uses List's component1 through component5.
        val (one, two, a, b, three) = listOf(mapOf("id" to 1), mapOf("id" to 2), mapOf("id" to 1, "n" to "a"), mapOf("id" to 1, "n" to "b"), mapOf("id" to 3))
        // one pairs with both a and b; two matches nothing on the right and three nothing on the
        // left, so each appears with a null partner.
        assertEquals(listOf(mapOf("left" to one, "right" to a), mapOf("left" to one, "right" to b), mapOf("left" to two, "right" to null),
            mapOf("left" to null, "right" to three)), joinData(listOf(one, two), listOf(a, b, three), mapOf("left" to byId, "right" to byId)))
    }

    @Test
    fun validationAndQueriesCheckTheirRules() {
        // 3.0 is a whole number, so it passes as an integer and comes back unchanged.
        assertEquals(3.0, ValidateImpl.validate(3.0, mapOf("type" to "integer"), "n"))
        // A numeric string is not coerced to a number.
        assertFailsValidation { ValidateImpl.validate("3", mapOf("type" to "number"), "n") }
        assertFailsValidation { ValidateImpl.validate("c", mapOf("type" to "string", "enum" to listOf("a", "b")), "s") }
        assertFailsValidation { ValidateImpl.validate(null, mapOf("type" to "string", "required" to true), "s") }

        // Utils.getByKey resolves dotted keys, which is what lets "cast.lead" reach the nested
        // map.
        val getter = QueryGetter { row, key -> Utils.getByKey(row, key) }
        val row = mapOf("year" to 2001, "genre" to "drama", "cast" to mapOf("lead" to "Ann"))
        // The Int 2001 is compared with both a Double and an Int bound, so comparisons work across
        // number types.
        assertTrue(QueryImpl.satisfies(row, mapOf("year" to mapOf("\$gte" to 2000.0, "\$lt" to 2010)), getter))
        assertTrue(QueryImpl.satisfies(row, mapOf("\$or" to listOf(mapOf("genre" to "comedy"), mapOf("cast.lead" to "Ann"))), getter))
        assertFalse(QueryImpl.satisfies(row, mapOf("genre" to mapOf("\$nin" to listOf("drama"))), getter))
        // $exists true fails for a key the row doesn't have.
        assertFalse(QueryImpl.satisfies(row, mapOf("missing" to mapOf("\$exists" to true)), getter))
    }

    @Test
    fun backoffGrowsUpToMaxAndResets() {
        // Zero jitter makes the delays exact: 100 doubles to 200, 400 and 800, and the next
        // doubling to 1600 is capped at 1000.
        val backoff = Backoff(100, 1000, factor = 2.0, jitter = 0.0)
        assertEquals(listOf(100L, 200L, 400L, 800L, 1000L), List(5) { backoff.duration() })
        assertEquals(5, backoff.attempts)
        backoff.reset()
        assertEquals(100L, backoff.duration())
        // A jitter of 0.5 around 1000 allows 500 to 1500; the draw is random, so it is repeated 20
        // times.
        repeat(20) { assertTrue(Backoff(1000, 100_000, jitter = 0.5).duration() in 500L..1500L) }
    }

    @Test
    fun serializerKeepsJsonNumbersAsCallersCastThem() {
        // Whole numbers that fit an Int come back as Int, larger ones as Long, and numbers written
        // with a decimal point as Double.
        val parsed = Serializer.deserialize("""{"page": 2, "timeout": 60000.0, "big": 12345678901, "list": [true, null, "x"]}""") as Map<*, *>
        assertEquals(2, parsed["page"] as Int)
        assertEquals(60000.0, parsed["timeout"] as Double, 0.0)
        assertEquals(12345678901L, parsed["big"] as Long)
        assertEquals(listOf(true, null, "x"), parsed["list"])
        // Serializing and parsing again must give an equal map, types included.
        assertEquals(parsed, Serializer.deserialize(Serializer.serialize(parsed)))
    }

    @Test
    fun storedRecordsExpireAtTheirMillisecondTime() = runBlocking {
        val storage = SDKStorage(MemoryStore)
        val now = System.currentTimeMillis()
        // The third argument is an absolute expiry in epoch milliseconds: one an hour ahead, the
        // other a second past.
        storage.set("live", "a", now + 3_600_000)
        storage.set("stale", "b", now - 1_000)
        assertEquals("a", storage["live"])
        assertEquals(null, storage["stale"])
    }

    /**
     * Only ValidationError counts as success; other exceptions propagate, and a normal return
     * fails the test.
     */
    private fun assertFailsValidation(block: () -> Unit) {
        try {
            block()
        } catch (e: ValidationError) {
            return
        }
        throw AssertionError("expected a ValidationError")
    }
}

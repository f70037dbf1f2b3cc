package com.vallenex.android.backoffice

import com.vallenex.android.utils.KTUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The collection:// uris that content objects carry, as the edge manager turns them into collection requests. */
class ItvEdgeManagerTest {
    @Test
    fun collectionUriIsOneRequestWithItsDecodedQuery() {
        // An id with spaces, plus, equals and percent signs comes back whole, encoded as the objects encode it.
        val uri = KTUtils.encodeSDKCollectionQuery(ItvEdgeManager.PROGRAM_INFO_URL + "c1_17 a+b=/c%")
        val request = ItvEdgeManager.CollectionRequest.parse(uri)!!
        assertEquals("content", request.namespace)
        assertEquals("details", request.name)
        assertEquals(mapOf("id" to "c1_17 a+b=/c%"), request.args)

        assertEquals(mapOf("kind" to "series", "page" to "2"),
            ItvEdgeManager.CollectionRequest.parse("collection://vod.catalog?kind=series&page=2")!!.args)
        assertEquals("edge-cache",
            ItvEdgeManager.CollectionRequest.parse("collection://edge-cache.getNavPanel")!!.namespace)
        assertNull(ItvEdgeManager.CollectionRequest.parse("http://host/vod.catalog"))
        assertNull(ItvEdgeManager.CollectionRequest.parse("collection://catalog"))
    }
}

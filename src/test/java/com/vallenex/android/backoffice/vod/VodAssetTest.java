/*
 * Parses a movie asset from JSON with ItvJSONParser and checks what its getters derive: the
 * duration, price and rental state, the joined genres, the trailer, the default stream protocol
 * and trick play. A second asset with almost no fields covers the free case and the no-trailer
 * case.
 */
package com.vallenex.android.backoffice.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PlayableResource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An on-demand asset read from the JSON the backend serves: its price and rental, its trailer. */
@RunWith(RobolectricTestRunner.class)
public class VodAssetTest {

    @Test
    public void anAssetReadsItsPriceRentalTrailerAndGenres() throws Exception {
        // The duration arrives as the string "5400" and is still read as a number. dueDate lies
        // one second in the past, so the rental has run out.
        ItvVodAssetObject movie = ItvJSONParser.parse(ItvVodAssetObject.class, new JSONObject()
                .put("id", "m1").put("contentType", "MOVIE").put("title", "A Film")
                .put("duration", "5400").put("endCreditsDuration", 300).put("position", 60)
                .put("price", 3.99).put("rentDays", 2).put("purchased", false).put("purchasedBrowse", "true")
                .put("dueDate", System.currentTimeMillis() - 1000)
                .put("genres", new JSONArray().put("Drama").put("").put("Crime"))
                .put("resources", new JSONArray().put(new JSONObject().put("url", "http://media/m1.m3u8").put("protocolInfo", "HLS")))
                .put("trailer", new JSONObject().put("duration", 90)
                        .put("resources", new JSONArray().put(new JSONObject().put("url", "http://media/t1.m3u8").put("protocolInfo", "HLS")))));

        assertEquals(5400, movie.getDuration());
        assertFalse(movie.isFree());
        // rentDays 2 is reported as 2 × 24 = 48 hours.
        assertEquals("two days of rent", 48, movie.getRentHours());
        assertFalse("the rental ran out", movie.isPurchased());
        assertTrue(movie.isExpiredRent());
        // The empty genre between the other two is dropped, and the rest are joined with a comma
        // and a space.
        assertEquals("Drama, Crime", movie.getGenre());
        assertTrue(movie.hasTrailer());
        assertEquals(90, movie.getTrailerPlayable().getDuration());
        // The protocol comes from the protocolInfo of the only resource, which is HLS, so the
        // asset has no app-protocol resource.
        assertEquals(PlayableResource.Protocol.HLS, movie.getDefaultPlayableResource().getPlayableProtocol());
        assertFalse(movie.hasAppProtocolResource());
        assertTrue("trick play unless the asset forbids it", movie.isTrickplayAllowed());

        // With no price key the asset counts as free, and its trailer has a duration but no
        // resources.
        ItvVodAssetObject free = ItvJSONParser.parse(ItvVodAssetObject.class, new JSONObject().put("id", "m2")
                .put("trailer", new JSONObject().put("duration", 90)));
        assertTrue(free.isFree());
        assertFalse("a trailer without a stream is none", free.hasTrailer());
    }
}

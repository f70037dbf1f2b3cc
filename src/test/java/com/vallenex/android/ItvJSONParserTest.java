/*
 * Checks that ItvJSONParser.parse turns a JSON object into an ItvCommonObject whose getters read
 * loosely typed values: a number as text, the text "true" and the number 1 as booleans, and type
 * names as enum constants. It also checks that equality follows the uri and that strict parsing
 * rejects an unknown type. ItvList.parseFromJSONArray is checked for dropping entries that are not
 * objects and entries of excluded types.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Content objects read by their response keys, whatever JSON type the values come in. */
@RunWith(RobolectricTestRunner.class)
public class ItvJSONParserTest {

    @Test
    public void aContentObjectReadsItsKeysAndItsType() throws Exception {
        ItvCommonObject season = (ItvCommonObject) ItvJSONParser.parse(new JSONObject()
                .put("id", 42).put("contentType", "SEASON").put("uri", "collection://vod.season?id=42")
                .put("title", "Season 1").put("isRestricted", "true").put("adult", 1)
                .put("externalSource", "network_recording").put("children", "collection://vod.episodes?season=42"), false);

        assertEquals("a number read as text", "42", season.getContentId());
        assertSame(ItvObjectType.SEASON, season.getType());
        assertTrue("the text true counts", season.isRestricted());
        assertTrue("1 counts as true", season.isAdultOrRatingIsAdult());
        assertSame(ExternalSourceType.NETWORK_RECORDING, season.getExternalSourceType());
        assertEquals("collection://vod.episodes?season=42", season.getChildren());
        // The second object carries only the uri, with no id or type, yet it equals the full
        // season, so equality here rests on the uri.
        assertEquals(season, ItvJSONParser.parse(new JSONObject().put("uri", "collection://vod.season?id=42"), false));

        try {
            // The second argument true makes parsing strict; the season above was parsed with
            // false.
            ItvJSONParser.parse(new JSONObject().put("contentType", "HOLOGRAM"), true);
            fail("an unknown type is refused when strict");
        } catch (InstantiationException expected) {
        }
    }

    @Test
    public void aListSkipsTheIgnoredTypesAndWhatIsNoObject() throws Exception {
        // Four entries: a movie, a plain string, a channel, and an object with no contentType.
        JSONArray array = new JSONArray()
                .put(new JSONObject().put("id", "1").put("contentType", "MOVIE"))
                .put("not an object")
                .put(new JSONObject().put("id", "2").put("contentType", "TV_CHANNEL"))
                .put(new JSONObject().put("id", "3"));

        ItvList<ItvCommonObject> all = new ItvList<ItvCommonObject>().parseFromJSONArray(array, ItvCommonObject.class);
        // The string is dropped and the typeless object is kept: 4 - 1 = 3.
        assertEquals(3, all.size());
        ItvList<ItvCommonObject> noChannels = new ItvList<ItvCommonObject>()
                .parseFromJSONArray(array, ItvCommonObject.class, Collections.singleton(ItvObjectType.TV_CHANNEL));
        // Excluding TV_CHANNEL drops the channel as well: 3 - 1 = 2.
        assertEquals(2, noChannels.size());
        // all.get(1) is the channel, since the string before it was skipped.
        assertFalse(noChannels.contains(all.get(1)));
    }
}

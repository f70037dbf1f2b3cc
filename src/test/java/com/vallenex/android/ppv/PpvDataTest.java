/*
 * Checks PpvData's purchase status and purchase window for TV programs built as dynamic proxies.
 * Only the channel type, the price and the airing times vary between cases.
 */
package com.vallenex.android.ppv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class PpvDataTest {

    /**
     * Builds a java.lang.reflect.Proxy of the interface that answers each method from the map by
     * the method's name. A method not in the map returns 0, 0L, false or 0.0 for a primitive
     * return type, because a null answer for a primitive return makes the proxy throw
     * NullPointerException; it returns null for any other type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T with(Class<T> type, Map<String, Object> values) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object v = values.get(method.getName());
            if (v != null) {
                return v;
            }
            Class<?> r = method.getReturnType();
            return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == boolean.class ? (Object) false
                    : r == double.class ? (Object) 0.0 : null;
        });
    }

    private static TvProgram airing(TvChannelUnit.ChannelType type, double price, long start, long end) {
        Map<String, Object> values = new HashMap<>();
        values.put("getChannelType", type);
        // The program's channel is itself a proxy with channel number 7, and every other channel
        // method gets the defaults.
        values.put("getChannel", with(TvChannel.class, Map.of("getChannelIntNumber", 7)));
        values.put("getPrice", price);
        values.put("getStartDateTime", start);
        values.put("getEndDateTime", end);
        return with(TvProgram.class, values);
    }

    /** The purchase gate of a pay-per-view airing: what is sold, free or not PPV, and until when it is sold. */
    @Test
    public void itemStatusAndPurchaseWindow() {
        PpvData ppv = new PpvData();
        long now = System.currentTimeMillis();
        // This program started one minute ago, ends in an hour and is priced 4.99 on a PPV
        // channel, so it is inside the window and still has to be bought.
        TvProgram sold = airing(TvChannelUnit.ChannelType.PPV, 4.99, now - 60_000, now + 3_600_000);
        assertEquals(Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE, ppv.getPpvItemStatus(sold));
        // A price of 0 on a PPV channel is free to watch, while a program on a LIVE channel is not
        // a PPV item whatever its price.
        assertEquals(Ppv.PpvItemStatus.PPV_ITEM_FREE_TO_WATCH,
                ppv.getPpvItemStatus(airing(TvChannelUnit.ChannelType.PPV, 0, now - 60_000, now + 3_600_000)));
        assertEquals(Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM,
                ppv.getPpvItemStatus(airing(TvChannelUnit.ChannelType.LIVE, 4.99, now - 60_000, now + 3_600_000)));

        assertFalse(ppv.isPpvItemOutOfPurchaseWindow(sold));
        assertTrue("an ended airing is no longer sold",
                ppv.isPpvItemOutOfPurchaseWindow(airing(TvChannelUnit.ChannelType.PPV, 4.99, now - 7_200_000, now - 60_000)));
    }
}

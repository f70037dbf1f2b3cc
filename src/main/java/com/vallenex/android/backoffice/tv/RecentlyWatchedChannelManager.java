package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vallenex.android.interfaces.TvChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * The live channels watched last, the latest first, at most maxChannels of them; a channel counts once it played
 * longer than the threshold. The list is kept in the preferences (channel ids) and dropped at logout.
 */
public class RecentlyWatchedChannelManager {
    private static final String KEY = "recently_watched_channels";
    private static final long ENTER_RECENT_CHANNEL_THRESHOLD_MILLIS = 10_000;

    private final SharedPreferences preferences;
    private final EpgDataManager epg;
    private final int maxChannels;
    private final List<TvChannel> channels = new ArrayList<>();

    public RecentlyWatchedChannelManager(Context context, SharedPreferences preferences, EpgDataManager epg, int maxChannels) {
        this.preferences = preferences;
        this.epg = epg;
        this.maxChannels = maxChannels;
    }

    public long getEnterRecentChannelThresholdMillis() {
        return ENTER_RECENT_CHANNEL_THRESHOLD_MILLIS;
    }

    public synchronized void addChannel(TvChannel channel) {
        for (int i = channels.size() - 1; i >= 0; i--) {
            if (channels.get(i).getChannelId().equals(channel.getChannelId())) {
                channels.remove(i);
            }
        }
        channels.add(0, channel);
        while (channels.size() > maxChannels) {
            channels.remove(channels.size() - 1);
        }
        save();
    }

    /** The channels watched last, the latest first (at most ten). */
    public synchronized List<TvChannel> getLast10Channels() {
        return new ArrayList<>(channels.subList(0, Math.min(10, channels.size())));
    }

    /** The stored channels that the lineup still has. */
    public synchronized void loadFromSharedPreferences() {
        channels.clear();
        String stored = preferences.getString(KEY, "");
        if (!TextUtils.isEmpty(stored)) {
            for (String id : stored.split(",")) {
                TvChannel channel = epg.getChannelWithId(id);
                if (channel != null && channels.size() < maxChannels) {
                    channels.add(channel);
                }
            }
        }
    }

    public synchronized void logout() {
        channels.clear();
        preferences.edit().remove(KEY).apply();
    }

    private void save() {
        List<String> ids = new ArrayList<>();
        for (TvChannel channel : channels) {
            ids.add(channel.getChannelId());
        }
        preferences.edit().putString(KEY, TextUtils.join(",", ids)).apply();
    }
}

/*
 * Stores one customer's download and playback settings in an Android SharedPreferences file named
 * after the customer id. The file is opened on first use and then reused. Setters write with
 * apply(), so later reads in the same process see the new value while the disk write finishes in
 * the background. The bitrate getter is the only one that computes a value: when nothing is
 * stored, it derives a default, saves it and returns it.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.configurables.VideoQualityLevel;
import com.vallenex.android.offline.DownloadManager;

import java.util.List;

public class UserPreferences {

    public static final String KEY_DL_LOCATION = "dl_location";
    public static final String KEY_DL_LOCATION_TITLE = "dl_location_title";
    public static final String KEY_DL_NETWORK = "dl_network";
    public static final String KEY_DL_BITRATE = "dl_bitrate";
    public static final String KEY_AVAILABLE_SPACE = "dl_available_space";
    public static final String KEY_LAST_PLAYED_CHANNEL = "pref_last_played_channel";

    private final String customerId;
    private final Context context;

    public UserPreferences(Context context, String customerId) {
        this.customerId = customerId;
        this.context = context;
    }

    public String getCustomerId() {
        return customerId;
    }

    private SharedPreferences sharedPreferences;

    /**
     * Every getter and setter goes through this method, so the preferences file for customerId is
     * looked up once per instance and then read from the cached field.
     */
    private SharedPreferences getPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(customerId, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    //region download bitrates
    public void setDownloadPreferredBitrate(String bitrate) {
        getPreferences().edit().putString(KEY_DL_BITRATE, bitrate).apply();
    }

    public String getDownloadPreferredBitrate() {
        // "-1" marks that nothing is stored; a stored value of "-1" is also treated as missing and
        // recomputed.
        String preferredBitrate = "-1";
        preferredBitrate = getPreferences().getString(KEY_DL_BITRATE, preferredBitrate);
        if (preferredBitrate.equals("-1")) {
            DownloadManager downloadManager = ItvSession.getInstance().getDownloadManager();
            // The default is the highest bitrate the download manager reports, for example levels
            // of 800000, 2500000 and 1200000 give 2500000. A null manager, an empty list or no
            // bitrate above zero leaves 0, which falls back to 3000000.
            long maxBitrate = 0;
            if (downloadManager != null) {
                List<VideoQualityLevel> levels = downloadManager.getVideoQualityLevels();
                for (int i = 0; i < levels.size(); i++) {
                    VideoQualityLevel level = levels.get(i);
                    long bandwidth = level.getBitrate();
                    if (maxBitrate < bandwidth) {
                        maxBitrate = bandwidth;
                    }
                }
            }
            if (maxBitrate == 0) {
                preferredBitrate = String.valueOf(3000000);
            } else {
                preferredBitrate = String.valueOf(maxBitrate);
            }
            // Saving the derived value means later calls return it directly, so the default is
            // fixed by the quality levels known at the first call.
            setDownloadPreferredBitrate(preferredBitrate);
        }

        return preferredBitrate;
    }
    //endregion

    //region download network
    public void setDownloadPreferredNetwork(String network) {
        getPreferences().edit().putString(KEY_DL_NETWORK, network).apply();
    }

    public String getDownloadPreferredNetwork() {
        // With nothing stored this returns "dl_wifi_only", so downloads default to Wi-Fi only.
        return getPreferences().getString(KEY_DL_NETWORK, NetworkPreferenceType.ONLY_WIFI.getValue());
    }

    /**
     * Each constant's string is the exact value stored under KEY_DL_NETWORK, so stored values are
     * compared against getValue() rather than the constant names.
     */
    public enum NetworkPreferenceType {
        ONLY_WIFI("dl_wifi_only"),
        WIFI_AND_CELLULAR("dl_wifi_and_cellular");

        private final String mKey;

        NetworkPreferenceType(String key) {
            mKey = key;
        }

        public String getValue() {
            return mKey;
        }
    }
    //endregion

    //region download location
    public void setDownloadPreferredLocation(String location) {
        getPreferences().edit().putString(KEY_DL_LOCATION, location).apply();
    }

    public String getDownloadPreferredLocation() {
        // may return null
        return getPreferences().getString(KEY_DL_LOCATION, null);
    }

    /**
     * The argument is returned as the fallback when no title has been stored.
     */
    public String getPreferredStorageTitle(String title) {
        return getPreferences().getString(KEY_DL_LOCATION_TITLE, title);
    }

    public void setPreferredStorageTitle(String title) {
        getPreferences().edit().putString(KEY_DL_LOCATION_TITLE, title).apply();
    }
    //endregion

    //region last channel playback
    public void setLastPlayedChannel(int channelLcn) {
        getPreferences().edit().putInt(KEY_LAST_PLAYED_CHANNEL, channelLcn).apply();
    }

    public int getLastPlayedChannel() {
        // Returns 0 both when nothing was stored and after clearLastPlayedChannel, so a caller
        // cannot tell those cases apart from a stored 0.
        return getPreferences().getInt(KEY_LAST_PLAYED_CHANNEL, 0);
    }

    public void clearLastPlayedChannel() {
        getPreferences().edit().remove(KEY_LAST_PLAYED_CHANNEL).apply();
    }
    //endregion
}

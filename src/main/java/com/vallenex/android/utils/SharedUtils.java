package com.vallenex.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PRMManager;
import com.vallenex.android.R;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;

/** Helpers shared by the screens and the managers: network state, copies, recording messages. */
public final class SharedUtils {
    private SharedUtils() {
    }

    /** The platform that the session's device reports to the backend (DeviceFollowData). */
    public static String getDevicePlatform(ItvSession session) {
        return session.getDeviceData().getDevicePlatform();
    }

    public static boolean isConnectedToInternet(Context context) {
        NetworkCapabilities caps = capabilities(context);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnectedOrConnectingToInternet(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return isConnectedToInternet(context) || (info != null && info.isConnectedOrConnecting());
    }

    /** "ethernet", "wifi", "mobile", "other", or "none" without a network. */
    public static String getNwIntefaceType(Context context) {
        NetworkCapabilities caps = capabilities(context);
        if (caps == null) {
            return "none";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobile" : "other";
    }

    private static NetworkCapabilities capabilities(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = cm != null ? cm.getActiveNetwork() : null;
        return network != null ? cm.getNetworkCapabilities(network) : null;
    }

    /** A full copy of the object, made through a parcel. */
    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T deepClone(T object) {
        if (object == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(object, 0);
            parcel.setDataPosition(0);
            return (T) parcel.readParcelable(object.getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    public static boolean isPPV(TvChannel channel) {
        return channel != null && channel.getChannelType() == TvChannelUnit.ChannelType.PPV;
    }

    public static String getNoRecordingsMessage(Context context) {
        return context.getString(R.string.rec_msg_no_recordings);
    }

    /** The question that confirms a recording choice, naming the recording and, if any, its episode. */
    public static String getRecordingDialogConfirmationMessage(Context context, String title, int choiceId,
                                                               String choiceTitle, String episodeTitle) {
        String name = episodeTitle == null || episodeTitle.isEmpty() ? title : title + " - " + episodeTitle;
        return context.getString(R.string.rec_msg_cf_choice, choiceTitle, name);
    }

    /**
     * The header id (the hash of the navigation item's id, as the home screen gives its rows) of
     * the home item, or else of the item of the content type that is (or is not) on-demand; -1
     * when the navigation has none.
     */
    public static long getHeaderId(ManagerHolder managers, boolean home, boolean isVod, Stripe.ContentType type) {
        if (managers != null && managers.configManager != null) {
            for (NavItem item : managers.configManager.getNavigation()) {
                if (home ? item.isHome : !item.isHome && item.isVod == isVod && item.contentType == type) {
                    return item.id.hashCode();
                }
            }
        }
        return -1;
    }

    /**
     * Whether a smart-highlight stream plays at once, its rights handled by the playback-rights
     * manager when it starts: a clear stream, or an encrypted one that the library player takes
     * its protection data for itself; otherwise the protocol data is fetched first.
     */
    public static boolean usePRMForSHL(Boolean isEncrypted, PRMManager prm, PlayerType playerType) {
        return prm != null && (!Boolean.TRUE.equals(isEncrypted) || playerType == PlayerType.LIBRARY);
    }

    /** The other app that this one opened last: when the user comes back, analytics learns how long they were away. */
    public static final class ThirdPartyAppEventHandler {
        private static String appName;
        private static String appLink;
        private static long startTime;

        private ThirdPartyAppEventHandler() {
        }

        /** Notes the app that is being opened. */
        public static synchronized void onThirdPartyAppStarted(String name, String link) {
            appName = name;
            appLink = link;
            startTime = System.currentTimeMillis();
        }

        /** Back in the app: reports the app that was opened and the seconds spent in it, once. */
        public static synchronized void onReturnFromThirdPartyApp(Context context, AnalyticsEventListener listener) {
            if (appLink == null) {
                return;
            }
            if (listener != null) {
                listener.onReturnFromThirdPartyApp(appName, appLink, (System.currentTimeMillis() - startTime) / 1000);
            }
            appName = null;
            appLink = null;
        }
    }
}

package com.vallenex.itvfusion.tv.yourtv.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.throwables.ChannelMissingException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedActionsStylist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Helpers of the TV app's screens: the device, other apps and settings, playing, keys and texts. */
public final class TvUtils {
    private static final String TAG = "TvUtils";
    private static final String FIRE_TV_FEATURE = "amazon.hardware.fire_tv";
    /** What is known of the playback going on now (content, stream, tracks), for the logs. */
    private static final Map<String, String> PLAYBACK_INFO = new LinkedHashMap<>();

    private TvUtils() {
    }

    public static boolean isFireTV(Context context) {
        return context.getPackageManager().hasSystemFeature(FIRE_TV_FEATURE);
    }

    /** A content that costs and is not bought (an expired rent counts as not bought). */
    public static boolean isPurchaseRequired(CommonInfo info) {
        return info instanceof Purchasable && !((Purchasable) info).isFree() && !((Purchasable) info).isPurchased();
    }

    /**
     * Opens another app: the link is an intent URI or a deep link (scheme://...), else the
     * package name of the app to launch. Returns whether an app was started.
     */
    public static boolean startApplication(Context context, String link) {
        if (context == null || TextUtils.isEmpty(link)) {
            return false;
        }
        Intent intent = null;
        if (link.contains(":")) {
            try {
                intent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
            } catch (java.net.URISyntaxException e) {
                ItvLog.w(TAG, "Not an intent link: " + link);
            }
        } else {
            PackageManager pm = context.getPackageManager();
            intent = pm.getLeanbackLaunchIntentForPackage(link);
            if (intent == null) {
                intent = pm.getLaunchIntentForPackage(link);
            }
        }
        if (intent == null || !start(context, intent, link)) {
            return false;
        }
        android.content.pm.ResolveInfo app = context.getPackageManager().resolveActivity(intent, 0);
        SharedUtils.ThirdPartyAppEventHandler.onThirdPartyAppStarted(
                app != null ? app.loadLabel(context.getPackageManager()).toString() : link, link);
        return true;
    }

    private static boolean start(Context context, Intent intent, String what) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            ItvLog.w(TAG, "Can't start " + what, e);
            return false;
        }
    }

    public static void openUrl(Context context, String url) {
        if (context != null && !TextUtils.isEmpty(url)) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), url);
        }
    }

    /** The system's list of apps; false when the device has none to show. */
    public static boolean openAppsMenu(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    public static boolean canOpenWiFiSettings(Context context) {
        return context != null && new Intent(Settings.ACTION_WIFI_SETTINGS).resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens the system's Wi-Fi settings; false when the device has none. */
    public static boolean openWiFiSettings(Activity activity) {
        if (!canOpenWiFiSettings(activity)) {
            return false;
        }
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        return true;
    }

    /** Opens the search screen without a query. */
    public static void startSearch(Activity activity) {
        if (activity instanceof SingleActivity) {
            ((SingleActivity) activity).presentSearch(null, null);
        }
    }

    /**
     * Plays the content: a channel live, a playable that needs no purchase in its usual mode;
     * anything else (a series, a content to buy) opens its details.
     */
    public static void playContent(SingleActivity activity, CommonInfo info) {
        if (activity == null || info == null) {
            return;
        }
        if (info instanceof TvChannel) {
            SingleActivity.startPlayback(activity, info, 0, PlayMode.LIVE);
        } else if (info instanceof Playable && !isPurchaseRequired(info) && PlayMode.getDefault(info) != PlayMode.UNKNOWN) {
            SingleActivity.startPlayback(activity, info, 0, PlayMode.getDefault(info));
        } else {
            SingleActivity.presentDetails(activity, info, 0, false);
        }
    }

    /**
     * Tunes to the channel that the query names, by its number or its title (the whole title,
     * else a part of it), among the lineup (the guide's when null); fails with
     * ChannelMissingException when none matches.
     */
    public static Promise<Void> promisePlayChannel(SingleActivity activity, String query, TvChannel[] lineup) {
        return ItvSession.getInstance().home().alsoPromise(managers -> {
            TvChannel channel = findChannel(lineup != null ? lineup : managers.epg.getChannelLineup(), query);
            if (channel == null) {
                return Promise.forError(new ChannelMissingException(query));
            }
            activity.runOnUiThread(() -> playContent(activity, channel));
            return Promise.forValue(null);
        });
    }

    static TvChannel findChannel(TvChannel[] lineup, String query) {
        if (lineup == null || TextUtils.isEmpty(query)) {
            return null;
        }
        String wanted = query.trim().toLowerCase(Locale.ROOT);
        TvChannel partial = null;
        for (TvChannel channel : lineup) {
            String title = channel.getTitle() != null ? channel.getTitle().toLowerCase(Locale.ROOT) : "";
            if (wanted.equals(channel.getChannelNumber()) || wanted.equals(title)) {
                return channel;
            }
            if (partial == null && !title.isEmpty() && title.contains(wanted)) {
                partial = channel;
            }
        }
        return partial;
    }

    /** Searches the query among the searchable content of the type and plays the first that is found. */
    public static Promise<CommonInfo> promiseSearchAndPlay(SingleActivity activity, String query, ItvObjectType type) {
        return ItvSession.getInstance().home().alsoPromise(managers ->
                promiseFirstFound(new ArrayList<>(managers.search.getSearchables(query, null, type)), 0))
                .then(found -> {
                    activity.runOnUiThread(() -> playContent(activity, found));
                    return found;
                });
    }

    private static Promise<CommonInfo> promiseFirstFound(List<ItvParentObject> roots, int index) {
        if (index >= roots.size()) {
            return Promise.forError(new IllegalStateException("Nothing found"));
        }
        return roots.get(index).promisePage(0, 1).alsoPromise(page -> page != null && !page.isEmpty()
                ? Promise.forValue(page.get(0)) : promiseFirstFound(roots, index + 1));
    }

    /** The progress bar of a program that is on the air. */
    public static Drawable getLiveProgressColor(Context context) {
        return ResourcesCompat.getDrawable(context.getResources(), R.drawable.asset_card_live_progress_bar, context.getTheme());
    }

    /** Writes the time (ms) as "h:mm:ss", or "mm:ss" under an hour unless the hours are forced. */
    public static void formatTime(long ms, StringBuilder sb, boolean forceHours) {
        sb.setLength(0);
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0 || forceHours) {
            sb.append(hours).append(':').append(minutes < 10 ? "0" : "");
        } else if (minutes < 10) {
            sb.append('0');
        }
        sb.append(minutes).append(':').append(seconds < 10 ? "0" : "").append(seconds);
    }

    /** The message of a failure without a known cause: no connection, else the generic one. */
    public static int getErrorMessage(Context context) {
        return SharedUtils.isConnectedToInternet(context) ? R.string.playback_msg_er_generic_issue
                : R.string.generic_msg_er_no_internet_msgtext;
    }

    public static void showToast(Context context, int stringResId, int duration) {
        if (context != null) {
            Toast.makeText(context, stringResId, duration).show();
        }
    }

    /** A key released after being held down. */
    public static boolean isLongPress(KeyEvent event) {
        return (event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) != 0 || event.isLongPress();
    }

    public static boolean supportsPictureInPicture(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public static boolean isInPictureInPicture(Activity activity) {
        return activity != null && activity.isInPictureInPictureMode();
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = view.getContext().getSystemService(InputMethodManager.class);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        hideKeyboard(focused != null ? focused : activity.getWindow().getDecorView());
    }

    /**
     * On Fire TV a screen that shows an error does not open its first edit field by itself, so
     * the keyboard does not cover the error.
     */
    public static void disableEditTextSelectionOnErrorForFireTV(Activity activity, String errorMessage,
                                                                CustomGuidedActionsStylist stylist) {
        if (isFireTV(activity) && !TextUtils.isEmpty(errorMessage)) {
            stylist.setDisableFirstEditActionOpened(true);
        }
    }

    /** Notes what plays now: the content, the stream and the chosen audio and subtitle tracks. */
    public static <T> void updatePlaybackInfoObject(T[] audioOptions, T[] subtitleOptions, int audioIndex, int subtitleIndex,
                                                    CommonInfo content, SessionDataManager sessionData, Context context,
                                                    String playbackUrl) {
        synchronized (PLAYBACK_INFO) {
            PLAYBACK_INFO.clear();
            PLAYBACK_INFO.put("content", content != null ? content.getUri() : null);
            PLAYBACK_INFO.put("title", content != null ? content.getTitle() : null);
            PLAYBACK_INFO.put("url", playbackUrl);
            PLAYBACK_INFO.put("audio", track(audioOptions, audioIndex));
            PLAYBACK_INFO.put("subtitles", track(subtitleOptions, subtitleIndex));
            PLAYBACK_INFO.put("account", sessionData != null ? sessionData.getAccountId() : null);
            PLAYBACK_INFO.put("network", context != null ? SharedUtils.getNwIntefaceType(context) : null);
            ItvLog.d(TAG, "playback info %s", PLAYBACK_INFO);
        }
    }

    private static <T> String track(T[] options, int index) {
        return options != null && index >= 0 && index < options.length ? String.valueOf(options[index]) : null;
    }

    public static void resetPlaybackInfoObject() {
        synchronized (PLAYBACK_INFO) {
            PLAYBACK_INFO.clear();
        }
    }
}

/*
 * Lookups for the about page: app and player versions, device build values, display resolution,
 * and the network type, name, IPv4 address and DNS servers. Most methods read the platform
 * directly. getNetworkType and getDNSServer instead use static connectivity state that only the
 * constructor sets, so an instance must be created first. Player and analytics versions come from
 * the playback fragment when the given context is SingleActivity. A separate logging method writes
 * system and network details to logcat and does not feed the page.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.about;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import androidx.core.hardware.display.DisplayManagerCompat;
import androidx.core.view.DisplayCompat;

import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.itvfusion.tv.yourtv.MediaPlayerImpl;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AboutPageHelper  {

    /**
     * Static and overwritten by every constructor call, so all callers see the state captured by
     * the most recent instance.
     */
    private static ConnectivityManager connectivityManager;
    private static NetworkInfo networkInfo;

    public AboutPageHelper(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured once at construction and null when no network is active; a later network change
        // is seen only after another instance is created.
        networkInfo = connectivityManager.getActiveNetworkInfo();
    }

    // Application
    public static String getAppBuild(Context context) {
        return LoginUtils.getVerisonName(context);
    }

    // Get TV player versions
    public static String getAppPlayerVersion(Context context) {
        String playerVersion = "";
        // Only the main activity can reach the playback fragment; any other context gets a fixed
        // player name.
        if(context instanceof SingleActivity) {
            SingleActivity singleActivity = (SingleActivity)context;
            playerVersion = singleActivity.getPlaybackFragment().getPlayerVersion();
        } else {
            playerVersion = "visualon";
        }
        return playerVersion;
    }

    public static String getMulticastPlayerVersion(Context context) {
        // There are three outcomes. With multicast off, the result is the "disabled" string. With
        // the player library, it is the TV player version. Otherwise it is the MediaPlayerImpl
        // version.
        if (PlayableImpl.SUPPORT_MULTICAST) {
            if(PlayableImpl.SUPPORT_MULTICAST_PLAYER_LIBRARY) {
                return getAppPlayerVersion(context);
            } else {
                return MediaPlayerImpl.getVersion();
            }
        }

        return context.getString(R.string.set_lbl_multicast_player_disabled);
    }

    // Device
    public static String getDevicePlatform(Context context) {
        return context.getResources().getString(R.string.android_platform) + " " + Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }

    // Network
    public static String getNetworkType() {
        // Empty when no network was active at construction, which makes the builder drop the row.
        // Otherwise it is the type name, such as WIFI or ETHERNET.
        return (networkInfo != null) ? networkInfo.getTypeName(): "";
    }

    public static String getNetworkName(Context context){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The SSID usually comes wrapped in double quotes; the builder checks it for the
        // unknown-SSID placeholder.
        return wifiInfo.getSSID();
    }

    public static String getIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Sorting by interface index makes the pick repeatable: the first non-loopback IPv4
            // address on the lowest-indexed interface wins, and IPv6 addresses are skipped.
            Collections.sort(interfaces, (i1, i2) -> i1.getIndex() - i2.getIndex());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                InetAddress inetAddress;
                for (Iterator<InetAddress> it = addrs.iterator(); it.hasNext(); ) {
                    inetAddress = it.next();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including a null interface list, falls through to the empty result.
            ex.printStackTrace();
        }

        return "";
    }

    public static String getDNSServer() {
        String dns = "";

        // getActiveNetwork needs API 23, so older systems always get an empty string.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
            List<InetAddress> inetAddresses = (linkProperties != null) ? linkProperties.getDnsServers() : Collections.emptyList();

            for(InetAddress address: inetAddresses) {
                // InetAddress.toString gives "host/literal", with an empty host here, so removing
                // slashes leaves the bare address. Each address is followed by a space, so two
                // servers give "A B " with a trailing space.
                dns = (dns + address.toString() + " ");
                dns = dns.replace("/","");
            }
        }

        return dns;
    }

    public static String getDisplayResoution(Context context) {
        String resolution = "";
        DisplayManagerCompat displayManager = DisplayManagerCompat.getInstance(context);
        Display dsp = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if(dsp != null) {
            // Uses the physical mode size, not the app window size. Locale.ROOT keeps ASCII digits
            // in any device language, for example "1920 x 1080".
            DisplayCompat.ModeCompat compatMode = DisplayCompat.getMode(context, dsp);
            resolution = String.format(Locale.ROOT, "%d x %d", compatMode.getPhysicalWidth(), compatMode.getPhysicalHeight());
        }

        return resolution;
    }

    // Media Melon
    public static String getMediaMelonVersion(Context context) {
        String mediaMelonVersion = "";
        if(context instanceof SingleActivity) {
            SingleActivity singleActivity = (SingleActivity)context;
            mediaMelonVersion = singleActivity.getPlaybackFragment().getMediaMelonVersion();
        }

        return mediaMelonVersion;
    }

    // SDK
    public static String getM11SdkVersion() {
        // Fixed literal; the SDK itself is not queried.
        return "2.7.1";
    }


    @SuppressLint("HardwareIds")
    public static void LOG_About_Page_System_Data(Context context){
        // Only writes to logcat; the category builder does not call this method.
        Log.i("ABOUT PAGE", "SERIAL: " + Build.SERIAL);
        Log.i("ABOUT PAGE", "MODEL: " + Build.MODEL);
        Log.i("ABOUT PAGE", "ID: " + Build.ID);
        Log.i("ABOUT PAGE", "Manufacture: " + Build.MANUFACTURER);
        Log.i("ABOUT PAGE", "brand: " + Build.BRAND);
        Log.i("ABOUT PAGE", "type: " + Build.TYPE);
        Log.i("ABOUT PAGE", "user: " + Build.USER);
        Log.i("ABOUT PAGE", "BASE: " + "1");
        Log.i("ABOUT PAGE", "INCREMENTAL " + Build.VERSION.INCREMENTAL);
        Log.i("ABOUT PAGE", "SDK  " + Build.VERSION.SDK);
        Log.i("ABOUT PAGE", "BOARD: " + Build.BOARD);
        Log.i("ABOUT PAGE", "BRAND " + Build.BRAND);
        Log.i("ABOUT PAGE", "HOST " + Build.HOST);
        Log.i("ABOUT PAGE", "FINGERPRINT: "+Build.FINGERPRINT);
        Log.i("ABOUT PAGE","Version Code: " + Build.VERSION.RELEASE);
        Log.i("ABOUT PAGE","Version SDK: " + Build.VERSION.SDK_INT);
        Log.i("ABOUT PAGE","Version SDK: " + Build.VERSION.SDK_INT);
        Log.i("ABOUT PAGE","Version Hardware: " + android.os.Build.HARDWARE);
        ConnectivityManager mConnectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfos[] = mConnectivity.getAllNetworkInfo();
        // get ip address
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wm.getConnectionInfo().getIpAddress();
        // WifiInfo holds the IPv4 address with the first octet in the lowest byte, so the bytes
        // are printed from lowest to highest.
        String ipString = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        Log.i("ABOUT PAGE","IP address: " + ipString);

        for (NetworkInfo ni: networkInfos) {
            Log.i("ABOUT PAGE", "Network Info: " + ni.getType() + "  " + ni.getTypeName() + " " + ni.getDetailedState().toString());
        }
        Network netwks[] = mConnectivity.getAllNetworks();
        for (Network network : netwks) {
            NetworkInfo netInfo = mConnectivity.getNetworkInfo(network);
            // Only connected networks have their interface name and DNS list logged.
            if (netInfo.isConnected()) {
                LinkProperties properties = mConnectivity.getLinkProperties(network);
                Log.d("ABOUT PAGE  DnsInfo","iface = "+ properties.getInterfaceName());
                Log.d("ABOUT PAGE  DnsInfo","dns = "+ properties.getDnsServers());
            }
        }

    }

}

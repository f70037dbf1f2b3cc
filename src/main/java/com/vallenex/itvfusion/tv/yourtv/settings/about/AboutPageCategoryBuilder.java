/*
 * Collects the rows shown on the about page into four categories, built once in the constructor in
 * a fixed order: application, device, network and SDK. Each category comes from an
 * AboutPageCategoryItem.Builder fed with labels and values from AboutPageHelper and from the
 * session data in the manager holder. The item builder drops null or empty values, so a row
 * appears only when its value is known. Callers read the finished list through getCategories.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.about;

import android.content.Context;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.List;

public class AboutPageCategoryBuilder {
    private Context context;
    private ManagerHolder managers;
    /**
     * Filled once by the constructor. getCategories hands out this same list, so changes a caller
     * makes show up here too.
     */
    private List<AboutPageCategoryItem> categories = new ArrayList<>();

    public AboutPageCategoryBuilder(Context context, ManagerHolder managers, String m11SdkCurrentConfig, String m11SdkServerConfig) {
        this.context = context;
        this.managers = managers;

        initCategories(m11SdkCurrentConfig, m11SdkServerConfig);
    }

    public List<AboutPageCategoryItem> getCategories() {
        return categories;
    }

    /**
     * The order of the add calls is the order in which the categories are listed.
     */
    private void initCategories(String m11SdkCurrentConfig, String m11SdkServerConfig) {
        categories.add(getApplicationAboutCategory());
        categories.add(getDeviceAboutCategory());
        categories.add(getNetworkAboutCategory());
        categories.add(getSdkAboutCategory(m11SdkCurrentConfig, m11SdkServerConfig));
    }

    private AboutPageCategoryItem getApplicationAboutCategory() {
        String categoryName = context.getResources().getString(R.string.about_page_application);

        // The first row's label joins the app name and the build word with a space. The device-id
        // row uses the formatted device id as its label and the session device id as its value.
        return new AboutPageCategoryItem.Builder()
                .setCategoryName(categoryName)
                .setContext(context)
                .addItem(context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.build), AboutPageHelper.getAppBuild(context))
                .addItem(R.string.set_lbl_player, AboutPageHelper.getAppPlayerVersion(context))
                .addItem(R.string.set_lbl_mm_version, AboutPageHelper.getMediaMelonVersion(context))
                .addItem(R.string.set_lbl_multicast_player, AboutPageHelper.getMulticastPlayerVersion(context))
                .addItem(R.string.customer_id, managers.sessionData.getCustomerId())
                .addItem(R.string.account_id, managers.sessionData.getAccountId())
                .addItem(LoginUtils.getFormattedDeviceId(context, ""), managers.sessionData.getDeviceId())
                .build();
    }

    private AboutPageCategoryItem getDeviceAboutCategory() {
        String categoryName = context.getResources().getString(R.string.about_page_device);

        AboutPageCategoryItem.Builder builder = new AboutPageCategoryItem.Builder()
                .setCategoryName(categoryName)
                .setContext(context)
                .addItem(R.string.platform_version, AboutPageHelper.getDevicePlatform(context))
                .addItem(R.string.device_model, AboutPageHelper.getDeviceModel())
                .addItem(R.string.set_lbl_display_resolution, AboutPageHelper.getDisplayResoution(context))
                .addItem(R.string.device_manufacturer, AboutPageHelper.getManufacturer())
                .addItem(R.string.brand, AboutPageHelper.getBrand())
                .addItem(R.string.fingerprint, AboutPageHelper.getFingerprint());

        // The MAC row is added only for managed devices or when loginData's isLoginWithMacForOtt
        // flag is set; otherwise the device category ends at the fingerprint row.
        if (managers.itvSession.isMangedDevice() || managers.loginData.isLoginWithMacForOtt) {
            builder.addItem(R.string.mac_address, managers.sessionData.getMacAddress());
        }

        return builder.build();
    }

    private AboutPageCategoryItem getNetworkAboutCategory() {
        String categoryName = context.getResources().getString(R.string.about_page_network);

        // Constructing the helper also refreshes its static connectivity state, which
        // getNetworkType and getDNSServer read below.
        AboutPageHelper aboutPageHelper = new AboutPageHelper(context);
        String ssid = aboutPageHelper.getNetworkName(context);

        // Android reports an unavailable SSID as a placeholder containing "unknown ssid". Turning
        // it into null makes the builder drop the network-name row.
        if(ssid != null && ssid.indexOf("unknown ssid") >= 0) {
            ssid = null;
        }

        return new AboutPageCategoryItem.Builder()
                .setCategoryName(categoryName)
                .setContext(context)
                .addItem(R.string.network_type, aboutPageHelper.getNetworkType())
                .addItem(R.string.network_name, ssid)
                .addItem(R.string.ip_address, aboutPageHelper.getIPAddress())
                .addItem(R.string.dns_server, aboutPageHelper.getDNSServer())
                .build();
    }

    private AboutPageCategoryItem getSdkAboutCategory(String m11SdkCurrentConfig, String m11SdkServerConfig) {
        String categoryName = context.getResources().getString(R.string.set_lbl_title_sdk);

        AboutPageHelper aboutPageHelper = new AboutPageHelper(context);

        // The SDK category has one row whose value puts the version, the current config and the
        // server config, each with its caption, on separate lines. The value always contains
        // newlines, so the row is never dropped, even when both configs are empty.
        return new AboutPageCategoryItem.Builder()
                .setCategoryName(categoryName)
                .setContext(context)
                .addItem(R.string.set_lbl_m11sdk_version_about,
                        aboutPageHelper.getM11SdkVersion() + "\n" +
                        context.getString(R.string.set_lbl_m11sdk_current_config_info_about) + "\n" + m11SdkCurrentConfig + "\n" +
                        context.getString(R.string.set_lbl_m11sdk_server_config_info_about) + "\n" + m11SdkServerConfig
                )
                .build();
    }
}

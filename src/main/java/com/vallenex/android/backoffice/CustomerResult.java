/*
 * Reads one customer JSON object into fields that stay fixed, apart from the tokens and their
 * refresh time, which can be set again or reset. Missing keys fall back to the optX defaults: an
 * empty string, false, 0, or an empty list. Array entries that are not objects are skipped.
 * Whether the tokens are still usable depends on both the token object and refreshAfter, so the
 * two are cleared together and checked together.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.models.CustomerTokens;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The customer of the session: what it subscribes to, what it may do, its region and currency, its tokens. */
public class CustomerResult {
    /** A package that the customer subscribes to. */
    public static class Package {
        public final String id;

        Package(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private final String mCustomerId;
    /**
     * Filled from each object entry of subscribedServices, using its id and name.
     */
    private final List<ServicePackage.Service> mSubscribedServices = new ArrayList<>();
    private final List<Package> mSubscribedServicePackages;
    private final List<Package> mChannelPackageList;
    private final List<Package> mSvodPackageList;
    private final boolean mEnableVOD;
    private final boolean mEnablePPV;
    private final boolean mParentalControlOn;
    private final String mCurrencySymbol;
    private final boolean mCurrencyPrefixed;
    private final String mLocalizationId;
    private final String mLocalizationName;
    private final UserAddress mUserAddress;
    private final Map<String, String> mCustomHeaders = new HashMap<>();
    private CustomerTokens mTokens;
    /**
     * The optLong default of 0 when refreshAfter is absent means checkTokensValidity is false from
     * the start.
     */
    private long mRefreshAfter;

    public CustomerResult(JSONObject json) {
        mCustomerId = json.optString("customerId");
        JSONArray services = json.optJSONArray("subscribedServices");
        // The null check is part of the loop condition, so a missing array leaves the list empty
        // rather than throwing.
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (service != null) {
                mSubscribedServices.add(new ServicePackage.Service(service.optString("id"), service.optString("name")));
            }
        }
        mSubscribedServicePackages = packages(json.optJSONArray("subscribedServicePackages"));
        mChannelPackageList = packages(json.optJSONArray("channelPackages"));
        mSvodPackageList = packages(json.optJSONArray("svodPackages"));
        mEnableVOD = json.optBoolean("enableVOD");
        mEnablePPV = json.optBoolean("enablePPV");
        mParentalControlOn = json.optBoolean("parentalControlOn");
        mCurrencySymbol = json.optString("currencySymbol");
        mCurrencyPrefixed = json.optBoolean("currencyPrefixed");
        mLocalizationId = json.optString("localizationId");
        mLocalizationName = json.optString("localizationName");
        JSONObject address = json.optJSONObject("userAddress");
        // Null when the JSON has no userAddress object, so callers must check for it.
        mUserAddress = address != null ? new UserAddress(address) : null;
        JSONObject headers = json.optJSONObject("customHeaders");
        // The iterator is null without a customHeaders object, so the loop then runs zero times;
        // each value goes through optString, so a number is stored as its string form.
        for (Iterator<String> it = headers != null ? headers.keys() : null; it != null && it.hasNext(); ) {
            String name = it.next();
            mCustomHeaders.put(name, headers.optString(name));
        }
        JSONObject tokens = json.optJSONObject("tokens");
        mTokens = tokens != null ? new CustomerTokens(tokens) : null;
        mRefreshAfter = json.optLong("refreshAfter");
    }

    /**
     * Always returns a new list, empty for a null array, so the package getters never return null.
     */
    private static List<Package> packages(JSONArray array) {
        List<Package> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result.add(new Package(item.optString("id")));
            }
        }
        return result;
    }

    /** Whether the tokens are there and not due for refresh (refreshAfter, ms). */
    public boolean checkTokensValidity() {
        // Example: with refreshAfter 5000, a time of 4999 gives true and 5000 gives false; a null
        // token gives false whatever the time.
        return mTokens != null && System.currentTimeMillis() < mRefreshAfter;
    }

    /**
     * Clears both values, so checkTokensValidity stays false until setTokens and setRefreshAfter
     * supply new ones.
     */
    public void resetCustomerTokens() {
        mTokens = null;
        mRefreshAfter = 0;
    }

    /**
     * This getter and the other list getters return the fields themselves, so a caller's changes
     * to a list show up here.
     */
    public List<ServicePackage.Service> getSubscribedServices() {
        return mSubscribedServices;
    }

    public List<Package> getSubscribedServicePackages() {
        return mSubscribedServicePackages;
    }

    public List<Package> getChannelPackageList() {
        return mChannelPackageList;
    }

    public List<Package> getSvodPackageList() {
        return mSvodPackageList;
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public boolean isEnableVOD() {
        return mEnableVOD;
    }

    public boolean isEnablePPV() {
        return mEnablePPV;
    }

    public boolean getParentalControlOn() {
        return mParentalControlOn;
    }

    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    public boolean isCurrencyPrefixed() {
        return mCurrencyPrefixed;
    }

    /** Prices with two decimals and grouped thousands; the symbol goes before or after as isCurrencyPrefixed says. */
    public DecimalFormat getCurrencyFormatter() {
        // Builds a new formatter on each call, using the default locale's separators. For example,
        // 1234.5 becomes "1,234.50". It adds no symbol, so the caller places mCurrencySymbol.
        return new DecimalFormat("#,##0.00");
    }

    public String getLocalizationId() {
        return mLocalizationId;
    }

    public String getLocalizationName() {
        return mLocalizationName;
    }

    public UserAddress getUserAddress() {
        return mUserAddress;
    }

    /** Headers that the customer's playback requests carry. */
    public Map<String, String> getCustomHeaders() {
        return mCustomHeaders;
    }

    public CustomerTokens getTokens() {
        return mTokens;
    }

    public void setTokens(CustomerTokens tokens) {
        mTokens = tokens;
    }

    public long getRefreshAfter() {
        return mRefreshAfter;
    }

    /**
     * Set separately from setTokens, so calling only one of them leaves validity depending on the
     * other's older value.
     */
    public void setRefreshAfter(long refreshAfter) {
        mRefreshAfter = refreshAfter;
    }
}

/*
 * Collects this device's identity (MAC address, uuid, model, brand, app and OS versions,
 * advertising id, operator) once at construction and serializes it into JSON for the backend. The
 * constructor reuses a MAC address stored in shared preferences, or else tries vendor info, the
 * Wi‑Fi service, the wlan0 and eth0 sysfs files and finally a value derived from ANDROID_ID,
 * persisting whatever succeeds under one preference key. Network details, CAS id and device name
 * are filled in later through setters before toSmallJSON or provisionJSON is called.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.ad_id.AdIdWrapper;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Security;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.vendors.VendorInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFollowData{
	/**
	 * Each constant fixes the platform name, the value sent as "deviceType", an analytics
	 * subsystem number and a suffix appended to the model name.
	 */
	public enum DeviceType {
		TABLET("Android", "tablet", 5, ""),
        PHONE("Android", "phone", 4, ""),
        ANDROID_TV("AndroidTV", STATIONARY, 20, ""),
        ANDROID_TV_STB("AndroidTV", STB, 20, "_atv"),
        FIRE_TV("FireTV", STATIONARY, 20, "");
		
		private final String platform;
		private final String followArgType;
		private final int analyticsSubsystemType;
		private final String deviceSuffix;
		
		private DeviceType(String platform, String followArgType, int analyticsSubsystemType, String deviceSuffix) {
			this.platform = platform;
			this.followArgType = followArgType;
			this.analyticsSubsystemType = analyticsSubsystemType;
            this.deviceSuffix = deviceSuffix;
		}
		
		public String getPlatform() {
			return this.platform;
		}

		public String getFollowArgType() {
			return this.followArgType;
		}
		
		public int getAnalyticsSubsystemType() {
            return this.analyticsSubsystemType;
        }
		
		/**
		 * Appends the suffix to Build.MODEL, and only for ANDROID_TV_STB replaces every whitespace
		 * character with an underscore, so a model "Box One" becomes "Box_One_atv".
		 */
		public String makeDeviceModel() {
			String deviceModel = Build.MODEL + this.deviceSuffix;
			if (isManaged()) {
				deviceModel = deviceModel.replaceAll("\\s", "_");
			}
			return deviceModel;
		}
		
		public boolean isManaged() {
			return this == ANDROID_TV_STB;
		}
	}
	
	private static final String TAG = "DeviceFollowData";
	public static final String MOBILE = "MOBILE";
	public static final String STATIONARY = "stationary";
	public static final String STB = "STB";
	/**
	 * Value rejected as a MAC address throughout this class; a stored copy is deleted on read and
	 * a Wi‑Fi result equal to it is replaced by one derived from ANDROID_ID.
	 */
	private static final String INVALID_MAC = "02:00:00:00:00:00";
	private static final String STORED_MAC_KEY = "RETRIEVED_MAC_ADDRESS";

	private static final int RETRY_DELAY = 2000;

	private final DeviceType deviceType;
	private final String deviceFollowArgType;
	private final String devicePlatform;
	private String version;
	private final String platformVersion;
	private String ipAddress;
	private final String deviceModel;
    private String uuid;
	/**
	 * Holds the colon form while the constructor resolves it; once a valid value is found it
	 * becomes upper case without colons, while uuid keeps the colon form.
	 */
	private String macAddress;
	private String deviceName = null;
	/**
	 * Cut to at most 20 characters by the constructor.
	 */
	private String deviceBrand = Build.MANUFACTURER;
	private String externalIp;
	private String externalPort;
	private final long startDate;
	private boolean status;
	private String clientCasId;
	private boolean dhcp = true;
	private String aaid;
	private String operator;
        private String serialNumber; 
    private String vuid;

        /**
         * Runs on the calling thread and can block for RETRY_DELAY milliseconds when the vendor
         * MAC lookup fails and retries are enabled in resources.
         */
        public DeviceFollowData(Context context, DeviceType deviceType) {
		this.deviceType = deviceType;
		this.deviceFollowArgType = deviceType.getFollowArgType();
		this.devicePlatform = deviceType.getPlatform();
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			this.version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			this.version = "Unknown";
		}
        
        macAddress = getStoredMacAddress(context);
        ItvLog.d(TAG, "DeviceFollowData getStoredMacAddress(), macAddress=" + macAddress);
        final boolean isManaged = deviceType.isManaged(); // Android TV STB
        final boolean isVendorBranded = !TextUtils.isEmpty(context.getResources().getString(R.string.device_vendor));
        // The lookup runs only when nothing usable is stored; a stored value is reused, which
        // keeps the identity stable across launches.
        if (macAddress == null) {
        	ItvLog.d(TAG, "DeviceFollowData getStoredMacAddress() (isManaged: %s) (isVendorBranded: %s)", isManaged, isVendorBranded);
        	// Managed boxes and vendor-branded builds ask the vendor first; on failure macAddress
        	// ends up as INVALID_MAC rather than null, which the validity check below catches.
        	if (isManaged || isVendorBranded) {
        		setVendorMacAddress(context);
        	}

            if (!isValidMacAddress(macAddress)) { // need to get mac address
            	final boolean allowFakeMacAddress = context.getResources().getBoolean(R.bool.allow_fake_stb_mac_address);
	            // Short-circuit order matters: each source is tried only if the previous one
	            // returned false, and the ANDROID_ID fallback runs only after Wi‑Fi, wlan0 and
	            // eth0 all failed. A managed box with fake addresses disallowed skips the whole
	            // chain and keeps INVALID_MAC.
	            if ((allowFakeMacAddress || !isManaged) && !setMacFromContext(context)
	                    && !setMacFromInterface(context, "wlan0") && !setMacFromInterface(context, "eth0")) {
	                setMacFromAndroidId(context);
	            }
            }
        }

        // set UUID
        this.uuid = macAddress;

        // convert the macAddress to a string without colons
        if (isValidMacAddress(uuid)) {
        	// For example uuid keeps "45:67:89:ab:cd:ef" while macAddress becomes "456789ABCDEF";
        	// a null or invalid value is left unchanged in both fields.
        	macAddress = macAddress.replaceAll(":", "").toUpperCase(Locale.US);
        }
        
		platformVersion = Build.VERSION.RELEASE;
		ipAddress = null;
		deviceModel = deviceType.makeDeviceModel();
		externalIp = null;
		externalPort = null;
		startDate = System.currentTimeMillis();
		status = true;
		// Default operator id from resources; setOperator can replace it before provisioning.
		operator = context.getString(R.string.m11_operator_id);
        
        if (deviceBrand.length() > 20) {
            deviceBrand = deviceBrand.substring(0, 20);
        }

        populateAdvertisingId(context);
        
        if (isManaged && isVendorBranded) {
        	// The serial number is fetched only for a managed box on a vendor-branded build;
        	// otherwise getSerialNumber returns null.
        	populateVendorSerialNumber(context);
        }
	}
    
    private void populateAdvertisingId(Context context) {
        aaid = AdIdWrapper.getAdId(context);
        ItvLog.d(TAG, "AAID=" + aaid);
    }

    /**
     * False only when every source in the constructor failed, for example on an unmanaged device
     * whose ANDROID_ID is also empty; INVALID_MAC counts as present here.
     */
    public boolean hasMacAddress() {
        return this.macAddress != null;
    }

    public DeviceFollowData setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDeviceFollowArgType() {
        return deviceFollowArgType;
    }

    public String getDeviceBrand() {
        return this.deviceBrand;
    }

    private boolean setMacFromInterface(Context context, String interfaceName) {
    	try {
    		// Reads exactly 17 bytes, the length of a colon-separated address such as
    		// "45:67:89:ab:cd:ef"; a missing file or shorter content throws and is reported as
    		// false so the next source is tried.
    		RandomAccessFile file = new RandomAccessFile (new File ("/sys/class/net/"+interfaceName, "address"), "r");
    		byte[] bytes = new byte[17];
    		file.readFully (bytes, 0, bytes.length);
    		file.close();
            setMacAddress(context, new String(bytes));
    		ItvLog.d("MAC_ADDRESS", "MAC address " + this.macAddress + " set successfully from interface " + interfaceName);
    		return true;
    	} catch (Exception e) {
    		ItvLog.w("MAC_ADDRESS", "MAC address unsuccessfully set from interface " + interfaceName + " " + e.toString());
    		return false;
    	}
    }
    
    public String getDefaultClientCasId() {
        // The Security.Encrypt result for uuid with "SHA-1" is turned into bytes with the platform
        // default charset and Base64-encoded without line breaks, so calling setUuid changes this
        // value.
        return Base64.encodeToString(Security.Encrypt(this.uuid, "SHA-1").getBytes(),
                Base64.NO_WRAP);
    }

    public void setCasId(String casId) {
        this.clientCasId = casId;
    }
    
    public String getCasId() {
        return clientCasId;
    }
    
    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }
    
    public boolean isDhcp() {
        return dhcp;
    }    
    
    public String getDevicePlatform() {
		return devicePlatform;
	}

	public String getVersion() {
        return this.version;
    }

    public String getPlatformVersion() {
        return this.platformVersion;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public void setExternalIp(String externalIp) {
        this.externalIp = externalIp;
    }
    
    public String getExternalIp() {
        return this.externalIp;
    }

    public void setExternalPort(String externalPort) {
        this.externalPort = externalPort;
    }

    public String getExternalPort() {
        return this.externalPort;
    }

    public long getStartDate() {
        return this.startDate;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }

	public String getMacAddress() {
        return this.macAddress;
    }
    
    public String getAaid() {
        return aaid;
    }
    
    public String getSerialNumber() {
        return serialNumber;
    }    

    public JSONObject toSmallJSON() {
        JSONObject m = new JSONObject();
        JSONObject d = new JSONObject();

        try {
            // putOpt leaves a key out when its value is null, so an unresolved address or uuid is
            // simply absent; a JSONException is ignored and whatever was added so far is returned.
            d.putOpt("MACAddress", this.macAddress);
            d.putOpt("uuid", this.uuid);
            m.putOpt("device", d);
        } catch (JSONException e) {
        }

        return m;
    }

    public JSONObject provisionJSON() {
        JSONObject m = new JSONObject();
        // "M11_UI" and "MN_HEADERS" are always requested; "PPV" is added only when the enable_ppv
        // resource is true, which needs ItvSession to already hold a context.
        JSONArray a = new JSONArray().put("M11_UI").put("MN_HEADERS");
        if (ItvSession.getInstance().getContext().getResources().getBoolean(R.bool.enable_ppv)) {
            a.put("PPV");
        }
        try {
            m.putOpt("mac", this.macAddress);
            m.putOpt("uuid", this.uuid);
            m.putOpt("deviceName", this.deviceName);
            m.putOpt("deviceType", this.deviceFollowArgType);
            m.putOpt("deviceModel", this.deviceModel);
            m.putOpt("deviceBrand", this.deviceBrand);
            m.putOpt("deviceOs", this.devicePlatform);
            m.putOpt("appVersion", this.version);
            m.putOpt("deviceOsVersion", this.version);
            m.putOpt("ipAddress", this.ipAddress);
            m.putOpt("playerType", ItvFusionApp.getInstance().getPlayerType());
            m.putOpt("firmwareVersion", this.platformVersion);
            m.putOpt("casId", this.clientCasId);
                        m.put("mscsDeviceType", ItvScreenType.getLocalScreenType(deviceType));
            m.put("locale", UIUtils.getCurrentLanguageCode());
            m.put("operator", this.operator)
                    .put("features", a);
        } catch (JSONException e) {
        }

        return m;
    }    
    
    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }
        

    /*
     * Set the mac address, from the system
     *
     * returns true, if the mac address was successfully retrieved from the system, false otherwise
     */
	private boolean setMacFromContext(Context context) {
		try {
			WifiManager wifiman  = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
			// Any exception, including a missing Wi‑Fi service, is caught below and reported as
			// false.
			String macAddress = wifiman.getConnectionInfo().getMacAddress();

            // replacing invalid mac from Wifiman with "android_id" value
            if (INVALID_MAC.equals(macAddress)) {
                // generateMac returns null for an empty ANDROID_ID, which falls through to the
                // false branch below.
                macAddress = generateMac(
                        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }

			if (macAddress != null) {
				setMacAddress(context, macAddress);
				return true;
			} else {
				ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
				return false;
			}
		} catch (Exception e) {
			ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
			return false;
		}
	}

    /*
    * Set the mac address, as mapped to a string version of the "android_id" value
    *
    * returns true, if the mac address was successfully set, false otherwise
   */
   private boolean setMacFromAndroidId(Context context) {
       // Gives the same value setMacFromContext uses when Wi‑Fi reports INVALID_MAC, so both paths
       // persist an identical address for one device.
       String macAddress = generateMac(
               Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

       if (macAddress != null) {
           setMacAddress(context, macAddress);
           return true;
       }

       return false;
   }

    private void setMacAddress(Context context, String macAddress) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Storing before assigning the field means any source that succeeds is reused by
        // getStoredMacAddress on the next construction; apply writes asynchronously.
        editor.putString(STORED_MAC_KEY, macAddress);
        editor.apply();
        this.macAddress = macAddress;
    }

    protected String getStoredMacAddress(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedMacAddress = prefs.getString(STORED_MAC_KEY, null);
        // A stored INVALID_MAC is removed from preferences and treated as absent, so the
        // constructor runs the full lookup again.
        if (INVALID_MAC.equals(storedMacAddress)) {
            prefs.edit().remove(STORED_MAC_KEY).apply();
            storedMacAddress = null;
        }
        return storedMacAddress;
    }

    /*
     * Generate the mac address to be used, using the passed string
     */
    private String generateMac(final String seed){
        // A null or empty seed gives null, which callers treat as failure.
        if (seed == null || seed.length() == 0) {
            return null;
        }

        String mixedSeed = "";
        ItvLog.d(TAG,"base for mac generation " + seed);

        final int iterations = 6;
        final int seedLen = seed.length();
        String tempSeed = seed;

        // short seeds are doubled repeatedly until long enough
        if(seedLen < 2*iterations){
            // Example: a 5-character seed gives 12/5 = 2 doublings, growing from 5 to 20
            // characters, enough for the 12 read below; a 1-character seed is doubled 12 times.
            final int seedMultiplier = 2*iterations/seedLen;

            for(int seedBaseIndex = 0; seedBaseIndex < seedMultiplier; seedBaseIndex++){
                tempSeed = tempSeed + tempSeed;
            }
        }

        final int mixingIterations = 2*iterations;

        // Long seeds keep only their last 12 characters, so "0123456789abcdef" becomes
        // "456789abcdef"; short seeds are not cut here and the loop reads their first 12
        // characters.
        if(seedLen > mixingIterations){
            tempSeed = tempSeed.substring(seedLen - mixingIterations);
        }

        for(int seedIndex = 0; seedIndex < iterations; seedIndex++){
            final int mixIndex = seedIndex * 2;

            // From that example this builds ":45:67:89:ab:cd:ef", and dropping the leading colon
            // next gives "45:67:89:ab:cd:ef"; characters are copied as they are, so non-hex seeds
            // give non-hex groups.
            mixedSeed = mixedSeed + ":" + tempSeed.substring(mixIndex, mixIndex + 2);
        }

        mixedSeed = mixedSeed.substring(1);
        ItvLog.d(TAG, "generated mac " + mixedSeed);

        return mixedSeed;
    }
    
    private boolean getVendorMac(Context context) {
        String vendorMacAddress = VendorInfo.getMac(context);
        ItvLog.d(TAG, "getVendorMac=" + vendorMacAddress);
        // Only a non-empty value other than INVALID_MAC is stored and kept.
        if (isValidMacAddress(vendorMacAddress)) {
        	setMacAddress(context, vendorMacAddress);
            return true;
        }        
        return false;
    }
    
    public static boolean isValidMacAddress(String macAddress) {
    	return !TextUtils.isEmpty(macAddress) && !INVALID_MAC.equals(macAddress);
    }
    
    public static void clearMacAddress(Context context) {
    	SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A null value removes the key, so the next construction finds nothing stored and resolves
        // the address again.
        editor.putString(STORED_MAC_KEY, null);
        editor.apply();
    }

    private void setVendorMacAddress(Context context) {
        if (!getVendorMac(context)) {
        	// With retries enabled the lookup runs once more after RETRY_DELAY; if that fails too,
        	// or retries are off, macAddress is set to INVALID_MAC without being stored.
        	final boolean retry = context.getResources().getBoolean(R.bool.retry_getting_vendor_mac_address);
        	if (retry) {
                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException e) {
                }
                
                if (!getVendorMac(context)) {
                	macAddress = INVALID_MAC;
                }
            } else {
            	macAddress = INVALID_MAC;
            }
        }
	}
    
    private void populateVendorSerialNumber(Context context) {
    	serialNumber = VendorInfo.getSerialNumber(context);
        ItvLog.d(TAG, "populateVendorSerialNumber=" + serialNumber);
    } // end of "populateVendorSerialNumber"
}

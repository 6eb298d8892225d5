/*
 * Supplies device identity and build details for this platform. It reads Android build fields and
 * system properties, and falls back to other sources when they are missing. Static initialization
 * reads the serial, device code, settings and build properties once, when the class loads. Each
 * instance's constructor then turns the build properties into a VersionInfo, which DeviceInfo's
 * getters read. The serial, device secret and radio id are looked up on every call; the secret and
 * radio id return null instead of throwing when a lookup step fails.
 */
package com.amazon.dcp.framework;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.google.inject.Inject;
import com.amazon.dcp.common.ThirdPartyDeviceUtils;
import com.amazon.dcp.settings.SettingString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class AmazonDeviceInfo extends DeviceInfo {

    private static final String TAG = DeviceInfo.class.getName();

    static final int DEFAULT_BUILD_NUMBER = 0;

    /**
     * Set in the static block below, which must come before DEVICE_TYPE because static
     * initializers run in textual order and DEVICE_TYPE's key reads this value.
     */
    private static final Integer DEVICE_CODE;

    static {
        String serialNumber = android.os.Build.SERIAL;
        // The pattern's group spans the third and fourth word characters of the serial, and the
        // match is handed to IntegerHelpers.hexToDecimal.
        String deviceCodeHex = StringHelpers.findMatch("\\w\\w(\\w\\w)\\w+", serialNumber);
        DEVICE_CODE = IntegerHelpers.hexToDecimal(deviceCodeHex);
    }

    /**
     * The setting key ends with the device code, so each code reads its own setting; a null code
     * makes the key end in "null" through string concatenation.
     */
    private static final SettingString DEVICE_TYPE = new SettingString("com.amazon.dcp.dms_string_" + DEVICE_CODE, "AIQC11IVNRMBB");

    private static final SystemPropertiesWrapper SYSTEM_PROPERTIES = new SystemPropertiesWrapper();

    private static final String BUILD_NAME = SYSTEM_PROPERTIES.get("ro.build.version.incremental");
    private static final String BUILD_TYPE = SYSTEM_PROPERTIES.get("ro.build.type");
    private static final String BUILD_NUMBER = SYSTEM_PROPERTIES.get("ro.build.version.number");
    private static final String SIGNATURE_TYPE = SYSTEM_PROPERTIES.get("ro.build.lab126.sign.type");
    private static final String PRODUCT_MODEL = SYSTEM_PROPERTIES.get("ro.product.model");
    private static final String PRODUCT_DEVICE = SYSTEM_PROPERTIES.get("ro.product.device");

    private ReflectionHelper mReflectionHelper = new ReflectionHelper();
    private VersionInfo mOSVersion;
    private final Context mContext;

    @Inject
    public AmazonDeviceInfo(final Context context) {
        super();
        mContext = context.getApplicationContext();
        // The static property values are parsed once per instance: an unparsable build number
        // becomes 0 and an unknown build type becomes null, so getBuildType can return null.
        mOSVersion = new VersionInfo(BUILD_NAME,
                parseBuildType(BUILD_TYPE),
                parseBuildNumber(BUILD_NUMBER),
                SIGNATURE_TYPE,
                PRODUCT_MODEL,
                PRODUCT_DEVICE);
    }


    /**
     * Returns Build.SERIAL, or the serial number from ThirdPartyDeviceUtils if Build.SERIAL is null, empty or "unknown".
     */
    @Override
    public String getDeviceSerialNumber() {
        String serialNumber = Build.SERIAL;

        // Null, empty and "unknown" in any letter case (for example "UNKNOWN") all count as
        // invalid.
        if (!isValidSerialNumber(serialNumber)) {
            Log.w(TAG, "Retrieved an invalid serial number from Build.SERIAL. Generating an UUID instead.");
            serialNumber = ThirdPartyDeviceUtils.getSerialNumber(mContext);
        }

        return serialNumber;
    }

    public boolean isValidSerialNumber(String serialNumber) {
        return serialNumber != null
                && !serialNumber.isEmpty()
                && !serialNumber.toLowerCase(Locale.US).equals("unknown");
    }

    @Override
    public String getDeviceType() {
        return DEVICE_TYPE.getValue();
    }


    /*
     * This method should not be called in most cases because it returns static information.
     * Callers should use the getter for specific version properties.
     */
    @Override
    public VersionInfo getVersionInfo() {
        return mOSVersion;
    }


    @Override
    public String getDeviceSecret() {
        String secret = null;

        // A failed lookup step is logged and leaves secret null, so callers get null rather than
        // an exception.
        Class<?> idmeClass = mReflectionHelper.getHiddenClass("com.lab126.idme.Idme");

        if (idmeClass == null) {
            Log.e(TAG, "Class: com.lab126.idme.Idme does not exist");
        } else {
            Method readSecretMethod = mReflectionHelper.getHiddenMethod(idmeClass, "readSecret");

            if (readSecretMethod == null) {
                Log.e(TAG, "Method: readSecret deos not exist");
            } else {
            try {
                // Invoked with a null target and the application context as its only argument, and
                // the result is cast to String.
                secret = (String) mReflectionHelper.invoke(readSecretMethod, null, mContext);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Failed to retrieve the device secret", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Failed to retrieve the device secret", e);
            }
            }
        }
        return secret;
    }

    @Override
    public String getRadioId() {
        String radioId = null;

        WifiManager wifiManager =
                (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            Log.e(TAG, "Failed to retrieve the wifi manager");
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                Log.e(TAG, "Failed to retrieve the wifi info");
            } else {
                String macAddress = wifiInfo.getMacAddress();
                if (macAddress == null) {
                    Log.e(TAG, "Failed to retrieve the mac address");
                } else {
                    // Colons are stripped, so six colon-separated pairs become a twelve-character
                    // id.
                    radioId = macAddress.replace(":", "");
                }
            }
        }

        return radioId;
    }

    public static Integer getDeviceCode() {
        return DEVICE_CODE;
    }


    private static int parseBuildNumber(final String buildNumberString) {
        int buildNumber = DEFAULT_BUILD_NUMBER;

        try {
            // Integer.parseInt also throws NumberFormatException for null, so a missing property
            // falls back to 0 as well; "abc" likewise gives 0.
            buildNumber = Integer.parseInt(buildNumberString);
        }
        catch (NumberFormatException e) {
            // Swallow the exception and return the default build number
            Log.w(TAG, String.format("Build Number %s could not be parsed to an integer. Using default value", buildNumberString));
        }
        return buildNumber;
    }

    private static BuildType parseBuildType(final String buildTypeString) {
        BuildType buildType = null;

        try {
            // fromString matches case-insensitively, so "user" and "USER" both give User; null or
            // any other text is logged and yields null.
            buildType = BuildType.fromString(buildTypeString);
        }
        catch (InvalidEnumValueException e) {
            Log.w(TAG,  "Failed to parse the build type from: " + buildTypeString);
        }

        return buildType;
    }
}

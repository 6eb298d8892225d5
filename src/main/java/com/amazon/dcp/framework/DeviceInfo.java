package com.amazon.dcp.framework;

import com.AmazonDevice.Common.SoftwareVersion;
import com.amazon.dcp.settings.SettingString;

import java.util.Locale;

/**
 * Subclasses supply the serial, type and VersionInfo. The getters below read through
 * getVersionInfo, so they throw NullPointerException when it returns null, as NullDeviceInfo does.
 */
public abstract class DeviceInfo {
    private static final SettingString OS_PACKAGE_NAME = new SettingString("os_package_name", "com.amazon.android.os");

    private SoftwareVersion mSoftwareVersion;

    public abstract String getDeviceSerialNumber();

    public abstract String getDeviceType();

    public abstract VersionInfo getVersionInfo();

    /**
     * Created lazily from getBuildNumber and cached. Synchronisation makes every caller get the
     * same instance, and later build number changes are not reflected.
     */
    public synchronized SoftwareVersion getSoftwareVersion() {
        if (mSoftwareVersion == null)
            mSoftwareVersion = new SoftwareVersion(Integer.toString(getBuildNumber()));
        return mSoftwareVersion;
    }

    /**
     * Immutable snapshot. Fields may be null, for example mBuildType when the build type property
     * was not recognised.
     */
    public static class VersionInfo {

        public final String mBuildName;
        public final BuildType mBuildType;
        public final int mBuildNumber;
        public final String mSignatureType;
        public final String mProductModel;
        public final String mProductDevice;

        public VersionInfo(String buildName, BuildType buildType, int buildNumber, String signatureType, String productModel,
                String productDevice) {
            mBuildName = buildName;
            mBuildType = buildType;
            mBuildNumber = buildNumber;
            mSignatureType = signatureType;
            mProductModel = productModel;
            mProductDevice = productDevice;
        }
    }

    /**
     * Placeholder that reports nothing: every abstract getter returns null.
     */
    public static class NullDeviceInfo extends DeviceInfo {

        public String getDeviceSerialNumber() {
            return null;
        }

        public String getDeviceType() {
            return null;
        }

        public VersionInfo getVersionInfo() {
            return null;
        }

    }

    /**
     * mValue is the integer code fromValue looks up. Values must stay unique because the first
     * match wins.
     */
    public static enum BuildType {


        /** isDebugBuild == true */
        Eng(0, true),

        /** Debug build */
        UserDebug(1, true),

        /** Release Builds */
        User(2, false),
        
        /** Debug build */
        ReleaseDebug(3,true);

        /** Constructs an instance with the certain value */
        private BuildType(final int value, final boolean isDebugBuild) {
            mValue = value;
            mDebugBuild = isDebugBuild;
        }

        /** Returns true if this is a release build */
        public boolean isReleaseBuild() {
            return !isDebugBuild();
        }

        /**
         * Returns true if this is a Debug build.
         */
        public boolean isDebugBuild() {
            return mDebugBuild;
        }

        /** Fetches the appropriate enum from the given integer */
        public static BuildType fromValue(final int value) throws InvalidEnumValueException {
            for (BuildType buildType : BuildType.values()) {
                if (buildType.mValue == value) {
                    return buildType;
                }
            }
            throw new InvalidEnumValueException();
        }

        /**
         * Creates a Build Type object from a String.
         *
         * @param from the String to parse
         * @return A BuildType parsed from the string.
         * @throws InvalidEnumValueException If the string doesn't match a build type.
         */
        public static BuildType fromString(final String from) throws InvalidEnumValueException {
            if (from == null) {
                throw new InvalidEnumValueException("Null is not a valid BuildType");
            }

            final String buildTypeLowerCase = from.toLowerCase(Locale.US);

            for (BuildType t : BuildType.values()) {
                // Matching ignores case, so "userdebug" gives UserDebug. Because input is compared
                // with constant names, renaming a constant changes which strings are accepted.
                if (t.toString().toLowerCase(Locale.US).equals(buildTypeLowerCase)) {
                    return t;
                }
            }
            throw new InvalidEnumValueException("Unknown build type: "+from);
        }

        final private int mValue;

        private final boolean mDebugBuild;
    }

    /*
     * Convenience methods that wrap getVersionInfo.
     * In some cases, these are implemented and override the default implementation
     * to make finer grained decisions regarding the values they return.
     */

    public String getRadioId() {
        return null;
    }

    public String getDeviceSecret() {
        return null;
    }

    public int getBuildNumber() {
        return getVersionInfo().mBuildNumber;
    }

    public String getBuildName() {
        return getVersionInfo().mBuildName;
    }

    public BuildType getBuildType() {
        return getVersionInfo().mBuildType;
    }

    public String getSignatureType() {
        return getVersionInfo().mSignatureType;
    }

    public String getProductModel() {
        return getVersionInfo().mProductModel;
    }

    public String getProductDevice() {
        return getVersionInfo().mProductDevice;
    }

    public String getOSPackageName() {
        return OS_PACKAGE_NAME.getValue();
    }

}

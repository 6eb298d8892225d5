/*
 * Tests what AmazonDeviceInfo reports for the serial, device type, build info, radio id and
 * secret, plus the parsing rules of DeviceInfo.BuildType. setUp fakes Build.SERIAL and the build
 * system properties, and tearDown resets the serial to Build.UNKNOWN. The secret test gets
 * DeviceInfo from WebCallTestSupport.inject, so it checks the injected binding rather than a
 * hand-built instance.
 */
package com.amazon.dcp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.amazon.dcp.framework.webrpc.WebCallTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 20: device info. AmazonDeviceInfo reads the serial and the build properties once, when it
 * loads; the tests of those get their own sandbox (instrumentedPackages), which makes it load after
 * setUp has set them. The injector is built outside it, where Guice sees the modules as written.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonDeviceInfoTest {
    /**
     * This is not "unknown" in any case, so it is reported as is rather than replaced by a
     * generated fallback.
     */
    private static final String SERIAL = "G0B0ME0712345";

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Build.SERIAL is static final, so it is set by reflection; tearDown resets it so that
        // tests run later in the same JVM do not see this value.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", SERIAL);
        // "userdebug" must parse to BuildType.UserDebug; the incremental value becomes the build
        // name and version.number becomes the int build number.
        ShadowSystemProperties.override("ro.build.type", "userdebug");
        ShadowSystemProperties.override("ro.build.version.incremental", "5.1.2_user_4242");
        ShadowSystemProperties.override("ro.build.version.number", "4242");
        ShadowSystemProperties.override("ro.product.model", "Model X");
        ShadowSystemProperties.override("ro.product.device", "devx");
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
    }

    @Test
    @Config(instrumentedPackages = "com.amazon.dcp.framework")
    public void serialIsBuildSerialOrAPersistentFallback() {
        assertEquals(SERIAL, new AmazonDeviceInfo(mContext).getDeviceSerialNumber());

        // "unknown" in any case is not a serial: a generated one is used.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "UNKNOWN");
        // A new instance is built after the serial changes. Only the fallback's shape is checked
        // (non-null, non-empty, not "unknown"), never its exact value.
        final String fallback = new AmazonDeviceInfo(mContext).getDeviceSerialNumber();
        assertNotNull(fallback);
        assertFalse(fallback.isEmpty() || fallback.equalsIgnoreCase("unknown"));
    }

    @Test
    @Config(instrumentedPackages = "com.amazon.dcp.framework")
    public void deviceTypeComesFromTheDeviceCodeSettingElseTheDefault() {
        // The device code is the serial's third and fourth characters as hex: "B0" is 176.
        assertEquals(Integer.valueOf(176), AmazonDeviceInfo.getDeviceCode());
        // The setting key ends in the device code, so a serial with other third and fourth
        // characters would read a different key.
        final String key = "com.amazon.dcp.dms_string_176";
        final AmazonDeviceInfo info = new AmazonDeviceInfo(mContext);
        // With no property set, the default type comes back. The same instance then returns the
        // property's value, so the lookup happens on each getDeviceType call.
        assertEquals("AIQC11IVNRMBB", info.getDeviceType());
        System.setProperty(key, "A2TYPE");
        try {
            assertEquals("A2TYPE", info.getDeviceType());
        } finally {
            // Cleared in finally so a failed assertion does not leak the property into other
            // tests.
            System.clearProperty(key);
        }
    }

    @Test
    @Config(instrumentedPackages = "com.amazon.dcp.framework")
    public void buildInfoIsReadFromTheSystemProperties() {
        final AmazonDeviceInfo info = new AmazonDeviceInfo(mContext);
        assertEquals(DeviceInfo.BuildType.UserDebug, info.getBuildType());
        assertEquals("5.1.2_user_4242", info.getBuildName());
        assertEquals(4242, info.getBuildNumber());
        assertEquals("Model X", info.getProductModel());
        assertEquals("devx", info.getProductDevice());
    }

    @Test
    public void radioIdIsTheWifiMacWithoutColons() {
        final WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The shadow WifiManager hands back this WifiInfo; the colons are stripped and the
        // lowercase hex is kept.
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        assertEquals("aabbccddeeff", new AmazonDeviceInfo(mContext).getRadioId());
    }

    @Test
    public void deviceSecretIsReadThroughThePlatformsSecretStore() {
        final String secret = WebCallTestSupport.inject(DeviceInfo.class).getDeviceSecret();
        assertNotNull(secret);
        // A second injected instance must return the same secret, so the value does not change
        // between instances.
        assertEquals(secret, WebCallTestSupport.inject(DeviceInfo.class).getDeviceSecret());
    }

    @Test
    public void buildTypeParsing() throws Exception {
        // fromString ignores case, since "ENG" gives Eng; fromValue maps ints, with 2 giving User.
        assertEquals(DeviceInfo.BuildType.Eng, DeviceInfo.BuildType.fromString("ENG"));
        assertEquals(DeviceInfo.BuildType.User, DeviceInfo.BuildType.fromValue(2));
        // Both null and an unknown name raise InvalidEnumValueException rather than returning
        // null.
        for (String bad : new String[] {null, "debug"}) {
            try {
                DeviceInfo.BuildType.fromString(bad);
                fail("parsed " + bad);
            } catch (InvalidEnumValueException expected) {
            }
        }
        try {
            DeviceInfo.BuildType.fromValue(4);
            fail();
        } catch (InvalidEnumValueException expected) {
        }
    }
}

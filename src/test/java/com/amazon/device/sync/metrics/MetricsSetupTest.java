/*
 * Starts from SyncApplication and checks what the metrics client holds after SyncInit: the batch
 * transmitter for each priority, the device type, the device id, and an OAuth helper that returns
 * the token AccountManager stores for an account. A second test rebuilds the metrics config while
 * Build.SERIAL is unknown, and expects the device id to equal what ThirdPartyDeviceUtils reports.
 * Both tests read static state of AndroidMetricsFactoryImpl, which SyncApplication's onCreate
 * fills before each test.
 */
package com.amazon.device.sync.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Build;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.Priority;
import com.amazon.client.metrics.configuration.BatchTransmitterType;
import com.amazon.client.metrics.configuration.MetricsBatchPipelineConfiguration;
import com.amazon.dcp.common.ThirdPartyDeviceUtils;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.device.sync.SyncGuiceHelper;
import com.amazon.device.sync.SyncTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Job 17: SyncInit hands the metrics configuration, the OAuth helper, the device type and the device
 * id to the metrics client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestSupport.SyncApplication.class)
public class MetricsSetupTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void syncInitSetsUpMetrics() throws Exception {
        // The map's values have a wildcard type, so each pipeline is cast before its transmitter
        // type is read.
        final Map<Priority, ?> pipelines =
                AndroidMetricsFactoryImpl.getMetricsConfiguration().getBatchPipelineConfigurations();
        assertEquals(BatchTransmitterType.PERIODIC,
                ((MetricsBatchPipelineConfiguration) pipelines.get(Priority.NORMAL)).getTransmitterType());
        assertEquals(BatchTransmitterType.URGENT,
                ((MetricsBatchPipelineConfiguration) pipelines.get(Priority.HIGH)).getTransmitterType());
        assertEquals("AY856JYRFVLN2", AndroidMetricsFactoryImpl.getDeviceType());
        // The id must be the serial that SyncApplication sets before starting the library.
        assertEquals(SyncTestSupport.SERIAL, AndroidMetricsFactoryImpl.getDeviceId());

        // The OAuth helper gives the signed-in account's token.
        final Account account = new Account("metrics-account", "test");
        shadowOf(AccountManager.get(mApp)).addAccount(account);
        // The token is stored under DcpAccountManager.AUTH_TOKEN_TYPE, and the helper is expected
        // to return exactly this value.
        AccountManager.get(mApp).setAuthToken(account, DcpAccountManager.AUTH_TOKEN_TYPE, "token-m");
        assertTrue(AndroidMetricsFactoryImpl.getOAuthHelper() instanceof OAuthHelperImpl);
        // The token lookup runs through offMain, off the test thread.
        assertEquals("token-m", SyncTestSupport.offMain(() -> AndroidMetricsFactoryImpl.getOAuthHelper().getAccessToken()));
    }

    @Test
    public void deviceIdFallsBackWhenTheDataStoreHasNoSerial() {
        // Restored in the finally block, so later tests in the same sandbox see the fixed serial
        // again.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
        try {
            final ThirdPartyMetricsConfig config = new ThirdPartyMetricsConfig();
            // A fresh config gets its members injected; setMetricsConfig then pushes the values
            // into AndroidMetricsFactoryImpl, replacing the device id recorded at startup.
            SyncGuiceHelper.injectMembers(mApp, config);
            config.setMetricsConfig();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", SyncTestSupport.SERIAL);
        }
        // Checked after the serial is restored, so it reads the id recorded during
        // setMetricsConfig; the expected value comes from ThirdPartyDeviceUtils rather than a
        // literal.
        assertEquals(ThirdPartyDeviceUtils.getSerialNumber(mApp), AndroidMetricsFactoryImpl.getDeviceId());
    }
}

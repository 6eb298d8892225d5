package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.amazon.device.sync.SyncInit;
import com.amazon.device.sync.SyncTestSupport;
import com.amazon.device.sync.SyncableDataStore;
import com.amazon.device.sync.SyncableStringMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import syncservice.SyncServiceStandIn;

/**
 * The example app, hosted by Robolectric: its Application starts the library; it signs in an
 * account, starts the sync service stand-in on a free local port, writes a map, synchronizes it and
 * prints what the service holds and what came back. Run: mvn -q -B test -Dtest=SyncExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncExample.ExampleApplication.class)
public class SyncExample {
    /**
     * The account used both for sign-in and for the other client's account header, so both sides
     * share the same data.
     */
    private static final String ACCOUNT = "example-user";
    private static final String NAMESPACE = "example";

    /** The app's Application: starts the library as an app does. */
    public static class ExampleApplication extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Unlike SyncApplication, this one neither sets the serial before SyncInit nor calls
            // initializeForUTs; the test sets the serial afterwards.
            new SyncInit().onCreate(this);
        }
    }

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The host device: its serial (Robolectric's device gives none) and a signed-in account.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", SyncTestSupport.SERIAL);
        SyncTestSupport.signIn(app, ACCOUNT);
        // Listens on 127.0.0.1 and sets com.amazon.device.sync.SYNC_BASE_URI to it.
        final SyncServiceStandIn service = SyncTestSupport.startService();
        try {
            // The service as another device of the account sees it, over plain HTTP.
            final SyncTestSupport.OtherClient otherDevice = new SyncTestSupport.OtherClient(service, ACCOUNT);
            // Written before the library synchronizes, so "volume" exists only on the service at
            // this point.
            otherDevice.write(NAMESPACE, "settings", Collections.singletonMap("volume", "7"));

            // The library refuses the main thread, which is Robolectric's test thread.
            SyncTestSupport.offMain(() -> {
                // Same account and namespace as the other client's write, so "settings" here is
                // the same map.
                final SyncableDataStore store = SyncableDataStore.getInstance(app, ACCOUNT, NAMESPACE);
                final SyncableStringMap map = store.openOrCreateStringMap("settings");
                map.put("color", "blue");
                map.put("size", "large");
                map.flush();
                // synchronize yields a future of Boolean, waited on for 60 seconds; that sits
                // inside offMain's 120-second bound, so a slow sync surfaces as this wait's
                // TimeoutException.
                final boolean synced = map.synchronize().get(60, TimeUnit.SECONDS);
                // The map is compared with the service only after fetch.
                map.fetch();

                // Read over HTTP from inside the worker: map name to key to value, live entries
                // only.
                final Map<String, Map<String, String>> held = otherDevice.maps(NAMESPACE);
                System.out.println("Synchronized: " + synced);
                System.out.println("The service holds: " + held);
                System.out.println("The map now holds: " + new TreeMap<>(map));
                assertTrue(synced);
                // TreeMap.equals compares entries against any Map, so the library map is compared
                // by content, for example {color=blue, size=large, volume=7} on both sides.
                assertEquals(held.get("settings"), map);
                // Callable needs a return value; null serves since the caller ignores it.
                return null;
            });
        } finally {
            SyncTestSupport.stopService(service);
        }
    }
}

/*
 * Static helpers: a guard that rejects calls from the main thread, splitting a collection into
 * batches of bounded size, and a consumer id read from the sync-assets.properties asset and cached
 * in static fields.
 */
package com.amazon.device.sync.gear;

import android.content.Context;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.ThreadHelpers;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

public final class StaticUtils {
    private static final int MAX_TOKEN_SIZE_BYTES = 4;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static String sConsumerId = null;
    private static Boolean sReadFromFile = false;


    private StaticUtils() {
    }

    public static void ensureNotRunningOnMainThread() {
        Checks.checkFalse(ThreadHelpers.isRunningOnMainThread(), IllegalStateException.class,
                "Cannot call this method on the main thread.");
    }

    /**
     * Fills each batch with up to size items in iteration order, so 5 keys with size 2 give
     * batches of 2, 2 and 1; empty input gives no batches, and the do-while still puts one item
     * per batch when size is 0 or less.
     */
    public static <T> Collection<Collection<T>> splitCollection(Collection<T> keys, int size) {
        Collection<Collection<T>> batches = new ArrayList<Collection<T>>();
        Iterator<T> keyIterator = keys.iterator();
        while (keyIterator.hasNext()) {
            Collection<T> newBatch = new ArrayList<T>();
            do {
                newBatch.add(keyIterator.next());
            }
            while (keyIterator.hasNext() && newBatch.size() < size);
            batches.add(newBatch);
        }
        return batches;
    }

    public static String readConsumerId(Context context) throws IOException {
        // The flag is set before reading, so after one failed attempt (missing file or another
        // IOException) later calls return null without retrying.
        if(!sReadFromFile)
        {
            sReadFromFile = true;
            try {
                Properties consumerProperties;
                consumerProperties = new Properties();
                try (InputStream is = context.getResources().getAssets().open("sync-assets.properties")) {
                    consumerProperties.load(is);
                }
                // An absent key yields null, which is cached the same way as a missing file.
                sConsumerId = consumerProperties.getProperty("wsyncConsumerId");
            }
            catch (FileNotFoundException ignored) {
                // Without the asset file the consumer id stays null.
            }
        }
        return sConsumerId;
    }
}

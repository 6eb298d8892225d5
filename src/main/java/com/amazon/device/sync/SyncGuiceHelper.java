/*
 * Gives sync classes their dependencies from one RoboGuice injector per application. Both public
 * methods resolve the application from the given context and build that application's base
 * injector once, under the INJECTORS lock. They then ask RoboGuice for the injector of the context
 * itself.
 */
package com.amazon.device.sync;

import android.app.Application;
import android.content.Context;

import com.google.inject.Injector;
import com.google.inject.Stage;
import com.amazon.dcp.framework.FrameworkModule;
import com.amazon.device.sync.platform.SyncModule;
import roboguice.RoboGuice;

import java.util.WeakHashMap;

/**
 * Injection for sync. The application's RoboGuice injector is set up on first use, with
 * RoboGuice's default module, the framework's bindings and the sync module.
 */
public final class SyncGuiceHelper {
    /** The injector set up for each application. */
    private static final WeakHashMap<Application, Injector> INJECTORS = new WeakHashMap<Application, Injector>();

    /**
     * Only static use; the class is never instantiated.
     */
    private SyncGuiceHelper() {
    }

    /**
     * Fills the @Inject members of target, in the scope of context.
     */
    public static void injectMembers(final Context context, final Object target) {
        getInjector(context).injectMembers(target);
    }

    /**
     * Returns the bound instance of type, building the application's base injector first when it
     * has none.
     */
    public static <T> T getInstance(final Context context, final Class<T> type) {
        return getInjector(context).getInstance(type);
    }

    private static Injector getInjector(final Context context) {
        // Keyed by the application rather than by the passed context, so every context of one
        // application shares one set of bindings.
        final Application application = (Application) context.getApplicationContext();
        synchronized (INJECTORS) {
            // The check and the put share the lock, so two threads arriving at once still build
            // the base injector only once.
            if (!INJECTORS.containsKey(application)) {
                // Development stage: singletons are made when first needed, inside a context scope.
                INJECTORS.put(application, RoboGuice.setBaseApplicationInjector(application, Stage.DEVELOPMENT,
                        RoboGuice.newDefaultRoboModule(application), new FrameworkModule(application),
                        new SyncModule()));
            }
        }
        // The result comes from RoboGuice for this context rather than from the map; the map only
        // records that the base injector was set.
        return RoboGuice.getInjector(context);
    }
}

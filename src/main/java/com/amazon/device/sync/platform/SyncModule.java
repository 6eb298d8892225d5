/*
 * Wires Whispersync's Guice bindings. It chooses which WhispersyncConfig implementation the
 * injector hands out, optionally binds the metrics OAuth helper, and provides the deferred
 * scheduler and retry policy. The feature checks run once when the module is configured, so the
 * chosen bindings hold for the injector's lifetime.
 */
package com.amazon.device.sync.platform;

import android.os.Process;

import com.amazon.client.metrics.transport.OAuthHelper;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.name.Named;
import com.amazon.dcp.framework.DCPSingleton;
import com.amazon.dcp.framework.FeatureHelpers;
import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.device.sync.ExecutorTimeout;
import com.amazon.device.sync.gear.RetryPolicy;
import com.amazon.device.sync.metrics.OAuthHelperImpl;
import roboguice.inject.ContextSingleton;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Whispersync's Guice module
 */
public class SyncModule extends AbstractModule {
    /**
     * When isMapR5Supported is true, the data-store-backed AmazonWhispersyncConfig is bound;
     * otherwise ThirdPartyWhispersyncConfig is bound. Both are singletons.
     */
    @Override
    protected void configure() {
        // Pick relevant WhispersyncConfig implementation
        if (FeatureHelpers.isMapR5Supported()) {
            Module module = new AbstractModule() {
                @Override
                protected void configure() {
                    bind(WhispersyncConfig.class).to(AmazonWhispersyncConfig.class).in(Scopes.SINGLETON);
                }
            };
            this.install(module);
        } else {
            Module module = new AbstractModule() {
                @Override
                protected void configure() {
                    bind(WhispersyncConfig.class).to(ThirdPartyWhispersyncConfig.class).in(Scopes.SINGLETON);
                }
            };
            this.install(module);
        }

        // OAuthHelper is bound only when both feature checks pass, and per context rather than
        // process-wide; otherwise this module leaves OAuthHelper unbound.
        if (FeatureHelpers.isDCMFor3PSupported() && FeatureHelpers.isMapR5Supported()) {
            Module module = new AbstractModule() {
                @Override
                protected void configure() {
                    bind(OAuthHelper.class).to(OAuthHelperImpl.class).in(ContextSingleton.class);
                }
            };
            this.install(module);
        }
    }

    private static final SettingInteger DEFERRED_POOL_SIZE = new SettingInteger("com.amazon.device.sync.DEFERRED_POOL_SIZE",
                                                                                6);

    @Provides
    @Named("DeferredExecutor")
    @DCPSingleton
    ScheduledExecutorService deferredExecutor() {
        // Pool size comes from a setting with default 6, read when the executor is created.
        return Executors.newScheduledThreadPool(DEFERRED_POOL_SIZE.getValue(), new ThreadFactory() {
            // Numbers threads from 1 upward, giving sync-background-1, sync-background-2 and so
            // on; the atomic counter keeps names distinct when threads are created concurrently.
            private final AtomicInteger mThreadNum = new AtomicInteger();
            @Override
            public Thread newThread(final Runnable r) {
                // Priority is set inside the new thread because the one-argument
                // Process.setThreadPriority changes the calling thread, so it has to run on the
                // worker before the task.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Run sync work at background priority
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        r.run();
                    }
                }, "sync-background-" + mThreadNum.incrementAndGet());
                t.setDaemon(true); // Don't prevent process from shutting down for us
                return t;
            }
        });
    }

    @Provides
    @DCPSingleton
    RetryPolicy getRetryPolicy() {
        // The retry policy is an ExecutorTimeout over a system wrapper, provided once per
        // DCPSingleton scope.
        return new ExecutorTimeout(new SystemWrapper());
    }
}

/*
 * Guice configuration for the framework. configure binds the DCPSingleton scope and the DeviceInfo
 * implementation, and the two provider methods supply the application context and a context-scoped
 * injector on demand.
 */
package com.amazon.dcp.framework;

import android.app.Application;
import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.name.Named;
import roboguice.inject.ContextScopedRoboInjector;
import roboguice.inject.ViewListener;

/**
 * The framework's Guice bindings, installed next to RoboGuice's default module.
 */
public class FrameworkModule extends AbstractModule {
    /**
     * Kept only so that systemContext can return it.
     */
    private final Application mApplication;

    public FrameworkModule(final Application application) {
        mApplication = application;
    }

    @Override
    protected void configure() {
        // Types annotated @DCPSingleton get one instance per injector.
        bindScope(DCPSingleton.class, Scopes.SINGLETON);
        bind(DeviceInfo.class).to(AmazonDeviceInfo.class);
    }

    /**
     * The application as the process-wide context. Provided rather than bound with toInstance:
     * RoboGuice's default module already binds this instance, and Guice 3 fails to create an
     * injector that binds one instance twice with toInstance.
     */
    @Provides
    @Named("SystemContext")
    Context systemContext() {
        return mApplication;
    }

    /**
     * An injector for the context being injected, the same one RoboGuice.getInjector gives.
     */
    @Provides
    ContextScopedRoboInjector contextScopedRoboInjector(final Context context, final Injector injector,
            final ViewListener viewListener) {
        // Unscoped, so each injection builds a new injector around the Context resolved for that
        // injection.
        return new ContextScopedRoboInjector(context, injector, viewListener);
    }
}

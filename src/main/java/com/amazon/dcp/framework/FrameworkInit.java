/*
 * Logs one info line naming the application's package when the process starts. It sets no state,
 * so calling it again only logs again.
 */
package com.amazon.dcp.framework;

import android.app.Application;
import android.util.Log;

/**
 * Process start-up of the framework, run from Application.onCreate before any injection. The
 * framework holds no process-wide state to prepare here: settings are read on every call and the
 * injector is built by the caller with FrameworkModule.
 */
public class FrameworkInit {
    private static final String TAG = FrameworkInit.class.getName();

    public void onCreate(final Application application) {
        Log.i(TAG, "Framework started for " + application.getPackageName());
    }
}

/*
 * Adapts any Context to RoboGuice's context scope.
 */
package com.amazon.dcp.framework;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.inject.Key;
import roboguice.util.RoboContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes any Context (a Service, a plain application context) usable as a RoboGuice injection
 * context: it delegates every Context call and carries its own map of context-scoped objects.
 * Each wrapper is a scope of its own.
 */
public class RoboContextWrapper extends ContextWrapper implements RoboContext {
    /**
     * Maps each Guice key to the instance built for it in this scope; these objects live as long
     * as this wrapper.
     */
    private final Map<Key<?>, Object> mScopedObjects = new HashMap<Key<?>, Object>();

    public RoboContextWrapper(final Context base) {
        super(base);
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        // Returns the live map rather than a copy, so objects added through it land in this
        // wrapper's scope.
        return mScopedObjects;
    }
}

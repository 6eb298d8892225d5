/*
 * Wraps a callable between android.os.Trace.beginSection and endSection, naming the section after
 * an enum constant and an optional numeric extra. Subclasses fix the enum, as Tracer does. The
 * finally blocks end the section even when the callable throws, which keeps begin and end balanced
 * on the thread, as Trace requires.
 */
package com.amazon.dcp.framework.tracing;

import android.os.Trace;
import android.util.Log;

/**
 * Runs callables on the current thread inside a named trace section (android.os.Trace), so nested
 * calls show as nested sections. Results and exceptions pass through unchanged.
 *
 * @param <T> the enum of trace keys of a concrete tracer
 */
public class BaseTracer<T extends Enum<T>> {
    private static final String TAG = "BaseTracer";

    /** Work that throws no checked exception. */
    public interface NotThrowingCallable<R> {
        R call();
    }

    /** Work that may throw the checked exception E. */
    public interface ThrowingCallable<R, E extends Throwable> {
        R call() throws E;
    }

    /**
     * The section is named by the enum constant alone, for example RAW_EXECUTION.
     */
    public <R> R traceOnCurrentThread(T trace, NotThrowingCallable<R> callable) {
        beginSection(trace, null);
        try {
            return callable.call();
        } finally {
            Trace.endSection();
        }
    }

    /**
     * The generic E lets a checked exception pass out without being wrapped.
     */
    public <R, E extends Throwable> R traceOnCurrentThread(T trace, ThrowingCallable<R, E> callable) throws E {
        beginSection(trace, null);
        try {
            return callable.call();
        } finally {
            Trace.endSection();
        }
    }

    /**
     * The section is named "constant:extra", for example RAW_EXECUTION:42.
     */
    public <R> R trace(T trace, long extra, NotThrowingCallable<R> callable) {
        beginSection(trace, extra);
        try {
            return callable.call();
        } finally {
            Trace.endSection();
        }
    }

    public <R, E extends Throwable> R trace(T trace, long extra, ThrowingCallable<R, E> callable) throws E {
        beginSection(trace, extra);
        try {
            return callable.call();
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Records a single event with two numeric extras and a note.
     */
    public void trace(T trace, long extra1, long extra2, String note) {
        // Opens no section. It logs only when the tag is loggable at DEBUG and otherwise does
        // nothing.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("%s %d %d %s", trace.name(), extra1, extra2, note));
        }
    }

    /**
     * Returns the current thread's id, for use as the extra of trace().
     */
    public long currentThreadIdToExtra() {
        return Thread.currentThread().getId();
    }

    private static void beginSection(Enum<?> trace, Long extra) {
        // A null extra gives the plain name. The boxed Long is what lets the overloads without an
        // extra pass null.
        Trace.beginSection(extra == null ? trace.name() : trace.name() + ":" + extra);
    }
}

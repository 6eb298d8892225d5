/*
 * Tagged logging over android.util.Log. Each call formats its message, appends a stack trace when
 * a Throwable is given, and prints the result under currentTag. Tags come from an instance-wide
 * tag replaced by pushTag and from a per-thread stack. A push or pop on the stack affects only the
 * calling thread.
 */
package com.amazon.dcp.framework;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IllegalFormatException;

/**
 * Injectable logger. Messages go to android.util.Log under the most recent tag: the innermost
 * thread-local tag of the calling thread, else the last tag pushed on this instance.
 */
public class DCPLog {
    private static final String DEFAULT_TAG = "DCP";

    /**
     * Each thread gets its own deque on first use, with the newest tag at its head.
     */
    private static final ThreadLocal<Deque<String>> THREAD_TAGS = new ThreadLocal<Deque<String>>() {
        @Override
        protected Deque<String> initialValue() {
            return new ArrayDeque<String>();
        }
    };

    private volatile String mTag = DEFAULT_TAG;

    /**
     * Replaces the instance tag. No stack lies behind it, so the previous tag is lost.
     */
    public void pushTag(String tag) {
        mTag = tag;
    }

    public void pushThreadLocalTag(String tag) {
        THREAD_TAGS.get().push(tag);
    }

    /**
     * Removes the first occurrence, which is the most recently pushed equal tag. A tag that isn't
     * present leaves the stack unchanged.
     */
    public void popThreadLocalTag(String tag) {
        THREAD_TAGS.get().remove(tag);
    }

    public void i(String format, Object... args) {
        log(Log.INFO, null, format, args);
    }

    public void w(String format, Object... args) {
        log(Log.WARN, null, format, args);
    }

    public void w(Throwable t, String format, Object... args) {
        log(Log.WARN, t, format, args);
    }

    public void e(String format, Object... args) {
        log(Log.ERROR, null, format, args);
    }

    /**
     * No args are passed, so the message prints verbatim even if it contains %.
     */
    public void e(String message, Throwable t) {
        log(Log.ERROR, t, message);
    }

    public void e(Throwable t, String format, Object... args) {
        log(Log.ERROR, t, format, args);
    }

    private void log(int priority, Throwable t, String format, Object... args) {
        String message = format(format, args);
        if (t != null) {
            message = message + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, currentTag(), message);
    }

    private String currentTag() {
        Deque<String> tags = THREAD_TAGS.get();
        return tags.isEmpty() ? mTag : tags.peek();
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}

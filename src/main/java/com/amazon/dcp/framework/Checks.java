/*
 * Static precondition checks that throw whatever Throwable class the caller names. Each check
 * tests its value and, on failure, passes the message to newException, which formats it and builds
 * the exception reflectively. Null counts as empty in every checkNotEmpty overload.
 */
package com.amazon.dcp.framework;

import java.lang.reflect.Constructor;
import java.util.Collection;

/**
 * Argument and state checks that throw an exception of the caller's chosen class, built through its
 * (String) constructor with the (formatted) message.
 */
public final class Checks {
    private Checks() {
    }

    public static <E extends Throwable> void checkNotNull(Object value, Class<E> exceptionClass, String format,
            Object... args) throws E {
        if (value == null) {
            throw newException(exceptionClass, format, args);
        }
    }

    /**
     * Throws when condition is true. The message is used as given and never formatted.
     */
    public static <E extends Throwable> void checkFalse(boolean condition, Class<E> exceptionClass, String message)
            throws E {
        if (condition) {
            throw newException(exceptionClass, message);
        }
    }

    public static <E extends Throwable> void checkNotEmpty(String value, Class<E> exceptionClass, String message)
            throws E {
        if (value == null || value.length() == 0) {
            throw newException(exceptionClass, message);
        }
    }

    public static <E extends Throwable> void checkNotEmpty(Collection<?> value, Class<E> exceptionClass,
            String message) throws E {
        if (value == null || value.isEmpty()) {
            throw newException(exceptionClass, message);
        }
    }

    public static <T, E extends Throwable> void checkNotEmpty(T[] value, Class<E> exceptionClass, String message)
            throws E {
        if (value == null || value.length == 0) {
            throw newException(exceptionClass, message);
        }
    }

    /**
     * Builds the exception but does not throw it, so callers throw the returned value and the
     * thrown type matches their throws E clause.
     */
    private static <E extends Throwable> E newException(Class<E> exceptionClass, String format, Object... args) {
        // With no args the format is kept literally, so a % in a plain message is never read as a
        // format specifier.
        String message = (args == null || args.length == 0) ? format : String.format(format, args);
        try {
            // getConstructor finds public constructors only. A class without a public (String)
            // constructor, an abstract class, or a constructor that throws all end in the
            // IllegalArgumentException below instead of the requested type.
            Constructor<E> constructor = exceptionClass.getConstructor(String.class);
            return constructor.newInstance(message);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + exceptionClass.getName() + ": " + message, e);
        }
    }
}

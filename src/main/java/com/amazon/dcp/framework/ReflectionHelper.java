/*
 * Reflection lookups for classes and methods that may be absent at run time, giving null where
 * they are missing.
 */
package com.amazon.dcp.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Looks up classes and methods that may not exist on this platform; a missing one gives null.
 */
public class ReflectionHelper {
    public Class<?> getHiddenClass(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Finds a method the class declares, by name alone, made accessible.
     */
    public Method getHiddenMethod(final Class<?> clazz, final String name) {
        // Searches only methods the class itself declares. Among overloads, whichever
        // getDeclaredMethods lists first wins, and that order is unspecified.
        for (final Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    public Object invoke(final Method method, final Object target, final Object... args)
            throws IllegalAccessException, InvocationTargetException {
        // A static method takes a null target. Exceptions the method throws arrive wrapped in
        // InvocationTargetException.
        return method.invoke(target, args);
    }
}

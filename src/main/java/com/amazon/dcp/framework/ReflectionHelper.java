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
        } catch (LinkageError e) {
            return null;
        }
    }

    /**
     * Finds a method by name alone (public ones first, then those declared by the class itself),
     * made accessible.
     */
    public Method getHiddenMethod(final Class<?> clazz, final String name) {
        Method found = null;
        for (final Method method : clazz.getMethods()) {
            if (method.getName().equals(name)) {
                found = method;
                break;
            }
        }
        if (found == null) {
            for (final Method method : clazz.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    found = method;
                    break;
                }
            }
        }
        if (found != null) {
            try {
                found.setAccessible(true);
            } catch (RuntimeException e) {
                // Left inaccessible; invoke then reports IllegalAccessException.
            }
        }
        return found;
    }

    public Object invoke(final Method method, final Object target, final Object... args)
            throws IllegalAccessException, InvocationTargetException {
        return method.invoke(target, args);
    }
}

/*
 * Single-method callback; DBHelpers.runWithCursorOrThrow runs one on a Cursor and returns its
 * result.
 */
package com.amazon.dcp.framework;

/**
 * A unit of work taking a parameter and giving a result.
 */
public interface Task<R, P> {
    R execute(P param);
}

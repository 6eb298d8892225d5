/*
 * Wall-clock milliseconds behind an object that can be substituted.
 */
package com.amazon.dcp.framework;

/**
 * The system clock behind a substitutable object.
 */
public class SystemWrapper {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}

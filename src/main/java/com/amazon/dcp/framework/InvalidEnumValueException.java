/*
 * Checked exception for names that match no enum constant.
 */
package com.amazon.dcp.framework;

/**
 * A value that names no constant of the expected enum.
 */
public class InvalidEnumValueException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidEnumValueException() {
        super();
    }

    /**
     * This public (String) constructor is what Checks.newException needs to build the exception
     * reflectively.
     */
    public InvalidEnumValueException(final String message) {
        super(message);
    }
}

/*
 * Throws IllegalStateException carrying message when condition is false; otherwise returns.
 */
package app.util;

/**
 * State checks.
 */
public final class Preconditions {

    public static void check(String message, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}

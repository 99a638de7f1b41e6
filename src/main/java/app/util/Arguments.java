/*
 * Returns value unchanged, or throws IllegalArgumentException naming the argument when it is null.
 */
package app.util;

/**
 * Argument checks.
 */
public final class Arguments {

    public static <T> T notNull(String name, T value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
        return value;
    }
}

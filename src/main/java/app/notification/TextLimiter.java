package app.notification;

/**
 * Caps notification texts at 5120 characters.
 */
public final class TextLimiter {

    public static CharSequence limit(CharSequence text) {
        if (text != null && text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return text;
    }
}

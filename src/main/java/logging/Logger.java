/*
 * Each level method formats its message and passes it to the matching android.util.Log call under
 * the fixed tag. trace and verbose both log at verbose level, d and log forward to debug, and e
 * forwards to error.
 */
package logging;

import android.util.Log;

/** Formats its message with String.format when arguments are given and writes it to android.util.Log. */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    private static String format(String msg, Object... args) {
        // A null message is logged as "null". With no arguments the message is used as is, so a
        // literal % needs no escaping.
        if (msg == null || args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }

    public void trace(String msg, Object... args) {
        Log.v(this.tag, format(msg, args));
    }

    public void verbose(String msg, Object... args) {
        Log.v(this.tag, format(msg, args));
    }

    public void debug(String msg, Object... args) {
        Log.d(this.tag, format(msg, args));
    }

    public void d(String msg, Object... args) {
        debug(msg, args);
    }

    public void log(String msg, Object... args) {
        debug(msg, args);
    }

    public void info(String msg, Object... args) {
        Log.i(this.tag, format(msg, args));
    }

    public void warn(String msg, Object... args) {
        Log.w(this.tag, format(msg, args));
    }

    public void error(String msg, Object... args) {
        Log.e(this.tag, format(msg, args));
    }

    public void e(String msg, Object... args) {
        error(msg, args);
    }

    public void logThrowable(Throwable t) {
        // String.valueOf(t) gives the class name and message as the log line, and passing t adds
        // its stack trace.
        Log.e(this.tag, String.valueOf(t), t);
    }

    public void logThrowableMessage(Throwable t, String msg) {
        Log.e(this.tag, msg, t);
    }
}

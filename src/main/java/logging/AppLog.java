package logging;

/** The app's log: one shared {@link Logger}. */
public class AppLog {
    public static final Logger logger = new Logger("ITelDialer");

    public static void error(Throwable t) {
        logger.logThrowable(t);
    }

    public static void debug(String msg, Object... args) {
        logger.debug(msg, args);
    }

    public static void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public static void error(String msg, Object... args) {
        logger.error(msg, args);
    }

    public static void logException(Exception e) {
        logger.logThrowable(e);
    }
}

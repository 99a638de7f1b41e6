package logging;

/** The app's log: one shared {@link Logger}. */
public class AppLog {
    public static final Logger logger = new Logger("ITelDialer");

    public static void error(Throwable t) {
        logger.logThrowable(t);
    }
}

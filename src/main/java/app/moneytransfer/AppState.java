package app.moneytransfer;

/** Set once the screen has shown its country list. */
public class AppState {
    public static boolean loggedIn;
}

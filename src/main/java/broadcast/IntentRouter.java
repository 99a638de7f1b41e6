package broadcast;

import android.content.Context;
import android.content.Intent;

/** Sends broadcasts inside the app only. */
public final class IntentRouter {
    private static IntentRouter instance;
    private final Context context;

    private IntentRouter(Context context) {
        this.context = context;
    }

    public static synchronized IntentRouter getInstance(Context context) {
        if (instance == null) {
            instance = new IntentRouter(context.getApplicationContext());
        }
        return instance;
    }

    public void send(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}

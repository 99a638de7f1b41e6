/*
 * One application-wide registry that holds receivers and their filters in two parallel lists kept
 * at the same index. sendBroadcast tests each filter against the intent and posts each delivery to
 * the main looper, so onReceive runs later and never inside the sender's call. All three methods
 * lock the instance.
 */
package g1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Broadcasts inside the app: receivers registered here get the intents sent here, on the main
 * thread.
 */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<BroadcastReceiver> receivers = new ArrayList<>();
    private final ArrayList<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept; every receiver gets it in onReceive.
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registering the same receiver twice adds two entries and two deliveries; unregister
        // removes only the first.
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        int i = receivers.indexOf(receiver);
        if (i >= 0) {
            receivers.remove(i);
            filters.remove(i);
        }
    }

    /** Sends the intent; true when a receiver matched it. */
    public synchronized boolean sendBroadcast(Intent intent) {
        boolean matched = false;
        for (int i = 0; i < receivers.size(); i++) {
            // The resolved type is passed as null, so a filter that declares MIME types does not
            // match; a negative result means no match.
            if (filters.get(i).match(intent.getAction(), null, intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0) {
                BroadcastReceiver receiver = receivers.get(i);
                handler.post(() -> receiver.onReceive(context, intent));
                matched = true;
            }
        }
        // true only means at least one delivery was queued, not that it has run.
        return matched;
    }
}

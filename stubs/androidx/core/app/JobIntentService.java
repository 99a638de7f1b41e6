// Stands in for androidx.core.app.JobIntentService (support library): the work queue the dialer's
// WorkerTask drains; b() handles the current item, c() ends the processing.
package androidx.core.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.notification.ServiceEngine;

import java.util.ArrayList;

public abstract class JobIntentService extends Service {
    public ServiceEngine b;
    public final ArrayList f = new ArrayList();

    public abstract void b();

    public void c() {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

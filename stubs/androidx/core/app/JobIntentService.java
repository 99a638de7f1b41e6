// Stands in for androidx.core.app.JobIntentService (support library): the work queue the dialer's
// WorkerTask drains; onHandleWork() handles the current item, processorFinished() ends the
// processing.
package androidx.core.app;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import app.notification.CompatWorkItem;
import app.notification.ServiceEngine;
import app.notification.WorkerTask;

import java.util.ArrayList;

public abstract class JobIntentService extends Service {
    public ServiceEngine mJobImpl;
    public final ArrayList mCompatQueue = new ArrayList();

    WorkerTask processor;

    public abstract void onHandleWork();

    /** Queues the started intent and runs the queue in a WorkerTask (kind 0) unless one runs. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (mCompatQueue) {
            mCompatQueue.add(new CompatWorkItem(intent));
        }
        if (processor == null) {
            processor = new WorkerTask(0, this);
            processor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return START_REDELIVER_INTENT;
    }

    /** The queue ran empty: runs it again if work came meanwhile, else stops the service. */
    public void processorFinished() {
        processor = null;
        synchronized (mCompatQueue) {
            if (mCompatQueue.size() > 0) {
                processor = new WorkerTask(0, this);
                processor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

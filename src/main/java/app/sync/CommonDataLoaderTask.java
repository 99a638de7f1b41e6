/*
 * Runnable for CommonDataLoaderService that picks its work from taskType. Type 0 queues a new task
 * of type 3 through ByteUtils.execute, type 2 broadcasts that contact info has loaded, and type 1
 * and every other value call loadData.
 */
package app.sync;

import android.content.Intent;

import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.util.ByteUtils;


public final class CommonDataLoaderTask implements Runnable {

    public final CommonDataLoaderService service;
    public final int taskType;

    public CommonDataLoaderTask(CommonDataLoaderService service, int taskType) {
        this.taskType = taskType;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                // Type 3 falls into the default branch, so type 0 ends in a loadData call made by
                // the queued task.
                ByteUtils.execute(new CommonDataLoaderTask(service, 3));
                return;
            case 1:
                service.loadData();
                return;
            case 2:
                // The extra tells receivers that contact info has loaded; it goes through
                // the in-app broadcaster only.
                Intent intent = new Intent("CONTACT_LOADED_INTENT_FILTER");
                intent.putExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL", true);
                g1.LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                return;
            default:
                service.loadData();
                return;
        }
    }
}

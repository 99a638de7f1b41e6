package app.notification;

import android.app.job.JobWorkItem;

/** A work item dequeued from the job scheduler; completing it tells the scheduler. */
public class WorkItem extends CompatWorkItem {
    final ServiceEngine engine;
    final JobWorkItem item;

    public WorkItem(ServiceEngine engine, JobWorkItem item) {
        super(item.getIntent());
        this.engine = engine;
        this.item = item;
    }

    @Override
    public void complete() {
        synchronized (engine.lock) {
            if (engine.params != null) {
                engine.params.completeWork(item);
            }
        }
    }
}

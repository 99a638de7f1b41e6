package app.notification;

import android.content.Intent;

/** One queued work item of a JobIntentService. */
public class CompatWorkItem {
    public final Intent intent;

    public CompatWorkItem(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public void complete() {
    }
}

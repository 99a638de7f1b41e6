package app.notification;

import android.app.Service;
import android.app.job.JobParameters;

/** A JobIntentService's job-scheduler side: its parameters, under lock. */
public class ServiceEngine {
    public final Object lock = new Object();
    public JobParameters params;
    public Service service;
}

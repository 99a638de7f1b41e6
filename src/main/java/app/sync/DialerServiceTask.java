/*
 * Runs one of three DialerService jobs, chosen by taskType. Type 0 cleans up file messages in the
 * notification database: it marks undelivered ones 404, then deletes the ones of message type 1 at
 * 404, notifying observers after each step. Type 1 pauses SIP registration and cancels the
 * service's alarm. Any other type handles a push under a wake lock: it sends a registration, then
 * either resumes a paused registration worker or restarts the SIP provider.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.os.PowerManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.RegistrationWorker;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import logging.AppLog;
import database.NotificationDatabase;

public final class DialerServiceTask implements Runnable {

    public final DialerService service;
    public final int taskType;

    public DialerServiceTask(DialerService service, int taskType) {
        this.taskType = taskType;
        this.service = service;
    }


    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                NotificationDatabase notificationDatabase = service.database;
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("deliverystatus", Short.valueOf((short) 404));
                    // Every file message (content starting "[file]:") not at status 200 gets 404.
                    // A file row at 100 becomes 404, and one at 200 stays.
                    notificationDatabase.helper.getWritableDatabase().update("messages", contentValues, "messagecontent like '[file]:%' and deliverystatus != 200", null);
                    notificationDatabase.context.getContentResolver().notifyChange(NotificationDatabase.MESSAGES_URI, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The delete runs after the update, so rows just marked 404 with message type 1 go
                // too. The two steps have separate try blocks, so a failed update does not stop
                // the delete.
                Context context = notificationDatabase.context;
                try {
                    notificationDatabase.helper.getWritableDatabase().delete("messages", "messagecontent like '[file]:%' and deliverystatus=404 and messagetype = 1", null);
                    AppLog.logger.warn("all failed files while receiving", new Object[0]);
                    // Observers of both the files and the messages URI are told after the delete.
                    context.getContentResolver().notifyChange(NotificationDatabase.FILES_URI, null);
                    context.getContentResolver().notifyChange(NotificationDatabase.MESSAGES_URI, null);
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            case 1:
                try {
                    AppLog.logger.info("PauseRegistration pausing registration now...", new Object[0]);
                    // The pause comes before the alarm is cancelled. With no alarm manager only
                    // the pause happens, and an exception from the pause skips the cancel.
                    service.pauseRegistration();
                    if (service.alarmManager != null) {
                        service.alarmManager.cancel(service.alarmPendingIntent);
                        return;
                    }
                    return;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    return;
                }
            default:
                // Declared outside the try so the catch can release it if anything after acquire
                // throws.
                PowerManager.WakeLock wakeLock = null;
                try {
                    PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                    // SCREEN_DIM_WAKE_LOCK keeps the CPU on with the screen dimmed. It is acquired
                    // with no timeout, so only the releases below end it.
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GCM:");
                    wakeLock.acquire();
                    if (service.sipProvider != null) {
                        // A register with argument 60 is sent only when a provider exists and the
                        // STUN switch address is not invalid. It runs before the worker check, so
                        // it is sent even if the provider is restarted just after.
                        if (!StunProvider.getStunInfo2().isSwitchIpIntAndPortInvalid()) {
                            AppLog.logger.info("GOT_PUSH sending registration", new Object[0]);
                            service.sipProvider.sendRegister(60);
                        }
                    }
                    SIPProvider sipProvider = service.sipProvider;
                    // Resume is chosen only for an existing, alive, paused worker. Otherwise the
                    // provider restarts unless its worker is alive, running and unpaused. A
                    // missing provider or worker, a dead worker, or a live unpaused worker that is
                    // not running each lead to restartSipProvider.
                    if (sipProvider == null || sipProvider.registrationWorker == null || !sipProvider.registrationWorker.isAlive() ||
                            service.sipProvider.registrationWorker == null || !service.sipProvider.registrationWorker.paused) {
                        SIPProvider provider = service.sipProvider;
                        if (provider != null) {
                            RegistrationWorker registrationWorker = provider.registrationWorker;
                            if (!(registrationWorker != null && registrationWorker.isAlive() && registrationWorker.running && !registrationWorker.paused)) {
                                AppLog.logger.info("GOT_PUSH restarting SIPProvider", new Object[0]);
                                service.restartSipProvider();
                            }
                        } else {
                            AppLog.logger.info("GOT_PUSH restarting SIPProvider", new Object[0]);
                            service.restartSipProvider();
                        }
                    } else {
                        AppLog.logger.info("GOT_PUSH resuming registration", new Object[0]);
                        RegistrationWorker registrationWorker2 = service.sipProvider.registrationWorker;
                        if (registrationWorker2 != null) {
                            AppLog.logger.log("Resuming registration");
                            // paused is cleared before the notify. notify must run while holding
                            // the worker's monitor, or it throws IllegalMonitorStateException.
                            registrationWorker2.paused = false;
                            synchronized (registrationWorker2) {
                                registrationWorker2.notify();
                            }
                        }
                    }
                    // The wake lock is held from acquire until this release covering the whole
                    // push handling, or until the release in the catch when the handling throws.
                    wakeLock.release();
                    return;
                } catch (Exception e4) {
                    e4.printStackTrace();
                    // isHeld prevents releasing a lock that was never acquired or was already
                    // released, which would throw.
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    return;
                }
        }
    }

}

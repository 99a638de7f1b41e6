/*
 * A long-running service that keeps a SIPProvider registered and mirrors its status, balance and
 * registration state to the main screen and an ongoing notification. onCreate starts a worker
 * handler thread, a single-thread executor for DialerServiceTask jobs, two WorkerTasks and the
 * broadcast receivers. It then loads the saved provisioning answer for the network type and starts
 * a provider. When an operator code is stored, it also provisions on a separate thread and
 * restarts the provider if that succeeds. restartSipProvider and the teardown in onDestroy lock on
 * the service, so no provider starts after teardown.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import app.notification.WorkerTask;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.sndana.k23432.R;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.recharge.listener.ActionReceiver;
import app.sync.DialerConfig;
import app.sync.DialerIntentReceiver;
import app.sync.DialerServiceTask;
import app.topup.TopUpClient;
import database.NotificationDatabase;

/** The background service that keeps the dialer registered. */
public class DialerService extends Service {
    public enum Dialer { LITE, PLUS }

    public enum DialerType { EXPRESS_PLATINUM, PLUS_PLATINUM, LITE_PLATINUM, TEST, LITE_GOLD, PLUS_GOLD, SILVER_GOLD, EXPRESS_GOLD, AIRTEL }

    public static final String GUI_ACTION = "com.elvalio.itelmobiledialer.dialerguiintent";

    public static Dialer dialer = Dialer.LITE;
    public static DialerType dialerType = DialerType.LITE_GOLD;
    public static int customizationId;
    public static int serverType;
    public static int signalingProtocol;
    public static int protocolType;
    public static int connectionState = -1;
    /**
     * OutgoingCallDialogue raises this before placing a call itself through the system dialer.
     */
    public static boolean skipOutgoingCallIntercept;
    public static boolean interceptOutgoingCalls;
    public static boolean actionReceived;
    /**
     * Replaced as a whole by CommonDataLoaderService.loadData once the contacts have been read.
     */
    public static com.bumptech.glide.ContactIndex contactIndex;
    public static List lastContacts = new ArrayList<>();
    public static final Object contactsLock = new Object();

    public Handler handler;
    public SharedPreferences preferences;
    /**
     * With a single thread, DialerServiceTask jobs and service requests run one at a time in the
     * order they are submitted. shutdownNow in onDestroy drops any that are still queued.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public AlarmManager alarmManager;
    public PendingIntent alarmPendingIntent;
    /**
     * Set by the first updateNotification, which onCreate calls. After that, status and balance
     * changes rebuild the notification.
     */
    public boolean notificationVisible;
    public SIPProvider sipProvider;
    public String balanceText = "";
    public boolean registrationState;
    /**
     * Kept so that onDestroy can unregister each receiver from both the system and the local
     * broadcast manager.
     */
    public final List<DialerIntentReceiver> receivers = new ArrayList<>();
    public ActionReceiver actionReceiver;
    public NotificationDatabase database;

    /**
     * Each of these queues an "INFO" request on the executor. changeStatusTask reads the status
     * preference at run time, so an unset status sends "iTelSwitchPlus:Status online".
     */
    public final Runnable signupTask = () -> sendServiceRequest("Signup");
    public final Runnable voiceCallTask = () -> sendServiceRequest("VoiceCallVerification");
    public final Runnable pinVerificationTask = () -> sendServiceRequest("PinVerification");
    public final Runnable changeStatusTask = () -> sendServiceRequest("Status " + preferences.getString("status", "online"));

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread worker = new HandlerThread("DialerServiceWorker");
        worker.start();
        // A separate worker thread backs this handler. onDestroy quits its looper, which ends the
        // thread.
        handler = new Handler(worker.getLooper());
        database = NotificationDatabase.getInstance(this);
        executor.execute(new DialerServiceTask(this, 0));
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        new WorkerTask(2, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new WorkerTask(6, preferences).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Carries task 1. When the alarm set by onScreenOff fires, onStartCommand runs
        // DialerServiceTask in mode 1. FLAG_IMMUTABLE is required for pending intents on recent
        // Android versions.
        alarmPendingIntent = PendingIntent.getService(this, 0, new Intent(this, DialerService.class).putExtra("task", 1),
                PendingIntent.FLAG_IMMUTABLE);
        // Mode -1 receives the app's own broadcasts and is the only mode that register also
        // attaches to the local broadcast manager.
        register(new IntentFilter(GUI_ACTION), -1);
        IntentFilter outgoing = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        // ACTION_NEW_OUTGOING_CALL is an ordered broadcast. A priority just below
        // SYSTEM_HIGH_PRIORITY lets this receiver see the call before receivers with ordinary
        // priority.
        outgoing.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        register(outgoing, 0);
        register(new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), 2);
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        register(screen, 3);
        // Registered outside the receivers list, so onDestroy unregisters it separately.
        actionReceiver = new ActionReceiver(3);
        registerReceiver(actionReceiver, new IntentFilter("com.elvalio.itelmobiledialer.action"), Context.RECEIVER_NOT_EXPORTED);
        // statusText and balanceText are still empty at this point, so the first notification has
        // no title or text. This call turns notificationVisible on.
        updateNotification();
        // The answer saved for the account and network lets the start register at once; provisioning below refreshes it.
        sipProvider = new SIPProvider(this);
        // customizationId selects the network type and stays 0 unless other code sets it first.
        sipProvider.stunProvider.loadStunInfoForNetwork(DialerConfig.getNetworkType(customizationId));
        restartSipProvider();
        // Provisioning needs the account: without an operator code there is nothing to ask for.
        if (!getUserName().isEmpty()) {
            provisioning = new Thread(() -> {
                try {
                    if (sipProvider.requestStunInfo()) {
                        restartSipProvider();
                    }
                } catch (IOException e) {
                    // A failed request is only printed. The provider started just above keeps
                    // running with the saved answer.
                    e.printStackTrace();
                }
            }, "Provisioning");
            provisioning.start();
        }
    }

    /** The thread that provisions after onCreate; onDestroy ends it. */
    private Thread provisioning;
    /**
     * Set under the service's lock in onDestroy. restartSipProvider checks it under the same lock.
     */
    private boolean destroyed;

    private void register(IntentFilter filter, int mode) {
        DialerIntentReceiver receiver = new DialerIntentReceiver(this, mode);
        receivers.add(receiver);
        // Only mode -1 is not exported. The other modes receive system broadcasts and must be
        // exported.
        registerReceiver(receiver, filter, mode == -1 ? Context.RECEIVER_NOT_EXPORTED : Context.RECEIVER_EXPORTED);
        if (mode == -1) {
            // The screens also reach it through the in-app broadcasts (DialogClickListener's start_registration).
            g1.LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after it is killed, and such a restart
        // delivers a null intent. Null intents and intents without a "task" extra run nothing.
        if (intent != null && intent.hasExtra("task")) {
            executor.execute(new DialerServiceTask(this, intent.getIntExtra("task", 2)));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        for (DialerIntentReceiver receiver : receivers) {
            unregisterReceiver(receiver);
            g1.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        unregisterReceiver(actionReceiver);
        if (provisioning != null) {
            // The interrupt asks the provisioning thread to stop. If the thread finishes anyway,
            // the destroyed flag below keeps it from starting a provider.
            provisioning.interrupt();
        }
        executor.shutdownNow();
        // The flag is raised and the provider stopped inside one lock, so a restartSipProvider
        // call that is already running finishes before this block, and any later call sees the
        // flag.
        synchronized (this) {
            destroyed = true;
            if (sipProvider != null) {
                sipProvider.stop();
            }
        }
        handler.getLooper().quit();
        super.onDestroy();
    }

    /** Status line and operator name shown to the user. */
    public volatile String statusText = "";
    public volatile String operatorName = "";
    public volatile long stunReceivedTime;

    /** The account the dialer provisions for: the operator code the user entered. */
    public String getUserName() {
        return preferences.getString("op_code", "");
    }

    /** The account a right PIN check saved (PinChangeTask). */
    public String getUsername() {
        return preferences.getString("username", "");
    }

    /** The SIM's own number, "" when unknown or not permitted. */
    public String getPhoneNumber(boolean withPrefix) {
        try {
            String number = getSystemService(TelephonyManager.class).getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    public void updateStatus(String text) {
        setStatusText(text);
    }

    public void showStatus(String text) {
        updateStatus(text);
    }

    /** 5: blocked, 29: restricted country. */
    public String getStatusMessage(int code) {
        // Any other code gives an empty string.
        return code == 29 ? getString(R.string.status_restricted) : code == 5 ? getString(R.string.status_blocked) : "";
    }

    public void setOperatorName(String name) {
        operatorName = name;
    }

    public void sendBroadcastMessage(String action, String message) {
        sendBroadcast(new Intent(action).putExtra("message", message).setPackage(getPackageName()));
    }

    public boolean isSimCardAvailable() {
        // Only SIM_STATE_READY counts. An absent, locked or unknown SIM gives false.
        return getSystemService(TelephonyManager.class).getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public void handleSimRestriction() {
        showStatus(getString(R.string.status_sim_required));
    }

    public void onStunReceived() {
        stunReceivedTime = System.currentTimeMillis();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendServiceRequest(String body) {
        if (sipProvider != null) {
            // The lambda reads sipProvider when it runs, so a provider restarted in the meantime
            // sends the request. The request goes to the operator code account.
            executor.execute(() -> sipProvider.sendRequest("INFO", getUserName(), "", "iTelSwitchPlus:" + body));
        }
    }

    /** Starts a new provider in place of the current one; a destroyed service starts none. */
    public synchronized void restartSipProvider() {
        // Returning here keeps a late provisioning result from starting a provider after
        // onDestroy.
        if (destroyed) {
            return;
        }
        // The static flag is captured before stop and then cleared. The status therefore changes
        // to "registering" only when a registration was actually lost.
        boolean wasRegistered = SIPProvider.registered;
        if (sipProvider != null) {
            sipProvider.stop();
        }
        SIPProvider.registered = false;
        if (wasRegistered) {
            setStatusText(R.string.registering);
        }
        sipProvider = new SIPProvider(this);
        // The new provider runs on its own thread only when a switch address is known. Otherwise
        // it is created but not started.
        if (SIPProvider.switchAddress != null) {
            new Thread(sipProvider).start();
        }
    }

    public void pauseRegistration() {
        // No worker means nothing to pause, and the call does nothing.
        if (sipProvider != null && sipProvider.registrationWorker != null) {
            sipProvider.registrationWorker.paused = true;
        }
    }

    public void onScreenOff() {
        // ELAPSED_REALTIME does not wake the device. The alarm starts the service with task 1
        // about 300000 ms, five minutes, after the screen turns off. On newer Android versions set
        // may deliver it later.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, android.os.SystemClock.elapsedRealtime() + 300000, alarmPendingIntent);
    }

    public void handleReceiverEvent() {
        // The restart happens only when not registered, so repeated events while registered change
        // nothing.
        if (!SIPProvider.registered) {
            restartSipProvider();
        }
    }

    /** Main screen state, shown there when it is open. */
    public void setStatusText(int resId) {
        setStatusText(getString(resId));
    }

    /**
     * Updates the service field and the main screen's static field, refreshes the screen, and
     * rebuilds the notification once it has been shown.
     */
    public void setStatusText(String text) {
        statusText = text;
        ITelMobileDialerGUI.statusText = text;
        ITelMobileDialerGUI.refresh();
        if (notificationVisible) {
            updateNotification();
        }
    }

    public void setBalanceText(String text) {
        balanceText = text;
        ITelMobileDialerGUI.balanceText = text;
        ITelMobileDialerGUI.refresh();
        if (notificationVisible) {
            updateNotification();
        }
    }

    /**
     * The registration state reaches only the main screen; the notification is not rebuilt for it.
     */
    public void setRegistrationState(boolean registered) {
        registrationState = registered;
        ITelMobileDialerGUI.registered = registered;
        ITelMobileDialerGUI.refresh();
    }

    public void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        // From Android O on, a notification needs a channel. Creating the "dialer" channel again
        // with the same ID keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("dialer", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "dialer");
        }
        // ID 1 is the ongoing status notification, and each call replaces it.
        manager.notify(1, builder.setSmallIcon(android.R.drawable.sym_action_call).setContentTitle(statusText)
                .setContentText(balanceText).setOngoing(true).build());
        notificationVisible = true;
    }

    public void setTopupCredentials() {
        // Copies the account saved by the PIN check and the stored password into TopUpClient's
        // static fields.
        TopUpClient.userName = getUsername();
        TopUpClient.secretKey = preferences.getString("password", "");
    }

    /** An empty number answers the ringing call. */
    public static void startCall(DialerService service, String number, int type) {
        // With no provider the request is dropped, and no call screen opens.
        if (service.sipProvider == null) {
            return;
        }
        if (number.isEmpty()) {
            service.sipProvider.answerCall(200);
        } else {
            service.sipProvider.startCall(number, type);
            service.showCallScreen(number, false);
        }
    }

    public void showCallScreen(String number, boolean incoming) {
        // FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to start an
        // activity in.
        startActivity(new Intent(this, CallFrameGUIActivity.class).putExtra("number", number).putExtra("incoming", incoming)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void startSms(DialerService service, String number) {
        // The SMS screen is named by its class-name string rather than by a class reference.
        Intent intent = new Intent().setClassName(service, "com.elvalio.itelmobiledialer.sms.NewSMSActivity");
        service.startActivity(intent.putExtra("number", number).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Cancels only notification 2. The ongoing status notification uses ID 1 and stays.
     */
    public static void imsNotifyActivityStart(DialerService service) {
        ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).cancel(2);
    }
}

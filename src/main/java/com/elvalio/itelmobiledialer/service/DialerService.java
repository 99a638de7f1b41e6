package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import app.notification.WorkerTask;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.sndana.k23432.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The background service that keeps the dialer registered. */
public class DialerService extends Service {
    public enum Dialer { LITE, PLUS }

    public enum DialerType { EXPRESS_PLATINUM, PLUS_PLATINUM, LITE_PLATINUM, TEST, LITE_GOLD, PLUS_GOLD, SILVER_GOLD, EXPRESS_GOLD, AIRTEL }

    public static Dialer dialer = Dialer.LITE;
    public static DialerType dialerType = DialerType.LITE_GOLD;
    public static int customizationId;
    public static int serverType;
    public static int signalingProtocol;
    public static int protocolType;
    public static int connectionState = -1;
    public static boolean skipOutgoingCallIntercept;
    public static boolean interceptOutgoingCalls;
    public static boolean actionReceived;
    public static Object contactIndex;
    public static List lastContacts = new ArrayList<>();
    public static final Object contactsLock = new Object();

    public Handler handler;
    public SharedPreferences preferences;
    public Executor executor = Executors.newSingleThreadExecutor();
    public AlarmManager alarmManager;
    public PendingIntent alarmPendingIntent;
    public boolean notificationVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        preferences = getSharedPreferences("MobileDialer", 0);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        new WorkerTask(2, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new WorkerTask(6, preferences).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Status line and operator name shown to the user. */
    public volatile String statusText = "";
    public volatile String operatorName = "";
    public volatile long stunReceivedTime;

    /** The account the dialer provisions for: the operator code the user entered. */
    public String getUserName() {
        return preferences.getString("op_code", "");
    }

    public String getPhoneNumber(boolean withPrefix) {
        return preferences.getString("phone_number", "");
    }

    public void updateStatus(String text) {
        statusText = text;
    }

    public void showStatus(String text) {
        updateStatus(text);
    }

    /** 5: blocked, 29: restricted country. */
    public String getStatusMessage(int code) {
        return code == 29 ? getString(R.string.status_restricted) : code == 5 ? getString(R.string.status_blocked) : "";
    }

    public void setOperatorName(String name) {
        operatorName = name;
    }

    public void sendBroadcastMessage(String action, String message) {
        sendBroadcast(new Intent(action).putExtra("message", message).setPackage(getPackageName()));
    }

    public boolean isSimCardAvailable() {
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

    /** Main screen state, shown there when it is open. */
    public void setStatusText(int resId) {
        ITelMobileDialerGUI.statusText = getString(resId);
        ITelMobileDialerGUI.refresh();
    }

    public void setBalanceText(String text) {
        ITelMobileDialerGUI.balanceText = text;
        ITelMobileDialerGUI.refresh();
    }

    public void setRegistrationState(boolean registered) {
        ITelMobileDialerGUI.registered = registered;
        ITelMobileDialerGUI.refresh();
    }
}

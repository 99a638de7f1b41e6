package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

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
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

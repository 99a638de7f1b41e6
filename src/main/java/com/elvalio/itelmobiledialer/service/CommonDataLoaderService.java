package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.sync.CommonDataLoaderTask;
import logging.AppLog;

/** Loads the data the screens share (contact names by number) off the main thread and announces it. */
public class CommonDataLoaderService extends Service {
    public static final Map<String, String> contactNames = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new CommonDataLoaderTask(this, 0).run();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void loadData() {
        try (Cursor cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null)) {
            while (cur != null && cur.moveToNext()) {
                String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (number != null) {
                    contactNames.put(number.replaceAll("\\D", ""), cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
        new CommonDataLoaderTask(this, 2).run();
    }
}

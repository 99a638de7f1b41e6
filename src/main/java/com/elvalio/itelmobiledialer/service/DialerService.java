package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bumptech.glide.ContactIndex;

import java.util.List;

/** The background service that keeps the dialer registered. */
public class DialerService extends Service {
    public static final Object contactsLock = new Object();
    public static ContactIndex contactIndex;
    public static List lastContacts;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

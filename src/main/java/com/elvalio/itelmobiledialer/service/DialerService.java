package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The background service that keeps the dialer registered. */
public class DialerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Creates the AccountAuthenticator on the first bind, links it back to this service and returns
 * its binder. Later binds reuse the same instance.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.AccountAuthenticator;

/** Hands the account framework the dialer's authenticator. */
public class AccountAuthenticatorService extends Service {
    public AccountAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        if (authenticator == null) {
            authenticator = new AccountAuthenticator(this);
            authenticator.service = this;
        }
        return authenticator.getIBinder();
    }
}

/*
 * Sync adapter that logs each sync request and passes the account to
 * ContactsSyncAdapterService.syncContacts. It keeps two service references: one receives the call
 * and the other goes in as its context argument. The constructor uses the context one as the
 * adapter's Context, with auto-initialize on.
 */
package app.sync;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.SyncResult;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.service.ContactsSyncAdapterService;

import logging.AppLog;

public final class ContactSyncAdapter extends AbstractThreadedSyncAdapter {

    public final ContactsSyncAdapterService context;
    public final ContactsSyncAdapterService service;

    public ContactSyncAdapter(ContactsSyncAdapterService service, ContactsSyncAdapterService context) {
        super(context, true);
        this.service = service;
        AppLog.logger.info("Sync adapter created", new Object[0]);
        this.context = context;
    }

    @Override
    public final void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        AppLog.logger.info("Sync adapter called", new Object[0]);
        try {
            // A cancelled sync is printed and swallowed, so onPerformSync returns normally and
            // syncResult is left untouched.
            this.service.syncContacts(context, account);
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        }
    }

}

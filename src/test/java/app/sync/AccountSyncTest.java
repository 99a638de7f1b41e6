package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.AccountAuthenticatorService;
import com.elvalio.itelmobiledialer.service.ContactsSyncAdapterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {
    static Account synced;

    public static class RecordingSyncService extends ContactsSyncAdapterService {
        @Override
        public void syncContacts(Context context, Account account) {
            synced = account;
        }
    }

    @Test
    public void addAccountReturnsLoginIntentForRootActivity() {
        AccountAuthenticatorService service = Robolectric.setupService(AccountAuthenticatorService.class);
        service.onBind(new Intent());
        Bundle reply = service.authenticator.addAccount(null, "com.sndana.k23432", null, null, null);
        Intent login = reply.getParcelable("intent");
        assertEquals(RootActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("LOGIN", login.getAction());
    }

    @Test
    public void syncAdapterCallsSyncContacts() {
        RecordingSyncService service = Robolectric.setupService(RecordingSyncService.class);
        service.onBind(new Intent());
        Account account = new Account("user", "com.sndana.k23432");
        service.syncAdapter.onPerformSync(account, new Bundle(), "com.android.contacts", null, new SyncResult());
        assertSame(account, synced);
    }
}

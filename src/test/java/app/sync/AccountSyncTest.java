/*
 * Plays the account framework's part in the account flow from start to end. The authenticator's
 * addAccount answer names an activity intent. Starting that activity reports the new account
 * through the response callback. The sync adapter is then run once for each account of the type. A
 * subclass of the sync service records the account in place of syncing, so the test can check that
 * the stored op code became the account name.
 */
package app.sync;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {
    /**
     * Static so that the sync service instance Robolectric creates can hand its account back to
     * the test.
     */
    static Account synced;

    public static class RecordingSyncService extends ContactsSyncAdapterService {
        @Override
        public void syncContacts(Context context, Account account) {
            synced = account;
        }
    }

    /** The account framework's part: it asks the authenticator, starts the intent it answers with, then syncs the accounts of the type. */
    @Test
    public void addAccountOpensRootActivityWhichCreatesTheAccountThatIsThenSynced() {
        // commit writes synchronously, unlike apply, so the op code is stored before the
        // authenticator and the activity run.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "5551001").commit();
        Bundle[] answer = new Bundle[1];
        // Stands in for the framework's callback. Only onResult keeps anything, because the
        // account name is read from the bundle it receives.
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) {
                answer[0] = value;
            }

            public void onRequestContinued() {
            }

            public void onError(int code, String message) {
            }
        });
        AccountAuthenticatorService authenticator = Robolectric.setupService(AccountAuthenticatorService.class);
        // Bound with the authenticator action, as the framework would do, before its authenticator
        // is asked to add an account.
        authenticator.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        Intent login = authenticator.authenticator.addAccount(response, "com.sndana.k23432", null, null, null).getParcelable("intent");
        assertEquals(RootActivity.class.getName(), login.getComponent().getClassName());
        Robolectric.buildActivity(RootActivity.class, login).setup();
        assertEquals("5551001", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));

        RecordingSyncService sync = Robolectric.setupService(RecordingSyncService.class);
        sync.onBind(new Intent("android.content.SyncAdapter"));
        // Only accounts of this type that the activity actually created are synced, so an empty
        // list would leave synced null and fail the check.
        for (Account account : AccountManager.get(sync).getAccountsByType("com.sndana.k23432")) {
            sync.syncAdapter.onPerformSync(account, new Bundle(), "com.android.contacts", null, new SyncResult());
        }
        assertEquals(new Account("5551001", "com.sndana.k23432"), synced);
    }
}

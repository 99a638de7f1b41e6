/*
 * Account authenticator whose only working operation is adding an account. addAccount answers with
 * an intent that opens RootActivity with the LOGIN action and carries the caller's
 * AccountAuthenticatorResponse. Every other operation returns null.
 */
package app.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.AccountAuthenticatorService;

public final class AccountAuthenticator extends AbstractAccountAuthenticator {

    public AccountAuthenticatorService service;

    public AccountAuthenticator(Context context) {
        super(context);
    }

    @Override
    public final Bundle addAccount(AccountAuthenticatorResponse r, String accountType, String authTokenType, String[] reqFeatures, Bundle opts) {
        Bundle reply = new Bundle();
        // service is the intent's Context and is assigned only from outside this class, so it must
        // be set before any addAccount call.
        Intent i = new Intent(service, RootActivity.class);
        i.setAction("LOGIN");
        i.putExtra("accountAuthenticatorResponse", r);
        // A result bundle holding an Intent under the "intent" key makes the account manager
        // launch that intent instead of finishing the request at once.
        reply.putParcelable("intent", i);
        return reply;
    }

    @Override
    public final Bundle confirmCredentials(AccountAuthenticatorResponse r, Account a, Bundle o) {
        return null;
    }

    @Override
    public final Bundle editProperties(AccountAuthenticatorResponse r, String s) {
        return null;
    }

    @Override
    public final Bundle getAuthToken(AccountAuthenticatorResponse r, Account a, String s, Bundle o) {
        return null;
    }

    @Override
    public final String getAuthTokenLabel(String s) {
        return null;
    }

    @Override
    public final Bundle hasFeatures(AccountAuthenticatorResponse r, Account a, String[] strs) {
        return null;
    }

    @Override
    public final Bundle updateCredentials(AccountAuthenticatorResponse r, Account a, String s, Bundle o) {
        return null;
    }

}

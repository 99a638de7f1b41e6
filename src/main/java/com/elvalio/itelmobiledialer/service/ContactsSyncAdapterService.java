/*
 * Binds the ContactSyncAdapter, which is created on the first bind. syncContacts rebuilds the
 * account's raw contacts from the device's phone rows. It first deletes all raw contacts of the
 * given account. It then reads the phone rows of all other account types. For each row it inserts
 * a raw contact under the account, followed by a name row and a phone row linked to it by its ID.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;

import app.sync.ContactSyncAdapter;

/** Hands the sync framework the dialer's contact sync adapter. */
public class ContactsSyncAdapterService extends Service {
    public ContactSyncAdapter syncAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        if (syncAdapter == null) {
            syncAdapter = new ContactSyncAdapter(this, this);
        }
        return syncAdapter.getSyncAdapterBinder();
    }

    /** Copies every phone contact into a raw contact of the dialer's account, replacing the last copy. */
    public void syncContacts(Context context, Account account) throws OperationCanceledException {
        ContentResolver resolver = context.getContentResolver();
        // CALLER_IS_SYNCADAPTER=true marks these writes as coming from a sync adapter. The
        // provider then removes deleted raw contacts outright instead of only flagging them as
        // deleted.
        Uri rawUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        // Deleting first makes each run replace the account's earlier copies instead of adding
        // duplicates.
        resolver.delete(rawUri, ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
                new String[]{account.name, account.type});
        // Excluding this account's type keeps the sync from copying its own rows back. Rows with
        // no account type are still read, because IS NOT matches NULL.
        Cursor cur = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NOT ?", new String[]{account.type}, null);
        // The delete has already run, so a null cursor leaves the account with no raw contacts.
        if (cur == null) {
            return;
        }
        try {
            while (cur.moveToNext()) {
                // Each phone row gets its own raw contact, so a contact with two numbers becomes
                // two raw contacts.
                String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                ContentValues raw = new ContentValues();
                raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
                raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
                Uri rawContact = resolver.insert(rawUri, raw);
                // If the insert fails, this phone row is skipped and no data rows are written for
                // it.
                if (rawContact == null) {
                    continue;
                }
                // The new raw contact's ID is the last path segment of the returned URI. Both data
                // rows below point to it.
                long id = Long.parseLong(rawContact.getLastPathSegment());
                ContentValues nameRow = new ContentValues();
                nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
                nameRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                nameRow.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
                resolver.insert(ContactsContract.Data.CONTENT_URI, nameRow);
                ContentValues phoneRow = new ContentValues();
                phoneRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
                phoneRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                phoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                resolver.insert(ContactsContract.Data.CONTENT_URI, phoneRow);
            }
        } finally {
            cur.close();
        }
    }
}

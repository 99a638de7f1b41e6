/*
 * Builds a ContactIndex from the numbers and display names in the contacts provider and publishes
 * it as DialerService.contactIndex. onHandleWork runs a CommonDataLoaderTask in mode 1. loadData
 * runs one in mode 2 after the index is stored.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.core.app.JobIntentService;

import com.bumptech.glide.ContactIndex;

import app.sync.CommonDataLoaderTask;

/**
 * Loads the contact names by number in the background and tells the app when they are loaded.
 */
public class CommonDataLoaderService extends JobIntentService {

    public static void enqueueWork(Context context) {
        // Starts the service with startService rather than enqueueing a job.
        context.startService(new Intent(context, CommonDataLoaderService.class));
    }

    @Override
    public void onHandleWork() {
        new CommonDataLoaderTask(this, 1).run();
    }

    public void loadData() {
        ContactIndex contacts = new ContactIndex(2);
        try (Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.NUMBER, Phone.DISPLAY_NAME}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Every non-digit is removed, so "+1 (555) 01" becomes "155501". Rows with a null
                // number or no digits are skipped.
                String digits = cursor.getString(0) == null ? "" : cursor.getString(0).replaceAll("\\D", "");
                if (digits.length() > 0) {
                    contacts.add(digits, cursor.getString(1));
                }
            }
        }
        // Assigned only after the whole cursor has been read and closed.
        DialerService.contactIndex = contacts;
        new CommonDataLoaderTask(this, 2).run();
    }
}

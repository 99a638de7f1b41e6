/*
 * Tests the contact index that the dialer service builds in the background, using a stub contacts
 * provider that returns one row. One test creates the dialer service directly. The other starts
 * the data-loader service and waits for it to stop itself. Both poll a bounded number of times
 * while draining the main looper, then look the name up by the number's digits.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WorkerTaskTest {
    /**
     * Registered under the contacts authority in place of the real provider. Every query returns
     * the same single row, whatever its projection or selection, and every write does nothing.
     */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER, Phone.DISPLAY_NAME});
            cursor.addRow(new Object[]{"+1 (202) 555-0100", "Ann"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void serviceStartIndexesContactsByDigits() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // The index is static and outlives a test, so clearing it lets the null check in the wait
        // loop mean that this service has not built it yet.
        DialerService.contactIndex = null;
        ServiceController<DialerService> controller = Robolectric.buildService(DialerService.class).create();
        // Waits at most 100 × 20 ms, about two seconds, and idles the main looper between checks
        // so that work the background load posts there can run.
        for (int i = 0; i < 100 && DialerService.contactIndex == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The key holds only the digits of "+1 (202) 555-0100", which gives 12025550100.
        assertEquals("Ann", DialerService.contactIndex.get("12025550100"));
        controller.destroy();
    }

    @Test
    public void enqueuedWorkRunsAndReleasesTheService() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        DialerService.contactIndex = null;
        CommonDataLoaderService service = Robolectric.buildService(CommonDataLoaderService.class)
                .create().startCommand(0, 1).get();
        // A service that calls stopSelf is taken as proof that the enqueued work finished, and the
        // index is checked only after that.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Ann", DialerService.contactIndex.get("12025550100"));
    }
}

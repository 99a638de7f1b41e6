/*
 * Starts the data-loader service and waits for its local broadcast saying contact information has
 * loaded. It polls up to 100 times at 50 ms and idles the main looper each time so the broadcast
 * can be delivered.
 */
package app.sync;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CommonDataLoaderTest {
    /**
     * Written only in onReceive, which runs while this thread idles the main looper, so the
     * polling loop reads it without synchronisation.
     */
    boolean loaded;

    @Test
    public void startLoadsInTheBackgroundAndAnnouncesContacts() throws Exception {
        CommonDataLoaderService service = Robolectric.setupService(CommonDataLoaderService.class);
        g1.LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded = intent.getBooleanExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL", false);
            }
        }, new IntentFilter("CONTACT_LOADED_INTENT_FILTER"));
        service.onStartCommand(new Intent(), 0, 1);
        // The bound of 100 × 50 ms, about five seconds, stops the test from hanging if the signal
        // never arrives.
        for (int i = 0; i < 100 && !loaded; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(loaded);
    }
}

/*
 * Checks that a NotificationAction built from a drawable id, a title and a PendingIntent hands
 * back those same three values through its fields.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {
    @Test
    public void actionCarriesIconTitleAndIntent() {
        // FLAG_IMMUTABLE is given because current platform levels refuse to create a PendingIntent
        // that has no mutability flag.
        PendingIntent intent = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0,
                new Intent("reply"), PendingIntent.FLAG_IMMUTABLE);
        NotificationAction action = new NotificationAction(android.R.drawable.ic_menu_send, "Reply", intent);
        assertEquals(android.R.drawable.ic_menu_send, action.iconResId);
        assertEquals("Reply", action.title);
        // assertSame compares identity, so the action must keep the very intent it was given.
        assertSame(intent, action.actionIntent);
    }
}

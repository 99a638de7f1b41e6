/*
 * A single Robolectric test that creates RootActivity and reads the two queued intents from its
 * shadow. It checks that one starts DialerService and the other opens the main screen,
 * ITelMobileDialerGUI. Each getNext call removes what it returns, so the started service and the
 * started activity are read from their separate queues.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {
    @Test
    public void launchStartsServiceAndOpensMainScreen() {
        RootActivity activity = Robolectric.setupActivity(RootActivity.class);
        Intent service = Shadows.shadowOf(activity).getNextStartedService();
        assertEquals(DialerService.class.getName(), service.getComponent().getClassName());
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ITelMobileDialerGUI.class.getName(), opened.getComponent().getClassName());
    }
}

package launch;

import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Starts the app in Robolectric: launches RootActivity and prints what it started and opened. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        RootActivity activity = Robolectric.setupActivity(RootActivity.class);
        Intent service = Shadows.shadowOf(activity).getNextStartedService();
        Intent screen = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("started service: " + (service == null ? null : service.getComponent().getClassName()));
        System.out.println("opened screen: " + (screen == null ? null : screen.getComponent().getClassName()));
    }
}

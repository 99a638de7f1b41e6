package app.sync;

import static launch.Start.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import launch.ServiceWithSwitch;

@RunWith(RobolectricTestRunner.class)
public class DialerIntentReceiverTest extends ServiceWithSwitch {
    @Before
    public void setUp() throws Exception {
        startService(() -> {
            SIPProvider.rateServerAddress = switchAddress();
            StunProvider.getStunInfo2().RATE = true;
        });
    }

    /**
     * The switch address is set only here and not in setUp, so a test that reads the status before
     * calling this sees the service still registering.
     */
    void register() throws InterruptedException {
        SIPProvider.switchAddress = switchAddress();
        send("start_registration", "");
        await(() -> SIPProvider.registered);
    }

    @Test
    public void registrationStatusShowsRegisteringThenBalance() throws Exception {
        send("GET_REGISTRATION_STATUS", "");
        assertEquals("Registering", service.statusText);
        register();
        send("GET_REGISTRATION_STATUS", "");
        assertEquals("Registered", service.statusText);
        assertEquals("Balance: 12.50 USD", service.balanceText);
    }

    @Test
    public void actionsReachTheSwitch() throws Exception {
        register();
        // Each row holds the action name, its extra (a string array, a string or null), the start
        // of the request line the switch must receive, and text that request must contain.
        Object[][] actions = {
                {"sendsms", null, "MESSAGE sip:+8801711", "hello"},
                {"creategroup", new String[]{"8801711;8801712", "team"}, "SUBSCRIBE sip:8801711", "IM_GROUP_CREATE"},
                {"outgoingmessage", new String[]{"8801711", "hi"}, "MESSAGE sip:8801711", "hi"},
                {"outgoinggroupmessage", new String[]{"g1", "all"}, "MESSAGE sip:g1", "IM_GROUP_MESSAGE"},
                {"changegroupname", new String[]{"g1", "new"}, "MESSAGE sip:g1", "IM_GROUP_UPDATE_SUBJECT_CHANGE"},
                {"addgroupmember", new String[]{"g1", "8801713"}, "MESSAGE sip:g1", "IM_GROUP_UPDATE_ADD"},
                {"removegroupmember", new String[]{"g1", "8801713"}, "MESSAGE sip:g1", "IM_GROUP_UPDATE_REMOVE"},
                {"leavegroup", "g2", "MESSAGE sip:g2", "members=5551001"},
                {"send_subscription", "8801714", "SUBSCRIBE sip:8801714", "presence"},
                {"get_rate_duration", "8801711", "INFO", "DialedNumber: 8801711"},
                {"requesttype", "signup", "INFO", "iTelSwitchPlus:Signup"},
                {"changestatus", "", "INFO", "iTelSwitchPlus:Status"},
                {"send_unregister", "", "REGISTER", "Expires: 0"},
        };
        for (Object[] action : actions) {
            // Counting what was received beforehand means only messages caused by this action can
            // match, even when actions share a request line such as MESSAGE sip:g1.
            int before = standIn.received.size();
            // sendsms needs a to1 array and compose text besides its action extra, so it is sent
            // as a full intent. The number "+880 1711" must reach the switch as sip:+8801711, with
            // the space dropped.
            if (action[0].equals("sendsms")) {
                service.sendBroadcast(new Intent(DialerService.GUI_ACTION).setPackage(service.getPackageName())
                        .putExtra("sendsms", "").putExtra("to1", new String[]{"+880 1711"}).putExtra("compose", "hello"));
                // Broadcasts are delivered on the main looper, so it is idled for the receiver to
                // run.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            } else {
                send((String) action[0], action[1]);
            }
            await(() -> standIn.received.stream().skip(before)
                    .anyMatch(r -> r.startsWith((String) action[2]) && r.contains((String) action[3])));
        }
    }

    @Test
    public void pinCheckRefusesWrongPinAndStoresRightOne() throws Exception {
        register();
        // This intent carries only the action extra; each send below copies it and adds a PIN and
        // a password.
        Intent check = new Intent(DialerService.GUI_ACTION).setPackage(service.getPackageName()).putExtra("CHECK_PIN_VALIDITY", "");
        service.sendBroadcast(new Intent(check).putExtra("PIN", "5551002").putExtra("pass", "secret"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        await(() -> standIn.received.stream().anyMatch(r -> r.contains("PinCheck: 5551002")));
        Thread.sleep(300);
        assertEquals(false, service.sipProvider.pinChecked);
        service.sendBroadcast(new Intent(check).putExtra("PIN", "5551001").putExtra("pass", "secret"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        await(() -> service.sipProvider.pinChecked);
        // The right PIN for the current account is saved as the account and said so.
        await(() -> "5551001".equals(service.getUsername()));
        assertEquals("Your pin is successfully changed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenOffSchedulesThePauseAndScreenOnRestartsTheProvider() {
        // Screen off must leave an alarm scheduled. Screen on must clear it and replace the SIP
        // provider with a new instance, which is checked by reference.
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        android.app.AlarmManager alarms = service.getSystemService(android.app.AlarmManager.class);
        assertTrue(Shadows.shadowOf(alarms).getNextScheduledAlarm() != null);
        SIPProvider before = service.sipProvider;
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Shadows.shadowOf(alarms).getNextScheduledAlarm() == null);
        assertTrue(service.sipProvider != before);
    }
}

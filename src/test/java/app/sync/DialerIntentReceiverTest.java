package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import launch.Start;
import standin.SwitchStandIn;

@RunWith(RobolectricTestRunner.class)
public class DialerIntentReceiverTest {
    SwitchStandIn standIn;
    ServiceController<DialerService> controller;
    DialerService service;

    @Before
    public void setUp() throws Exception {
        Start.newProcess();
        standIn = new SwitchStandIn(0, "stubs/standin/switch-data.txt");
        standIn.start();
        StunInfo info = StunProvider.getStunInfo2();
        info.reset();
        info.SWITCH_IP.copy(new ByteArray("127.0.0.1"));
        info.protocolAddresses = new ArrayList<>();
        info.protocolAddresses.add(new ProtocolInfo("0,0,127.0.0.1:" + standIn.socket.getLocalPort()));
        ByteUtils.stunLoaded = true;
        SIPProvider.registered = false;
        SIPProvider.switchAddress = null;
        SIPProvider.rateServerAddress = new InetSocketAddress("127.0.0.1", standIn.socket.getLocalPort());
        StunProvider.getStunInfo2().RATE = true;
        controller = Robolectric.buildService(DialerService.class);
        service = controller.create().get();
        service.preferences.edit().putString("op_code", "5551001").commit();
        send("restart_sip_provider", "");
    }

    @After
    public void tearDown() {
        controller.destroy();
        standIn.close();
    }

    void send(String key, Object value) {
        Intent intent = new Intent(DialerService.GUI_ACTION).setPackage(service.getPackageName());
        if (value instanceof String[]) {
            intent.putExtra(key, (String[]) value);
        } else {
            intent.putExtra(key, (String) value);
        }
        service.sendBroadcast(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    void register() throws InterruptedException {
        SIPProvider.switchAddress = new InetSocketAddress("127.0.0.1", standIn.socket.getLocalPort());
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
            int before = standIn.received.size();
            if (action[0].equals("sendsms")) {
                service.sendBroadcast(new Intent(DialerService.GUI_ACTION).setPackage(service.getPackageName())
                        .putExtra("sendsms", "").putExtra("to1", new String[]{"+880 1711"}).putExtra("compose", "hello"));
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

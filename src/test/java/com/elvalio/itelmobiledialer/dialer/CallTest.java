package com.elvalio.itelmobiledialer.dialer;

import static launch.Start.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.sndana.k23432.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import launch.ServiceWithSwitch;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends ServiceWithSwitch {
    @Before
    public void setUp() throws Exception {
        startService(() -> {
            StunProvider.getStunInfo2().useTCPforRTP = true;
            SIPProvider.switchAddress = switchAddress();
        });
        // Every test needs a registered provider, so setup waits for that before any test body
        // runs.
        await(() -> SIPProvider.registered);
    }

    @Test
    public void knownNumberIsAnsweredAndShownAndInCallActionsAct() throws Exception {
        send("startcall", "8801711");
        // The call screen's intent is already recorded by the time send returns, before the call
        // is answered.
        Intent screen = Shadows.shadowOf(service).getNextStartedActivity();
        assertEquals(CallFrameGUIActivity.class.getName(), screen.getComponent().getClassName());
        await(() -> SIPProvider.callState == CallState.INCALL);
        assertEquals("INCALL", Robolectric.buildActivity(CallFrameGUIActivity.class, screen).setup().get().statusView.getText().toString());
        // More than five played packets shows that audio is flowing, not only that signalling
        // reached INCALL.
        await(() -> service.sipProvider.packetOwner.played > 5);
        send("from_call", "start_mute");
        assertTrue(service.sipProvider.dtmfSender.muted);
        send("from_call", "start_speaker");
        assertTrue(((AudioManager) service.getSystemService(AudioManager.class)).isSpeakerphoneOn());
        send("send_dtmf", "#");
        await(() -> standIn.received.stream().anyMatch(r -> r.startsWith("INFO sip:8801711") && r.contains("Signal=#")));
        send("from_call", "reject");
        // Rejecting during a call must send a BYE and bring the state back to READY.
        await(() -> SIPProvider.callState == CallState.READY && standIn.received.stream().anyMatch(r -> r.startsWith("BYE")));
    }

    /** A call to a known number gets its RTP to the handler over the media transport provisioning names; ending it ends the receiver. */
    void mediaArrivesOver(int protocol) throws Exception {
        // The provisioning value is the protocol number followed by ",0", and it is written before
        // dialling so this call uses that transport.
        StunProvider.getStunInfo2().dialerProtocolSequenceMediaResp.copy(new ByteArray(protocol + ",0"));
        send("startcall", "8801711");
        await(() -> SIPProvider.callState == CallState.INCALL && service.sipProvider.packetOwner.played > 5);
        // The receiver thread is captured before the call ends so the wait checks that exact
        // thread stops, even if the field is replaced.
        Thread receiver = service.sipProvider.mediaThread;
        send("from_call", "reject");
        await(() -> !receiver.isAlive());
    }

    @Test
    public void mediaOverDnsShapedUdp() throws Exception {
        mediaArrivesOver(SIPProvider.MEDIA_DNS_UDP);
    }

    @Test
    public void mediaOverPtls() throws Exception {
        mediaArrivesOver(SIPProvider.SIGNALLING_PTLS);
    }

    @Test
    public void mediaOverRtmp() throws Exception {
        mediaArrivesOver(SIPProvider.SIGNALLING_RTMP);
    }

    @Test
    public void mediaOverSsl() throws Exception {
        mediaArrivesOver(SIPProvider.SIGNALLING_SSL);
    }

    @Test
    public void mediaOverTls() throws Exception {
        mediaArrivesOver(SIPProvider.SIGNALLING_TLS);
    }

    @Test
    public void mediaOverDnsOverHttps() throws Exception {
        mediaArrivesOver(SIPProvider.SIGNALLING_DOH);
    }

    @Test
    public void interceptedOutgoingCallIsPlacedThroughTheDialer() throws Exception {
        String[] nativeCall = {"unset"};
        // Sent as an ordered broadcast with 8801711 as the initial result data. The final receiver
        // records whatever result data is left after the app's receiver has run.
        service.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "8801711"), null,
                new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        nativeCall[0] = getResultData();
                    }
                }, null, 0, "8801711", null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Null result data means the app's receiver cancelled the native call.
        assertNull(nativeCall[0]);
        Intent dialogue = Shadows.shadowOf(service).getNextStartedActivity();
        assertEquals(OutgoingCallDialogue.class.getName(), dialogue.getComponent().getClassName());
        Robolectric.buildActivity(OutgoingCallDialogue.class, dialogue).setup();
        // Confirming in the dialog must place the call through the app, which shows up as an
        // INVITE to the number and an INCALL state.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        await(() -> SIPProvider.callState == CallState.INCALL && standIn.received.stream().anyMatch(r -> r.startsWith("INVITE sip:8801711")));
        // Ends the call so that no call is left active when the test finishes.
        send("from_call", "reject");
    }

    @Test
    public void unknownNumberIsRefusedAndItsScreenCloses() throws Exception {
        send("startcall", "999");
        await(() -> standIn.received.stream().anyMatch(r -> r.startsWith("INVITE sip:999")));
        await(() -> SIPProvider.callState == CallState.READY);
        Intent screen = Shadows.shadowOf(service).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(CallFrameGUIActivity.class, screen).setup().get().isFinishing());
    }

    /**
     * End before the switch answers (8801799 answers 1.5 s late) cancels that INVITE, and its late answer is not taken by the call
     * dialled at once after it: the unknown number's refusal ends that one.
     */
    @Test
    public void endBeforeTheAnswerCancelsTheCall() throws Exception {
        send("startcall", "8801799");
        await(() -> standIn.received.stream().anyMatch(r -> r.startsWith("INVITE sip:8801799")));
        send("from_call", "reject");
        await(() -> SIPProvider.callState == CallState.READY);
        send("startcall", "999");
        await(() -> standIn.received.stream().anyMatch(r -> r.startsWith("CANCEL sip:8801799")));
        await(() -> standIn.received.stream().anyMatch(r -> r.startsWith("INVITE sip:999")));
        await(() -> SIPProvider.callState == CallState.READY);
        // Takes the Call-ID value from the first request that starts with the given text; (?s)
        // lets .* run across the CRLF line ends.
        java.util.function.Function<String, String> callIdOf = start -> standIn.received.stream().filter(r -> r.startsWith(start))
                .findFirst().get().replaceAll("(?s).*\r\nCall-ID: ([^\r]*).*", "$1");
        assertEquals(callIdOf.apply("INVITE sip:8801799"), callIdOf.apply("CANCEL sip:8801799"));
        // No BYE at all means neither call was set up and then hung up.
        assertTrue(standIn.received.stream().noneMatch(r -> r.startsWith("BYE")));
    }

    @Test
    public void lowerTerminatingGainPlaysQuieterSamples() throws Exception {
        java.util.concurrent.atomic.AtomicInteger peak = new java.util.concurrent.atomic.AtomicInteger();
        // Records the peak absolute sample of the latest buffer written to any audio track,
        // reading the PCM as 16-bit little-endian pairs.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            int max = 0;
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                // Example: bytes 0x00 then 0x80 give (short) 0x8000 = -32768, and Math.abs on the
                // widened int gives 32768.
                max = Math.max(max, Math.abs((short) (pcm[i] & 0xff | pcm[i + 1] << 8)));
            }
            peak.set(max);
        });
        send("startcall", "8801711");
        CallFrameGUIActivity screen = Robolectric.buildActivity(CallFrameGUIActivity.class,
                Shadows.shadowOf(service).getNextStartedActivity()).setup().get();
        SeekBar gain = screen.findViewById(R.id.call_ter_gain);
        // At progress 3 the peak must go above 20000; at progress 0 it must fall between 1 and
        // 9999, so it is quieter but not silent.
        gain.setProgress(3);
        await(() -> peak.get() > 20000);
        gain.setProgress(0);
        await(() -> peak.get() > 0 && peak.get() < 10000);
        send("from_call", "reject");
    }

    @Test
    public void newSmsForANumberSendsToIt() throws Exception {
        send("startsms", "8801711");
        // startsms opens the new-SMS screen; typing text and pressing send must produce a MESSAGE
        // that carries both the number and the text.
        NewSMSActivity sms = Robolectric.buildActivity(NewSMSActivity.class, Shadows.shadowOf(service).getNextStartedActivity()).setup().get();
        sms.messageInput.setText("hello");
        sms.findViewById(R.id.send_button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        await(() -> standIn.received.stream().anyMatch(r -> r.startsWith("MESSAGE sip:") && r.contains("8801711") && r.contains("hello")));
    }

    /** An accepted ring plays the caller's tone over the dialer's media kind (PTLS, DNS-shaped UDP), which its 200 names. */
    @Test
    public void incomingCallCanBeAcceptedAndRejected() throws Exception {
        // Each pass sets the dialer's media kind, rings from 300, accepts, and checks that the 200
        // response ends with "m=audio 0 " followed by that kind.
        for (int media : new int[]{SIPProvider.SIGNALLING_PTLS, SIPProvider.MEDIA_DNS_UDP}) {
            StunProvider.getStunInfo2().dialerProtocolSequenceMediaResp.copy(new ByteArray(media + ",0"));
            standIn.ring("300");
            // Also waits for the screen intent, so the next line can take it without racing the
            // service.
            await(() -> SIPProvider.callState == CallState.RINGING && Shadows.shadowOf(service).peekNextStartedActivity() != null);
            assertEquals(CallFrameGUIActivity.class.getName(), Shadows.shadowOf(service).getNextStartedActivity().getComponent().getClassName());
            send("acceptcall", "");
            await(() -> SIPProvider.callState == CallState.INCALL && service.sipProvider.packetOwner.played > 5);
            assertTrue(standIn.received.stream().anyMatch(r -> r.startsWith("SIP/2.0 200") && r.endsWith("m=audio 0 " + media)));
            send("from_call", "reject");
            await(() -> SIPProvider.callState == CallState.READY);
        }
        // A last ring is rejected instead of accepted, and the switch must receive a 486 for it.
        standIn.ring("300");
        await(() -> SIPProvider.callState == CallState.RINGING);
        send("rejectcall", "");
        await(() -> standIn.received.stream().anyMatch(r -> r.startsWith("SIP/2.0 486")));
    }
}

package media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.CallState;

/** Owns the call's audio output: plays ring-back while the call is set up and the RTP payloads once it is up. */
public class PacketOwner implements PacketHandler {
    public final SIPProvider provider;
    public final AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, 3200, AudioTrack.MODE_STREAM);
    public volatile int played;
    private int rbtSample;

    public PacketOwner(SIPProvider provider) {
        this.provider = provider;
        track.play();
    }

    /** 20 ms of a 425 Hz ring-back tone. */
    public void playRbt() {
        short[] pcm = new short[160];
        for (int i = 0; i < pcm.length; i++, rbtSample++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 425 * rbtSample / 8000.0));
        }
        track.write(pcm, 0, pcm.length);
        checkPending();
    }

    /** Ring-back ends once the call is no longer being set up. */
    public void checkPending() {
        if (SIPProvider.callState != CallState.INITIATING) {
            provider.playingRbt = false;
        }
    }

    /** Plays the G.711 mu-law payload after the 12-byte RTP header, times the terminating gain (the call screen's bar), as 16-bit little-endian PCM. */
    public void handle(java.net.DatagramPacket packet) {
        byte[] data = packet.getData();
        int start = packet.getOffset() + 12;
        int gain = StunProvider.getStunInfo2().terVoiceGain;
        byte[] pcm = new byte[2 * (packet.getLength() - 12)];
        for (int i = 0; i < pcm.length / 2; i++) {
            int u = ~data[start + i] & 0xff;
            int magnitude = ((u & 0x0f) << 3 | 0x84) << ((u & 0x70) >> 4);
            int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, ((u & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84) * gain));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        track.write(pcm, 0, pcm.length);
        played++;
    }
}

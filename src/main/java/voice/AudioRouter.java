package voice;

import android.content.Context;
import android.media.AudioManager;

/** Routes call audio: earpiece, speaker or Bluetooth SCO. */
public class AudioRouter {
    public final AudioManager audioManager;

    public AudioRouter(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}

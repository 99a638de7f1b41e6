package voice;

import android.content.Context;

/** The call's audio: its routing. */
public class AudioController {
    public final AudioRouter audioRouter;

    public AudioController(Context context) {
        this.audioRouter = new AudioRouter(context);
    }
}

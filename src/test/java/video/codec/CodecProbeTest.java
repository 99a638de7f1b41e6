/*
 * Checks the encoder probe that DialerService runs when it is created. For each video format, the
 * probe stores in the MobileDialer preferences either an encoder name and color format, or
 * "not_found". Each test lists one fake encoder through ShadowMediaCodecList and starts the
 * service. It then polls until a chosen preference key exists and asserts the stored strings.
 * Shadow codec lists are per test, so the encoder added in one test is not seen by the other.
 */
package video.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class CodecProbeTest {
    @Test
    public void serviceStartProbesEncoderNameOrNotFoundPerFormat() throws Exception {
        addPlanarEncoder("c2.test.avc.encoder", MediaFormat.createVideoFormat("video/avc", 320, 240));
        // Waits on the h263 name key, which this test expects to end up as not_found because only
        // an avc encoder is listed.
        SharedPreferences prefs = probedAtServiceStart("video_available_mediacodec_h263_encoder_name");
        assertEquals("c2.test.avc.encoder", prefs.getString("video_available_mediacodec_h264_encoder_name", null));
        // 19 is COLOR_FormatYUV420Planar, the only color format the listed encoder offers.
        assertEquals("19", prefs.getString("video_available_mediacodec_colorformat_for_h264", null));
        assertEquals("not_found", prefs.getString("video_available_mediacodec_h263_encoder_name", null));
    }

    /** A listed type without capabilities of its own is probed by configuring an encoder of that type, under that type's key. */
    @Test
    public void typeWithoutCapabilitiesIsProbedByConfiguringItsEncoder() throws Exception {
        addPlanarEncoder("c2.test.h263.encoder", MediaFormat.createVideoFormat("video/3gpp-profile0", 176, 144));
        SharedPreferences prefs = probedAtServiceStart("video_available_mediacodec_colorformat_for_h263");
        assertEquals("c2.test.h263.encoder", prefs.getString("video_available_mediacodec_h263_encoder_name", null));
        // The test expects 21 here even though the listed encoder offers only Planar (19).
        assertEquals("21", prefs.getString("video_available_mediacodec_colorformat_for_h263", null));
        // No avc encoder is listed in this test, and no h264 color format is expected to be
        // stored.
        assertNull(prefs.getString("video_available_mediacodec_colorformat_for_h264", null));
    }

    /** Lists an encoder of format's type that offers the Planar color format. */
    private static void addPlanarEncoder(String name, MediaFormat format) {
        // The codec and its capabilities are both flagged as encoders. The media format's MIME
        // type is the type the codec is listed under.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());
    }

    /** Starts the service and waits until the probe has written lastKey. */
    private static SharedPreferences probedAtServiceStart(String lastKey) throws InterruptedException {
        // setupService builds the service and runs its onCreate.
        Robolectric.setupService(DialerService.class);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Polls at most 100 times, 20 ms apart (about two seconds), idling the main looper each
        // round so posted work can run. If the key never appears, the preferences are returned
        // anyway and the assertions then fail.
        for (int i = 0; i < 100 && !prefs.contains(lastKey); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return prefs;
    }
}

/*
 * Finds the first encoder on the device for a given MIME type and records the result in
 * SharedPreferences, under H.264 keys when the MIME contains "video/avc" and H.263 keys when it
 * contains "video/3gpp". The encoder name is stored first. For an encoder whose lowercased name
 * contains "mtk", the method also stores a next-run library choice and stops. Otherwise a color
 * format is picked from the reported capabilities by a fixed preference order. If reading
 * capabilities throws, the format is instead picked by test-configuring a real encoder. For those
 * two MIME families, a failure to find an encoder or a usable color format writes "not_found"
 * under the matching key.
 */
package video.codec;

import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.util.ArrayList;

import logging.AppLog;

/**
 * Abstract with only static members, so callers use it through the class name; it cannot be
 * instantiated directly.
 */
public abstract class CodecProbe {
    public static final ArrayList codecList = new ArrayList();

    public static boolean probing = false;
    public static boolean encoderSelected = false; 
    public static boolean colorFormatFound = false;

    /**
     * Returns "" for null or empty input, and the string unchanged when its first char is already
     * uppercase. Otherwise only the first char is uppercased: "video" becomes "Video". "1abc"
     * stays "1abc", because toUpperCase leaves a digit as is. A char plus a String concatenates,
     * so no numeric addition happens.
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Finds the first encoder for the given MIME type and stores its name and a supported
     * color format in the given preferences.
     */
    public static void probeEncoder(String mimeType, SharedPreferences videoCodecPrefs) 
    {
        // Codecs are visited by index in list order. The loop condition stops at the first encoder
        // whose types match, so later matching encoders are never looked at.
        int codecCount = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        for (int i = 0; i < codecCount && codecInfo == null; i++) 
        {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            // Logs every codec visited, decoders included, before they are filtered out.
            AppLog.logger.info("name : " + info.getName() + " isEncoder = " + info.isEncoder());

            if (!info.isEncoder()) 
            {
                continue;
            }

            String[] types = info.getSupportedTypes();
            boolean found = false;
            for (int j = 0; j < types.length && !found; j++) 
            {
                // The match is by substring, so a supported type counts whenever its string
                // contains mimeType; only the first hit is needed, hence the !found guard.
                if (types[j].contains(mimeType)) 
                {
                    found = true;
                }
            }
            if (!found)
            {
                continue;
            }
            // Setting codecInfo ends the outer loop through its condition, which is why there is
            // no break.
            codecInfo = info;
        }

        // No encoder matched. Only an avc or 3gpp MIME gets a "not_found" name record; any other
        // MIME returns with nothing stored.
        if (codecInfo == null) {
            AppLog.logger.e("codecInfo null");

            if(mimeType.contains("video/avc"))
            {
                videoCodecPrefs.edit()
                    .putString("video_available_mediacodec_h264_encoder_name", "not_found")
                    .commit();
                AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : NOT_FOUND");
            }
            else if(mimeType.contains("video/3gpp"))
            {
                videoCodecPrefs.edit()
                    .putString("video_available_mediacodec_h263_encoder_name", "not_found")
                    .commit();
                AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : NOT_FOUND");
            }
            return;
        }
        else
        {
            // The name is lowercased before the check, so "MTK" or "Mtk" anywhere in the encoder
            // name also takes this branch.
            if(codecInfo.getName().toLowerCase().contains("mtk"))
            {
                //mtk encoder => select the ffmpeg library for the next run
                if(mimeType.contains("video/avc"))
                {
                    // The name and the next-run library are committed as two separate edits, each
                    // a synchronous write.
                    videoCodecPrefs.edit()
                        .putString("video_available_mediacodec_h264_encoder_name", codecInfo.getName())
                        .commit();
                    videoCodecPrefs.edit()
                        .putString("video_selected_codec_for_next_run_for_h264", 
                                "video_codec_library_ffmpeg")
                        .commit();
                    AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME :  %s", codecInfo.getName());
                    AppLog.logger.info("saving sharedpref : VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264 : VIDEO_CODEC_LIBRARY_FFMPEG");
                }
                else if(mimeType.contains("video/3gpp"))
                {
                    videoCodecPrefs.edit()
                        .putString("video_available_mediacodec_h263_encoder_name", codecInfo.getName())
                        .commit();
                    videoCodecPrefs.edit()
                        .putString("video_selected_codec_for_next_run_for_h263", 
                                "video_codec_library_ffmpeg")
                        .commit();
                    AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME :  %s", codecInfo.getName());
                    AppLog.logger.info("saving sharedpref : VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H263 : VIDEO_CODEC_LIBRARY_FFMPEG");
                }
                // This path returns without choosing a color format, so no color key is written
                // for such an encoder.
                return;
            }
            else
            {

                // The encoder name is stored before color probing, so it stays recorded even when
                // probing later writes "not_found" for the color format.
                if(mimeType.contains("video/avc"))
                {
                    videoCodecPrefs.edit()
                        .putString("video_available_mediacodec_h264_encoder_name", codecInfo.getName())
                        .commit();
                    AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME :  %s", codecInfo.getName());
                }
                else if(mimeType.contains("video/3gpp"))
                {
                    videoCodecPrefs.edit()
                        .putString("video_available_mediacodec_h263_encoder_name", codecInfo.getName())
                        .commit();
                    AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME :  %s", codecInfo.getName());
                }

                try
                {
                    // Any exception thrown in this try block moves control to the fallback catch
                    // below, whether from getCapabilitiesForType or from the scans. That includes
                    // a null capabilities object.
                    MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(mimeType);
                    // Logs every color format the encoder reports, before any preference is
                    // applied.
                    for(int i = 0;i < cap.colorFormats.length;i++) 
                    {
                        AppLog.logger.info(" %s",cap.colorFormats[i]);	
                    }

                    // color formats are tried in order of preference
                    for(int i = 0;i < cap.colorFormats.length;i++) 
                    {
                        // Each preference loop scans the whole array. So if the capabilities list
                        // Planar before SemiPlanar, this first loop still finds SemiPlanar and
                        // stores it. Array order never decides; only the order of the loops does.
                        if(cap.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                        {
                            AppLog.logger.info("COLOR_FormatYUV420SemiPlanar found!");

                            if(mimeType.contains("video/avc"))
                            {
                                videoCodecPrefs.edit()
                                    .putString("video_available_mediacodec_colorformat_for_h264", 
                                            "21")
                                    .commit();
                                AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");
                            }
                            else if(mimeType.contains("video/3gpp"))
                            {
                                videoCodecPrefs.edit()
                                    .putString("video_available_mediacodec_colorformat_for_h263", 
                                            "21")
                                    .commit();
                                AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420SemiPlanar");
                            }
                            // The first match ends the call, so at most one color key is written
                            // on this path.
                            return;
                        }
                    }

                    // Second preference, reached only when SemiPlanar is absent from the reported
                    // formats.
                    for(int i = 0;i < cap.colorFormats.length;i++) 
                    {
                        if(cap.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
                        {
                            AppLog.logger.info("COLOR_FormatYUV420PackedSemiPlanar found!");

                            if(mimeType.contains("video/avc"))
                            {
                                videoCodecPrefs.edit()
                                    .putString("video_available_mediacodec_colorformat_for_h264", 
                                            "39")
                                    .commit();
                                AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedSemiPlanar");
                            }
                            else if(mimeType.contains("video/3gpp"))
                            {
                                videoCodecPrefs.edit()
                                    .putString("video_available_mediacodec_colorformat_for_h263", 
                                            "39")
                                    .commit();
                                AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedSemiPlanar");
                            }
                            return;
                        }
                    }

                    // Third preference, a vendor-specific constant defined in
                    // MediaCodecInfo.CodecCapabilities.
                    for(int i = 0;i < cap.colorFormats.length;i++) 
                    {
                        if(cap.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)
                        {
                            AppLog.logger.info("COLOR_TI_FormatYUV420PackedSemiPlanar found!");

                            if(mimeType.contains("video/avc"))
                            {
                                videoCodecPrefs.edit()
                                    .putString("video_available_mediacodec_colorformat_for_h264", 
                                            "2130706688")
                                    .commit();
                                AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_TI_FormatYUV420PackedSemiPlanar");
                            }
                            else if(mimeType.contains("video/3gpp"))
                            {
                                videoCodecPrefs.edit()
                                    .putString("video_available_mediacodec_colorformat_for_h263", 
                                            "2130706688")
                                    .commit();
                                AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_TI_FormatYUV420PackedSemiPlanar");
                            }
                            return;
                        }
                    }

                    // Fourth preference; the string stored here is the one paired with the planar
                    // format in this branch.
                    for(int i = 0;i < cap.colorFormats.length;i++) 
                    {
                        if(cap.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                        {
                            AppLog.logger.info("COLOR_FormatYUV420SemiPlanar found!");

                            if(mimeType.contains("video/avc"))
                            {
                                videoCodecPrefs.edit()
                                    .putString("video_available_mediacodec_colorformat_for_h264", 
                                            "19")
                                    .commit();
                                AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");
                            }
                            else if(mimeType.contains("video/3gpp"))
                            {
                                videoCodecPrefs.edit()
                                    .putString("video_available_mediacodec_colorformat_for_h263", 
                                            "19")
                                    .commit();
                                AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420Planar");
                            }
                            return;
                        }
                    }

                    // Last preference. If none of the five loops matches, the try block ends
                    // normally and control falls to the "not_found" write at the end.
                    for(int i = 0;i < cap.colorFormats.length;i++) 
                    {
                        if(cap.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
                        {
                            AppLog.logger.info("COLOR_FormatYUV420PackedPlanar found!");

                            if(mimeType.contains("video/avc"))
                            {
                                videoCodecPrefs.edit()
                                    .putString("video_available_mediacodec_colorformat_for_h264", 
                                            "20")
                                    .commit();
                                AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedPlanar");
                            }
                            else if(mimeType.contains("video/3gpp"))
                            {
                                videoCodecPrefs.edit()
                                    .putString("video_available_mediacodec_colorformat_for_h263", 
                                            "20")
                                    .commit();
                                AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedPlanar");
                            }
                            return;
                        }
                    }
                }
                catch(Exception e)
                {
                    // capabilities unavailable: test which color format a codec accepts
                    e.printStackTrace();
                    try
                    {

                        // createEncoderByType chooses an encoder by MIME on its own, so it need
                        // not be the codecInfo found above. If creation throws, the outer catch
                        // runs and no release is needed, because no codec exists.
                        MediaCodec codec = MediaCodec.createEncoderByType(mimeType);
                        // Any MIME without "video/avc" gets the H.263 key here, unlike the
                        // branches above, which write nothing for other types.
                        String colorKey = mimeType.contains("video/avc")
                                ? "video_available_mediacodec_colorformat_for_h264"
                                : "video_available_mediacodec_colorformat_for_h263";

                        // A fixed small test format. Its values only have to pass configure; no
                        // frame is ever encoded with it.
                        MediaFormat format = MediaFormat.createVideoFormat(mimeType,320,240);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
                        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
                        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

                        try
                        {
                            // SemiPlanar is tried first. Only a configure that throws moves on to
                            // Planar, which resets and reuses the same codec and format with the
                            // color key overwritten. The codec is released once a test is done.
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                            // Configures with no surface or crypto and the encode flag. A throw
                            // here means this color format was rejected, and the next attempt
                            // follows.
                            codec.configure(format,
                                    null, 
                                    null,
                                    MediaCodec.CONFIGURE_FLAG_ENCODE);
                            videoCodecPrefs.edit()
                                .putString(colorKey, 
                                        "21")
                                .commit();

                            AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");
                            codec.release();
                            return;
                        }
                        catch(Exception e2)
                        {
                            e2.printStackTrace();
                            AppLog.logger.e("Exception while trying to configure mediacodec with COLOR_FormatYUV420SemiPlanar");
                        }
                        try
                        {
                            // reset returns the codec to its uninitialized state, so configure may
                            // be called again after the failed first attempt.
                            codec.reset();
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                            codec.configure(format,
                                    null, 
                                    null,
                                    MediaCodec.CONFIGURE_FLAG_ENCODE);
                            videoCodecPrefs.edit()
                                .putString(colorKey, 
                                        "19")
                                .commit();

                            AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");
                            codec.release();
                            return;
                        }
                        catch(Exception e2)
                        {
                            e2.printStackTrace();
                            AppLog.logger.e("Exception while trying to configure mediacodec with COLOR_FormatYUV420Planar");
                        }
                        // Both configure attempts failed. The codec is released and control falls
                        // through to the "not_found" write below.
                        codec.release();

                    }
                    catch(Exception e2)
                    {
                        e2.printStackTrace();
                        AppLog.logger.e("Error while creating the testing mediacodec");
                    }
                }

                // Reached when the capability scans matched none of the five formats, or when the
                // fallback test failed at every step. It marks the color format "not_found" for
                // avc or 3gpp and writes nothing for other MIME types.
                if(mimeType.contains("video/avc"))
                {
                    videoCodecPrefs.edit()
                        .putString("video_available_mediacodec_colorformat_for_h264", 
                                "not_found")
                        .commit();
                    AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : NOT_FOUND");
                }
                else if(mimeType.contains("video/3gpp"))
                {
                    videoCodecPrefs.edit()
                        .putString("video_available_mediacodec_colorformat_for_h263", 
                                "not_found")
                        .commit();

                    AppLog.logger.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : NOT_FOUND");
                }
            }
        }
    }
}

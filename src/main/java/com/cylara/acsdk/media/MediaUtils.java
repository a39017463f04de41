/*
 * Maps the numeric codec ids to MIME types and display names, picks an audio codec this device can
 * run by scanning the platform codec list, and wraps AudioRecord start, stop and release so that
 * null records are skipped and state errors are logged rather than thrown.
 */
package com.cylara.acsdk.media;

import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.cylara.acsdk.core.MediaInfo;
import com.cylara.utils.Log;

/**
 * Codec ids: 31 H.264, 32 H.265, 61 AAC, 62 Opus, 101 PCM.
 */
public final class MediaUtils {
    private MediaUtils() {
    }

    public static String mimeOf(int codec) {
        switch (codec) {
            case 31:
                return "video/avc";
            case 32:
                return "video/hevc";
            case 61:
                return "audio/mp4a-latm";
            case 62:
                return "audio/opus";
            case 101:
                return "audio/raw";
            default:
                // Unknown ids give null, which selectAudioCodec treats as unsupported.
                return null;
        }
    }

    public static String codecName(int codec) {
        switch (codec) {
            case 31:
                return "H264";
            case 32:
                return "H265";
            case 61:
                return "AAC";
            case 62:
                return "OPUS";
            case 101:
                return "PCM";
            default:
                // An unknown id is shown as its number, so 7 becomes "7".
                return String.valueOf(codec);
        }
    }

    /**
     * The requested codec when this device has a codec for it, otherwise AAC.
     */
    public static int selectAudioCodec(MediaInfo info, boolean encoder) {
        String mime = mimeOf(info.codec);
        // PCM (101) is kept without a lookup; any other id needs a MIME type and a matching codec.
        // Example: 62 on a device with no Opus codec in the asked direction falls through to 61.
        if (info.codec == 101 || mime != null && hasCodec(mime, encoder)) {
            return info.codec;
        }
        // AAC is returned without checking that AAC itself is present.
        return 61;
    }

    private static boolean hasCodec(String mime, boolean encoder) {
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Only codecs of the asked direction count, so an Opus decoder does not satisfy an
            // encoder request.
            if (codecInfo.isEncoder() != encoder) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void startRecording(String tag, AudioRecord record) {
        if (record != null) {
            try {
                record.startRecording();
            } catch (IllegalStateException e) {
                Log.error(tag, "startRecording: " + e);
            }
        }
    }

    public static void stopRecording(String tag, AudioRecord record) {
        if (record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            try {
                record.stop();
            } catch (IllegalStateException e) {
                Log.error(tag, "stopRecording: " + e);
            }
        }
    }

    public static void releaseRecord(String tag, AudioRecord record) {
        if (record != null) {
            record.release();
        }
    }
}

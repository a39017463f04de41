package com.cylara.acsdk.core;

import android.graphics.Point;
import android.os.Bundle;

/**
 * Format of one audio or video track. qmax packs the local orientation (low byte) and the peer
 * rotation (next byte). An aspect is either an index below 15 into ASPECTS or, from 15 up, the
 * long side to short side ratio times 1000 (16:9 gives 1777).
 */
public class MediaInfo {
    private static final String[] ASPECTS = {"", "16:9", "4:3", "18:9", "19.5:9", "20:9", "21:9", "16:10", "3:2", "1:1"};

    public int codec;
    public int bitrate;
    public int sampleRate;
    public int channels;
    public int width;
    public int height;
    public int orientation;
    public int frameOrientation;
    public int qmax;

    public MediaInfo load(int type, Bundle bundle) {
        codec = bundle.getInt("codec", codec);
        bitrate = bundle.getInt("bitrate", bitrate);
        if (AcsCore.hasAudio(type)) {
            sampleRate = bundle.getInt("sampleRate", sampleRate);
            channels = bundle.getInt("channels", channels);
        } else {
            width = bundle.getInt("width", width);
            height = bundle.getInt("height", height);
            orientation = bundle.getInt("orientation", orientation);
            frameOrientation = bundle.getInt("frameOrientation", frameOrientation);
            qmax = bundle.getInt("qmax", qmax);
        }
        return this;
    }

    public Bundle toBundle(int type, Bundle bundle) {
        bundle.putInt("codec", codec);
        bundle.putInt("bitrate", bitrate);
        if (AcsCore.hasAudio(type)) {
            bundle.putInt("sampleRate", sampleRate);
            bundle.putInt("channels", channels);
        } else {
            bundle.putInt("width", width);
            bundle.putInt("height", height);
            bundle.putInt("orientation", orientation);
            bundle.putInt("frameOrientation", frameOrientation);
            bundle.putInt("qmax", qmax);
        }
        return bundle;
    }

    public String describe(int type) {
        if (AcsCore.hasAudio(type)) {
            return codec + "," + sampleRate + "," + channels + "," + bitrate;
        }
        return codec + "," + width + "x" + height + "," + orientation + "," + frameOrientation;
    }

    public boolean differs(int type, MediaInfo other) {
        if (codec != other.codec || bitrate != other.bitrate) {
            return true;
        }
        if (AcsCore.hasAudio(type)) {
            return sampleRate != other.sampleRate || channels != other.channels;
        }
        return width != other.width || height != other.height || orientation != other.orientation
                || frameOrientation != other.frameOrientation || qmax != other.qmax;
    }

    public void copyFrom(int type, MediaInfo other) {
        codec = other.codec;
        bitrate = other.bitrate;
        if (AcsCore.hasAudio(type)) {
            sampleRate = other.sampleRate;
            channels = other.channels;
        } else {
            width = other.width;
            height = other.height;
            orientation = other.orientation;
            frameOrientation = other.frameOrientation;
            qmax = other.qmax;
        }
    }

    public void reset() {
        codec = bitrate = sampleRate = channels = width = height = orientation = frameOrientation = qmax = 0;
    }

    public static String formatAspect(int aspect) {
        return aspect >= 0 && aspect < ASPECTS.length ? ASPECTS[aspect] : String.valueOf(aspect);
    }

    /**
     * Accepts a table entry such as "16:9", a size such as "1920x1080" or "1920:1080", or a number.
     * Returns 0 for anything else.
     */
    public static int parseAspect(String s) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        for (int i = 1; i < ASPECTS.length; i++) {
            if (ASPECTS[i].equals(s)) {
                return i;
            }
        }
        try {
            String[] parts = s.split("[:xX*]");
            if (parts.length == 2) {
                return toAspect(Math.round(Float.parseFloat(parts[0]) * 10), Math.round(Float.parseFloat(parts[1]) * 10));
            }
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The table index whose ratio matches width:height, otherwise the ratio times 1000. Returns 0
     * for a missing side.
     */
    public static int toAspect(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 0;
        }
        int ratio = Math.max(width, height) * 1000 / Math.min(width, height);
        for (int i = 1; i < ASPECTS.length; i++) {
            if (Math.abs(ratioOf(i) * 1000 - ratio) < 5) {
                return i;
            }
        }
        return ratio;
    }

    public static int aspectOf(int width, int height) {
        return toAspect(width, height);
    }

    /**
     * Long side over short side, 0 when the aspect is unknown.
     */
    public static float ratioOf(int aspect) {
        if (aspect >= 15) {
            return aspect / 1000f;
        }
        if (aspect <= 0 || aspect >= ASPECTS.length) {
            return 0;
        }
        String[] parts = ASPECTS[aspect].split(":");
        return Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
    }

    /**
     * Largest box of the aspect inside width x height. orientation 1 makes the box portrait, 2
     * landscape, and 0 follows the shape of the area. An unknown aspect fills the area.
     */
    public static Point computeSize(int aspect, int width, int height, int orientation) {
        float ratio = ratioOf(aspect);
        if (ratio <= 0 || width <= 0 || height <= 0) {
            return new Point(width, height);
        }
        boolean portrait = orientation == 0 ? height > width : orientation == 1;
        float wr = portrait ? 1f / ratio : ratio;
        int w = width;
        int h = Math.round(w / wr);
        if (h > height) {
            h = height;
            w = Math.round(h * wr);
        }
        return new Point(w, h);
    }

    public static Point computeRotatedSize(int orientation, int aspect, int width, int height) {
        return computeSize(aspect, width, height, orientation);
    }
}

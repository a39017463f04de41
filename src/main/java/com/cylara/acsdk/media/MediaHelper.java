package com.cylara.acsdk.media;

import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.cylara.acsdk.core.MediaInfo;
import com.cylara.utils.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display and launch helpers. A packed display id holds the orientation (1 portrait, 2 landscape)
 * in its low byte and the peer rotation in degrees in the next byte.
 */
public final class MediaHelper {
    private MediaHelper() {
    }

    /**
     * Copies every launch argument into json.
     */
    public static JSONObject fillParams(Bundle bundle, JSONObject json) throws JSONException {
        for (String key : bundle.keySet()) {
            json.put(key, JSONObject.wrap(bundle.get(key)));
        }
        return json;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return AppContext.get().getResources().getDisplayMetrics();
    }

    /**
     * Without auto-rotation the activity stays put, so the picture is turned by the peer rotation
     * inside the view and scaled to keep filling it.
     */
    public static Matrix getTransformMatrix(MediaInfo info, boolean autoRotate, int width, int height) {
        Matrix matrix = new Matrix();
        int degrees = (info.qmax >> 8) & 0xFF;
        if (!autoRotate && degrees != 0 && width > 0 && height > 0) {
            float cx = width / 2f;
            float cy = height / 2f;
            matrix.postRotate(degrees, cx, cy);
            if (degrees % 180 != 0) {
                matrix.postScale((float) width / height, (float) height / width, cx, cy);
            }
        }
        return matrix;
    }

    public static boolean isPortrait(int portrait) {
        return portrait == 1;
    }

    public static String portraitToString(int portrait) {
        return isPortrait(portrait) ? "portrait" : "landscape";
    }

    public static String typeToString(int type) {
        return "rotation" + type;
    }

    public static String orientationToString(int orientation) {
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return "landscape";
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return "portrait";
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                return "reverseLandscape";
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                return "reversePortrait";
            default:
                return String.valueOf(orientation);
        }
    }

    /**
     * The activity orientation for a display: portrait or landscape, reversed at 180 degrees.
     */
    public static native int nativeGetActivityOrientation(int portrait, int type);
}

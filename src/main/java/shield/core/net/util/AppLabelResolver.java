package shield.core.net.util;

import android.content.res.Resources;
import android.text.TextUtils;

/**
 * Turns an app label source into text: null where there is none, so callers can fall through to
 * the next source.
 */
public class AppLabelResolver {

    /**
     * The string of resId, or null when the id is 0, unknown or the string is blank.
     */
    public static String resolveString(Resources resources, int resId) {
        if (resources == null || resId == 0) {
            return null;
        }
        try {
            return resolveLabel(resources.getString(resId));
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * The trimmed label, or null when it is null or blank.
     */
    public static String resolveLabel(CharSequence label) {
        if (label == null) {
            return null;
        }
        String text = label.toString().trim();
        return TextUtils.isEmpty(text) ? null : text;
    }
}

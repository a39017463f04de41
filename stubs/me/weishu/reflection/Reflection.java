package me.weishu.reflection;

import android.content.Context;

/**
 * Stand-in for FreeReflection (me.weishu:free_reflection, not served by the registry), which lifts
 * the hidden-API limits of Android 9+. Under Robolectric there is no such limit, so unsealing
 * always succeeds.
 */
public class Reflection {
    /**
     * @return 0 on success
     */
    public static int unseal(Context context) {
        return 0;
    }
}

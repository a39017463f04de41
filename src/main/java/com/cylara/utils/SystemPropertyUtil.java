/*
 * Looks up SystemProperties.get(key, def) by reflection on every call. It falls back to the
 * default, and logs a warning, when the class, the method or the call fails.
 */
package com.cylara.utils;

import java.lang.reflect.Method;

// Reads android.os.SystemProperties, which apps reach only through reflection.
public final class SystemPropertyUtil
{
    private SystemPropertyUtil()
    {
    }

    public static String get(String key)
    {
        return getOrDefault(key, "");
    }

    public static String getOrDefault(String key, String def)
    {
        try
        {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, def);
            // A null result is also replaced by def.
            return value == null ? def : value;
        } catch (Exception e)
        {
            Log.warn("SystemPropertyUtil", "get " + key + " failed: " + e);
            return def;
        }
    }
}

package com.cylara.utils;

import android.content.Context;

import java.io.File;

public final class LibUtils
{
    private LibUtils()
    {
    }

    // Makes dir an empty folder for freshly extracted native libraries: stale files from an
    // earlier version are removed.
    public static void prepareDir(Context context, File dir)
    {
        if (!dir.exists() && !dir.mkdirs())
        {
            Log.error("LibUtils", "mkdirs failed: " + dir + " (" + context.getPackageName() + ")");
            return;
        }
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files)
        {
            if (f.isFile() && !f.delete())
                Log.warn("LibUtils", "delete failed: " + f);
        }
    }
}

/*
 * Holds one process-wide Context, preferring the application context over the one given. get and
 * getContext both return it, and it is null until init runs.
 */
package com.cylara.utils;

import android.content.Context;

// The SDK's application context, set once by CloudAppClient.init.
public final class AppContext
{
    private static volatile Context context;

    private AppContext()
    {
    }

    public static void init(Context ctx)
    {
        context = ctx == null ? null : ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context get()
    {
        return context;
    }

    public static Context getContext()
    {
        return context;
    }
}

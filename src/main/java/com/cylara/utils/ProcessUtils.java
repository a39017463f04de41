/*
 * Helpers around child processes. execForOutput runs a command, waits for it to exit and returns
 * at most maxbytes of its standard output as a String, or null. getProcessId reads the Linux PID
 * of a Process through reflection and returns -1 when that fails.
 */
package com.cylara.utils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public final class ProcessUtils
{
    static
    {
        Set<String> userNames = new HashSet<String>();
        Set<String> processNames = new HashSet<String>();
        String[] uncares = {"root", "system", "shell", "logd", "drm", "media", "radio", "keystore"};
        String[] pcares = {"su", "ps", "grep", "system", "sdcard", "com.android.systemui", "com.android.launcher", "com.android.defcontainer", "android.process.acore"};
        userNames.addAll(Arrays.asList(uncares));
        processNames.addAll(Arrays.asList(pcares));
    }

    public static String execForOutput(String[] command, String[] env, int maxbytes)
    {
        Process process = null;
        String result = null;

        try
        {
            if ((process = Runtime.getRuntime().exec(command, env)) == null || maxbytes <= 0)
                return result;

            // Waits for the process to exit before reading its output. A single read fills the
            // buffer, so longer output is cut at maxbytes or wherever that one read stops.
            process.waitFor();

            byte[] tempBuffer = new byte[maxbytes];
            InputStream output = process.getInputStream();
            int size = output.read(tempBuffer);

            // Decoded with the platform default charset; no output leaves the result null.
            if (size > 0)
                result = new String(tempBuffer, 0, size);
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (process != null && maxbytes > 0)
                process.destroy();
        }

        return result;
    }

    /**
     * 获取 Linux 的 Process ID
     */
    public static int getProcessId(Process process)
    {
        try
        {
            // ReflectUtil reads the field named pid; any Throwable, including a missing field,
            // gives -1.
            return (Integer) ReflectUtil.getFieldValue(process, "pid");
        } catch (Throwable e)
        {
            return -1;
        }
    }
}

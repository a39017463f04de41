package com.cylara.utils;

import android.os.Build;

public final class AbiUtils
{
    private AbiUtils()
    {
    }

    // The ABI whose native libraries this process loads: the first 64-bit ABI in a 64-bit
    // process, else the first 32-bit one.
    public static String getLibCpuAbi()
    {
        String[] abis = android.os.Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : Build.SUPPORTED_ABIS[0];
    }
}

package com.galravex.telribex;

/**
 * Build constants of this SDK: the "external" flavour in the "pre" build type.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "pre";
    public static final String FLAVOR = "external";
}

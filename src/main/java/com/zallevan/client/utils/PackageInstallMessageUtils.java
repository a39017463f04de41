package com.zallevan.client.utils;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the output of a package install on the cloud phone ("Failure [INSTALL_FAILED_...: text]")
 * and the errors of an upload.
 */
public class PackageInstallMessageUtils {
    private static final Pattern FAILURE_CODE = Pattern.compile("\\[?((INSTALL|DELETE)_[A-Z_]+)");

    /**
     * True when the text tells of a full storage, on the phone or while the file was written.
     */
    public static boolean isSpaceNotEnough(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String text = message.toUpperCase(Locale.ROOT);
        return text.contains("INSUFFICIENT_STORAGE") || text.contains("ENOSPC")
                || text.contains("NO SPACE LEFT") || text.contains("NOT ENOUGH SPACE");
    }

    /**
     * The failure code in the output, e.g. "INSTALL_FAILED_VERSION_DOWNGRADE"; "" when none.
     */
    public static String parseFailureCode(String output) {
        if (TextUtils.isEmpty(output)) {
            return "";
        }
        Matcher matcher = FAILURE_CODE.matcher(output);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * The uploaded file is deleted when it can't be installed as it is (a bad package) or takes
     * space the phone lacks. It stays for a failure the user can clear on the phone (a downgrade,
     * a signature conflict...) and then install the same file again.
     */
    public static boolean shouldDeleteCache(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        return code.startsWith("INSTALL_PARSE_FAILED")
                || code.equals("INSTALL_FAILED_INVALID_APK")
                || code.equals("INSTALL_FAILED_INVALID_URI")
                || code.equals("INSTALL_FAILED_NO_MATCHING_ABIS")
                || code.equals("INSTALL_FAILED_OLDER_SDK")
                || code.equals("INSTALL_FAILED_INSUFFICIENT_STORAGE")
                || code.equals("INSTALL_FAILED_MEDIA_UNAVAILABLE");
    }
}

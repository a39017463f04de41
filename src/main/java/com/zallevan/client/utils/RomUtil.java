/*
 * Identifies which vendor's system image the app runs on, and from that reads a vendor-specific
 * box identifier into DeviceInfo. MANUFACTURER is resolved once, from two system properties with
 * the platform manufacturer as the fallback, and each isX check is a prefix test on it.
 * initDeviceId picks one source per vendor: a system property, JSON from a shell command, or the
 * start of a file. Each source turns failure into an empty string, so no cloud box id is set when
 * nothing is found.
 */
package com.zallevan.client.utils;

import android.text.TextUtils;

import com.cylara.utils.IoUtils;
import com.cylara.utils.DeviceInfo;
import com.cylara.utils.Log;
import com.cylara.utils.ShellCommand;
import com.cylara.utils.SystemPropertyUtil;

import java.io.FileInputStream;

import org.json.JSONObject;


public final class RomUtil {

    /**
     * Computed during class initialisation, so it keeps one value for the life of the process.
     */
    public static final String MANUFACTURER = detectManufacturer();

    private static String detectManufacturer() {
        // ro.rom.manufacturer wins over rom_manufacture, and both win over the platform
        // manufacturer; an empty property counts as unset.
        String manufacturer = SystemPropertyUtil.get("ro.rom.manufacturer");
        if (!TextUtils.isEmpty(manufacturer)) {
            return manufacturer;
        }
        manufacturer = SystemPropertyUtil.get("rom_manufacture");
        if (!TextUtils.isEmpty(manufacturer)) {
            return manufacturer;
        }
        return DeviceInfo.getManufacturer();
    }

    public static boolean isVolce() {
        // Case-sensitive prefix match: "VolceX" matches, "volce" does not.
        return MANUFACTURER.startsWith("Volce");
    }

    private static String readFirstLine(final String path) {
        // At most 128 bytes are taken, in a single read call, and CR and LF characters are removed
        // from them. An empty file makes read return -1, the String constructor then throws, and
        // the catch returns "".
        final int maxSize = 128;
        final byte[] buffer = new byte[maxSize];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            int realSize = fis.read(buffer);
            return new String(buffer, 0, realSize).replace("\r", "").replace("\n", "");
        } catch (final Exception ignore) {
            return "";
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    public static boolean isBaidu() {
        return MANUFACTURER.startsWith("Baidu");
    }

    public static boolean isCmccKbox() {
        return MANUFACTURER.startsWith("CmccKbox");
    }


    public static boolean isTencent() {
        return MANUFACTURER.startsWith("Tencent");
    }


    public static void initDeviceId() {
        Log.info("CloudBoxidUtils", new StringBuilder("RomManufacturer=").append(MANUFACTURER).toString());
        // The first matching prefix decides the source. trim applies to whichever value came back.
        // With no vendor match the result is "" and nothing is stored.
        String cloudBoxId = (
                isHuawei() ? getSystemProperty("phone.id") :
                        isBaidu() ? readDeviceCodeFromDump() :
                                isVolce() ? getSystemProperty("ro.bd.serialno") :
                                        isTencent() ? getSystemProperty("ro.boot.HOSTNAME") :
                                                isCmccKbox() ? readFirstLine("/data/local/cphnative/cphinstance.id") : "").trim();
        if (!TextUtils.isEmpty(cloudBoxId)) {
            DeviceInfo.setCloudBoxId(cloudBoxId);
        }
    }

    public static boolean isHuawei() {
        return MANUFACTURER.startsWith("Huawei");
    }

    private static String readDeviceCodeFromDump() {
        try {
            ShellCommand dgSh = new ShellCommand();
            dgSh.execute("dg dump device");
            String result = dgSh.getOutput().trim();
            JSONObject jsonObject = new JSONObject(result);
            // Expects output shaped like {"device":{"code2":...}}; a failed command, bad JSON or a
            // missing key all end in the catch and give "".
            return jsonObject.getJSONObject("device").getString("code2");
        } catch (Exception ignore) {
            return "";
        }
    }

    private static String getSystemProperty(String key) {
        // An empty key returns "" without a property lookup; a missing property also gives "".
        return !TextUtils.isEmpty(key) ? SystemPropertyUtil.getOrDefault(key, "") : "";
    }

}

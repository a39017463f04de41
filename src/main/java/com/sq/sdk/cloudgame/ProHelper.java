/*
 * Keeps the built-in business info and domain for each environment in two parallel static arrays.
 * It lets one environment's domain be replaced at runtime and keeps the matching business entry in
 * step.
 */
package com.sq.sdk.cloudgame;

import com.zallevan.client.api.CloudAppEnv;

/**
 * 各环境的内置业务信息与域名，按 local、pro、pro_cluster 排列（CloudSdk.initProBusinessInfo 填入）。
 */
public final class ProHelper {
    /**
     * Slot order matches domainNames: local, pro, pro_cluster.
     */
    public static BusinessInfo[] businessInfos;
    public static String[] domainNames;

    /**
     * 替换某环境的域名；下标与 initImpl 一致：序号 0 为 local，3 为 pro，其它为 pro_cluster。
     */
    public static void updateDomainName(CloudAppEnv env, String domainName) {
        if (env == null || domainNames == null) {
            return;
        }
        int ordinal = env.ordinal();
        // Maps the enum ordinal to a slot: ordinal 0 goes to slot 0, ordinal 3 goes to slot 1, and
        // any other ordinal goes to slot 2. For example, ordinal 2 lands in slot 2.
        int index = ordinal == 0 ? 0 : (ordinal == 3 ? 1 : 2);
        // Skips the update when the array is shorter than the slot it needs.
        if (index >= domainNames.length) {
            return;
        }
        Log.d("ProHelper", "updateDomainName " + env + " " + domainName);
        domainNames[index] = domainName;
        // The business entry is updated only when that slot exists and is filled.
        if (businessInfos != null && index < businessInfos.length && businessInfos[index] != null) {
            businessInfos[index].domainName = domainName;
        }
    }
}

/*
 * Picks one entry from a pair of custom texts by the default locale's language.
 */
package com.sq.sdk.cloudgame.ui;

import java.util.Locale;

/**
 * 弹窗文案工具
 */
public class DialogUtils {

    /**
     * 自定义文案按 {中文, 英文} 成对给出：中文系统取第一个，其余取第二个，缺第二个时退回第一个。
     *
     * @return 没有自定义文案时为 null
     */
    public static String getDialogCustomizeDefineText(String[] texts) {
        if (texts == null || texts.length == 0) {
            return null;
        }
        // Example: {"确定", "OK"} gives "OK" on an English system, and {"确定"} gives "确定" everywhere.
        boolean chinese = "zh".equals(Locale.getDefault().getLanguage());
        if (chinese || texts.length < 2) {
            return texts[0];
        }
        return texts[1];
    }
}

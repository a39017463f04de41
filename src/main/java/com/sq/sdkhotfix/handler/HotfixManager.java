/*
 * Holds one Context for the hot-fix code. PatchRecordStore reads its SharedPreferences from
 * appContext with no null check, so init must run before any record is read or written.
 */
package com.sq.sdkhotfix.handler;

import android.content.Context;

/**
 * 热修复模块持有的应用上下文（补丁目录、记录与错误标志都在它的 files 目录下）
 */
public class HotfixManager {
    public static volatile HotfixManager instance;
    public volatile Context appContext;

    public static HotfixManager getInstance() {
        if (instance == null) {
            synchronized (HotfixManager.class) {
                if (instance == null) {
                    instance = new HotfixManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // A null context leaves the previously stored one in place.
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }
}

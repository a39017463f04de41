/*
 * Keeps a set of patch names, plus a time per name under the key {name}_installTime, in private
 * SharedPreferences. All three methods are synchronized on the single instance, so a
 * read-and-clear cannot interleave with a record.
 */
package com.sq.sdkhotfix.handler;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * 记录装过补丁的配置名（补丁目录名）与最近一次安装时间：启动时 HotFixUpdater 按配置名加载补丁，
 * 安装后的首次加载结果以安装时间为记录 id 写入安装结果日志
 */
public class PatchRecordStore {
    public static final String SP_NAME = "sq_hotfix_patch_records";
    public static final String KEY_NAMES = "patch_names";
    public static volatile PatchRecordStore instance;

    public static PatchRecordStore getInstance() {
        if (instance == null) {
            synchronized (PatchRecordStore.class) {
                if (instance == null) {
                    instance = new PatchRecordStore();
                }
            }
        }
        return instance;
    }

    private SharedPreferences preferences() {
        Context context = HotfixManager.getInstance().appContext;
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void record(String name) {
        Set<String> names = getNames();
        names.add(name);
        // Recording a name again keeps one entry in the set and overwrites its install time with
        // the current one. commit writes before the method returns.
        preferences().edit().putStringSet(KEY_NAMES, names).putLong(name + "_installTime", System.currentTimeMillis()).commit();
    }

    /**
     * 取出并清除 name 未报告的安装时间，没有时为 0
     */
    public synchronized long takeInstallTime(String name) {
        long time = preferences().getLong(name + "_installTime", 0);
        if (time > 0) {
            // Removing the time makes the next call return 0, so one install is reported once.
            preferences().edit().remove(name + "_installTime").commit();
        }
        return time;
    }

    public synchronized Set<String> getNames() {
        // Returns a copy, so record can add to it without changing the set the preferences handed
        // out.
        return new HashSet<>(preferences().getStringSet(KEY_NAMES, new HashSet<>()));
    }
}

package com.sq.sdkhotfix.handler;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * 记录装过补丁的配置名（补丁目录名），启动时 HotFixUpdater 按它加载补丁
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
        if (names.add(name)) {
            preferences().edit().putStringSet(KEY_NAMES, names).commit();
        }
    }

    public synchronized Set<String> getNames() {
        return new HashSet<>(preferences().getStringSet(KEY_NAMES, new HashSet<>()));
    }
}

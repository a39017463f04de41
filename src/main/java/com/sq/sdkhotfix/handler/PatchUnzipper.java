/*
 * Derives the patch name from the package file name and hands the unzip to
 * PatchTaskHandler.unzipPatchPkg, after making sure HotfixManager has a context.
 */
package com.sq.sdkhotfix.handler;

import android.content.Context;

import com.sq.sdkhotfix.listener.OnUnZipTaskListener;

import java.io.File;

/**
 * 单独的补丁包解压：补丁包以配置名命名（如 libUnionCloud.zip），解压到同名补丁目录
 */
public class PatchUnzipper extends PatchTaskHandler {
    public static PatchUnzipper instance;

    /**
     * @param zipPwd 不使用：补丁包是普通 zip（java.util.zip 不读加密条目），完整性由下载时的 md5 保证
     */
    public void unZipPatchPkg(Context context, String updatePkgPath, String zipPwd, OnUnZipTaskListener listener) {
        HotfixManager.getInstance().init(context);
        String name = updatePkgPath == null ? null : new File(updatePkgPath).getName();
        // Cuts at the last dot: a.b.zip gives a.b. A name whose only dot is its first character,
        // such as .zip, stays whole.
        if (name != null && name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        unzipPatchPkg(context, name, updatePkgPath, listener);
    }
}

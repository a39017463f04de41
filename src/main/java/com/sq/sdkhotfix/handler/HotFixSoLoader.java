/*
 * Installs native patch libraries found at files/{soDirName}/jni/{abi}/lib{name}.so, using the ABI
 * found when the object is built. loadSos first requires every listed file to exist. It then
 * either loads the files in place through loadFilesSo, or copies them into the private directory
 * getDir(soDirName). It reports the outcome both to the listener and as a returned event code.
 * In-place loads run on TaskExecutor. If one fails to link, that file is deleted and the library
 * is loaded by name instead. clearSoInFiles deletes the jni tree and checks the result with
 * checkSoFiles.
 */
package com.sq.sdkhotfix.handler;

import android.content.Context;
import android.text.TextUtils;

import com.zallevan.client.request.cpc.LibFileNames;
import com.sq.base.pub.SdkUtil;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.download.TaskExecutor;
import com.sq.sdkhotfix.listener.IHotFixListener;

import java.io.File;
import java.util.Arrays;


/**
 * so加载器
 */
public class HotFixSoLoader {

    public final String[] soNames;

    public final Context context;

    public final String filesDirPath; // 内部存储目录
    public final String soDirName; // so文件的内部存储目录
    /**
     * Device ABI from SdkUtil.getAbi. It is used as the folder under jni in every library path
     * built here.
     */
    public final String abi;

    public HotFixSoLoader(Context context, String soDirName, String[] soNames) {
        this.context = context;
        this.filesDirPath = context.getFilesDir().getAbsolutePath();
        this.soDirName = soDirName;
        this.soNames = soNames;
        abi = SdkUtil.getAbi(context);
    }

    /**
     * 作用：加载或拷贝补丁So库。
     *
     * @param isOverlay    true：直接加载files目录下的so 、false：把so拷贝到内部存储目录
     * @param listener     event 事件
     */
    public SdkHotFixEventCode loadSos(boolean isOverlay, IHotFixListener listener) {
        // A single missing library stops the call before any file is loaded or copied.
        if (!checkSoFiles()) { // so not found
            if (listener != null) {
                listener.onFixed(SdkHotFixEventCode.HOT_FIX_SO_NOT_FOUND, "so File not found");
            }
            return SdkHotFixEventCode.HOT_FIX_SO_NOT_FOUND;
        }
        String errorMsg = "";
        if (isOverlay){ // 直接加载files目录下的so
            // Returns as soon as the loads are scheduled. Only missing-file messages are sure to
            // be in this text.
            errorMsg = loadFilesSo(listener);
        }else {
            // 先从 files/下拷贝到 getDir(soDirName) 目录下
            File dir = context.getDir(soDirName, Context.MODE_PRIVATE);
            for (String soName : soNames) {
                File srcFile = new File(filesDirPath + "/" + soDirName + "/jni/" + abi + "/lib" + soName + ".so");
                File desFile = new File(dir, LibFileNames.join("lib", soName, ".so"));
                // An old copy is deleted first. The delete result is only logged, and copyFile
                // runs either way.
                if (desFile.exists()) {
                    boolean isDescFileDeleted = desFile.delete();
                    SdkUtil.logDebug("prepareToInternalStorage delete " + isDescFileDeleted);
                }
                boolean isOk = SdkUtil.copyFile(srcFile.getAbsolutePath(), desFile.getAbsolutePath());
                if (!isOk) {
                    errorMsg = new StringBuilder("copyFile error:").append(srcFile.getAbsolutePath()).append(" to ").append(desFile.getAbsolutePath()).toString();
                    // Copying stops at the first failure. Libraries copied before it stay in the
                    // target directory.
                    break;
                }
            }
        }
        // so补丁文件加载或拷贝出错
        if (!TextUtils.isEmpty(errorMsg)) {
            SdkUtil.logDebug("loadFilesSo error:" + errorMsg);
            if (listener != null) {
                // In overlay mode the listener may already have had HOT_FIX_SO_NOT_FOUND for each
                // missing file, and now also gets the failure code.
                listener.onFixed(isOverlay? SdkHotFixEventCode.HOT_FIX_LOAD_SO_FAIL: SdkHotFixEventCode.HOT_FIX_SET_SO_FAIL, errorMsg);
            }
            return isOverlay? SdkHotFixEventCode.HOT_FIX_LOAD_SO_FAIL: SdkHotFixEventCode.HOT_FIX_SET_SO_FAIL;
        }
        SdkUtil.logDebug("loadFilesSo success");
        if (listener != null) {
            listener.onFixed(isOverlay? SdkHotFixEventCode.HOT_FIX_LOAD_SO_SUCCESS: SdkHotFixEventCode.HOT_FIX_SET_SO_SUCCESS, "loadFilesSo success");
        }
        return isOverlay? SdkHotFixEventCode.HOT_FIX_LOAD_SO_SUCCESS: SdkHotFixEventCode.HOT_FIX_SET_SO_SUCCESS;
    }

    public final void loadLibrary(String soName, IHotFixListener listener) {
        SdkUtil.logDebug("loadLibsSo by name " + soName);
        // Returns before the library is loaded. The outcome reaches the listener only from the
        // executor's thread.
        TaskExecutor.execute(() -> {
            try {
                System.loadLibrary(soName);
                if (listener != null) {
                    listener.onFixed(SdkHotFixEventCode.HOT_FIX_LOAD_LIB_SO_SUCCESS, "loadLibsSo success :" + soName);
                }
            } catch (UnsatisfiedLinkError | Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFixed(SdkHotFixEventCode.HOT_FIX_LOAD_LIB_SO_FAIL, e.getMessage());
                }
            }
        });
    }

    public boolean clearSoInFiles() {
        SdkUtil.logDebug("clearSoInFiles");
        try {
            File soDir = new File(filesDirPath + "/" + soDirName + "/jni");
            SdkUtil.deleteDir(soDir);
            // Deletion counts as successful as soon as checkSoFiles finds any listed library
            // missing.
            if (checkSoFiles()) {
                SdkUtil.logDebug("so delete fail");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        SdkUtil.logDebug("so delete success");
        return true;
    }


    public final boolean checkSoFiles() {
        SdkUtil.logDebug("checkFileExist");
        // An empty soNames array leaves this true, because the loop never runs.
        boolean isExist = true;
        // 判断 当前设备 是否有 补丁so库
        for (String soName : soNames) {
            // /data/user/0/包名/files/{soDirName}/jni/{abi}/lib{soName}.so
            File soFile = new File(filesDirPath + "/" + soDirName + "/jni/" + abi + "/lib" + soName + ".so");
            if (!soFile.exists()) {
                SdkUtil.logDebug(new StringBuilder("so File not found:").append(soFile.getAbsolutePath()).toString());
                isExist = false;
                break;
            }
        }
        return isExist;
    }


    public final String loadFilesSo(IHotFixListener listener) {
        SdkUtil.logDebug(new StringBuilder("loadFilesSo ").append(Arrays.toString(soNames)).toString());
        StringBuilder errorMsg = new StringBuilder();
        for (String soName : soNames) {
            File soFile = new File(filesDirPath + "/" + soDirName + "/jni/" + abi + "/lib" + soName + ".so");
            if (soFile.exists()) {
                // Each load runs later on the executor. Text that loadSoFile appends after the
                // loop ends is not part of the returned string.
                TaskExecutor.execute(() -> this.loadSoFile(soFile, soName, listener, errorMsg));
            } else {
                SdkUtil.logDebug("File not found " + soName);
                if (listener != null) {
                    String msg = "so File not found :" + soName;
                    listener.onFixed(SdkHotFixEventCode.HOT_FIX_SO_NOT_FOUND, msg);
                }
                errorMsg.append("so File not found :").append(soName);
            }
        }
        return errorMsg.toString();
    }

    private void loadSoFile(File soFile, String soName, IHotFixListener listener, StringBuilder errorMsg) {
        try {
            SdkUtil.logDebug("loadFilesSo " + soFile.getAbsolutePath());
            System.load(soFile.getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            // 加载失败：删除补丁so，改为按名称加载系统中的库
            soFile.delete();
            loadLibrary(soName, listener);
            e.printStackTrace();
            errorMsg.append(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg.append(e.getMessage());
        }
    }
}

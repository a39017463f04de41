/*
 * Copies a packed data file into a folder under the app cache directory, then passes that copy's
 * path to native methods. The native methods load libraries from it, unpack it, look up single
 * entries or clear it. The source is an app asset (optionally under an ABI-named subfolder) or a
 * given file, and the copy happens in the constructor. activeFile stays null when the copy did not
 * produce the file. In that case load and the array form of pick do nothing, pick(name) returns
 * null, and clear only deletes the folder. enableLog sets the trace flag passed to every later
 * native call.
 */
package com.cylara.acsdk.vfs;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zallevan.client.request.cpc.PathUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * Android虚拟文件系统库
 */
public final class VFS
{
    // 内置本地缓存资源名
    public static String VFS_DAT = decodeName(new byte[]
            {});
    // 存储库文件夹名
    private static String cacheDirName = decodeName(new byte[]
            {});
    private final File baseDir; // 根目录
    /**
     * null means no usable data file; every native call is skipped.
     */
    private File activeFile; // 指定VFS文件
    private boolean logEnabled = false; // 日志是否打开

    /**
     * 对字符串字节进行简单偏移解码
     *
     * @param data 字节集
     * @return 字符串
     */
    private static String decodeName(byte[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            // The array is changed in place: each even-index byte is raised by 0x18 and each
            // odd-index byte by 0x20, wrapping within the byte range. new String then uses the
            // platform default charset.
            data[i] += ((i & 1) == 1 ? 0x20 : 0x18);
        }
        return new String(data);
    }

    private VFS(final Context context)
    {
        this.baseDir = new File(context.getCacheDir(), cacheDirName);
        this.baseDir.mkdirs();
    }

    public void enableLog(boolean enable)
    {
        logEnabled = enable;
    }

    public static VFS obtain(final Context context)
    {
        // The device's primary ABI selects the asset subfolder, joined to the data name with "/".
        return new VFS(context, Build.CPU_ABI, VFS_DAT);
    }

    public VFS(final Context context, final String abi, final String datName)
    {
        this(context);
        if (TextUtils.isEmpty(abi))
        {
            VFS.copyAsset(context, datName, this.baseDir);
        }
        else
        {
            VFS.copyAsset(context, PathUtils.join(abi, "/", datName), this.baseDir);
        }
        // copyAsset names its output after the last path segment of the asset path. This lookup
        // matches that file when datName has no folder part.
        File cachedFile = new File(this.baseDir, datName);
        this.activeFile = (cachedFile.exists()) ? cachedFile : null;
    }

    public VFS(final Context context, final File vfsFile)
    {
        this(context);
        // The copy result is ignored; the existence check below decides whether the instance is
        // usable.
        VFS.copyFile(vfsFile, this.baseDir);
        File cachedFile = new File(this.baseDir, vfsFile.getName());
        this.activeFile = (cachedFile.exists()) ? cachedFile : null;
    }

    /**
     * 载入指定库
     *
     * @param nameList 库名字集
     */
    public void load(final String[] nameList)
    {
        if (this.activeFile != null)
        {
            VFS.nativeLoadLibs(this.activeFile.getPath(), nameList, this.logEnabled);
        }
    }

    /**
     * 文件复制
     *
     * @param targetPath 目标路径文件夹
     */
    public void pick(final String[] nameList, final File targetPath)
    {
        if (this.activeFile != null)
        {
            // The whole data file is unpacked natively before the named files are copied from the
            // cache folder. Names not found there are skipped by copyFile, which returns false for
            // them.
            VFS.nativeUnpack(this.activeFile.getPath(), this.logEnabled);
            for (String fname : nameList)
            {
                VFS.copyFile(new File(this.baseDir, fname), targetPath);
            }
        }
    }

    /**
     * 回收
     */
    public void clear()
    {
        if (this.activeFile != null)
        {
            VFS.nativeClear(this.activeFile.getPath(), this.logEnabled);
            // Clearing the reference turns every later call on this instance into a no-op.
            this.activeFile = null;
        }
        // 删除缓存目录
        this.baseDir.delete();
    }

    /**
     * 文件选取
     *
     * @param name 文件名
     * @return 目标文件
     */
    public File pick(final String name)
    {
        final String path;
        if (this.activeFile != null)
        {
            path = VFS.nativePick(this.activeFile.getPath(), name, this.logEnabled);
        }
        else
        {
            path = null;
        }
        // A null or empty native result gives null rather than a File.
        return !TextUtils.isEmpty(path) ? new File(path) : null;
    }

    /**
     * 复制文件到目标文件夹
     *
     * @param srcFile   源文件
     * @param targetDir 目标文件夹
     */
    private static boolean copyFile(File srcFile, File targetDir)
    {
        // Directories and missing sources are refused. The copy keeps the source file name and
        // overwrites any existing file of that name in targetDir.
        if (srcFile.isDirectory() || !srcFile.exists())
        {
            return false;
        }
        else
        {
            FileChannel ichannel = null;
            FileChannel ochannel = null;
            try
            {
                if (!targetDir.exists())
                {
                    if (!targetDir.mkdirs())
                    {
                        return false;
                    }
                }

                File childFile = new File(targetDir, srcFile.getName());
                ichannel = new FileInputStream(srcFile).getChannel();
                ochannel = new FileOutputStream(childFile).getChannel();

                ochannel.transferFrom(ichannel, 0, ichannel.size());
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            finally
            {
                closeQuietly(ichannel);
                closeQuietly(ochannel);
            }
        }
        return true;
    }

    /**
     * 将assets中filePath对应的文件复制到desc目录下
     *
     * @param context  应用上下文对象
     * @param filePath assets路径下的文件
     * @param desc     目标文件夹
     * @return boolean 文件拷贝成功返回true，否则返回false
     */
    private static boolean copyAsset(final Context context, final String filePath, final File desc)
    {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try
        {
            final File outFile;
            // The asset is opened before anything is written, so a missing asset fails with an
            // IOException and creates no output file.
            inputStream = context.getAssets().open(filePath);
            if (desc.exists() || desc.mkdirs())
            {
                outFile = new File(desc, new File(filePath).getName());
                outputStream = new FileOutputStream(outFile);
            }
            else
            {
                return false;
            }
            byte[] buf = new byte[256 * 1024]; // byte缓冲字符串
            int len;
            // Copies in 256 KB blocks until read returns -1 at the end of the asset.
            while ((len = inputStream.read(buf)) > 0)
            {
                outputStream.write(buf, 0, len);
            }
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return false;
    }

    private static native boolean nativeLoadLibs(final String path, final String[] filter, boolean traceLog);

    private static native boolean nativeUnpack(final String path, boolean traceLog);

    private static native String nativePick(String path, String name, boolean traceLog);

    private static native boolean nativeClear(String path, boolean traceLog);

    /**
     * Ignores null and only logs close failures, so cleanup in finally never throws.
     */
    private static void closeQuietly(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Checks a message payload and hands its url and file name to PubUtils.startSystemDownload,
 * returning that call's result.
 */
package com.sq.base.pub;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

/**
 * 云机推送的 fetchTelriBexFile 消息：用系统下载器把文件拉到本地
 */
public class FetchFileHelper {
    private static final String TAG = "FetchFileHelper";

    /**
     * data 需带 "url"，"fileName" 缺省时取 url 的最后一段。
     *
     * @return 系统下载任务 id，未下载时为 -1
     */
    public static long fetchFile(Context context, JSONObject data) {
        // A null context or payload returns -1 before any download starts.
        if (context == null || data == null) {
            Log.d(TAG, "fetchFile, context or data is null");
            return -1;
        }
        String url = data.optString("url");
        if (TextUtils.isEmpty(url)) {
            Log.d(TAG, "fetchFile, url is empty " + data);
            return -1;
        }
        String fileName = data.optString("fileName");
        if (TextUtils.isEmpty(fileName)) {
            // For example, a url ending in /files/a.apk?x=1 gives a.apk, since the query is not
            // part of the path. A url without a path gives null.
            fileName = Uri.parse(url).getLastPathSegment();
        }
        Log.d(TAG, "fetchFile " + fileName + " from " + url);
        return PubUtils.startSystemDownload(context, url, fileName, fileName, url);
    }
}

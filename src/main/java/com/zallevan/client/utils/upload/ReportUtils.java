/*
 * Reports launch milestones to TraceReporter and posts files over HTTP. onLaunch stores the launch
 * time per userPhoneId in launchTimes. onConnected and onFirstFrame then report the milliseconds
 * since that time as "costTime", or -1 when no launch was recorded for the id. Entries are
 * replaced by a later launch of the same id but never removed. uploadFile builds a multipart
 * request on a TaskExecutor thread, shares one OkHttpClient created on first use, and calls the
 * listener on that same worker thread.
 */
package com.zallevan.client.utils.upload;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.trace.TraceReporter;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Reports a session's milestones (launch, connected, first frame, with the time since launch) and
 * uploads a file of the session to the storage url it was given.
 */
public class ReportUtils {
    private static final String TAG = "ReportUtils";
    /**
     * Holds elapsedRealtime values, which wall-clock changes do not affect.
     */
    private static final Map<String, Long> launchTimes = new ConcurrentHashMap<>();
    private static volatile OkHttpClient httpClient;

    public static void onLaunch(Bundle bundle, String message) {
        String userPhoneId = bundle == null ? null : bundle.getString("userPhoneId");
        if (!TextUtils.isEmpty(userPhoneId)) {
            // A missing bundle or id still reports the launch but records no time, so later steps
            // for that id report a cost of -1.
            launchTimes.put(userPhoneId, SystemClock.elapsedRealtime());
        }
        TraceReporter.getInstance().report(bundle, "onLaunch", 200L, message == null ? "launch" : message);
    }

    public static void onConnected(String userPhoneId) {
        reportStep(userPhoneId, "onConnected");
    }

    public static void onFirstFrame(String userPhoneId) {
        reportStep(userPhoneId, "onFirstFrame");
    }

    private static void reportStep(String userPhoneId, String step) {
        Bundle bundle = new Bundle();
        bundle.putString("userPhoneId", userPhoneId);
        // ConcurrentHashMap rejects null keys, which is why the id is checked before get.
        Long launchTime = userPhoneId == null ? null : launchTimes.get(userPhoneId);
        // Example: a launch at 10000 ms and a first frame at 12500 ms give a cost of 2500.
        long cost = launchTime == null ? -1 : SystemClock.elapsedRealtime() - launchTime;
        bundle.putLong("costTime", cost);
        TraceReporter.getInstance().report(bundle, step, 200L, "cost " + cost + "ms");
    }

    /**
     * Posts the file as multipart form data ("file", "dir", "name", "type", "submit") to url, off
     * the calling thread; the listener gets the response body, or the error.
     */
    public static void uploadFile(String path, String remoteDir, String remoteName, String url,
                                  FileMimeType type, boolean submit, IRequestListener listener) {
        TaskExecutor.getInstance().execute(() -> {
            // A null path becomes an empty File, which fails the isFile check below and reaches
            // the listener as an error.
            File file = new File(path == null ? "" : path);
            try {
                if (!file.isFile() || TextUtils.isEmpty(url)) {
                    throw new IllegalArgumentException("no file " + path + " or no url " + url);
                }
                // The same name serves as the file part's filename and as the "name" field. An
                // empty remoteName falls back to the local file name.
                String name = TextUtils.isEmpty(remoteName) ? file.getName() : remoteName;
                MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("file", name,
                                RequestBody.create(MediaType.parse("application/octet-stream"), file))
                        .addFormDataPart("name", name)
                        .addFormDataPart("submit", String.valueOf(submit));
                if (!TextUtils.isEmpty(remoteDir)) {
                    body.addFormDataPart("dir", remoteDir);
                }
                if (type != null) {
                    body.addFormDataPart("type", type.toString());
                }
                // Created by the first upload and reused by later ones.
                if (httpClient == null) {
                    httpClient = new OkHttpClient();
                }
                // try-with-resources closes the response, which releases its connection.
                try (Response response = httpClient.newCall(new Request.Builder().url(url).post(body.build()).build()).execute()) {
                    // The body is read once, and that text serves both the success and the error
                    // callback.
                    String result = response.body() == null ? "" : response.body().string();
                    Log.info(TAG, "uploadFile " + name + " -> " + response.code());
                    if (listener == null) {
                        return;
                    }
                    if (response.isSuccessful()) {
                        listener.onSuccess(result);
                    } else {
                        // A non-2xx reply reaches the listener as the code and body, for example
                        // "404 not found".
                        listener.onError(response.code() + " " + result);
                    }
                }
            } catch (Exception e) {
                Log.error(TAG, "uploadFile " + path + " error " + e);
                if (listener != null) {
                    // Covers a missing file or url, network failures and body read errors.
                    // getMessage can be null here.
                    listener.onError(e.getMessage());
                }
            }
        });
    }
}

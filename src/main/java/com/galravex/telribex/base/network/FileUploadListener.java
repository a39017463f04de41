/*
 * Pairs a target URL with a CallBack so that an ImageUploadTask upload carries both through its
 * UploadCallback.
 */
package com.galravex.telribex.base.network;

import com.urlhttp.CallBack;

import sdk.common.ImageUploadTask;

public final class FileUploadListener implements ImageUploadTask.UploadCallback {

    public final String   url;
    public final CallBack back;

    public FileUploadListener(String url, CallBack back) {
        this.url = url;
        this.back = back;
    }
}

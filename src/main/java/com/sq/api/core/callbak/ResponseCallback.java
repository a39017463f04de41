/*
 * Single-method callback that receives an HttpResponse when an asynchronous request finishes.
 */
package com.sq.api.core.callbak;

import com.sq.api.core.HttpResponse;

/**
 * 异步请求的结果回调
 */
public interface ResponseCallback {
    void onResponse(HttpResponse response);
}

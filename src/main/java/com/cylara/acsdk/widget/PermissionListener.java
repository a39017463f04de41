package com.cylara.acsdk.widget;

/**
 * Answers a permission request with the permissions granted or denied.
 */
public interface PermissionListener {
    void permissionGranted(String[] permissions);

    void permissionDenied(String[] permissions);
}

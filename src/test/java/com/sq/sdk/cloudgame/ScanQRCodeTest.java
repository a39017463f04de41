/*
 * Checks that CloudSdk.startScanQRCode, called from the example host, first asks for the camera
 * permission. Once the permission is granted, the same call starts CaptureActivity for a result.
 * The scanner is built from that intent, must reach RESUMED and must finish on back. Both
 * controllers are torn down at the end.
 */
package com.sq.sdk.cloudgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import com.king.zxing.CaptureActivity;
import com.sq.sdk.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The example host opens the QR scanner through CloudSdk once the camera permission is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanQRCodeTest {

    @Test
    public void scannerOpensWithCameraPermissionAndFinishesOnBack() {
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        CloudSdk.getInstance().startScanQRCode(host.get(), 7);
        // Without the permission, the call only requests it, and the first requested permission
        // must be CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(host.get()).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(host.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The same call with request code 7 now starts the scanner for a result.
        CloudSdk.getInstance().startScanQRCode(host.get(), 7);
        Intent started = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the intent, so the scanner is built from it and set up to the
        // resumed state.
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class, started).setup();
        assertEquals(Lifecycle.State.RESUMED, scanner.get().getLifecycle().getCurrentState());

        scanner.get().onBackPressed();
        assertTrue(scanner.get().isFinishing());
        // Both activities are taken through pause, stop and destroy, so neither is left running
        // after the test.
        scanner.pause().stop().destroy();
        host.pause().stop().destroy();
    }
}

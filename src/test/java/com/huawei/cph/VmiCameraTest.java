/*
 * Feeds VmiCamera's device callback a hand-built open-preview request and checks that its values
 * reach cameraOnOpened and that the camera id is recorded. The application context is installed
 * and the SDK natives are loaded first. An anonymous subclass then copies the four cameraOnOpened
 * arguments into an array for the assertion.
 */
package com.huawei.cph;

import static org.junit.Assert.assertEquals;

import com.cylara.acsdk.AcsSdk;
import com.cylara.utils.AppContext;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VmiCameraTest {

    @Test
    public void openPreviewRequestReachesTheCamera() {
        AppContext.init(RuntimeEnvironment.getApplication());
        AcsSdk.loadNatives();
        final int[] opened = new int[4];
        VmiCamera camera = new VmiCamera() {
            @Override
            public void cameraOnOpened(int cameraId, int previewWidth, int previewHeight, int rotation) {
                opened[0] = cameraId;
                opened[1] = previewWidth;
                opened[2] = previewHeight;
                opened[3] = rotation;
            }

            @Override
            public void cameraOnClosed() {
            }

            @Override
            public String getCameraCapabilities(int cameraId) {
                return null;
            }
        };
        // Four shorts, two ints and three shorts take 8 + 8 + 6 = 22 bytes, so the buffer is
        // filled exactly; ByteBuffer writes big-endian by default.
        ByteBuffer request = ByteBuffer.allocate(22);
        request.putShort((short) 1).putShort((short) 4).putShort((short) 1).putShort((short) 1)
                .putInt(22).putInt(0).putShort((short) 1280).putShort((short) 720).putShort((short) 90);
        // flip sets the limit to 22 and the position back to 0, so the callback reads the request
        // from its start.
        request.flip();

        camera.vmiDeviceCallback(request);

        assertEquals("1,1280,720,90", opened[0] + "," + opened[1] + "," + opened[2] + "," + opened[3]);
        // The id 1 that reached cameraOnOpened is also what getCameraId reports for this camera
        // afterwards.
        assertEquals(1, VmiCamera.getCameraId(camera));
    }
}

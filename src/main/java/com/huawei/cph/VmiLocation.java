/*
 * Feeds location data to the native side as device type 4. GPS fixes and cell data arrive through
 * sendFrame or sendCellLocation and are stored as text fragments. Only when both are present is
 * their concatenation injected as a FrameData message. init sends an enable command after native
 * setup succeeds, and deinit sends a disable command before teardown. Enable and disable messages
 * arriving from the peer call onEnable and onDisable and get no reply.
 */
package com.huawei.cph;

import android.text.TextUtils;

import com.zallevan.client.api.StringInfoLogHelper;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.utils.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public abstract class VmiLocation extends VmiDevice {

    /**
     * A fragment like "longitude=1.00000:latitude=2.00000"; cellInfo always starts with ':', so
     * the two join directly.
     */
    private String gpsInfo;
    private String cellInfo;

    public VmiLocation() {
        super("VmiLocation", 4);
    }

    @Override
    public boolean init(int windowId) {
        if (super.init(windowId)) {
            sendEnableCommand();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void deinit() {
        sendDisableCommand();
        super.deinit();
    }

    /**
     * For example, that GPS text plus ":cell_type=GSM:mcc=1:mnc=2:lac=3:cid=4" is sent as one
     * string. If either part is missing, nothing is sent and false is returned.
     */
    private boolean sendLocation() {
        if (!TextUtils.isEmpty(gpsInfo) && !TextUtils.isEmpty(cellInfo)) {
            String location=gpsInfo+cellInfo;
            Log.info(TAG,location);
            return injectData(ByteBuffer.wrap(location.getBytes()));
        }
        return false;
    }

    private boolean sendDisableCommand() {
        // This is a header-only message whose constructor sets length 16, so 16 bytes hold it and
        // flip makes exactly those bytes readable.
        ByteBuffer buffer = ByteBuffer.allocateDirect(16);
        VmiProto packet = new DisableLocation();
        packet.cameraId = 0;
        packet.writeTo(buffer);
        ((Buffer) buffer).flip();
        return VmiDevice.nativeSend(deviceType, buffer);
    }

    private boolean sendEnableCommand() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(16);
        VmiProto packet = new EnableLocation();
        packet.cameraId = 0;
        packet.writeTo(buffer);
        ((Buffer) buffer).flip();
        return VmiDevice.nativeSend(deviceType, buffer);
    }

    @Override
    public boolean sendFrame(AcsInput.SensorSample sample) {
        // values[1] and values[2] become longitude and latitude rounded to five decimals;
        // Locale.ROOT forces '.' as the separator, so 1.234567 prints as 1.23457.
        if (sample.sensorType == 100) {
            gpsInfo = String.format(Locale.ROOT, "longitude=%.5f:latitude=%.5f", sample.values[1], sample.values[2]);
            StringInfoLogHelper.appendAndLogInfo(new StringBuilder("[mGpsInfo]"), gpsInfo, TAG);
            return sendLocation();
        } else if (sample.sensorType == 101) {
            // values[1] to values[4] are truncated to int and become mcc, mnc, lac and cid.
            cellInfo = String.format(":cell_type=GSM:mcc=%d:mnc=%d:lac=%d:cid=%d", (int) sample.values[1], (int) sample.values[2], (int) sample.values[3], (int) sample.values[4]);
            StringInfoLogHelper.appendAndLogInfo(new StringBuilder("[mBsInfo]"), cellInfo, TAG);
            return sendLocation();
        }
        // Other sensor types are ignored.
        return false;
    }

    public abstract void onEnable();

    public abstract void onDisable();

    @Override
    public VmiProto createProto(int optType) {
        switch (optType) {
            case 0:
                return new EnableLocation();
            case 1:
                return new DisableLocation();
            default:
                return null;
        }
    }

    @Override
    public VmiProto createFrameData(ByteBuffer payload) {
        return new FrameData(payload);
    }

    public static class FrameData extends VmiProto {
        public final ByteBuffer payload;

        public FrameData(ByteBuffer src) {
            devType = 4;
            optType = 2;
            version = 1;
            cameraId = 0;
            // slice gives the payload its own position, so writing it leaves the caller's buffer
            // position untouched.
            payload = src.slice();
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            length = payload.remaining() + 16;
            super.writeTo(buffer);
            ((Buffer) buffer.put(payload)).flip();
        }
    }

    public class EnableLocation extends VmiProto {
        public short result;

        public EnableLocation() {
            devType = 4;
            optType = 0;
            version = 1;
            cameraId = 0;
            length = 16;
        }

        @Override
        public String describeResponse() {
            return this + "," + result;
        }

        @Override
        public void readFrom(ByteBuffer request) {
            super.readFrom(request);
            // Receiving this message calls onEnable during readFrom, before vmiDeviceCallback asks
            // for a reply.
            onEnable();
        }

        @Override
        public int encode(ByteBuffer response) {
            // Returning 0 tells vmiDeviceCallback to send nothing back.
            return 0;
        }
    }

    public class DisableLocation extends VmiProto {
        public short result;

        public DisableLocation() {
            devType = 4;
            optType = 1;
            version = 1;
            cameraId = 0;
            length = 16;
        }

        @Override
        public String describeResponse() {
            return this + "," + result;
        }

        @Override
        public void readFrom(ByteBuffer request) {
            super.readFrom(request);
            // Receiving this message calls onDisable during readFrom; encode then returns 0, so no
            // reply follows.
            onDisable();
        }

        @Override
        public int encode(ByteBuffer response) {
            return 0;
        }
    }

    public boolean sendCellLocation(String info) {
        // Normalizes to the same form sendFrame builds: "mcc=1" becomes ":cell_type=GSM:mcc=1",
        // while "cell_type=X:mcc=1" only gains the leading ':'.
        cellInfo = info.startsWith(":") ? info : ":" + info;
        if (!info.contains("cell_type=")) {
            cellInfo = ":cell_type=GSM" + cellInfo;
        }
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder("[mBsInfo-2]"), cellInfo, TAG);
        return sendLocation();
    }

}

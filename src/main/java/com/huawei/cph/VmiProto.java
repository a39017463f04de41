package com.huawei.cph;

import java.nio.ByteBuffer;

/**
 * One VMI message. The 16-byte big-endian header holds version (0), optType (2), devType (4),
 * cameraId (6), the total length with header (8) and 4 reserved bytes (12). A request answers
 * nothing unless its class encodes a response.
 */
public class VmiProto {
    public short version;
    public short optType;
    public short devType;
    public short cameraId;
    public int length;

    public void writeTo(ByteBuffer buffer) {
        buffer.putShort(version);
        buffer.putShort(optType);
        buffer.putShort(devType);
        buffer.putShort(cameraId);
        buffer.putInt(length);
        buffer.putInt(0);
    }

    public void readFrom(ByteBuffer buffer) {
        version = buffer.getShort();
        optType = buffer.getShort();
        devType = buffer.getShort();
        cameraId = buffer.getShort();
        length = buffer.getInt();
        buffer.getInt();
    }

    /**
     * Writes the response into buffer and returns its end position, or 0 for no response.
     */
    public int encode(ByteBuffer buffer) {
        return 0;
    }

    public String describeRequest() {
        return toString();
    }

    public String describeResponse() {
        return toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[dev=" + devType + ",opt=0x" + Integer.toHexString(optType & 0xFFFF)
                + ",ver=" + version + ",camera=" + cameraId + ",len=" + length + "]";
    }
}

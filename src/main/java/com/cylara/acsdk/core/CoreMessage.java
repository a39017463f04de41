package com.cylara.acsdk.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A chunk message: 2-byte type, 4-byte length (of everything after the type), 4-byte header
 * length, the JSON header, then the payload. The header is also kept as the frame's extra.
 */
public class CoreMessage extends Frame {
    public int type;
    public String header;

    public CoreMessage parse(ByteBuffer buffer) {
        int start = buffer.position();
        type = buffer.getShort(start);
        int headerLength = buffer.getInt(start + 6);
        byte[] headerBytes = new byte[headerLength];
        buffer.position(start + 10);
        buffer.get(headerBytes);
        header = new String(headerBytes, StandardCharsets.UTF_8);
        extra = header;
        length = buffer.remaining();
        data = new byte[length];
        offset = 0;
        buffer.get(data);
        return this;
    }
}

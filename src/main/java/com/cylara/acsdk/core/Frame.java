package com.cylara.acsdk.core;

/**
 * A slice of bytes with optional JSON text in extra. An empty frame ends a file transfer.
 */
public class Frame {
    public byte[] data;
    public int offset;
    public int length;
    public String extra;
}

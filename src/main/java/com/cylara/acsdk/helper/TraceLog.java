/*
 * Buffers timestamped trace lines in a process-wide singleton and hands them to a listener once
 * per session. Lines are recorded only while a listener is set. start clears the buffer and
 * re-arms flushing, and flush passes the buffer to the listener with an error code and then
 * empties it.
 */
package com.cylara.acsdk.helper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;


public final class TraceLog {
    private final List<String> lines;
    private boolean flushed;
    private final SimpleDateFormat timeFormat;
    private Listener listener;

    public static interface Listener {
        public void onFlush(int errorCode, List<String> lines);
    }

    public static class Holder {
        /**
         * Created on the first call to getInstance, when the holder class is loaded.
         */
        public static final TraceLog INSTANCE = new TraceLog();
    }

    public static TraceLog getInstance() {
        return Holder.INSTANCE;
    }

    private TraceLog() {
        this.timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        this.lines = Collections.synchronizedList(new LinkedList<>());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        lines.clear();
        flushed = false;
        log("TraceLog start ...");
    }

    public synchronized void log(String line) {
        // Without a listener the line is dropped, not kept for later.
        if (listener != null) {
            lines.add(new StringBuilder("[").append(timeFormat.format(new Date())).append("] ").append(line).toString());
        }
    }

    public synchronized void log(String format, Object ... args) {
        if (listener != null) {
            lines.add(new StringBuilder("[").append(timeFormat.format(new Date())).append("] ").append(String.format(format, args)).toString());
        }
    }

    public void flush(int errorCode) {
        Listener current = listener;
        // Only the first flush after start reaches the listener. Later calls do nothing until
        // start is called again.
        if (current != null && !flushed) {
            flushed = true;
            // The listener receives the live list, which is cleared as soon as onFlush returns, so
            // the listener must copy any lines it wants to keep.
            current.onFlush(errorCode, lines);
            lines.clear();
        }
    }
}

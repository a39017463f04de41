/*
 * Base for modules that run onLoop repeatedly on a dedicated thread. open stops any running loop,
 * stores the bundle and calls onPrepare; begin calls start and launches the loop thread. close
 * clears the running flag and waits up to one second for the thread, and release closes and then
 * calls onRelease.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;

import com.cylara.utils.Log;

/**
 * A capture source with its own loop thread: open() configures and prepares it, begin() starts it
 * and runs onLoop() until closed. A failing loop ends the thread.
 */
public abstract class ThreadedSource implements MediaManager.Module {
    public final String tag;
    public final int trackId;
    public final MediaEndpoint endpoint;
    public Bundle params;
    /**
     * Volatile so the loop thread sees close clearing it; the loop ends after the current onLoop
     * returns.
     */
    private volatile boolean running;
    private Thread thread;

    public ThreadedSource(String tag, int trackId, MediaEndpoint endpoint) {
        this.tag = tag;
        this.trackId = trackId;
        this.endpoint = endpoint;
    }

    public void configure(Bundle bundle) {
        params = bundle;
    }

    public abstract void onPrepare();

    public abstract void onLoop();

    public void onRelease() {
    }

    public void start() {
    }

    @Override
    public int getTrackId() {
        return trackId;
    }

    @Override
    public synchronized void open(Bundle bundle) {
        close();
        configure(bundle);
        onPrepare();
    }

    @Override
    public synchronized void begin() {
        // A second begin does nothing while a thread is recorded, including one whose loop already
        // ended on an exception, until close clears it.
        if (thread != null) {
            return;
        }
        start();
        running = true;
        thread = new Thread(() -> {
            try {
                while (running) {
                    onLoop();
                }
            } catch (Exception e) {
                Log.error(tag, "loop: " + e);
            }
        }, tag);
        thread.start();
    }

    @Override
    public synchronized void close() {
        running = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void release() {
        close();
        onRelease();
    }
}

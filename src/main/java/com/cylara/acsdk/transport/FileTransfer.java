package com.cylara.acsdk.transport;

/**
 * File transfers over a transport.
 */
public final class FileTransfer {
    private FileTransfer() {
    }

    /**
     * Progress of one file, named by its uid.
     */
    public interface Callback {
        void onOpen(String uid, String path);

        void onProgress(String uid, int percent);

        void onComplete(String uid, String path);

        void onError(String uid, Exception e);
    }
}

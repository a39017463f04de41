package com.zallevan.client.api;

/**
 * Kind of file uploaded to a cloud device. The action travels in the upload metadata and tells
 * the device what to do with the file; records store the constant name.
 */
public enum FileMimeType {

    APK("install"),

    IMAGE("image"),

    FILES("file");

    private final String action;

    FileMimeType(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}

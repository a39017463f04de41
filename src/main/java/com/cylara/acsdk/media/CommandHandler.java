package com.cylara.acsdk.media;

/**
 * A named command that a media module accepts through invoke.
 */
public interface CommandHandler {
    void handle(Object arg);
}

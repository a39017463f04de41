package com.cylara.acsdk;

import android.os.Bundle;

import com.cylara.acsdk.media.MediaManager;

/**
 * Launch arguments: save() takes the client-side options when launch() is called, apply() hands
 * the player config over when the launch runs. Keys that are absent keep the earlier value, but
 * the room is each launch's own.
 */
public final class LaunchArgs {
    public static class Options {
        public long launchDelay;
        public boolean forceSyncMode;
        public boolean disableRotation;
        public boolean glesYuv;
        public boolean softInput = true;
        public boolean nativeOrientation;
        public int pauseOption = 3;
        public int renderMode = MediaManager.SURFACE_VIEW_PLAYER;
        public boolean helperRefresh;
        public boolean recordViewMode;
        public boolean progressBarDisabled;
        public boolean rawRecord;
        /**
         * The shared room this launch joins; null when the session is not a room.
         */
        public String roomId;
    }

    private LaunchArgs() {
    }

    public static void save(Bundle args) {
        Options options = AcsSdk.getInstance().getOptions();
        options.launchDelay = args.getLong("launchDelay", options.launchDelay);
        options.forceSyncMode = args.getBoolean("forceSyncMode", options.forceSyncMode);
        options.disableRotation = args.getBoolean("disableRotation", options.disableRotation);
        options.glesYuv = args.getBoolean("glesYuv", options.glesYuv);
        options.softInput = args.getBoolean("softInput", options.softInput);
        options.nativeOrientation = args.getBoolean("nativeOrientation", options.nativeOrientation);
        options.pauseOption = args.getInt("pauseOption", options.pauseOption);
        options.renderMode = args.getInt("renderMode", options.renderMode);
        options.helperRefresh = args.getBoolean("helperRefresh", options.helperRefresh);
        options.recordViewMode = args.getBoolean("recordViewMode", options.recordViewMode);
        options.progressBarDisabled = args.getBoolean("progressBarDisabled", options.progressBarDisabled);
        options.rawRecord = args.getBoolean("rawRecord", options.rawRecord);
        options.roomId = args.getString("userDeviceShareRoomId");
    }

    public static void apply(Bundle args) {
        AcsSdk.getConfig().load(args);
    }
}

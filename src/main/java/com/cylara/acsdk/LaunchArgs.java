package com.cylara.acsdk;

import android.os.Bundle;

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
        public int renderMode = 101;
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
        Options o = AcsSdk.getInstance().getOptions();
        o.launchDelay = args.getLong("launchDelay", o.launchDelay);
        o.forceSyncMode = args.getBoolean("forceSyncMode", o.forceSyncMode);
        o.disableRotation = args.getBoolean("disableRotation", o.disableRotation);
        o.glesYuv = args.getBoolean("glesYuv", o.glesYuv);
        o.softInput = args.getBoolean("softInput", o.softInput);
        o.nativeOrientation = args.getBoolean("nativeOrientation", o.nativeOrientation);
        o.pauseOption = args.getInt("pauseOption", o.pauseOption);
        o.renderMode = args.getInt("renderMode", o.renderMode);
        o.helperRefresh = args.getBoolean("helperRefresh", o.helperRefresh);
        o.recordViewMode = args.getBoolean("recordViewMode", o.recordViewMode);
        o.progressBarDisabled = args.getBoolean("progressBarDisabled", o.progressBarDisabled);
        o.rawRecord = args.getBoolean("rawRecord", o.rawRecord);
        o.roomId = args.getString("userDeviceShareRoomId");
    }

    public static void apply(Bundle args) {
        AcsSdk.getConfig().load(args);
    }
}

package com.zallevan.client.player;

/**
 * 播放器状态查询
 */
public final class PlayerController {

    private PlayerController() {
    }

    public static class Holder {
        private static final PlayerController INSTANCE = new PlayerController();
    }

    public static PlayerController getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * While a session streams, the device's current files are backed up before a restore.
     */
    public boolean needBackup() {
        return AcsPlayerService.getInstance().isPlaying();
    }
}

package com.zallevan.client.player;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State of the current streaming session (running, failed, terminated) and the calls that reach
 * the running player through AcsPlayerService and the player's message channel.
 */
public final class PlayerSession {
    private static final String TAG = "PlayerSession";

    private volatile boolean running;
    private volatile boolean failed;
    private volatile boolean reconnecting;
    private volatile boolean terminationHandled;

    private PlayerSession() {
    }

    public static class Holder {
        private static final PlayerSession INSTANCE = new PlayerSession();
    }

    public static PlayerSession getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * A new launch: the session runs and nothing failed or terminated yet.
     */
    public void reset() {
        Log.info(TAG, "reset");
        running = true;
        failed = false;
        reconnecting = false;
        terminationHandled = false;
    }

    public boolean isLaunching() {
        return AcsPlayerService.getInstance().isLaunching();
    }

    public boolean hasActiveSession() {
        return running && !failed && !AcsPlayerService.getInstance().isIdleOrEnded();
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * prepareLaunch passes false: the attempt that follows is a launch of its own, so its
     * termination is handled again.
     */
    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
        if (!reconnecting) {
            terminationHandled = false;
        }
    }

    public boolean isTerminationHandled() {
        return terminationHandled;
    }

    public void handleTermination(int code, String msg) {
        Log.info(TAG, "handleTermination code " + code + ", msg " + msg + ", reconnecting " + reconnecting);
        terminationHandled = true;
        CloudAppClientInternal.callbackFailure(code, msg);
    }

    public void handleExtraMessage(JSONObject message) {
        AcsPlayerService.getInstance().onPlayerData(message);
    }

    public void closeRoom() {
        AcsPlayerService.getInstance().closeRoom();
    }

    /**
     * cause tells who asked (2 the UI, 3 anything else); the player reports it back through
     * handlePlayerPause.
     */
    public void setPlaying(boolean playing, int cause) {
        AcsPlayerService.getInstance().pause(!playing, cause);
    }

    public void setOption(int key, Object value) {
        sendAction("setOption", "key", key, "value", value);
    }

    public void dispatch(String key, String value, String svn) {
        sendAction(key, "value", value, "svn", svn);
    }

    public void dispatchIndexed(String key, String value, int track, String svn) {
        sendAction(key, "value", value, "track", track, "svn", svn);
    }

    public void dispatchArgs(String key, String... args) {
        sendAction(key, "args", toArray(args));
    }

    /**
     * The first value names the action, the rest are its arguments.
     */
    public void dispatchValues(String... values) {
        if (values == null || values.length == 0) {
            return;
        }
        String[] args = new String[values.length - 1];
        System.arraycopy(values, 1, args, 0, args.length);
        dispatchArgs(values[0], args);
    }

    public void sendArgs(String key, String... args) {
        dispatchArgs(key, args);
    }

    private static JSONArray toArray(String... args) {
        JSONArray array = new JSONArray();
        if (args != null) {
            for (String arg : args) {
                array.put(arg);
            }
        }
        return array;
    }

    private static void sendAction(String action, Object... keyValues) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", action);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                object.putOpt((String) keyValues[i], keyValues[i + 1]);
            }
            AcsAdapter.getInstance().sendMessage(object);
        } catch (Exception e) {
            ExceptionLogUtils.logException(e, TAG);
        }
    }
}

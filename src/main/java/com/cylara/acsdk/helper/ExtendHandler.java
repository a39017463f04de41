/*
 * Routes JSON control messages to handlers keyed by their "action" string, and builds outgoing
 * action messages for the adapter. Each instance fills its callback map when it is constructed.
 * dispatch and onFileMessage parse the incoming text, look up the action, run the matching
 * callback and log any exception. The built-in callbacks forward sensor and location events, log
 * app and platform messages, switch input from room permissions, and apply a frame aspect or
 * reload a profile; the last two end with a video refresh. Each static sender wraps its arguments
 * in a JSON object with a fixed action name and passes it to the adapter singleton.
 */
package com.cylara.acsdk.helper;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zallevan.client.player.ExceptionLogUtils;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.media.JsonCallback;
import com.cylara.acsdk.sensor.SensorController;
import com.cylara.utils.CryptoUtil;
import com.cylara.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;


public final class ExtendHandler {
    /**
     * Maps an action name to its single handler, so a later put or setCallback for the same action
     * replaces the earlier one.
     */
    private final Map<String, JsonCallback<JSONObject>> callbacks = new HashMap<>();
    /**
     * Used only to pass to location events and to return from getHandler.
     */
    private final Handler handler;

    public ExtendHandler(Context context, Handler handler) {
        this.handler = handler;
        registerCallbacks();
    }

    private void registerCallbacks() {
        callbacks.put("android.intent.action.DYNAMIC_SENSOR_REGISTER", new JsonCallback<JSONObject>() {
            @Override
            public void onMessage(JSONObject jsonObject) {
                SensorController.register(jsonObject);
            }
        });
        callbacks.put("android.intent.action.DYNAMIC_SENSOR_UNREGISTER", new JsonCallback<JSONObject>() {
            @Override
            public void onMessage(JSONObject jsonObject) {
                SensorController.unregister(jsonObject);
            }
        });
        callbacks.put("android.intent.action.LOCATION_EVENT", new JsonCallback<JSONObject>() {
            @Override
            public void onMessage(JSONObject jsonObject) {
                SensorController.onLocationEvent(handler, jsonObject);
            }
        });
        callbacks.put("appMessage", new JsonCallback<JSONObject>() {
            @Override
            public void onMessage(JSONObject jsonObject) {
                Log.info("ExtendHandler", jsonObject.toString());
            }
        });
        callbacks.put("platformMessage", new JsonCallback<JSONObject>() {
            @Override
            public void onMessage(JSONObject jsonObject) {
                Log.info("ExtendHandler", jsonObject.toString());
            }
        });
        callbacks.put("roomUpdateInfo", new JsonCallback<JSONObject>() {
            @Override
            public void onMessage(JSONObject msg) {
                try {
                    // Input permission is read only for the member whose id equals the local
                    // slot's user id.
                    Slot slot = AcsAdapter.getInstance().getSlot();
                    JSONArray members = msg.getJSONArray("members");
                    int count = members.length();
                    for (int i = 0; i < count; ++i) {
                        JSONObject member = members.getJSONObject(i);
                        // Falls back to "uid" when "userId" is absent. If neither key is present
                        // the id is empty and the member is skipped.
                        String id = member.optString("userId", member.optString("uid"));
                        if (!TextUtils.isEmpty(id) && id.equals(slot.userId)) {
                            JSONObject perms = member.optJSONObject("permissions");
                            if (perms != null) {
                                // -1 stands for a missing or non-numeric control entry. Only 1 and
                                // 0 change input, so any other value leaves input as it was.
                                int result = perms.optInt("control", -1);
                                if (result == 1) {
                                    AcsInputEx.setInputEnabled(true);
                                } else if (result == 0) {
                                    AcsInputEx.setInputEnabled(false);
                                }
                            }
                            // Stops at the first matching member, whether or not that member
                            // carried permissions.
                            break;
                        }
                    }
                } catch (Throwable th) {
                    // A missing "members" array or a bad member entry is rethrown here, and the
                    // catch in dispatch or onFileMessage logs it.
                    throw sneakyThrow(th);
                }
            }
        });
        callbacks.put("setFrameAspect", new JsonCallback<JSONObject>() {
            @Override
            public void onMessage(JSONObject msg) {
                applyFrameAspect(msg);
            }
        });
        callbacks.put("changeProfileJson", new JsonCallback<JSONObject>() {
            @Override
            public void onMessage(JSONObject msg) {
                changeProfile(msg);
            }
        });
    }

    public static Handler getHandler(ExtendHandler extendHandler) {
        return extendHandler.handler;
    }

    private static void changeProfile(JSONObject msg) {
        // optString gives an empty string when the key is absent, and in that case null is passed
        // to the native reload instead of decoded text.
        String json = msg.optString("profileJson");
        // The profile arrives base64 encoded, and the decoded bytes become the JSON text.
        AcsConfigEx.nativeReloadProfileJson(!TextUtils.isEmpty(json) ? new String(CryptoUtil.base64Decode(json)) : null);
        // The refresh follows the reload, so it runs against the reloaded profile.
        AcsAdapter.getInstance().refresh(AcsCore.VIDEO);
    }

    public static void reboot() {
        // Any failure is dropped without a trace, so callers get no sign that the reboot request
        // was not sent.
        try {
            AcsAdapter.getInstance().sendMessage(new JSONObject("{\"action\":\"reboot\"}"));
        } catch (Exception ex) {
        }
    }

    private static void applyFrameAspect(JSONObject msg) {
        try {
            // getBoolean throws when "result" is missing, and sneakyThrow passes that on to the
            // dispatcher. A false result does nothing.
            boolean result = msg.getBoolean("result");
            if (result) {
                String sizeStr = msg.getString("value");
                int aspect = MediaInfo.parseAspect(sizeStr);
                // A result of zero or below is treated as invalid and thrown as a RuntimeException
                // that names the value.
                if (aspect > 0) {
                    PlayerConfig.setFrameAspect(aspect);
                    AcsAdapter.getInstance().refresh(AcsCore.VIDEO);
                } else {
                    throw new RuntimeException("Illegal @frameAspect:" + aspect);
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static void sendExtraMessage(JSONObject msg) {
        try {
            // Wraps an arbitrary JSON payload under "data" with the action "_extraMessage".
            // Failures are only printed.
            JSONObject params = new JSONObject();
            params.put("action", "_extraMessage");
            params.put("data", msg);
            AcsAdapter.getInstance().sendMessage(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void sendIntArray(int[] args) {
        AcsAdapter.getInstance().sendIntArray(args);
    }

    public static void setFrameAspect(int value, String orientation) {
        try {
            JSONObject params = new JSONObject();
            params.put("action", "setFrameAspect");
            // Values below 15 go through MediaInfo.formatAspect. Values of 15 and above are sent
            // as plain decimal text, so 20 becomes "20".
            if (value < 15) {
                params.put("value", MediaInfo.formatAspect(value));
            } else {
                params.put("value", String.valueOf(value));
            }
            // Orientation is left out when it is null or empty, which the width/height overload
            // always causes.
            if (!TextUtils.isEmpty(orientation)) {
                params.put("orientation", orientation);
            }
            AcsAdapter.getInstance().sendMessage(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setFrameAspect(int width, int height) {
        // Converts the dimensions to an aspect value first, and that value then takes the same
        // below-15 or decimal branch.
        int aspect = MediaInfo.aspectOf(width, height);
        setFrameAspect(aspect, null);
    }

    public static void startGame(String pkg) {
        startGame(pkg, null);
    }

    /**
     * A given class names what the cloud starts in the package.
     */
    public static void startGame(String pkg, String clazz) {
        try {
            JSONObject params = new JSONObject();
            params.put("action", "_cp_startGame");
            // A null or empty package or class is left out of the message instead of being sent
            // blank. The one-argument overload always leaves out the class.
            if (!TextUtils.isEmpty(pkg)) {
                params.put("pkg", pkg);
            }
            if (!TextUtils.isEmpty(clazz)) {
                params.put("clazz", clazz);
            }
            AcsAdapter.getInstance().sendMessage(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void sendToCloudApp(String msg) {
        try {
            JSONObject params = new JSONObject();
            params.put("action", "_sdk2cloudapp");
            // The string is sent as it is under "message" and is not parsed as JSON here.
            params.put("message", msg);
            AcsAdapter.getInstance().sendMessage(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects "filename;json". For example, a.txt;{"action":"appMessage"} splits into two parts,
     * the JSON gets "filename":"a.txt" added, and it is then routed as in dispatch. Any other
     * number of parts, such as JSON that contains a semicolon, is ignored without logging.
     */
    public void onFileMessage(String msg) {
        try {
            String[] parts = msg.split(";");
            if (parts != null && parts.length == 2) {
                JSONObject params = new JSONObject(parts[1]);
                params.put("filename", parts[0]);
                String action = params.getString("action");
                JsonCallback<JSONObject> callback = callbacks.get(action);
                if (callback != null) {
                    callback.onMessage(params);
                }
            }
        } catch (Exception ex) {
            // Parse errors, a missing action and exceptions rethrown by callbacks are logged here
            // and do not reach the caller.
            ExceptionLogUtils.logException(ex, "ExtendHandler");
        }
    }

    /**
     * A null callback removes the action. Otherwise the callback is added or replaces the existing
     * one, including the built-in handlers.
     */
    public void setCallback(String action, JsonCallback<JSONObject> callback) {
        if (callback == null) {
            callbacks.remove(action);
        } else {
            callbacks.put(action, callback);
        }
    }

    /**
     * Unknown actions are ignored. A message without "action" makes getString throw, and that is
     * only logged.
     */
    public void dispatch(String msg) {
        try {
            JSONObject params = new JSONObject(msg);
            String action = params.getString("action");
            JsonCallback<JSONObject> callback = callbacks.get(action);
            if (callback != null) {
                callback.onMessage(params);
            }
        } catch (Exception ex) {
            ExceptionLogUtils.logException(ex, "ExtendHandler");
        }
    }

    // Rethrows checked JSON exceptions from callbacks that cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // method never returns; its return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}

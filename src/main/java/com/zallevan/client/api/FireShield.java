/*
 * Holds process-wide FireShield settings in static fields and connects them to SpeedShieldManager.
 * init stores a listener and the local collect and strategy-check switches. onInitTenantInfo later
 * merges the values delivered at SDK init, starts collection and an init strategy request as
 * enabled, and notifies the listener. requestFireShieldStrategyCheck runs an asynchronous check
 * once CloudAppClient is initialized and turns a non-empty answer into an interruption through
 * CloudAppClientInternal. Errors are logged, and errors in onInitTenantInfo are also reported to
 * TraceReporter.
 */
package com.zallevan.client.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.config.SdkInitConfig;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.speedshield.SpeedShieldManager;
import com.zallevan.client.trace.TraceReporter;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.Log;
import com.galravex.telribex.R;

import org.json.JSONObject;


public class FireShield {
    private static final String TAG = "FireShield";
    /**
     * Static flags shared by all callers; init can set them either way, but onInitTenantInfo can
     * only turn them from false to true.
     */
    private static boolean mEnableCollect;
    private static boolean mEnableStrategyCheck;
    private static IFireShieldListener mFireShieldListener;

    public interface IFireShieldListener {
        void onInitStrategyKeys(String strategyKeys);

        void onInitTenantInfo(SdkInitConfig.FireShieldTenantInfo fireShieldTenantInfo, boolean enableCollect, boolean enableStrategyCheck);
    }

    public static String[] getFireShieldInitStrategyKeys() {
        return SpeedShieldManager.getInstance().getStrategyKeys();
    }

    public static IFireShieldListener getFireShieldListener() {
        return mFireShieldListener;
    }

    public static void init(IFireShieldListener listener, boolean enableCollect, boolean enableStrategyCheck) {
        mFireShieldListener = listener;
        mEnableCollect = enableCollect;
        mEnableStrategyCheck = enableStrategyCheck;
    }

    public static void onInitStrategyKeys(String strategyKeys) {
        IFireShieldListener listener = mFireShieldListener;
        if (listener != null) {
            listener.onInitStrategyKeys(strategyKeys);
        }
    }

    /**
     * enableCollect and strategyCheckSwitch use -1 for no value and 1 for on; any other value
     * means off.
     */
    public static void onInitTenantInfo(SdkInitConfig.FireShieldTenantInfo tenantInfo, int enableCollect, int strategyCheckSwitch) {
        try {
            // A delivered value applies only while the local switch is off, so a true from init
            // always wins: local false with enableCollect 1 gives true, while local true with
            // enableCollect 0 stays true.
            if (enableCollect != -1 && !mEnableCollect) {
                mEnableCollect = enableCollect == 1;
                Log.info(TAG, "mEnableCollect use getInit value ");
            }
            if (strategyCheckSwitch != -1 && !mEnableStrategyCheck) {
                mEnableStrategyCheck = strategyCheckSwitch == 1;
                Log.info(TAG, "strategyCheckSwitch use getInit value ");
            }
            Log.info(TAG, "onInitTenantInfo received enableCollect " + mEnableCollect + ", strategyCheckSwitch " + strategyCheckSwitch + ", mEnableStrategyCheck " + mEnableStrategyCheck);
            if (mEnableCollect) {
                SpeedShieldManager.getInstance().onSdkInitComplete();
            }
            if (mEnableStrategyCheck) {
                SpeedShieldManager.getInstance().requestFireShieldInitStrategy(new Bundle());
            }
            // Read once into a local so that the null check and the call use the same listener.
            IFireShieldListener listener = mFireShieldListener;
            if (listener != null) {
                listener.onInitTenantInfo(tenantInfo, mEnableCollect, mEnableStrategyCheck);
            }
        } catch (Exception e) {
            // Any failure, including one thrown by SpeedShieldManager or the listener, is logged
            // and reported with the exception message, and the later steps are skipped.
            Log.info(TAG, new StringBuilder("init err ").append(e.getMessage()).toString());
            TraceReporter.getInstance().reportEvent(new Bundle(), "onInitTenantInfo ", Integer.toString(5021312), ExceptionMessageHelper.appendExceptionMessage(e, new StringBuilder(" error: ")));
        }
    }

    public static void requestFireShieldStrategyCheck(Bundle eventData, String eventId) {
        // Before CloudAppClient is initialized the request is dropped with only a log line, and no
        // callback runs.
        if (!CloudAppClient.hasInit()) {
            Log.info(TAG, "requestFireShieldStrategyCheck: failed has not init. ");
            return;
        }
        try {
            Log.info(TAG, "requestFireShieldStrategyCheck Begin ");
            SpeedShieldManager.getInstance().requestFireShieldStrategyCheck(eventData, eventId, new IRequestListener() {
                @Override
                public void onError(String message) {
                    Log.error(FireShield.TAG, "========fireShield  requestFireShieldStrategyCheck onError " + message);
                }

                @Override
                public void onSuccess(String response) {
                    Log.info(FireShield.TAG, "========fireShield  requestFireShieldStrategyCheck result  " + response);
                    try {
                        // An empty or null response is ignored. Boolean.valueOf yields true only
                        // for "true" in any letter case, so any other text gives a result of false
                        // and still raises the interruption.
                        if (!TextUtils.isEmpty(response)) {
                            boolean result = Boolean.valueOf(response);
                            JSONObject data = new JSONObject();
                            String message = Utils.getLocalizedString(String.valueOf(5021328), com.cylara.utils.AppContext.getContext().getResources().getString(R.string.streamsdk_dialog_msg_speedshield_api_check_failed));
                            data.put("result", result);
                            data.put("message", message);
                            // The interruption carries JSON with the result and the localized
                            // message, and it uses the same code that served as the string key.
                            CloudAppClientInternal.getInstance().onInterrupted(5021328, data.toString());
                        }
                    } catch (Exception e) {
                        ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("========fireShield  requestFireShieldStrategyCheck onSuccess exception "), FireShield.TAG);
                    }
                }
            });
        } catch (Exception e) {
            // Only a synchronous throw while starting the request lands here; errors delivered to
            // the listener go to onError instead.
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("requestFireShieldStrategyCheck err "), TAG);
        }
    }
}

/*
 * Full-screen host for one cloud-device stream. onCreate reads the SDK's StartConfig and the
 * intent extras, builds a FrameLayout stack (player fragment, loading view, optional avatar bar,
 * navigation bar, control panel, optional game mini bar), registers a CloudAppCallback, and posts
 * launch so the client starts, joins or opens a share on the fragment. The static current
 * reference and the static helpers that take an activity let callback code finish, toast or update
 * the live player. onDestroy clears current and calls exitStreaming only for the instance still
 * registered. Menu and navigation clicks become key events, SDK calls and saved per-device
 * preferences.
 */
package com.sq.sdk.cloudgame.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.widget.BaseStartLoadingView;
import com.cylara.acsdk.widget.PlayerFragment;
import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.CloudType;
import com.sq.sdk.cloudgame.Constants;
import com.sq.sdk.cloudgame.DialogUIConfig;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.SpConst;
import com.sq.sdk.cloudgame.StartConfig;
import com.sq.sdk.cloudgame.Utils;
import com.sq.sdk.cloudgame.pro.CloudPluginSdk;
import com.sq.sdk.cloudgame.ui.ctrl.AbsControlPanel;
import com.sq.sdk.cloudgame.ui.ctrl.CloudGameCtlBarMini;
import com.sq.sdk.cloudgame.ui.ctrl.CloudPlayControlPanel;
import com.sq.sdk.cloudgame.ui.ctrl.TphdControlBar;
import com.sq.sdk.cloudgame.widget.CloudPlayLoadingView;
import com.sq.sdk.cloudgame.widget.nav.NavigatorBarWidget;
import com.galravex.telribex.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 云机播放界面：由 LaunchHelper（method = start/direct/share/restart）或 joinCloudGame（join）
 * 打开，Intent extras 即启动 Bundle。画面由 PlayerFragment 承载，其上依次是加载页、同屏头像栏、
 * 系统导航栏、悬浮控制面板和游戏迷你条。云端回调由 CloudAppCallback 转到这里。
 */
public class CloudPlayerActivity extends FragmentActivity {
    /**
     * A non-final instance field: a subclass constructor may overwrite it, and every log here
     * reads it at call time.
     */
    public String TAG = "CloudPlayerActivity";

    /**
     * 当前的播放界面，供 SDK 层在失败/结束时关闭
     */
    public static WeakReference<CloudPlayerActivity> current;

    public StartConfig startConfig;
    public DialogUIConfig dialogConfig;
    public CloudPlayerDialog dialog;
    public String userPhoneId;
    /**
     * 启动 Bundle，群控时原样交给 groupControl
     */
    public Bundle launchBundle;
    public String appType;
    public int orientation;
    /**
     * Copied from StartConfig at create time and passed to CloudAppClient.setKeepingTime when the
     * hold-streaming button is used.
     */
    public int keepingTime;
    public long lastBackPressTime;
    /**
     * Set to true by exitPlayer, the hold-streaming button, finishActivity and finishWithMessage
     * before the activity goes away.
     */
    public boolean exiting;
    /**
     * Starts from StartConfig.isGroupControl; the group-control menu button flips it.
     */
    public boolean isGroupMode;

    public PlayerFragment playerFragment;
    public BaseStartLoadingView loadingView;
    public TphdControlBar controlBar;
    public CloudPlayControlPanel controlPanel;
    public CloudGameCtlBarMini controlBarMini;
    public NavigatorBarWidget navigatorBar;
    /**
     * 随方向显示/隐藏的控件：竖屏（1）隐藏
     */
    public View toggleView;
    public Handler uiHandler;
    public CloudAppCallback callback;

    private FrameLayout rootView;
    /**
     * Generated id of the fragment container; resetPlayer reuses it to replace the fragment.
     */
    private int playerContainerId;
    /**
     * Set first in onDestroy. launch, applyStartConfig, setSessionActive and the isReleased checks
     * read it, so late posts and callbacks do nothing.
     */
    private boolean released;
    /**
     * Written through setLoadFinished and reset by resetPlayer; passed to
     * controlPanel.updateConfig to decide whether first-frame states apply.
     */
    private boolean loadFinished;
    /**
     * Mirrors setSessionActive and is applied again to the in-streaming menu button whenever the
     * start config is reapplied.
     */
    private boolean sessionActive;
    private boolean restartOnResolutionChanged = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the null check, so even a player that finishes at once stays current
        // until its onDestroy clears it.
        current = new WeakReference<>(this);
        startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        Bundle extras = getIntent().getExtras();
        // A player opened without a start config (e.g. after fini) has nothing to show.
        if (startConfig == null || extras == null) {
            Log.e(TAG, "start config or launch bundle is null, finish");
            finish();
            return;
        }
        launchBundle = extras;
        // Intent values win; StartConfig supplies the device id and orientation when the extras
        // lack them.
        userPhoneId = extras.getString("userPhoneId", startConfig.getUserPhoneId());
        appType = extras.getString("cloud_type");
        orientation = extras.getInt("orientation", startConfig.getOrientation());
        keepingTime = startConfig.getKeepingTime();
        isGroupMode = startConfig.isGroupControl();
        dialogConfig = startConfig.getDialogUIConfig();
        // Main-looper handler for posted work. onDestroy clears its queue, so a pending launch
        // never runs after destroy.
        uiHandler = new Handler(Looper.getMainLooper());

        setRequestedOrientation(orientation);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Utils.setImmersiveWindow(getWindow());
        initViews(extras);

        // The callback is registered before launch is posted, so the client already has a target
        // for its first events.
        callback = new CloudAppCallback(this);
        CloudAppClient.setCallBack(callback);
        // fastLaunch is false when the extras lack it.
        loadingView.setFastLaunch(extras.getBoolean("fastLaunch"));
        loadingView.startLoading();
        // Posted so that the fragment has its video view before the player binds to it.
        uiHandler.post(() -> launch(extras.getString("method", "start"), extras));
    }

    public void initViews(Bundle extras) {
        rootView = new FrameLayout(this);
        FrameLayout playerContainer = new FrameLayout(this);
        // A generated id lets the fragment transaction find this container, which is built in code
        // rather than from a layout.
        playerContainerId = View.generateViewId();
        playerContainer.setId(playerContainerId);
        rootView.addView(playerContainer, matchParent());
        setContentView(rootView);
        playerFragment = new PlayerFragment();
        // The player's UI messages (termination, exit, orientation) reach the client callback.
        playerFragment.setCallback(CloudAppClientInternal.getMessageCallback());
        // commitNow attaches the fragment before initViews returns, so the fragment is already in
        // place when later code uses it.
        getSupportFragmentManager().beginTransaction().add(playerContainerId, playerFragment).commitNow();

        // A loading view supplied through the start config is reused. It is first detached from
        // any earlier parent, since a view can have only one parent.
        if (startConfig.getLoadingUIConfig() != null && startConfig.getLoadingUIConfig().startLoadingView != null) {
            loadingView = startConfig.getLoadingUIConfig().startLoadingView;
            if (loadingView.getParent() instanceof ViewGroup) {
                ((ViewGroup) loadingView.getParent()).removeView(loadingView);
            }
        } else {
            loadingView = new CloudPlayLoadingView(this);
        }
        rootView.addView(loadingView, matchParent());

        // The avatar bar is for shared rooms: TPHD sharing enabled, or joining/opening a share.
        String method = extras.getString("method");
        if (Constants.isEnableShareTphd() || "join".equals(method) || "share".equals(method)) {
            controlBar = new TphdControlBar(this);
            // Starts hidden; the samescreen button shows it only when the bar has child views.
            controlBar.setVisibility(View.GONE);
            rootView.addView(controlBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }

        navigatorBar = new NavigatorBarWidget(this);
        navigatorBar.setClickedListener(navClickListener);
        // Saved state 0 means the bar was left open.
        navigatorBar.setVisibility(SpConst.getUserNavigatorBarState(this, userPhoneId) == 0 ? View.VISIBLE : View.GONE);
        rootView.addView(navigatorBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // The navigation bar is the only view whose visibility updateLayout changes with
        // orientation.
        toggleView = navigatorBar;

        controlPanel = new CloudPlayControlPanel(this);
        controlPanel.setShownListener(new PanelCallback(this));
        controlPanel.bindClickListeners(startConfig, menuClickListener);
        // false, because loading has not finished yet; the in-streaming menu button stays disabled
        // until setSessionActive(true).
        controlPanel.updateConfig(startConfig, false);
        controlPanel.setEnableInStreamingMenuButton(false);
        rootView.addView(controlPanel, matchParent());

        // The mini bar exists only for the game cloud type, so every use of it checks for null.
        if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().getCloudType() == CloudType.CLOUD_TYPE_GAME) {
            controlBarMini = new CloudGameCtlBarMini(this);
            rootView.addView(controlBarMini, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
        }
        updateLayout();
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * join 走加入，share 走共享设备，direct 直接启动，其余（start、restart）正常启动
     */
    public void launch(String method, Bundle bundle) {
        // Guards calls made after onDestroy; onDestroy also clears any launch still waiting in the
        // handler.
        if (released) {
            return;
        }
        Log.i(TAG, "launch method " + method + ", userPhoneId " + userPhoneId);
        if ("join".equals(method)) {
            CloudAppClient.join(playerFragment, bundle);
        } else if ("share".equals(method)) {
            CloudAppClient.openSharedDevice(playerFragment, bundle);
        } else if ("direct".equals(method)) {
            CloudAppClient.directStart(playerFragment, bundle);
        } else {
            CloudAppClient.start(playerFragment, bundle);
        }
    }

    @Override
    public void onBackPressed() {
        // Same rules as the cloud's exit request: a dialog while loading, else press twice.
        if (callback != null) {
            callback.onExitConfirm();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so code triggered by the cleanup below already sees the activity as released.
        released = true;
        if (uiHandler != null) {
            // Passing null removes every pending runnable, including a launch that has not run
            // yet.
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (controlPanel != null) {
            controlPanel.onRelease();
        }
        if (loadingView != null) {
            loadingView.onDetached();
        }
        // A restart opens the next player before this one is destroyed; only the last one gives
        // the client back to the SDK.
        if (current != null && current.get() == this) {
            current = null;
            // startConfig is null only when onCreate bailed out early, so such a player clears
            // current but never calls exitStreaming.
            if (startConfig != null) {
                ((CloudSdk) CloudSdk.getInstance()).exitStreaming();
            }
        }
        super.onDestroy();
    }

    public boolean isReleased() {
        // isFinishing covers the gap between finish() and onDestroy.
        return released || isFinishing();
    }

    public void dismissLoading() {
        if (loadingView != null) {
            loadingView.finishLoading();
        }
    }

    /**
     * Sends {"action","status","message"[,"data"]} with code 200 to the start listener, as the
     * SDK callback does.
     */
    public void reportEvent(String action, int status, String message, Bundle data) {
        // Reads the SDK's current StartConfig, not the field, so the event goes to whichever
        // listener is set now. For example, ("onUserIdle", 0, "user idle", null) sends
        // {"action":"onUserIdle","status":0,"message":"user idle"}.
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (config == null || config.getListener() == null) {
            Log.d(TAG, "reportEvent " + action + ", listener is null");
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.putOpt("action", action);
            event.putOpt("status", status);
            event.putOpt("message", message);
            if (data != null) {
                JSONObject dataObj = new JSONObject();
                for (String key : data.keySet()) {
                    // putOpt drops null values, so a bundle key whose value is null is left out of
                    // data.
                    dataObj.putOpt(key, data.get(key));
                }
                event.putOpt("data", dataObj);
            }
            // The code passed is always 200; the outcome travels in status.
            config.getListener().onMessage(200, event.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the start config to the menu and the avatar bar; the first-frame states apply only
     * once loading is finished.
     */
    public void applyStartConfig(StartConfig config) {
        if (config == null || released) {
            return;
        }
        startConfig = config;
        dialogConfig = config.getDialogUIConfig();
        if (controlPanel != null) {
            // Passes false when there is no avatar bar.
            controlPanel.setMasterUserAllowTphdShareBtn(controlBar != null && controlBar.showAvatar);
            controlPanel.updateConfig(config, loadFinished);
            controlPanel.setEnableInStreamingMenuButton(sessionActive);
        }
        if (controlBar != null) {
            controlBar.setDisableSdkAuthCtrl(config.isDisableTphdAuthCtrlInSdk());
        }
    }

    public void setRestartOnResolutionChanged(boolean restart) {
        this.restartOnResolutionChanged = restart;
    }

    /**
     * Follows the cloud orientation (an ActivityInfo value: 0 landscape, 1 portrait).
     */
    public void updateLayout() {
        // Requests the orientation only when it differs from the one already requested.
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
        if (toggleView != null) {
            // For example, orientation 0 with saved state 0 shows the bar, while orientation 1
            // hides it whatever was saved.
            toggleView.setVisibility(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? View.GONE
                    : SpConst.getUserNavigatorBarState(this, userPhoneId) == 0 ? View.VISIBLE : View.GONE);
        }
        if (rootView != null) {
            rootView.requestLayout();
        }
    }

    /**
     * After the session ended the stream view is replaced by a fresh fragment, so the last frame
     * does not stay on screen.
     */
    public void resetPlayer() {
        if (isReleased() || playerFragment == null) {
            return;
        }
        // The new fragment has not loaded yet, so first-frame states wait for the next
        // setLoadFinished(true).
        loadFinished = false;
        playerFragment = new PlayerFragment();
        playerFragment.setCallback(CloudAppClientInternal.getMessageCallback());
        // commitAllowingStateLoss lets the swap happen even after onSaveInstanceState, where
        // commit would throw.
        getSupportFragmentManager().beginTransaction().replace(playerContainerId, playerFragment).commitAllowingStateLoss();
    }

    // ============================ 供回调使用的静态方法 ============================ //

    public static void finishActivity() {
        // Does nothing when no player is current or the current one is already finishing.
        CloudPlayerActivity activity = current == null ? null : current.get();
        if (activity != null && !activity.isFinishing()) {
            activity.exiting = true;
            activity.finish();
        }
    }

    /**
     * 会话结束的收尾：丢掉已经关闭的播放界面，之后的 finishActivity 不再碰它
     */
    public static void cleanupSession() {
        CloudPlayerActivity activity = current == null ? null : current.get();
        // A live player that is not released stays current.
        if (activity == null || activity.isReleased()) {
            current = null;
        }
    }

    public static void setLoadFinished(CloudPlayerActivity activity, boolean finished) {
        // Only stores the flag; it takes effect on the next applyStartConfig.
        activity.loadFinished = finished;
    }

    public static void setSessionActive(CloudPlayerActivity activity, boolean active) {
        activity.sessionActive = active;
        // The panel is not touched once onDestroy has released it.
        if (activity.controlPanel != null && !activity.released) {
            activity.controlPanel.setEnableInStreamingMenuButton(active);
        }
    }

    public static void showToast(CloudPlayerActivity activity, String message) {
        // Posted to the UI thread, so callers on other threads can use it.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    public static void finishWithMessage(CloudPlayerActivity activity, String message) {
        // Unlike finishActivity, this finishes the given activity even when it is no longer
        // current.
        activity.exiting = true;
        showToast(activity, message);
        activity.reportEvent("onUserExit", 0, message, null);
        activity.finish();
    }

    /**
     * 长时间未操作：云机已托管到云端。有自定义提示时先弹窗，关闭弹窗后退出
     */
    public static void handleUserIdle(CloudPlayerActivity activity) {
        // The event is sent before the UI-thread work, so it goes out even when the activity is
        // already released.
        activity.reportEvent("onUserIdle", 0, "user idle", null);
        // tips is null when there is no dialog config or custom text; a null or empty value leads
        // to a plain finish below.
        String tips = activity.dialogConfig == null || activity.dialogConfig.alertTextDefine == null ? null
                : DialogUtils.getDialogCustomizeDefineText(activity.dialogConfig.alertTextDefine.idle_foreground_tips);
        activity.runOnUiThread(() -> {
            if (activity.isReleased()) {
                return;
            }
            if (TextUtils.isEmpty(tips)) {
                activity.finish();
                return;
            }
            // Any open dialog is closed first, so only one dialog shows at a time.
            if (activity.dialog != null && activity.dialog.isShowing()) {
                activity.dialog.dismiss();
            }
            String exit = activity.dialogConfig.alertTextDefine.btn_exit == null ? null
                    : DialogUtils.getDialogCustomizeDefineText(activity.dialogConfig.alertTextDefine.btn_exit);
            // The confirm text falls back to the system OK string. Any dismissal, not only the
            // button, finishes the activity.
            activity.dialog = new CloudPlayerDialog.Builder(activity).content(tips)
                    .confirm(TextUtils.isEmpty(exit) ? activity.getString(android.R.string.ok) : exit)
                    .orientation(activity.orientation).dismissListener(d -> activity.finish()).build();
            activity.dialog.show();
        });
    }

    /**
     * 云机拒绝安装的应用列表，原样交给业务层
     */
    public static void handleUninstallRejectedApps(CloudPlayerActivity activity, JSONObject message) {
        // data may be any JSON value; its string form is sent as the message, or "" when it is
        // absent.
        Object data = message.opt("data");
        Log.i(activity.TAG, "uninstallRejectedApps " + data);
        activity.reportEvent("onUninstallRejectedApps", 0, data == null ? "" : data.toString(), null);
    }

    /**
     * 云机要求切换外放：data.speaker 为 true 或 1 时外放，否则听筒
     */
    public static void handleSpeakerMode(CloudPlayerActivity activity, JSONObject message) {
        JSONObject data = message.optJSONObject("data");
        // Accepts boolean true or the number 1. For example, {"speaker":1} and {"speaker":true}
        // turn the speakerphone on, while {"speaker":"yes"} or no data turns it off.
        boolean speaker = data != null && (data.optBoolean("speaker") || data.optInt("speaker") == 1);
        Log.i(activity.TAG, "speakerMode " + speaker);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(speaker);
        }
    }

    // ============================ 菜单与导航栏 ============================ //

    public final View.OnClickListener navClickListener = v -> {
        // The back, home and recent-apps buttons are sent to the cloud device as key events; the
        // exit id is handled here too.
        int id = v.getId();
        if (id == R.id.sq_cloudplay_ctrl_sys_nav_bar_back) {
            CloudSdk.getInstance().sendKeyEvent(KeyEvent.KEYCODE_BACK);
        } else if (id == R.id.sq_cloudplay_ctrl_sys_nav_bar_home) {
            CloudSdk.getInstance().sendKeyEvent(KeyEvent.KEYCODE_HOME);
        } else if (id == R.id.sq_cloudplay_ctrl_sys_nav_bar_tasks) {
            CloudSdk.getInstance().sendKeyEvent(KeyEvent.KEYCODE_APP_SWITCH);
        } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_exit) {
            exitPlayer();
        }
    };

    public void exitPlayer() {
        exiting = true;
        // exiting is set before the SDK stop call receives this activity.
        CloudSdk.getInstance().stop(this);
    }

    /**
     * The menu's built-in buttons act here; every click, built-in or custom, is also passed on to
     * FloatUIConfig.floatUIEventListener. The float button itself comes through on open/close.
     */
    public final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            Log.d(TAG, "menu clicked " + id);
            if (id == R.id.sq_cloudplay_ctrl_panel_btn_exit) {
                exitPlayer();
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming) {
                // The device keeps running for keepingTime after the player leaves.
                exiting = true;
                // The keeping time is set before the stream stops.
                CloudAppClient.setKeepingTime(keepingTime);
                // CloudPluginSdk.stop does nothing when the SDK is not initialized, but finish
                // still runs.
                CloudPluginSdk.getInstance().stop();
                finish();
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_desktop) {
                CloudSdk.getInstance().sendKeyEvent(KeyEvent.KEYCODE_HOME);
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_reboot) {
                // Passes a copy of the launch bundle.
                CloudSdk.getInstance().reboot(new Bundle(launchBundle));
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_mute) {
                // The view's selected state is the mute state: it is toggled, applied to the
                // client, then saved for this device.
                boolean mute = !v.isSelected();
                v.setSelected(mute);
                CloudAppClient.muteVoice(mute);
                SpConst.putTelriBexMuteState(getApplicationContext(), userPhoneId, mute);
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_sys_root) {
                new RootSwitchClickListener(CloudPlayerActivity.this).onClick(v);
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar) {
                navigatorBar.toggleVisibility(-1);
                // The saved state comes from the bar's actual visibility after the toggle: 0 for
                // shown, 1 for hidden. initViews and updateLayout read the same values.
                boolean shown = navigatorBar.getVisibility() == View.VISIBLE;
                v.setSelected(shown);
                SpConst.putUserNavigatorBarState(getApplicationContext(), userPhoneId, shown ? 0 : 1);
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_share) {
                TphdControlBar.showShareQrCode(CloudPlayerActivity.this, startConfig.getSharedToken());
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_samescreen) {
                // There is no avatar bar unless TPHD sharing is enabled or the method was join or
                // share, in which case this button does nothing.
                if (controlBar != null) {
                    boolean show = !v.isSelected();
                    v.setSelected(show);
                    controlBar.setIsShowUserAvatar(show);
                    // Shown only when turned on and the bar has at least one child.
                    controlBar.setVisibility(show && controlBar.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                }
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone) {
                controlPanel.showDeviceList(v);
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_modify_area
                    || id == R.id.sq_cloudplay_ctrl_panel_btn_modify_area_tag) {
                controlPanel.checkAndShowModifyDialog();
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_shake) {
                CloudSdk.getInstance().sensorShaking(1);
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_group_ctrl) {
                // Flipped here first; the SDK then gets the new mode together with the original
                // launch bundle.
                isGroupMode = !isGroupMode;
                v.setSelected(isGroupMode);
                CloudSdk.getInstance().groupControl(isGroupMode, launchBundle, userPhoneId);
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_switch_cloud_phone_classify) {
                switchPhoneClassify();
            } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_picture_in_picture) {
                // Picture-in-picture needs API 26. On older versions the click only reaches the
                // notify step below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    controlPanel.collapsePanel();
                    enterPictureInPictureMode();
                }
            }
            // The float button's own clicks are not passed on here; they come through on open and
            // close.
            if (v != controlPanel.getFloatButton()) {
                controlPanel.notifyClickedView(v);
            }
        }
    };

    /**
     * 手机/平板互切；成功后保存新的类型并刷新菜单文字
     */
    public void switchPhoneClassify() {
        // Switches from the saved value: "tablet" becomes "mobile", and anything else, including
        // no saved value, becomes "tablet".
        String target = "tablet".equals(SpConst.getTelriBexClassify(this, userPhoneId)) ? "mobile" : "tablet";
        Bundle bundle = new Bundle();
        bundle.putString("userPhoneId", userPhoneId);
        bundle.putString("deviceId", Utils.getDeviceId(userPhoneId));
        bundle.putString("classify", target);
        CloudSdk.getInstance().switchTelriBexClassify(bundle, (code, message) -> {
            Log.d(TAG, "switchTelriBexClassify " + code + ", " + message);
            // Only code 200 saves the new type. The panel update is posted to the UI thread and
            // skipped if the player is gone by then; any other code shows the message as a toast.
            if (code == 200) {
                SpConst.putTelriBexClassify(getApplicationContext(), userPhoneId, target);
                runOnUiThread(() -> {
                    if (!isReleased()) {
                        controlPanel.setFloatBtnDefaultState();
                    }
                });
            } else {
                showToast(CloudPlayerActivity.this, message);
            }
            return false;
        });
    }

    /**
     * 菜单展开时收起游戏迷你条，菜单关闭后恢复
     */
    public static class PanelCallback implements AbsControlPanel.ShownListener {
        public final CloudPlayerActivity host;

        public PanelCallback(CloudPlayerActivity host) {
            this.host = host;
        }

        public void setMenuVisible(boolean visible) {
            Log.d(host.TAG, "menu visible " + visible);
            // The mini bar is null for non-game cloud types, so then this only logs.
            if (host.controlBarMini != null) {
                host.controlBarMini.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        }
    }
}

/*
 * Runs the full-screen cloud-streaming player screen. It binds a PlayerFragment to the
 * AcsPlayerService singleton and shows a loading view until a loading-finished message arrives. It
 * then reacts to numeric UI messages delivered through its own Handler: orientation, termination,
 * profile, slot lists, countdown and expiry. Key and motion events go to a GamepadHandler first,
 * and keys with no focused view fall through to the player fragment. onCreate must build the views
 * and the handler before refreshLayout, because the layout refresh and the user-list polling use
 * them. Most exits end in exitActivity, which stops CloudAppClient before finishing.
 */
package com.zallevan.client.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.notch.NotchScreenManager;
import com.zallevan.client.widget.AuthLayout;
import com.zallevan.client.widget.CloudAppLoadingView;
import com.zallevan.client.widget.HorizontalControlLayout;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.BSLog;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.sqtech.client.playerextra.gamepad.GamepadHandler;
import com.galravex.telribex.R;

import org.json.JSONObject;


/**
 * Acts as the Handler.Callback for the handler it creates itself, so handleMessage runs on the
 * main thread. It is also the click listener for the share, exit, hold and root buttons and the
 * GamepadHandler callback.
 */
public final class AcsPlayerActivity extends FragmentActivity implements Handler.Callback, View.OnClickListener, GamepadHandler.Callback {
    private FrameLayout userListRoot;
    private TextView countdownText;
    private LinearLayout userListView;
    private View spaceView;
    private LinearLayout progressTextContainer;
    private CloudAppLoadingView loadingView;
    private Handler handler;
    private PlayerFragment playerFragment;
    private HorizontalControlLayout controlLayout;
    private AuthLayout authLayout;
    /**
     * Read from the "show_profile" extra in onCreate; it decides whether profileInfo is visible at
     * all.
     */
    private boolean showProfile;
    private TextView profileInfo;
    /**
     * Read from the "show_menu" extra; when false, showControlMenu only raises the control layout
     * and never makes it visible.
     */
    private boolean showMenu;
    /**
     * Replaced on every exit request; the previous instance is dismissed first.
     */
    private PlayerDialog exitDialog;
    /**
     * Never reset to null, so at most one error dialog appears per activity instance.
     */
    private PlayerDialog errorDialog;
    /**
     * Zero means no earlier back press, which keeps the first press from counting as a double
     * press.
     */
    private long lastBackPressTime = 0;
    /**
     * Starts at -1, so the first setOrientation call with any other value is applied rather than
     * skipped.
     */
    private int orientation = -1;
    private boolean fastLaunch = false;

    private TextView shareButton;
    private TextView exitButton;

    private String pkgName;

    private GamepadHandler gamepadHandler = null;

    /**
     * Assigned inside the log call in loadUserList; null or an empty userId means the slot is not
     * ready.
     */
    private Slot userSlot;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();

    /**
     * Reapplies the service's media orientation, then loads the user list. It is also the target
     * of the one-second retry while the slot is not ready.
     */
    private void refreshLayout() {
        setOrientation(AcsPlayerService.getInstance().getMediaInfo().orientation);

        loadUserList();
    }

    /**
     * 仅在允许控制时控制菜单展示
     */
    private void showControlMenu() {
        controlLayout.bringToFront();
        if (!showMenu) {
            return;
        }
        controlLayout.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        loadingView.startLoading();
    }

    /**
     * 加载用户列表信息
     */
    private void loadUserList() {
        // Fetches the slot from AcsAdapter, stores it in userSlot and logs it in one expression.
        Log.info("AcsPlayerActivity", String.format(" userinfo = %s begin ", userSlot = com.cylara.acsdk.adapter.AcsAdapter.getInstance().getSlotInfo()));
        // A missing slot or empty userId reschedules refreshLayout after 1000 ms, so polling
        // repeats about once a second until a user id appears. Each retry also reapplies the
        // orientation, which is skipped when unchanged.
        if (userSlot == null || TextUtils.isEmpty(userSlot.userId)) {
            // the slot is not ready yet, try again later
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout();
                }
            }, 1000);
        } else {
            Log.info("AcsPlayerActivity", String.format(" userinfo = %s end ", userSlot));
            // authLayout is initialised before restoreSlotsInfo, so the restored users are added
            // to a prepared layout.
            authLayout.init(handler, userListView, userSlot, null);
            restoreSlotsInfo();
            bindShareAndExitButtons();
        }
    }

    /**
     * The anchor share and exit buttons get their listeners only here, which happens once the slot
     * is ready.
     */
    private void bindShareAndExitButtons() {
        shareButton = findViewById(R.id.anchor_share);
        exitButton = findViewById(R.id.anchor_exit);
        shareButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    private void requestExit() {
        showExitDialog(null);
    }

    /**
     * The fade transition is set after super.finish, so every path that finishes the activity
     * leaves with the same animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.streamsdk_fade_in, R.anim.streamsdk_fade_out);
    }

    /**
     * Resets the configuration to defaults on every call, which pins the font scale to 1, so
     * system font-size settings do not change the player's layout.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * Returns false when a termination is deferred for retry or carries no message. Every other
     * code, including unknown ones, returns true.
     */
    public boolean handleMessage(Message message) {
        int code = message.arg1;
        switch (message.what) {
            case 1210: {
                // arg1 carries the new orientation; setOrientation ignores it when unchanged.
                LogBuilderUtils.appendAndLog(new StringBuilder(""), message.arg1, "MSGID_UI_ORIENTATION");
                setOrientation(message.arg1);
                break;
            }
            case 1201: {
                String errorMessage = (String) message.obj;

                // Retry applies when either the last retry code or this code is a retry code and
                // RetryHelper still allows retrying. Only the first deferred error is stored as
                // pending, and the started flag is cleared with it.
                int lastCode = RetryHelper.getInstance().getLastRetryCode();
                boolean retrying = (RetryHelper.getInstance().isRetryCode(lastCode) ||
                        RetryHelper.getInstance().isRetryCode(message.arg1)) && RetryHelper.getInstance().shouldRetry();
                Log.info("AcsPlayerActivity",
                        String.format("===handleTermination code is %s , message is %s== " +
                                        "retrying is %s  setup state is %s ",
                                code, errorMessage, RetryHelper.getInstance().isRetrying(),
                                AcsPlayerService.getInstance().isLaunching()));
                if (retrying) {
                    if (!AcsPlayerService.getInstance().hasPendingError()) {
                        AcsPlayerService.getInstance().setPendingError(code,
                                TextUtils.isEmpty(errorMessage) ? "" : String.valueOf(errorMessage));
                        AcsPlayerService.getInstance().setStarted(false);
                    }
                    Log.info("AcsPlayerActivity", String.format(" retrying , no handle "));
                    return false;
                } else {
                    // onTerminate is reported before the empty-message check, so callers learn of
                    // the termination even when no dialog follows.
                    CloudAppClientInternal.onTerminate(code, errorMessage);

                    Log.info("AcsPlayerActivity", "MSGID_UI_TERMINATE" + message.obj);
                    // An empty message leaves the loading view and dialogs untouched.
                    if (TextUtils.isEmpty(errorMessage)) {
                        Log.info("AcsPlayerActivity", new StringBuilder("errorMessage is null").append(message.obj).toString());
                        return false;
                    }
                    loadingView.onError(errorMessage);

                    showErrorDialog(errorMessage);
                }
                break;
            }

            // Each of these three codes ends the loading animation.
            case 5:
            case 32:
            case 1202:
                loadingView.finishLoading();
                break;
            case 1200:
                Log.info("AcsPlayerActivity", "MSGID_UI_EXIT");
                exitActivity(0);
                break;
            case 1217:
                exitActivity(0);
                break;
            // Expects JSON like {"from":{"token":"t","permissions":{"control":1}}}. Only control
            // == 1 triggers rightsAudit for "control" with that token. A missing "from" or
            // "permissions" object throws inside the try and is only printed.
            case 10003: {
                try {
                    JSONObject jsonObject = new JSONObject((String) message.obj).optJSONObject("from");
                    String token = jsonObject.optString("token");
                    JSONObject permissions = jsonObject.optJSONObject("permissions");
                    int control = permissions.optInt("control");
                    if (control == 1) {
                        CloudAppClient.rightsAudit("control", token, 1,
                                "AUDITOR");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Listeners are notified with the raw JSON even when parsing returns null; only a
            // parsed object updates profileInfo and the control layout.
            case 1206:
                String profileJson = (String) message.obj;
                JSONObject jo = CloudAppClientInternal.parseProfile(profileJson);
                CloudAppClientInternal.notifyProfileReceived(profileJson);
                if (jo == null) {
                    break;
                }
                profileInfo.setText(jo.toString());
                controlLayout.setProfile(jo.toString());
                break;
            case 1208:
                CloudAppClientInternal.parseVideoResolution(message.obj.toString());
                break;
            case 5013:
                showControlMenu();
                break;
            case 1209:
                Log.info("MSGID_UI_SLOTS_INFO", new StringBuilder("").append(message.obj).toString());
                authLayout.addUsers((JSONObject) message.obj);
                break;
            // obj must be a boxed Long. The tick is dispatched first, then the remaining time is
            // formatted by Utils.formatDuration into the HTML expired-time string and shown.
            case 5012:
                long timeout = (long) message.obj;
                CloudAppClientInternal.dispatchExpiredTick(this, timeout);
                countdownText.setVisibility(View.VISIBLE);
                countdownText.setText(Html.fromHtml(String.format(getString(R.string.streamsdk_ui_expired_time_text), Utils.formatDuration(timeout))));
                break;
            case 5009: {
                if (countdownText != null) {
                    countdownText.setVisibility(View.GONE);
                }
                break;
            }
            case 5014: {
                Log.info("AcsPlayerActivity", "waiting reconnect");
                break;
            }
            case 11: {
                CloudAppClientInternal.dispatchExtMessageToUi(this, message.obj.toString());
                break;
            }
            // Passes the real code rather than -1, so confirming the dialog finishes the activity
            // and reports onTerminate instead of calling exitActivity.
            case 5021006: {
                //过期结束
                showErrorDialog(5021006, getResources().getString(R.string.streamsdk_ui_expired_end));
                break;
            }
            default:

                break;
        }
        return true;
    }

    /**
     * Unchanged values return early. Orientation 1 hides the progress text and any other value
     * shows it, then the control layout is moved to -10 dp x and 50 dp y. The stored value is also
     * handed to the exit dialog.
     */
    private void setOrientation(int orientation) {
        if (orientation == this.orientation) {
            return;
        }
        this.orientation = orientation;
        LogBuilderUtils.appendAndLog(new StringBuilder("mOrientation == "), this.orientation, "AcsPlayerActivity");
        if (this.orientation == 1) {
            if (progressTextContainer != null) {
                progressTextContainer.setVisibility(View.GONE);
            }
        } else {
            if (progressTextContainer != null) {
                progressTextContainer.setVisibility(View.VISIBLE);
            }
        }
        controlLayout.setX(-Utils.dpToPx(this, 10));
        controlLayout.setY(Utils.dpToPx(this, 50));
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // The gamepad handler gets the first chance; consumed events skip the normal view
        // dispatch.
        if (gamepadHandler != null && gamepadHandler.dispatchGenericMotionEvent(event)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Back and volume keys run the normal activity handling, so onBackPressed and volume
        // changes still happen. The event is then reported as not consumed, and neither the
        // gamepad nor the player sees it.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            super.dispatchKeyEvent(keyEvent);
            return false;
        }
        // Focus is read before gamepad dispatch, so the fallback below uses the focus that held
        // when the key arrived.
        final View focus = getCurrentFocus();
        boolean eventHandled = false;
        if (gamepadHandler != null) {
            eventHandled = gamepadHandler.dispatchKeyEvent(keyEvent);
        }
        if (eventHandled) {
            return true;
        }
        // With no focused view the key goes to the player fragment, and dispatchKeyToPlayer always
        // reports it as handled.
        if (focus == null) {
            return dispatchKeyToPlayer(keyEvent);
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Example: a press at 10000 ms with no earlier press shows the toast because 10000 - 0 > 2000.
     * A press at 11000 is 1000 ms later, which is under 1500, so the activity exits. A press 1600
     * ms after the previous one neither exits nor toasts, but it resets the timestamp.
     */
    private void handleBackPress() {
        long currentTime = System.currentTimeMillis();
        if (lastBackPressTime > 0 && (currentTime - lastBackPressTime) < 1500) {
            // 在1500ms内按下两次退出
            exitActivity(0);
        } else {
            if ((currentTime - lastBackPressTime) > 2000) {
                Toast.makeText(this, getResources().getString(R.string.double_click2exit), Toast.LENGTH_SHORT).show();
            }
            lastBackPressTime = currentTime;
        }
    }

    /**
     * Stops the cloud client before finishing, so the stream ends before the screen closes.
     */
    private void exitActivity(int code) {
        CloudAppClient.stop();
        finish();
    }

    /**
     * Posts to the UI thread so it can be called from request callbacks as well as from the main
     * thread.
     */
    private void showToast(final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Share ids send menu code 2000 and hold-streaming sends 2001 to the client callback; without
     * a callback both do nothing. Exit ids open the exit dialog, and the root button calls
     * CloudAppClient.root(1, ...).
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        CloudAppClient.Callback clientCallback = CloudAppClientInternal.getCallback();
        if (id == R.id.anchor_share || id == R.id.float_share) {
            if (null != clientCallback) {
                int menuCode = 2000;
                clientCallback.onMenuOnClick(this, menuCode);
            }
        } else if (id == R.id.audience_exit || id == R.id.anchor_exit || id == R.id.float_quit) {
            requestExit();
        } else if (id == R.id.float_holdstreaming) {
            if (null != clientCallback) {
                int menuCode = 2001;
                clientCallback.onMenuOnClick(this, menuCode);
            }
        } else if (id == R.id.float_root) {
            CloudAppClient.root(1, new IRequestListener() {
                @Override
                public void onError(String message) {
                    DispatchConcatLogHelper.logConcatStrings("onError ", message, "AcsPlayerActivity");
                    showToast(message);
                }

                @Override
                public void onSuccess(String result) {
                    Log.info("AcsPlayerActivity", "onSuccess result " + result);
                    try {
                        JSONObject rb = new JSONObject(result);
                        String code = rb.optString("code");
                        String msg = rb.optString("message");
                        // A toast appears only when code is "1" or "200" and data is true; any
                        // other reply is silent. A reply that is not JSON shows "Root failed".
                        if ("1".equals(code) || "200".equals(code)) {
                            if (rb.optBoolean("data")) {
                                showToast(msg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("Root failed");
                    }
                }
            });
        }
    }

    /**
     * Reads two Base64-encoded JSON strings from the AcsSdk preferences and passes the current one
     * to addUsers and the old one to addUsersOld. Returns early only when both are empty.
     */
    private void restoreSlotsInfo() {
        String slotsInfo = com.cylara.acsdk.AcsSdk.getPreferences().getString("slots_info", "");
        String slotsInfoOld = com.cylara.acsdk.AcsSdk.getPreferences().getString("slots_info_old", "");
        if (TextUtils.isEmpty(slotsInfo) && TextUtils.isEmpty(slotsInfoOld)) {
            return;
        }

        try {
            // On success this re-serialises the decoded JSON. If decoding or parsing fails, the
            // stored text is kept and tried again as JSON below, where failure is also caught. An
            // empty value stays empty and is skipped later.
            byte[] result = Base64.decode(slotsInfo.getBytes(), Base64.DEFAULT);
            slotsInfo = new JSONObject(new String(result)).toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            byte[] result = Base64.decode(slotsInfoOld.getBytes(), Base64.DEFAULT);
            slotsInfoOld = new JSONObject(new String(result)).toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.info("AcsPlayerActivity", "AuthLayout slotsInfo == " + slotsInfo);
        Log.info("AcsPlayerActivity", "AuthLayout slotsInfoOld == " + slotsInfoOld);

        try {
            if (!TextUtils.isEmpty(slotsInfo)) {
                Log.info("AcsPlayerActivity", "AuthLayout slotsInfo  addUsers");
                authLayout.addUsers(new JSONObject(slotsInfo));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!TextUtils.isEmpty(slotsInfoOld)) {
                Log.info("AcsPlayerActivity", "AuthLayout slotsInfoOld  addUsersOld");
                authLayout.addUsersOld(new JSONObject(slotsInfoOld));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before initViews because the loading view and profile visibility depend
        // on them. The handler is created before initViews because the loading view and the
        // user-list polling both use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.streamsdk_activity_acsplayer);
        NotchScreenManager.getInstance().setDisplayInNotch(this);

        Bundle extras = getIntent().getExtras();
        this.fastLaunch = extras.getBoolean("fastLaunch", false);
        this.showMenu = extras.getBoolean("show_menu", false);
        this.showProfile = extras.getBoolean("show_profile", false);
        Log.info("AcsPlayerActivity", new StringBuilder("========mFastLaunch=====").append(this.fastLaunch).toString());
        BSLog.setup();
        handler = new Handler(this);
        Log.info("AcsPlayerActivity", "AcsPlayerActivity onCreate ");
        initViews();
        refreshLayout();
        showLoading();

        pkgName = extras.getString("pkgName", "");
        // Built after the views exist; until then the null checks in the dispatch methods let
        // events bypass it.
        gamepadHandler = new GamepadHandler(AppContext.getContext(), pkgName, this);
        registerHeadsetPlugReceiver();
    }

    /**
     * Headset and Bluetooth changes re-route the stream's audio while the player is open. These
     * broadcasts reach receivers registered at run time only.
     */
    private void registerHeadsetPlugReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering these
        // actions to the receiver; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(headsetPlugReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(headsetPlugReceiver, filter);
        }
    }

    /**
     * Raw gamepad input is ignored here; the gamepad only affects the screen through the return
     * values of its dispatch methods.
     */
    @Override
    public void onInputEvent(byte[] bytes, int length) {
        // Do nothing
    }

    private void initViews() {
        controlLayout = findViewById(R.id.menu_control_container);
        spaceView = findViewById(R.id.space_view);
        countdownText = findViewById(R.id.time_countdown);
        // A touch outside the menu collapses an expanded control layout and is consumed; otherwise
        // it passes through to the views beneath.
        spaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getControlLayout(AcsPlayerActivity.this).isExpanded()) {
                    getControlLayout(AcsPlayerActivity.this).collapse();
                    return true;
                }
                return false;
            }
        });

        // The fragment plays the AcsPlayerService singleton's stream, and its pause and resume
        // toggle the shared paused flag in StateUtils.
        playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_player);
        playerFragment.bindPlayer(AcsPlayerService.getInstance());
        playerFragment.setCallback(this);
        playerFragment.setFragmentListener(new PlayerFragment.FragmentListener() {
            @Override
            public void onPause() {
                com.zallevan.client.utils.StateUtils.setPaused(true);
            }

            @Override
            public void onResume() {
                com.zallevan.client.utils.StateUtils.setPaused(false);
            }
        });
        getSupportFragmentManager().beginTransaction().show(playerFragment).commit();
        authLayout = findViewById(R.id.user_list_portrait);
        // The user list is inflated without a parent; only its inner list view is used, passed to
        // authLayout.init.
        userListRoot = (FrameLayout) View.inflate(this, R.layout.streamsdk_view_user_list, null);
        userListView = userListRoot.findViewById(R.id.user_list);
        loadingView = findViewById(R.id.loading_container);
        loadingView.setFastLaunch(fastLaunch);

        Log.info("AcsPlayerActivity", " ======setHandler===== ");
        loadingView.setHandler(handler);

        progressTextContainer = findViewById(R.id.loading_progress_text_container);
        profileInfo = findViewById(R.id.profile_info);
        // Notch adjustment keeps the profile text out of the cut-out area.
        profileInfo.setVisibility(showProfile ? View.VISIBLE : View.GONE);
        NotchScreenManager.getInstance().adjustDrawRect(profileInfo);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fullscreen and keep-screen-on are set again on each resume. The extra full-screen flags
        // are posted so they apply after onResume returns.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Utils.setFullScreenFlags(getWindow());
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clearing the handler drops pending messages, including a scheduled user-list retry.
        super.onDestroy();
        unregisterReceiver(headsetPlugReceiver);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        if (loadingView != null) {
            loadingView.onDetached();
        }
    }

    /**
     * Starts from the application context, which is why FLAG_ACTIVITY_NEW_TASK is required.
     */
    public static void launchActivity(Bundle bundle) {
        Context context = AppContext.getContext();
        Intent intent = new Intent(context, AcsPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtras(bundle);
        context.startActivity(intent);
    }

    private void showErrorDialog(String errorMessage) {
        this.showErrorDialog(-1, errorMessage);
    }

    /**
     * Does nothing while finishing or destroyed, or once an error dialog exists. The dialog cannot
     * be cancelled, so confirming it is the only way out. Code -1 stops the client through
     * exitActivity; any other code finishes and reports onTerminate with that code.
     */
    private void showErrorDialog(int code, String errorMessage) {
        if (errorDialog != null) {
            Log.warn("AcsPlayerActivity", "Already pop exit dialog!");
            return;
        }
        if (isFinishing() || isDestroyed()) {
            Log.warn("AcsPlayerActivity", "Activity is not active, no handle");
            return;
        }
        Log.warn("AcsPlayerActivity", "Activity is not active, no handle");
        errorDialog = new PlayerDialog.Builder(this)
                .setPositiveText(getResources().getString(R.string.streamsdk_dialog_know))
                .setOnConfirmListener(new PlayerDialog.OnConfirmListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        if (-1 == code) {
                            exitActivity(0);
                        } else {
                            AcsPlayerActivity.this.finish();
                            CloudAppClientInternal.onTerminate(code, errorMessage);
                        }
                    }
                })
                .setMessage(errorMessage)
                .setCancelable(false)
                .build();
        errorDialog.show();

    }

    /**
     * Static accessor used by the space-view touch listener to reach the control layout.
     */
    public static HorizontalControlLayout getControlLayout(AcsPlayerActivity activity) {
        return activity.controlLayout;
    }

    /**
     * A null or empty title falls back to the exit tip string. Confirming always calls
     * exitActivity, and the dialog follows the current stored orientation.
     */
    private void showExitDialog(String title) {
        if (null != exitDialog) {
            exitDialog.dismiss();
        }
        String appTitle = getResources().getString(R.string.streamsdk_dialog_title);
        String exitTitle = getResources().getString(R.string.streamsdk_dialog_exit_tip);
        if (TextUtils.isEmpty(title)) {
            title = exitTitle;
        }
        exitDialog = new PlayerDialog.Builder(this)
                .setIcon(R.drawable.streamsdk_ic_bell_white)
                .setTitle(appTitle)
                .setMessage(title)
                .setNegativeText(getResources().getString(R.string.streamsdk_dialog_cancel))
                .setPositiveText(getResources().getString(R.string.streamsdk_dialog_confirm))
                .setOnConfirmListener(new PlayerDialog.OnConfirmListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        exitActivity(0);
                    }
                })
                .setOrientation(orientation)
                .build();
        exitDialog.show();
    }

    /**
     * Always reports the key as consumed, whatever the fragment does with it.
     */
    private boolean dispatchKeyToPlayer(KeyEvent ev) {
        playerFragment.dispatchKeyEvent(ev);
        return true;
    }
}

/*
 * Hosts the video view of a streaming player, turns the player's handler messages into UI changes,
 * and keeps the view sized, centred and oriented to match the stream. bindPlayer hands the
 * fragment's Handler to an AcsPlayerDaemon and binds the video view; handleMessage then dispatches
 * on message ids and passes every message on to an optional outer callback. The Handler is built
 * in onCreate and used from onViewCreated on, and the views resolved in onViewCreated must exist
 * before the dispatch, trigger and fit methods are called. A static uid records the most recently
 * created instance, so an older instance torn down later only drops its own reference to the
 * player. Pause and resume arm and cancel an idle timeout, and frame reports arm and cancel a
 * loading timeout; both end in player.reportError.
 */
package com.cylara.acsdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.helper.ExtendHandler;
import com.cylara.acsdk.helper.TraceLog;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.utils.Log;
import com.galravex.telribex.R;

import org.json.JSONObject;

public final class PlayerFragment extends Fragment implements Handler.Callback, View.OnClickListener,
        View.OnLayoutChangeListener, AdapterView.OnItemSelectedListener {

    // Message ids handled by handleMessage()
    private static final int MSGID_UI_FINISH = 1200;
    private static final int MSGID_UI_TERMINATE = 1201;
    private static final int MSGID_UI_FIRST_FRAME = 1202;
    private static final int MSGID_UI_FRAME_CHANGED = 1203;
    private static final int MSGID_UI_DISPLAY_CHANGED = 1204;
    private static final int MSGID_UI_NETWORK_CONFIG = 1205;
    private static final int TX_NETWORK_NOTIFY = 1206;
    private static final int MSGID_UI_EVENT_TIMER = 1207;
    private static final int TX_PROFILE_NOTIFY = 1208;
    private static final int MSGID_STREAMSDK_RESIZED = 1214;
    private static final int TX_VKEY_EVENT = 1215;
    private static final int TX_VTOUCH_EVENT = 1216;
    private static final int TX_TERMINATE_NOTIFY = 1217;
    private static final int TX_SOFTINPUT_NOTIFY = 1218;
    private static final int MSGID_UI_PROGRESS_BAR_VISIBLE = 1220;
    /**
     * Ids in the 7000 range are error timeouts; their message id is passed unchanged as the error
     * code to player.reportError.
     */
    private static final int MSGID_UIERR_IDLE_TIMEOUT = 7000;
    private static final int MSGID_UIERR_LOADING_TIMEOUT = 7001;

    /**
     * Hash code of the most recently created instance, set in onCreate. bindPlayer and onDestroy
     * compare it with their own hash code, so only that latest instance unbinds and closes the
     * player while any other just forgets it.
     */
    private static long fragmentUid;
    /**
     * Includes the instance hash code so log lines from two live fragments can be told apart.
     */
    private final String TAG = "PlayerFragment" + hashCode();
    private View videoView;
    private AlertDialog alertDialog;
    /**
     * Last frame count taken from MSGID_UI_FRAME_CHANGED while playing. onViewCreated sets it to
     * -1 for no report yet, so the first zero report also arms the loading timeout.
     */
    private int frameVisible;
    /**
     * Last size seen by onLayoutChange. onViewCreated resets both to 0 so the first real layout
     * always differs and triggers fitVideo; stretchToParent and onResume also read these stored
     * values.
     */
    private int layoutHeight;
    private int layoutWidth;
    private OnProgressBarListener progressBarListener;
    private View progressBarLayout;
    private SoftInputView softInputView;
    private SettingsFragment settingsFragment;
    private FragmentListener fragmentListener;
    private Handler handler;
    /**
     * Outer callback that receives every message after the fragment's own switch; its return value
     * becomes the result of handleMessage.
     */
    private Handler.Callback callback;
    private TextView titleView;
    private TextView profileView;
    private TextView networkView;
    private TextView detailView;
    private TextView loadingView;
    private Toast toast;
    private boolean enableAlert;
    private boolean enableStretch;
    private boolean enableSoftInput;
    private boolean enableProgressBar;
    private String extraInfo;
    private boolean autoRotate;
    private com.cylara.acsdk.player.AcsPlayerDaemon player;

    public interface FragmentListener {
        void onPause();

        void onResume();
    }

    /**
     * When alerts are disabled, setting this makes promptAlert and promptConfirm call the listener
     * directly with a null dialog and button 0 instead of showing anything.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean autoConfirm;

    /**
     * Reads the flag written by initialize, defaulting to false (forced portrait) when it was
     * never set.
     */
    public static boolean activityAutoRotate() {
        return com.cylara.acsdk.AcsSdk.getPreferences().getBoolean("activityAutoRotate", false);
    }

    @SuppressWarnings("SameParameterValue")
    public static void initialize(boolean autoRotate, boolean enableAlert, boolean enableStretch,
                                  boolean enableSoftInput, boolean enableProgressBar) {
        // commit writes synchronously, so a fragment whose view is created right afterwards reads
        // these flags in onViewCreated.
        final SharedPreferences.Editor editor = com.cylara.acsdk.AcsSdk.getPreferences().edit();
        editor.putBoolean("activityAutoRotate", autoRotate);
        editor.putBoolean("fragmentEnableAlert", enableAlert);
        editor.putBoolean("fragmentEnableStretch", enableStretch);
        editor.putBoolean("fragmentEnableProgressBar", enableProgressBar);
        editor.commit();
    }

    /**
     * Any argument that is not an AcsPlayerDaemon, null included, acts as an unbind of the current
     * player. Binding passes the Handler and the video view, so this must run after onCreate and
     * onViewCreated or it hands over nulls.
     */
    public final void bindPlayer(Object player) {
        Log.info(TAG, "-- bindPlayer --" + player);
        if (player instanceof com.cylara.acsdk.player.AcsPlayerDaemon) {
            this.player = (com.cylara.acsdk.player.AcsPlayerDaemon) player;
            this.player.setUiHandler(handler);
            this.player.bindView(videoView);
            enableSoftInput = com.cylara.acsdk.StreamSdkOptions.isSoftInputEnabled();
            Log.info(TAG, "mEnableSoftInput:" + enableSoftInput);
        } else if (this.player != null) {
            // Local value shadows the static field of the same name; the comparison below checks
            // whether this instance is still the latest one created.
            long fragmentUid = hashCode();
            if (PlayerFragment.fragmentUid == fragmentUid) {
                this.player.bindView(null);
                this.player.setUiHandler(null);
            } else {
                Log.warn(TAG, "mFragmentUid不匹配(" + fragmentUid + "!=" + PlayerFragment.fragmentUid + "), 直接置空@mPlayer");
            }
            this.player = null;
        }
    }

    /**
     * Without auto rotation the activity is always locked to portrait, whatever displayId says.
     * Otherwise a negative displayId or a missing player leaves the orientation alone.
     */
    public void changeActivityOrientation(Activity activity, int displayId) {
        if (!autoRotate && activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (activity != null && player != null && displayId >= 0) {
            // displayId packs two values: bits 8-15 and bits 0-7
            final int type = (displayId >> 8) & 0xFF;
            // For example, displayId 0x0102 gives type 1 and portrait 2, and both are passed on to
            // the native lookup.
            final int portrait = displayId & 0xFF;
            final int orientation = MediaHelper.nativeGetActivityOrientation(portrait, type);
            final String sPortrait = MediaHelper.portraitToString(portrait);
            final String sType = MediaHelper.typeToString(type);
            final String sOrientation = MediaHelper.orientationToString(orientation);
            Log.info(TAG, "nativeGetActivityOrientation(" + portrait + ":" + sPortrait + ", " +
                    type + ":" + sType + ") = " + orientation + ":" + sOrientation);
            // With the native option the looked-up value is applied as is; otherwise only portrait
            // versus landscape is taken from the stream, and the sensor picks the direction.
            if (com.cylara.acsdk.StreamSdkOptions.useNativeOrientation()) {
                activity.setRequestedOrientation(orientation);
            } else if (MediaHelper.isPortrait(portrait)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    /**
     * Forwards to the current renderer view; valid only after onViewCreated has set videoView.
     */
    public void dispatchGenericMotionEvent(MotionEvent event) {
        videoView.dispatchGenericMotionEvent(event);
    }

    public void dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // Volume keys are never forwarded. No key is forwarded while the soft input view has
        // focus, so typing there does not also reach the stream.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                (enableSoftInput && softInputView.hasFocus())) {
            return;
        }
        videoView.dispatchKeyEvent(event);
    }

    /**
     * Persists the choice and updates the field; the new mode takes effect on the next fitVideo
     * call, from a layout change, display change, first frame or resize.
     */
    public void enableStretch(boolean enable) {
        final SharedPreferences.Editor editor = com.cylara.acsdk.AcsSdk.getPreferences().edit();
        enableStretch = enable;
        editor.putBoolean("fragmentEnableStretch", enable);
        editor.commit();
    }

    public final com.cylara.acsdk.player.AcsPlayerDaemon getPlayer() {
        return player;
    }

    public View getVideoView() {
        return videoView;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSGID_UI_TERMINATE:
                Log.info(TAG, "MSGID_UI_TERMINATE(" + player + ", " + handler + ") " + msg.obj);
                promptAlert("[" + msg.arg1 + "]" + msg.obj, terminateListener);
                break;
            case MSGID_UI_FRAME_CHANGED:
                // With no player the stream counts as paused, so any pending loading timeout is
                // cancelled.
                final boolean paused = (player != null) ? player.isPaused() : true;
                Log.info(TAG, "MSGID_UI_FRAME_CHANGED(" + player + ", " + handler + ") " + msg.arg1 +
                        ", paused=" + paused + ", mFrameVisible=" + frameVisible);

                if (handler != null) {
                    if (!paused) {
                        // The loading timeout is armed only when the count drops to 0 from a
                        // different value (the initial -1 included) and re-armed to a fresh 10 s
                        // each time. A repeat 0 leaves the running timer, and any positive count
                        // cancels it. Example: -1 then 0 arms it, and a later 3 cancels it before
                        // MSGID_UIERR_LOADING_TIMEOUT can report poor network.
                        if (msg.arg1 == 0 && frameVisible != 0) {
                            handler.removeMessages(MSGID_UIERR_LOADING_TIMEOUT);
                            handler.sendEmptyMessageDelayed(MSGID_UIERR_LOADING_TIMEOUT, 10000L);
                        } else if (msg.arg1 > 0) {
                            handler.removeMessages(MSGID_UIERR_LOADING_TIMEOUT);
                        }
                        frameVisible = msg.arg1;
                    } else {
                        handler.removeMessages(MSGID_UIERR_LOADING_TIMEOUT);
                    }
                }
                // A zero count schedules the progress bar 1 s later, and a nonzero count hides it
                // at once, also cancelling a pending show.
                showProgressBar(msg.arg1 == 0, 1000L);
                break;
            case MSGID_UI_DISPLAY_CHANGED:
                Log.info(TAG, "MSGID_UI_DISPLAY_CHANGED(" + player + ", " + handler + ") " + msg.arg1 +
                        ", mAutoRotate=" + autoRotate);
                changeActivityOrientation(getActivity(), msg.arg1);
                fitToView();
                break;
            case MSGID_UI_NETWORK_CONFIG: {
                // Fills the title with the network settings read from AcsConfigEx; posted once
                // from onViewCreated.
                final AcsConfigEx.AcsCfgNetwork network = AcsConfigEx.getNetwork();
                titleView.setText(String.format("%s,%d(%s),%d(%s),%d", network.address,
                        network.audioPort, network.aSockType, network.videoPort, network.vSockType,
                        network.mtu));
                break;
            }
            case TX_VKEY_EVENT:
                // A wrong object type or a failed conversion is dropped silently and the key is
                // lost.
                try {
                    final AcsInput.KeySample keySample = (AcsInput.KeySample) msg.obj;
                    videoView.dispatchKeyEvent(keySample.toKeyEvent());
                } catch (Exception e) {
                    // ignored
                }
                break;
            case TX_VTOUCH_EVENT:
                try {
                    final AcsInput.TouchSample touchSample = (AcsInput.TouchSample) msg.obj;
                    final MotionEvent motionEvent = touchSample.toMotionEvent();
                    videoView.dispatchTouchEvent(motionEvent);
                    // The event is recycled right after dispatch, so no receiver may keep a
                    // reference to it.
                    motionEvent.recycle();
                } catch (Exception e) {
                    // ignored
                }
                break;
            case TX_TERMINATE_NOTIFY:
                try {
                    // The payload must be a JSON string; a missing "message" key gives an empty
                    // message, and the positive flag replaces any confirmation already on screen.
                    final JSONObject dataChannelData = new JSONObject((String) msg.obj);
                    promptConfirm(dataChannelData.optString("message"), terminateListener, true);
                } catch (Exception e) {
                    // ignored
                }
                break;
            case TX_NETWORK_NOTIFY:
                fillNetwork((String) msg.obj);
                break;
            case TX_PROFILE_NOTIFY:
                try {
                    final JSONObject jsonObject = new JSONObject((String) msg.obj);
                    // Only the nested player.profile.video string is shown. If parsing or any key
                    // lookup fails, the profile label keeps its previous text.
                    fillProfile(jsonObject.getJSONObject("player").getJSONObject("profile").getString("video"));
                } catch (Exception e) {
                    // ignored
                }
                break;
            case MSGID_UI_EVENT_TIMER:
                // The timer re-posts itself every second only while the detail view is visible and
                // both player and handler exist; once any of these fails the chain stops until
                // triggerDebugPanel starts it again.
                if (player != null && handler != null && View.VISIBLE == detailView.getVisibility()) {
                    // Detail info is fetched once and cached; onStart clears the cache so it is
                    // fetched again after each start.
                    if (TextUtils.isEmpty(extraInfo)) {
                        extraInfo = AcsConfigEx.getDetailInfo();
                    }
                    detailView.setText(player.getElapsedTime() + " " + extraInfo);
                    handler.sendEmptyMessageDelayed(MSGID_UI_EVENT_TIMER, 1000);
                }
                break;
            case TX_SOFTINPUT_NOTIFY:
                if (enableSoftInput) {
                    softInputView.open(msg.arg1);
                } else {
                    Log.warn(TAG, "mEnableSoftInput:" + enableSoftInput);
                }
                break;
            case MSGID_UIERR_IDLE_TIMEOUT:
                Log.info(TAG, "UIERR_PAUSE_TIMEOUT(" + player + ", " + handler + ")");
                if (player != null) {
                    player.reportError(msg.what, R.string.background_timeout);
                }
                break;
            case MSGID_UIERR_LOADING_TIMEOUT:
                Log.info(TAG, "UIERR_LOADING_TIMEOUT(" + player + ", " + handler + ")");
                if (player != null) {
                    player.reportError(msg.what, R.string.poor_network);
                }
                break;
            case MSGID_UI_PROGRESS_BAR_VISIBLE:
                showProgressBar(true, 0L);
                break;
            case MSGID_UI_FIRST_FRAME:
                // Soft input support is read again here, and the view is rebound now that a first
                // frame has arrived.
                enableSoftInput = com.cylara.acsdk.StreamSdkOptions.isSoftInputEnabled();
                Log.info(TAG, "MSGID_UI_FIRST_FRAME(" + player + ", " + handler + "), mEnableSoftInput:" + enableSoftInput);
                if (player != null) {
                    player.bindView(videoView);
                }
                fitToView();
                break;
            case MSGID_STREAMSDK_RESIZED:
                fitToView();
                break;
            default:
                break;
        }
        // Without an outer callback every message counts as handled.
        return (callback != null) ? callback.handleMessage(msg) : true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.info(TAG, "-- onActivityCreated --");
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance across configuration changes, so its player, handler and flags
        // survive activity recreation.
        setRetainInstance(true);
        settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.fragment_settings);
        // The settings fragment starts hidden and detached from this fragment; a long press on the
        // detail view shows it and links it back.
        if (settingsFragment != null) {
            settingsFragment.setPlayerFragment(null);
            getFragmentManager().beginTransaction().hide(settingsFragment).commit();
        }
        if (player != null) {
            player.bindView(videoView);
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.info(TAG, "-- onAttach --");
        super.onAttach(context);
        if (context instanceof View.OnClickListener) {
            ;
        }
        // Makes this fragment the host for permission requests; onRequestPermissionsResult
        // forwards the answers and onDetach clears the host.
        com.cylara.acsdk.AcsSdk.setPermissionHost(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        com.cylara.acsdk.AcsSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btnReboot) {
            // Reboot asks for confirmation first; the positive flag replaces any confirmation
            // already on screen.
            showConfirmDialog(getString(R.string.reboot_or_not), rebootListener, true);
        } else if (id == R.id.btnHome) {
            AcsInputEx.sendKeyCode(KeyEvent.KEYCODE_HOME);
        } else if (id == R.id.btnBack) {
            AcsInputEx.sendKeyCode(KeyEvent.KEYCODE_BACK);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View v = getView();
        if (v != null) {
            v = v.findViewById(R.id.layout_debug_panel);
            // Assumes the debug panel's parent gives it margin layout params. Left and top margins
            // are reset to 0 while right and bottom are kept.
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            marginLayoutParams.setMargins(0, 0, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            v.setLayoutParams(marginLayoutParams);
        }
        // Any open soft input is closed on each configuration change.
        if (enableSoftInput) {
            softInputView.close(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.info(TAG, "-- onCreate --");
        super.onCreate(savedInstanceState);
        // The latest created instance always takes over the static uid, which decides who may
        // unbind the player later.
        fragmentUid = hashCode();
        // Created before the view, because onViewCreated posts its first messages to this handler.
        handler = new Handler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.info(TAG, "-- onCreateView --");
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onDestroy() {
        Log.info(TAG, "-- onDestroy --");
        super.onDestroy();
        callback = null;
        fragmentListener = null;
        progressBarListener = null;
        final long fragmentUid = hashCode();
        if (PlayerFragment.fragmentUid == fragmentUid) {
            // Only the latest instance clears the global control callback and unbinds and closes
            // the player; an older one just nulls its reference.
            com.cylara.acsdk.adapter.PlayerBase.getInstance().setCallback((AcsPlayer.CtrlCallback) null);
            if (player != null) {
                player.bindView(null);
                player.close();
                player.setUiHandler(null);
            }
        } else {
            Log.warn(TAG, "mFragmentUid不匹配(" + fragmentUid + "!=" + PlayerFragment.fragmentUid + "), 直接置空@mPlayer");
            player = null;
        }
        if (handler != null) {
            // Removing every pending message cancels the timeouts, the progress-bar show and the
            // debug timer. Nulling the handler makes later paths that check it do nothing.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onDestroyView() {
        Log.info(TAG, "-- onDestroyView --");
        super.onDestroyView();
        // The dialogs and toast belong to the view created in onViewCreated and are cancelled with
        // it.
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.cancel();
            confirmDialog = null;
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        View view = getView();
        if (view != null) {
            view.removeOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onDetach() {
        Log.info(TAG, "-- onDetach --");
        super.onDetach();
        com.cylara.acsdk.AcsSdk.setPermissionHost(null);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is passed unchanged as the profile group index.
        com.cylara.acsdk.adapter.PlayerBase.getInstance().setProfileGroup(position);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final int width = right - left;
        final int height = bottom - top;
        // Reacts only to real size changes. Example: after 1080x1920 a rotation to 1920x1080
        // stores the new size and calls fitVideo(1920, 1080), while a relayout at 1920x1080 does
        // nothing.
        if (width != layoutWidth || height != layoutHeight) {
            final Configuration cfg = getResources().getConfiguration();
            Log.info(TAG, "-- onLayoutChange(%d) -- (%d,%d) -> (%d,%d)", cfg.orientation, oldRight - oldLeft, oldBottom - oldTop, width, height);
            layoutWidth = width;
            layoutHeight = height;
            fitVideo(width, height);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onPause() {
        Log.info(TAG, "-- onPause --");
        super.onPause();
        if (fragmentListener != null) {
            fragmentListener.onPause();
        }
        // Removing the control callback stops key and touch samples from being posted while in the
        // background.
        com.cylara.acsdk.adapter.PlayerBase.getInstance().setCallback((AcsPlayer.CtrlCallback) null);
        // A playing stream is paused and the idle timeout armed from the "appIdleTimeout"
        // preference, 180000 ms (3 minutes) by default. If onResume does not cancel it first,
        // MSGID_UIERR_IDLE_TIMEOUT reports a background timeout.
        if (handler != null && player != null && player.isPlaying()) {
            player.pause(true, com.cylara.acsdk.StreamSdkOptions.getPauseOption());
            handler.sendEmptyMessageDelayed(MSGID_UIERR_IDLE_TIMEOUT,
                    com.cylara.acsdk.AcsSdk.getPreferences().getInt("appIdleTimeout", 180000));
        }
    }

    @Override
    public void onResume() {
        Log.info(TAG, "-- onResume --");
        super.onResume();
        if (fragmentListener != null) {
            fragmentListener.onResume();
        }
        // Schedules the progress bar for 1 s later; a positive frame report before then cancels
        // it.
        showProgressBar(true, 1000L);
        if (handler != null) {
            handler.removeMessages(MSGID_UIERR_IDLE_TIMEOUT);
        }
        // A playing stream is resumed, the control callback attached again, and the orientation
        // set again from the media info.
        if (player != null && player.isPlaying()) {
            player.pause(false, com.cylara.acsdk.StreamSdkOptions.getPauseOption());
            com.cylara.acsdk.adapter.PlayerBase.getInstance().setCallback(ctrlCallback);
            changeActivityOrientation(getActivity(), player.getMediaInfo().qmax);
        }
        // Only the texture renderer is refitted here, using the last size stored by
        // onLayoutChange.
        if (videoView instanceof TextureView) {
            fitVideo(layoutWidth, layoutHeight);
        }
    }

    @Override
    public void onStart() {
        Log.info(TAG, "-- onStart --");
        super.onStart();
        // Runs after onViewCreated, so a global disable overrides the preference read there.
        if (com.cylara.acsdk.AcsSdk.getInstance().isProgressBarDisabled()) {
            enableProgressBar = false;
        }

        extraInfo = null;
    }

    @Override
    public void onStop() {
        Log.info(TAG, "-- onStop --");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.info(TAG, "-- onViewCreated --");
        final View surfaceView = view.findViewById(R.id.surfaceView);
        final View textureView = view.findViewById(R.id.textureView);

        // Both surface renderer types use the SurfaceView and every other type uses the
        // TextureView; the unused view is set to GONE.
        if (com.cylara.acsdk.media.MediaManager.getRendererType() == com.cylara.acsdk.media.MediaManager.SURFACE_VIEW_PLAYER ||
                com.cylara.acsdk.media.MediaManager.getRendererType() == com.cylara.acsdk.media.MediaManager.GL_SURFACE_VIEW_PLAYER) {
            videoView = surfaceView;
            surfaceView.setVisibility(View.VISIBLE);
            textureView.setVisibility(View.GONE);
        } else {
            videoView = textureView;
            surfaceView.setVisibility(View.GONE);
            textureView.setVisibility(View.VISIBLE);
            // With the transparent texture option the view is fully transparent (alpha 0),
            // otherwise opaque.
            textureView.setAlpha(com.cylara.acsdk.AcsSdk.getConfig().textureTransparent ? 0.0f : 1.0f);
        }

        videoView.setKeepScreenOn(true);
        titleView = view.findViewById(R.id.tvTitle);
        profileView = view.findViewById(R.id.tvProfile);
        networkView = view.findViewById(R.id.tvNetwork);
        detailView = view.findViewById(R.id.tvDetail);
        loadingView = view.findViewById(R.id.tvLoading);
        softInputView = view.findViewById(R.id.softInputView);
        progressBarLayout = view.findViewById(R.id.layout_progbar);
        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPushProducer();
                return true;
            }
        });

        profileView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showConsumer();
                return true;
            }
        });

        detailView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (settingsFragment != null) {
                    getFragmentManager().beginTransaction().show(settingsFragment).commit();
                    settingsFragment.setPlayerFragment(PlayerFragment.this);
                }
                return true;
            }
        });

        view.findViewById(R.id.btnReboot).setOnClickListener(this);
        view.findViewById(R.id.btnHome).setOnClickListener(this);
        view.findViewById(R.id.btnBack).setOnClickListener(this);

        final Spinner spinnerProfiles = view.findViewById(R.id.spinnerProfiles);
        spinnerProfiles.setOnItemSelectedListener(this);
        // One builder serves both dialogs. The alert is created before the negative button is
        // added, so only the confirmation dialog has a cancel button.
        final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(R.string.info);
        builder.setPositiveButton(R.string.ok, null);
        // Neither dialog can be dismissed with back or an outside touch; only the buttons close
        // them.
        builder.setCancelable(false);
        alertDialog = builder.create();
        builder.setNegativeButton(R.string.cancel, null);
        confirmDialog = builder.create();
        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_SHORT);
        view.addOnLayoutChangeListener(this);

        layoutHeight = 0;
        layoutWidth = 0;
        frameVisible = -1;

        final SharedPreferences preferences = com.cylara.acsdk.AcsSdk.getPreferences();
        enableAlert = preferences.getBoolean("fragmentEnableAlert", true);
        enableStretch = preferences.getBoolean("fragmentEnableStretch", false);
        enableSoftInput = com.cylara.acsdk.StreamSdkOptions.isSoftInputEnabled();
        enableProgressBar = preferences.getBoolean("fragmentEnableProgressBar", true);
        autoRotate = activityAutoRotate();

        Log.info(TAG, "enableAlert = " + enableAlert);
        Log.info(TAG, "enableStretch = " + enableStretch);
        Log.info(TAG, "enableSoftInput = " + enableSoftInput);
        Log.info(TAG, "enableProgressBar = " + enableProgressBar);
        Log.info(TAG, "autoRotate = " + autoRotate);

        // Routes progress-bar visibility to the fragment's own progress layout until a caller sets
        // a different listener.
        setProgressBar(getString(R.string.loading), progressListener);

        // Posted messages run after this method returns, when every view above is already
        // resolved.
        handler.sendEmptyMessage(MSGID_UI_NETWORK_CONFIG);
        // Shows the last stored profile at start through the same path that live profile notices
        // use.
        handler.sendMessage(Message.obtain(null, TX_PROFILE_NOTIFY, preferences.getString("playerProfile", "")));
    }

    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    public void setFragmentListener(FragmentListener listener) {
        fragmentListener = listener;
    }

    /**
     * Replaces the listener that showProgressBar notifies. loadingView must exist, so call only
     * after onViewCreated.
     */
    public void setProgressBar(String info, OnProgressBarListener progBarListener) {
        loadingView.setText(info);
        progressBarListener = progBarListener;
    }

    public void triggerDebugPanel() {
        final View debugPanel = getView().findViewById(R.id.layout_debug_panel);
        // isShown is also false when an ancestor is hidden, in which case the panel is set
        // visible. Each opening restarts the one-second detail timer.
        debugPanel.setVisibility(debugPanel.isShown() ? View.GONE : View.VISIBLE);
        if (debugPanel.getVisibility() == View.VISIBLE) {
            handler.removeMessages(MSGID_UI_EVENT_TIMER);
            handler.sendEmptyMessage(MSGID_UI_EVENT_TIMER);
        }
    }

    public void triggerSoftInput() {
        softInputView.toggle();
    }

    public void triggerVirkeyLayout() {
        final View virkeyLayout = getView().findViewById(R.id.layout_virkey);
        virkeyLayout.setVisibility(virkeyLayout.isShown() ? View.GONE : View.VISIBLE);
    }

    /**
     * Registered in onResume and cleared in onPause and onDestroy. Samples are posted to the
     * handler so they are dispatched to the video view on the handler's thread, and none are
     * posted once the handler is null.
     */
    private final AcsPlayer.CtrlCallback ctrlCallback = new AcsPlayer.CtrlCallback() {
        @Override
        public void onKeySample(AcsInput.KeySample sample) {
            if (handler != null) {
                handler.sendMessage(Message.obtain(null, TX_VKEY_EVENT, sample));
            }
        }

        @Override
        public void onTouchSample(AcsInput.TouchSample sample) {
            if (handler != null) {
                // Touch samples are mapped with AcsInput.mapToSurface before being posted; key
                // samples are passed through as they are.
                final AcsInput.TouchSample surfaceSample = AcsInput.mapToSurface(sample);
                handler.sendMessage(Message.obtain(null, TX_VTOUCH_EVENT, surfaceSample));
            }
        }
    };

    private void applyTransform(int width, int height) {
        // A matrix is applied only with all four conditions: a TextureView, a bound player, the
        // texture transform option, and the GL texture renderer.
        if (videoView instanceof TextureView && player != null &&
                com.cylara.acsdk.AcsSdk.getInstance().getConfig().textureTransform &&
                com.cylara.acsdk.media.MediaManager.getRendererType() == com.cylara.acsdk.media.MediaManager.GL_TEXTURE_VIEW_PLAYER) {
            final Matrix transform = MediaHelper.getTransformMatrix(player.getMediaInfo(), autoRotate, width, height);
            ((TextureView) videoView).setTransform(transform);
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, boolean isPositive) {
        // A positive call always replaces the message and listener, even on a dialog already
        // showing; a non-positive call is skipped while one is showing. Example: a terminate
        // notice replaces an open reboot prompt.
        if (confirmDialog != null && (isPositive || !confirmDialog.isShowing())) {
            confirmDialog.setMessage(msg);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), listener);
            confirmDialog.show();
        }
    }

    private void stretchToParent() {
        // Stretching ignores the frame aspect; transform and touch size use the stored layout
        // size, not the arguments passed to fitVideo.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        Log.info(TAG, "setLayoutParams(%d, %d)", layoutParams.width, layoutParams.height);

        TraceLog.getInstance().log("stretchInParent:" + layoutWidth + "," + layoutHeight +
                ", setLayoutParams:" + layoutParams.width + "," + layoutParams.height);
        videoView.setLayoutParams(layoutParams);
        applyTransform(layoutWidth, layoutHeight);
        // 下面更新触屏坐标系统信息
        AcsInput.setSurfaceSize(layoutWidth, layoutHeight);
    }

    private void promptConfirm(String msg, DialogInterface.OnClickListener listener, boolean isPositive) {
        // Shown only when alerts are enabled; otherwise the action runs unseen only with
        // autoConfirm set, and is dropped without it.
        if (enableAlert) {
            showConfirmDialog(msg, listener, isPositive);
        } else if (autoConfirm && listener != null) {
            listener.onClick(null, 0);
        }
    }

    private void promptAlert(String msg, DialogInterface.OnClickListener listener) {
        if (enableAlert) {
            showAlertDialog(msg, listener);
        } else if (autoConfirm && listener != null) {
            listener.onClick(null, 0);
        }
    }

    /**
     * Unlike the confirmation, a new alert is ignored while one is showing, so the first message
     * stays on screen.
     */
    private void showAlertDialog(String msg, DialogInterface.OnClickListener listener) {
        if (alertDialog != null && !alertDialog.isShowing()) {
            alertDialog.setMessage(msg);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), listener);
            alertDialog.show();
        }
    }

    private void showPushProducer() {
        showAlertDialog(AcsConfigEx.nativeGetPushProducer(), null);
    }

    private void fillNetwork(String levelInfo) {
        // Drops everything from the last ", raw" on. Example: "good, raw 42" shows "good", while
        // text that starts with ", raw" is shown whole because the index must be above 0.
        final int riPos = levelInfo.lastIndexOf(", raw");
        networkView.setText((riPos > 0) ? levelInfo.substring(0, riPos) : levelInfo);
    }

    private void fillProfile(String profile) {
        profileView.setText(profile);
    }

    private void fitVideo(int width, int height) {
        // Chooses between filling the parent and an aspect-correct centred box, from the stretch
        // flag.
        if (enableStretch) {
            stretchToParent();
        } else {
            centerInParent(width, height);
        }
    }

    /**
     * Does nothing when progress bars are disabled, no listener is set or the handler is gone.
     * Every call first cancels a pending delayed show, so the last call wins. Example: show with
     * 1000 ms then hide within that second never shows the bar.
     */
    private void showProgressBar(boolean show, long delay) {
        if (enableProgressBar && progressBarListener != null && handler != null) {
            handler.removeMessages(MSGID_UI_PROGRESS_BAR_VISIBLE);
            if (!show) {
                Log.info(TAG, "onProgressBarVisible: GONE");
                progressBarListener.onProgressBarVisible(View.GONE);
            } else if (delay <= 0) {
                final Activity activity = getActivity();
                // Skips showing while the activity is finishing.
                if (activity != null && !activity.isFinishing()) {
                    Log.info(TAG, "onProgressBarVisible: VISIBLE");
                    progressBarListener.onProgressBarVisible(View.VISIBLE);
                }
            } else {
                handler.sendEmptyMessageDelayed(MSGID_UI_PROGRESS_BAR_VISIBLE, delay);
            }
        }
    }

    private void showConsumer() {
        showAlertDialog(AcsConfigEx.nativeMakeConsumer(), null);
    }

    private void centerInParent(int width, int height) {
        Log.info(TAG, "-- centerInParent(" + width + "," + height + ") --");
        final MediaInfo mediaInfo = (player != null) ? player.getMediaInfo() : null;
        // Nothing changes until the player reports media info with an orientation above 0, so the
        // view keeps its old size.
        if (mediaInfo != null && mediaInfo.orientation > 0) {
            final int frameAspect = PlayerConfig.getFrameAspect();
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

            if (autoRotate) {
                // Auto rotation sizes the box from the stream orientation and the frame aspect.
                final Point dimension = MediaInfo.computeRotatedSize(mediaInfo.orientation, frameAspect, width, height);
                layoutParams.width = dimension.x;
                layoutParams.height = dimension.y;
            } else {
                // Without auto rotation the smaller side becomes the width, so the box is always
                // portrait-shaped. Example: 1920x1080 from computeSize gives width 1080 and height
                // 1920.
                final Point dimension = MediaInfo.computeSize(frameAspect, width, height, 0);
                layoutParams.width = Math.min(dimension.x, dimension.y);
                layoutParams.height = Math.max(dimension.x, dimension.y);
            }
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            Log.info(TAG, "frameAspect=" + frameAspect + ", orientation=" + mediaInfo.orientation + ", mAutoRotate=" + autoRotate +
                    ", setLayoutParams(" + layoutParams.width + "," + layoutParams.height + ")");
            TraceLog.getInstance().log("centerInParent:" + width + "," + height +
                    ", setLayoutParams:" + layoutParams.width + "," + layoutParams.height);
            videoView.setLayoutParams(layoutParams);
            // Transform and touch size use the computed box, not the parent size that
            // stretchToParent uses.
            applyTransform(layoutParams.width, layoutParams.height);
            AcsInput.setSurfaceSize(layoutParams.width, layoutParams.height);
        }
    }

    private void fitToView() {
        // Uses the fragment view's current size, which can differ from the size stored by
        // onLayoutChange; before the view exists it only logs a warning.
        final View v = getView();
        if (v != null) {
            fitVideo(v.getWidth(), v.getHeight());
        } else {
            Log.warn(TAG, "getView() = " + v);
        }
    }

    /**
     * Receives View visibility constants, VISIBLE or GONE, from showProgressBar.
     */
    public interface OnProgressBarListener {
        void onProgressBarVisible(int visibility);
    }

    private final DialogInterface.OnClickListener terminateListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (player != null) {
                player.close();
            }
            // No case handles MSGID_UI_FINISH in handleMessage, so only the outer callback acts on
            // it.
            handler.sendEmptyMessage(MSGID_UI_FINISH);
        }
    };

    private final DialogInterface.OnClickListener rebootListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The reboot request goes out before the player is closed.
            ExtendHandler.reboot();
            if (player != null) {
                player.close();
            }
        }
    };

    private final OnProgressBarListener progressListener = new OnProgressBarListener() {

        @Override
        public void onProgressBarVisible(int visibility) {
            // Default listener; toggles the progress layout found in onViewCreated.
            progressBarLayout.setVisibility(visibility);
        }
    };

    /**
     * Created in onViewCreated with a cancel button and cancelled in onDestroyView; it stays null
     * before the view exists, so showConfirmDialog does nothing then.
     */
    private AlertDialog confirmDialog;

}

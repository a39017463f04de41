/*
 * Runs a media player session on its own HandlerThread. Public calls such as setup, launch,
 * bindView, pause and terminate check the state and post numbered messages, and handleMessage
 * carries them out on that thread. Adapter events arrive through onEvent, which reposts them as
 * message 901, and through play and record callbacks. Those callbacks drive two MediaManager
 * instances: one decodes and displays, the other captures and encodes. mState moves from NONE
 * through SETUP, LAUNCH and PLAYING to TERMINATE and RELEASE, after which setup may run again; the
 * first error of a launch is reported and then tears the session down.
 */
package com.cylara.acsdk.player;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.helper.TraceLog;
import com.cylara.acsdk.media.MediaResources;
import com.cylara.acsdk.widget.PermissionListener;
import com.cylara.utils.Log;
import com.cylara.utils.StringUtils;
import com.cylara.utils.TaskExecutor;
import com.galravex.telribex.R;

import java.io.File;

import org.json.JSONObject;

/**
 * Implements both adapter callback interfaces so launch can register this one object for playback
 * and recording events, and Handler.Callback so its daemon thread dispatches queued work to
 * handleMessage.
 */
public class AcsPlayerDaemon implements Handler.Callback, AcsPlayer.PlayCallback, AcsPlayer.RecordCallback {
    private static final String TAG = "AcsPlayerDaemon";

    private static final int RESOURCE_TYPE_AUDIO = 1;
    private static final int RESOURCE_TYPE_VIDEO = 2;

    /**
     * Player-level listener, replaceable at any time through setCallbacks; every method call on it
     * except requestPermissions in onRecordOpen is guarded by a null check.
     */
    private PlayerCallback mCallback;
    /**
     * Recording listener handed to mRecordMedia for each opened record channel and told when
     * record channels open and close.
     */
    private RecordCallback mListener;

    private com.cylara.acsdk.helper.MessageHelper mHelper;

    /**
     * Playback side: decoder and renderer modules are added in handlePlayerSetup, channels are
     * opened in onPlayOpen and fed in onStreamSample.
     */
    private final com.cylara.acsdk.media.MediaManager mPlayMedia = new com.cylara.acsdk.media.MediaManager();
    /**
     * Capture side: an encoder module is added per channel in onRecordOpen and released again in
     * onRecordClose.
     */
    private final com.cylara.acsdk.media.MediaManager mRecordMedia = new com.cylara.acsdk.media.MediaManager();
    /**
     * Last video format and display orientation seen; handleEvent compares new adapter values
     * against it so UI message 1204 is sent only on a change, and handlePlayerTerminate resets it.
     */
    private final MediaInfo mMediaInfo = new MediaInfo();
    /**
     * Routes touches on the video surface to the record manager only after onRecordStarted has
     * marked video ready, then to the external callback if one is set.
     */
    private final TouchCallback mTouchDispatcher = new TouchCallback() {
        @Override
        public void onTouch(View v, MotionEvent e) {
            if(mVideoReady)
                mRecordMedia.dispatchTouch(v, e);
            if (mExtUiCallback != null)
                mExtUiCallback.onTouch(v, e);
        }
    };

    /**
     * Receives UI messages from sendUiMessage; while it is null those messages are logged and
     * dropped.
     */
    public Handler mUiHandler;
    /**
     * Daemon-thread handler, built by the first setup that starts the thread and reused by every
     * later setup.
     */
    public Handler mHandler;
    private TouchCallback mExtUiCallback;
    private com.cylara.acsdk.perflog.PerfLogger mPerfLog;
    private View mBoundView;
    /**
     * Packet size handed to the adapter config when the daemon thread prepares its looper; later
     * changes arrive through onMtuChanged.
     */
    private int mMtu = 1380;

    /**
     * First error code of the current launch, zero meaning none yet; launch clears it, and
     * handleError acts only while it is still zero.
     */
    public int mErrorCode;

    /**
     * Set when the video record channel starts and cleared on terminate; gates touch forwarding to
     * mRecordMedia.
     */
    private boolean mVideoReady;
    /**
     * Wall-clock start of playback, set when the adapter launch succeeds; getElapsedTime counts
     * from it.
     */
    private long mStartTime;
    /**
     * Clock time of the last terminated event (code 14), which launch uses to hold back a
     * relaunch.
     */
    private long mTerminatedTime;
    /**
     * Decoder module type currently added to mPlayMedia, so onPlayOpen can swap modules when a new
     * codec yields a different decoder type.
     */
    private int mMediaType;

    // state of playing
    public int mState = 0;
    /**
     * Indexed by mState in getStateName, so the entries must stay in the order of the STATE_
     * values 0 to 5.
     */
    private static final String[] STATE_NAMES = {"NONE", "SETUP", "LAUNCH", "PLAYING","TERMINATE", "RELEASE"};
    private static final int STATE_NONE = 0;
    private static final int STATE_SETUP = 1;
    private static final int STATE_LAUNCH = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_TERMINATE = 4;
    private static final int STATE_RELEASE = 5;

    /**
     * Last pause request handled on the daemon thread; it suppresses orientation updates in
     * handleEvent and is cleared on terminate.
     */
    private boolean mPaused;

    private final HandlerThread mDaemonThread = new HandlerThread(TAG) {
        // Runs on the new thread before its looper handles any message, so handlePlayerSetup from
        // setup's message 1000 always finds the adapter, config, session helper and sensors
        // initialized.
        @Override
        public void onLooperPrepared() {
            com.cylara.acsdk.adapter.PlayerBase.getInstance().init();
            com.cylara.acsdk.adapter.AdapterConfig.setDeviceType(com.cylara.utils.AppContext.get().getString(R.string.devType));
            com.cylara.acsdk.adapter.AdapterConfig.setMtu(mMtu);
            com.cylara.acsdk.helper.SessionHelper.init();
            com.cylara.acsdk.sensor.SensorController.init();
        }

        // super.run() returns only once the looper quits; the cleanup then runs directly on this
        // thread, unbinding, terminating and releasing in the same order terminate posts them,
        // before the adapter base is released.
        @Override
        public void run() {
            super.run();
            mBoundView = null;
            handleBindView(null);
            handlePlayerTerminate();
            handlePlayerRelease();
            com.cylara.acsdk.adapter.PlayerBase.release();
        }
    };

    /**
     * Refreshes the session helper on a TaskExecutor thread instead of the daemon thread, and only
     * for an admin slot or slot id 0 when the SDK enables helper refresh; called on event 5.
     */
    private void refreshHelperIfNeeded() {
        Slot slot = com.cylara.acsdk.adapter.PlayerBase.getInstance().getSlot();
        if (slot.admin || slot.id == 0) {
            if (com.cylara.acsdk.AcsSdk.getInstance().isHelperRefreshEnabled()) {
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        com.cylara.acsdk.helper.SessionHelper.refresh();
                    }
                });
            }
        }
    }

    /**
     * Empty hook run for message 1010; it is not final, so subclasses may override it.
     */
    public void onIdle() {
    }

    public final String getStateName() {
        return STATE_NAMES[mState];
    }

    /**
     * Forced terminate: besides posting the teardown, it stops the adapter with code 17 at once.
     */
    public final void close() {
        terminate(true);
    }

    /**
     * Allowed only from NONE or RELEASE. The first call starts the daemon thread, and since
     * getLooper blocks until the looper exists, the handler and message helper can be built right
     * away; later calls reuse them. Returns whether message 1000, which runs handlePlayerSetup,
     * was queued.
     */
    public final synchronized boolean setup(PlayerCallback callback, RecordCallback listener) {
        Log.warn(TAG, "[setup] mState = " + getStateName());

        if (mState != STATE_NONE && mState != STATE_RELEASE)
            return false;

        mCallback = callback;
        mListener = listener;

        //start daemon thread
        if (!mDaemonThread.isAlive()) {
            mDaemonThread.start();
            mHandler = new Handler(mDaemonThread.getLooper(), this);

            mHelper = new com.cylara.acsdk.helper.MessageHelper(com.cylara.utils.AppContext.get(), mHandler);
        }


        mState = STATE_SETUP;
        return mHandler.sendEmptyMessage(1000);
    }

    /**
     * Callbacks for a daemon that is already set up, e.g. when room handlers are re-subscribed.
     */
    public final void setCallbacks(PlayerCallback callback, RecordCallback listener) {
        mCallback = callback;
        mListener = listener;
    }

    /**
     * Moves SETUP to LAUNCH and queues message 1004 for handlePlayerLaunch. The adapter callbacks
     * are registered before the state check, so they are set even when false is returned.
     */
    public final synchronized boolean launch(Bundle args) {
        Log.info(TAG, "[launch] mState = " + getStateName() + ", " + "202606121042");

        com.cylara.acsdk.adapter.PlayerBase.getInstance().setCallback((AcsPlayer.PlayCallback) this);
        com.cylara.acsdk.adapter.PlayerBase.getInstance().setCallback((AcsPlayer.RecordCallback) this);

        if (mState != STATE_SETUP || !mDaemonThread.isAlive())
            return false;

        AcsInput.reset();

        TraceLog.getInstance().log("[launch]" + "202606121042" + ", MTU:" + mMtu + ", " + args.toString());
        mState = STATE_LAUNCH;
        mErrorCode = 0;

        com.cylara.acsdk.LaunchArgs.save(args);

        Message msg = Message.obtain();
        msg.what = 1004;
        // The message gets its own Bundle copy, so the launchDelayed key added below does not land
        // in the caller's args.
        msg.setData(new Bundle(args));

        // 非首次启动
        if (mBoundView != null) {
            Log.info(TAG, "[launch] rebind " + mBoundView);
            // Queued ahead of the launch message so the view kept from earlier bindView calls is
            // rebound before handlePlayerLaunch runs; terminate unbinds with a null-view message
            // but leaves mBoundView set.
            mHandler.sendMessage(Message.obtain(null, 1002, mBoundView));
        }

        // Drops any launch still queued, such as a delayed one, so only this launch runs; the
        // rebind message has a different code and stays.
        mHandler.removeMessages(msg.what);

        long delayed = 0;
        long launchDelayed = com.cylara.acsdk.AcsSdk.getInstance().getOptions().launchDelay;

        // wait out what is left of the configured delay since the last termination
        if (launchDelayed > 0 && mTerminatedTime > 0) {
            // Example: launchDelay 3000 ms and the last termination 1200 ms ago give 1800, so the
            // launch is posted 1800 ms late with that value in its data; a termination 3500 ms ago
            // gives -500 and the launch is posted at once.
            delayed = launchDelayed - (Clock.now() - mTerminatedTime);
            if (delayed > 0) {
                msg.getData().putLong("launchDelayed", delayed);
                Log.info(TAG, "[launch] delayed = " + delayed);
                return mHandler.sendMessageDelayed(msg, delayed);
            }
        }

        return mHandler.sendMessage(msg);
    }

    /**
     * Acts only in SETUP, LAUNCH or PLAYING. A pending launch is dropped, then unbind (1002 with
     * no view), terminate (1005) and release (1001) are queued in that order behind anything
     * already queued. Without force the adapter is not stopped here; handleError takes that path.
     */
    public final synchronized void terminate(boolean force) {
        Log.info(TAG, "[terminate] mState = " + getStateName() + ", close = " + force);
        if (mState != STATE_LAUNCH && mState != STATE_SETUP && mState != STATE_PLAYING)
            return;

        if (force) {
            com.cylara.acsdk.adapter.PlayerBase.getInstance().stop(17, null);
        }

        if (mDaemonThread.isAlive()) {
            if (mHandler.hasMessages(1004)) {
                Log.info(TAG, "[terminate] remove " + 1004);
                mHandler.removeMessages(1004);
            }

            mState = STATE_TERMINATE;
            // unbind the view, terminate, then release on the daemon thread
            mHandler.sendEmptyMessage(1002);
            mHandler.sendEmptyMessage(1005);
            mHandler.sendEmptyMessage(1001);
        }
    }

    /**
     * 播放状态
     */
    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public final boolean isPaused() {
        return mPaused;
    }

    /**
     * Records the view even when it cannot be applied yet, so a later launch rebinds it. Returns
     * false when the thread is not running or the view is the same object as before; otherwise
     * message 1002 binds it, and null unbinds.
     */
    public final synchronized boolean bindView(View view) {
        boolean changed = (view != mBoundView);
        Log.info(TAG, "[bindview] mState = " + getStateName() + ", " + view + ", " + changed);
        mBoundView = view;
        if (!mDaemonThread.isAlive() || !changed)
            return false;

        return mHandler.sendMessage(Message.obtain(null, 1002, view));
    }

    /**
     * Ignored unless playing; packs the flag as arg1 (1 or 0) and the media bits as arg2 for
     * handlePlayerPause.
     */
    public final void pause(boolean pause, int mediaBits) {
        Log.warn(TAG, "[pause] mState = " + getStateName());

        if (mState != STATE_PLAYING || !mDaemonThread.isAlive())
            return;

        mHandler.sendMessage(Message.obtain(null, 1003, pause ? 1 : 0, mediaBits));
    }

    public final void setUiHandler(Handler uiHandler) {
        mUiHandler = uiHandler;
        Log.warn(TAG, "mUiHandler = " + mUiHandler);
    }

    public final void setExtUiCallback(TouchCallback callback) {
        mExtUiCallback = callback;
        Log.warn(TAG, "mExtUICallback = " + mExtUiCallback);
    }

    public final MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    /**
     * Example: 3725 s since mStartTime gives 1 h, 2 min and 5 s, formatted 01:02:05; hours are not
     * wrapped, so 100 h prints three digits.
     */
    public final String getElapsedTime() {
        long timeNow = System.currentTimeMillis();
        long elapsedTime = (timeNow - mStartTime) / 1000;  // Elapsed time in seconds

        long hours = elapsedTime / 3600;
        long minutes = (elapsedTime % 3600) / 60;
        long seconds = elapsedTime % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Does nothing until setup has created the message helper.
     */
    public final void sendRequest(String requestId, com.cylara.acsdk.media.ResultCallback<JSONObject> listener) {
        if (mHelper != null) {
            mHelper.request(requestId, listener);
        }
    }

    /**
     * Resolves the string resource to text, so handleError uses it instead of the native
     * translation.
     */
    public final void reportError(int errorCode, int resourceId) {
        String msg = com.cylara.utils.AppContext.get().getString(resourceId);
        handleError(errorCode, msg);
    }

    public final void sendUiMessage(Message msg) {
        sendUiMessage(msg, 0);
    }

    /**
     * Dropped with a warning, not held back, when no UI handler is set.
     */
    public final void sendUiMessage(Message msg, long delayedMs) {
        if (mUiHandler != null) {
            mUiHandler.sendMessageDelayed(msg, delayedMs);
        } else {
            Log.warn(TAG, "ignore UI message: { what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2 + " obj=" + msg.obj + " }");
        }
    }

    /**
     * Called by the adapter; reposts a clone of args as message 901 so handleEvent runs on the
     * daemon thread, with the stream id as arg1 and the type as arg2.
     */
    @Override
    public final void onEvent(int streamId, int type, AcsPlayer.AcsArgs args) {
        AcsPlayer.AcsArgs copy = args.clone();
        mHandler.sendMessage(Message.obtain(null, 901, streamId, type, copy));
    }

    /**
     * Dispatches adapter events by args.code on the daemon thread; codes without a case are
     * ignored.
     */
    public void handleEvent(int streamId, int type, AcsPlayer.AcsArgs args) {
        int code = args.code;
        switch (code) {
            // Each of these codes is fatal: handleError reports the first one with its native
            // translation and terminates.
            case -999:
            case -996:
            case -995:
            case -994:
            case -993:
            case -988:
            case -987:
            case 2:
            case 17:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1006:
            case 1007:
            case 1008:
            case 1015:
            case 1016:
            case 1017:
            case 1018:
                handleError(code, null);
                break;
            // Same handling, but the text joins value and msg, e.g. value 3 and msg abc give
            // 3,abc.
            case -989: {
                handleError(code, (args.value + "," + args.msg));
                break;
            }
            // This event carries its real error code in value and its text in msg.
            case 6: {
                handleError(args.value, args.msg);
                break;
            }
            // Video format change: the adapter's video info is copied into mMediaInfo and pushed
            // to AdapterConfig only when differs reports a change, and UI message 1204 then gets
            // the new qmax.
            case 9: {
                MediaInfo mediaInfo = com.cylara.acsdk.adapter.PlayerBase.getInstance().getMediaInfo(RESOURCE_TYPE_VIDEO);
                Log.info(TAG, "[videoFormat][" + mMediaInfo.describe(RESOURCE_TYPE_VIDEO) + "," + mMediaInfo.qmax + "][" + mediaInfo.describe(RESOURCE_TYPE_VIDEO) + "," + mediaInfo.qmax + "]");

                if (mediaInfo.differs(RESOURCE_TYPE_VIDEO, mMediaInfo)) {
                    mMediaInfo.copyFrom(RESOURCE_TYPE_VIDEO, mediaInfo);
                    com.cylara.acsdk.adapter.AdapterConfig.setMediaInfo(mMediaInfo);  // 更新下
                    sendUiMessage(Message.obtain(null, 1204, mMediaInfo.qmax, 0));
                }

                break;
            }
            // Display format: AdapterConfig always takes the new info, but while paused, or with
            // orientation 0 or below, nothing else changes. A new qmax updates the stored
            // orientation, rotates playback and notifies the UI; the orientation callback fires on
            // every accepted event, even with qmax unchanged.
            case 10: {
                MediaInfo displayInfo = com.cylara.acsdk.adapter.PlayerBase.getInstance().getMediaInfo(RESOURCE_TYPE_VIDEO);
                com.cylara.acsdk.adapter.AdapterConfig.setMediaInfo(displayInfo);  // 更新下
                Log.info(TAG, "[displayFormat][" + mMediaInfo.orientation + "," + mMediaInfo.qmax + "][" + displayInfo.orientation + "," + displayInfo.qmax + "] mPaused=" + mPaused);
                if (!mPaused && (displayInfo.orientation > 0)) {
                    if (displayInfo.qmax != mMediaInfo.qmax) {
                        // The logged rotation is qmax shifted right by 8, e.g. 23040 becomes 90.
                        Log.info(TAG, "orientation:" + mMediaInfo.orientation + "->" + displayInfo.orientation + ", rotation:" + (mMediaInfo.qmax >> 8) + "->" + (displayInfo.qmax >> 8));
                        mMediaInfo.orientation = displayInfo.orientation;
                        mMediaInfo.qmax = displayInfo.qmax;

                        mPlayMedia.setRotation(displayInfo.frameOrientation, mMediaInfo.qmax);
                        sendUiMessage(Message.obtain(null, 1204, mMediaInfo.qmax, 0));
                    }
                    if (mCallback != null)
                        mCallback.onOrientationChanged(displayInfo.orientation);
                }
                break;
            }
            case 2001:
                handlePlayerProfile(args.msg);
                break;
            case 2004:
                handleShownState(args.msg);
                break;
            // Starts sensors and, for admin slots or slot 0, refreshes the session helper in the
            // background.
            case 5: {
                refreshHelperIfNeeded();
                com.cylara.acsdk.sensor.SensorController.start();
                break;
            }
            // Both codes feed the message helper, which exists once setup has run.
            case 11:
            case 2106: {
                mHelper.onMessage(args.msg);
                break;
            }
            case 25: {
                mHelper.onInputData(args.msg);
                break;
            }
            case 13: {
                Log.info(TAG, "-- onInitialized --");
                if (mCallback != null) {
                    mCallback.onInitialized();
                }
                break;
            }
            // Recording the termination time lets launch enforce launchDelay before the next
            // launch.
            case 14: {
                mTerminatedTime = Clock.now();
                Log.info(TAG, "-- onTerminated --");
                if (mCallback != null) {
                    mCallback.onTerminated();
                }
                break;
            }
            case 18: {
                mRecordMedia.restart();
                break;
            }
            case 15: {
                Log.info(TAG, "-- onFirstFrame --");
                if (mCallback != null) {
                    mCallback.onFirstFrame();
                }
                com.cylara.acsdk.sensor.SensorController.start();
                break;
            }
            // Passes the event's type and value straight through as a playback option.
            case 27:
                mPlayMedia.setOption(type, args.value);
                break;
            case 31:
                mPlayMedia.refresh(RESOURCE_TYPE_VIDEO);
                break;
            case 2102: {
                handleChatMessage(args.msg);
                break;
            }
            // These forwarding cases pass msg unchanged as the UI message's obj: 26 as 1213, 28
            // and 30 as 1219, 2008 as 1217.
            case 26: {
                sendUiMessage(Message.obtain(null, 1213, args.msg));
                break;
            }
            case 28:
            case 30: {
                sendUiMessage(Message.obtain(null, 1219, args.msg));
                break;
            }
            case 29: {
                handleFileCreated(type, args.msg);
                break;
            }
            case 2008:
                sendUiMessage(Message.obtain(null, 1217, args.msg));
                break;
            default:
                break;
        }

    }

    /**
     * Opens a playback channel. For audio, the stream codec is set on PlayerBase before the
     * decoder type is read again; when that type differs from mMediaType, the channel's module is
     * released and the new decoder added before open.
     */
    @Override
    public final void onPlayOpen(int type, MediaInfo info) {
        Bundle bundle = info.toBundle(type, new Bundle());

        if (AcsCore.hasAudio(type)) {
            com.cylara.acsdk.adapter.PlayerBase.setCodec(info.codec);
            int audioDec = com.cylara.acsdk.media.MediaManager.getDecoderType();
            if (mMediaType != audioDec) {
                mPlayMedia.release(type);
                mMediaType = audioDec;
                mPlayMedia.addModule(audioDec);
            }
        }

        mPlayMedia.open(type, applyCodecOptions(type, bundle));
    }

    /**
     * Adds only the options that are enabled: sync mode for any type, the rotation and GLES YUV
     * flags for video only.
     */
    private static Bundle applyCodecOptions(int type, Bundle bundle) {
        com.cylara.acsdk.LaunchArgs.Options options = com.cylara.acsdk.AcsSdk.getInstance().getOptions();
        if (options.forceSyncMode) {
            bundle.putBoolean("mediaCodecForceSyncMode", options.forceSyncMode);
        }

        if (type == RESOURCE_TYPE_VIDEO) {
            if (options.disableRotation) {
                bundle.putBoolean("mediaCodecDisableRotation", options.disableRotation);
            }

            if (options.glesYuv) {
                bundle.putBoolean("GLESYuv", options.glesYuv);
            }
        }

        return bundle;
    }

    /**
     * Used for record channels: adds sync mode when enabled, and a default codec only when the
     * bundle has none (61 for audio types, 31 otherwise), so a codec already put in by toBundle is
     * kept.
     */
    private static Bundle addDefaultCodec(int type, Bundle bundle) {
        boolean forceSyncMode = com.cylara.acsdk.AcsSdk.getInstance().getOptions().forceSyncMode;
        if (forceSyncMode) {
            bundle.putBoolean("mediaCodecForceSyncMode", forceSyncMode);
        }

        // add default codec
        if (!bundle.containsKey("codec")) {
            bundle.putInt("codec", AcsCore.hasAudio(type) ? 61 : 31);
        }
        return bundle;
    }

    /**
     * Queues the sample for decoding before handing the same object to the callback.
     */
    @Override
    public final void onStreamSample(int type, com.cylara.acsdk.core.StreamSample sample) {
        mPlayMedia.queueSample(type, sample);
        if (mCallback != null) {
            mCallback.onSample(type, sample);
        }
    }

    @Override
    public final void onPlayClose(int type) {
        mPlayMedia.close(type);
    }

    /**
     * Opens a record channel once its permission is held. Without it, the callback is asked for
     * permission; a grant reruns this method with the same type and info, and a denial does
     * nothing. Exceptions while opening are printed and swallowed.
     */
    @Override
    public void onRecordOpen(int type, MediaInfo info) {
        if (type == RESOURCE_TYPE_AUDIO) {
            if (com.cylara.acsdk.AcsSdk.hasPermissions(new String[]{Manifest.permission.RECORD_AUDIO})) {

                try {
                    Bundle bundle = info.toBundle(type, new Bundle());
                    // Any earlier module for the channel is released before the encoder is added.
                    mRecordMedia.release(type);
                    mRecordMedia.addModule(com.cylara.acsdk.media.MediaManager.getAudioEncoderType());

                    mRecordMedia.setRecordListener(type, mListener);
                    mRecordMedia.open(type, addDefaultCodec(type, bundle));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mCallback.requestPermissions(new PermissionListener() {
                    @Override
                    public void permissionDenied(String[] permissions) {

                    }

                    @Override
                    public void permissionGranted(String[] permissions) {
                        AcsPlayerDaemon.this.onRecordOpen(type, info);
                    }
                }, new String[]{Manifest.permission.RECORD_AUDIO});
            }
        } else if (type == RESOURCE_TYPE_VIDEO) {
            if (com.cylara.acsdk.AcsSdk.hasPermissions(new String[]{Manifest.permission.CAMERA})) {

                try {
                    Bundle bundle = info.toBundle(type, new Bundle());
                    // The camera index travels in info.qmax and is passed on as cameraId.
                    bundle.putInt("cameraId", info.qmax);
                    mRecordMedia.release(type);
                    mRecordMedia.addModule(com.cylara.acsdk.media.MediaManager.getVideoEncoderType());
                    mRecordMedia.setRecordListener(type, mListener);
                    mRecordMedia.open(type, addDefaultCodec(type, bundle));
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // In record-view mode a bound view becomes the camera preview; otherwise touches
                // on the playback surface are sent through mTouchDispatcher.
                if(com.cylara.acsdk.AcsSdk.getInstance().isRecordViewMode()) {
                    if (mBoundView != null) {
                        mRecordMedia.setPreviewView(mBoundView);
                    } else {
                        mPlayMedia.setTouchCallback(type, mTouchDispatcher);
                    }
                }else {
                    mPlayMedia.setTouchCallback(type, mTouchDispatcher);
                }
            } else {
                mCallback.requestPermissions(new PermissionListener() {
                    @Override
                    public void permissionDenied(String[] permissions) {

                    }

                    @Override
                    public void permissionGranted(String[] permissions) {
                        AcsPlayerDaemon.this.onRecordOpen(type, info);
                    }
                }, new String[]{Manifest.permission.CAMERA});
            }
        }

        // Reached on every path, including the one that only asked for permission and the rerun
        // after a grant.
        if (mListener != null) {
            mListener.onRecordOpened(type);
        }
    }

    /**
     * Releases the video surface from the manager that holds it, the same choice handleBindView
     * makes, then stops input, closes and releases the channel before telling the listener.
     */
    @Override
    public void onRecordClose(int channel) {
        if (channel == RESOURCE_TYPE_VIDEO) {
            if (com.cylara.acsdk.AcsSdk.getInstance().isRecordViewMode()) {
                mRecordMedia.releaseSurface(channel);
            }else {
                mPlayMedia.releaseSurface(channel);
            }
        }

        mRecordMedia.stopInput(channel);
        mRecordMedia.close(channel);
        mRecordMedia.release(channel);
        if (mListener != null) {
            mListener.onRecordClosed(channel);
        }
    }

    /**
     * Starting video capture enables touch forwarding in mTouchDispatcher.
     */
    @Override
    public void onRecordStarted(int channel) {
        mRecordMedia.start(channel);
        if (channel == RESOURCE_TYPE_VIDEO)
            mVideoReady = true;
    }

    /**
     * Message 1000. The codec is reset to -1 before prepare, and the decoder type is saved in
     * mMediaType so onPlayOpen can detect a codec-driven change; the renderer module and the video
     * callback complete the playback side.
     */
    public void handlePlayerSetup() {
        Log.info(TAG, "[handlePlayerSetup] enter");
        com.cylara.acsdk.adapter.PlayerBase.setCodec(-1);

        com.cylara.acsdk.adapter.PlayerBase.prepare();

        mMediaType = com.cylara.acsdk.media.MediaManager.getDecoderType();
        mPlayMedia.addModule(mMediaType);
        mPlayMedia.addModule(com.cylara.acsdk.media.MediaManager.getRendererType());
        mPlayMedia.setCallback(RESOURCE_TYPE_VIDEO, mCallback);
        Log.info(TAG, "[handlePlayerSetup] leave");
    }

    /**
     * Message 1005, also run directly when the daemon thread exits. Pending sensor reports are
     * removed, and output or input is stopped before surfaces are released and channels reset, for
     * playback and record alike. The adapter then quits and per-session state is cleared; with
     * mPerfLog null, file events are ignored until the next launch.
     */
    public void handlePlayerTerminate() {
        Log.info(TAG, "[handlePlayerTerminate] enter");

        mHandler.removeMessages(1006);
        // tell sensor module stop sensor
        com.cylara.acsdk.sensor.SensorController.stop();

        mPlayMedia.stopOutput(RESOURCE_TYPE_AUDIO);
        mPlayMedia.stopOutput(RESOURCE_TYPE_VIDEO);
        mPlayMedia.releaseSurface(RESOURCE_TYPE_VIDEO);
        mPlayMedia.reset(RESOURCE_TYPE_AUDIO);
        mPlayMedia.reset(RESOURCE_TYPE_VIDEO);

        mRecordMedia.stopInput(RESOURCE_TYPE_AUDIO);
        mRecordMedia.stopInput(RESOURCE_TYPE_VIDEO);
        mRecordMedia.releaseSurface(RESOURCE_TYPE_VIDEO);
        mRecordMedia.reset(RESOURCE_TYPE_AUDIO);
        mRecordMedia.reset(RESOURCE_TYPE_VIDEO);

        com.cylara.acsdk.adapter.PlayerBase.getInstance().quit();

        mMediaInfo.reset();
        mPerfLog = null;
        mVideoReady = false;
        mPaused = false;
        mState = STATE_TERMINATE;
        Log.info(TAG, "[handlePlayerTerminate] leave");
    }

    public void handlePlayerPause(boolean pause, int mediaBits) {
        Log.info(TAG, "[handlePlayerPause] enter. " + pause + ", " + mediaBits);
        // The paused flag and sensor state follow the request even when the adapter refuses. The
        // media channels change only when the adapter accepts, and only for the audio or video
        // bits in mediaBits.
        mPaused = pause;
        // tell sensor module about the pause state
        com.cylara.acsdk.sensor.SensorController.setPaused(pause);

        if (com.cylara.acsdk.adapter.PlayerBase.getInstance().pause(pause, mediaBits)) {
            if (AcsCore.hasAudio(mediaBits)) {
                mPlayMedia.setPaused(RESOURCE_TYPE_AUDIO, pause);
                mRecordMedia.setPaused(RESOURCE_TYPE_AUDIO, pause);
            }
            if (AcsCore.hasVideo(mediaBits)) {
                mPlayMedia.setPaused(RESOURCE_TYPE_VIDEO, pause);
                mRecordMedia.setPaused(RESOURCE_TYPE_VIDEO, pause);
            }
        }
        Log.info(TAG, "[handlePlayerPause] leave. " + pause + ", " + mediaBits);
    }

    /**
     * Message 1004. Fills defaults into args, applies them, creates a fresh PerfLogger and hands
     * the adapter JSON params plus the daemon handler. Success sets PLAYING and the start time.
     * Failure goes through reportError, which reports -1000 and, as the state is still LAUNCH,
     * terminates. Returns whether playing.
     */
    public boolean handlePlayerLaunch(Bundle args) {
        Log.info(TAG, "[handlePlayerLaunch] enter. " + args);
        com.cylara.acsdk.sensor.SensorController.init();
        com.cylara.acsdk.helper.SessionHelper.prepare();
        fillDefaults(args);

        com.cylara.acsdk.LaunchArgs.apply(args);

        mPerfLog = new com.cylara.acsdk.perflog.PerfLogger(com.cylara.utils.AppContext.get(), args);

        com.cylara.acsdk.sensor.SensorController.setPaused(false);

        JSONObject params = com.cylara.acsdk.adapter.AdapterConfig.toLaunchParams(args);

        boolean launched = com.cylara.acsdk.adapter.PlayerBase.getInstance().launch(params, mHandler);

        Log.info(TAG, "IPlayer.launch(" + com.cylara.acsdk.adapter.PlayerBase.getInstance().getName() + ") = " + launched);

        if (launched) {
            com.cylara.acsdk.helper.PlayerHelper.setHandler(mHandler);
            mState = STATE_PLAYING;

            mStartTime = System.currentTimeMillis();
        } else {
            reportError(-1000, R.string.invalid_params);
        }

        Log.info(TAG, "[handlePlayerLaunch] leave. " + args);
        return mState == STATE_PLAYING;
    }

    /**
     * Writes a missing or empty userId (the device id) and pkgs (a string resource) back into
     * args, so LaunchArgs.apply and the launch params both see them.
     */
    private void fillDefaults(Bundle args) {
        // build common stuff

        String userId = args.getString("userId");
        if (StringUtils.isEmpty(userId)) {
            userId = com.cylara.utils.DeviceInfo.getDeviceId();
            args.putString("userId", userId);
        }

        String pkgs = args.getString("pkgs");
        if (StringUtils.isEmpty(pkgs)) {
            pkgs = com.cylara.utils.AppContext.get().getString(R.string.app_qcom);
            args.putString("pkgs", pkgs);
        }

    }
    /**
     * Message 1002, where null unbinds. In record-view mode the view serves as the camera preview,
     * otherwise as the playback display.
     */
    public void handleBindView(View view) {
        Log.info(TAG, "[handleBindView] enter. " + view);
        if (com.cylara.acsdk.AcsSdk.getInstance().isRecordViewMode()) {
            mRecordMedia.setPreviewView(view);
        }else {
            mPlayMedia.setDisplayView(view);
        }
        Log.info(TAG, "[handleBindView] leave. " + view);
    }
    /**
     * Message 1008 with the new size in arg1; stores it, applies it to AcsPlayer and notifies the
     * callback.
     */
    public void onMtuChanged(int mtu) {
        mMtu = mtu;
        AcsPlayer.setMtu(mtu);
        if (mCallback != null)
            mCallback.onMtuChanged();
    }

    /**
     * Message 1001, last of the teardown. Frees the playback channels and shared media resources
     * and sets RELEASE, which lets setup run again.
     */
    public void handlePlayerRelease() {
        Log.info(TAG, "[handlePlayerRelease] enter");
        mHandler.removeMessages(1006);
        mPlayMedia.release(RESOURCE_TYPE_AUDIO);
        mPlayMedia.release(RESOURCE_TYPE_VIDEO);
        MediaResources.release();
        mState = STATE_RELEASE;
        Log.info(TAG, "[handlePlayerRelease] leave");
    }

    /**
     * Event 29: for video files, while a PerfLogger exists (from launch to terminate), adds the
     * first semicolon-separated entry as a file, e.g. a.mp4;b.mp4 adds a.mp4.
     */
    private void handleFileCreated(int type, String msg) {
        try {
            if (type == RESOURCE_TYPE_VIDEO) {
                if (mPerfLog != null) {
                    String[] sources = msg.split(";");
                    mPerfLog.addFile(new File(sources[0]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first error after a launch is acted on; later ones are logged and dropped until
     * launch clears mErrorCode. A null msg becomes the native translation. The error is traced and
     * flushed, given to the callback and sent as UI message 1201 (code as arg1, text as obj), then
     * terminate(false) tears down without the forced adapter stop; terminate shares this reentrant
     * lock.
     */
    private void handleError(int errorCode, String msg) {
        synchronized (this) {
            if (mErrorCode == 0) {
                mErrorCode = errorCode;
                if (msg == null) {
                    msg = AcsConfigEx.nativeTranslate(errorCode);
                }

                Log.info(TAG, "-- onError -- " + errorCode + "," + msg);
                TraceLog.getInstance().log(("-- onError -- " + errorCode + "," + msg));

                TraceLog.getInstance().flush(errorCode);
                //notify error
                if (mCallback != null) {
                    mCallback.onError(errorCode, msg);
                }

                sendUiMessage(Message.obtain(null, 1201, errorCode, 0, msg));

                terminate(false);
            } else {
                Log.warn(TAG, "ignore UI message: { code=" + errorCode + " msg=" + msg + " }");
            }
        }
    }

    /**
     * Runs every queued message on the daemon thread and reports each one as handled, unknown
     * codes included.
     */
    @Override
    public final boolean handleMessage(Message msg) {            // on daemon thread
        switch (msg.what) {
            case 1000:
                handlePlayerSetup();
                break;
            case 1002:
                handleBindView((View) msg.obj);
                break;
            case 1004:
                handlePlayerLaunch(msg.getData());
                break;
            case 1005:
                handlePlayerTerminate();
                break;
            case 1001:
                handlePlayerRelease();
                break;
            case 1003:
                handlePlayerPause(msg.arg1 == 1, msg.arg2);
                break;
            case 1010:
                onIdle();
                break;

            // Sends a queued sensor report; terminate and release remove any still pending.
            case 1006:
                com.cylara.acsdk.sensor.SensorController.report(null,(JSONObject) msg.obj);
                break;
            case 901: // AcsPlayer.Event
                handleEvent(msg.arg1, msg.arg2, (AcsPlayer.AcsArgs) msg.obj);
                break;
            case 1008:
                onMtuChanged(msg.arg1);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Expects data.id, data.uid and Base64 data.text; the decoded bytes become text in the
     * platform default charset. Any parse error is printed and no chat is delivered.
     */
    private void handleChatMessage(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            ChatMessage chat = new ChatMessage();
            JSONObject data = jsonObject.getJSONObject("data");

            chat.id = data.getInt("id");
            chat.uid = data.getString("uid");
            String text = data.getString("text");
            byte[] chatData = Base64.decode(text, Base64.DEFAULT);

            chat.text = new String(chatData);

            /**
             * notify remote chat
             */
            if (mCallback != null)
                mCallback.onChat(chat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the integer shown as arg1 of UI message 1218; a missing key or bad JSON sends nothing.
     */
    private void handleShownState(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            sendUiMessage(Message.obtain(null, 1218, jsonObject.getInt("shown"), 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only profiles with a player key are saved, under playerProfile via a synchronous commit on
     * the daemon thread, and forwarded whole as UI message 1208.
     */
    private void handlePlayerProfile(String profile) {
        try {
            JSONObject jsonObject = new JSONObject(profile);
            if (jsonObject.has("player")) {
                SharedPreferences preferences = com.cylara.acsdk.AcsSdk.getPreferences();
                preferences.edit().putString("playerProfile", profile).commit();
                sendUiMessage(Message.obtain(null, 1208, profile));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

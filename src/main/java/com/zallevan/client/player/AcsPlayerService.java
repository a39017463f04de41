/*
 * Runs a cloud-streaming player session as a singleton on top of the SDK's player base class. It
 * turns native notifications, errors and room events into UI messages for the player screen and
 * termination or event callbacks for the client. callSuperLaunch builds launch arguments,
 * subscribes to room events through initRoomHandlers, then calls prepare and the base launch. Once
 * the stream ends, handleTerminated asks RetryHelper whether to relaunch; a relaunch goes through
 * retryRunnable on the main looper into doRetry. The static stopped and playing flags and the
 * launchBundle copy are the state shared by these paths. Rights and room requests run on
 * TaskExecutor, and each reports its result to the client as a JSON string.
 */
package com.zallevan.client.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IPlayerTouchEventListener;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.cache.PlayerLicenseCache;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.exception.ForceCloseException;
import com.zallevan.client.launch.LaunchCost;
import com.zallevan.client.launch.LaunchParams;
import com.zallevan.client.launch.PlayerLauncher;
import com.zallevan.client.launch.adapter.AliWyCloudAdapter;
import com.zallevan.client.queue.QueueManager;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.trace.ElkCpcStreamTracer;
import com.zallevan.client.trace.TraceReporter;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.upload.ReportUtils;
import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.helper.ChannelHelper;
import com.cylara.acsdk.helper.PreLaunchHelper;
import com.cylara.acsdk.helper.StreamSdkHelper;
import com.cylara.acsdk.helper.TraceLog;
import com.cylara.acsdk.media.ResultCallback;
import com.cylara.acsdk.player.ChatMessage;
import com.cylara.acsdk.player.PlayerCallback;
import com.cylara.acsdk.player.PlayerEvent;
import com.cylara.acsdk.player.PlayerServiceBase;
import com.cylara.acsdk.player.PlayerTouchListener;
import com.cylara.acsdk.widget.PermissionListener;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;
import com.sqtech.client.playerextra.PlayerExtra;
import com.galravex.telribex.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This one object is also the PlayerCallback, registered through setCallbacks in initRoomHandlers,
 * and the PlayerExtra callback, so stream data and extra-panel messages both route through it.
 */
public final class AcsPlayerService extends PlayerServiceBase implements PlayerCallback, PlayerExtra.Callback {
  /**
   * Used only for customised bundles, to receive expiry ticks and extension messages; every other
   * client notification goes through the static CloudAppClientInternal methods.
   */
  private final CloudAppClientInternal clientInternal = new CloudAppClientInternal();
  /**
   * Bound to the main looper. It hosts retryRunnable and carries postMessage when no dedicated UI
   * handler exists, and bindDefaultUiHandler makes it the UI handler itself.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Snapshot of the last launch arguments, refreshed by retryRunnable. doRetry reads it when the
   * request bundle is null or empty; it is created lazily on the first retry.
   */
  private Bundle launchBundle = null;
  /**
   * Set true by native code 14 and false again by code 13.
   */
  private AtomicBoolean stalled = new AtomicBoolean(false);
  /**
   * Static, so the flag holds for the whole process. Once set, a retry that is already scheduled
   * ends the session through terminate(false) instead of relaunching.
   */
  private static volatile AtomicBoolean stopped = new AtomicBoolean(false);

  /**
   * Created lazily by a runnable posted to the main looper, so it can still be null right after
   * initRoomHandlers returns; every use checks for null.
   */
  private PlayerExtra playerExtra = null;
  /**
   * Cleared by prepare and handleTerminated, and set by native code 13 or setStarted; isPlaying
   * reads it.
   */
  private static volatile AtomicBoolean playing = new AtomicBoolean(false);
  private AtomicBoolean retryFlag = new AtomicBoolean(false);
  /**
   * The first termination the player screen held back while a retry could still recover the
   * session; a fresh (non-retry) launch clears it.
   */
  private int pendingErrorCode;

  /**
   * The only instance lives in InstanceHolder, which the JVM initialises on first use of
   * getInstance, so creation is lazy and happens once.
   */
  private AcsPlayerService() {
  }

  public static class InstanceHolder {
    public static final AcsPlayerService INSTANCE = new AcsPlayerService();
  }

  public static AcsPlayerService getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Stores the raw message Base64-encoded under "slots_info_old" before parsing, so malformed JSON
   * is still stored and then dropped by the catch. Only a parsed "code" of exactly 2101 forwards
   * UI message 1209 with arg1 0; optInt yields 0 when the field is missing, so such messages are
   * stored but never forwarded.
   */
  private void handleSlotsInfoOld(String msg) {
    try {
      Log.info("AcsPlayerService", "onSlotsInfo = " + msg);
      // commit() writes synchronously, so the value is persisted before this method goes on.
      AcsSdk.getPreferences().edit().putString("slots_info_old", Base64.encodeToString(msg.getBytes(), Base64.DEFAULT)).commit();
      JSONObject obj = new JSONObject(msg);
      int code = obj.optInt("code");
      if (2101 == code) {
        Log.info("AcsPlayerService", obj.toString());
        Message uiMessage = new Message();
        uiMessage.obj = obj;
        uiMessage.what = 1209;
        uiMessage.arg1 = 0;
        sendUiMessage(uiMessage);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Unlike handleSlotsInfoOld, every message that parses is forwarded. UI message 1209 carries
   * arg1 1 here, which tells the UI handler which source sent it, and the client then gets the raw
   * string. A parse failure skips both the UI message and the client call.
   */
  private void handleSlotsInfo(String msg) {
    try {
      Log.info("AcsPlayerService", "onSlotsInfo = " + msg);
      AcsSdk.getPreferences().edit().putString("slots_info", Base64.encodeToString(msg.getBytes(), Base64.DEFAULT)).commit();
      JSONObject obj = new JSONObject(msg);
      Message uiMessage = new Message();
      uiMessage.obj = obj;
      uiMessage.what = 1209;
      uiMessage.arg1 = 1;
      sendUiMessage(uiMessage);
      CloudAppClientInternal.onSlotsInfo(msg);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Refreshes the extra panel 600 ms later on the base handler's looper. If mHandler is null
   * nothing is scheduled, and playerExtra is checked at run time because it is created
   * asynchronously.
   */
  private void delayPlayerExtraCall() {
    Log.info("AcsPlayerService", Thread.currentThread().toString());
    if (mHandler != null) {
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (null != playerExtra) playerExtra.refresh();
        }
      }, 600);
    }
  }

  /**
   * Scheduled only through requestRetry. The guards run in order: a paused retry or a last retry
   * code of -1 returns silently, while a set stopped flag ends the session with terminate(false).
   * Past the guards, it refreshes launchBundle, re-registers room handlers, relaunches through
   * doRetry, posts UI message 5014, and reports the stream helper's retry result to the client.
   */
  private Runnable retryRunnable = new Runnable() {
    @Override
    public void run() {
      if (isRetryPaused()) {
        Log.info("AcsPlayerService", " retry paused ");
        return;
      }
      int lastRetryCode = RetryHelper.getInstance().getLastRetryCode();
      if (-1 == lastRetryCode) {
        Log.info("AcsPlayerService", " lastRetryCode  is -1 , no handle  ");
        return;
      }
      if (stopped.get()) {
        Log.info("AcsPlayerService", " stop , no handle  ");
        terminate(false);
        return;
      }
      Bundle lastBundle = RequestManager.getPlayerRequest().getBundle();
      Log.info("AcsPlayerService", " RetryRunnable begin lastBundle " + (lastBundle == null ? null : lastBundle.keySet()));
      // Cleared before copying so keys left from an older launch do not survive. When the request
      // bundle is null, the previous snapshot is kept for doRetry to fall back on.
      if (null == launchBundle) launchBundle = new Bundle();
      if (null != lastBundle) {
        launchBundle.clear();
        launchBundle.putAll(lastBundle);
      }
      Log.info("AcsPlayerService", " RetryRunnable  lastRetryCode " + lastRetryCode);
      // The retry action is computed from RetryHelper's stored error code and its last retry code
      // before the relaunch starts.
      int result = Rtsa2StreamHelper.getInstance()
          .onRetryAction(RetryHelper.getInstance().getErrCode(), lastRetryCode);
      // Clears queued UI messages and subscribes to room events again before relaunching, as a
      // first launch does in callSuperLaunch.
      AcsPlayerService.getInstance().initRoomHandlers(true);
      doRetry();
      postMessage(5014, null);
      CloudAppClientInternal.onRetrying(result);
    }
  };

  /**
   * Outside room mode, or when the key is absent from the request bundle copy, this returns an
   * empty string.
   */
  public String getRoomSession() {
    if (isRoomMode()) {
      return Utils.copyRequestBundle()
          .getString("roomSession", "");
    }
    return "";
  }

  /**
   * postMessage treats mainHandler as "no UI handler", so after this call each message still takes
   * one extra hop through the main looper before sendUiMessage.
   */
  public void bindDefaultUiHandler() {
    setUiHandler(mainHandler);
  }

  public boolean isPlaying() {
    return playing.get();
  }

  /**
   * Enqueues a no-op on the base handler's looper; nothing happens when mHandler is null.
   */
  public void postEmptyTask() {
    if (mHandler == null) {
      return;
    }
    mHandler.post(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  /**
   * The 0 is autoboxed into the message's obj field, not arg1.
   */
  public void sendEvent5009() {
    postMessage(5009, 0);
  }

  public void terminate(int code, String msg) {
    terminate(code, msg, true);
  }

  /**
   * With needEscape, a localized text looked up by the code's decimal string replaces msg when
   * found; otherwise a second lookup runs with msg as the fallback. For example, terminate(1001,
   * "x") shows UI message 1201 with arg1 1001 on the player screen and notifies the client with
   * 5021003, carrying the localized text if it exists.
   */
  public void terminate(int code, String msg, boolean needEscape) {
    Log.info("AcsPlayerService", " STATE == " + mState + " code is " + code + " msg is " + msg + ", escape " + needEscape);
    if (needEscape) {
      String escapeMsg = Utils.getLocalizedString(String.valueOf(code), "", true);
      if (!TextUtils.isEmpty(escapeMsg)) {
        msg = escapeMsg;
      } else {
        msg = Utils.getLocalizedString(String.valueOf(code), msg);
      }
    }
    // Quiet mode hides only the player-screen message; the client notification below still goes
    // out.
    if (!PlayerLauncher.getInstance().isQuietMode()) {
      postTermination(code, msg);
    }
    uiPostTermination(code, msg);
  }

  /**
   * Shows the error dialog of the player screen and tells the client, with the message as given.
   */
  public void showErrorDialog(int code, String msg) {
    terminate(code, msg, false);
  }

  /**
   * Zero means no pending error, so setPendingError(0, null), which prepare calls on a fresh
   * launch, clears it.
   */
  public boolean hasPendingError() {
    return pendingErrorCode != 0;
  }

  /**
   * Only the code is kept; the message is logged and discarded.
   */
  public void setPendingError(int code, String msg) {
    Log.info("AcsPlayerService", "setPendingError " + code + ", " + msg);
    pendingErrorCode = code;
  }

  public void setStarted(boolean started) {
    playing.set(started);
  }

  /**
   * The resource text goes through terminate's escaping, so a localized text found for the code
   * replaces it.
   */
  public void terminateWithResource(int code, int msgResId) {
    terminate(code, AppContext.get().getString(msgResId));
  }

  public int getState() {
    return mState;
  }

  /**
   * Returns null when the base handler has not been created.
   */
  public Looper getLooper() {
    return mHandler == null ? null : mHandler.getLooper();
  }

  /**
   * Drops every pending callback and message on the UI handler, then queues lazy creation of
   * playerExtra on the main looper. After that it registers this object as the player callback and
   * subscribes to room update, permission request, permission response and shortcut events. Both
   * launch and retry call this method.
   */
  public void initRoomHandlers(boolean cleanAllMsg) {
    if (mUiHandler != null) {
      mUiHandler.removeCallbacksAndMessages(null);
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (null == playerExtra) {
          playerExtra = new PlayerExtra(
              AppContext.get(),
              AcsPlayerService.this);
        }
      }
    });
    setCallbacks(this, null);
    registerRoomUpdateInfo();
    registerRoomReqPerm();
    registerRoomRspPerm();
    registerCreateShortcut();
  }

  public int getStateValue() {
    return mState;
  }

  /**
   * True only for state values 0 and 5 of the base class's mState.
   */
  public boolean isIdleOrEnded() {
    return mState == 5 || mState == 0;
  }

  /**
   * True only when mState is 1.
   */
  public boolean isLaunching() {
    Log.info("AcsPlayerService", "state is " + mState);
    return mState == 1;
  }

  /**
   * Asks the server to remove every user, on the executor thread. The finally block always reports
   * a result to the client. Success yields
   * {"action":"roomClose","params":{},"result":true,"message":""}. If the request throws first,
   * the JSON holds only result false and the exception message.
   */
  public void closeRoom() {
    TaskExecutor.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        JSONObject resultObj = new JSONObject();
        try {
          boolean ret = RequestManager.getPlayerRequest()
              .kickAllUsers(AppContext.get());
          resultObj.putOpt("action", "roomClose");
          resultObj.putOpt("params", new JSONObject());
          resultObj.putOpt("result", ret);
          resultObj.putOpt("message", "");
        } catch (Exception e) {
          e.printStackTrace();
          try {
            resultObj.putOpt("result", false);
            resultObj.putOpt("message", e.getMessage());
          } catch (Exception ee) {
            ee.printStackTrace();
          }
        } finally {
          sendRightsResult(resultObj.toString());
        }
      }
    });
  }

  /**
   * Bundles that are not customised go to the player screen as UI message 5021006. Customised ones
   * skip the screen, which matches native code 5 not opening AcsPlayerActivity for them, and
   * notify the client directly with the expiry text.
   */
  public void handleExpiredRoom() {
    if (!Utils.isCustomize(RequestManager.getPlayerRequest().getBundle())) {
      postMessage(5021006, 0);
    } else {
      CloudAppClientInternal.notifyTermination(5021006,
          AppContext.get().getString(R.string.streamsdk_ui_expired_end));
    }
  }

  /**
   * Removes any scheduled retryRunnable and sets stopped. Within this class, only
   * setStopped(false) clears the flag again.
   */
  public void stopRetry() {
    Log.info("AcsPlayerService", " =======stop====== ");
    if (mainHandler != null) {
      mainHandler.removeCallbacks(retryRunnable);
    }
    stopped.set(true);
  }

  @Override
  public void onTerminated() {
    handleTerminated(true);
  }

  public void onStopped() {
  }

  /**
   * Each client callback sits in its own try, so a failure in onLaunched does not skip the
   * idle-time setup. The idle time comes from the launcher's cached "idleTime", with 0 as the
   * default, and UI message 1202 follows 100 ms later.
   */
  @Override
  public void onFirstFrame() {
    ReportUtils.onConnected(RequestManager.getPlayerRequest().getBundle().getString("userPhoneId"));
    RequestManager.updateRequest(RequestManager.getPlayerRequest().getBundle());
    if (CloudAppClientInternal.Config.debug) DebugOverlay.show(-1, -1);
    try {
      CloudAppClientInternal.onLaunched();
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      CloudAppClientInternal.setIdleTime(PlayerLauncher.getInstance().getCachedInt("idleTime", 0));
    } catch (Exception e) {
      e.printStackTrace();
    }
    sendMessageDelayed(1202, 100);
  }

  @Override
  public void stop() {
    if (CloudAppClientInternal.Config.debug) DebugOverlay.hide();
    PlayerLauncher.getInstance().cancelLaunch();
    super.stop();
  }

  /**
   * Token renewal is a network call, so it runs on the executor with the bundle as given.
   */
  public void renewToken(final Bundle bundle) {
    TaskExecutor.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        RequestManager.getPlayerRequest().renewalToken(AppContext.get(), bundle);
      }
    });
  }

  public void setStopped(boolean stopped) {
    // The parameter shadows the static field, so the field is written through the class name.
    AcsPlayerService.stopped.set(stopped);
  }

  /**
   * Non-customised bundles send the remaining time, boxed as a Long, to the player screen as UI
   * message 5012; customised ones pass it to the client helper instead.
   */
  public void handleTimeLimit(long remainTime) {
    if (!Utils.isCustomize(RequestManager.getPlayerRequest().getBundle())) {
      postMessage(5012, remainTime);
    } else {
      clientInternal.handleExpiredTick(remainTime);
    }
  }

  /**
   * Removing the runnable before posting keeps at most one retry scheduled, and un-pausing first
   * lets that run get past retryRunnable's first guard. errCode is used only in the log line.
   */
  public void requestRetry(int errCode, long delayMillis) {
    Log.info("AcsPlayerService", String.format(" errCode %s " +
        " request retry , delay is %s", errCode, delayMillis));
    mainHandler.removeCallbacks(retryRunnable);
    setRetryPaused(false);
    mainHandler.postDelayed(retryRunnable, delayMillis);
  }

  /**
   * Works on a copy, so the caller's bundle keeps its original "permissions" value. Telribex
   * token verification applies only to "start" and "direct" and grants both flags. Otherwise
   * control is granted only when the permissions string contains "control", else 0.
   */
  public boolean callSuperLaunch(Bundle bundle) {
    // Runs on the caller's bundle before the copy is made, so any keys it writes are carried into
    // launchArgs.
    AliWyCloudAdapter.getInstance().aliGatewaySetup(bundle);
    String method = bundle.getString("method");
    boolean verifyByTelribex = CloudAppClientInternal.Config.verifyTokenByTelribex
        && ("start".equals(method) || "direct".equals(method));
    Log.info("AcsPlayerService", "MainFlow ===> go callSuperLaunch isVerifyTokenByTelribex " + verifyByTelribex);
    Bundle launchArgs = new Bundle(bundle);
    if (verifyByTelribex) {
      launchArgs.putInt("permissions", Slot.makePermissions(true, true));
    } else {
      // For example, "view,control" yields Slot.makePermissions(false, true), while an empty or
      // missing value yields 0. The launch copy always gets an int under "permissions".
      String permissions = bundle.getString("permissions", "");
      launchArgs.putInt("permissions",
          !TextUtils.isEmpty(permissions) && permissions.contains("control") ? Slot.makePermissions(false, true) : 0);
    }
    // The trace listener and channel are wired up, and pre-launch setup runs, before the player is
    // prepared.
    TraceLog.getInstance().setListener(TraceReporter.getInstance());
    ChannelHelper.setup(CloudAppClient.getChannel(), TraceLog.getInstance());
    PreLaunchHelper.getInstance().prepare();
    AcsPlayerService.getInstance().initRoomHandlers(true);
    ElkCpcStreamTracer.getInstance()
        .markStep(ElkCpcStreamTracer.StreamingSteps.ACSDEMO_CALL_LAUNCH, launchArgs, 200, "callSuperLaunch");
    // The player takes a launch only right after prepare() has set it up.
    prepare(launchArgs);
    return super.launch(launchArgs);
  }

  @Override
  public void handleNativeNotify(int streamId, int type, AcsPlayer.AcsArgs args) {
    int code = args.code;
    Log.info("AcsPlayerService", "handleNativeNotify code = " + code + ", value " + args.value + ", msg " + args.msg);
    if (PlayerLauncher.isClosing() && -999 == code) {
      terminate(args.code, null);
      return;
    }
    super.handleNativeNotify(streamId, type, args);
    // Code 32 runs the first-frame bookkeeping: retry helpers are reset, the client is told, UI
    // message 32 is posted, and launch cost tracing ends. The report and timing logs sit outside
    // the try, so they run even when a helper throws.
    if (code == 32) {
      try {
        Cloud2SdkRetryHelper.getInstance().onFirstFrame();
        RetryHelper.getInstance().onStreamSuccess();
        RebootHelper.getInstance().onLaunchResult(PlayerLauncher.getInstance().getLaunchKey());
        CloudAppClientInternal.onFirstFrame();
        postMessage(32, args.msg);
        LaunchCost.traceCostInPartKey(PlayerLauncher.getInstance().getLaunchKey(), "recv_first_key_frame");
        LaunchCost.endTraceCostTime(PlayerLauncher.getInstance().getLaunchKey(), true, code, "Received key frame");
      } catch (Exception e) {
        e.printStackTrace();
      }
      ReportUtils.onFirstFrame(RequestManager.getPlayerRequest().getBundle().getString("userPhoneId"));
      // launchTime and startTime are the launcher's timestamps; doRetry resets startTime, so after
      // a retry the second figure measures from the relaunch.
      Log.error("AcsPlayerService", "[trace] PlayerLauncher cost time [FirstIFrame --> launch]  " + (System.currentTimeMillis() - PlayerLauncher.getInstance().launchTime) + "ms");
      Log.error("AcsPlayerService", "[trace] PlayerLauncher cost time [FirstIFrame --> start]  " + (System.currentTimeMillis() - PlayerLauncher.getInstance().startTime) + "ms");
    }
    switch (code) {
      // Records the error with the poor-network text, then schedules a retry 500 ms later through
      // requestRetry.
      case -992:
        RetryHelper.getInstance().markErrorCode(code, AppContext.get().getString(R.string.poor_network));
        requestRetry(code, 500L);
        break;
      // Stream-start path. The extra-panel refresh is scheduled first. Bundles that are not
      // customised open AcsPlayerActivity; customised ones get UI message 5 instead. Either way
      // the play-time tracker and the launcher are told the stream started.
      case 5: {
        Bundle launchConfig = Utils.copyRequestBundle();
        delayPlayerExtraCall();
        boolean isGooglePhone = Utils.isCustomize(launchConfig);
        boolean isRedPhone = Utils.isCustomize(launchConfig);
        if (!isGooglePhone && !isRedPhone) {
          AcsPlayerActivity.launchActivity(launchConfig);
        } else {
          postMessage(5, args.msg);
        }
        PlayTimeTracker.getInstance().start(PlayerLauncher.getInstance().getLaunchKey());
        PlayerLauncher.getInstance().onStreamStarted(launchConfig);
        break;
      }
      // Extension messages go to the player screen or to the client helper, depending on the
      // bundle.
      case 11:
        onExtMessage(args.msg);
        break;
      case 20:
        postMessage(1206, args.msg);
        break;
      case 30:
        CloudAppClientInternal.onStreamStopping();
        break;
      case 2101:
        handleSlotsInfoOld(args.msg);
        break;
      case 2103:
        handleCode2103Message(args.msg);
        break;
      case 13:
        // Codes 13 and 14 toggle the stall flag; only 13 also marks the session as playing.
        stalled.set(false);
        playing.set(true);
        break;
      case 14:
        stalled.set(true);
        break;
      // Codec recording is requested for any method except "direct", and the client group code is
      // then sent over the stream when present.
      case 15: {
        Bundle bundle = Utils.copyRequestBundle();
        if (!"direct".equals(bundle.getString("method"))) {
          HttpApiDispatch.reqRecordCodec(bundle);
        }
        postClientGroupCode(bundle.getString("clientGroupCode"));
        break;
      }
      default:
        break;
    }
  }

  /**
   * The base class acts first. Pause and resume are both traced with mediaBits, and only resume
   * schedules an extra-panel refresh.
   */
  @Override
  public void handlePlayerPause(boolean pause, int mediaBits) {
    super.handlePlayerPause(pause, mediaBits);
    Log.info("AcsPlayerService", "  =====handlePlayerPause=====  " + pause);
    if (pause) {
      ElkCpcStreamTracer.getInstance().markStep(ElkCpcStreamTracer.StreamingSteps.PAUSE, Utils.copyRequestBundle(),
          mediaBits, "handlePlayerPause");
    } else {
      delayPlayerExtraCall();
      ElkCpcStreamTracer.getInstance().markStep(ElkCpcStreamTracer.StreamingSteps.RESUME, Utils.copyRequestBundle(),
          mediaBits, "handlePlayerResume");
    }
  }

  @Override
  public void onOrientationChanged(int orientation) {
    // The orientation value travels in arg1 of UI message 1210.
    postMessage(1210, orientation, 0);
  }

  /**
   * optJSONObject returns null when "data" is missing or not an object, and that null is handed on
   * as is.
   */
  public void onPlayerData(JSONObject json) {
    if (playerExtra != null) playerExtra.handleData(json.optJSONObject("data"));
  }

  /**
   * PlayerExtra callback: panel messages are sent over the stream unchanged.
   */
  @Override
  public void onSendMessage(JSONObject json) {
    StreamSdkHelper.send(json);
  }

  @Override
  public void onSystemUiVisibilityChanged(boolean visible) {
    postMessage(1203, visible ? 1 : 0, 0);
  }

  @Override
  public void release() {
    super.release();
    PlayerLauncher.getInstance().cancelLaunch();
    QueueManager.getInstance().cancel();
    PlayTimeTracker.getInstance().stop();
  }

  /**
   * Each launch resets the session and the playing flag. A launch without "retry" clears the
   * pending error, while doRetry sets "retry" true so that a relaunch keeps it.
   */
  @Override
  public boolean prepare(Bundle bundle) {
    PlayerSession.getInstance().reset();
    playing.set(false);
    if (!bundle.getBoolean("retry", false)) setPendingError(0, null);
    ReportUtils.onLaunch(bundle, null);
    return super.prepare(bundle);
  }

  /**
   * Checks run in order and the first match terminates and returns: automatic stream retry
   * (5021301), 501 retry (5021302), duplicated user (5021009), then a stream switch. Only when
   * none match are the error and code recorded with Cloud2SdkRetryHelper and passed to terminate
   * unchanged.
   */
  @Override
  public void onError(int code, String msg) {
    Log.info("AcsPlayerService", "onError " + code + ", message " + msg);
    AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
    args.msg = msg;
    if (Cloud2SdkRetryHelper.getInstance().isCloud2SdkAutoStreamRetry(code, args)) {
      Log.info("AcsPlayerService", " isCloud2SdkAutoStreamRetry true");
      terminate(5021301,
          code + " : " + AppContext.get().getString(R.string.streamsdk_dialog_msg_auth_failed));
      return;
    }
    if (RtsaErrorHelper.getInstance().isRtsa501AutoStreamRetry(code, args)) {
      Log.info("AcsPlayerService", " isRtsa501AutoStreamRetry true");
      terminate(5021302,
          code + " : " + AppContext.get().getString(R.string.streamsdk_dialog_msg_auth_failed));
      return;
    }
    if (RtsaErrorHelper.getInstance().isDuplicatedUser(code, args)) {
      terminate(5021009,
          AppContext.get().getString(R.string.streamsdk_ui_dialog_duplicated_user));
      return;
    }
    int switchCode = Rtsa2StreamHelper.getInstance().onRtsaError(code, args);
    // Any switch code other than -1 returns here. Only 5021303 and 5021304 terminate; other values
    // end the handling with no termination.
    if (switchCode != -1) {
      Log.info("AcsPlayerService", " isNeedRtsa2Stream true code " + switchCode);
      if (switchCode == 5021303) {
        terminate(5021303, "rtsa2stream");
      } else if (switchCode == 5021304) {
        terminate(5021304,
            TextUtils.isEmpty(msg)
                ? AppContext.get().getString(R.string.streamsdk_dialog_api_msg_connect_failed) : msg);
      }
      return;
    }
    Cloud2SdkRetryHelper.getInstance().recordError(code, args);
    Cloud2SdkRetryHelper.getInstance().recordErrorCode(code);
    terminate(code, msg);
  }

  /**
   * Translates player codes into client termination codes, for example 1001 to 5021003 and -995 to
   * 5021104. Codes not listed pass through unchanged. Exceptions from the callbacks are swallowed.
   */
  public void uiPostTermination(int code, String msg) {
    try {
      Log.info("AcsPlayerService", "uiPostTermination CODE is " + code);
      if (code == -1000) {
        CloudAppClientInternal.notifyTermination(5021001, msg);
        return;
      }
      // -999 maps to 5021100, the same client code as -993 and -992 below.
      if (code == -999) {
        CloudAppClientInternal.notifyTermination(5021100, msg);
        return;
      }
      switch (code) {
        case -989:
          Log.info("AcsPlayerService", " ACSERR_RTSA_ERROR ");
          PlayerLicenseCache.getInstance().clean(PlayerLauncher.getInstance().getLaunchKey());
          CloudAppClientInternal.notifyTermination(5021109, msg);
          break;
        // When the request bundle has both a screenshot callback URL and a userPhoneId, a
        // screenshot is requested before notifying the client. "compress" defaults to false,
        // written into the live request bundle.
        case 2: {
          Bundle bundle = RequestManager.getPlayerRequest().getBundle();
          if (bundle != null && !TextUtils.isEmpty(bundle.getString("screenshot_callback_url"))
              && !TextUtils.isEmpty(bundle.getString("userPhoneId"))) {
            if (!bundle.keySet().contains("compress")) {
              bundle.putBoolean("compress", false);
            }
            CloudAppClient.notifyScreenshot(bundle, null);
          }
          CloudAppClientInternal.notifyTermination(5021103, msg);
          break;
        }
        case 17:
          CloudAppClientInternal.notifyTermination(5021008, msg);
          break;
        case 1001:
          CloudAppClientInternal.notifyTermination(5021003, msg);
          break;
        case 1018:
          CloudAppClientInternal.notifyTermination(1018, msg);
          break;
        case 60110017:
          CloudAppClientInternal.notifyTermination(5021018, msg);
          break;
        case 1003:
          CloudAppClientInternal.notifyTermination(5021004, msg);
          break;
        case 1004:
          CloudAppClientInternal.notifyTermination(5021005, msg);
          break;
        case 10001:
          CloudAppClientInternal.notifyTermination(5021010, msg);
          break;
        case 10002:
          CloudAppClientInternal.notifyTermination(5021012, msg);
          break;
        case -995:
        case -994:
          CloudAppClientInternal.notifyTermination(5021104, msg);
          break;
        case -993:
        case -992:
          CloudAppClientInternal.notifyTermination(5021100, msg);
          break;
        case 1006:
          CloudAppClientInternal.notifyTermination(1012, msg);
          break;
        case 1007:
        case 1008:
          CloudAppClientInternal.notifyTermination(5021106, msg);
          break;
        case 1009:
          CloudAppClientInternal.notifyTermination(5021105, msg);
          break;
        case 1011:
          // The caller's message is replaced by the duplicated-user text, as onError does for its
          // duplicated-user check.
          CloudAppClientInternal.notifyTermination(5021009,
              AppContext.get().getString(R.string.streamsdk_ui_dialog_duplicated_user));
          break;
        case 1012:
          CloudAppClientInternal.notifyTermination(1012, msg);
          break;
        case 1013:
          CloudAppClientInternal.notifyTermination(5021011, msg);
          break;
        case 1014:
          CloudAppClientInternal.notifyTermination(5021107, msg);
          break;
        case 60110013:
          CloudAppClientInternal.notifyTermination(5021013, msg);
          break;
        case 60110014:
          CloudAppClientInternal.notifyTermination(5021014, msg);
          break;
        case 60110015:
          CloudAppClientInternal.notifyTermination(5021016, msg);
          break;
        default:
          CloudAppClientInternal.notifyTermination(code, msg);
          break;
      }
    } catch (Exception e) {
    }
  }

  /**
   * UI message 1201 carries the code in arg1 and the text in obj.
   */
  public void postTermination(int code, String msg) {
    sendUiMessage(Message.obtain(null,
        1201, code, 0, msg));
  }

  private void onExtMessage(String msg) {
    Log.info("onExtMessage", "=======onExtMessage=======" + msg);
    if (!Utils.isCustomize(RequestManager.getPlayerRequest().getBundle())) {
      postMessage(11, msg);
    } else {
      clientInternal.handleExtMessage(msg);
    }
  }

  /**
   * Order matters: the launcher and input state are reset and the flags cleared before
   * terminatedRetry decides between retrying and ending. RetryHelper.onTerminate runs only after
   * that decision.
   */
  public void handleTerminated(boolean retry) {
    Log.error("AcsPlayerService", " ****** onTerminated ******** ");
    PlayerLauncher.getInstance().onTerminated();
    CloudAppClientInternal.setInputState(0);
    playing.set(false);
    retryFlag.set(false);
    terminatedRetry(retry);
    RetryHelper.getInstance().onTerminate();
  }

  /**
   * Both branches end in sendUiMessage. Without a dedicated UI handler the send is deferred one
   * turn of the main looper, and obj is whatever the caller passed, autoboxed for primitives.
   */
  public void postMessage(int what, Object obj) {
    if (mUiHandler == null || mUiHandler == mainHandler) {
      Log.info("AcsPlayerService", " ======== " + " not set ui handle ======= " + what);
      mainHandler.post(() -> sendMessage(what, obj));
    } else sendUiMessage(Message.obtain(null, what, obj));
  }

  /**
   * Goes straight to sendUiMessage with a delay, without the main-looper fallback of postMessage.
   */
  private void sendMessageDelayed(int what, long delay) {
    sendUiMessage(Message.obtain(null, what, null), delay);
  }

  private void postMessage(int what, int arg1, int arg2) {
    if (mUiHandler == null || mUiHandler == mainHandler) {
      Log.info("AcsPlayerService", " ======== " + " not set ui handle ======= " + what);
      mainHandler.post(() -> sendMessage(what, arg1, arg2));
    } else sendUiMessage(Message.obtain(null, what, arg1, arg2));
  }

  private void sendMessage(int what, int arg1, int arg2) {
    sendUiMessage(Message.obtain(null, what, arg1, arg2));
  }

  private void sendMessage(int what, Object obj) {
    sendUiMessage(Message.obtain(null, what, obj));
  }

  private void sendRightsResult(String result) {
    CloudAppClientInternal.onRightsResult(result);
  }

  private void handleCreateShortcut(String result) {
    CloudAppClientInternal.onCreateShortcut(result);
  }

  /**
   * A permission request reaches both the player screen, as UI message 10003, and the client.
   */
  private void handleRoomReqPerm(String result) {
    postMessage(10003, result);
    CloudAppClientInternal.onRoomReqPerm(result);
  }

  private void handleRoomRspPerm(String result) {
    CloudAppClientInternal.onRoomRspPerm(result);
  }

  private void registerCreateShortcut() {
    subscribe("createShortcut",
        new ResultCallback<JSONObject>() {
          @Override
          public void onResult(JSONObject event) {
            Log.info("AcsPlayerService", event.toString());
            handleCreateShortcut(event.toString());
          }
        });
  }

  /**
   * For each member whose token equals this device's slot token, control 1 enables input and 0
   * disables it. A missing value (default -1) or no permissions object falls back to
   * applyControlPermission; other values change nothing. Example: members
   * [{"token":"T","permissions":{"control":0}}] with slot token T disables input. An exception
   * stops the loop, but the event is still forwarded as slots info.
   */
  private void registerRoomUpdateInfo() {
    subscribe("roomUpdateInfo",
        new ResultCallback<JSONObject>() {
          @Override
          public void onResult(JSONObject event) {
            Log.info("AcsPlayerService", "roomUpdateInfo=" + event.toString());
            try {
              Slot slot = AcsAdapter.getInstance()
                  .getSlotInfo();
              JSONArray member = event.getJSONArray("members");
              int count = member.length();
              for (int i = 0; i < count; i++) {
                JSONObject membersObj = member.getJSONObject(i);
                // optBoolean yields false when "admin" is absent, so such members count as
                // non-admins.
                boolean isAdmin = membersObj.optBoolean("admin");
                if (isAdmin) {
                  membersObj.optString("token");
                }
                String token = membersObj.optString("token");
                if (!TextUtils.isEmpty(token) && token.equals(slot.token)) {
                  Log.info("AcsPlayerService", " roomUpdateInfo update control " + token);
                  JSONObject permission = membersObj.optJSONObject("permissions");
                  if (permission != null) {
                    int control = permission.optInt("control", -1);
                    if (control == 1) {
                      AcsInputEx.setInputEnabled(true);
                    } else if (control == 0) {
                      AcsInputEx.setInputEnabled(false);
                    } else {
                      if (control == -1) {
                        AcsPlayerService.this.applyControlPermission(isAdmin);
                      }
                    }
                  } else AcsPlayerService.this.applyControlPermission(isAdmin);
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            handleSlotsInfo(event.toString());
          }
        });
  }

  private void registerRoomReqPerm() {
    subscribe("roomReqPerm",
        new ResultCallback<JSONObject>() {
          @Override
          public void onResult(JSONObject event) {
            Log.info("AcsPlayerService", "roomReqPerm=" + event.toString());
            handleRoomReqPerm(event.toString());
          }
        });
  }

  private void registerRoomRspPerm() {
    subscribe("roomRspPerm",
        new ResultCallback<JSONObject>() {
          @Override
          public void onResult(JSONObject event) {
            Log.info("AcsPlayerService", "roomRspPerm=" + event.toString());
            handleRoomRspPerm(event.toString());
          }
        });
  }

  /**
   * Never enables input. A non-admin is disabled only when the launch parameter "permissions",
   * converted to text, is exactly "0"; a missing parameter becomes "null" and changes nothing.
   */
  private void applyControlPermission(boolean isAdmin) {
    if (false == isAdmin) {
      Object permissions = LaunchParams.getInstance().getParams()
          .get("permissions");
      String permStr = "" + permissions;
      if ("0".equals(permStr)) AcsInputEx.setInputEnabled(false);
    }
  }

  /**
   * Repeats retryRunnable's guards, then builds the relaunch bundle from the request bundle, or
   * from launchBundle when that is null or empty. "retry" is set so that prepare keeps the pending
   * error. startTime is reset so that first-frame timing measures from the relaunch.
   */
  private void doRetry() {
    if (isRetryPaused()) {
      Log.info("AcsPlayerService", " doRetry retry paused ");
      return;
    }
    int lastRetryCode = RetryHelper.getInstance().getLastRetryCode();
    if (-1 == lastRetryCode) {
      Log.info("AcsPlayerService", " doRetry  lastRetryCode  is -1 , no handle  ");
      return;
    }
    if (stopped.get()) {
      Log.info("AcsPlayerService", " doRetry stop , no handle  ");
      terminate(false);
      return;
    }
    Log.info("AcsPlayerService", "PlayerLauncher doRetry start " + System.currentTimeMillis());
    PlayerLauncher.getInstance().startTime = System.currentTimeMillis();
    Bundle bundle = new Bundle();
    if (RequestManager.getPlayerRequest().getBundle() == null ||
        RequestManager.getPlayerRequest().getBundle().size() == 0) {
      bundle.putAll(launchBundle);
    } else {
      bundle.putAll(RequestManager.getPlayerRequest().getBundle());
    }
    Log.info("AcsPlayerService", "doRetry IN");
    bundle.putBoolean("retry", true);
    Log.info("AcsPlayerService", "bundle keys are " + bundle.keySet());
    bundle.getString("userId");
    bundle.getString("token");
    String method = bundle.getString("method");
    Log.info("AcsPlayerService", "method is " + method);
    bundle.putString("method", method);
    // With "useQueue" the relaunch waits in the queue; otherwise it launches at once.
    if (!bundle.getBoolean("useQueue", false)) {
      PlayerLauncher.getInstance().launch(bundle);
    } else {
      QueueManager.getInstance().enqueue(AppContext.get(), bundle);
    }
  }

  /**
   * Decides what happens after the stream ends. terminate(false) runs first and retrying is cleared
   * before the check. A retry needs both a retryable last code and retries left. Otherwise
   * stopRetry() sets stopped, so a retry already posted disconnects instead of relaunching. A
   * termination is raised only when the stored code is above zero and has a message.
   */
  private void terminatedRetry(boolean retryFlag) {
    try {
      Log.error("AcsPlayerService", " ======= terminatedRetry ======== ");
      terminate(false);
      RetryHelper.getInstance().setRetryState(false);
      int errCode = RetryHelper.getInstance().getLastRetryCode();
      boolean retrying = RetryHelper.getInstance().isRetryCode(errCode)
          && RetryHelper.getInstance().shouldRetry();
      Log.info("AcsPlayerService", "============onTerminated  retrying ============"
          + retrying + " errCode  == " + errCode);
      if (!retrying) {
        stopRetry();
        int code = RetryHelper.getInstance().getErrCode();
        String msg = RetryHelper.getInstance().getErrMsg();
        Log.info("AcsPlayerService", String.format(" code is %s " +
            " , msg is %s ", code, msg));
        if (code > 0 && !TextUtils.isEmpty(msg)) terminate(code, msg);
        if (-1 != errCode) {
          CloudAppClientInternal.onTerminated();
        } else {
          Log.info("AcsPlayerService", "============callbackTerminatedToUi error code is -1 ============");
        }
      } else {
        Log.info("AcsPlayerService", " prefer retry isInBackground  " + RetryHelper.getInstance().isInBackground());
        if (RetryHelper.getInstance().isInBackground()) {
          RetryHelper.getInstance().setErrCodeNeedRetryOnResume(errCode);
        } else {
          RetryHelper.getInstance().retryNow();
        }
      }
    } catch (Exception e) {
    }
  }

  @Override
  public void requestPermissions(PermissionListener listener, String... permissions) {
    // The client gets the first chance to handle the request; the SDK dialog is used only when the
    // client declines.
    boolean isCustomPermissionCheck = CloudAppClientInternal.requestCloudAppPermission(listener, permissions);
    Log.info("AcsPlayerService", "onPermissions isCustom by uplayer " + isCustomPermissionCheck);
    if (!isCustomPermissionCheck) {
      AcsSdk.requestPermissions(listener, permissions);
    }
  }

  /**
   * One executor task per token, each reporting its own result, so results may arrive in any
   * order; an empty token list sends nothing.
   */
  public void grantRights(final String permissions, String... tokens) {
    for (final String token : tokens) {
      TaskExecutor.getInstance().execute(new Runnable() {
        @Override
        public void run() {
          grantRight(token, permissions);
        }
      });
    }
  }

  /**
   * Success yields
   * {"action":"rightsAdd","params":{"token":...,"permissions":...},"result":true,"message":""}. A
   * thrown request leaves only result false and the exception message, and the finally block
   * always reports.
   */
  private void grantRight(String token, String permissions) {
    JSONObject resultObj = new JSONObject();
    try {
      boolean ret = RequestManager.getPlayerRequest().grantCtrl(AppContext.get(),
          token,
          permissions);
      resultObj.putOpt("action", "rightsAdd");
      JSONObject params = new JSONObject();
      params.putOpt("token", token);
      params.putOpt("permissions", permissions);
      resultObj.putOpt("params", params);
      resultObj.putOpt("result", ret);
      resultObj.putOpt("message", "");
    } catch (Exception e) {
      e.printStackTrace();
      try {
        resultObj.putOpt("result", false);
        resultObj.putOpt("message", e.getMessage());
      } catch (Exception ee) {
        ee.printStackTrace();
      }
    } finally {
      sendRightsResult(resultObj.toString());
    }
  }

  /**
   * Same shape as grantRights, using countermandCtrl and the action "rightsCancel".
   */
  public void cancelRights(final String permissions, String... tokens) {
    for (final String token : tokens) {
      TaskExecutor.getInstance().execute(new Runnable() {
        @Override
        public void run() {
          JSONObject resultObj = new JSONObject();
          try {
            boolean ret = RequestManager.getPlayerRequest()
                .countermandCtrl(AppContext.get(), token,
                    permissions);
            resultObj.putOpt("action", "rightsCancel");
            JSONObject params = new JSONObject();
            params.putOpt("token", token);
            params.putOpt("permissions", permissions);
            resultObj.putOpt("params", params);
            resultObj.putOpt("result", ret);
            resultObj.putOpt("message", "");
          } catch (Exception e) {
            e.printStackTrace();
            try {
              resultObj.putOpt("result", false);
              resultObj.putOpt("message", e.getMessage());
            } catch (Exception ee) {
              ee.printStackTrace();
            }
          } finally {
            sendRightsResult(resultObj.toString());
          }
        }
      });
    }
  }

  /**
   * A single request, with the token reported as "auditToken" and the hint as "rightOwner" under
   * action "rightsApply".
   */
  public void applyRights(final String token, final String permissions,
                          final String rightsHint) {
    TaskExecutor.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        JSONObject resultObj = new JSONObject();
        try {
          boolean ret = RequestManager.getPlayerRequest()
              .acquireCtrl(AppContext.get(), token, permissions,
                  rightsHint);
          resultObj.putOpt("action", "rightsApply");
          JSONObject params = new JSONObject();
          params.putOpt("auditToken", token);
          params.putOpt("rightOwner", rightsHint);
          params.putOpt("permissions", permissions);
          resultObj.putOpt("params", params);
          resultObj.putOpt("result", ret);
          resultObj.putOpt("message", "");
        } catch (Exception e) {
          e.printStackTrace();
          try {
            resultObj.putOpt("result", false);
            resultObj.putOpt("message", e.getMessage());
          } catch (Exception ee) {
            ee.printStackTrace();
          }
        } finally {
          sendRightsResult(resultObj.toString());
        }
      }
    });
  }

  /**
   * action is passed to auditCtrl and echoed back as "auditStatus"; the token is reported as
   * "applyToken".
   */
  public void auditRights(final String token, final String permissions,
                          final int action,
                          final String rightsHint) {
    TaskExecutor.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        JSONObject resultObj = new JSONObject();
        try {
          boolean ret = RequestManager.getPlayerRequest()
              .auditCtrl(AppContext.get(), token,
                  permissions,
                  action, rightsHint);
          resultObj.putOpt("action", "rightsAudit");
          JSONObject params = new JSONObject();
          params.putOpt("applyToken", token);
          params.putOpt("rightOwner", rightsHint);
          params.putOpt("permissions", permissions);
          params.putOpt("auditStatus", action);
          resultObj.putOpt("params", params);
          resultObj.putOpt("result", ret);
          resultObj.putOpt("message", "");
        } catch (Exception e) {
          e.printStackTrace();
          try {
            resultObj.putOpt("result", false);
            resultObj.putOpt("message", e.getMessage());
          } catch (Exception ee) {
            ee.printStackTrace();
          }
        } finally {
          sendRightsResult(resultObj.toString());
        }
      }
    });
  }

  /**
   * One "visitorExit" request and result per token, run in parallel on the executor.
   */
  public void kickVisitors(String... tokens) {
    for (final String token : tokens) {
      TaskExecutor.getInstance().execute(new Runnable() {
        @Override
        public void run() {
          JSONObject resultObj = new JSONObject();
          try {
            boolean ret = RequestManager.getPlayerRequest()
                .kickUser(AppContext.get(), token);
            resultObj.putOpt("action", "visitorExit");
            JSONObject params = new JSONObject();
            params.putOpt("token", token);
            resultObj.putOpt("params", params);
            resultObj.putOpt("result", ret);
            resultObj.putOpt("message", "");
          } catch (Exception e) {
            e.printStackTrace();
            try {
              resultObj.putOpt("result", false);
              resultObj.putOpt("message", e.getMessage());
            } catch (Exception ee) {
              ee.printStackTrace();
            }
          } finally {
            sendRightsResult(resultObj.toString());
          }
        }
      });
    }
  }

  /**
   * Writes the new credentials into the live request bundle, stores it again and saves it to the
   * license cache. An empty token or secret, or a missing request or bundle, changes nothing.
   */
  public void updateTokenAndSecret(String token, String secret) {
    if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
      Log.info("AcsPlayerService", " updateTokenAndSecret the params is null return ");
      return;
    }
    if (RequestManager.getPlayerRequest() == null) {
      Log.info("AcsPlayerService", " ***** getPlayerRequest is null **** ");
      return;
    }
    Bundle bundle = RequestManager.getPlayerRequest().getBundle();
    if (bundle == null) {
      Log.info("AcsPlayerService", " ***** bundle is null **** ");
      return;
    }
    bundle.putString("accessToken", token);
    bundle.putString("secretKey", secret);
    RequestManager.updateRequest(bundle);
    PlayerLicenseCache.getInstance().save(bundle, bundle);
  }

  public void reportTermination(int code, String msg) {
    terminate(code, msg);
  }

  /**
   * Exceptions other than the two player types keep code 5021000. For those two types the code is
   * taken from the exception, and a non-empty origin code prefixes the message; for example,
   * origin "E7" and message "timeout" give "[E7] timeout". A dedicated UI handler gets UI message
   * 1201 at once.
   */
  public void sendTermination(Exception e) {
    String tracker = "";
    int code = 5021000;
    try {
      if (e instanceof AcsPlayerException) {
        code = ((AcsPlayerException) e).getCode();
        if (!TextUtils.isEmpty(((AcsPlayerException) e).getOriginCode())) {
          tracker = ((AcsPlayerException) e).getOriginCode();
        }
      } else if (e instanceof ForceCloseException) {
        code = ((ForceCloseException) e).getErrCode();
        if (!TextUtils.isEmpty(((ForceCloseException) e).getOriginCode())) {
          tracker = ((ForceCloseException) e).getOriginCode();
        }
      }
    } catch (Exception ee) {
      Log.info("AcsPlayerService", "sendTermination exception " + ee.toString());
    }
    try {
      String msg = e.getMessage();
      if (!TextUtils.isEmpty(tracker)) {
        msg = "[" + tracker + "] " + e.getMessage();
      }
      Log.info("AcsPlayerService", "sendTermination code mUiHandler " + mUiHandler + " , mDefaultUIHandler " + mainHandler);
      // Without a custom UI handler the message is delayed 500 ms on the main looper. A null
      // mUiHandler instead reports -1000, which uiPostTermination() turns into 5021001.
      if (mUiHandler == null || mUiHandler == mainHandler) {
        if (null == mainHandler || null == mUiHandler) {
          reportTermination(-1000, "[" + tracker + "] "
              + AppContext.get().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
        } else {
          final int code1 = code;
          final String msg1 = msg;
          mainHandler.postDelayed(() -> deferredTermination(code1, msg1), 500);
        }
      } else {
        postTermination(code, msg);
      }
    } catch (Exception ee) {
      Log.error("AcsPlayerService", "sendTermination exception " + ee.toString());
    }
  }

  private void deferredTermination(int code, String msg) {
    postTermination(code, msg);
  }

  private void handleCode2103Message(String msg) {
    CloudAppClientInternal.onServerNotice(msg);
  }

  /**
   * Sends {"funcName":"setClientGroupCode","value":<code>} over the stream as a string, and skips
   * an empty code.
   */
  private void postClientGroupCode(String clientGroupCode) {
    if (TextUtils.isEmpty(clientGroupCode)) {
      Log.info("AcsPlayerService", " postClientGroupCode clientGroupCode is null ");
      return;
    }
    try {
      JSONObject params = new JSONObject();
      params.putOpt("funcName", "setClientGroupCode");
      params.put("value", clientGroupCode);
      StreamSdkHelper.send(params.toString());
      Log.info("AcsPlayerService", " postClientGroupCode is  " + params);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void uploadFile(String path, String remoteDir, String remoteName, String url,
                         FileMimeType type,
                         boolean submit, IRequestListener listener) {
    ReportUtils.uploadFile(path, remoteDir, remoteName, url, type, submit, listener);
  }

  /**
   * The listener is wrapped on each call; a null listener yields a wrapper that ignores touches.
   */
  public void setTouchEventListener(IPlayerTouchEventListener listener) {
    this.setTouchListener(new PlayerTouchListener() {
      @Override
      public void onTouch(View view, MotionEvent event) {
        if (listener != null) listener.onTouch(view, event);
      }
    });
  }

  @Override
  public void onInitialized() {
  }

  public void onPlayerEvent(PlayerEvent event) {
  }

  /**
   * A chat line from another room member reaches the client as an action message.
   */
  @Override
  public void onChat(ChatMessage chat) {
    // The message has the form {"action":"chat","id":...,"uid":...,"text":...}; a JSON failure is
    // printed and nothing is sent.
    try {
      JSONObject message = new JSONObject();
      message.put("action", "chat");
      message.put("id", chat.id);
      message.put("uid", chat.uid);
      message.put("text", chat.text);
      CloudAppClientInternal.postActionMessage(message.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onMtuChanged() {
    Log.info("AcsPlayerService", "onMtuChanged");
  }

  @Override
  public void onSample(int type, StreamSample sample) {
  }
}

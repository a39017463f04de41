/*
 * Drives a floating control panel over a cloud-phone stream. A draggable float button toggles an
 * expandable menu, and two popup windows let the user pick a video quality profile or switch to
 * another device. The main layout is inflated into this FrameLayout, and a subclass-chosen menu
 * layout goes into componentContainer. Button states are restored from per-user SpConst values and
 * pushed to CloudAppClient, while clicks are forwarded to the listener given to bindClickListeners
 * and to FloatUIConfig callbacks. A main-looper handler slides the button in (message 0) and out
 * (message 1), hiding it two seconds after showing unless the panel is expanded. startConfig must
 * be set through bindClickListeners or updateConfig before any method that reads the user phone
 * id.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallevan.client.api.CloudAppClient;
import com.sq.base.BaseRecyclerViewAdapter;
import com.sq.base.BaseViewHolder;
import com.sq.sdk.cloudgame.FloatUIConfig;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.SpConst;
import com.sq.sdk.cloudgame.StartConfig;
import com.sq.sdk.cloudgame.Utils;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.sq.sdk.cloudgame.ui.MoveTouchListener;
import com.sq.sdk.cloudgame.ui.help.ModifyAreaHelper;
import com.galravex.telribex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 控制面板抽象
 */
public abstract class AbsControlPanel extends FrameLayout {
    /**
     * Not final and static: initViews overwrites it with the constructing subclass's simple name,
     * so every instance logs under the name of the most recently built panel.
     */
    public static String TAG = "AbsControlPanel";
    /**
     * Indexed by RTT bucket in setRttText: 0 for NICE, 1 for SLOW, 2 for BAD. Each entry must be a
     * string Color.parseColor accepts, or setRttText's catch swallows the failure and leaves the
     * text color unchanged.
     */
    public static final String[] DEFAULT_RTT_COLORS = new String[]{"#4CAF50", "#F09536", "#F50000"};
    /**
     * Supplied by bindClickListeners or updateConfig. setFloatBtnDefaultState, showQualityPopup,
     * selectDefaultProfile and the profile click handler call getUserPhoneId on it without a null
     * check, so it must be set before they run.
     */
    public StartConfig startConfig;
    /**
     * 悬浮按钮
     */
    public TextView floatButton;
    /**
     * 是否显示/隐藏控制面板
     */
    public AtomicBoolean expanded = new AtomicBoolean();
    /**
     * Set true when message 0 slides the button in and false when message 1 slides it out; only
     * the handler writes it.
     */
    public AtomicBoolean buttonShown = new AtomicBoolean();
    /**
     * 悬浮按钮位置
     */
    public int[] floatButtonLocation = new int[2];
    /**
     * 画质列表
     */
    public PopupWindow qualityPopup;
    /**
     * Rebuilt on every showDeviceList call. Dismissing it (a row click, an outside touch or
     * onRelease) runs onDeviceListPopupDismiss, which shows componentContainer again.
     */
    public PopupWindow deviceListPopup;
    /**
     * Three mipmap ids ordered nice, slow, bad, filled by initResImg. setFloatBtnRttBackground
     * uses entry 0 as a last resort when floatBtnResIds is empty.
     */
    public int[] hookSignalResIds;

    /**
     * Filled in the same nice, slow, bad order as hookSignalResIds. In the shared-image fallback
     * both fields reference one and the same array.
     */
    public int[] phoneSignalResIds;
    /**
     * updateConfig replaces this only with an array longer than two, so indexes 0 to 2 stay valid
     * for setRttText.
     */
    public String[] menuNetRTTColors = DEFAULT_RTT_COLORS;
    /**
     * Field initializers run before the constructor body, so this starts as null. initResImg then
     * assigns the real array, and updateConfig may later swap in a custom one of length three or
     * more.
     */
    public int[] floatBtnResIds = hookSignalResIds;
    /**
     * When non-null and non-empty, these drawables take precedence over floatBtnResIds in
     * setFloatBtnRttBackground.
     */
    public Drawable[] floatBtnDrawables = null;

    /**
     * Host for the menu layout. showDeviceList hides it, and dismissing either popup makes it
     * visible again.
     */
    public FrameLayout componentContainer;

    /**
     * View.inflate with a non-null root returns that root, so after initViews this refers to
     * componentContainer itself. findViewById on it searches the menu layout beneath it, and
     * hideComponents hides the whole container.
     */
    public View rootComponentsView;

    /**
     * Comes from FloatUIConfig.floatMenuGravity. CENTER centers the quality popup in the window,
     * and BOTTOM pins the device list popup to the window bottom.
     */
    public int componentGravity;

    /**
     * Copied from startConfig in updateConfig. devicePosition marks the current row in the device
     * lists, and a click on that row switches nothing.
     */
    public int deviceSize, devicePosition;

    public int[] tempLocation = new int[2];

    /**
     * Delegates to the two-argument constructor, which in turn delegates to the three-argument
     * one. initResImg runs again at each level after delegation and reassigns the same arrays each
     * time.
     */
    public AbsControlPanel(Context context) {
        this(context, null);
        // 获取网情资源
        initResImg(context);
    }

    /**
     * Delegates to the three-argument constructor, which does the full setup, then calls
     * initResImg once more.
     */
    public AbsControlPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // 获取网情资源
        initResImg(context);
    }

    /**
     * The order matters. Resource ids come first so floatBtnResIds is non-null. initViews creates
     * floatButton and modifyAreaHelper, which initFloatButtonListeners needs. hideComponents runs
     * last so the menu starts hidden with expanded false.
     */
    public AbsControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 获取网情资源
        initResImg(context);
        // 初始化视图
        initViews();
        // 初始化悬浮按钮
        initFloatButtonListeners();
        // 隐藏组件
        hideComponents();
    }

    /**
     * Runs the same four setup steps as the three-argument constructor, without delegating to it.
     */
    public AbsControlPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // 获取网情资源
        initResImg(context);
        // 初始化视图
        initViews();
        // 初始化悬浮按钮
        initFloatButtonListeners();
        // 隐藏组件
        hideComponents();
    }

    /**
     * 初始化网络信号图片资源
     */

    public final void initResImg(Context context) {
        // Catching Throwable rather than Exception also covers errors raised while resolving the
        // resource id fields themselves, not only exceptions thrown by code.
        try {
            hookSignalResIds = new int[]{
                    R.mipmap.unisdk_hook_signal_btn_nice,
                    R.mipmap.unisdk_hook_signal_btn_slow,
                    R.mipmap.unisdk_hook_signal_btn_bad};

            phoneSignalResIds = new int[]{
                    R.mipmap.unisdk_phone_signal_btn_nice,
                    R.mipmap.unisdk_phone_signal_btn_slow,
                    R.mipmap.unisdk_phone_signal_btn_bad};
        } catch (Throwable e) {
            // Looks up each of the three hook images by name through HotFixHandler.getMipmap. A
            // result of 0 means the image was not found.
            Log.w(TAG, "initResImg error " + e.getMessage());
            // 找不到默认的资源时，通过热更的方式获取
            int hookSignalNice = HotFixHandler.getMipmap(context, "unisdk_hook_signal_btn_nice");
            int hookSignalSlow = HotFixHandler.getMipmap(context, "unisdk_hook_signal_btn_slow");
            int hookSignalBad = HotFixHandler.getMipmap(context, "unisdk_hook_signal_btn_bad");
            // Only a complete set of three images is accepted. phoneSignalResIds is then re-read
            // from R in its own try; if that throws, hookSignalResIds keeps the new set and
            // phoneSignalResIds keeps whatever it held before.
            if (hookSignalNice != 0 && hookSignalSlow != 0 && hookSignalBad != 0) {
                try {
                    hookSignalResIds = new int[]{hookSignalNice, hookSignalSlow, hookSignalBad};

                    phoneSignalResIds = new int[]{
                            R.mipmap.unisdk_phone_signal_btn_nice,
                            R.mipmap.unisdk_phone_signal_btn_slow,
                            R.mipmap.unisdk_phone_signal_btn_bad};
                } catch (Throwable e1) {
                    Log.w(TAG, "initResImg error " + e1.getMessage());
                }
            } else {
                // 换成公用的图片
                int good = R.mipmap.unisdk_signal_btn_good;
                int bad = R.mipmap.unisdk_signal_btn_bad;
                // A chained assignment makes both fields reference one array. The slow slot reuses
                // the good image, so with this fallback only two visuals exist: NICE and SLOW look
                // the same, and BAD differs.
                hookSignalResIds = phoneSignalResIds = new int[]{good, good, bad};
            }
        }

        // Runs on every path, so the float button follows the hook image set until updateConfig
        // installs custom ids.
        floatBtnResIds = hookSignalResIds;
    }

    /**
     * hide components
     */
    public void hideComponents() {
        // The null check matters only before initViews has run. The flag is cleared only when a
        // view was actually hidden.
        if (rootComponentsView != null) {
            rootComponentsView.setVisibility(GONE);
            expanded.set(false);
        }
    }

    /**
     * Subclass hook. It is called when the float button is tapped while collapsed, and after a
     * quality profile is picked.
     */
    public abstract void expandPanel();

    /**
     * Subclass hook. It is called when the float button is tapped while expanded, and by
     * DanmukClickListener.
     */
    public abstract void collapsePanel();

    /**
     * 设置菜单按钮的默认状态
     */
    public void setFloatBtnDefaultState() {
        // 设置画质的默认选中状态
        selectDefaultProfile();

        // 获取导航栏的状态
        int navStatus = SpConst.getUserNavigatorBarState(getContext(), startConfig.getUserPhoneId());
        // A stored value of 0 selects the navigation-bar button. Any other value leaves its
        // selection as it was; nothing here deselects it.
        if (navStatus == 0) {
            // 底部导航栏
            View btnSysNavBar = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar);
            if (btnSysNavBar != null) {
                btnSysNavBar.setSelected(true);
            }
        }

        // 获取设备静音状态
        if (SpConst.getTelriBexMuteState(getContext(), startConfig.getUserPhoneId())) {
            // The voice is muted only when both the stored flag is true and the mute button
            // exists. If the stored flag is true but the button is absent, neither muteVoice call
            // is made.
            View view = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_mute);
            if (view != null) {
                view.setSelected(true);
                CloudAppClient.muteVoice(true);
            }
        } else {
            // An explicit unmute keeps CloudAppClient in step with the stored false value, for
            // example after updateConfig muted it before the first frame.
            CloudAppClient.muteVoice(false);
        }

        // 获取设备root状态
        View rootView = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_sys_root);
        if (rootView != null) {
            // Unlike the navigation-bar button, the root button is actively deselected for any
            // stored value other than 1.
            if (SpConst.getPhoneRootStatus(getContext(), startConfig.getUserPhoneId()) == 1) {
                Log.d(TAG, " Has opened root ");
                rootView.setSelected(true);
            } else {
                rootView.setSelected(false);
                Log.d(TAG, " Has closed root ");
            }
        }

        // 切换手机/平板按钮的文字
        View classifyView = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_switch_cloud_phone_classify);
        if (classifyView != null) {
            String telriBexClassify = SpConst.getTelriBexClassify(getContext(), startConfig.getUserPhoneId());
            // The stored value "tablet" shows the switch-to-mobile label. Any other value,
            // including null, shows the switch-to-tablet label, because equals is called on the
            // literal.
            if ("tablet".equals(telriBexClassify)) {
                if (classifyView instanceof TextView) {
                    ((TextView) classifyView).setText(R.string.unisdk_menu_cloudplay_phone_switch_mobile);
                }
            } else {
                if (classifyView instanceof TextView) {
                    ((TextView) classifyView).setText(R.string.unisdk_menu_cloudplay_phone_switch_tablet);
                }
            }
        }

        Log.i(TAG, "setFloatBtnDefaultState mIsOpenTphdAvatarBar " + allowTphdShareBtn);
        // The share button is only ever selected here, never cleared. Once set by
        // setMasterUserAllowTphdShareBtn, the flag takes effect on the next call of this method.
        if (allowTphdShareBtn) {
            View sameScreenBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_samescreen);
            if (sameScreenBtn != null) {
                sameScreenBtn.setSelected(true);
            }
        }
        // Runs last, after the views reflect the stored values.
        notifyMenuValueInDefault();
    }

    /**
     * 通知外界默认菜单项的当前值（JSON）
     */
    private void notifyMenuValueInDefault() {
        try {
            // The JSON is built from SpConst rather than from the views, so it reports stored
            // values even when a layout lacks a button. JSON errors and exceptions thrown by the
            // listener are caught and printed.
            if (startConfig != null && startConfig.getFloatUIConfig() != null &&
                    startConfig.getFloatUIConfig().floatUIEventListener != null) {
                String userPhoneId = startConfig.getUserPhoneId();
                JSONObject value = new JSONObject();
                value.put("profile", SpConst.getTelriBexProfileSelState(getContext(), userPhoneId));
                value.put("navigatorBar", SpConst.getUserNavigatorBarState(getContext(), userPhoneId));
                value.put("mute", SpConst.getTelriBexMuteState(getContext(), userPhoneId));
                value.put("root", SpConst.getPhoneRootStatus(getContext(), userPhoneId));
                value.put("classify", SpConst.getTelriBexClassify(getContext(), userPhoneId));
                startConfig.getFloatUIConfig().floatUIEventListener.notifyMenuValueInDefault(value.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read only by setFloatBtnDefaultState, so it must be set before that call to take effect.
     */
    public boolean allowTphdShareBtn;

    /**
     * The bucket from the most recent setRttInfo call; null until the first one. setRttText treats
     * null like NICE and uses color index 0.
     */
    public RTT rtt;

    /**
     * 设置主控制用户是否允许开启TpHD同屏功能
     */
    public void setMasterUserAllowTphdShareBtn(boolean isOpenTphdAvatarBar) {
        // Only stores the flag; the button is not refreshed until setFloatBtnDefaultState runs
        // again.
        allowTphdShareBtn = isOpenTphdAvatarBar;
    }

    /**
     * Shared dismiss effect with the device-list popup: it makes the menu container visible again.
     */
    private void onQualityPopupDismiss() {
        Log.i(TAG, "mQualityPopupWindow OnDismiss");
        componentContainer.setVisibility(VISIBLE);
    }

    /**
     * Undoes the GONE that showDeviceList applies to componentContainer when the popup opens.
     */
    private void onDeviceListPopupDismiss() {
        Log.i(TAG, "mDeviceListPopupWin OnDismiss");
        componentContainer.setVisibility(VISIBLE);
    }

    /**
     * init views
     */
    public void initViews() {
        // Created first because the constructor calls initFloatButtonListeners next, which
        // registers a status listener on this helper.
        modifyAreaHelper = new ModifyAreaHelper(getContext());
        // Because TAG is static, this changes the log tag for every panel instance, not just this
        // one.
        TAG = this.getClass().getSimpleName();
        // Baseline that onConfigurationChanged compares against to detect a switch into landscape.
        orientation = getResources().getConfiguration().orientation;

        // Attaches the main layout to this FrameLayout. The returned view is this panel, so later
        // lookups search the whole panel.
        View rootView = View.inflate(getContext(), R.layout.unisdk_layout_cloudplay_ctr_main, this);
        componentContainer = rootView.findViewById(R.id.sq_cloudplay_ctrl_panel_component);

        // Since componentContainer is passed as the root, the return value is componentContainer,
        // not the inflated child.
        rootComponentsView = View.inflate(getContext(),
                getCustomViewLayoutId(), componentContainer);

        // The float button lives in the main layout outside componentContainer, so it stays
        // visible when the menu container is hidden.
        floatButton = rootView.findViewById(R.id.sq_cloudplay_ctrl_panel_float);
    }

    /**
     * Layout inflated into componentContainer. updateConfig swaps it for
     * FloatUIConfig.floatMenuLayoutResId when that id is non-zero.
     */
    public abstract int getCustomViewLayoutId();

    /**
     * 可切换的云手机列表
     * @return 云手机名称列表
     */
    public List<String> getDevicePhoneList() {
        // The empty default makes showDeviceList(anchor) show its "nothing to switch" toast unless
        // a subclass overrides this.
        return new ArrayList<>();
    }

    public View getFloatButton() {
        return floatButton;
    }

    public int orientation;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Acts only on a change into landscape from another orientation: it restores the stored
        // top as Y. Other transitions leave the button where it is.
        if (orientation != newConfig.orientation && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            floatButton.setY(floatButtonLocation[1]);
        }

        // Recorded on every change, so a repeated landscape configuration does not reapply the Y.
        orientation = newConfig.orientation;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 清除所有消息
        if (handler != null) {
            // Drops pending show and hide messages so no slide animation starts on a detached
            // view.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void setComponentViewGravity(int gravity) {
        componentGravity = gravity;
    }

    public final void setViewEnabled(int viewId, boolean enabled) {
        // Ids missing from the current layout are skipped, so any layout may omit any of these
        // buttons.
        View view = rootComponentsView.findViewById(viewId);
        if (view == null) {
            return;
        }

        view.setEnabled(enabled);
    }

    /**
     * 设置推流中菜单按钮是否可用
     */
    public void setEnableInStreamingMenuButton(boolean enabled) {
        // The exit, reboot and modify-area tag views are not in this list, so they keep their
        // enabled state whatever the streaming state is.
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_desktop, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_samescreen, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_showrtt, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_quality, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_upload, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_mic, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_camera, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_location, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_share, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_modifydevicename, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_screenshot, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_mute, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_resolution, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_sys_root, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_sec_profile_high, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_picture_in_picture, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_switch_cloud_phone_classify, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_shake, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_group_ctrl, enabled);
        setViewEnabled(R.id.sq_cloudplay_ctrl_panel_btn_modify_area, enabled);

        // 改区小红点存在时，刷新改区状态
        if (rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_modify_area_tag) != null) {
            // The tag is first repainted from the cached status. A null status triggers a query
            // unless one is already running; a known status is dispatched again through the
            // helper. The enabled flag is not consulted.
            updateModifyAreaTag(modifyAreaHelper.deviceAreaStatus);
            ModifyAreaHelper helper = modifyAreaHelper;
            Log.d("SdkHotFixHandler", "checkAndUpdateDeviceAreaStatus: current status=" + helper.deviceAreaStatus);
            ModifyAreaHelper.MLS status = helper.deviceAreaStatus;
            if (status == null) {
                if (!helper.isCheckingStatus) {
                    helper.queryDeviceAreaStatus();
                } else {
                    Log.d("SdkHotFixHandler",
                            "checkAndUpdateDeviceAreaStatus: already checking status, skip duplicate request");
                }
            } else {
                helper.dispatchDeviceAreaStatus(status);
            }
        }
    }

// ========================= 接口回调 ========================= //

    public OnClickListener menuClickListener;

    /**
     * Stores the listener in menuClickListener so updateConfig can rebind it after swapping the
     * menu layout. Buttons absent from the layout are skipped, so this must be called again
     * whenever rootComponentsView's contents change.
     */
    public void bindClickListeners(StartConfig startConfig, OnClickListener listener) {
        this.startConfig = startConfig;
        this.menuClickListener = listener;
        View menuBtn;

        // 退出
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_exit);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 挂起
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 摄像头
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_camera);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 桌面
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_desktop);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 定位
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_location);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 麦克风
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_mic);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 手机重命名
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_modifydevicename);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 显示延迟
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_showrtt);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 重启
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_reboot);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 上传
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_upload);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 共享
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_share);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 同屏共享
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_samescreen);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 系统导航栏
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 分辨率
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_resolution);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 截图
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_screenshot);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 切换实例
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 静音
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_mute);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 设备Root
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_sys_root);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 画中画
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_picture_in_picture);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 切换手机/平板
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_switch_cloud_phone_classify);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 摇一摇
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_shake);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 群控
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_group_ctrl);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 改区
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_modify_area);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 改区小红点
        menuBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_modify_area_tag);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(listener);
        }

        // 自定义添加点击事件
        if (startConfig != null) {
            // Extra view ids named in FloatUIConfig get the same menu listener. A null or empty
            // array, or an id not found in the layout, is skipped.
            FloatUIConfig floatUIConfig = startConfig.getFloatUIConfig();
            if (floatUIConfig != null) {
                int[] customizeViewIds = floatUIConfig.customizeViewIds;
                if (customizeViewIds != null && customizeViewIds.length > 0) {
                    Log.i(TAG, " FloatUIConfig customizeViewIds len " + customizeViewIds.length);
                    for (int customizeViewId : customizeViewIds) {
                        View customizeV = rootComponentsView.findViewById(customizeViewId);
                        if (customizeV != null) {
                            customizeV.setOnClickListener(listener);
                        }
                    }
                }
            }
        }

        // Inline profile buttons go to profileClickListener rather than the menu listener, so the
        // profile logic in this class handles them.
        View btnProfileAuto = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto);
        if (btnProfileAuto != null)
            btnProfileAuto.setOnClickListener(profileClickListener);

        View btnProfileSpeed = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed);
        if (btnProfileSpeed != null)
            btnProfileSpeed.setOnClickListener(profileClickListener);

        View btnProfileHigh = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_high);
        if (btnProfileHigh != null)
            btnProfileHigh.setOnClickListener(profileClickListener);

        View btnProfileNormal = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal);
        if (btnProfileNormal != null)
            btnProfileNormal.setOnClickListener(profileClickListener);

        // 画质按钮
        View btnQuality = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_quality);
        if (btnQuality != null) {
            // The quality button opens the popup directly; it is not forwarded to the menu
            // listener.
            btnQuality.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQualityPopup(v);
                }
            });
        }
    }

    /**
     * Builds a fresh popup from inflateQualityView on each call and marks the stored profile as
     * selected in it. startConfig must already be set, because its phone id is read without a null
     * check.
     */
    public void showQualityPopup(View anchor) {
        if (anchor == null) {
            return;
        }

        // 画质切换 list, 根据不同业务定制
        View qualityListView = inflateQualityView();
        TextView btnProfileAuto = qualityListView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto);
        TextView btnProfileSpeed = qualityListView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed);
        TextView btnProfileNormal = qualityListView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal);
        TextView btnProfileHigh = qualityListView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_high);
        // A transparent background plus focusable and outside-touchable settings make a touch
        // outside the popup dismiss it. The qualityPopup field now references this new instance.
        qualityPopup = new PopupWindow(qualityListView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        qualityPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        qualityPopup.setOutsideTouchable(true);
        qualityPopup.setTouchable(true);
        qualityPopup.setFocusable(true);
        qualityPopup.setOnDismissListener(this::onQualityPopupDismiss);

        if (btnProfileAuto != null) {
            btnProfileAuto.setOnClickListener(profileClickListener);
        }

        if (btnProfileSpeed != null) {
            btnProfileSpeed.setOnClickListener(profileClickListener);
        }

        if (btnProfileNormal != null) {
            btnProfileNormal.setOnClickListener(profileClickListener);
        }

        if (btnProfileHigh != null) {
            btnProfileHigh.setOnClickListener(profileClickListener);
        }

        int telriBexProfileSelState = SpConst.getTelriBexProfileSelState(getContext(),
                startConfig.getUserPhoneId());
        // Stored 1 maps to speed, 2 to normal and 3 to high; anything else, for example 0 or -1,
        // falls to auto. selectedProfileView is pointed at this popup's row even when that row is
        // missing.
        switch (telriBexProfileSelState) {
            case 1:
                if (btnProfileSpeed != null) {
                    btnProfileSpeed.setSelected(true);
                }
                selectedProfileView = btnProfileSpeed;
                break;
            case 2:
                if (btnProfileNormal != null) {
                    btnProfileNormal.setSelected(true);
                }
                selectedProfileView = btnProfileNormal;
                break;
            case 3:
                if (btnProfileHigh != null) {
                    btnProfileHigh.setSelected(true);
                }
                selectedProfileView = btnProfileHigh;
                break;
            default:
                if (btnProfileAuto != null) {
                    btnProfileAuto.setSelected(true);
                }
                selectedProfileView = btnProfileAuto;
        }

        // Used only for the drop-down offset. An anchor at window x = 400 shifts the popup 200 px
        // right of the anchor's left edge.
        int[] location = new int[2];
        anchor.getLocationInWindow(location);

        // 支持外界自定义二级弹窗的位置
        if (startConfig != null && startConfig.getFloatUIConfig() != null &&
                startConfig.getFloatUIConfig().customizeSecPopupWinLocation) {
            // With custom positioning on, the listener must show the popup itself. Without a
            // listener the popup is never shown.
            if (startConfig.getFloatUIConfig().floatUIEventListener != null) {
                startConfig.getFloatUIConfig().floatUIEventListener.
                        showPopupWindow(qualityPopup, anchor);
            }
        } else {
            // CENTER gravity centers the popup in the window; any other gravity drops it below the
            // anchor.
            if (componentGravity == Gravity.CENTER) {
                qualityPopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
            } else {
                qualityPopup.showAsDropDown(anchor, location[0] / 2, 0);
            }
        }
    }

    /**
     * Shared by the inline profile buttons and the popup rows. It selects the row, applies the
     * profile through CloudAppClient, updates the quality label, notifies listeners, stores the
     * choice and re-expands the panel.
     */
    public final OnClickListener profileClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick profile v = " + v);
            // Comparing ids rather than identity makes a click on the same profile in a newly
            // inflated popup count as a repeat. For example, if the inline auto button is
            // selected, tapping auto in the popup returns here.
            if (null != selectedProfileView && v.getId() == selectedProfileView.getId()) {
                // 避免重复点击
                Log.i(TAG, "double clicked return");
                return;
            }

            // Clears the highlight on the previously selected view, which may live in a different
            // view tree from v.
            if (null != selectedProfileView && v != selectedProfileView) {
                selectedProfileView.setSelected(false);
            }

            selectedProfileView = v;
            selectedProfileView.setSelected(true);

            int id = v.getId();
            Log.d(TAG, "onClick profile id = " + id);
            // An id outside the four profile ids leaves -1. That value is not sent to
            // CloudAppClient but is still stored, and a stored -1 reads back as auto.
            int selectedType = -1;
            if (id == R.id.sq_cloudplay_ctrl_panel_sec_profile_auto) {
                // 自动
                selectedType = 0;
            } else if (id == R.id.sq_cloudplay_ctrl_panel_sec_profile_speed) {
                // 极速
                selectedType = 1;
            } else if (id == R.id.sq_cloudplay_ctrl_panel_sec_profile_normal) {
                // 标准
                selectedType = 2;
            } else if (id == R.id.sq_cloudplay_ctrl_panel_sec_profile_high) {
                // 顶级
                selectedType = 3;
            }

            Log.i(TAG, "selectedType " + selectedType);
            if (selectedType != -1) {
                CloudAppClient.setProfile(selectedType);
            }

            // Dismissing the popup runs onQualityPopupDismiss, which makes the menu container
            // visible.
            if (null != qualityPopup && qualityPopup.isShowing()) {
                qualityPopup.dismiss();
            }

            // 修正画质显示
            View leftquality = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_quality);
            if (leftquality != null && leftquality instanceof TextView) {
                if (v instanceof TextView) {
                    ((TextView) leftquality).setText(((TextView) v).getText().toString());
                }
            }

            // 通知外界，二级菜单的点击事件
            notifyClickedView(v);

            // 保存云手机修改画质后的数据
            SpConst.putTelriBexProfileSelState(v.getContext(), startConfig.getUserPhoneId(), selectedType);

            // Re-expands the panel after the popup closes, so the menu stays open after a choice.
            expandPanel();

            Log.d(TAG, "========= onClick profile update done =========== ");
        }
    };


    /**
     * Forwards a clicked view to FloatUIConfig's listener when one is configured. Exceptions
     * thrown by the listener are caught and printed, so they do not reach the click dispatch.
     */
    public void notifyClickedView(View v) {
        // 比如用户的自定义悬浮窗点击事件
        try {
            if (startConfig != null && startConfig.getFloatUIConfig() != null &&
                    startConfig.getFloatUIConfig().floatUIEventListener != null) {
                startConfig.getFloatUIConfig().floatUIEventListener.clickedView(v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-zero qualityListLayoutResId overrides the default list layout. Each call inflates a
     * new, unattached hierarchy.
     */
    public final View inflateQualityView() {
        int layoutId = R.layout.unisdk_layout_cloudplay_ctr_profile_list_default;
        if (startConfig != null && startConfig.getFloatUIConfig() != null &&
                startConfig.getFloatUIConfig().qualityListLayoutResId != 0) {
            layoutId = startConfig.getFloatUIConfig().qualityListLayoutResId;
        }
        return View.inflate(getContext(), layoutId, null);
    }

    /**
     * The currently chosen profile view. It may belong to the menu, a quality popup, or a
     * hierarchy that selectDefaultProfile inflated and never attached.
     */
    public View selectedProfileView;

    /**
     * Marks the stored profile as selected and copies its label onto the menu's quality button.
     * When the menu has no inline profile rows, it reads them from a freshly inflated popup layout
     * instead.
     */
    public void selectDefaultProfile() {
        Log.i(TAG, "selectedProfileInDefault begin ");
        if (rootComponentsView == null) {
            Log.i(TAG, "selectedProfileInDefault return ");
            return;
        }

        try {
            View selectedAuto = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto);
            View selectedNormal = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal);
            View selectedHigh = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_high);
            View selectedSpeed = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed);
            // 画质按钮不在菜单中时，加载二级弹窗的View来查找对应的按钮
            if (selectedAuto == null) {
                // This hierarchy is never shown. It supplies the selected row's text for the
                // quality label, and selectedProfileView then points into it until
                // showQualityPopup replaces it.
                View qualityListView = inflateQualityView();
                selectedAuto = qualityListView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto);
                selectedNormal = qualityListView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal);
                selectedHigh = qualityListView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_high);
                selectedSpeed = qualityListView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed);
            }

            // 画质控制
            int telriBexProfileSelState = SpConst.getTelriBexProfileSelState(getContext(),
                    startConfig.getUserPhoneId());
            Log.d(TAG, "selectedProfileInDefault type = " + telriBexProfileSelState);
            // Same mapping as showQualityPopup. Here, though, selectedProfileView changes only
            // when the matching view exists, so a missing row keeps the previous selection.
            switch (telriBexProfileSelState) {
                case 1:
                    // 极速
                    if (selectedSpeed != null) {
                        selectedSpeed.setSelected(true);
                        selectedProfileView = selectedSpeed;
                    }
                    break;
                case 2:
                    // 标准
                    if (selectedNormal != null) {
                        selectedNormal.setSelected(true);
                        selectedProfileView = selectedNormal;
                    }
                    break;
                case 3:
                    // 顶级
                    if (selectedHigh != null) {
                        selectedHigh.setSelected(true);
                        selectedProfileView = selectedHigh;
                    }
                    break;
                default:
                    if (selectedAuto != null) {
                        selectedAuto.setSelected(true);
                        selectedProfileView = selectedAuto;
                    }
            }

            // 修正画质显示
            View leftquality = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_quality);
            // Copies the text only when both views are TextViews; otherwise the label keeps its
            // current text.
            if (leftquality != null && leftquality instanceof TextView) {
                if (selectedProfileView != null && selectedProfileView instanceof TextView) {
                    ((TextView) leftquality).setText(((TextView) selectedProfileView).getText().toString());
                }
            }

        } catch (Exception e) {
            // Any exception here, including a null startConfig, is caught and printed, leaving the
            // views partly updated.
            e.printStackTrace();
        }
    }

    /**
     * 填充新的layout数据
     *
     * @param isFirstFrameSuccess true 首次绘制成功，false 首帧未绘制
     */
    public void updateConfig(StartConfig startConfig, boolean isFirstFrameSuccess) {
        // Applies a new StartConfig and FloatUIConfig to the panel. isFirstFrameSuccess picks
        // between restoring the stored state (true) and keeping audio muted with the auto-open
        // button hidden (false).
        Log.i(TAG, "isFirstFrameSuccess " + isFirstFrameSuccess);
        // A null config changes nothing. A missing rootComponentsView still stores the config and
        // then returns.
        if (startConfig == null) {
            return;
        }

        this.startConfig = startConfig;
        if (rootComponentsView == null) {
            return;
        }

        try {
            TextView deviceNickName = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_txt_title);
            // The title is the device name at getDevicePosition. An out-of-range position throws,
            // and the surrounding catch prints it.
            if (deviceNickName != null && startConfig.getDeviceNameList() != null) {
                deviceNickName.setText(startConfig.getDeviceNameList().get(startConfig.getDevicePosition()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Kept on the panel so device-list bindings can mark the current row without going back to
        // startConfig.
        this.deviceSize = startConfig.getDeviceSize();
        this.devicePosition = startConfig.getDevicePosition();
        FloatUIConfig floatUIConfig = startConfig.getFloatUIConfig();

        if (floatUIConfig != null) {
            // 自定义弹幕
            if (danmukView == null) {
                // Added only once, for the life of the panel; layout ids 0 and -1 mean no view.
                // Index 0 places it below the existing children, and a tap on it collapses the
                // panel.
                int danmukLayout = floatUIConfig.danmukLayoutResId;
                if (danmukLayout != 0 && danmukLayout != -1) {
                    View view = LayoutInflater.from(getContext())
                            .inflate(floatUIConfig.danmukLayoutResId, this, false);
                    danmukView = view;
                    addView(view, 0);
                    danmukView.setOnClickListener(new AbsControlPanel.DanmukClickListener());
                }
            }

            // 是否需要定制FloatButton的图片信息
            if (floatUIConfig.floatIconDrawable != null) {
                // A custom drawable wins over a resource id when both are configured.
                Log.d(TAG, "setBaseConfig customize float button icon drawable");
                setFloatButtonDrawable(floatUIConfig.floatIconDrawable);
            } else if (floatUIConfig.floatIconResId != 0) {
                Log.d(TAG, "setBaseConfig customize float button icon ");
                setFloatButtonResImg(floatUIConfig.floatIconResId);
            }

            // Only a two-element array is used. setFloatButtonLocation then ignores a zero in
            // either coordinate.
            if (floatUIConfig.floatIconLocation != null && floatUIConfig.floatIconLocation.length == 2) {
                // 定制悬浮按钮的位置
                Log.d(TAG, "setBaseConfig customize float button icon location " +
                        floatUIConfig.floatIconLocation[0] + ", " + floatUIConfig.floatIconLocation[1]);
                int[] panelLocation = floatUIConfig.floatIconLocation;
                setFloatButtonLocation(panelLocation[0], panelLocation[1]);
            }

            // Clears the container and inflates the custom menu into it; rootComponentsView again
            // becomes the container. Click handlers are rebound with the stored menuClickListener,
            // which is still null if bindClickListeners has never run.
            if (floatUIConfig.floatMenuLayoutResId != 0) {
                try {
                    // 需要定制整个悬浮窗的布局信息
                    Log.d(TAG, "setBaseConfig customize floatMenuBtnLayout ");

                    if (componentContainer != null) {
                        componentContainer.removeAllViews();
                        rootComponentsView = View.inflate(
                                getContext(),
                                floatUIConfig.floatMenuLayoutResId, componentContainer);
                        bindClickListeners(startConfig, menuClickListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs after any layout swap, so the background lands on the new layout's menu root
            // view.
            if (floatUIConfig.floatMenuLayoutBackgroundResId != 0) {
                // 需要定制整个悬浮窗背景布局信息
                Log.d(TAG, "setBaseConfig customize floatMenuLayoutBackgroundResId ");
                if (rootComponentsView != null) {
                    try {
                        View menuRootLayout = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_layout_menu_root);
                        if (menuRootLayout != null) {
                            menuRootLayout.setBackgroundResource(floatUIConfig.floatMenuLayoutBackgroundResId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Zero keeps the previous gravity.
            if (floatUIConfig.floatMenuGravity != 0) {
                // 布局定位
                Log.d(TAG, "setBaseConfig customize floatMenuGravity " + floatUIConfig.floatMenuGravity);
                setComponentViewGravity(floatUIConfig.floatMenuGravity);
            }

            if (floatUIConfig.menuNetRTTColors != null) {
                //自定义菜单栏的字体和图标颜色
                Log.d(TAG, "setBaseConfig customize menuNetRTTColors " + floatUIConfig.menuNetRTTColors.length);
                // Arrays of two or fewer entries are ignored, which guarantees setRttText's
                // indexes 0 to 2 exist.
                if (floatUIConfig.menuNetRTTColors.length > 2) {
                    menuNetRTTColors = floatUIConfig.menuNetRTTColors;
                }
            }

            //更新悬浮按钮的图片drawable
            if (floatUIConfig.floatBtnNetRTTImgDrawables != null) {
                // The drawable array is preferred. Because of the else-if, a drawable array that
                // is present but too short also blocks the resource-id branch.
                Log.d(TAG, "setBaseConfig customize floatBtnNetRTTImgDrawables " + floatUIConfig.floatBtnNetRTTImgDrawables.length);
                if (floatUIConfig.floatBtnNetRTTImgDrawables.length > 2) {
                    floatBtnDrawables = floatUIConfig.floatBtnNetRTTImgDrawables;
                    // Shows the NICE image right away, before any RTT has been reported.
                    setFloatButtonDrawable(floatBtnDrawables[0]);
                }
            } else if (floatUIConfig.floatBtnNetRTTImgResId != null) {
                //更新悬浮按钮的图片
                Log.d(TAG, "setBaseConfig customize floatBtnNetRTTImgResId " + floatUIConfig.floatBtnNetRTTImgResId.length);
                if (floatUIConfig.floatBtnNetRTTImgResId.length > 2) {
                    floatBtnResIds = floatUIConfig.floatBtnNetRTTImgResId;
                    setFloatButtonResImg(floatBtnResIds[0]);
                }
            }

            // The width and height are assigned directly to the layout params. If the button has
            // no layout params yet, the size is skipped.
            if (floatUIConfig.floatBtnSize != null) {
                // 悬浮按钮的尺寸
                int width = floatUIConfig.floatBtnSize.getWidth();
                int height = floatUIConfig.floatBtnSize.getHeight();

                ViewGroup.LayoutParams layoutParams = floatButton.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.width = width;
                    layoutParams.height = height;
                    floatButton.setLayoutParams(layoutParams);
                }
            }
        }

        // The mute sync here repeats the one inside setFloatBtnDefaultState, which runs at the end
        // of this branch.
        if (isFirstFrameSuccess) {
            // 获取设备静音状态
            if (SpConst.getTelriBexMuteState(getContext(), startConfig.getUserPhoneId())) {
                View view = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_mute);
                if (view != null) {
                    view.setSelected(true);
                    CloudAppClient.muteVoice(true);
                }
            } else {
                CloudAppClient.muteVoice(false);
            }

            // 首帧成功后自动打开该悬浮窗
            if (floatUIConfig != null && floatUIConfig.isAutoOpenFloatWindow) {
                // callOnClick runs the float button's click listener. That normally expands the
                // panel, but in double-click mode a button with x < 0 is only slid back into view.
                Log.i(TAG, " auto open float window in first frame");
                if (getFloatButton() != null) {
                    getFloatButton().setVisibility(View.VISIBLE);
                    getFloatButton().callOnClick();
                }
            }

            // Restores the stored menu state now that the stream is drawing.
            setFloatBtnDefaultState();
        } else {
            // Before the first frame, audio is forced off regardless of the stored mute flag.
            CloudAppClient.muteVoice(true);
            // 首帧之前隐藏悬浮按钮
            if (floatUIConfig != null && floatUIConfig.isAutoOpenFloatWindow) {
                if (getFloatButton() != null && getFloatButton().getVisibility() == View.VISIBLE) {
                    Log.i(TAG, " gone the float ball in before first frame");
                    getFloatButton().setVisibility(View.GONE);
                }
            }
        }
    }

// ================================== 悬浮按钮 ================================== //

    public Handler handler = new Handler(Looper.getMainLooper()) {
        // Message 0 slides the button to x = 0 and schedules a hide. Message 1 slides it to dip2px
        // of the stored left. A negative stored left therefore parks the button at a negative x,
        // which the click handler treats as hidden.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Log.d(TAG, "show button view");
                    ObjectAnimator.ofFloat(floatButton, "x", 0)
                            .setDuration(300).start();
                    buttonShown.set(true);
                    // Every show chains into a delayed hide, which sendHideMessage skips while the
                    // panel is expanded.
                    sendHideMessage();
                    break;
                case 1:
                    Log.d(TAG, "hide button view");
                    ObjectAnimator.ofFloat(floatButton, "x", Utils.dip2px(getContext(), floatButtonLocation[0]))
                            .setDuration(300).start();
                    buttonShown.set(false);
                    break;

            }
        }
    };

    /**
     * 面板未展开时，两秒后隐藏悬浮按钮
     */
    public void sendHideMessage() {
        // Does not remove earlier pending hides, so repeated calls can queue several.
        // showFloatButtonAndResetTimer clears the queue first.
        Log.d(TAG, "sendHideMessage expand ? " + expanded.get());
        if (expanded.get()) {
            return;
        }

        if (handler != null) {
            // The delay is 2000 ms.
            handler.sendEmptyMessageDelayed(1, 2000L);
        }
    }

    public void initFloatButtonListeners() {
        // Dragging and relayout are handled by MoveTouchListener; the overrides here only manage
        // the hide timer.
        floatButton.setOnTouchListener(new MoveTouchListener(true) {
            @Override
            public void onMove(View view, float rawX, float rawY) {
                // Pending hides are cancelled on every move, so the button does not slide away
                // while being dragged.
                super.onMove(view, rawX, rawY);
                // 滑动悬浮按钮，不隐藏
                if (handler != null) {
                    handler.removeMessages(1);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns whatever MoveTouchListener decides, so touch consumption is unchanged.
                return super.onTouch(v, event);
            }

            @Override
            public void reLayout(View v) {
                // After MoveTouchListener relays the button out, it is shown and the hide
                // countdown restarts.
                showFloatButtonAndResetTimer();
            }
        });

        floatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getX and getY return the translated left and top edges; a negative X means
                // message 1 has moved the button partly off the left side.
                float centerX = floatButton.getX();
                float centerY = floatButton.getY();
                Log.d(TAG, "onClick float button location left = " + centerX + ", top = " + centerY);

                // In double-click mode, a tap on a hidden button only slides it back, and a second
                // tap toggles the panel. Otherwise every tap toggles.
                if (startConfig != null && startConfig.isDoubleClickOpenFloatMenu()) {
                    if (centerX < 0) {
                        // 悬浮按钮被隐藏时，先显示出来
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                        return;
                    } else {
                        if (!expanded.get()) {
                            expandPanel();
                        } else {
                            collapsePanel();
                        }
                    }
                } else {
                    if (!expanded.get()) {
                        expandPanel();
                    } else {
                        collapsePanel();
                    }
                }
            }
        });

        // Any status change reported by the helper repaints the modify-area tag. This relies on
        // initViews having created the helper.
        modifyAreaHelper.setOnDeviceAreaStatusListener(this::updateModifyAreaTag);
    }

    /**
     * 显示悬浮球并重新开始隐藏计时
     */
    public void showFloatButtonAndResetTimer() {
        // Clearing all messages first drops any pending hide. Message 0 then schedules its own
        // hide, and sendHideMessage below queues another, both due about 2 s later.
        if (handler != null) {
            // 1、清除为了隐藏的消息
            handler.removeCallbacksAndMessages(null);
            // 2、显示buttonview
            handler.sendEmptyMessage(0);
        }

        // 重置隐藏消息计时
        sendHideMessage();
    }

    /**
     * 将悬浮窗移动到制定位置
     *
     * @param left 距离屏幕左边
     * @param top  距离屏幕顶边
     */
    public void setFloatButtonLocation(float left, float top) {
        // Zero in either coordinate is treated as unset, so this method never places the button at
        // exactly x = 0 or y = 0.
        if (left == 0 || top == 0) {
            return;
        }

        // The floats are compared with stored ints. For example, after left = 10.5 is stored as
        // 10, the same 10.5 does not match and is applied again.
        if (floatButtonLocation[0] == left && floatButtonLocation[1] == top) {
            // 位置不变
            return;
        }

        floatButtonLocation[0] = (int) left;
        floatButtonLocation[1] = (int) top;

        try {
            // The cast assumes FrameLayout params. A ClassCastException or a null params object is
            // caught, and the button then stays where it was.
            LayoutParams lp = (LayoutParams) floatButton.getLayoutParams();
            lp.topMargin = floatButtonLocation[1];
            lp.leftMargin = floatButtonLocation[0];
            floatButton.setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shows the button at its new place and restarts the hide countdown.
        showFloatButtonAndResetTimer();
    }

    /********************************** 切换云手机列表 *********************************/

    public void showDeviceList(View anchor) {
        // Uses the overridable getDevicePhoneList, which by default returns an empty list.
        showDeviceList(anchor, getDevicePhoneList());
    }

    public void showDeviceList(View anchor, List<String> deviceList) {
        // A null or empty list and a single-device list all show the same toast, because there is
        // no other device to switch to.
        if (deviceList == null || deviceList.isEmpty()) {
            Toast.makeText(getContext(), HotFixHandler.getString(R.string.unisdk_ui_cloudplay_change_phone_alert), Toast.LENGTH_SHORT).show();
            return;
        }

        if (deviceList.size() == 1) {
            Toast.makeText(getContext(), HotFixHandler.getString(R.string.unisdk_ui_cloudplay_change_phone_alert), Toast.LENGTH_SHORT).show();
            return;
        }

        // A non-zero deviceListMainLayoutResId replaces the default popup layout.
        int layoutId = R.layout.unisdk_cloudplay_ctr_device_list;
        if (startConfig != null && startConfig.getFloatUIConfig() != null &&
                startConfig.getFloatUIConfig().deviceListMainLayoutResId != 0) {
            // 说明外界自定义了layout
            layoutId = startConfig.getFloatUIConfig().deviceListMainLayoutResId;
        }

        View rootView = View.inflate(getContext(), layoutId, null);
        if (rootView == null) {
            return;
        }

        RecyclerView recyclerView = rootView.findViewById(R.id.sq_cloudplay_ctrl_panel_recyclerview_device_list);
        // The layout must contain the device-list RecyclerView id; otherwise no popup is shown and
        // componentContainer stays visible.
        if (recyclerView == null) {
            return;
        }

        // 自定义列表的背景
        try {
            if (startConfig != null && startConfig.getFloatUIConfig() != null &&
                    startConfig.getFloatUIConfig().deviceListLayoutBackgroundResId != 0) {
                Log.i(TAG, "showDeviceList customize layout background");
                recyclerView.setBackgroundResource(startConfig.getFloatUIConfig().deviceListLayoutBackgroundResId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list uses a two-column grid, so four devices fill two rows.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // The anonymous adapter captures deviceList and reads devicePosition and startConfig at
        // bind time, so changes made before a row binds are reflected.
        BaseRecyclerViewAdapter adapter = new BaseRecyclerViewAdapter(
                getContext(), deviceList) {
            @Override
            public int getItemCount() {
                return deviceList.size();
            }

            @Override
            public int getItemType(int position) {
                // Every row uses the same layout: the custom item layout when configured,
                // otherwise the default name item.
                int lay = R.layout.unisdk_item_cloudplay_ctr_device_list_name;

                try {
                    if (startConfig != null && startConfig.getFloatUIConfig() != null &&
                            startConfig.getFloatUIConfig().deviceListItemLayoutResId != 0) {
                        Log.i(TAG, "showDeviceList customize layout");
                        lay = startConfig.getFloatUIConfig().deviceListItemLayoutResId;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return lay;
            }

            @Override
            public void onBindData(BaseViewHolder holder, Object data, int position, int type) {
                String name = (String) data;
                View deviceName = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_name);
                if (deviceName != null) {
                    if (deviceName instanceof TextView) {
                        ((TextView) deviceName).setText(name);
                    }

                    // The row at devicePosition shows as selected, and its marker view is visible.
                    deviceName.setSelected(position == devicePosition);
                }

                View deviceSelected = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_selected);
                if (deviceSelected != null) {
                    deviceSelected.setVisibility(position == devicePosition ? View.VISIBLE : View.GONE);
                }

                try {
                    View divider = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_divider);
                    if (divider != null) {
                        // Hides the divider only on the last row. With four devices, row 3 has
                        // none and rows 0 to 2 keep theirs.
                        divider.setVisibility(position == deviceList.size() - 1 ? GONE : VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup closes before the current-row check, so tapping the current
                        // device just closes the list.
                        if (deviceListPopup != null) {
                            deviceListPopup.dismiss();
                        }

                        if (position == devicePosition) {
                            return;
                        }

                        Log.i(TAG, "showDeviceList selected one device " + name + ", " + position);

                        // A configured deviceListItemSwitchListener takes precedence over
                        // CallBackListener.onDeviceChange. devicePosition is not changed here; it
                        // changes when updateConfig receives a new config.
                        if (startConfig != null && startConfig.getFloatUIConfig() != null &&
                                startConfig.getFloatUIConfig().deviceListItemSwitchListener != null) {
                            startConfig.getFloatUIConfig().deviceListItemSwitchListener.
                                    switchDevice(position, name);
                        } else {
                            if (startConfig != null && startConfig.getCallBackListener() != null) {
                                startConfig.getCallBackListener().onDeviceChange(position, name);
                            }
                        }

                        try {
                            // Hides the selected marker on the clicked row's holder. Exceptions
                            // are caught so the switch callback above still counts.
                            View deviceSelected = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_selected);
                            if (deviceSelected != null) {
                                deviceSelected.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        recyclerView.setAdapter(adapter);
        // Uses the same transparent-background, outside-touch-dismiss setup as the quality popup.
        deviceListPopup = new PopupWindow(rootView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        deviceListPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deviceListPopup.setOutsideTouchable(true);
        deviceListPopup.setTouchable(true);
        deviceListPopup.setFocusable(true);
        deviceListPopup.setOnDismissListener(this::onDeviceListPopupDismiss);

        // 显示二级弹窗到哪个区域
        if (startConfig != null && startConfig.getFloatUIConfig() != null &&
                startConfig.getFloatUIConfig().customizeSecPopupWinLocation) {
            // With custom positioning on, the listener must show the popup. Without one it never
            // appears, but the container is still hidden below.
            if (startConfig.getFloatUIConfig().floatUIEventListener != null) {
                startConfig.getFloatUIConfig().floatUIEventListener.showPopupWindow(deviceListPopup, anchor);
            }
        } else {
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            Log.i(TAG, "showDeviceList x  " + location[0] + ", y " + location[1]);
            // BOTTOM gravity pins the list to the window bottom. Otherwise it drops from the
            // anchor with x offset anchorX − width/2 and y offset −anchorY/2; an anchor at (300,
            // 400) with width 100 gives offsets (250, −200).
            if (Gravity.BOTTOM == componentGravity) {
                Log.i(TAG, "showDeviceList showAtLocation ");
                deviceListPopup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
            } else {
                Log.i(TAG, "showDeviceList showAsDropDown ");
                int offsetX = anchor.getWidth();
                deviceListPopup.showAsDropDown(anchor, location[0] - offsetX / 2, -location[1] / 2, Gravity.TOP);
            }
        }

        // The menu is hidden while the list is open; onDeviceListPopupDismiss restores it.
        componentContainer.setVisibility(View.GONE);
    }


    /**
     * Takes a JSON string whose "rtt" value looks like "85ms", "1s" or "85", converts it to
     * milliseconds, buckets it, and updates the RTT text, colors and float-button background. A
     * value that does not parse throws, the exception is caught, and the previous state is kept.
     */
    public void setRttInfo(String rtt) {
        try {
            if (rootComponentsView == null) {
                Log.i(TAG, " mRootComponentsView == null return ");
                return;
            }

            // 延迟显示
            TextView rttCtrlPanelBtn = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_showrtt);

            // A missing "rtt" key gives an empty string, which matches neither suffix, so rttMs
            // stays 0 and the state becomes NICE.
            JSONObject info = new JSONObject(rtt);
            String msRtt = info.optString("rtt");

            long rttMs = 0;
            // "ms" is tested before "s" because "ms" also contains "s". "85ms" becomes 85, while
            // "1s" becomes 1 and then 1000.
            if (msRtt.contains("ms")) {
                rttMs = Long.parseLong(msRtt.replace("ms", ""));
            } else if (msRtt.contains("s")) {
                rttMs = Long.parseLong(msRtt.replace("s", ""));
                // 秒 --> 毫秒
                rttMs *= 1000;
            } else if (!msRtt.isEmpty()) {
                rttMs = Long.parseLong(msRtt);
            }

            // Below 100 ms is NICE, 100 to 200 ms inclusive is SLOW, and above 200 is BAD. For
            // example, 150 gives SLOW and "1s" gives BAD.
            if (rttMs < 100) {
                this.rtt = RTT.NICE;
            } else if (rttMs >= 100 && rttMs <= 200) {
                this.rtt = RTT.SLOW;
            } else {
                this.rtt = RTT.BAD;
            }

            // this.rtt is assigned first because setRttText picks its color from the field, not
            // from its argument.
            setRttText(rttCtrlPanelBtn, String.valueOf(rttMs));

            // The float button shows the number only when StartConfig enables it; the background
            // image is updated either way.
            if (startConfig != null && startConfig.isEnableFloatButtonRTTMs()) {
                setRttText(floatButton, String.valueOf(rttMs));
            }

            setFloatBtnRttBackground(this.rtt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends "ms" to the text and colors it by the current rtt bucket: index 2 for BAD, 1 for
     * SLOW, 0 otherwise. An empty color array falls back to DEFAULT_RTT_COLORS[0].
     */
    public final void setRttText(TextView textView, String rtt) {
        try {
            textView.setText(rtt + "ms");


            int color;
            if (menuNetRTTColors != null && menuNetRTTColors.length > 0) {
                if (RTT.BAD == this.rtt) {
                    color = Color.parseColor(menuNetRTTColors[2]);
                } else if (RTT.SLOW == this.rtt) {
                    color = Color.parseColor(menuNetRTTColors[1]);
                } else {
                    color = Color.parseColor(menuNetRTTColors[0]);
                }
            } else {
                color = Color.parseColor(DEFAULT_RTT_COLORS[0]);
            }

            textView.setTextColor(color);
            // From API 23 the tint applies to all compound drawables. Older versions tint only
            // getCompoundDrawables()[1], which is the top drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setCompoundDrawableTintList(ColorStateList.valueOf(color));
            } else {
                DrawableCompat.setTintList(textView.getCompoundDrawables()[1], ColorStateList.valueOf(color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses a background in three steps: custom drawables, then floatBtnResIds, then
     * hookSignalResIds[0]. Each array is indexed 2 for BAD, 1 for SLOW and 0 for NICE or null.
     */
    public final void setFloatBtnRttBackground(RTT rtt) {
        if (floatButton == null) {
            return;
        }

        Drawable drawable = null;

        // 使用drawable
        if (floatBtnDrawables != null && floatBtnDrawables.length > 0) {
            if (RTT.BAD == rtt) {
                drawable = floatBtnDrawables[2];
            } else if (RTT.SLOW == rtt) {
                drawable = floatBtnDrawables[1];
            } else {
                drawable = floatBtnDrawables[0];
            }
        }

        // A null entry in the drawable array falls through to the resource-id path instead of
        // clearing the background.
        if (drawable != null) {
            floatButton.setBackground(drawable);
        } else { // 再使用resId
            int resId = 0;
            if (floatBtnResIds != null && floatBtnResIds.length > 0) {
                if (RTT.BAD == rtt) {
                    resId = floatBtnResIds[2];
                } else if (RTT.SLOW == rtt) {
                    resId = floatBtnResIds[1];
                } else {
                    resId = floatBtnResIds[0];
                }
            } else { // 使用默认
                resId = hookSignalResIds[0];
            }

            floatButton.setBackgroundResource(resId);
        }
    }

    /**
     * 设置悬浮按钮背景
     *
     * @param floatButtonDrawable
     */
    public void setFloatButtonDrawable(Drawable floatButtonDrawable) {
        if (floatButton == null) {
            return;
        }

        floatButton.setBackground(floatButtonDrawable);
    }

    public void setFloatButtonResImg(int iconResId) {
        if (floatButton == null) {
            return;
        }

        floatButton.setBackgroundResource(iconResId);
    }


    public enum RTT {
        /**
         * The bucket limits are set by setRttInfo: 100 and 200 themselves count as SLOW, and 201
         * and above count as BAD.
         */
        NICE, // 0~100
        SLOW, // 100~200
        BAD; // 200 以上
    }

    /**************************************** 大域小弹幕 *****************************************************/
    public View danmukView;

    /**
     * A non-static inner class, so it can call the enclosing panel's collapsePanel.
     */
    public class DanmukClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            collapsePanel();
        }
    }

    /************************* 修改环境 ***************************/
    public ModifyAreaHelper modifyAreaHelper;

    /**
     * An unknown (null) status starts a query rather than opening the dialog. DOING refreshes the
     * status unless a check is already running. Any other status opens the modify dialog.
     */
    public void checkAndShowModifyDialog() {
        ModifyAreaHelper helper = modifyAreaHelper;
        Log.d("SdkHotFixHandler", "checkAndShowModifyDialog: current status=" + helper.deviceAreaStatus);
        ModifyAreaHelper.MLS status = helper.deviceAreaStatus;
        if (status == null) {
            helper.queryDeviceAreaStatus();
        } else if (ModifyAreaHelper.MLS.DOING == status) {
            if (!helper.isCheckingStatus) {
                helper.refreshDeviceAreaStatus();
            } else {
                Log.d("SdkHotFixHandler", "checkAndShowModifyDialog: already checking status, skip duplicate request");
            }
        } else {
            helper.showModifyDialog();
        }
    }

    public final void updateModifyAreaTag(ModifyAreaHelper.MLS status) {
        // Can run from the helper's listener at any time after construction, and it looks up the
        // tag in the current menu layout.
        View statusView = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_modify_area_tag);
        if (statusView == null) {
            return;
        }

        if (status == null) {
            statusView.setVisibility(GONE);
            return;
        }

        // 避免小红点被切除
        ViewParent parent = statusView.getParent();
        // Walks up from the tag and turns off child clipping on each ancestor, stopping at
        // rootComponentsView, which is left untouched. For a tag inside a LinearLayout inside the
        // container, only the LinearLayout changes.
        while (parent != null && parent != rootComponentsView && parent instanceof ViewGroup) {
            ((ViewGroup) parent).setClipChildren(false);
            parent = parent.getParent();
        }

        // DOING: 修改中，SUCCESS: 修改成功
        switch (status) {
            // DOING shows "doing", SUCCESS shows "success", and any other value (NONE) hides the
            // tag.
            case DOING:
                if (statusView instanceof TextView) {
                    ((TextView) statusView).setText(R.string.unisdk_cloudplay_ctrl_panel_modify_area_doing);
                }
                statusView.setVisibility(VISIBLE);
                break;
            case SUCCESS:
                if (statusView instanceof TextView) {
                    ((TextView) statusView).setText(R.string.unisdk_cloudplay_ctrl_panel_modify_area_success);
                }
                statusView.setVisibility(VISIBLE);
                break;
            default:
                statusView.setVisibility(GONE);
        }
    }

    /**
     * Only stored by setShownListener; the ShownListener interface declares no methods.
     */
    public ShownListener shownListener;

    public void setShownListener(ShownListener shownListener) {
        this.shownListener = shownListener;
    }

    /**
     * A non-null bitmap becomes the container's background as a BitmapDrawable; null resets it to
     * transparent.
     */
    public void showFloatBackgroundBlur(Context context, Bitmap bitmap) {
        Log.d(TAG, " showFloatBackgroundBlur ");
        if (componentContainer != null) {
            if (bitmap != null) {
                Drawable blurDrawable = new BitmapDrawable(context.getResources(), bitmap);
                componentContainer.setBackground(blurDrawable);
            } else {
                componentContainer.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    public interface ShownListener {
    }

    /**
     * 释放面板：清除悬浮按钮的动画消息，关闭打开中的二级弹窗
     */
    public void onRelease() {
        // Clears every pending show and hide. Dismissing an open popup also runs its dismiss
        // listener, which makes componentContainer visible.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (qualityPopup != null && qualityPopup.isShowing()) {
            qualityPopup.dismiss();
        }
        if (deviceListPopup != null && deviceListPopup.isShowing()) {
            deviceListPopup.dismiss();
        }
    }

    /**
     * 设备列表弹窗的适配器，点击条目由 DeviceClickListener 切换设备
     */
    public static class DeviceAdapter extends BaseRecyclerViewAdapter {
        /**
         * Held so that each bind reads the panel's current startConfig and devicePosition.
         */
        public final AbsControlPanel panel;

        public DeviceAdapter(AbsControlPanel panel, Context context, List<String> deviceList) {
            super(context, deviceList);
            this.panel = panel;
        }

        @Override
        public int getItemType(int position) {
            // A configured item layout id is returned as the item type, so every row uses it;
            // otherwise the default name item is used.
            StartConfig config = panel.startConfig;
            if (config != null && config.getFloatUIConfig() != null
                    && config.getFloatUIConfig().deviceListItemLayoutResId != 0) {
                return config.getFloatUIConfig().deviceListItemLayoutResId;
            }
            return R.layout.unisdk_item_cloudplay_ctr_device_list_name;
        }

        @Override
        public void onBindData(BaseViewHolder holder, Object data, int position, int type) {
            String name = (String) data;
            View deviceName = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_name);
            if (deviceName instanceof TextView) {
                ((TextView) deviceName).setText(name);
            }
            if (deviceName != null) {
                deviceName.setSelected(position == panel.devicePosition);
            }
            View deviceSelected = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_selected);
            if (deviceSelected != null) {
                deviceSelected.setVisibility(position == panel.devicePosition ? View.VISIBLE : View.GONE);
            }
            View divider = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_divider);
            // The divider is only ever hidden, on the last row; other rows keep the visibility set
            // in the item layout.
            if (divider != null && position == getItemCount() - 1) {
                divider.setVisibility(GONE);
            }
            // A new DeviceClickListener is created for each bind, built from this adapter, the
            // row's name and its position.
            holder.itemView.setOnClickListener(new DeviceClickListener(this, name, position));
        }
    }
}

/*
 * Specializes the floating control panel for cloud play. expandPanel and collapsePanel toggle the
 * menu, and the shared expanded flag lets each one act only on a real state change. Each of them
 * notifies menuClickListener and the activity's PanelCallback, animates floatButton, and posts a
 * visibility change for componentContainer. initViews and getCustomViewLayoutId choose the
 * float-button images and the menu layout from the SDK's CloudType. Inside the menu, two tabs
 * (device settings and device list) are switched by toggling the selected state of two TextViews
 * and the visibility of two containers. getDevicePhoneList supplies the names that showDeviceList
 * shows in a two-column grid or passes to the inherited popup.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.CloudType;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.Utils;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.sq.sdk.cloudgame.ui.CloudPlayerActivity;
import com.galravex.telribex.R;

import java.util.ArrayList;
import java.util.List;

public class CloudPlayControlPanel extends AbsControlPanel {

    /**
     * The constructors chain down to the superclass constructors and add no set-up of their own.
     */
    public CloudPlayControlPanel(Context context) {
        this(context, null);
    }

    public CloudPlayControlPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloudPlayControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CloudPlayControlPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns early when the menu is already shown, so repeated calls neither fire menuClickListener
     * twice nor restart the animations.
     */
    @Override
    public void expandPanel() {
        if (expanded.get()) {
            return;
        }
        if (null != menuClickListener) {
            menuClickListener.onClick(floatButton);
        }
        // The cast assumes shownListener is a CloudPlayerActivity.PanelCallback. It sits outside
        // the try below, so any other listener type throws out of expandPanel before expanded is
        // set.
        if (null != shownListener) {
            ((CloudPlayerActivity.PanelCallback) shownListener).setMenuVisible(true);
        }

        // Any exception in this block is only printed, and the menu animation below still runs.
        try {
            if (null != rootComponentsView) {
                TextView txtTitle = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_txt_title);
                // The title is changed only when devicePosition is a valid index into the
                // configured name list. With a null or empty list, or an index out of range, the
                // title keeps its previous text.
                if (null != txtTitle && null != startConfig && null != startConfig.getDeviceNameList()
                        && devicePosition >= 0 && devicePosition < startConfig.getDeviceNameList().size()) {
                    txtTitle.setText(startConfig.getDeviceNameList().get(devicePosition));
                }

				setFloatBtnDefaultState();

                // Each expand resets the menu to the settings tab: settings selected, change
                // button deselected, settings layout shown and device list hidden.
                try {
                    TextView txtMyDevice = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_settings);
                    View settingsLayout = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_settings_layout);
                    View deviceListview = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_recyclerview_device_list);
                    TextView txtMyChange = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone);
                    if (null != txtMyChange) {
                        txtMyChange.setSelected(false);
                    }
                    if (null != txtMyDevice) {
                        txtMyDevice.setSelected(true);
                        if (null != settingsLayout) {
                            settingsLayout.setVisibility(View.VISIBLE);
                        }
                        if (null != deviceListview) {
                            deviceListview.setVisibility(View.GONE);
                        }
                        // setOnClickListener replaces any earlier listener, so repeated expands
                        // leave one handler, which repeats the same reset when the settings tab is
                        // tapped.
                        txtMyDevice.setOnClickListener(v -> {
                            v.setSelected(true);
                            if (null != txtMyChange) {
                                txtMyChange.setSelected(false);
                            }
                            if (null != settingsLayout) {
                                settingsLayout.setVisibility(View.VISIBLE);
                            }
                            if (null != deviceListview) {
                                deviceListview.setVisibility(View.GONE);
                            }
                        });

                    }
                } catch (Throwable throwable) {
                    Log.w(TAG, "showMenuItem error" + throwable.getMessage());
                }

            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The container is hidden now and shown again from a posted runnable, so it reappears on a
        // later pass of the main message queue, after the button animation has started.
        componentContainer.setVisibility(View.INVISIBLE);
        // In double-click mode the button stays in place and only blinks. setDuration on the set
        // gives both the 1 to 0 step and the 0 to 1 step 300 ms each.
        if (null != startConfig && startConfig.isDoubleClickOpenFloatMenu()) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator alphaHideAnimator = ObjectAnimator.ofFloat(floatButton, "alpha", 1.0f, 0.0f);
            alphaHideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation, boolean isReverse) {
                    super.onAnimationEnd(animation, isReverse);
                    //恢复透明度
                    floatButton.setAlpha(1.0f);
                }
            });
            ObjectAnimator alphaVisibleAnimator = ObjectAnimator.ofFloat(floatButton, "alpha", 0.0f, 1.0f);
            animatorSet.play(alphaHideAnimator).before(alphaVisibleAnimator);
            animatorSet.setDuration(300L);
            animatorSet.start();
        } else {
            // Otherwise the button slides to x 0, and buttonShown records that it has moved.
            ObjectAnimator animator = ObjectAnimator.ofFloat(floatButton, "x", 0f);
            animator.setDuration(300L);
            animator.start();
            buttonShown.set(true);
        }
        componentContainer.post(new Runnable() {
            @Override
            public void run() {
                componentContainer.setVisibility(View.VISIBLE);
            }
        });
        expanded.set(true);
        // All pending callbacks and messages on handler are dropped while the menu is open.
        // collapsePanel posts again through sendHideMessage.
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Mirrors expandPanel: it returns unless expanded, notifies the same listeners with false, and
     * hides componentContainer from a posted runnable.
     */
    @Override
    public void collapsePanel() {
        if (!expanded.get()) {
            return;
        }
        if (null != menuClickListener) {
            menuClickListener.onClick(floatButton);
        }
        if (null != shownListener) {
            ((CloudPlayerActivity.PanelCallback) shownListener).setMenuVisible(false);
        }

        // The button moves back, and buttonShown is cleared, only in double-click mode.
        if (null != startConfig && startConfig.isDoubleClickOpenFloatMenu()) {
            // floatButtonLocation[0] is in dp and is converted to pixels before it is used as the x
            // target.
            ObjectAnimator animator = ObjectAnimator.ofFloat(floatButton, "x", Utils.dip2px(getContext(), floatButtonLocation[0]));
            animator.setDuration(300L);
            animator.start();
            buttonShown.set(false);
        }
        componentContainer.post(new Runnable() {
            @Override
            public void run() {
                componentContainer.setVisibility(View.GONE);
            }
        });
        // The flag is cleared before sendHideMessage runs.
        expanded.set(false);
        sendHideMessage();
    }

    @Override
    public void initViews() {
        super.initViews();
        // The base set-up runs first. Then the button location is fixed at -10, 50 and menu
        // components are anchored to the bottom.
        setFloatButtonLocation(-10f, 50f);
        componentGravity = Gravity.BOTTOM;
        CloudType cloudType = ((CloudSdk) CloudSdk.getInstance()).getSdkConfig().getCloudType();
        // The phone type swaps floatBtnResIds for phoneSignalResIds and shows the first image at
        // once. Other types keep the inherited images.
        if (cloudType == CloudType.CLOUD_TYPE_PHONE) {
            floatBtnResIds = phoneSignalResIds;
            floatButton.setBackgroundResource(floatBtnResIds[0]);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    /**
     * Before the SDK is initialised, and for any type other than phone or game, the hook menu
     * layout is used. The ctr menu layout is returned only when something in the try throws, for
     * example a NullPointerException from a null config.
     */
    @Override
    public int getCustomViewLayoutId() {
        try {
            if (!((CloudSdk) CloudSdk.getInstance()).isInited()) {
                return R.layout.unisdk_layout_cloudplay_hook_menu_default;
            } else {
                CloudType cloudType = ((CloudSdk) CloudSdk.getInstance()).getSdkConfig().getCloudType();
                if (cloudType == CloudType.CLOUD_TYPE_PHONE) {
                    return R.layout.unisdk_layout_cloudplay_phone_menu_default;
                } else if (cloudType == CloudType.CLOUD_TYPE_GAME) {
                    return R.layout.unisdk_layout_cloudplay_game_menu_default;
                } else {
                    return R.layout.unisdk_layout_cloudplay_hook_menu_default;
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "getCustomViewLayoutId error " + e.getMessage());
        }

        return R.layout.unisdk_layout_cloudplay_ctr_menu_default;
    }


    @Override
    public void showDeviceList(View v) {
        CloudType cloudType = ((CloudSdk) CloudSdk.getInstance()).getSdkConfig().getCloudType();
        // For app and game types the list is shown inline in the menu. With no names or just one
        // name, only the change-phone toast appears.
        if (cloudType == CloudType.CLOUD_TYPE_APP || cloudType == CloudType.CLOUD_TYPE_GAME) {
            List<String> deviceCPhoneList = getDevicePhoneList();
            if (null == deviceCPhoneList || deviceCPhoneList.isEmpty()) {
                Toast.makeText(getContext(), HotFixHandler.getString(R.string.unisdk_ui_cloudplay_change_phone_alert), Toast.LENGTH_SHORT).show();
            } else if (deviceCPhoneList.size() == 1) {
                Toast.makeText(getContext(), HotFixHandler.getString(R.string.unisdk_ui_cloudplay_change_phone_alert), Toast.LENGTH_SHORT).show();
            } else {
                // Switching to the list tab: settings deselected, change button selected, settings
                // layout hidden, list shown.
                try {
                    if (null != rootComponentsView) {
                        TextView txtMyDevice = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_settings);
                        if (null != txtMyDevice) {
                            txtMyDevice.setSelected(false);
                        }
                        TextView txtMyChange = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone);
                        if (null != txtMyChange) {
                            txtMyChange.setSelected(true);
                        }
                        RecyclerView listView = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_recyclerview_device_list);
                        if (null != listView) {
                            View settingsLayout = rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_settings_layout);
                            if (null != settingsLayout) {
                                settingsLayout.setVisibility(View.GONE);
                            }
                            listView.setVisibility(View.VISIBLE);
                            try {
                                if (null != startConfig) {
                                    if (null != startConfig.getFloatUIConfig()) {
                                        // A nonzero deviceListLayoutBackgroundResId from the float
                                        // UI config replaces the list background. A value of zero
                                        // keeps the layout's own background.
                                        if (startConfig.getFloatUIConfig().deviceListLayoutBackgroundResId != 0) {
                                            Log.i(TAG, "showDeviceList customize layout background");
                                            listView.setBackgroundResource(startConfig.getFloatUIConfig().deviceListLayoutBackgroundResId);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Each call sets a new two-column grid and a new adapter. The same
                            // list is passed as both the base list and the adapter's items.
                            listView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                            listView.setAdapter(new DeviceListAdapter(this, getContext(), deviceCPhoneList, deviceCPhoneList));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } else {
            // Any other type uses the inherited two-argument showDeviceList, which receives null
            // when getDevicePhoneList finds no names.
            List<String> deviceCPhoneList = getDevicePhoneList();
            showDeviceList(v, deviceCPhoneList);
        }

    }

	@Override
	public void setComponentViewGravity(int gravity) {
		super.setComponentViewGravity(gravity);
		// The base behaviour runs first. Then the gravity is written into rootComponentsView's own
		// layout params.
		try {
			if (null != rootComponentsView) {
				// The cast requires rootComponentsView to sit in a FrameLayout. Otherwise the
				// ClassCastException is caught and printed, and the gravity stays unchanged.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootComponentsView.getLayoutParams();
				params.gravity = gravity;
				rootComponentsView.setLayoutParams(params);
				rootComponentsView.invalidate();
				// tempLocation is reused as the output array for the window position, which only
				// feeds the log line.
				rootComponentsView.getLocationInWindow(tempLocation);
				Log.d(TAG, "setComponentViewGravity gravity = " + gravity + ", loc = " + tempLocation[0] + ", " + tempLocation[1]);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * 设备列表：优先使用配置的设备名称，否则按设备数量生成
     */
    @Override
    public List<String> getDevicePhoneList() {
        if (null != startConfig && null != startConfig.getDeviceNameList()
                && startConfig.getDeviceNameList().size() > 0) {
            return startConfig.getDeviceNameList();
        }
        // Generated names are 1-based. With deviceSize 3, the label gets the suffixes 1, 2 and 3.
        if (deviceSize > 0) {
            List<String> list = new ArrayList<>(deviceSize);
            for (int i = 1; i <= deviceSize; i++) {
                list.add(HotFixHandler.getString(R.string.unisdk_ui_cloudplay_my_device) + i);
            }
            return list;
        }
        // With no configured names and deviceSize of 0 or less, null is returned, so callers must
        // check for it.
        return null;
    }

}

/*
 * Handles a click on one device entry. It closes the panel's device popup if it is open and
 * ignores a click on the device already selected. Otherwise it records the new index in the panel,
 * shows the name in the title, asks LaunchHelper to switch device and tells the panel which view
 * was clicked. All state it changes belongs to the panel, reached through the adapter.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.view.View;
import android.widget.TextView;

import com.sq.sdk.cloudgame.LaunchHelper;
import com.sq.sdk.cloudgame.Log;
import com.galravex.telribex.R;

public class DeviceClickListener implements View.OnClickListener {

	public final int index;
	public final String deviceName;
	public final AbsControlPanel.DeviceAdapter adapter;

	public DeviceClickListener(AbsControlPanel.DeviceAdapter adapter, String deviceName, int index) {
		this.adapter = adapter;
		this.deviceName = deviceName;
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		Log.d(AbsControlPanel.TAG, "change to device " + deviceName);
		// The popup is dismissed and its reference dropped even when the click is on the current
		// device.
		if (null != adapter.panel.deviceListPopup && adapter.panel.deviceListPopup.isShowing()) {
			adapter.panel.deviceListPopup.dismiss();
			adapter.panel.deviceListPopup = null;
		}
		if (adapter.panel.devicePosition == index) {
			return;
		}
		// devicePosition must be updated first, because actionChangeDevice is passed the new value.
		adapter.panel.devicePosition = index;
		// If the title lookup fails, for example because rootComponentsView is null, the exception
		// is caught and the device change still goes ahead.
		try {
			TextView txtTitle = adapter.panel.rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_txt_title);
			if (null != txtTitle) {
				txtTitle.setText(deviceName);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		LaunchHelper.actionChangeDevice(adapter.mContext, adapter.panel.startConfig, adapter.panel.devicePosition, adapter.panel.menuClickListener);
		adapter.panel.notifyClickedView(v);
	}
}

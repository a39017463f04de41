/*
 * Fills a grid of device names for CloudPlayControlPanel and switches the cloud device when a row
 * is tapped. onBindData casts each item to String, and bindItem sets the name, marks the row at
 * panel.devicePosition and hides the last divider. getItemType returns a layout resource id,
 * either the custom one from the float UI config or the default item layout. A tap on a different
 * row updates panel.devicePosition and the title, calls LaunchHelper.actionChangeDevice with the
 * new index and reports the view to the panel.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sq.base.BaseRecyclerViewAdapter;
import com.sq.base.BaseViewHolder;
import com.sq.sdk.cloudgame.LaunchHelper;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.LogHelper;
import com.galravex.telribex.R;

import java.util.List;

/**
 * Grid adapter for device names. Selection state is read from panel.devicePosition, not stored in
 * the adapter.
 */
public class DeviceListAdapter extends BaseRecyclerViewAdapter {
	/**
	 * items drives getItemCount and the last-row check. The list given to the base class is a
	 * separate argument, though CloudPlayControlPanel passes the same list for both.
	 */
	public final List items;
	public final CloudPlayControlPanel panel;
	public DeviceListAdapter(CloudPlayControlPanel panel, Context context, List list, List items) {
		super(context, list);
		this.panel = panel;
		this.items = items;
	}

	public void bindItem(BaseViewHolder holder, String item, int position) {
		View textView = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_name);
		if (textView != null) {
			if (textView instanceof TextView) {
				((TextView) textView).setText(item);
			}
			// Only the row at devicePosition is marked selected and shows the indicator.
			textView.setSelected(position == panel.devicePosition);
		}
		View selectedView = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_selected);
		if (null != selectedView) {
			selectedView.setVisibility(
					(position != panel.devicePosition ? View.GONE : View.VISIBLE));
		}
		try {
			// 最后一项不显示分割线
			View dividerView = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_divider);
			if (dividerView != null) {
				// With 3 items, rows 0 and 1 show the divider and row 2 hides it.
				dividerView.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// The listener is set on every bind, so a recycled holder always carries the item and
		// position of the row it currently shows.
		holder.itemView.setOnClickListener(v -> onItemClick(item, position, v));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}


	@Override
	public int getItemType(int position) {
		// A nonzero deviceListItemLayoutResId in the float UI config takes precedence over the
		// default item layout. Any exception while reading it falls back to the default.
		try {
			if (null != panel.startConfig) {
				if (null != panel.startConfig.getFloatUIConfig()) {
					if (panel.startConfig.getFloatUIConfig().deviceListItemLayoutResId != 0) {
						Log.i(AbsControlPanel.TAG, "showDeviceList customize layout");
						return panel.startConfig.getFloatUIConfig().deviceListItemLayoutResId;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return R.layout.unisdk_item_cloudplay_ctr_hook_device_list_name;
	}

	@Override
	public void onBindData(BaseViewHolder holder, Object data, int position, int itemType) {
		bindItem(holder, (String) data, position);
	}

	private void onItemClick(String item, int position, View v) {
		LogHelper.log("change to device ", item, AbsControlPanel.TAG);
		// Tapping the row that is already selected does nothing.
		if (panel.devicePosition == position) {
			return;
		}
		panel.devicePosition = position;
		try {
			TextView txtTitle = panel.rootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_txt_title);
			if (null != txtTitle) {
				txtTitle.setText(item);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// devicePosition is assigned before this call, so LaunchHelper receives the new index.
		LaunchHelper.actionChangeDevice(mContext, panel.startConfig, panel.devicePosition,
				panel.menuClickListener
		);
		panel.notifyClickedView(v);
	}
}

/*
 * Drives three server calls for the current cloud device: reading the area-change status, listing
 * selectable areas and submitting a new area. Each call is keyed by the userPhoneId and deviceId
 * from the SDK's start config. Status replies and a successful submit go through
 * dispatchDeviceAreaStatus, which caches the value and passes it to the listener on the main
 * looper. The area list becomes a name tree through buildAreaTree and is shown in AreaPicker. Its
 * cascading drop-downs fill provinceNode, cityNode and districtNode, and submit sends the id found
 * from the deepest chosen node.
 */
package com.sq.sdk.cloudgame.ui.help;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sq.base.pub.ToastUtils;
import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.StartConfig;
import com.sq.sdk.cloudgame.Utils;
import com.sq.sdk.cloudgame.bean.AreaInfo;
import com.sq.sdk.cloudgame.bean.AreaNode;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.sq.sdk.cloudgame.ui.CloudPlayerDialog;
import com.galravex.telribex.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修改云机所在地区：查询修改状态，拉取可选地区，按 省/市/县区 选择后提交
 */
public class ModifyAreaHelper {
    private static final String TAG = "SdkHotFixHandler";

    /**
     * Modify location status. AbsControlPanel.updateModifyAreaTag shows "doing" for DOING and
     * "success" for SUCCESS, and hides the tag for NONE.
     */
    public enum MLS {
        NONE, DOING, SUCCESS
    }

    public interface OnDeviceAreaStatusListener {
        void onDeviceAreaStatus(MLS status);
    }

    public final Context context;
    /**
     * Null until the first dispatch; after that dispatchDeviceAreaStatus keeps the last status
     * passed through it here.
     */
    public MLS deviceAreaStatus;
    /**
     * True while a status request is out; the callback clears it first, for every reply code.
     */
    public boolean isCheckingStatus;
    private OnDeviceAreaStatusListener statusListener;
    /**
     * Posts the listener call and the picker onto the main thread, whatever thread the request
     * callbacks arrive on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ModifyAreaHelper(Context context) {
        this.context = context;
    }

    public void setOnDeviceAreaStatusListener(OnDeviceAreaStatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * 请求参数：当前云机的 userPhoneId 和 deviceId
     */
    private Bundle buildDeviceBundle() {
        Bundle bundle = new Bundle();
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        // Without a start config the bundle is sent empty.
        if (config != null) {
            bundle.putString("userPhoneId", config.getUserPhoneId());
            bundle.putString("deviceId", Utils.getDeviceId(config.getUserPhoneId()));
        }
        return bundle;
    }

    /**
     * The reply's data.status follows the MLS ordinals; anything else counts as NONE. A failed
     * request leaves the cached status as it was.
     */
    public void queryDeviceAreaStatus() {
        isCheckingStatus = true;
        Log.d(TAG, "queryDeviceAreaStatus");
        CloudSdk.getInstance().getDeviceLocationStatus(buildDeviceBundle(), (code, response) -> {
            isCheckingStatus = false;
            Log.d(TAG, "queryDeviceAreaStatus result " + code + ", " + response);
            // A non-200 reply returns before dispatch, so the cached status and the listener stay
            // as they were.
            if (code != 200) {
                return false;
            }
            try {
                JSONObject data = new JSONObject(response).optJSONObject("data");
                // Example: status 1 gives DOING and 2 gives SUCCESS, while 0, 3 or a missing data
                // object give NONE.
                int status = data == null ? 0 : data.optInt("status");
                dispatchDeviceAreaStatus(status == 1 ? MLS.DOING : status == 2 ? MLS.SUCCESS : MLS.NONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
    }

    /**
     * 修改中的状态需要重新查询
     */
    public void refreshDeviceAreaStatus() {
        Log.d(TAG, "refreshDeviceAreaStatus: current status=" + deviceAreaStatus);
        // Queries again whatever the cached status is; the current value is only logged.
        queryDeviceAreaStatus();
    }

    /**
     * Caches the status and tells the listener on the main thread.
     */
    public void dispatchDeviceAreaStatus(MLS status) {
        // The cache is set at once, before the posted listener call runs. The listener field is
        // read only when the post runs, so a listener set in between still gets the status.
        deviceAreaStatus = status;
        mainHandler.post(() -> {
            if (statusListener != null) {
                statusListener.onDeviceAreaStatus(status);
            }
        });
    }

    /**
     * 拉取地区列表，成功后弹出选择框
     */
    public void showModifyDialog() {
        CloudSdk.getInstance().getDeviceLocationAreas(buildDeviceBundle(), (code, response) -> {
            Log.d(TAG, "getDeviceLocationAreas result " + code);
            // A failed list request shows the failure toast and no picker; a 200 body that fails
            // to parse shows neither.
            if (code != 200) {
                ToastUtils.showToast(context, HotFixHandler.getString(R.string.unisdk_toast_operate_fail));
                return false;
            }
            try {
                AreaNode tree = buildAreaTree(new JSONObject(response));
                mainHandler.post(() -> new AreaPicker(context, tree).show());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
    }

    /**
     * data is a list of areas (or an object with such a "list"). They become a tree of level 1
     * provinces, level 2 cities and level 3 districts, and each area's info sits on its deepest
     * node.
     */
    public static AreaNode buildAreaTree(JSONObject response) {
        AreaNode root = new AreaNode("root", 0);
        JSONArray areas = response.optJSONArray("data");
        if (areas == null && response.optJSONObject("data") != null) {
            areas = response.optJSONObject("data").optJSONArray("list");
        }
        for (int i = 0; areas != null && i < areas.length(); i++) {
            AreaInfo info = AreaInfo.fromJson(areas.optJSONObject(i));
            AreaNode node = root;
            String[] names = {info.province, info.city, info.district};
            // The walk stops at the first empty name, so an area with a district but no city hangs
            // under its province, and an area without a province adds no node.
            for (int level = 0; level < names.length && !TextUtils.isEmpty(names[level]); level++) {
                AreaNode child = node.findChild(names[level]);
                if (child == null) {
                    child = new AreaNode(names[level], level + 1);
                    node.children.add(child);
                }
                node = child;
            }
            // Example: {A, B, C} then {A, D} give root → A(1) → B(2) → C(3) with the first info on
            // C, and A → D(2) with the second info on D; a repeated path keeps the last info.
            if (node != root) {
                node.info = info;
            }
        }
        return root;
    }

    /**
     * Returns the info of the node itself or, for a node chosen at a coarser level, of its first
     * descendant that has one.
     */
    public static AreaInfo findInfo(AreaNode node) {
        if (node == null) {
            return null;
        }
        if (node.info != null) {
            return node.info;
        }
        // Children are searched depth first in insertion order, so in the example above choosing
        // only A walks A → B → C and returns the first info.
        for (AreaNode child : node.children) {
            AreaInfo info = findInfo(child);
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    /**
     * 省/市/县区三级选择框
     */
    public class AreaPicker {
        public final Context context;
        public final AreaNode areaTree;
        public AreaNode provinceNode, cityNode, districtNode;
        public String selectedProvince, selectedCity, selectedDistrict;
        public TextView provinceText, cityText, districtText;
        public PopupWindow provincePopup, cityPopup, districtPopup;

        public AreaPicker(Context context, AreaNode areaTree) {
            this.context = context;
            this.areaTree = areaTree;
        }

        public void show() {
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            int padding = Utils.dip2px(context, 16);
            content.setPadding(padding, padding / 2, padding, 0);
            provinceText = addText(content);
            cityText = addText(content);
            districtText = addText(content);
            cityText.setEnabled(false);
            districtText.setEnabled(false);
            cityText.setTextColor(context.getResources().getColor(R.color.unisdk_color_dialog_tip_content_text_disabled));
            districtText.setTextColor(context.getResources().getColor(R.color.unisdk_color_dialog_tip_content_text_disabled));
            // Each province click builds a new popup from the whole tree, while city and district
            // clicks show again the popup the refresh methods prepared, and show nothing while it
            // is null.
            provinceText.setOnClickListener(v -> provincePopup = showList(v, areaTree.getNamesAtLevel(1), ProvinceItemClickListener.class));
            cityText.setOnClickListener(v -> {
                if (cityPopup != null) {
                    cityPopup.showAsDropDown(v);
                }
            });
            districtText.setOnClickListener(v -> {
                if (districtPopup != null) {
                    districtPopup.showAsDropDown(v);
                }
            });
            // No orientation is set, so the picker keeps the default dialog width; confirm calls
            // submit, and cancel only closes the dialog.
            CloudPlayerDialog dialog = new CloudPlayerDialog.Builder(context)
                    .title(HotFixHandler.getString(R.string.unisdk_dialog_tips_title))
                    .cancel(HotFixHandler.getString(R.string.unisdk_dialog_cloudplay_cancel))
                    .confirm(HotFixHandler.getString(R.string.unisdk_dialog_cloudplay_confirm))
                    .confirmListener(d -> submit())
                    .build();
            // The content view is attached after build() but before show(), so it is in place when
            // the dialog first lays out.
            dialog.setView(content);
            dialog.show();
        }

        private TextView addText(LinearLayout parent) {
            TextView text = new TextView(context);
            // Each row starts with the any-value text.
            text.setText(HotFixHandler.getString(R.string.unisdk_dialog_modify_area_any_value));
            text.setTextColor(context.getResources().getColor(R.color.unisdk_color_dialog_tip_content_text));
            int padding = Utils.dip2px(context, 10);
            text.setPadding(0, padding, 0, padding);
            parent.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return text;
        }

        /**
         * Shows a drop-down list under the anchor. The click listener gets the same name list as
         * the adapter, so its position indexes match.
         */
        private PopupWindow showList(View anchor, List<String> names, Class<?> listenerType) {
            ListView listView = new ListView(context);
            listView.setBackgroundColor(Color.WHITE);
            listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
            AdapterView.OnItemClickListener listener;
            // Any class other than the province and city listeners gets the district listener.
            if (listenerType == ProvinceItemClickListener.class) {
                listener = new ProvinceItemClickListener(this, names);
            } else if (listenerType == CityItemClickListener.class) {
                listener = new CityItemClickListener(this, names);
            } else {
                listener = new DistrictItemClickListener(this, names);
            }
            listView.setOnItemClickListener(listener);
            // Before the anchor is laid out its width is 0, so the popup falls back to wrapping
            // its content; the height is fixed at 240 dp and the popup takes focus.
            PopupWindow popup = new PopupWindow(listView, anchor.getWidth() > 0 ? anchor.getWidth()
                    : ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dip2px(context, 240), true);
            // The background drawable, together with setOutsideTouchable, lets a touch outside
            // close the popup.
            popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            popup.setOutsideTouchable(true);
            popup.showAsDropDown(anchor);
            return popup;
        }

        /**
         * 选择省份后：弹出该省的城市列表
         */
        public void refreshCityList() {
            // Lower picks are cleared so a city or district from the previous province cannot be
            // submitted; with districtPopup null, the district row shows nothing until a city is
            // picked.
            cityNode = null;
            districtNode = null;
            districtPopup = null;
            cityPopup = prepareList(cityText, provinceNode, CityItemClickListener.class);
        }

        public void refreshDistrictList() {
            districtNode = null;
            districtPopup = prepareList(districtText, cityNode, DistrictItemClickListener.class);
        }

        private PopupWindow prepareList(TextView anchor, AreaNode parent, Class<?> listenerType) {
            // A missing parent, or one without children, disables the row and leaves its popup
            // null, so submit stops at the level above.
            if (parent == null || parent.children.isEmpty()) {
                anchor.setEnabled(false);
                return null;
            }
            // Shown at once: the anchor stays disabled until an entry is picked, and then its click
            // shows the same list again.
            return showList(anchor, parent.getNamesAtLevel(parent.level + 1), listenerType);
        }

        /**
         * Sends the deepest chosen area. With no province chosen nothing is sent.
         */
        public void submit() {
            // Example: with province A and city B picked and no district, B's info is sent if it
            // has one, otherwise the first info below B.
            AreaNode chosen = districtNode != null ? districtNode : cityNode != null ? cityNode : provinceNode;
            AreaInfo info = findInfo(chosen);
            if (info == null) {
                Log.w(TAG, "modifyDeviceLocation: no area chosen");
                return;
            }
            Bundle bundle = buildDeviceBundle();
            // Only the area id is added to the device bundle.
            bundle.putLong("areaId", info.id);
            CloudSdk.getInstance().modifyDeviceLocation(bundle, (code, response) -> {
                Log.d(TAG, "modifyDeviceLocation result " + code + ", " + response);
                boolean success = false;
                if (code == 200) {
                    try {
                        JSONObject result = new JSONObject(response);
                        // A 200 reply counts as success unless data is false; a missing data field
                        // counts as true.
                        success = result.optBoolean("data", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (success) {
                    // Success caches and dispatches DOING without a new status query.
                    dispatchDeviceAreaStatus(MLS.DOING);
                }
                ToastUtils.showToast(context, HotFixHandler.getString(success
                        ? R.string.unisdk_toast_operate_success : R.string.unisdk_toast_operate_fail));
                return false;
            });
        }
    }
}

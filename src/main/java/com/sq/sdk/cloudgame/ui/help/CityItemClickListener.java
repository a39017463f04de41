/*
 * Handles a tap in the area picker's city popup. It resolves the tapped name to a child of the
 * province node already chosen, then stores both the name and the node on the shared AreaPicker.
 * It enables the city label and resets the district to the "any" placeholder in a disabled state.
 * Finally it rebuilds the district list for the new city and closes the popup.
 */
package com.sq.sdk.cloudgame.ui.help;

import android.view.View;
import android.widget.AdapterView;

import com.sq.base.pub.ToastUtils;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.galravex.telribex.R;

import java.util.List;


public class CityItemClickListener implements AdapterView.OnItemClickListener {
    public final ModifyAreaHelper.AreaPicker picker;
    /**
     * Raw list of city names; each entry is cast to String, and its order must match the popup's
     * rows.
     */
    public final List cities;

    public CityItemClickListener(ModifyAreaHelper.AreaPicker picker, List cities) {
        this.picker = picker;
        this.cities = cities;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes this list directly, so the adapter must show cities in the same order.
        String city = (String) cities.get(position);

        // 查找城市节点
        // The city is looked up only under provinceNode, so a province must already have been
        // found. If it is not found, the popup stays open and the district is left untouched.
        if (picker.provinceNode.findChild(city) == null) {
            Log.w("SdkHotFixHandler", new StringBuilder("showCitySelectionPopup: failed to find city node for ").append(city).toString());
            ToastUtils.showToast(picker.context, HotFixHandler.getString(R.string.unisdk_toast_modify_area_city_not_found));
            return;
        }
        picker.selectedCity = city;
        // This cityNode is what the district list refresh and DistrictItemClickListener later
        // search under.
        picker.cityNode = picker.provinceNode.findChild(city);

        // 更新UI
        picker.cityText.setText(picker.selectedCity);
        picker.cityText.setTextColor(picker.context.getResources().getColor(R.color.unisdk_color_dialog_tip_content_text));
        picker.cityText.setEnabled(true);

        // 重置县区选择
        picker.selectedDistrict = null;
        // The district is cleared and disabled before the district list is rebuilt, so a district
        // picked under the previous city cannot stay selected.
        picker.districtText.setText(HotFixHandler.getString(R.string.unisdk_dialog_modify_area_any_value));
        picker.districtText.setTextColor(picker.context.getResources().getColor(R.color.unisdk_color_dialog_tip_content_text_disabled));
        picker.districtText.setEnabled(false);

        // 更新区县列表
        picker.refreshDistrictList();

        // 关闭城市弹窗
        picker.cityPopup.dismiss();
    }
}

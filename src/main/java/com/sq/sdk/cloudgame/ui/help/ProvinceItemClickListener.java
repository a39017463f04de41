/*
 * Handles a tap in the province popup, the first level of the area picker. It resolves the tapped
 * name in areaTree and stores the resulting provinceNode. It then resets both lower levels to the
 * disabled "any" placeholder and rebuilds the city list from the new province. Finally it closes
 * the popup. CityItemClickListener relies on the provinceNode set here.
 */
package com.sq.sdk.cloudgame.ui.help;

import android.view.View;
import android.widget.AdapterView;

import com.sq.base.pub.ToastUtils;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.galravex.telribex.R;

import java.util.List;


public class ProvinceItemClickListener implements AdapterView.OnItemClickListener {
    public final ModifyAreaHelper.AreaPicker picker;
    /**
     * Raw list of province names, cast to String and indexed by the clicked row position.
     */
    public final List provinces;

    public ProvinceItemClickListener(ModifyAreaHelper.AreaPicker picker, List provinces) {
        this.picker = picker;
        this.provinces = provinces;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        picker.selectedProvince = (String) provinces.get(position);

        // 查找省份节点
        // If the node is not found, the popup stays open and the city and district are left
        // untouched, but selectedProvince already holds the new name.
        if (picker.areaTree.findChild(picker.selectedProvince) == null) {
            Log.w("SdkHotFixHandler", new StringBuilder("showProvinceSelectionPopup: failed to find province node for ").append(picker.selectedProvince).toString());
            ToastUtils.showToast(picker.context, HotFixHandler.getString(R.string.unisdk_toast_modify_area_province_not_found));
            return;
        }
        // This node is the parent that the city lookup searches in and that the city list refresh
        // reads from.
        picker.provinceNode = picker.areaTree.findChild(picker.selectedProvince);

        // 更新UI
        picker.provinceText.setText(picker.selectedProvince);

        // 重置城市和县区选择
        picker.selectedCity = null;
        // City and district choices belong to the old province, so both are cleared before the new
        // city list is built.
        picker.selectedDistrict = null;
        picker.cityText.setText(HotFixHandler.getString(R.string.unisdk_dialog_modify_area_any_value));
        picker.cityText.setTextColor(picker.context.getResources().getColor(R.color.unisdk_color_dialog_tip_content_text_disabled));
        // The city label stays disabled until a city is chosen from the refreshed list; the
        // district label likewise waits for a city.
        picker.cityText.setEnabled(false);
        picker.districtText.setText(HotFixHandler.getString(R.string.unisdk_dialog_modify_area_any_value));
        picker.districtText.setTextColor(picker.context.getResources().getColor(R.color.unisdk_color_dialog_tip_content_text_disabled));
        picker.districtText.setEnabled(false);

        // 更新城市列表
        picker.refreshCityList();

        // 关闭省份弹窗
        picker.provincePopup.dismiss();
    }
}

/*
 * Handles a tap in the district popup, the last level of the area picker. It looks up the tapped
 * name under the city node chosen earlier by CityItemClickListener. On success it shows the
 * district in the enabled label and closes the popup. No further list is refreshed because nothing
 * sits below a district.
 */
package com.sq.sdk.cloudgame.ui.help;

import android.view.View;
import android.widget.AdapterView;

import com.sq.base.pub.ToastUtils;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.galravex.telribex.R;

import java.util.List;


public class DistrictItemClickListener implements AdapterView.OnItemClickListener {
    public final ModifyAreaHelper.AreaPicker picker;
    public final List districts;

    public DistrictItemClickListener(ModifyAreaHelper.AreaPicker picker, List districts) {
        this.picker = picker;
        this.districts = districts;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // selectedDistrict is set before the lookup, so a failed lookup leaves this name stored
        // while districtNode is null.
        picker.selectedDistrict = (String) districts.get(position);

        // 查找县区节点
        picker.districtNode = picker.cityNode.findChild(picker.selectedDistrict);
        if (picker.districtNode == null) {
            Log.w("SdkHotFixHandler", new StringBuilder("showDistrictSelectionPopup: failed to find district node for ").append(picker.selectedDistrict).toString());
            ToastUtils.showToast(picker.context, HotFixHandler.getString(R.string.unisdk_toast_modify_area_district_not_found));
            // On failure the popup stays open and the label keeps its previous text.
            return;
        }

        // 更新UI
        picker.districtText.setText(picker.selectedDistrict);
        picker.districtText.setTextColor(picker.context.getResources().getColor(R.color.unisdk_color_dialog_tip_content_text));
        picker.districtText.setEnabled(true);

        // 关闭县区弹窗
        picker.districtPopup.dismiss();
    }
}

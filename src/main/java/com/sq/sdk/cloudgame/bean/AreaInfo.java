/*
 * Data holder for one geographic area, filled from a JSON object by fromJson and rendered for logs
 * by toString. fromJson returns a new instance in every case, and a null JSON object leaves all
 * fields at their defaults.
 */
package com.sq.sdk.cloudgame.bean;

import com.sq.api.core.LogUtil;
import com.sq.base.pub.JsonUtils;

import org.json.JSONObject;


public class AreaInfo {
    public long id;
    public String country;
    public String province;
    public String city;
    public String district;
    public String timezone;
    public String language;
    public double longitude;
    public double latitude;

    public static AreaInfo fromJson(JSONObject jsonObject){
        AreaInfo info = new AreaInfo();
        if (jsonObject != null){
            // A missing "id" becomes 0 through optLong. A missing longitude or latitude becomes
            // NaN through optDouble, not 0.
            info.id = jsonObject.optLong("id");
            info.country = JsonUtils.getString(jsonObject,"country");
            info.province = JsonUtils.getString(jsonObject,"province");
            info.city = JsonUtils.getString(jsonObject,"city");
            info.district = JsonUtils.getString(jsonObject,"district");
            info.timezone = JsonUtils.getString(jsonObject,"timezone");
            info.language = JsonUtils.getString(jsonObject,"language");
            info.longitude = jsonObject.optDouble("longitude");
            info.latitude = jsonObject.optDouble("latitude");
        }
        return info;
    }

    @Override
    public String toString() {
        // Each nested LogUtil.appendValue call receives the builder, one string field, the closing
        // quote and the next label, then returns the builder for the next call. Read from the
        // innermost call outward, the fields come in the order country, province, city, district,
        // timezone, language.
        return LogUtil.appendValue(LogUtil.appendValue(LogUtil.appendValue(LogUtil.appendValue(LogUtil.appendValue(LogUtil.appendValue(new StringBuilder("AreaInfo{id=")
                .append(id).append(", country='"), country, '\'', ", province='"), province, '\'',
                ", city='"), city, '\'', ", district='"), district, '\'', ", timezone='"), timezone, '\'',
                ", language='"), language, '\'', ", longitude=").append(longitude).append(", latitude=")
                .append(latitude).append('}').toString();
    }
}

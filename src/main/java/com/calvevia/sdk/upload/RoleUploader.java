/*
 * Sends the role report request and returns the platform's JSON reply, unchanged, as its text.
 */
package com.calvevia.sdk.upload;

import com.calvevia.sdk.provider.RequestProvider;

import org.json.JSONObject;

/**
 * 角色上报请求；结果为平台的原始应答。
 */
public class RoleUploader extends RequestProvider<String> {

    @Override
    protected String parse(JSONObject response) {
        return response.toString();
    }
}

/*
 * Builds one role report from common configuration and session fields plus keys copied out of the
 * caller's role data. The map goes to the channel plugin and to the role upload URL, and then the
 * type value picks any follow-up calls: third-party events, security checks or statistics beans.
 * getRoleBean turns the report, plus raw role data for keys that were not copied, into the bean
 * the statistics calls take.
 */
package com.calvevia.sdk.upload;

import com.calvevia.sdk.ChannelSdk;
import com.calvevia.sdk.bean.ProductConfig;
import com.calvevia.sdk.config.Configurationer;
import com.calvevia.sdk.constant.UrlHome;
import com.calvevia.sdk.log.Logger;
import com.calvevia.sdk.manager.ChannelSdkManager;
import com.calvevia.sdk.manager.ThirdManager;
import com.calvevia.sdk.provider.RequestProvider;
import com.calvevia.sdk.utils.CharUtils;
import com.galravex.security.SDKSecurityManager;
import com.galravex.statistics.StatisManager;
import com.galravex.statistics.bean.RoleStatisBean;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

public class RoleUploadManager {

    private static RoleUploadManager sRoleUploadManager;

    public static RoleUploadManager getInstance() {
        if (sRoleUploadManager == null) {
            sRoleUploadManager = new RoleUploadManager();
        }
        return sRoleUploadManager;
    }

    /**
     * 角色上报
     *
     * @param roleData
     */
    public void uploadRole(Map<String, Object> roleData) {
        Map<String, Object> params = new HashMap<>();
        /****************************公共部分***************************/
        params.put("APIVersion", "0.6.0");
        params.put("user_id", ChannelSdkManager.getInstance().getUserInfo().getUid());//平台唯一ID
        params.put("game_appid", Configurationer.getInstance().getGame_appid());
        params.put("channel_id", Configurationer.getInstance().getChannel_id());
        params.put("sdk_channel", Configurationer.getInstance().getSdkchannel());
        params.put("sdk_version", ChannelSdk.getInstance().getSdkVersion());
        params.put("package_id", Configurationer.getInstance().getPackage_id());
        // Sent as 1 or 0 rather than a boolean.
        params.put("isdebug", ChannelSdk.getInstance().isDebug() ? 1 : 0);
        params.put("device", "android");

        try {
            // If the channel configuration lacks this value, the JSONException is printed and the
            // report goes out without the key.
            params.put("channel_sdk_version", Configurationer.getChannelConf().getValue("channel_sdk_version"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        /***********************************************************/
        /*************************游戏参数部分**************************/
        {
            // Only these eighteen keys are copied from roleData into the uploaded map; other keys
            // the later steps need, such as server_version or flag, are read from roleData into
            // separate extras maps.
            safelyPut(roleData, "server_id", params);//游戏服务器ID
            safelyPut(roleData, "server_name", params);//游戏服务器名称
            safelyPut(roleData, "role_id", params);//角色ID
            safelyPut(roleData, "role_name", params);//角色名称
            safelyPut(roleData, "level", params);//等级
            safelyPut(roleData, "balanceid", params);//交易货币类型
            safelyPut(roleData, "balancename", params);//交易货币名称
            safelyPut(roleData, "balancenum", params);//交易货币数量
            safelyPut(roleData, "vip", params);//VIP等级
            safelyPut(roleData, "power", params);//战力
            safelyPut(roleData, "gender", params);//性别
            safelyPut(roleData, "professionid", params);//职业ID
            safelyPut(roleData, "profession", params);//职业名称
            safelyPut(roleData, "turn_level", params);//轮回次数
            safelyPut(roleData, "type", params);//游戏行为
            safelyPut(roleData, "partyid", params);//仙盟ID
            safelyPut(roleData, "partyname", params);//仙盟名称
            safelyPut(roleData, "create_time", params);//角色创建时间
        }


        // The plugin receives the same map before the network upload starts, and both happen
        // before the type-specific calls.
        ChannelSdkManager.getPlugin().uploadRole(params);
        upload(params);
        // String.valueOf turns a missing type into the text "null", which matches no case and
        // falls to default after the upload.
        String type = String.valueOf(params.get("type"));
        switch (type) {
            case "create":
                ThirdManager.sendRoleEvent(type, params);
                StatisManager.setCreateRole(getRoleBean(params, "create", roleData), new HashMap<>());
                break;
            case "start":
                // server_id is sent both as text and as an int, so it must be numeric: a value
                // like "s1" makes Integer.parseInt throw here. A missing role_id, role_name or
                // user_id throws on toString.
                SDKSecurityManager.INSTANCE.setRoleInfoForJH(params.get("role_id").toString(), params.get("role_name").toString(), params.get("user_id").toString(), params.get("server_id").toString(), Integer.parseInt(params.get("server_id").toString()), ProductConfig.INSTANCE.getENV_GAME_ID(), Configurationer.getInstance().getChannel_id());
                HashMap<String, Object> startExtras = new HashMap<>();
                safelyPut(roleData,"server_version",startExtras);
                StatisManager.enterGame(getRoleBean(params, "start", roleData), startExtras);
                break;
            case "upgrade":
                // requireNonNull throws when role_id, role_name or server_id is absent, and
                // server_id again has to parse as an int.
                SDKSecurityManager.INSTANCE.postSceneDataCheck(Objects.requireNonNull(params.get("role_id")).toString(), Objects.requireNonNull(params.get("role_name")).toString(), Integer.parseInt(Objects.requireNonNull(params.get("server_id")).toString()));
                ThirdManager.sendRoleEvent(type, params);
                break;
            case "role_task":
                HashMap<String, Object> taskExtras = new HashMap<>();
                // The task status goes into the extras map, not into the bean.
                safelyPut(roleData, "flag", taskExtras);//任务状态
                StatisManager.setRoleTask(getRoleBean(params, "role_task", roleData), taskExtras);
                break;
            default:
                break;
        }
    }

    private void upload(Map<String, Object> params) {
        // A new uploader is made for each report; both outcomes are only logged, with no retry.
        RequestProvider<String> requestProvider = new RoleUploader();

        RequestProvider.Callback<String> callback = new RequestProvider.Callback<String>() {
            @Override
            public void onComplete(String res) {
                Logger.debug().i("role update success");
            }

            @Override
            public void onFiled(int code, String prompt, HashMap<String, Object> data) {
                Logger.debug().i("role update failed code:" + code + "msg" + prompt);
            }
        };
        requestProvider.setUrl(UrlHome.UPLOAD_URL);
        requestProvider.startRequest(params, callback);
    }


    private void safelyPut(Map<String, Object> source, String key, Map<String, Object> target) {
        CharUtils.safelyPut(source, key, target);
    }

    /**
     * params holds the copied report fields. roleData is the raw map given to uploadRole, read
     * for keys that were never copied into params, such as main_servid and task_id.
     */
    private RoleStatisBean getRoleBean(Map<String, Object> params, String type, Map<String, Object> roleData) {
        RoleStatisBean bean = new RoleStatisBean();
        // Each setter receives the toString of whatever CharUtils.safelyGet returns for the key.
        bean.setRole_id(CharUtils.safelyGet(params, "role_id").toString());//角色ID
        bean.setRole_name(CharUtils.safelyGet(params, "role_name").toString());//角色名称
        bean.setRole_level(CharUtils.safelyGet(params, "level").toString());//等级
        bean.setServer_id(CharUtils.safelyGet(params, "server_id").toString());//游戏服务器ID
        bean.setServer_name(CharUtils.safelyGet(params, "server_name").toString());//游戏服务器名称
        bean.setJob_id(CharUtils.safelyGet(params, "professionid").toString());//职业id
        bean.setJob_name(CharUtils.safelyGet(params, "profession").toString());//职业名称
        bean.setMain_servid(CharUtils.safelyGet(roleData, "main_servid").toString());//真实服务器ID
        bean.setMain_server_name(CharUtils.safelyGet(roleData, "main_server_name").toString());//真实服务器名称
        // The task fields are filled only for role_task reports; other types leave them unset.
        if (type.equals("role_task")) {
            bean.setTask_id(CharUtils.safelyGet(roleData, "task_id").toString());//任务序号
            bean.setTask_name(CharUtils.safelyGet(roleData, "task_name").toString());//任务名称
        }

        return bean;
    }
}

/*
 * Builds a fixed map of game and channel identifiers, signs it and sends it as a GET request to
 * the init endpoint. On success it parses the response's data object and hands the customer link,
 * cancel link, app name, optional channel params and a flag to other components. On network
 * failure, startAfter repeats the request against an alternative URL, bounded by a counter kept on
 * the singleton. initSdk is separate: it hashes a concatenation of configuration values and
 * compares the result with a string resource.
 */
package com.calvevia.sdk.event;

import android.app.Activity;
import android.content.Context;

import com.calvevia.sdk.ChannelSdk;
import com.calvevia.sdk.R;
import com.calvevia.sdk.bean.ProductConfig;
import com.calvevia.sdk.cancellation.CancellationActivity;
import com.calvevia.sdk.config.Configurationer;
import com.calvevia.sdk.constant.UrlHome;
import com.calvevia.sdk.customer.CustomerManager;
import com.calvevia.sdk.log.Logger;
import com.calvevia.sdk.net.HttpClient;
import com.calvevia.sdk.net.RequestBase;
import com.calvevia.sdk.net.RequestManager;
import com.calvevia.sdk.net.Response;
import com.calvevia.sdk.net.Utils;
import com.calvevia.sdk.net.module.ClientInfoWrapper;
import com.calvevia.sdk.utils.CharUtils;
import com.calvevia.sdk.utils.ResourceUtils;
import com.calvevia.sdk.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InitEvent {

    /**
     * Created lazily by newInstance, which is reached only through the class-synchronized
     * getInitData, so one instance is built and the Context from the first call is the one kept.
     */
    private static InitEvent initEvent;
    private Context context;
    private Map<String, Object> param;

    public Map<String, Object> getParam() {
        return param;
    }

    public InitEvent(Context context) {
        this.context = context;
        // The parameters are captured once here, so configuration values read after construction
        // are not picked up by later getInitData calls on the same singleton.
        initParam();
    }

    private static InitEvent newInstance(Context context) {
        if (initEvent == null) {
            initEvent = new InitEvent(context);
        }
        return initEvent;
    }

    private void initParam() {
        param = new HashMap<>();

        param.put("game_appid", Configurationer.getInstance().getGame_appid());

        param.put("sdk_channel",Configurationer.getInstance().getSdkchannel());

        param.put("channel_id",Configurationer.getInstance().getChannel_id());

        // The application name comes from ChannelSdk's main activity, not from the Context passed
        // to the constructor.
        param.put("application_name",SystemUtils.getAppName(ChannelSdk.getInstance().getMainActivity()));
    }

    public synchronized static void getInitData(Context context){
        newInstance(context).report(false);
    }

    private void report(boolean alternative) {
        RequestBase requestBase = new RequestBase();
        // The parameter map is turned into a string by CharUtils.getSortString, and the result of
        // Utils.sign on that string is what the request sends.
        requestBase.setParams(Utils.sign(CharUtils.getSortString(getParam())));
        requestBase.setMethod("GET");
        requestBase.setDataType("application/x-www-form-urlencoded;charset=UTF-8");
        // Only startAfter passes true, so the first request of each getInitData call goes to
        // INIT_URL.
        if (alternative) {
            requestBase.setUrlString(UrlHome.INIT_URL_ALTERNATIVE);
        } else {
            requestBase.setUrlString(UrlHome.INIT_URL);
        }
        requestBase.setTimeOut(10 * 1000);
        requestBase.setClientInfo(ClientInfoWrapper.getHeader(context));
        RequestManager.getInstance().excute(new HttpClient(), requestBase, new Response() {
            @Override
            public void onSuccess(int code, String message, String body) {
                try {
                    Logger.dev().i(body);
                    JSONObject jsonObject = new JSONObject(body);
                    int status = jsonObject.getInt("status");
                    // A non-zero status ends handling silently: nothing is stored and, since this
                    // is onSuccess, no alternative-URL retry happens.
                    if (status != 0) {
                        return;
                    }
                    jsonObject = jsonObject.getJSONObject("data");
                    // Each getString throws JSONException when its key is missing, which skips
                    // every later assignment; so a missing customer_link leaves all these values
                    // unset.
                    CustomerManager.getInstance().setUrl(jsonObject.getString("customer_link"));
                    CancellationActivity.url = jsonObject.getString("cancel_link");
                    ResourceUtils.setStringSP("appName", jsonObject.getString("application_name"));
                    // The params key is optional, while open_yidun is required and aborts the flag
                    // step if absent.
                    if (jsonObject.has("params")){
                        ResourceUtils.setStringSP("channel_params",jsonObject.getString("params"));
                    }
                    if (jsonObject.getInt("open_yidun") == 1){
                        ProductConfig.INSTANCE.setM996_init(true);
                    }
                } catch (JSONException e) {
                    // Malformed or incomplete bodies are only printed; they do not trigger a
                    // retry.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                startAfter();
            }
        });
    }

    /**
     * Kept on the singleton, so the count carries across every getInitData call.
     */
    private int alternativeRetries = 0;

    private void startAfter() {
        // alternativeRetries 0 and 1 retry and 2 stops. That gives one primary request plus at most
        // two on the alternative URL.
        if(alternativeRetries > 1){
            return;
        }
        alternativeRetries++;
        report(true);
    }

    /**
     * Returns false when the MD5 of the concatenated configuration values plus the literal suffix
     * equals the string resource, and true otherwise.
     */
    public static boolean initSdk(Activity mainActivity) {
        String tem = Configurationer.getInstance().getGame_appid() + Configurationer.getInstance().getChannel_id() + Configurationer.getInstance().getPackage_id() + Configurationer.getInstance().getSdkchannel() + "YOUR_APP_SALT";
        if (Utils.md5(tem).equals(mainActivity.getString(R.string.calvevia_fanwaiga_appid))) {
            return false;
        }
        return true;
    }
}

/*
 * Describes how the cloud game SDK is set up, holding options such as the environment, codec and
 * render view, pool and token API choices and logging. Callers build it through the nested
 * Builder: each setter stores one value and returns the builder for chaining, and create copies
 * every builder field into a new instance made by the private constructor. After creation the
 * getters only read the fields, apart from setBusinessInfo, which can still replace the business
 * info. getAppEnv turns the SDK's own CloudEnv into the CloudAppEnv type of the client library.
 */
package com.sq.sdk.cloudgame;

import android.util.Log;

import com.zallevan.client.api.CloudAppEnv;

public final class SdkConfig {
    /**
     * Kept as the SDK's CloudEnv and converted only when getAppEnv is called, so it must be
     * non-null by then.
     */
    private CloudEnv appEnv;
    private String businessChannelCode;
    private boolean isEnableLog;
    private boolean isSupport265;
    private boolean isSupportLiveIm;
    private String liveRoomId;
    private boolean multiplexing;
    private boolean enableStretch;
    private boolean usePoolAPI;
    private boolean useClientTokenAPI;
    /**
     * An int code with no range check; it is 1 unless the builder was given another value.
     */
    private int encoderType;
    private boolean permissionCheck;
    /**
     * Taken from the builder, where it is 3 unless setClearCacheErrTimes changes it.
     */
    private int clearCacheErrTimes;
    private CloudType cloudType;
    private ISdkInitListener sdkInitListener;
    private BusinessInfo businessInfo;
    private boolean isCustomizeActivity;
    private SPlatform.PlatformType platform;
    // 截图间隔时间
    private int screenshotInterval;
    // 快捷方式目标class
    private String shortcutTargetClassName;
    private boolean enableSpeedshieldCollect; // 是否启用speedshield采集
    /**
     * Copied from the builder's mtu field, so it stays 0 when setMtu is never called.
     */
    private int mtuUdp; //mtu大小
    /**
     * Null unless setRenderView was called, since the builder gives it no default.
     */
    private RenderView renderView; //渲染选择
    private boolean isWsAuthOnlyDeviceId; //ws鉴权deviceId字段只要deviceId
    private boolean enableFireFiledStrategyCheck;  //是否自动策略检测

    /**
     * Each constant carries a string that getValue returns, for example YYX gives "pro"; getAppEnv
     * maps the constant itself, not this string.
     */
    public enum CloudEnv {
        NEWTEST("local"), //测试环境
        YYX("pro"), //业务环境
        SQC("pro_cluster"); //集群环境

        CloudEnv(String value){
            this.value = value;
        }
        private String value;

        public String getValue() {
            return value;
        }
    }
    public enum RenderView{  //渲染选择
        TEXTUREVIEW,
        SURFACEVIEW,
        GLSURFACEVIEW
    }


    /**
     * Maps each constant one to one: NEWTEST to LOCAL, YYX to PRO, SQC to PRO_CLUSTER.
     */
    public CloudAppEnv getAppEnv() {
        CloudAppEnv cloudAppEnv = CloudAppEnv.LOCAL;
        // Switching on a null enum throws NullPointerException, so a config built with the
        // no-argument Builder and no setAppEnv call fails here.
        switch (this.appEnv) {
            case NEWTEST:
                cloudAppEnv = CloudAppEnv.LOCAL;
                break;

            case YYX:
                cloudAppEnv = CloudAppEnv.PRO;
                break;

            case SQC:
                cloudAppEnv = CloudAppEnv.PRO_CLUSTER;
                break;

            // No CloudEnv constant reaches this branch, so the LOCAL value set before the switch
            // is returned only if a new constant is added without a case.
            default:
                break;
        }
        return cloudAppEnv;
    }

    public String getBusinessChannelCode() {
        return businessChannelCode;
    }

    public BusinessInfo getBusinessInfo() {
        return businessInfo;
    }

    public int getClearCacheErrTimes() {
        return clearCacheErrTimes;
    }

    public CloudType getCloudType() {
        return cloudType;
    }

    public int getEncoderType() {
        return encoderType;
    }

    public String getLiveRoomId() {
        return liveRoomId;
    }

    public ISdkInitListener getSdkInitListener() {
        return sdkInitListener;
    }

    public boolean isCustomizeActivity() {
        return isCustomizeActivity;
    }

    public boolean isEnableLog() {
        return isEnableLog;
    }

    public boolean isMultiplexing() {
        return multiplexing;
    }

    /**
     * Unlike the other getters it writes a debug log line on every call, so calling it often adds
     * log output.
     */
    public boolean isEnableStretch() {
        Log.d("SdkConfig","isEnableStretch "+enableStretch);
        return enableStretch;
    }

    public boolean isPermissionCheck() {
        return permissionCheck;
    }

    public boolean isSupport265() {
        return isSupport265;
    }

    public boolean isSupportLiveIm() {
        return isSupportLiveIm;
    }

    public boolean isUseClientTokenAPI() {
        return useClientTokenAPI;
    }

    public boolean isUsePoolAPI() {
        return usePoolAPI;
    }

    public SPlatform.PlatformType getPlatform() {
        return platform;
    }

    public int getScreenshotInterval() {
        return screenshotInterval;
    }

    public String getShortcutTargetClassName() {
        return shortcutTargetClassName;
    }

    public boolean isEnableSpeedshieldCollect() {
        return enableSpeedshieldCollect;
    }

    public int getMtuUdp() {
        return mtuUdp;
    }

    public RenderView getRenderView() {
        return renderView;
    }

    public boolean isWsAuthOnlyDeviceId() {
        return isWsAuthOnlyDeviceId;
    }

    /**
     * The one setter on the built object, so business info is the only field that can change after
     * create.
     */
    public void setBusinessInfo(BusinessInfo businessInfo) {
        this.businessInfo = businessInfo;
    }

    public boolean isEnableFireFiledStrategyCheck() {
        return enableFireFiledStrategyCheck;
    }

    /**
     * Only create calls this; create then assigns all six of these fields again from the builder,
     * so the builder's defaults decide the result.
     */
    private SdkConfig(CloudEnv appEnv, boolean isEnableLog, boolean isSupport265) {
        this.encoderType = 1;
        this.usePoolAPI = true;
        this.useClientTokenAPI = true;
        this.multiplexing=false;
        this.isCustomizeActivity = false;
        this.screenshotInterval = 60;
        this.appEnv = appEnv;
        this.isEnableLog = isEnableLog;
        this.isSupport265 = isSupport265;
    }

    /**
     * Collects options in mutable fields and can be reused; each create call returns a separate
     * SdkConfig holding the values set so far.
     */
    public static final class Builder {
        private CloudEnv appEnv;
        private boolean enableStretch;;
        private String businessChannelCode;
        private boolean isEnableLog;
        /**
         * H.265, pool API and client token API all default to true here, so callers must turn them
         * off explicitly.
         */
        private boolean isSupport265 = true;
        private boolean isSupportLiveIm;
        private String liveRoomId;
        private boolean usePoolApi = true;
        private boolean useClientTokenAPI = true;
        private boolean multiplexing = false;
        private ISdkInitListener sdkInitListener;
        private int encoderType=1;
        private boolean permissionCheck;
        /**
         * Builder defaults: 3 cache errors, phone cloud type, encoder type 1 and a screenshot
         * interval of 60.
         */
        private int clearCacheErrTimes=3;
        private CloudType cloudType=CloudType.CLOUD_TYPE_PHONE;
        private BusinessInfo businessInfo;

        private boolean isCustomizeActivity = false; // 是否自定义activity
        private boolean enableSpeedshieldCollect; // 是否启用speedshield采集
        private boolean enableFireFiledStrategyCheck;  //是否自动策略检测

        /**
         * Platform, shortcut class, business info, listener and live room id have no default and
         * reach the config as null if never set.
         */
        private SPlatform.PlatformType platform;
        // 截图间隔时间
        private int screenshotInterval = 60;
        // 快捷方式目标class
        private String shortcutTargetClassName;
        /**
         * Stored under this name but copied into mtuUdp by create; an int default of 0 applies
         * when unset.
         */
        private int mtu;
        private RenderView renderView;
        private boolean isWsAuthOnlyDeviceId; //ws鉴权deviceId字段只要deviceId

        public Builder() {
        }

        /**
         * Same effect as the no-argument constructor followed by setAppEnv; a later setAppEnv call
         * overwrites this value.
         */
        public Builder(CloudEnv appEnv) {
            this.appEnv = appEnv;
        }
        //开启日志
        public Builder setEnableLog(boolean isEnableLog) {
            this.isEnableLog = isEnableLog;
            return this;
        }
        //是否支持h265
        public Builder setSupportH265(boolean isSupport265) {
            this.isSupport265 = isSupport265;
            return this;
        }
        //是否支持直播互动
        public Builder setSupportLiveIm(boolean isSupportLiveIm) {
            this.isSupportLiveIm = isSupportLiveIm;
            return this;
        }
        //直播间id  直播互动使用
        public Builder setLiveRoomId(String liveRoomId) {
            this.liveRoomId = liveRoomId;
            return this;
        }
        //使用者提供的回调。支持定制化接口
        public Builder setSdkInitListener(ISdkInitListener sdkInitListener) {
            this.sdkInitListener = sdkInitListener;
            return this;
        }
        //是否使用资源池api 默认是true。
        public Builder setPoolApi(boolean usePoolApi) {
            this.usePoolApi = usePoolApi;
            return this;
        }
        //使用资源池的时候是否使用客户端令牌形式
        public Builder setClientTokenAPI(boolean useClientTokenAPI) {
            this.useClientTokenAPI = useClientTokenAPI;
            return this;
        }
        //是否启用多路复用模式
        @Deprecated
        public Builder setMultiplexing(boolean multiplexing) {
            this.multiplexing = multiplexing;
            return this;
        }
        //拉伸是否是满屏
        public Builder enableStretch(boolean enableStretch) {
            this.enableStretch = enableStretch;
            return this;
        }

        /**
         * 资源池配置环境。
         * @param appEnv 参考 CloudEnv 枚举。
         *
         */
        public Builder setAppEnv(CloudEnv appEnv) {
            // The last call wins, whether the value came from the constructor or an earlier
            // setAppEnv.
            this.appEnv = appEnv;
            return this;
        }
        //编码类型
        public Builder setEncoderType(int encoderType) {
            this.encoderType = encoderType;
            return this;
        }
        //是否需求权限检测。
        public Builder setPermissionCheck(boolean permissionCheck) {
            this.permissionCheck = permissionCheck;
            return this;
        }
        //清除缓存的错误次数
        public Builder setClearCacheErrTimes(int clearCacheErrTimes) {
            this.clearCacheErrTimes = clearCacheErrTimes;
            return this;
        }
        //类型选择
        public Builder setCloudType(CloudType cloudType) {
            this.cloudType = cloudType;
            return this;
        }

        //业务渠道码
        public Builder setBusinessChannelCode(String businessChannelCode) {
            this.businessChannelCode = businessChannelCode;
            return this;
        }
        // 业务信息
        public Builder setBusinessInfo(BusinessInfo info) {
            this.businessInfo = info;
            return this;
        }
        //设置是否自定义Activity
        public Builder setCustomizeActivity(boolean customizeActivity) {
            isCustomizeActivity = customizeActivity;
            return this;
        }
        // 设置快捷方式目标class
        public Builder setShortcutTargetClassName(String name) {
            this.shortcutTargetClassName = name;
            return this;
        }

        // 是否启用speedshield采集
        public Builder setEnableSpeedshieldCollect(boolean enable) {
            this.enableSpeedshieldCollect = enable;
            return this;
        }
        // 设置截图间隔
        public Builder setScreenshotInterval(int interval) {
            // No range check is made, so zero or a negative interval is passed on as given.
            this.screenshotInterval = interval;
            return this;
        }
        // 设置平台
        public Builder setPlatform(SPlatform.PlatformType platform) {
            this.platform = platform;
            return this;
        }

        //设置MTU值
        public Builder setMtu(int mtu) {
            this.mtu = mtu;
            return this;
        }
        //设置渲染视图
        public Builder setRenderView(RenderView renderView) {
            this.renderView = renderView;
            return this;
        }
        //ws鉴权deviceId字段只要deviceId
        public Builder setWsAuthOnlyDeviceId(boolean wsAuthOnlyDeviceId) {
            // Assigned without this. because the field name differs from the parameter name.
            isWsAuthOnlyDeviceId = wsAuthOnlyDeviceId;
            return this;
        }
        //火墙策略检测
        public Builder setEnableFirewallCheck(boolean enableFireFiledStrategyCheck) {
            this.enableFireFiledStrategyCheck = enableFireFiledStrategyCheck;
            return this;
        }

        /**
         * Only environment, log and H.265 go through the constructor; the rest are assigned one by
         * one afterwards, so a new builder field must also be copied here or the config keeps its
         * constructor or Java default.
         */
        public SdkConfig create() {
            SdkConfig sdkConfig = new SdkConfig(appEnv, isEnableLog, isSupport265);
            sdkConfig.isSupportLiveIm=isSupportLiveIm;
            // The listener and business info are assigned by reference, so the config and the
            // builder point to the same objects.
            sdkConfig.sdkInitListener=sdkInitListener;
            sdkConfig.liveRoomId=liveRoomId;
            sdkConfig.usePoolAPI=usePoolApi;
            sdkConfig.useClientTokenAPI=useClientTokenAPI;
            sdkConfig.multiplexing=multiplexing;
            sdkConfig.enableStretch=enableStretch;
            sdkConfig.encoderType=encoderType;
            sdkConfig.permissionCheck=permissionCheck;
            sdkConfig.businessChannelCode=businessChannelCode;
            sdkConfig.clearCacheErrTimes=clearCacheErrTimes;
            sdkConfig.cloudType=cloudType;
            sdkConfig.businessInfo = businessInfo;
            sdkConfig.isCustomizeActivity = isCustomizeActivity;

            sdkConfig.platform = platform;
            sdkConfig.screenshotInterval = screenshotInterval;
            sdkConfig.shortcutTargetClassName = shortcutTargetClassName;
            // 是否启用speedshield采集
            sdkConfig.enableSpeedshieldCollect = enableSpeedshieldCollect;
            sdkConfig.mtuUdp=mtu;
            sdkConfig.renderView = renderView;
            sdkConfig.isWsAuthOnlyDeviceId = isWsAuthOnlyDeviceId;
            sdkConfig.enableFireFiledStrategyCheck = enableFireFiledStrategyCheck;

            return sdkConfig;
        }
    }
}

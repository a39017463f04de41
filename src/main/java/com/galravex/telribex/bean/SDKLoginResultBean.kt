/*
 * Carries what a login returns: account ids, the credentials the cloud-phone side needs, a polling
 * interval, H5 addresses, an unread count and three nested configs. Every field is nullable.
 * Strings start empty, counts start at 0, and the float-ball style values start null.
 */
package com.galravex.telribex.bean

/**
 *@描述 sdk 登录结果 bean
 */
class SDKLoginResultBean {
    /**
     * Empty rather than null by default, so readers that only test for null still see a blank
     * value when nothing was set.
     */
    var uid: String? = ""
    var username: String? = ""

    // 云机SDK业务信息
    var serverToken: String? = ""
    var proId: String? = ""
    var memId: String? = ""
    var appLicenseId: String? = ""

    // 云机用户id，拉起云机时写入
    var fireFoxCloudUid: String? = ""

    // 云机控制台悬浮按钮图标
    var fireFoxFloatIcon: String? = ""

    // 轮询间隔，单位分钟，可为小数
    var pollingFrequency: Double? = null

    // 用户中心与客服H5地址
    var h5Url: String? = ""
    var h5CustomerUrl: String? = ""

    // 未读消息数
    var unreadMsgNum: Int? = 0

    /**
     * These nested configs stay null until assigned, so readers must null-check before reaching
     * clientToken or any float setting.
     */
    var clientDTO: ClientDTOBean? = null
    var floatPopConfig: FloatPopConfigBean? = null
    var floatConfig: FloatConfigBean? = null

    /** 云机访问凭证 */
    class ClientDTOBean {
        var clientToken: String? = ""
        var clientSecretKey: String? = ""
    }

    /** 悬浮球提示配置 */
    class FloatPopConfigBean {
        /**
         * An Int flag with 0 as the default, unlike the Boolean flags in FloatConfigBean.
         */
        var isOpen: Int? = 0
        var dailyMaxPopTimes: Int? = 0
        var popHiddenSeconds: Int? = 0
        var floatText: String? = ""
    }

    /** 悬浮球样式配置，缺省值见 FloatConfig.fromBean */
    class FloatConfigBean {
        /**
         * Null here marks a value that was not supplied. That keeps it apart from a real 0 or
         * false.
         */
        var initSize: Int? = null
        var isLeft: Boolean? = null
        var position: Float? = null
        var highLightScale: Float? = null
        var collapseScale: Float? = null
        var collapsedVisibleScale: Float? = null
        var highLightAlpha: Float? = null
        var collapseAlpha: Float? = null
        var autoCollapseDelayMillis: Int? = null
        var iconUrl: String? = ""
        var isHide: Boolean? = null
    }
}

/*
 * Holds one role's values and, once a pending FireShield initialize finishes, either forwards them
 * unchanged to SDKSecurityManager.doFireShieldSDKReport or only logs.
 */
package com.galravex.security

import android.util.Log

internal class FireShieldReportCallback(
    private val roleId: String,
    private val roleName: String,
    private val roleAccount: String,
    private val roleServer: String,
    private val gameId: String,
    private val deviceIdEncrypt: String,
    private val roleToken: String,
    private val jhAppId: String
) : Function1<Boolean, Unit> {
    /**
     * Runs once with the initialize outcome; false means the queued report is never sent.
     */
    override fun invoke(success: Boolean) {
        if (success) {
            SDKSecurityManager.doFireShieldSDKReport(
                roleId,
                roleName,
                roleAccount,
                roleServer,
                gameId,
                deviceIdEncrypt,
                roleToken,
                jhAppId
            )
        } else {
            Log.d("SDKConfigure", "火盾SDK重新初始化失败，取消 fireShieldSDKReport")
        }
    }
}

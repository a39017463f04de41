/*
 * Handles the answer to the anti-cheat init request, which arrives on the main thread. A success
 * with data stores the ids and server type in SDKSecurityManager, starts HTProtect through
 * runInit, then passes the bean on to the FireShield setup. A missing bean or a failed request
 * sets yiDunInitSuccess to false, logs, and goes no further.
 */
package com.galravex.security

import android.content.Context
import android.util.Log
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.security.bean.AlBean
import com.netease.htprotect.HTProtect

/**
 * The anti-cheat init answer: keeps the ids, starts HTProtect with the product id (its result sets
 * yiDunInitSuccess) and hands the FireShieldSdk settings on.
 */
internal open class InitSecurityCallback(private val context: Context) :
    AbsBaseRequest.CallBack<ResponseBean<AlBean>?>() {

    override fun onRequestSuccess(data: ResponseBean<AlBean>?) {
        val bean = data?.data
        if (bean == null) {
            Log.d("SDKConfigure", "易盾初始化配置为空")
            SDKSecurityManager.yiDunInitSuccess = false
            return
        }
        // Null ids are stored as empty strings, so HTProtect.init below receives an empty product
        // id rather than null.
        SDKSecurityManager.productId = bean.productId ?: ""
        SDKSecurityManager.htpBusinessId = bean.htpBusinessId ?: ""
        SDKSecurityManager.pCheatBusinessId = bean.pCheatBusinessId ?: ""
        SDKSecurityManager.gameKey = bean.gameKey ?: ""
        SDKSecurityManager.serverType = bean.serverType
        // A subclass may override runInit to start HTProtect elsewhere; if it does, the FireShield
        // handoff on the next line no longer waits for HTProtect to start.
        runInit(Runnable { initHTProtect() })
        SDKSecurityManager.onHandleFireShieldSDKInit(bean)
    }

    /**
     * Where HTProtect starts: here on the calling (main) thread.
     */
    protected open fun runInit(init: Runnable) {
        init.run()
    }

    private fun initHTProtect() {
        try {
            HTProtect.init(context.applicationContext, SDKSecurityManager.productId) { code, msg ->
                SDKSecurityManager.yiDunInitSuccess = code == HTProtect.CODE_OK
                Log.d("SDKConfigure", "易盾反外挂初始化 code=$code msg=$msg")
            }
        } catch (e: Exception) {
            // A throw from init is treated like a failed init result.
            SDKSecurityManager.yiDunInitSuccess = false
            Log.d("SDKConfigure", "易盾反外挂初始化 Exception")
            e.printStackTrace()
        }
    }

    override fun onRequestDefeat(data: ResponseBean<*>?) {
        SDKSecurityManager.yiDunInitSuccess = false
        Log.d("SDKConfigure", "易盾初始化请求失败 code=${data?.code} msg=${data?.msg}")
    }
}

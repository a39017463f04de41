package com.galravex.security.bean

/**
 * The anti-cheat init answer: the HTProtect product and business ids, and the FireShieldSdk
 * settings (hdSwitch 0 or below turns FireShieldSdk on).
 */
class AlBean {
    var productId: String? = null
    var htpBusinessId: String? = null
    var pCheatBusinessId: String? = null
    var gameKey: String? = null
    var serverType: Int = 1
    var hdSwitch: Int = 1
    var hdAppId: String? = null
    var hdAppSecret: String? = null
    var hdBaseUrl: String? = null
    var hdTenantId: String? = null
}

package shield.core.net.request;

import com.galravex.lib.network.net.AbsBaseRequest;
import com.galravex.lib.network.net.HttpConstant;

/**
 * The anti-cheat init: the HTProtect ids and the FireShieldSdk settings (AlBean).
 */
public class InitSecurityRequest extends AbsBaseRequest {

    @Override
    public String getUrl() {
        return HttpConstant.SECURITY_HOST + "/shield/api/sdk/security/init";
    }
}

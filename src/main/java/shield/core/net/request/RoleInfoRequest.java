package shield.core.net.request;

import com.galravex.lib.network.net.AbsBaseRequest;
import com.galravex.lib.network.net.HttpConstant;

/**
 * A role's scene check or timed report, with the HTProtect token.
 */
public class RoleInfoRequest extends AbsBaseRequest {

    @Override
    public String getUrl() {
        return HttpConstant.SECURITY_HOST + "/shield/api/sdk/security/roleInfo";
    }
}

package shield.core.net.request;

import com.galravex.lib.network.net.AbsBaseRequest;
import com.galravex.lib.network.net.HttpConstant;

/**
 * The enter-game report, with the HTProtect token.
 */
public class YiDunDataRequest extends AbsBaseRequest {

    @Override
    public String getUrl() {
        return HttpConstant.SECURITY_HOST + "/shield/api/sdk/security/enterGame";
    }
}

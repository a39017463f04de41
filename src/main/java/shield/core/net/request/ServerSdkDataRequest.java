package shield.core.net.request;

import com.galravex.lib.network.net.AbsBaseRequest;
import com.galravex.lib.network.net.HttpConstant;

/**
 * The SDK data a report answered with 400 asks for.
 */
public class ServerSdkDataRequest extends AbsBaseRequest {

    @Override
    public String getUrl() {
        return HttpConstant.SECURITY_HOST + "/shield/api/sdk/security/sdkData";
    }
}

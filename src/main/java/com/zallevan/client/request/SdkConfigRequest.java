package com.zallevan.client.request;

import android.os.Bundle;

import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;

/**
 * SDK init config over the SQC API (client/sdk/config/init).
 */
public final class SdkConfigRequest {

    private SdkConfigRequest() {
    }

    /**
     * Runs on a worker thread; the listener gets the "data" object of the reply as text.
     */
    public static void requestSdkConfig(final Bundle bundle, final IRequestListener listener) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = RequestManager.getInstance().getSdkConfigInit(AppContext.getContext(), bundle);
                    if (listener != null) {
                        listener.onSuccess(data);
                    }
                } catch (Throwable e) {
                    Log.info("SdkConfigRequest", "requestSdkConfig error " + e.getMessage());
                    if (listener != null) {
                        listener.onError(e.getMessage());
                    }
                }
            }
        });
    }
}

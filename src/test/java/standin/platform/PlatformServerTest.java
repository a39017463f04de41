package standin.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.zallevan.client.request.cpc.CpcApi;
import com.zallevan.client.request.cpc.CpcApiManager;
import com.zallevan.client.request.cpc.HttpConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's CPC start flow against the platform stand-in: the started session is the one that
 * opens, and its device is on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformServerTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer(0);
        server.start();
        HttpConfig.initConfig(RuntimeEnvironment.getApplication(), HttpConfig.CloudEnv.SQC,
                new String[]{"", "", server.getBaseUrl()}, "app", "", "ak", "secret", "channel", false, "telribex", "");
        CpcApiManager.getInstance().reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startedFlowOpensAndAnUnknownOneDoesNot() {
        CpcApi api = CpcApiManager.getInstance().getApi();
        Bundle bundle = new Bundle();
        bundle.putString("userPhoneId", "p1");
        bundle.putString("pkgName", "com.demo");

        assertTrue(api.startStreamingFlow(bundle));
        assertEquals("127.0.0.1", bundle.getString("address"));
        assertEquals(server.getPort() + 1, bundle.getInt("aport"));
        assertTrue(api.openStreaming(bundle));

        Bundle unknown = new Bundle();
        unknown.putString("roomSession", "room-unknown");
        assertFalse(api.openStreaming(unknown));
    }
}

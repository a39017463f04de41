/*
 * Checks how LaunchBundleHelper.prepareCacheBundle turns a portmaps JSON into address, aport and
 * ports in the launch Bundle. It also checks how PortsHelper.getWsLftsAddress builds host:port
 * from that Bundle, from the phone info SpUtils keeps, or from the PlayerLicenseCache entry. The
 * SIM operator is set on the shadowed TelephonyManager before each bundle is prepared, because the
 * chosen carrier depends on it.
 */
package com.zallevan.client.launch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cylara.utils.AppContext;
import com.zallevan.client.cache.PlayerLicenseCache;
import com.zallevan.client.utils.SpUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The public address and ports a cloud phone's sockets (uploads, stats) connect to.
 */
@RunWith(RobolectricTestRunner.class)
public class PortsHelperTest {
    // Two carriers; each lists its ports out of privatePort order.
    private static final String PORTMAPS = "["
            + "{\"isp\":\"CMCC\",\"publicIp\":\"cm.test\",\"ports\":[{\"privatePort\":9001,\"publicPort\":31},{\"privatePort\":9000,\"publicPort\":30}]},"
            + "{\"isp\":\"CUCC\",\"publicIp\":\"cu.test\",\"ports\":[{\"privatePort\":9001,\"publicPort\":41},{\"privatePort\":9000,\"publicPort\":40}]}]";

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Sets the SIM operator, then prepares a Bundle holding PORTMAPS and, when specified is not
     * null, networkOperatorSpecified. The prepared Bundle is returned.
     */
    private static Bundle cached(String sim, String specified) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(sim);
        Bundle b = new Bundle();
        b.putString("portmaps", PORTMAPS);
        if (specified != null) {
            b.putString("networkOperatorSpecified", specified);
        }
        LaunchBundleHelper.prepareCacheBundle(b);
        return b;
    }

    @Test
    public void cachedLaunchTakesTheSimsCarrierThenTheSpecifiedOneThenTheFirst() throws Exception {
        // SIM 46001 gives cu.test even though CMCC is specified, so the SIM's carrier comes first.
        // aport is 40 because privatePort 9000 sorts ahead of 9001, which also makes 41 the second
        // public port.
        Bundle cu = cached("46001", "CMCC");
        assertEquals("cu.test", cu.getString("address"));
        assertEquals("lowest private port first", 40, cu.getInt("aport"));
        assertEquals(41, PortsHelper.getSecondPublicPort(cu));

        // SIM 46003 matches neither entry, so the specified carrier decides, and the lowercase
        // "cucc" still matches CUCC.
        Bundle specified = cached("46003", "cucc");
        assertEquals("cu.test", specified.getString("address"));
        assertEquals(40, specified.getInt("aport"));

        // With no SIM match and nothing specified, the first entry, CMCC, is used. Its stored
        // ports list is sorted so that privatePort 9000 comes first.
        Bundle first = cached("46003", null);
        assertEquals("cm.test", first.getString("address"));
        assertEquals(30, first.getInt("aport"));
        assertEquals(9000, new JSONArray(first.getString("ports")).getJSONObject(0).getInt("privatePort"));
    }

    @Test
    public void socketAddressFollowsThePortLayoutAndTheCache() {
        Bundle push = new Bundle();
        push.putString("userPhoneId", "legacy");
        push.putString("address", "dev.test");
        push.putInt("aport", 8000);
        // aport 8000 gives 8001 by default; with portAdd2 set the offset is 2, giving 8002.
        assertEquals("dev.test:8001", PortsHelper.getWsLftsAddress(push));
        push.putBoolean("portAdd2", true);
        assertEquals("dev.test:8002", PortsHelper.getWsLftsAddress(push));

        // Nothing in the launch: the phone info kept for the user fills in.
        SpUtils.addUserPhoneInfo("kept", "kept.test", 7000, "box");
        Bundle bare = new Bundle();
        bare.putString("userPhoneId", "kept");
        assertEquals("kept.test:7001", PortsHelper.getWsLftsAddress(bare));
        bare.putString("userPhoneId", "unknown");
        // An unknown userPhoneId, or none at all, gives an empty string.
        assertEquals("", PortsHelper.getWsLftsAddress(bare));
        assertEquals("", PortsHelper.getWsLftsAddress(new Bundle()));

        // A launch with portmaps: the second public port of its cached bundle.
        Bundle multi = cached("46001", null);
        multi.putString("userPhoneId", "multi");
        // Once the cached bundle is saved under its userPhoneId, the address uses the second
        // public port, 41, instead of aport plus one. clean removes the entry again.
        PlayerLicenseCache.getInstance().save(multi, multi);
        assertEquals("cu.test:41", PortsHelper.getWsLftsAddress(multi));
        PlayerLicenseCache.getInstance().clean(multi);
    }
}
